/*
 * A single Robolectric test used as a launcher: run() starts the app the way the job tests do, but
 * prints instead of asserting, so it passes whatever the handler answers.
 */
package com.zendaria.dangjian;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: MyApp and MainActivity as Android starts them, under Robolectric; prints the page the WebView loaded.
 * With -Dhandler=NAME -Ddata=JSON it grants the app's permissions, sends that handler the data through the bridge
 * as the page does, and prints what went back to the page and any activity the job started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {

    @Test
    public void run() throws Exception {
        start();
        System.out.println("loaded: " + loadedUrl);
        String handler = System.getProperty("handler", "");
        if (handler.isEmpty()) {
            return;
        }
        // Grants every permission the app's manifest requests, read from its own PackageInfo, so
        // no job stops at a permission check.
        grant(app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        String answer = awaitAnswer(send(handler, System.getProperty("data", "")));
        // A null answer means nothing came back to the page and is printed as (none).
        System.out.println("answer to the page: " + (answer == null ? "(none)" : answer));
        Intent started = nextStarted();
        // toUri(0) prints the intent's action, data, component and extras on one line.
        System.out.println("started: " + (started == null ? "(none)" : started.toUri(0)));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
