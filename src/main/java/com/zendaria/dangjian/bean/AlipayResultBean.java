/*
 * Copies resultStatus and result out of the raw payment result map. A missing key leaves its field
 * null.
 */
package com.zendaria.dangjian.bean;

import java.util.Map;

/**
 * 支付宝支付结果
 */
public class AlipayResultBean {
    private final String resultStatus;
    private final String result;

    public AlipayResultBean(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
