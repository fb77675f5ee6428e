/*
 * Base screen for a WebView page. onCreate runs the subclass hooks in a fixed order, and each step
 * can rely on the ones before it. After the page load starts, it listens for connectivity
 * broadcasts until onDestroy.
 */
package com.duck.common_library.base.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * 承载WebView的页面：依次设置布局、控件、WebView设置、JS交互，再加载页面；网络变化时回调 onNetChanged
 */
public abstract class BaseWebActivity extends Activity {

    private final BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Reports -1 when there is no active network or it is not connected, otherwise a
            // ConnectivityManager TYPE_ constant such as TYPE_WIFI.
            onNetChanged(info != null && info.isConnected() ? info.getType() : -1);
        }
    };

    public abstract int layoutId();

    public abstract void initIds();

    public abstract void initWebSettings();

    public abstract void contactJs();

    public abstract void startLoadWebUrl();

    public abstract void onNetChanged(int netType);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initIds so the views it looks up exist.
        setContentView(layoutId());
        initIds();
        initWebSettings();
        contactJs();
        startLoadWebUrl();
        // The connectivity broadcast is sticky, so a first onNetChanged may arrive right after
        // registering; onDestroy must unregister this receiver.
        registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(netReceiver);
        super.onDestroy();
    }
}
