/* Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.opensdk.modelbase): a request to the WeChat app. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
