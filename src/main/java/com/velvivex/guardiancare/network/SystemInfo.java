/*
 * Supplies this app's package name and version values to the library's SystemInfo base.
 */
package com.velvivex.guardiancare.network;

import android.app.Application;

public class SystemInfo extends com.velvivex.itofoolibrary.network.SystemInfo {
    public SystemInfo(Application application) {
        super(application, "com.velvivex.guardiancare", "12.18.0", 119);
    }
}
