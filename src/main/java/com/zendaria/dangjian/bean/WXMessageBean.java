/*
 * Immutable tag and result-code pair. WXPayEntryActivity posts one on RxBus tagged "wecharPay"
 * with the errCode as text.
 */
package com.zendaria.dangjian.bean;

public class WXMessageBean {
    private final String tag;
    private final String resultCode;

    public WXMessageBean(String tag, String resultCode) {
        this.tag = tag;
        this.resultCode = resultCode;
    }

    public String getTag() {
        return tag;
    }

    public String getResultCode() {
        return resultCode;
    }
}
