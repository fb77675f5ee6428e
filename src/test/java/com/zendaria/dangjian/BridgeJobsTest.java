/*
 * Robolectric tests of MainActivity's bridge handlers and hooks, each with a freshly started
 * activity driven through AppHarness. Handlers answer JSON with code 200 on success and 201 when
 * the data is not the expected JSON object. Other checks look at side effects: clipboard text,
 * started intents, toasts, dialogs and JavaScript loaded into the WebView.
 */
package com.zendaria.dangjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest extends AppHarness {

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void startLoadsThePageAndCopyTextGoesToItsHandlerAndBack() throws Exception {
        // loadedUrl was saved in start, before the answer loaded by the call below overwrote the
        // WebView's last URL.
        assertEquals("file:///android_asset/www/index.html", loadedUrl);
        assertEquals(200, call("copyText", "{\"copyText\":\"abc\"}").getInt("code"));
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Plain text instead of a JSON object is rejected with 201.
        assertEquals(201, call("copyText", "abc").getInt("code"));
    }

    @Test
    public void getVersionCodeAnswersTheManifestsVersion() throws Exception {
        JSONObject answer = call("getVersionCode", "");
        assertEquals(200, answer.getInt("code"));
        // 1 and "1.0" must match what the test build's manifest declares.
        assertEquals(1, answer.getJSONObject("data").getInt("versionCode"));
        assertEquals("1.0", answer.getJSONObject("data").getString("versionName"));
    }

    /**
     * The xhdpi qualifier fixes density at 2.0, so the expected pixel count does not depend on the
     * host.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void getStatusBarHeightAnswersTheStatusBarsPixels() throws Exception {
        // the framework's status bar is 24dp, 48px at xhdpi
        assertEquals(48, call("getStatusBarHeight", "").getInt("statusBarHeight"));
    }

    @Test
    public void accessUserInfoReadsWhatWasWritten() throws Exception {
        // A write stores both the name and the password; the read answer uses the different keys
        // readUserName and readUserPwd.
        assertEquals(200, call("accessUserInfo", "{\"method\":\"write\",\"userName\":\"li\",\"userPwd\":\"pw1\"}").getInt("code"));
        JSONObject read = call("accessUserInfo", "{\"method\":\"read\"}");
        assertEquals("li", read.getString("readUserName"));
        assertEquals("pw1", read.getString("readUserPwd"));

        // Non-JSON data gets 201 even for a read.
        assertEquals(201, call("accessUserInfo", "read").getInt("code"));
    }

    @Test
    public void jpushAnswersOneRegistrationIdForThisInstall() throws Exception {
        // The answer key is spelled regsterId. A second call must return the same non-empty id, so
        // it stays fixed for the install.
        String id = call("jpush", "").getString("regsterId");
        assertFalse(id.isEmpty());
        assertEquals(id, call("jpush", "").getString("regsterId"));
    }

    @Test
    public void upDataAppOpensTheGivenUrlAndNothingForAnEmptyOne() {
        // Both storage permissions are granted up front, so this test covers only what happens
        // once they are held.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        send("upDataApp", "{\"android\":\"https://example.org/app.apk\"}");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/app.apk", intent.getDataString());

        // An empty android value must start nothing at all, not even a permission request.
        send("upDataApp", "{\"android\":\"\"}");
        assertNull(nextStarted());
    }

    @Test
    public void callPhonePlacesTheCallOnlyOnceGranted() {
        // Without CALL_PHONE the handler asks for it; Robolectric records that request as an
        // ACTION_REQUEST_PERMISSIONS intent. With no grant, the denial toast follows and no call
        // intent is started.
        send("callPhone", "tel:10086");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        assertNull(nextStarted());
        assertEquals("用户拒绝电话权限", ShadowToast.getTextOfLatestToast());

        // Once granted, a second attempt must place ACTION_CALL with the number unchanged.
        grant(Manifest.permission.CALL_PHONE);
        send("callPhone", "tel:10086");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());
    }

    @Test
    public void backKeyGoesBackAndTellsThePageAndOtherKeysReachTheSystem() {
        // With history available, back must call goBack once and then tell the page by loading a
        // bridge.call for ReturnKey.
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:bridge.call(\"ReturnKey\","));
        // Other keys return false so the system still handles them.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void theKeyboardShowingAndHidingReachesThePage() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        // Halving the display height and relaying out shrinks the visible frame, which the
        // activity reports as keyboardAppear. Restoring the height is reported as keyboardChange.
        display.setHeight(height / 2);
        activity.getWindow().getDecorView().requestLayout();
        // idle drains the main looper so the layout pass has run before the check.
        idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:bridge.call(\"keyboardAppear\","));

        display.setHeight(height);
        activity.getWindow().getDecorView().requestLayout();
        idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:bridge.call(\"keyboardChange\","));
    }

    @Test
    public void weixinPayLinksOpenOutsideTheWebView() {
        // A weixin scheme link returns true and opens an outside activity with the same URL. An
        // https link returns false, so the WebView loads it itself and nothing is started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", nextStarted().getDataString());

        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertNull(nextStarted());
    }

    @Test
    public void aStartWithNotificationsOffOffersTheirSettings() {
        // The start in setUp ran with notifications on and showed no dialog; a second start with
        // them off must show one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Its positive button must open the app's notification settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().getAction());
    }
}
