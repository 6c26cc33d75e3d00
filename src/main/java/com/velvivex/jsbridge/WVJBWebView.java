package com.velvivex.jsbridge;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * WebView with a WebViewJavascriptBridge: native handlers are registered by name and called from
 * the page, and callHandler calls the page's handlers; each call may carry a response callback.
 * The page sends its messages through a JavaScript interface, native messages go to the page's
 * WebViewJavascriptBridge._handleMessageFromObjC. The bridge script is injected when the page asks
 * for it (wvjbscheme://__BRIDGE_LOADED__) or has finished loading, see WVJBWebViewClient; messages
 * sent before that wait in a startup queue.
 */
public class WVJBWebView extends WebView {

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

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    private final HashMap<String, WVJBHandler> mMessageHandlers = new HashMap<>();
    private final HashMap<String, WVJBResponseCallback> mResponseCallbacks = new HashMap<>();
    // Messages sent before the bridge script is in the page; null once it was injected.
    private ArrayList<JSONObject> mStartupMessageQueue = new ArrayList<>();
    private long mUniqueId = 0;

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void notice(final String messageJSON) {
                // Called on the WebView's JavaBridge thread; handlers run on the main thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        processMessages("[" + messageJSON + "]");
                    }
                });
            }
        }, JS_INTERFACE_NAME);
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        mMessageHandlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, Object data, WVJBResponseCallback responseCallback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            if (data != null) {
                message.put("data", data);
            }
            if (responseCallback != null) {
                String callbackId = "java_cb_" + (++mUniqueId);
                mResponseCallbacks.put(callbackId, responseCallback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queueMessage(message);
    }

    void injectJavascriptFile() {
        evaluateJavascript(BRIDGE_JS, null);
        ArrayList<JSONObject> queue = mStartupMessageQueue;
        mStartupMessageQueue = null;
        if (queue != null) {
            for (JSONObject message : queue) {
                dispatchMessage(message);
            }
        }
    }

    void flushMessageQueue() {
        evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                processMessages(value);
            }
        });
    }

    private void queueMessage(final JSONObject message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    queueMessage(message);
                }
            });
        } else if (mStartupMessageQueue != null) {
            mStartupMessageQueue.add(message);
        } else {
            dispatchMessage(message);
        }
    }

    private void dispatchMessage(JSONObject message) {
        String messageJSON = JSONObject.quote(message.toString())
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        Logger.d("send: " + message);
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromObjC(" + messageJSON + ");", null);
    }

    /**
     * Takes a JSON array of messages (or a JSON string holding one, as the bridge's own
     * _fetchQueue of other script versions returns) and hands each to its handler or callback.
     */
    private void processMessages(String messagesJSON) {
        try {
            Object value = new JSONTokener(messagesJSON).nextValue();
            if (value instanceof String) {
                value = new JSONTokener((String) value).nextValue();
            }
            if (!(value instanceof JSONArray)) {
                return;
            }
            JSONArray messages = (JSONArray) value;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message != null) {
                    processMessage(message);
                }
            }
        } catch (JSONException e) {
            Logger.d("bad messages: " + messagesJSON);
        }
    }

    private void processMessage(JSONObject message) {
        Logger.d("receive: " + message);
        String responseId = message.optString("responseId", null);
        if (responseId != null) {
            WVJBResponseCallback callback = mResponseCallbacks.remove(responseId);
            if (callback != null) {
                callback.callback(jsonValue(message.opt("responseData")));
            }
            return;
        }

        final String callbackId = message.optString("callbackId", null);
        WVJBResponseCallback responseCallback = new WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                // A message sent without a callback gets no response.
                if (callbackId == null) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                queueMessage(response);
            }
        };

        WVJBHandler handler = mMessageHandlers.get(message.optString("handlerName"));
        if (handler != null) {
            handler.request(jsonValue(message.opt("data")), responseCallback);
        } else {
            Logger.d("no handler for message from JS: " + message);
        }
    }

    private static Object jsonValue(Object value) {
        return value == JSONObject.NULL ? null : value;
    }
}
