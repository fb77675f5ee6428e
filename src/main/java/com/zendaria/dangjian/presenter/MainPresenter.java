/*
 * Connects front-end requests to native features: direct phone calls, a single GPS fix, saving and
 * reading a username and password in shared preferences, Alipay and WeChat payment, APK download
 * and install, resolving a URI to a file, and listing the public Downloads folder. Most entry
 * points take a JSON string from the front end and either return JSON or push it back through
 * MainActivity, always serialized with Gson. Both payment paths end in MainActivity.payResult with
 * a PayOrderBean whose respCode is "0", "-1", "-2" or "-99". WeChat results arrive only through
 * the RxBus flowable obtained in the constructor, so registerRxBus must run before a WeChat
 * payment returns.
 */
package com.zendaria.dangjian.presenter;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.duck.common_library.gps.GPSLocationListener;
import com.duck.common_library.gps.GPSLocationManager;
import com.duck.common_library.gps.GpsLocationResultListener;
import com.duck.common_library.gps.bean.LocationBean;
import com.duck.common_library.util.SpUtils;
import com.duck.common_library.util.SystemUtils;
import com.duck.common_library.util.TU;
import com.zendaria.dangjian.MyApp;
import com.zendaria.dangjian.bean.AlipayResultBean;
import com.zendaria.dangjian.bean.CashFilesBean;
import com.zendaria.dangjian.bean.PayOrderBean;
import com.zendaria.dangjian.bean.WXMessageBean;
import com.zendaria.dangjian.bean.WxSignBean;
import com.zendaria.dangjian.ui.MainActivity;
import com.zendaria.dangjian.utils.FileDownloadUtils;
import com.zendaria.dangjian.utils.RxBus;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;

import io.reactivex.Flowable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainPresenter {
    private static final String TAG = "GPSLocation";
    private MainActivity mainActivity;
    /**
     * Assigned on every gpsLocation call so stopGpsLocation and the location callback can stop it;
     * it stays null until gpsLocation has run, which is why stopGpsLocation checks for null.
     */
    private GPSLocationManager gpsLocationManager;
    /**
     * Obtained from RxBus at construction but not subscribed to; no WXMessageBean is handled until
     * registerRxBus subscribes.
     */
    private Flowable<WXMessageBean> flowable;

    public MainPresenter(MainActivity mainActivity) {
        flowable = RxBus.getInstance().register(WXMessageBean.class);
        this.mainActivity = mainActivity;
    }

    /**
     * 直接拨打电话
     */
    public void callPhone(String phoneNumber) {
        if (phoneNumber == null) {
            return;
        }
        // Removing every "tel:" and adding exactly one back makes "tel:123" and "123" both dial
        // "tel:123".
        phoneNumber = phoneNumber.replace("tel:", "");
        Intent intent = new Intent();
        // ACTION_CALL places the call without showing the dialer, which needs the CALL_PHONE
        // permission granted at runtime.
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startActivity(intent);
    }


    /**
     * 获取定位信息
     */
    public void gpsLocation(GpsLocationResultListener gpsLocationResultListener) {
        Log.i(TAG, "gpsLocation");

        //先初始化
        gpsLocationManager = GPSLocationManager.getInstances(mainActivity);
        gpsLocationManager.start(new GPSLocationListener() {

            @Override
            public void UpdateLocation(Location location) {

                // Success sends {"code":0,"data":LocationBean} with latitude and longitude as
                // strings, for example 39.9 becomes "39.9"; a null location sends code -1 with an
                // empty LocationBean.
                Map<String, Object> locMap = new HashMap<>();
                LocationBean locationBean = new LocationBean();

                if (location != null) {
                    locationBean.setLat(location.getLatitude() + "");
                    locationBean.setLon(location.getLongitude() + "");
                    locMap.put("code", 0);
                    locMap.put("data", locationBean);
                    Log.i(TAG, "gpsLocationSuccess" + new Gson().toJson(locMap));
                    gpsLocationResultListener.locationSuccess(new Gson().toJson(locMap));
                } else {
                    locMap.put("code", -1);
                    locMap.put("data", locationBean);
                    Log.i(TAG, "gpsLocationDefault");
                    gpsLocationResultListener.locationDefault(new Gson().toJson(locMap));
                }
                //定位一次后就关闭

                gpsLocationManager.stop();
            }

            @Override
            public void UpdateStatus(String provider, int status, Bundle extras) {
                Log.i(TAG, "定位类型：" + provider);
            }

            @Override
            public void UpdateGPSProviderStatus(int gpsStatus) {
                // The provider status integer is passed to the listener unchanged.
                gpsLocationResultListener.gpsStatus(gpsStatus);
            }

        });
    }


    /**
     * 关闭gps定位
     */
    public void stopGpsLocation() {
        if (gpsLocationManager != null) {
            gpsLocationManager.stop();
        }
    }


    /***
     *
     * @param param 接收传递的参数，要与前端规定好数据样式
     * @return 返回给前端的数据，返回前端也要做好请求数据和返回数据的区分
     */

    public String accessUserInfo(String param) {
        // Expects {"method":"write","userName":...,"userPwd":...} or {"method":"read"}. Any other
        // method matches no case, so the result is "{}" and the log prints code=null. Bad JSON or
        // a missing key throws, and the catch returns code 201.
        Map<String, Object> returnData = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(param);
            String method = jsonObject.getString("method");
            switch (method) {
                case "write": //写入
                    String userName = jsonObject.getString("userName");
                    String userPwd = jsonObject.getString("userPwd");
                    SpUtils.put(MyApp.context, "userName", userName);
                    SpUtils.put(MyApp.context, "userPwd", userPwd);
                    returnData.put("code", 200);
                    returnData.put("msg", "成功");
                    break;
                case "read": //读取
                    // Before anything has been written, both reads fall back to "", so a read
                    // still returns code 200, with empty strings.
                    String readUserName = (String) SpUtils.get(MyApp.context, "userName", "");
                    String readUserPwd = (String) SpUtils.get(MyApp.context, "userPwd", "");
                    returnData.put("code", 200);
                    returnData.put("msg", "成功");
                    returnData.put("readUserName", readUserName);
                    returnData.put("readUserPwd", readUserPwd);
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
            returnData.put("code", 201);
            returnData.put("msg", "失败");
        }
        Log.i("access", "code=" + returnData.get("code"));
        return new Gson().toJson(returnData);
    }


    /**
     * The no-argument Handler binds to the looper of the thread that builds the presenter, so the
     * Alipay result computed on the worker thread reaches payResult on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Must equal the msg.what set in loadThreePay; any other value is ignored.
                case 4097:
                    AlipayResultBean alipayResultBean = new AlipayResultBean((Map<String, String>) msg.obj);
                    alipayResultBean.getResult();
                    String resultStatus = alipayResultBean.getResultStatus();
                    PayOrderBean orderBean = new PayOrderBean();
                    // resultStatus "9000" maps to respCode "0", "4000" or "6002" to "-1", and
                    // "6001" to "-2". Anything else, including a null status (TextUtils.equals
                    // accepts null), maps to "-99".
                    if (TextUtils.equals(resultStatus, "9000")) {
                        orderBean.setRespCode("0");
                        orderBean.setRespMsg("支付成功");
                    } else {
                        // 判断resultStatus 为非9000则代表可能支付失败
                        if (TextUtils.equals(resultStatus, "4000") || TextUtils.equals(resultStatus, "6002")) {
                            orderBean.setRespCode("-1");
                            orderBean.setRespMsg("支付失败");
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            orderBean.setRespCode("-2");
                            orderBean.setRespMsg("支付取消");
                        } else {
                            orderBean.setRespCode("-99");
                            orderBean.setRespMsg("未知错误");
                        }

                    }

                    Log.e("支付宝返回", new Gson().toJson(orderBean));
                    mainActivity.payResult( new Gson().toJson(orderBean));
                    break;
            }
        }
    };

    /**
     * 目前针对支付宝的页面跳转中的支付方式
     * 微信目前就唤醒微信直接支付
     */
    public void loadThreePay(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The "pay" field selects the branch; a value other than "Alipay" or "WeChat" does
            // nothing and sends no payResult.
            String payType = jsonObject.getString("pay");
            //支付宝
            if ("Alipay".equals(payType)) {
                // The "data" string is handed to PayTask.payV2 unchanged as the order info.
                String orderInfo = jsonObject.getString("data");
                //开启支付宝进行支付

                Runnable payRunnable = () -> {
                    PayTask alipay = new PayTask(mainActivity);
                    Map<String, String> result = alipay.payV2(orderInfo, true);

                    Message msg = new Message();
                    msg.what = 4097;
                    msg.obj = result;
                    handler.sendMessage(msg);
                };

                // 在子线程中发起支付
                Thread payThread = new Thread(payRunnable);
                payThread.start();

            } else if ("WeChat".equals(payType)) {
                if (isWeChatAvailable()) { //判断是否装了微信
                    // The whole request JSON is parsed again into WxSignBean, and its "data"
                    // object supplies every PayReq field. The outcome does not return here; it
                    // comes back as an RxBus WXMessageBean tagged "wecharPay".
                    WxSignBean wxSignBean = new Gson().fromJson(json, WxSignBean.class);
                    PayReq request = new PayReq();
                    request.appId = wxSignBean.getData().getAppid();
                    request.partnerId = wxSignBean.getData().getPartnerid();
                    request.prepayId = wxSignBean.getData().getPrepayid();
                    request.nonceStr = wxSignBean.getData().getNoncestr();
                    request.timeStamp = wxSignBean.getData().getTimestamp();
                    request.packageValue = wxSignBean.getData().getPackageX();
                    request.sign = wxSignBean.getData().getSign();
                    MyApp.iwxapi.sendReq(request);
                } else {
                    mainActivity.toast("请安装微信客户端");
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * 判断是否有微信
     */
    private boolean isWeChatAvailable() {
        // Returns true only if an installed package name equals "com.tencent.mm" exactly; a null
        // package list gives false.
        PackageManager packageManager = MyApp.context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 关闭响应
     */
    public void unRegisterRxBus() {
        // Clears every RxBus registration, not only the WXMessageBean one made in the constructor,
        // so later registerRxBus calls on this instance reuse a flowable that RxBus no longer
        // tracks.
        RxBus.getInstance().unregisterAll();
    }

    /**
     * rxiBus 注册监听
     */
    public void registerRxBus() {
        // Only events tagged "wecharPay" are handled; other tags are ignored. resultCode must be a
        // numeric string: 0 maps to "0", -1 to "-1", -2 to "-2", and any other number to "-99".
        flowable.subscribe(wxMessageBean -> {
            switch (wxMessageBean.getTag()) {
                case "wecharPay":
                    String resultCode = wxMessageBean.getResultCode();
                    Log.e("微信返回", "" + resultCode);
                    PayOrderBean orderBean = new PayOrderBean();
                    if (Integer.parseInt(resultCode) == 0) {
                        orderBean.setRespCode("0");
                        orderBean.setRespMsg("支付成功");
                    } else if (Integer.parseInt(resultCode) == -1) {
                        orderBean.setRespCode("-1");
                        orderBean.setRespMsg("支付失败");
                    } else if (Integer.parseInt(resultCode) == -2) {
                        orderBean.setRespCode("-2");
                        orderBean.setRespMsg("支付取消");
                    } else {
                        orderBean.setRespCode("-99");
                        orderBean.setRespMsg("未知错误");
                    }

                    Log.i("wecharResult", new Gson().toJson(orderBean));

                    mainActivity.payResult(new Gson().toJson(orderBean));
                    break;
            }
        });
    }


    /**
     * 下载最新的apk
     *
     * @param data 传递的下载地址
     */
    public void downLoadApp(String data) {
        Log.i("downLoadApp", data);
        // Expects {"downLoadUrl":"..."}. Bad JSON, a missing key or a non-string value is caught
        // and leaves the URL empty, and then nothing is downloaded and no message is shown.
        String downLoadUrl = ""; //默认下载地址为空
        try {
            JSONObject jsonObject = new JSONObject(data);
            downLoadUrl = (String) jsonObject.get("downLoadUrl");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(downLoadUrl)) {
            FileDownloadUtils fileDownloadUtils = new FileDownloadUtils(mainActivity);
            // The current version name from SystemUtils is passed with the URL; the listener is
            // attached only after download has been called.
            fileDownloadUtils.download(downLoadUrl, SystemUtils.getVersionName());
            fileDownloadUtils.setFileDownLoadListener((status, uri) -> {
                // Only the final statuses are acted on: success starts the installer with the
                // returned URI, failure shows a toast, and other statuses are ignored.
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.i("openFile", "openFile");
                        install(uri);

                        break;
                    case DownloadManager.STATUS_FAILED:
                        TU.t("下载失败");
                        break;
                }
            });
        }

    }

    //调用系统的安装程序 来进行安装
    private void install(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Both branches set the same APK MIME type and the new-task flag. From Android N on, the
        // installer also gets read permission on the URI, which a content URI needs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mainActivity.startActivity(intent);
    }


    /**
     * For a file URI, the decoded path is looked up in MediaStore images by its DATA column. The
     * File is built from the path whether or not a row matches, and the media ID is only logged.
     * For a content URI, the DATA column is read. Other schemes, or a content URI with no row or
     * no DATA column, return null.
     */
    public File uriToFile(Uri uri, Context context) {
        String path = null;
        if ("file".equals(uri.getScheme())) {
            path = uri.getEncodedPath();
            if (path != null) {
                path = Uri.decode(path);
                ContentResolver cr = context.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")
                        .append(MediaStore.Images.ImageColumns.DATA)
                        .append("=")
                        .append("?")
                        .append(")");
                Cursor cur = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA},
                        buff.toString(), new String[]{path}, null);
                int index = 0;
                int dataIdx = 0;
                // Every matching row is visited and each overwrites path and index, so the last
                // row's values are kept.
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    dataIdx = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    path = cur.getString(dataIdx);
                }
                cur.close();
                // An index of 0 means no row was read; the content URI built from the ID is only
                // printed and never returned.
                if (index != 0) {
                    Uri u = Uri.parse("content://media/external/images/media/" + index);
                    System.out.println("temp uri is :" + u);
                }
            }
            if (path != null) {
                return new File(path);
            }
        } else if ("content".equals(uri.getScheme())) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst() && columnIndex >= 0) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
            if (path != null) {
                return new File(path);
            }
        }
        return null;
    }

    /**
     * Lists the plain files, not the folders, in the public Downloads directory as
     * {"data":[CashFilesBean...]}. When listFiles returns null, because the folder is missing or
     * unreadable, the same shape comes back with an empty list.
     */
    public String getCacheFiles() {
        Gson gson = new Gson();
        List<CashFilesBean> filesBeanList = new ArrayList<>();
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        File homeFile = new File(path);
        File[] files = homeFile.listFiles();
        Map<String, Object> data = new HashMap<>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) { //判断某个文件不是文件夹类型
                    CashFilesBean filesBean = new CashFilesBean();
                    String fileName = files[i].getName();
                    filesBean.setName(fileName);
                    // The suffix is the text after the last dot: "app.release.apk" gives "apk",
                    // ".nomedia" gives "nomedia", and "README" gives "".
                    String suffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".") + 1) : "";
                    filesBean.setSuffix(suffix);
                    filesBeanList.add(filesBean);
                }
            }

            data.put("data", filesBeanList);
            return gson.toJson(data);
        } else { //默认返回value 是空
            data.put("data", filesBeanList);
            return gson.toJson(data);
        }

    }

}
