/*
 * Robolectric tests of SystemInfo, the device and app facts for request headers, built on the
 * Robolectric Application with a package name, version name and version code. They check the
 * display string's shape, the OS name, the echoed version, the brand spelling of the package name
 * and the static display formatter.
 */
package com.velvivex.itofoolibrary.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The device and app facts that every request header carries (JOBS.md section 0). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SystemInfoTest {

    private static SystemInfo info(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        // The empty braces create an anonymous subclass of SystemInfo; "5.2.1" and 521 are the
        // values readsTheDisplayOfTheRunningDevice reads back.
        return new SystemInfo(app, packageName, "5.2.1", 521) { };
    }

    @Test
    public void readsTheDisplayOfTheRunningDevice() {
        SystemInfo info = info("com.velvivex.guardiancare");
        // Only the shape is checked here, digits, " X ", digits, " - ", digits, because the
        // running device's numbers are not fixed.
        assertTrue(info.getDeviceDisplay().matches("\\d+ X \\d+ - \\d+"));
        assertEquals("Android", info.getDeviceOS());
        assertEquals("5.2.1", info.getAppVersion());
        assertEquals(521, info.getAppVerCode());
    }

    @Test
    public void namesTheAppInItsBrandSpelling() {
        // The lower-case name comes back with the brand word capitalised: guardiancare gives
        // GuardianCare and toddlercare gives ToddlerCare.
        assertEquals("com.velvivex.GuardianCare", info("com.velvivex.guardiancare").getAppPackage());
        assertEquals("com.velvivex.ToddlerCare", info("com.velvivex.toddlercare").getAppPackage());
    }

    @Test
    public void formatsDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 1080;
        metrics.heightPixels = 1920;
        metrics.densityDpi = 480;
        // Width, height and densityDpi are joined as "width X height - dpi", so 1080, 1920 and 480
        // give "1080 X 1920 - 480".
        assertEquals("1080 X 1920 - 480", SystemInfo.getDisplayInformation(metrics));
    }
}
