/*
 * Robolectric tests for the scan shortcut. Scanning the kindergarten code of this service checks
 * the children in, while a code from another site opens the browser. The scan helper replaces the
 * camera. It fires the shortcut intent and catches the scanner that the app starts for a result.
 * It then runs the scanner activity with the scanned text already set and hands the scanner's
 * result back to the main activity. A last test pins down how the kindergarten id is read from a
 * code URL.
 */
package com.velvivex.guardiancare.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.BabyGridFragment;
import com.velvivex.itofoozxing.BarcodeScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** E9: drop-off check-in by scanning the kindergarten's code from the child list. */
@RunWith(AppRunner.class)
public class CheckInJobsTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launch();
    }

    /** Opens the app's "scan" shortcut and hands the scanner's answer for this code back to the app. */
    private void scan(String code) {
        // newIntent delivers the shortcut to the running activity; the extra holds the string
        // resource id of the scan shortcut's title.
        app.controller.newIntent(new Intent(app.activity, com.velvivex.guardiancare.MainActivity.class)
                .putExtra("shortcutId", R.string.scan_qrcode_title));
        app.settle();
        // The app must have started the scanner for a result, and checking its class makes a wrong
        // target fail here rather than later.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(BarcodeScanActivity.class.getName(), started.intent.getComponent().getClassName());
        // The scanner is built from the app's own request plus the scanned text, and its result
        // code and intent are returned as the answer to that request.
        Intent camera = new Intent(started.intent).putExtra(BarcodeScanActivity.EXTRA_SCANNED_TEXT, code);
        Activity scanner = Robolectric.buildActivity(BarcodeScanActivity.class, camera).setup().get();
        Shadows.shadowOf(app.activity).receiveResult(started.intent, Shadows.shadowOf(scanner).getResultCode(),
                Shadows.shadowOf(scanner).getResultIntent());
        app.settle();
    }

    @Test
    public void scanningTheKindergartenCodeChecksTheChildrenIn() {
        app.login("parent@example.com", "secret1");
        app.waitForFragment(BabyGridFragment.class);
        app.waitFor("children", () -> app.showsText("Amy"));
        // Building the code from the server's base URL makes the app treat it as one of its own
        // service's addresses.
        scan(app.server.getBaseUrl() + "/qrcode/kindergarten/101/");
        app.waitForFragment(AddBarcodeEventFragment.class);
        app.click(R.id.arrival);
        // both children of that kindergarten are chosen; the summary names those the service recorded
        // (in the order its answers came)
        app.waitFor("the check-in summary", () -> app.texts().stream().anyMatch(
                t -> t.contains(" Arrived at") && t.contains("Amy") && t.contains("Ben")));
        String summary = app.texts().stream().filter(t -> t.contains(" Arrived at")).findFirst().get();
        // One name starts the line, followed only by non-space characters (so any other name is
        // joined without a space), then " Arrived at", an HH:MM time and a full stop, for example
        // a line ending in " Arrived at 08:15.".
        assertTrue(summary, summary.matches("(Amy|Ben)\\S* Arrived at [0-9]{2}:[0-9]{2}\\.\\s*"));
    }

    @Test
    public void aCodeOfAnotherSiteOpensInTheBrowser() {
        app.login("parent@example.com", "secret1");
        app.waitFor("children", () -> app.showsText("Amy"));
        scan("https://example.org/qrcode/kindergarten/101/");
        // An address on another host is passed on as a VIEW intent with the same address, and no
        // check-in page opens.
        Intent browser = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/qrcode/kindergarten/101/", browser.getDataString());
        assertNull(app.fragment(AddBarcodeEventFragment.class));
    }

    @Test
    public void kindergartenIdIsReadOnlyFromTheServicesOwnAddresses() {
        String base = app.server.getBaseUrl();
        // The id is the number after the given path on the service's own base URL, with or without
        // a trailing slash; another host, a non-numeric id or a different path each give 0.
        assertEquals(101, HandleQRCode.getKindergartenId(base + "/qrcode/kindergarten/101/", "qrcode/kindergarten"));
        assertEquals(7, HandleQRCode.getKindergartenId(base + "/qrcode/kindergarten/7", "qrcode/kindergarten"));
        assertEquals(0, HandleQRCode.getKindergartenId("https://example.org/qrcode/kindergarten/101/", "qrcode/kindergarten"));
        assertEquals(0, HandleQRCode.getKindergartenId(base + "/qrcode/kindergarten/abc/", "qrcode/kindergarten"));
        assertEquals(0, HandleQRCode.getKindergartenId(base + "/qrcode/community/101/", "qrcode/kindergarten"));
    }
}
