package com.velvivex.guardiancare.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.NumberPicker;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.growthrecord.GrowthDataFragment;
import com.velvivex.itofoolibrary.growthrecord.GrowthTabFragment;
import com.velvivex.itofoolibrary.util.TCUtility;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Regular tab jobs B14-B17: the child profile and its growth records, against the stand-in server. */
@RunWith(AppRunner.class)
public class ProfileGrowthTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launchAndLoginAsParent();
    }

    /** Opens Amy's profile from her timeline's title. */
    private void openProfile() {
        RegularJobsTest.openTimeline(app, "Amy");
        app.waitFor("the title", () -> app.showsText("Amy 5 y"));
        app.clickTextContaining("Amy 5 y");
        app.waitForFragment(BabyProfileFragment.class);
    }

    /** B14: the timeline's title opens the child's profile with its name and birthday. */
    @Test
    public void timelineTitleOpensTheProfile() {
        openProfile();
        app.waitFor("name and birthday", () -> app.showsText("Amy") && app.showsText("2021"));
    }

    /** B15: the profile's height row opens the growth form on its height tab; a tenth set on its wheel is stored, and the profile then shows it. */
    @Test
    public void recordingAHeightStoresItAndShowsItOnTheProfile() throws Exception {
        openProfile();
        app.click(R.id.growthdata_height);
        app.waitForFragment(GrowthDataFragment.class);
        NumberPicker tenths = app.view(R.id.pickerHeightFraction);
        // Expected digit after one upward step. The modulo covers the wheel running from 9 back to
        // 0, e.g. 9 gives 0.
        int tenth = (tenths.getValue() + 1) % 10;
        spinUp(tenths);
        app.click(app.activity.getTextButton());
        app.waitFor("the form closed", () -> app.fragment(GrowthDataFragment.class) == null);
        JSONArray growth = app.server.records("growth");
        assertEquals(1, growth.length());
        double tall = growth.getJSONObject(0).getDouble("tall");
        assertTrue("height " + tall, tall > 0);
        // Rounding, not truncating: a stored 80.3 times 10 can come out just under 803 in double
        // arithmetic. Rounded, 80.3 gives 803, whose last digit is 3.
        assertEquals("the tenth of " + tall, tenth, Math.round(tall * 10) % 10);
        // The profile must show the height in the same form as String.valueOf, e.g. 80.3 as
        // "80.3".
        app.waitFor("the height on the profile", () -> app.showsText(String.valueOf(tall)));
        // Once the form has closed, its Save button must not stay in the title bar.
        assertEquals("no Save left in the profile's title bar", 0, app.activity.getBarRightContainer().getChildCount());
    }

    /** Drags the wheel up by one row with a finger, once it stands whole on the screen. */
    private static void spinUp(NumberPicker wheel) {
        Rect seen = new Rect();
        // The drag distances below are fractions of the wheel's height, so a hidden or clipped
        // wheel fails here rather than turning by an unknown amount.
        assertTrue("the wheel on screen", wheel.isShown() && wheel.getGlobalVisibleRect(seen) && seen.height() == wheel.getHeight());
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f - 30;
        // The finger goes down at the centre, moves 30 px up, then a further third of the height,
        // and lifts there. For a 300 px wheel that is 150, 120, 20, 20.
        float[] ys = {y + 30, y, y - wheel.getHeight() / 3f, y - wheel.getHeight() / 3f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        // All four events share one down time and come 300 ms apart. The last move and the up are
        // at the same point, so the release carries little speed and the wheel turns by the drag
        // alone.
        for (int i = 0; i < 4; i++) wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 * i, actions[i], x, ys[i], 0));
    }

    /** B16: "view graph" opens the growth tabs on the chart; the list tab rates the record against the WHO tables (assets growdata) and deletes it. */
    @Test
    public void viewGraphOpensTheGrowthChart() throws Exception {
        openProfile();
        app.click(R.id.growthdata_height);
        app.waitForFragment(GrowthDataFragment.class);
        // Saves the form unchanged, so that one growth record exists for the list to rate and
        // delete.
        app.click(app.activity.getTextButton());
        app.waitFor("the form closed", () -> app.fragment(GrowthDataFragment.class) == null);
        app.click(R.id.viewGraph);
        app.waitForFragment(GrowthTabFragment.class);
        app.waitForFragment(com.velvivex.itofoolibrary.growthrecord.GrowthGraphFragment.class);
        app.click(R.id.mode_list);
        app.waitForFragment(com.velvivex.itofoolibrary.growthrecord.GrowthListFragment.class);
        // The band text is checked only for its shape: its percentile numbers depend on the
        // record's values.
        app.waitFor("the row's percentile band", () -> app.texts().stream().anyMatch(t -> t.matches("Between the [0-9.]+ and [0-9.]+ percentiles")));
        // the row's delete button asks about the record, then deletes it
        app.click(R.id.imageButton);
        app.waitFor("the question", () -> app.showsText("Delete this record?"));
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // The deletion is checked on the server's records, not only on the screen.
        app.waitFor("the record deleted", () -> app.server.records("growth").length() == 0);
    }

    /** B16: the chart's download (height tab, "save picture") saves the server's height chart, a PNG, into the photos. */
    @Test
    public void chartDownloadSavesTheHeightChart() throws Exception {
        // Cleared first because the check below takes the first saved photo and must see only this
        // test's one.
        DayReportJobsTest.Photos.saved.clear();
        // Registers the photo store under the MediaStore authority, so the app's image save lands
        // in Photos.saved.
        org.robolectric.Robolectric.setupContentProvider(DayReportJobsTest.Photos.class, android.provider.MediaStore.AUTHORITY);
        openProfile();
        app.click(R.id.viewGraph);
        app.waitForFragment(com.velvivex.itofoolibrary.growthrecord.GrowthGraphFragment.class);
        app.click(R.id.downloadGraph);
        app.clickTextContaining(app.string(R.string.growth_graph_save_picture));
        String saved = app.string(R.string.growth_graph_export_success_height);
        app.waitFor("the message", () -> saved.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        java.util.Map.Entry<String, java.io.File> photo = DayReportJobsTest.Photos.saved.entrySet().iterator().next();
        assertTrue(photo.getKey(), photo.getKey().matches("height-[0-9]+\\.png"));
        byte[] png = java.nio.file.Files.readAllBytes(photo.getValue().toPath());
        // A PNG file opens with an 8-byte signature whose bytes 1 to 3 are the letters P, N, G;
        // longer than 8 means something follows it.
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
    }

    /**
     * The bands of the growth list and profile come from the shipped WHO tables: a value up to a curve is in
     * the band below it, a fractional age is interpolated, an age past the tables gives no band.
     */
    @Test
    public void growthBandsFollowTheWhoTables() {
        android.content.res.Resources res = app.activity.getResources();
        // The 50th curve at this age lies between 3.35 and 3.36. A value up to the curve falls in
        // the band below it, so one hundredth moves it from 25-50 to 50-75.
        org.junit.Assert.assertArrayEquals(new double[] {25, 50}, TCUtility.getWeightRange(res, 0, 0f, 3.35), 0);
        org.junit.Assert.assertArrayEquals(new double[] {50, 75}, TCUtility.getWeightRange(res, 0, 0f, 3.36), 0);
        // A fractional age, interpolated between the table's rows.
        org.junit.Assert.assertArrayEquals(new double[] {50, 75}, TCUtility.getHeightRange(res, 1, 60.5f, 109.6), 0);
        // A value above every curve gives the top band, 99.9 to 100.
        org.junit.Assert.assertArrayEquals(new double[] {99.9, 100}, TCUtility.getBMIRange(res, 0, 84f, 40), 0);
        // Null: this age is past the head table, though the height table (above) still covers it.
        org.junit.Assert.assertNull(TCUtility.getHeadRange(res, 0, 60.5f, 50));
        // Null: this age is past the height table.
        org.junit.Assert.assertNull(TCUtility.getHeightRange(res, 0, 84.5f, 120));
    }

    /** B19: the profile's evolution and enrolment buttons open their web apps for the child. */
    @Test
    public void evolutionAndEnrollmentOpenTheirWebApps() {
        openProfile();
        String[] apps = {"webappevolution", "webappchildreninfo"};
        int[] buttons = {R.id.evolution, R.id.enrollment};
        // Both arrays are walked by the same index and must stay the same length.
        for (int i = 0; i < 2; i++) {
            app.click(buttons[i]);
            app.settle();
            // getNextStartedActivity takes the intent off the queue, so each pass sees only the
            // one its own click started.
            android.content.Intent started = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivity();
            org.junit.Assert.assertNotNull("nothing started: " + app.texts(), started);
            assertEquals(com.velvivex.itofoolibrary.CordovaWebActivity.class.getName(), started.getComponent().getClassName());
            android.os.Bundle args = started.getBundleExtra("args");
            assertEquals(apps[i], args.getString("app_id"));
            // Matches the exact text of external_data, including the space after the colon.
            assertTrue(args.getString("external_data"), args.getString("external_data").contains("\"babyid\": 501"));
        }
    }

    /** B17: the profile's export makes a growth file on the server from the stored records, downloads it and offers to share it. */
    @Test
    public void exportSharesTheGrowthFile() throws Exception {
        openProfile();
        app.click(R.id.growthdata_height);
        app.waitForFragment(GrowthDataFragment.class);
        // Saves the form unchanged so the export has one stored record.
        app.click(app.activity.getTextButton());
        app.waitFor("the form closed", () -> app.fragment(GrowthDataFragment.class) == null);
        app.click(R.id.export);
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(app.activity);
        android.content.Intent[] share = new android.content.Intent[1];
        // A one-element array because the lambda cannot assign a local. The intent taken off the
        // queue is kept, since a second call would return the next one.
        app.waitFor("the share sheet", () -> (share[0] = shadow.getNextStartedActivity()) != null);
        // The started intent wraps the ACTION_SEND in EXTRA_INTENT, as a share chooser does.
        android.content.Intent send = share[0].getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        android.net.Uri file = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        String text = new String(app.activity.getContentResolver().openInputStream(file).readAllBytes(), "UTF-8");
        // The file must hold the stored height exactly as String.valueOf writes it.
        String tall = String.valueOf(app.server.records("growth").getJSONObject(0).getDouble("tall"));
        assertTrue(text, text.contains(tall));
    }

    /** B18: the profile's experience button opens the child's kindergarten experience (one: straight to its detail). */
    @Test
    public void experienceShowsTheChildsKindergarten() {
        openProfile();
        app.click(R.id.experience);
        app.waitForFragment(com.velvivex.guardiancare.ui.regular.ExperienceDetailFragment.class);
        app.waitFor("the kindergarten", () -> app.showsText("Sunflower Kindergarten"));
    }
}
