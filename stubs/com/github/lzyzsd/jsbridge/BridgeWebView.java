/*
 * Stand-in for the JsBridge library's BridgeWebView (com.github.lzyzsd.jsbridge), which no registry
 * reached here serves. It really bridges: the page calls AndroidBridge.send(handlerName, data, callbackId),
 * the registered handler runs on the UI thread and its answer goes back as bridge.answer(callbackId, data);
 * callHandler calls the page's bridge.call(handlerName, data, callbackId), whose reply comes back through
 * AndroidBridge.reply(callbackId, data).
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> replyCallbacks = new HashMap<>();
    private int lastCallId;

    public BridgeWebView(Context context) {
        super(context);
        addJavascriptInterface(this, "AndroidBridge");
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(this, "AndroidBridge");
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        String callbackId = "native_" + (++lastCallId);
        replyCallbacks.put(callbackId, callBack);
        callPage("bridge.call", handlerName, data, callbackId);
    }

    @JavascriptInterface
    public void send(String handlerName, String data, String callbackId) {
        post(() -> {
            BridgeHandler handler = handlers.get(handlerName);
            // A name with no handler is dropped and the page gets no answer, unlike JsBridge,
            // which passes it to a default handler.
            if (handler != null) {
                handler.handler(data, answer -> callPage("bridge.answer", callbackId, answer));
            }
        });
    }

    @JavascriptInterface
    public void reply(String callbackId, String data) {
        post(() -> {
            CallBackFunction callBack = replyCallbacks.remove(callbackId);
            if (callBack != null) {
                callBack.onCallBack(data);
            }
        });
    }

    private void callPage(String function, String... args) {
        StringBuilder script = new StringBuilder("javascript:").append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            script.append(i == 0 ? "" : ",").append(JSONObject.quote(args[i]));
        }
        // a javascript: URL is percent-decoded before it runs
        loadUrl(script.append(')').toString().replace("%", "%25"));
    }
}
