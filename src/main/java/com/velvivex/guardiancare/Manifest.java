/*
 * Exposes the app's custom push message permission name as a string constant.
 */
package com.velvivex.guardiancare;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.velvivex.guardiancare.permission.JPUSH_MESSAGE";
    }
}
