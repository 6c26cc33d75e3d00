package com.velvivex.jsbridge;

import android.util.Log;

/**
 * Debug log of the WebView JavaScript bridge, under one tag.
 */
public class Logger {

    /**
     * One tag, so filtering the log on it shows every message the bridge sends and receives.
     */
    private static final String TAG = "WVJBWebView";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
