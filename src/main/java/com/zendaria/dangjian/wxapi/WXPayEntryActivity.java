/*
 * Receives the pay result intent from WeChat. onCreate hands it to the shared IWXAPI, which calls
 * onResp. onResp posts the error code as a WXMessageBean on RxBus and closes the screen.
 */
package com.zendaria.dangjian.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.zendaria.dangjian.MyApp;
import com.zendaria.dangjian.bean.WXMessageBean;
import com.zendaria.dangjian.utils.RxBus;

/**
 * 微信支付结果回调，经 RxBus 交给 MainPresenter
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires MyApp.onCreate to have created iwxapi.
        MyApp.iwxapi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        RxBus.getInstance().post(new WXMessageBean("wecharPay", String.valueOf(resp.errCode)));
        finish();
    }
}
