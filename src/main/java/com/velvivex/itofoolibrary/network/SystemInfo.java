/*
 * Captures device and app details once in the constructor and exposes them through getters that
 * never change afterwards. The details are the display size and density as text, a package name
 * with some words capitalized, the version name and code passed in, and a fixed OS label.
 */
package com.velvivex.itofoolibrary.network;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public abstract class SystemInfo {

    private String _deviceOS = "Android";
    private String _packageName = "";
    private String _versionName = "";
    private int _versionCode = 0;

    public SystemInfo(Application application, String packageName, String versionName, int versionCode)
    {
        // The default display's metrics are read here so the display string exists before any
        // getter can be called.
        WindowManager windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        mDisplayInformation = getDisplayInformation(displayMetrics);
        _packageName = packageName;
        // Only a match after the first character counts, because indexOf returns 0 for a name that
        // starts with the word. Otherwise every occurrence of the other word is capitalized, so
        // "com.guardiancare.app" becomes "com.GuardianCare.app".
        if(_packageName.indexOf("toddlercare") > 0)
        {
            _packageName = _packageName.replace("toddlercare", "ToddlerCare");
        }
        else
        {
            _packageName = _packageName.replace("guardiancare", "GuardianCare");
        }
        _versionName = versionName;
        _versionCode = versionCode;
    }

    private final String mDisplayInformation;

    public String getDeviceDisplay()
    {
        return mDisplayInformation;
    }

    public static String getDisplayInformation(DisplayMetrics metrics)
    {
        return String.format("%d X %d - %d", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
    }

    public String getAppPackage() {
        return _packageName;
    }

    public String getAppVersion() {
        return _versionName;
    }

    public int getAppVerCode() {
        return _versionCode;
    }
    public String getDeviceOS() {
        return _deviceOS;
    }
}
