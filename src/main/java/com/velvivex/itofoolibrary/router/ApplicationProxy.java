package com.velvivex.itofoolibrary.router;

import android.content.Context;
import android.content.res.Configuration;

/**
 * A module's share of the application callbacks, which AppRouter passes on to every registered
 * proxy.
 */
public interface ApplicationProxy {

    void attachBaseContext(Context base);

    void onCreate();

    void onConfigurationChanged(Configuration newConfig);

    void onLowMemory();

    void onTerminate();

    void onTrimMemory(int level);
}
