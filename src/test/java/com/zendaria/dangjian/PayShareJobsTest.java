/*
 * Checks the payment, sharing and exit jobs. loadThreePay goes through Alipay or WeChat, and each
 * SDK's result code is mapped to the respCode and respMsg sent to the page. ThreeShare posts to a
 * platform, and finishApp clears cookies and exits. PayTask and WXAPIFactory keep a result set
 * through static setters across calls, so tests set them before paying and the @After puts back
 * the cancelled answers, 6001 and -2, so that one test's setting cannot leak into the next. A
 * WeChat payment answers only once the test builds and runs WXPayEntryActivity.
 */
package com.zendaria.dangjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.CookieManager;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zendaria.dangjian.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class PayShareJobsTest extends AppHarness {
    private static final String WECHAT_ORDER = "{\"pay\":\"WeChat\",\"data\":{\"appid\":\"wx1\",\"partnerid\":\"p1\","
            + "\"prepayid\":\"pp1\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}}";

    @Before
    public void setUp() {
        start();
    }

    @After
    public void unpaidAgain() {
        PayTask.setResultStatus("6001");
        WXAPIFactory.setErrCode(-2);
    }

    private String alipay() throws Exception {
        return awaitAnswer(send("loadThreePay", "{\"pay\":\"Alipay\",\"data\":\"app_id=1&biz_content=x\"}"));
    }

    /** WeChat pays and answers through the app's WXPayEntryActivity. */
    private String wechatPay() throws Exception {
        String callbackId = send("loadThreePay", WECHAT_ORDER);
        // The job starts WXPayEntryActivity from the application rather than the activity, so the
        // intent is read from the application's shadow.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity's whole start, and it must finish at once after handing the
        // result on.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get().isFinishing());
        idle();
        return answer(callbackId);
    }

    /**
     * A package named com.tencent.mm counts as WeChat being installed.
     */
    private static void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app().getPackageManager()).installPackage(wechat);
    }

    @Test
    public void alipayAnswersUnpaidUntilThePaymentSucceeds() throws Exception {
        // The default 6001 maps to respCode "-2", the cancelled answer, and 9000 maps to "0".
        assertEquals("{\"respCode\":\"-2\",\"respMsg\":\"支付取消\"}", alipay());
        PayTask.setResultStatus("9000");
        assertEquals("{\"respCode\":\"0\",\"respMsg\":\"支付成功\"}", alipay());
    }

    @Test
    public void wechatPaysThroughTheWechatAppWhenItIsInstalled() throws Exception {
        send("loadThreePay", WECHAT_ORDER);
        // With WeChat not installed, the job only toasts and starts nothing.
        assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        installWechat();
        assertEquals("{\"respCode\":\"-2\",\"respMsg\":\"支付取消\"}", wechatPay());
    }

    @Test
    public void payAnswersMapToTheirCodes() throws Exception {
        // Alipay status to respCode: 4000 and 6002 give "-1", and 8000 gives "-99".
        String[][] alipayAnswers = {{"4000", "-1"}, {"6002", "-1"}, {"8000", "-99"}};
        for (String[] status : alipayAnswers) {
            PayTask.setResultStatus(status[0]);
            assertEquals(status[1], new JSONObject(alipay()).getString("respCode"));
        }
        installWechat();
        // WeChat errCode to respCode: 0 stays 0, -1 stays -1, and -5 gives -99.
        int[][] wechatAnswers = {{0, 0}, {-1, -1}, {-5, -99}};
        for (int[] errCode : wechatAnswers) {
            WXAPIFactory.setErrCode(errCode[0]);
            assertEquals(errCode[1], new JSONObject(wechatPay()).getInt("respCode"));
        }
    }

    @Test
    public void threeShareSharesToThePlatformAndNeedsAnImageList() throws Exception {
        for (String type : new String[]{"QZone", "WechatTimeline"}) {
            JSONObject answer = call("ThreeShare", "{\"type\":\"" + type + "\",\"title\":\"t\",\"content\":\"c\","
                    + "\"url\":\"https://example.org/\",\"image\":[\"https://example.org/a.png\"]}");
            assertEquals(0, answer.getInt("respCode"));
            assertEquals("分享成功", answer.getString("respMsg"));
        }
        // A share with no image array fails with -99.
        assertEquals(-99, call("ThreeShare", "{\"type\":\"QZone\",\"title\":\"t\"}").getInt("respCode"));
    }

    @Test
    public void finishAppClearsTheCookiesTearsTheWebViewDownAndExits() {
        CookieManager.getInstance().setCookie("https://example.org/", "user=li");
        SecurityManager previous = System.getSecurityManager();
        // Throwing in checkExit turns System.exit into an exception the test can catch, which
        // keeps the test JVM alive; the empty checkPermission lets installing this manager and
        // every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            send("finishApp", "");
            fail("finishApp did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored in finally, so later tests run without the exit
            // trap.
            System.setSecurityManager(previous);
        }
        // These are checked after the exit attempt, so destroying the WebView and removing cookies
        // must both happen before System.exit is reached.
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(CookieManager.getInstance().getCookie("https://example.org/"));
    }
}
