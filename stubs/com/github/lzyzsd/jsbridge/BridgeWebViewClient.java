/*
 * Stand-in for the JsBridge library's BridgeWebViewClient (com.github.lzyzsd.jsbridge). This bridge's
 * messages travel through BridgeWebView's JavascriptInterface, so the client loads pages as a plain one does.
 */
package com.github.lzyzsd.jsbridge;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    /**
     * The webView argument is ignored here, while JsBridge's client keeps it.
     */
    public BridgeWebViewClient(BridgeWebView webView) {
    }
}
