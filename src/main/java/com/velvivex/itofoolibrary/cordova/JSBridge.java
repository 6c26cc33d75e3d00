package com.velvivex.itofoolibrary.cordova;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.velvivex.jsbridge.WVJBBridge;

import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * WebViewJavascriptBridge on the WebView of a Cordova engine, the same protocol, page script and
 * callback types as WVJBWebView (see WVJBBridge). The owner's WebViewClient calls
 * injectJavascriptFile and flushMessageQueue for the page's wvjbscheme:// requests.
 */
public class JSBridge extends WVJBBridge {

	/**
	 * Null until init. Until then, scripts are evaluated by the base class on the WebView itself.
	 */
	private SystemWebViewEngine mEngine;

	/**
	 * Adds the JavaScript interface, so it must run before the page is loaded.
	 */
	public JSBridge(WebView webView) {
		super(webView);
	}

	/**
	 * Scripts then run through the Cordova engine that owns the WebView.
	 */
	public void init(SystemWebViewEngine engine) {
		mEngine = engine;
	}

	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		if (mEngine != null) {
			mEngine.evaluateJavascript(script, callback);
		} else {
			super.evaluateJavascript(script, callback);
		}
	}
}
