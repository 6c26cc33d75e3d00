package com.velvivex.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView with a WebViewJavascriptBridge: native handlers are registered by name and called from
 * the page, and callHandler calls the page's handlers; each call may carry a response callback.
 * The page sends its messages through a JavaScript interface, native messages go to the page's
 * WebViewJavascriptBridge._handleMessageFromObjC. The bridge script is injected when the page asks
 * for it (wvjbscheme://__BRIDGE_LOADED__) or has finished loading, see WVJBWebViewClient; messages
 * sent before that wait in a startup queue (see WVJBBridge).
 */
public class WVJBWebView extends WebView implements WVJBCallbacks {

    /**
     * The bridge script checks window.WVJBInterface under this name. Without the interface, the
     * page queues its messages until flushMessageQueue fetches them, so both must match.
     */
    public static final String JS_INTERFACE_NAME = "WVJBInterface";

    /**
     * Page side of the bridge. _doSend passes each message to the JavaScript interface;
     * _fetchQueue returns (and empties) the messages queued by a page without that interface.
     */
    public static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var messageHandlers={};var responseCallbacks={};var uniqueId=1;var sendMessageQueue=[];"
            + "function registerHandler(handlerName,handler){messageHandlers[handlerName]=handler;}"
            + "function callHandler(handlerName,data,responseCallback){"
            + "if(arguments.length==2&&typeof data=='function'){responseCallback=data;data=null;}"
            + "var message={handlerName:handlerName,data:data};"
            + "if(responseCallback){var callbackId='cb_'+(uniqueId++)+'_'+new Date().getTime();"
            + "responseCallbacks[callbackId]=responseCallback;message.callbackId=callbackId;}"
            + "_doSend(message);}"
            + "function _doSend(message){"
            + "if(window." + JS_INTERFACE_NAME + "){window." + JS_INTERFACE_NAME + ".notice(JSON.stringify(message));}"
            + "else{sendMessageQueue.push(message);}}"
            + "function _fetchQueue(){var queue=sendMessageQueue;sendMessageQueue=[];return queue;}"
            + "function _handleMessageFromObjC(messageJSON){var message=JSON.parse(messageJSON);"
            + "if(message.responseId){var cb=responseCallbacks[message.responseId];"
            + "if(cb){cb(message.responseData);delete responseCallbacks[message.responseId];}return;}"
            + "var responseCallback;if(message.callbackId){var callbackResponseId=message.callbackId;"
            + "responseCallback=function(responseData){_doSend({responseId:callbackResponseId,responseData:responseData});};}"
            + "var handler=messageHandlers[message.handlerName];"
            + "if(handler){handler(message.data,responseCallback);}"
            + "else{console.log('WebViewJavascriptBridge: no handler for message from native:',message);}}"
            + "window.WebViewJavascriptBridge={registerHandler:registerHandler,callHandler:callHandler,"
            + "_fetchQueue:_fetchQueue,_handleMessageFromObjC:_handleMessageFromObjC};"
            + "var callbacks=window.WVJBCallbacks;delete window.WVJBCallbacks;"
            + "if(callbacks){for(var i=0;i<callbacks.length;i++){callbacks[i](window.WebViewJavascriptBridge);}}"
            + "})();";

    /**
     * Field initializers run after the WebView constructor returns, so the interface is added
     * before any URL can be loaded.
     */
    private final WVJBBridge mBridge = new WVJBBridge(this);

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        mBridge.registerHandler(handlerName, handler);
    }

    public void callHandler(String handlerName, Object data, WVJBResponseCallback responseCallback) {
        mBridge.callHandler(handlerName, data, responseCallback);
    }

    /**
     * Package-private, so only WVJBWebViewClient triggers injection and queue fetches.
     */
    void injectJavascriptFile() {
        mBridge.injectJavascriptFile();
    }

    void flushMessageQueue() {
        mBridge.flushMessageQueue();
    }
}
