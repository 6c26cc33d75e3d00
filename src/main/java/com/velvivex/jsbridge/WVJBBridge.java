package com.velvivex.jsbridge;

import android.os.Looper;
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
 * Native side of a WebViewJavascriptBridge on a WebView, shared by WVJBWebView and the Cordova
 * JSBridge: handlers registered by name, callHandler with optional response callbacks, page
 * messages through a JavaScript interface. The owner's WebViewClient calls injectJavascriptFile
 * and flushMessageQueue for the page's wvjbscheme:// requests; messages sent before the script is
 * injected wait in a startup queue.
 */
public class WVJBBridge implements WVJBCallbacks {

    private final WebView mWebView;
    private final HashMap<String, WVJBHandler> mMessageHandlers = new HashMap<>();
    private final HashMap<String, WVJBResponseCallback> mResponseCallbacks = new HashMap<>();
    // Messages sent before the bridge script is in the page; null once it was injected.
    private ArrayList<JSONObject> mStartupMessageQueue = new ArrayList<>();
    /**
     * Counts native callback ids, so the first is java_cb_1. The java_ prefix keeps them apart
     * from the page's own cb_ ids.
     */
    private long mUniqueId = 0;

    /**
     * Adds the JavaScript interface, so it must run before the page is loaded.
     */
    public WVJBBridge(WebView webView) {
        mWebView = webView;
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void notice(final String messageJSON) {
                // Called on the WebView's JavaBridge thread; handlers run on the main thread.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The interface delivers one message object, so it is wrapped in a
                        // one-element array to share the parsing of the _fetchQueue result.
                        processMessages("[" + messageJSON + "]");
                    }
                });
            }
        }, WVJBWebView.JS_INTERFACE_NAME);
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        // Registering a name again replaces the earlier handler.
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
                // The callback stays in the map until the page answers with this id; one that is
                // never answered stays for the bridge's lifetime.
                mResponseCallbacks.put(callbackId, responseCallback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            // The message is still queued, with whatever fields were put before the failure.
            e.printStackTrace();
        }
        queueMessage(message);
    }

    public void injectJavascriptFile() {
        evaluateJavascript(WVJBWebView.BRIDGE_JS, null);
        // The queue is set to null before it is drained, so from now on queueMessage dispatches
        // directly. A later injection finds null and only runs the script again.
        ArrayList<JSONObject> queue = mStartupMessageQueue;
        mStartupMessageQueue = null;
        if (queue != null) {
            for (JSONObject message : queue) {
                dispatchMessage(message);
            }
        }
    }

    public void flushMessageQueue() {
        // evaluateJavascript hands back the JSON encoding of the returned array. It is "null" when
        // the page has no bridge, and processMessages then ignores it.
        evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                processMessages(value);
            }
        });
    }

    /**
     * Runs a script in the page; JSBridge runs it through its Cordova engine.
     */
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(script, callback);
    }

    private void queueMessage(final JSONObject message) {
        // The startup queue and dispatch are touched only on the main thread, so calls from other
        // threads are reposted to it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mWebView.post(new Runnable() {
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
        // The page JSON.parses a string literal. U+2028 and U+2029 are escaped because older
        // JavaScript engines treat them as line ends inside a string literal.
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
            // A JSON string holding JSON is unwrapped once.
            if (value instanceof String) {
                value = new JSONTokener((String) value).nextValue();
            }
            // Anything else, such as JSON null, is dropped without a log.
            if (!(value instanceof JSONArray)) {
                return;
            }
            JSONArray messages = (JSONArray) value;
            for (int i = 0; i < messages.length(); i++) {
                // Array entries that are not objects are skipped.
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
        // A message with a responseId answers an earlier callHandler. It ends here and never
        // reaches a handler, even when no callback is waiting.
        String responseId = message.optString("responseId", null);
        if (responseId != null) {
            // remove makes each callback fire at most once.
            WVJBResponseCallback callback = mResponseCallbacks.remove(responseId);
            if (callback != null) {
                callback.callback(jsonValue(message.opt("responseData")));
            }
            return;
        }

        final String callbackId = message.optString("callbackId", null);
        // The callback is built even without a callbackId, so a handler may always call it.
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
                    // With null data, put adds no responseData key, and the page sees undefined.
                    response.put("responseData", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                queueMessage(response);
            }
        };

        // A missing handlerName reads as "", which matches only a handler registered under "".
        WVJBHandler handler = mMessageHandlers.get(message.optString("handlerName"));
        if (handler != null) {
            handler.request(jsonValue(message.opt("data")), responseCallback);
        } else {
            Logger.d("no handler for message from JS: " + message);
        }
    }

    private static Object jsonValue(Object value) {
        // JSON null reaches handlers and callbacks as Java null.
        return value == JSONObject.NULL ? null : value;
    }
}
