package com.zendaria.dangjian;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zendaria.dangjian.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: MyApp and MainActivity as Android starts them, under Robolectric.
 * mvn -B test -Dtest=StartApp [-Dhandler=NAME -Ddata=JSON] sends that handler the data through the bridge,
 * as the page does, and prints what went back to the page and any activity the job started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BridgeWebView webView = activity.findViewById(R.id.main_frame);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        String handler = System.getProperty("handler");
        if (handler == null || handler.isEmpty()) {
            return;
        }
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        String sent = shadowOf(webView).getLastLoadedUrl();
        webView.send(handler, System.getProperty("data", ""), "cb_1");
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(webView).getLastLoadedUrl();
        System.out.println("to the page: " + (answer.equals(sent) ? "(nothing)" : answer));
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        System.out.println("started: " + (started == null ? "(nothing)" : started));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
