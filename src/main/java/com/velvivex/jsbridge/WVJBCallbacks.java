package com.velvivex.jsbridge;

/**
 * The callback types of the bridge. WVJBWebView and the Cordova JSBridge (through WVJBBridge)
 * implement this, so that WVJBWebView.WVJBHandler and JSBridge.WVJBHandler name the same types.
 */
public interface WVJBCallbacks {

    /**
     * Receives the other side's response data, with JSON null as Java null.
     */
    interface WVJBResponseCallback {
        void callback(Object data);
    }

    interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }
}
