package com.velvivex.guardiancare.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Regular tab jobs B8 (week), B9, B10 (records), B12, B13: a day's reports, against the stand-in server. */
@RunWith(AppRunner.class)
public class DayReportJobsTest {
    private AppHarness app;
    private long now;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launchAndLoginAsParent();
        now = System.currentTimeMillis() / 1000;
    }

    /** Amy's timeline with a drink of today, then that day's summary. */
    private void openSummary() {
        app.server.putEvent(501, "parent@example.com", 5, now - 60, new JSONObject());
        RegularJobsTest.openTimeline(app, "Amy");
        app.waitFor("the events", () -> app.showsText("Drinks"));
        app.click(R.id.summary);
        app.waitForFragment(SummaryFragment.class);
    }

    /** B8: the summary's week entry opens the weekly summary, which averages the week's drinks per day. */
    @Test
    public void weekEntryOpensTheWeeklySummary() throws Exception {
        app.server.putEvent(501, "parent@example.com", 5, now - 120, new JSONObject().put("vol", 700));
        openSummary();
        app.click(R.id.weekEntry);
        app.waitForFragment(com.velvivex.itofoolibrary.summaryui.SummaryWeekFragment.class);
        app.waitFor("the week's drinks", () -> app.texts().stream().anyMatch(t -> t.matches("[1-9][0-9.]* ml a day")));
    }

    /** The device's photo collection (MediaStore), which Robolectric lacks: keeps what the app writes into it. */
    public static class Photos extends android.content.ContentProvider {
        static final java.util.Map<String, java.io.File> saved = new java.util.LinkedHashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            android.net.Uri row = uri.buildUpon().appendPath(String.valueOf(saved.size() + 1)).build();
            saved.put(values.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME), new java.io.File(getContext().getCacheDir(), "photo" + saved.size()));
            return row;
        }
        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            java.io.File file = new java.util.ArrayList<>(saved.values()).get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 1; }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
        @Override public String getType(android.net.Uri uri) { return null; }
    }

    /**
     * B9: the summary's star opens the day's featured card. The guardian screen hides the card's save
     * button (GuardianFeaturedFragment), so a guardian has none to tap.
     */
    @Test
    public void featuredCardShowsTheDayWithoutASaveButton() {
        openSummary();
        app.click(R.id.favor);
        app.waitForFragment(com.velvivex.guardiancare.summary.GuardianFeaturedFragment.class);
        app.waitFor("the card", () -> app.showsText("Drinks"));
        assertFalse("the guardian's card has no save button", app.view(R.id.downloadGraph).isShown());
    }

    /** B10: an export shows up in the export settings' records, from which its file is offered again. */
    @Test
    public void pastExportsAreListedAndOfferedAgain() throws Exception {
        openSummary();
        app.click(R.id.refresh);
        app.clickTextContaining("Send as Excel");
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(app.activity);
        app.waitFor("the share sheet", () -> shadow.getNextStartedActivity() != null);
        app.click(R.id.refresh);
        app.clickTextContaining("Export settings");
        app.waitFor("one record", () -> app.showsText(app.string(R.string.export_download_record) + "1"));
        app.click(R.id.export_record);
        app.clickMenuItem(0);
        android.content.Intent[] share = new android.content.Intent[1];
        app.waitFor("the file again", () -> (share[0] = shadow.getNextStartedActivity()) != null);
        android.content.Intent send = share[0].getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        android.net.Uri file = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        String text = new String(app.activity.getContentResolver().openInputStream(file).readAllBytes(), "UTF-8");
        assertTrue(text, text.contains((now - 60) + ",5,"));
    }

    /**
     * B10: "More" with a span over a week asks first, then is only requested (the stand-in prepares it later,
     * without a file); the reopened settings list it as unfinished, which can't be downloaded.
     */
    @Test
    public void longExportRangeStaysUnfinished() {
        openSummary();
        app.click(R.id.refresh);
        app.clickTextContaining("Export settings");
        app.waitForFragment(com.velvivex.guardiancare.setting.ExportSetting.class);
        app.click(R.id.export_days_more);
        java.util.Calendar from = java.util.Calendar.getInstance();
        from.add(java.util.Calendar.DAY_OF_MONTH, -20);
        app.<android.widget.DatePicker>view(R.id.select_date).updateDate(from.get(java.util.Calendar.YEAR), from.get(java.util.Calendar.MONTH), from.get(java.util.Calendar.DAY_OF_MONTH));
        app.clickBarButton();
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the request's answer", () -> app.showsText(app.string(R.string.export_more_record_success)));
        app.clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        app.activity.onBackPressed();
        app.waitForFragment(SummaryFragment.class);
        app.click(R.id.refresh);
        app.clickTextContaining("Export settings");
        app.waitFor("one unfinished", () -> app.showsText(app.string(R.string.export_download_record_unfinished) + "1"));
        app.click(R.id.export_unfinished);
        app.clickMenuItem(0);
        app.waitFor("the alert", () -> app.showsText(app.string(R.string.export_alert_record_unfinished)));
    }

    /** B12: a day with the kindergarten's plan shows "see" on its header, which opens the plan of the child's class. */
    @Test
    public void dailyPlanOfTheDayShowsTheClassPlan() {
        openDailyPlan();
        app.waitFor("the plan", () -> app.texts().containsAll(java.util.List.of("Noodles", "Colours")));
    }

    /** Amy's timeline with the class plan moved to today, then its day header's "see". */
    private void openDailyPlan() {
        app.server.moveDailyPlans(101, now - 120);
        app.server.putEvent(501, "parent@example.com", 5, now - 60, new JSONObject());
        RegularJobsTest.openTimeline(app, "Amy");
        app.waitFor("the see button", () -> app.activity.findViewById(R.id.see) != null && app.activity.findViewById(R.id.see).isShown());
        app.click(R.id.see);
        app.waitForFragment(com.velvivex.itofoolibrary.home.DailyDetailFragment.class);
    }

    /** B12: a pull on the plan while the server can't be reached ends its refreshing, so the list can be pulled again. */
    @Test
    public void failedRefreshOfTheDailyPlanEndsTheIndicator() {
        openDailyPlan();
        app.waitFor("the plan", () -> app.showsText("Noodles"));
        com.handmark.pulltorefresh.library.PullToRefreshListView list = AppHarness.firstViewOfType(com.handmark.pulltorefresh.library.PullToRefreshListView.class,
                app.fragment(com.velvivex.itofoolibrary.home.DailyDetailFragment.class).getView());
        app.server.stop();
        AppHarness.pullDown(list);
        assertTrue("the plan asked again", list.isRefreshing());
        app.waitFor("the failed refresh to end", () -> !list.isRefreshing());
        AppHarness.pullDown(list);
        assertTrue("a further pull asks again", list.isRefreshing());
    }

    /**
     * B13: a day the child left the kindergarten asks for the report to be signed; the comment is stored as
     * the sign event, and the day then shows the evaluation instead of asking.
     */
    @Test
    public void signingTheDailyReportStoresTheComment() throws Exception {
        app.server.putEvent("{\"babyid\":501,\"type\":1}");
        RegularJobsTest.openTimeline(app, "Amy");
        app.waitFor("the alert", () -> app.activity.findViewById(R.id.alert) != null && app.activity.findViewById(R.id.alert).isShown());
        app.click(R.id.alert);
        app.waitFor("the comment dialog", () -> app.showsText(app.string(R.string.daily_check_readtoday)));
        android.widget.EditText content = (android.widget.EditText) app.viewWithTextContaining(app.string(R.string.daily_check_readtoday)).getRootView().findViewById(R.id.commentContent);
        content.setText("Thanks, all read");
        app.click(content.getRootView().findViewById(R.id.ok));
        app.waitFor("the sign event", () -> signEvent() != null);
        assertEquals("Thanks, all read", signEvent().getJSONObject("event").getJSONObject("evaluation").getString("content"));
        app.waitFor("the evaluation", () -> app.activity.findViewById(R.id.evaluation).isShown() && !app.activity.findViewById(R.id.alert).isShown());
        assertFalse("the sign is no unknown row", app.showsText(app.string(R.string.event_app_needupdate)));
    }

    private JSONObject signEvent() {
        for (JSONObject e : app.server.eventsSnapshot(501)) if (e.optInt("type") == 40) return e;
        return null;
    }
}
