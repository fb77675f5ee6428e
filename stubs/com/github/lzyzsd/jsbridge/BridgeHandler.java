/* Stand-in for the JsBridge library's BridgeHandler (com.github.lzyzsd.jsbridge): a native handler the page calls. */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
