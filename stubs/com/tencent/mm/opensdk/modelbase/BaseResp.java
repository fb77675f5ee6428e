/* Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.opensdk.modelbase): the WeChat app's answer. */
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public int errCode;
}
