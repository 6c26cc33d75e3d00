package com.velvivex.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of a WVJBWebView: answers the bridge's wvjbscheme:// requests of the page and
 * injects the bridge script when a page has finished loading. Subclasses call super.
 */
public class WVJBWebViewClient extends WebViewClient {

    private static final String SCHEME = "wvjbscheme";
    private static final String BRIDGE_LOADED = "__BRIDGE_LOADED__";
    private static final String QUEUE_HAS_MESSAGE = "__WVJB_QUEUE_MESSAGE__";

    private final WVJBWebView mWebView;

    public WVJBWebViewClient(WVJBWebView webView) {
        mWebView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every URL with the scheme is consumed, known or not, so the WebView never tries to load
        // it.
        if (url != null && url.startsWith(SCHEME)) {
            // > 0 is enough because the scheme occupies the start of the URL, so the marker can
            // never be at index 0.
            if (url.indexOf(BRIDGE_LOADED) > 0) {
                mWebView.injectJavascriptFile();
            } else if (url.indexOf(QUEUE_HAS_MESSAGE) > 0) {
                mWebView.flushMessageQueue();
            } else {
                Logger.d("UnkownMessage:" + url);
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The script returns at once when the page already has the bridge.
        mWebView.injectJavascriptFile();
    }
}
