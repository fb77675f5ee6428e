/*
 * Holds a response code and message as strings, set through setters only.
 */
package com.zendaria.dangjian.bean;

public class PayOrderBean {
    private String respCode;
    private String respMsg;

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setRespMsg(String respMsg) {
        this.respMsg = respMsg;
    }
}
