/*
 * Hosts a single JsBridge WebView that loads the bundled web app and gives its JavaScript access
 * to native features through named bridge handlers. Most handlers store the JavaScript
 * CallBackFunction in a field, ask for runtime permissions, and then either answer at once or
 * start another activity with a request code. onActivityResult later matches that code, builds a
 * JSON map, and answers through the stored callback. Those callback fields and the two WebView
 * upload callbacks are the state shared between handlers and results. A global layout listener
 * watches the visible window height and tells JavaScript when the soft keyboard appears or hides.
 */
package com.zendaria.dangjian.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.duck.common_library.BaseApplication;
import com.duck.common_library.base.ui.BaseWebActivity;
import com.duck.common_library.gps.GPSLocationManager;
import com.duck.common_library.gps.GpsLocationResultListener;
import com.duck.common_library.picture.TakeImgActivity;
import com.duck.common_library.qr.QRCodeAcitivity;
import com.duck.common_library.util.SystemUtils;
import com.duck.common_library.util.TU;
import com.zendaria.dangjian.MyApp;
import com.zendaria.dangjian.R;
import com.zendaria.dangjian.bean.AppVersionBean;
import com.zendaria.dangjian.bean.PhotoCallbackBean;
import com.zendaria.dangjian.bean.ShareDataBean;
import com.zendaria.dangjian.presenter.MainPresenter;
import com.zendaria.dangjian.utils.FileDownLoadProvider;
import com.zendaria.dangjian.utils.FileDownloadUtils;
import com.zendaria.dangjian.utils.FileUtils;
import com.zendaria.dangjian.utils.NotificationUtils;
import com.zendaria.dangjian.utils.PictureUtil;
import com.zendaria.dangjian.utils.ScreenUtils;
import com.zendaria.dangjian.utils.dialog.LoadingView;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the BaseWebActivity hooks (layout id, view lookup, WebView settings, bridge
 * registration, first URL) and adds lifecycle handling for cookies, GPS and the back key.
 */
public class MainActivity extends BaseWebActivity {
    /**
     * Request code for the system chooser opened for HTML file inputs. It must differ from 101,
     * 102 and 103, which the bridge handlers use for their own results.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;

    private BridgeWebView webView;
    private LinearLayout linearLayout;
    private MainPresenter presenter;
    /**
     * Path of the last photo returned under request 101. It is set to an empty string when the
     * result carries no Intent.
     */
    private String imagePath = "";
    /**
     * Pending Lollipop-style upload callback from onShowFileChooser. onActivityResult calls it
     * once and then clears it, so the next file input can open a new chooser.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private RxPermissions rxPermissions;
    private ClipboardManager clipboardManager;
    private LoadingView loadingView;

    /**
     * Each callback field holds the most recent JavaScript request of its kind. A newer call of
     * the same handler replaces it, so only the latest caller gets an answer.
     */
    private CallBackFunction pictureCallBack = null;
    CallBackFunction gpsLocationCallBack = null;
    private CallBackFunction accessCallBack = null;
    private CallBackFunction qrCodeCallBack = null;
    private CallBackFunction payCallBack = null;
    private CallBackFunction fileChooserCallBack = null;
    private CallBackFunction registrationIdCallBack = null;
    private CallBackFunction shareCallBack = null;
    private CallBackFunction fileDownLoadCallBack = null;
    private CallBackFunction cacheFilesCallBack = null;
    private FileDownloadUtils fileDownloadUtils;

    private PlatformActionListener shareListener;
    /**
     * Single-Uri upload callback used by the openFileChooser overloads. It is answered and cleared
     * in the same place as uploadMessageAboveL.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Root view of the inflated layout. Its visible frame is measured to detect the soft keyboard.
     */
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always counts as a height change and sends one
     * keyboard event to JavaScript.
     */
    private int usableHeightPrevious;
    private RelativeLayout relativeLayout;

    @Override
    public int layoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void onNetChanged(int netType) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check is strictly greater than LOLLIPOP, so this runs from API 22. Content is laid
        // out under a transparent status bar, which is why JavaScript can ask getStatusBarHeight
        // for padding.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Only offers the settings dialog. Startup continues whatever the user chooses.
        if (NotificationUtils.isNotificationEnabled(this) == false) {
            showNotificationDialog();
        }

        // Shared by every handler that needs a permission. Each request emits a single boolean,
        // true only when all the listed permissions are granted.
        rxPermissions = new RxPermissions(this);
        presenter = new MainPresenter(this);
        // Paired with unRegisterRxBus in the teardown code.
        presenter.registerRxBus();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        //ContentView 表示当前窗口最顶层的View视图，android.R.id.content是一个FrameLayout
        FrameLayout content = findViewById(android.R.id.content);
        //content的第一个孩子就是布局的根视图
        mChildOfContent = content.getChildAt(0);
        //ViewTreeObserver 允许你注册一个你想要监听的视图树改变事件的监听器。
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                // Runs on every layout pass. possiblyResizeChildOfContent ignores passes where the
                // visible height has not changed.
                possiblyResizeChildOfContent();
            }
        });
        //API 28 兼容
        disableAPIDialog();

    }

    /**
     * The positive button opens the system notification settings through NotificationUtils. The
     * negative button does nothing beyond the dialog's default dismissal.
     */
    private void showNotificationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("当前未开启通知栏权限,是否进入设置界面去开启")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NotificationUtils.openNotificationSettings(MainActivity.this);
                    }
                })
                .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * 在android 9.0及以上通过反射标记隐藏API警告已显示，不再弹出警告框
     */
    private void disableAPIDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            // Looks up the current ActivityThread through its static accessor, then sets its
            // private flag so the platform treats the warning as already shown. Any reflective
            // failure (missing class, method or field, or blocked access) is caught and printed,
            // and onCreate carries on.
            Class clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void startLoadWebUrl() {
        // The page comes from the APK assets. android_asset URLs stay loadable even though
        // initWebSettings turns off general file access.
        webView.loadUrl("file:///android_asset/www/index.html");

    }

    @Override
    public void initIds() {
        // The main_frame id resolves to the BridgeWebView that every handler below is registered
        // on.
        webView = findViewById(R.id.main_frame);
        linearLayout = findViewById(R.id.lin);
        //分享监听
        shareListener = new PlatformActionListener() {
            Map result = new HashMap<>();

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                result.put("respCode", 0);
                result.put("respMsg", "分享成功");
                Log.e("share", new Gson().toJson(result));
                shareCallBack.onCallBack(new Gson().toJson(result));
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                result.put("respCode", -1);
                result.put("respMsg", "分享失败");
                Log.e("shareError", throwable.toString());
                Log.e("share", new Gson().toJson(result));
                shareCallBack.onCallBack(new Gson().toJson(result));
            }

            @Override
            public void onCancel(Platform platform, int i) {
                result.put("respCode", -99);
                result.put("respMsg", "异常错误");
                Log.e("share", new Gson().toJson(result));
                shareCallBack.onCallBack(new Gson().toJson(result));
            }
        };
    }

    @SuppressLint("JavascriptInterface")
    @SuppressWarnings("deprecation")
    @Override
    public void initWebSettings() {

        //Chrome调试，仅调试版
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Declared final so the anonymous client can switch image loading back on in
        // onPageFinished.
        final WebSettings webSettings = webView.getSettings();
        //设置支持js、
        webSettings.setJavaScriptEnabled(true);
        //禁止多窗口
        webSettings.setSupportMultipleWindows(false);
        //设置支持本地储存
        webSettings.setDomStorageEnabled(true);
        //设置支持缓存
        webSettings.setAppCacheEnabled(true);
        //禁止文件访问
        webSettings.setAllowFileAccess(false);
        //缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //缓存最大为9M
        webSettings.setAppCacheMaxSize(1024 * 1024 * 9);
        //字体大小比例
        webSettings.setTextZoom(100);
        //屏蔽图片
        webSettings.setBlockNetworkImage(true);
        webView.setWebViewClient(new BridgeWebViewClient(webView) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Lifted on every finished page, so only the first load of each navigation is
                // affected by the initial block.
                webSettings.setBlockNetworkImage(false);
                if (!webSettings.getLoadsImagesAutomatically()) {
                    webSettings.setLoadsImagesAutomatically(true);
                }

                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // Every other URL goes to BridgeWebViewClient, which also handles the bridge's own
                // message URLs.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true commits the app to calling uploadMsg later. That call happens in
                // onActivityResult, with null if the user cancels.
                uploadMessageAboveL = uploadMsg;
                openFileChooserActivity();
                return true;
            }

            // These overloads have no @Override because they are not declared on the public
            // WebChromeClient. All three ignore acceptType and capture and open the same any-type
            // chooser.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                openFileChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                openFileChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                openFileChooserActivity();
            }
        });
    }

    @Override
    public void contactJs() {

        //分享
        webView.registerHandler("ThreeShare", (data, shareCallBack) -> {
            // Must be stored before share() is called, because shareListener reports through this
            // field.
            MainActivity.this.shareCallBack = shareCallBack;
            Log.e("shareData", data);
            Platform.ShareParams param = new Platform.ShareParams();
            ShareDataBean shareDataBean = new Gson().fromJson(data, ShareDataBean.class);
            try {
                param.setText(shareDataBean.getContent());
                param.setTitle(shareDataBean.getTitle());
                param.setUrl(shareDataBean.getUrl());
                param.setTitleUrl(shareDataBean.getUrl());
                param.setSite(shareDataBean.getTitle());
                param.setImageArray(shareDataBean.getImage().toArray(new String[shareDataBean.getImage().size()]));

            } catch (Exception e) {
                e.printStackTrace();
                Map<String, Object> result = new HashMap<>();

                result.put("respCode", -99);
                result.put("respMsg", "分享失败");
                MainActivity.this.shareCallBack.onCallBack(new Gson().toJson(result));
                return;
            }
            // QZone and QQFriend both go through the QQ platform. QQFriend and the two WeChat
            // targets also set share type 4, while QZone and SinaWeibo keep the default. A type
            // matching no case calls no platform and sends no answer.
            switch (shareDataBean.getType()) {
                case "QZone":
                    Platform qzone = ShareSDK.getPlatform(QQ.NAME);
                    qzone.setPlatformActionListener(shareListener);
                    qzone.share(param);
                    break;
                case "SinaWeibo":
                    Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                    weibo.setPlatformActionListener(shareListener);
                    weibo.share(param);
                    break;
                case "WechatSession":
                    Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                    wechat.setPlatformActionListener(shareListener);
                    param.setShareType(4);
                    wechat.share(param);
                    break;
                case "WechatTimeline":
                    Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                    param.setShareType(4);
                    wechatMoments.setPlatformActionListener(shareListener);
                    wechatMoments.share(param);
                    break;
                case "QQFriend":
                    Platform qq = ShareSDK.getPlatform(QQ.NAME);
                    param.setShareType(4);
                    qq.setPlatformActionListener(shareListener);
                    qq.share(param);
                    break;
            }
        });

        //App新版本升级
        webView.registerHandler("upDataApp", (data, callBack) -> {
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe(granted -> {
                        if (!granted) {
                            TU.t("用户拒绝文件读取权限");
                            return;
                        }
                    });
            try {
                // getString throws JSONException when the "android" key is absent. The catch only
                // prints it, and JavaScript gets no reply on any path of this handler.
                JSONObject jsonObject = new JSONObject(data);
                Log.i("fileDownload", "data_message:" + data);
                String value = jsonObject.getString("android");
                if (TextUtils.isEmpty(value)) //不传android版本地址直接跳过
                    return;
                // Hands the URL to whichever app handles ACTION_VIEW for it. The download and
                // install happen outside this activity.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(value));
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        //尝试获取极光id
        webView.registerHandler("jpush",
                new BridgeHandler() {
                    @Override
                    public void handler(String data, CallBackFunction function) {
                        // Answered at once, so storing the callback only keeps it for later
                        // reference.
                        registrationIdCallBack = function;
                        // The registration ID is fetched only while the cached value is null. Once
                        // it has been set, later calls reuse it without asking JPush again.
                        if (MyApp.jPushRegistrationID == null) {
                            MyApp.jPushRegistrationID = JPushInterface.getRegistrationID(MyApp.context);
                        }
                        Map map = new HashMap();
                        // The key is spelled "regsterId", and JavaScript must read it with that
                        // exact spelling.
                        map.put("regsterId", MyApp.jPushRegistrationID);
                        registrationIdCallBack.onCallBack(new Gson().toJson(map));
                    }
                });

        //---------------获取状态栏高度-------------------
        webView.registerHandler("getStatusBarHeight", (data, function) -> {
            Map statusBarHeight = new HashMap();
            //获取status_bar_height资源的ID
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // The system dimen status_bar_height is returned in pixels. If the resource id is not
            // found (0), the reply holds ScreenUtils.Dp2Px applied to -1 instead.
            if (resourceId > 0) {
                //根据资源ID获取响应的尺寸值
                int height = getResources().getDimensionPixelSize(resourceId);
                statusBarHeight.put("statusBarHeight", height);
            } else {
                statusBarHeight.put("statusBarHeight", ScreenUtils.Dp2Px(MainActivity.this, -1));
            }
            function.onCallBack(new Gson().toJson(statusBarHeight));
        });

        // Separate from the HTML file input path. The chosen file comes back under request 103 as
        // base64 data plus a file name.
        webView.registerHandler("fileChooser", (data, function) -> {
            fileChooserCallBack = function;

            rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).subscribe(granted -> {
                if (granted) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // If no installed app handles ACTION_GET_CONTENT, nothing is launched and the
                    // stored callback is never answered.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, 103);
                    }
                } else {
                    TU.t("用户拒绝读取权限");
                }
            });
        });

        // The presenter runs the payment flow. Its outcome comes back through payResult, which
        // forwards it to payCallBack.
        webView.registerHandler("loadThreePay",
                new BridgeHandler() {
                    @Override
                    public void handler(String data, CallBackFunction function) {
                        payCallBack = function;
                        presenter.loadThreePay(data);
                    }
                });

        //扫描二维码
        webView.registerHandler("loadScan",
                (data, function) -> {
                    // The scan result arrives in onActivityResult under request code 102 as the
                    // QRCode extra.
                    qrCodeCallBack = function;
                    Log.i("loadScan", data);
                    rxPermissions.request(Manifest.permission.CAMERA)
                            .subscribe(granted -> {
                                if (granted) {

                                    startActivityForResult(new Intent(MainActivity.this, QRCodeAcitivity.class), 102);
                                } else {
                                    TU.t("用户拒绝相机权限");
                                }
                            });
                });

        //获取用户信息
        webView.registerHandler("accessUserInfo",
                (data, function) -> {
                    // Synchronous, unlike most handlers: the presenter's return value is sent
                    // straight back on the same callback.
                    accessCallBack = function;
                    data = presenter.accessUserInfo(data);
                    accessCallBack.onCallBack(data);
                });

        //拍照或者相册
        webView.registerHandler("loadPicture",
                (data, function) -> {
                    // The raw JSON from JavaScript is passed on unchanged as the "ways" extra. The
                    // photo path comes back under request code 101.
                    pictureCallBack = function;
                    rxPermissions.request(Manifest.permission.CAMERA)
                            .subscribe(granted -> {
                                if (granted) {
                                    Intent intent = new Intent(MainActivity.this, TakeImgActivity.class);
                                    intent.putExtra("ways", data);
                                    startActivityForResult(intent, 101);
                                } else {
                                    TU.t("用户拒绝相机权限");
                                }
                            });
                });

        //打电话
        webView.registerHandler("callPhone",
                (data, function) -> {
                    Log.i("callPhone", data);
                    // The presenter receives the raw data only after CALL_PHONE is granted. This
                    // handler never replies to JavaScript.
                    rxPermissions.request(Manifest.permission.CALL_PHONE)
                            .subscribe(granted -> {
                                if (granted) {
                                    presenter.callPhone(data);
                                } else {
                                    TU.t("用户拒绝电话权限");
                                }
                            });

                });

        webView.registerHandler("GPSLocation",
                (data, function) -> {
                    Log.i("GPSLocation", data);
                    gpsLocationCallBack = function;
                    // Storage is requested together with fine location, so denying either one
                    // counts as a refusal and no location is started.
                    rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .subscribe(granted -> {
                                if (granted) {
                                    presenter.gpsLocation(new GpsLocationResultListener() {
                                        @Override
                                        public void locationSuccess(String data) {
                                            // Success and fallback results go to the same
                                            // callback, so JavaScript has to tell them apart from
                                            // the payload.
                                            gpsLocationCallBack.onCallBack(data);
                                        }

                                        @Override
                                        public void locationDefault(String data) {
                                            gpsLocationCallBack.onCallBack(data);
                                        }

                                        @Override
                                        public void gpsStatus(int flag) {
                                            //提示
                                            if (flag == GPSLocationManager.GPS_CLOSED) {
                                                TU.t("GPS未开启");
                                            }
                                        }
                                    });
                                } else {
                                    TU.t("用户拒绝权限");
                                }
                            });

                });

        webView.registerHandler("copyText", (data, function) -> {
            Map map = new HashMap();
            try {

                // Expects {"copyText":"..."}. Malformed JSON or a missing key falls to the catch
                // and replies code 201, while a completed copy replies code 200.
                JSONObject jsonObject = new JSONObject(data);
                String value = jsonObject.getString("copyText");
                clipboardManager.setPrimaryClip(ClipData.newPlainText("text", value));
                map.put("code", 200);
                map.put("msg", "复制成功");
            } catch (Exception e) {
                map.put("code", 201);
                map.put("msg", "复制失败");
            }
            function.onCallBack(new Gson().toJson(map));
        });

        webView.registerHandler("getVersionCode", (data, function) -> {
            // The reply has code 200 and the serialized AppVersionBean under "data".
            AppVersionBean appVersionBean = new AppVersionBean();
            appVersionBean.setVersionCode(SystemUtils.getVersionCode());
            appVersionBean.setVersionName(SystemUtils.getVersionName());
            Map map = new HashMap();
            map.put("code", 200);
            map.put("data", appVersionBean);
            Log.i("versio", new Gson().toJson(map));
            function.onCallBack(new Gson().toJson(map));
        });

        webView.registerHandler("downLoadNewApp", (data, function) -> {
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe(granted -> {
                        Log.i("downLoadNewApp", data);
                        if (granted) {
                            //下载安装包
                            presenter.downLoadApp(data);
                        } else {
                            TU.t("用户拒绝读取权限");
                        }
                    });
        });

        webView.registerHandler("finishApp", (data, function) -> {
            // CookieSyncManager.getInstance throws unless createInstance has been called first, so
            // this line must stay ahead of the sync below.
            CookieSyncManager.createInstance(BaseApplication.context);
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();

            // Detaches both clients and turns off JavaScript before destroying, so no callbacks
            // reach this activity while the WebView is torn down.
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearCache(true);
            if (webView != null) {
                webView.destroy();
            }
            // Ends the whole process without running the normal activity finish path.
            System.exit(0);
            presenter.unRegisterRxBus();
        });

        //下载文件
        webView.registerHandler("fileDownLoad", (data, function) -> {
            // Expects fileUrl and fileName in the JSON. downLoadFile reports code 1 or 0 through
            // this stored callback when the download ends.
            fileDownLoadCallBack = function;
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                if (granted) {
                    try {
                        JSONObject object = new JSONObject(data);
                        String fileName = object.getString("fileName");
                        downLoadFile(object.getString("fileUrl"), fileName);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    TU.t("用户拒绝读取权限");
                }
            });
        });


        webView.registerHandler("cacheFiles", (data, function) -> {
            // Public Downloads directory. Type "3" only opens files found below it.
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            cacheFilesCallBack = function;
            // Defaults to an empty string, so unparsable JSON or a missing "type" matches no case
            // and sends no reply.
            String type = "";
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(data);
                type = jsonObject.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            switch (type) {
                // Type "1" replies with the presenter's cached file list. Type "3" opens one file,
                // and any other type, including "2", does nothing.
                case "1"://发送缓存文件数据
                    String cacheFiles = presenter.getCacheFiles();
                    cacheFilesCallBack.onCallBack(cacheFiles);

                    break;
                case "3"://打开文件
                    try {
                        String name = jsonObject.getString("name");
                        // The name comes from JavaScript, so it may contain "..". isInsideFolder
                        // checks the resolved path: a name such as "../other.txt" resolves outside
                        // Downloads, and the case breaks without opening anything.
                        File target = new File(filePath + "/" + name);
                        if (!isInsideFolder(target, filePath)) {
                            break;
                        }
                        Uri uri = FileDownLoadProvider.getUriForFile(this, "com.zendaria.dangjian.provider", target);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The MIME type is taken from the provider for the Uri, so the system can
                        // pick a matching viewer.
                        intent.setDataAndType(uri, getContentResolver().getType(uri));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        });
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. Appending the separator stops "/x/Download2/f" matching base "/x/Download", and also
     * rejects the folder itself. An IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File file, String folder) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPause() {
        // Stops location updates whenever the activity leaves the foreground. A GPS request
        // started earlier does not resume by itself.
        presenter.stopGpsLocation();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each block matches one request code. The first three act only on RESULT_OK, while the
        // last also runs on cancellation so the WebView upload callback always gets an answer.
        super.onActivityResult(requestCode, resultCode, data);
        //图片
        if (requestCode == 101
                && resultCode == RESULT_OK) {
            Map map = new HashMap();
            PhotoCallbackBean.PhotoMsg photoMsg = new PhotoCallbackBean.PhotoMsg();
            if (data != null) {
                imagePath = data.getStringExtra("path");
                readPictureDegree(imagePath);
                PictureUtil.getRotateAngleForPhoto(imagePath);
                String base64Data = null;
                try {
                    // Encodes the whole image file. If encoding fails, base64Data stays null and
                    // ret_code becomes "0" while ret_msg is still sent.
                    base64Data = FileUtils.encodeBase64File(imagePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                photoMsg.setData(base64Data);
                map.put("ret_code", base64Data != null ? "1" : "0");
                map.put("ret_msg", photoMsg);

            } else {
                imagePath = "";
                map.put("ret_code", "0");
                map.put("ret_msg", photoMsg);
            }
            // Guards against a result arriving when no loadPicture call has stored a callback.
            if (pictureCallBack != null)
                pictureCallBack.onCallBack(new Gson().toJson(map));
        }

        //二维码扫码界面
        if (requestCode == 102
                && resultCode == RESULT_OK) {
            String qrCode = data.getStringExtra("QRCode");
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            Map map = new HashMap();
            map.put("qrCode", qrCode);
            if (qrCodeCallBack != null) {
                Log.e("qrCode", "qrCode" + gson.toJson(map));
                qrCodeCallBack.onCallBack(gson.toJson(map));
            }
        }

        //文件
        if (requestCode == 103
                && resultCode == RESULT_OK) {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String fileData = "";
            String fileName = "";
            Log.i("fileChoose", "fileChoose");
            if (data != null) {
                String dataString = data.getDataString();
                Log.i("fileChoose", "data != null" + dataString);
                String filePath = "";
                if (dataString != null) {
                    Uri uri = Uri.parse(dataString);
                    // The presenter resolves the content Uri to a local File. If that fails, name
                    // and path stay empty, and encoding the empty path throws and is only logged.
                    File file = presenter.uriToFile(uri, this.getApplicationContext());
                    if (file != null) {
                        fileName = file.getName();
                        filePath = file.getPath();
                    }
                }

                try {
                    fileData = FileUtils.encodeBase64File(filePath);
                } catch (Exception e) {
                    Log.e("fileChooseError", e.toString());
                    e.printStackTrace();
                }
            }
            Map map = new HashMap();
            // code is always "0". JavaScript has to check for empty data and name to detect a
            // failed pick.
            map.put("code", "0");
            map.put("data", fileData);
            map.put("name", fileName);

            if (fileChooserCallBack != null) {
                fileChooserCallBack.onCallBack(gson.toJson(map));
                Log.i("fileChooseData", gson.toJson(map));
            }
        }

        // Also entered for any request code while a Lollipop upload callback is pending, not only
        // for FILE_CHOOSER_RESULT_CODE.
        if (requestCode == FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL != null) {
            Log.i("openFileChooserActivity", "ffffff");

            Uri[] results = null;
            boolean isPath = false;
            // Any non-OK result leaves results null. The upload callback then receives null, which
            // the WebView takes as a cancellation.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String dataString = data.getDataString();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 &&
                            dataString.substring(dataString.length() - 1, dataString.length()).matches("[0-9]")) {
                        Uri uri = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = getContentResolver().query(uri,
                                filePathColumn, null, null, null);
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                            cursor.moveToFirst();
                            dataString = cursor.getString(columnIndex);
                            cursor.close();
                            isPath = true;
                        }
                    }

                    // Multi-selection arrives as ClipData. When a single data string is also
                    // present, the block below replaces this array with a one-element result.
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null) {
                        Log.i("openFileChooserActivity", "fffffffffffff");
                        if (isPath == false)
                            results = new Uri[]{Uri.parse(dataString)};
                        else {
                            results = new Uri[]{Uri.fromFile(new File(dataString))};
                        }
                    }

                }
            }
            // The Lollipop callback takes priority. Clearing it after use lets the WebView open
            // another chooser, and the legacy callback receives only the first Uri.
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(results);
                uploadMessageAboveL = null;
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(results != null ? results[0] : null);
                uploadMessage = null;
            }

        }
    }

    /**
     * postRotate turns the image about the origin, and createBitmap with this matrix sizes the
     * output to the rotated bounds with filtering on. For example, 90 degrees on a 400x300 bitmap
     * gives a new 300x400 bitmap.
     */
    public static Bitmap rotatingImageView(int angle, Bitmap bitmap) {
        //旋转图片 动作
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // 创建新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    protected void onDestroy() {
        // Runs the same cookie, client and cache teardown as finishApp, then ends the process.
        super.onDestroy();
        CookieSyncManager.createInstance(BaseApplication.context);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();

        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearCache(true);
        if (webView != null) {
            webView.destroy();
        }

        System.exit(0);
        presenter.unRegisterRxBus();
    }


    public void toast(String msg) {
        TU.t(msg);
    }

    /**
     * Forwards the payment outcome string unchanged. The null check covers a result that arrives
     * before any loadThreePay call.
     */
    public void payResult(String result) {
        if (payCallBack != null)
            payCallBack.onCallBack(result);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, so it never finishes the activity. The WebView steps
        // back in its history when it can, and JavaScript gets a ReturnKey event in every case so
        // the page can react.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                ) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
            if (webView != null)
                webView.callHandler("ReturnKey", "ReturnKey", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                    }
                });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Compares the window's visible height with the root view's full height. For example, with a
     * root of 1920 px and a visible height of 1100 px, the difference of 820 is above 1920/4 = 480
     * and sends keyboardAppear. A visible height of 1850 px (difference 70) sends keyboardChange
     * with "softBoardHidden" instead.
     */
    private void possiblyResizeChildOfContent() {
        //当前可用的布局高度
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            //可用高度发生变化
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible

                if (webView != null)
                    webView.callHandler("keyboardAppear", "softBoardAppear", new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                        }
                    });
            } else {
                if (webView != null)
                    webView.callHandler("keyboardChange", "softBoardHidden", new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                        }
                    });
                //说明键盘是被收起了
            }
            // 重新布局
            mChildOfContent.requestLayout();
            // Saving the new height means later layout passes at the same height send no further
            // event.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private void installApk(Context context, Uri uri) {
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        if (context == null && uri == null) {
            return;
        }
        // 7.0增加权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openFileIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            openFileIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(openFileIntent);
    }

    /**
     * The visible display frame excludes the area covered by the soft keyboard, so its height
     * shrinks while the keyboard is shown.
     */
    private int computeUsableHeight() {
        //想知道弹出键盘 一共占用了多少的高度
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    /**
     * Only logs the status bar height after passing it through ScreenUtils.Dp2Px. The value stays
     * -1 when the system dimen is missing.
     */
    public void btnOnclick(View v) {
        //-------------状态栏高度--------
        //方法1---------
        int statusBarHeight = -1;
        //获取status_bar_height资源的ID
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        Log.e("-------", "状态栏-方法1:" + ScreenUtils.Dp2Px(this, statusBarHeight));
    }

    /**
     * 下载文件
     */
    private void downLoadFile(String url, String name) {
        // One map is shared across every status report of this download. Each report overwrites
        // both keys before it is serialized.
        Map<String, Object> map = new HashMap<>();
        // A new FileDownloadUtils is created for each call, so every download has its own
        // listener.
        FileDownloadUtils downloadUtils = new FileDownloadUtils(this);
        downloadUtils.download(url, name);
        downloadUtils.setFileDownLoadListener((status, uri) -> {
            switch (status) {
                // A paused download only shows a toast. JavaScript hears back only on success or
                // failure.
                case DownloadManager.STATUS_PAUSED:
                    Toast.makeText(MainActivity.this, "下载已暂停请前下拉状态栏查看", Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    if (fileDownLoadCallBack != null) {
                        map.put("code", 1);
                        map.put("msg", "下载成功");
                        fileDownLoadCallBack.onCallBack(new Gson().toJson(map));
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    if (fileDownLoadCallBack != null) {
                        map.put("code", 0);
                        map.put("msg", "下载失败");
                        fileDownLoadCallBack.onCallBack(new Gson().toJson(map));
                    }

                    break;
            }
        });
    }


    /**
     * Opens the chooser for the WebView file input. If permission is denied or no app resolves the
     * Intent, the stored upload callback stays pending until a later onActivityResult reaches the
     * upload block.
     */
    private void openFileChooserActivity() {
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(
                                    Intent.createChooser(intent, "File Chooser"),
                                    FILE_CHOOSER_RESULT_CODE
                            );
                        }

                    } else {
                        TU.t("用户拒绝读取权限");
                    }
                });
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: ROTATE_90 gives 90, ROTATE_180 gives 180
     * and ROTATE_270 gives 270. Normal, flipped, untagged and unreadable files all give 0. The
     * result suits rotatingImageView for turning the bitmap upright.
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // 读取图片中相机方向信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }
}
