/*
 * Test base that drives MainActivity under Robolectric and reads the page's replies off the
 * WebView. send issues a bridge call with a numbered callback id. answer reads the reply from the
 * WebView's last loaded URL, so any later load hides an earlier answer. start must run before any
 * call.
 */
package com.zendaria.dangjian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zendaria.dangjian.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MyApp and MainActivity as Android does and talks to MainActivity through the bridge as the page does. */
abstract class AppHarness {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    BridgeWebView webView;
    String loadedUrl;
    private int lastCallbackId;

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        webView = activity.findViewById(R.id.main_frame);
        // Captured after create but before start and resume, so it is the page the activity loaded
        // itself, before bridge answers replace it.
        loadedUrl = shadowOf(webView).getLastLoadedUrl();
        controller.start().postCreate(null).resume().visible();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the handler as the page does; gives the callback id its answer carries. */
    String send(String handler, String data) {
        // Ids run cb_1, cb_2 and so on for each harness instance, so an answer left over from an
        // earlier call never matches.
        String callbackId = "cb_" + (++lastCallbackId);
        webView.send(handler, data, callbackId);
        idle();
        return callbackId;
    }

    JSONObject call(String handler, String data) throws Exception {
        return new JSONObject(answer(send(handler, data)));
    }

    /** The page's last answer if it is for this call, else null. */
    String answer(String callbackId) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        // JSONObject.quote turns cb_3 into "cb_3", with the quotes, as it appears in the answer
        // script.
        String prefix = "javascript:bridge.answer(" + JSONObject.quote(callbackId) + ",";
        if (url == null || !url.startsWith(prefix)) {
            return null;
        }
        // Drops the closing parenthesis and parses the rest as a one-element JSON array;
        // bridge.answer("cb_3","{\"code\":200}") yields {"code":200}.
        return new JSONArray("[" + url.substring(prefix.length(), url.length() - 1) + "]").getString(0);
    }

    /** For answers that come from another thread: waits up to two seconds. */
    String awaitAnswer(String callbackId) throws Exception {
        // Up to 200 polls, each sleeping 10 ms and then running pending main-looper tasks. The
        // result may still be null after the last poll.
        for (int i = 0; i < 200 && answer(callbackId) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return answer(callbackId);
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
