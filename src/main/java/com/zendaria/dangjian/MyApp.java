/*
 * Creates the WeChat API handle at startup and keeps it, together with a push registration id, in
 * static fields.
 */
package com.zendaria.dangjian;

import com.duck.common_library.BaseApplication;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MyApp extends BaseApplication {
    public static IWXAPI iwxapi;
    public static String jPushRegistrationID;

    @Override
    public void onCreate() {
        super.onCreate();
        //微信的appId随每个PayReq传入
        iwxapi = WXAPIFactory.createWXAPI(this, null);
    }
}
