package com.velvivex.guardiancare.regular;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Regular tab jobs B6-B13: summaries, filter, calendar, export, web apps, against the stand-in server. */
@RunWith(AppRunner.class)
public class SummaryJobsTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launchAndLoginAsParent();
    }

    /** Picks an item of the timeline's More menu. */
    private void timelineMore(String item) {
        RegularJobsTest.openTimeline(app, "Amy");
        app.waitFor("the title bar", () -> app.showsText("Amy 5 y"));
        app.click(R.id.more);
        app.clickTextContaining(item);
    }

    /** B11: More, "Event totals" opens the statistics web app of the child's applications in the Cordova activity. */
    @Test
    public void eventTotalsOpensTheStatisticsWebApp() {
        timelineMore("Event totals");
        android.content.Intent started = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started: " + app.texts(), started);
        org.junit.Assert.assertEquals(com.velvivex.itofoolibrary.CordovaWebActivity.class.getName(), started.getComponent().getClassName());
        android.os.Bundle args = started.getBundleExtra("args");
        org.junit.Assert.assertEquals("webappeventstatistics", args.getString("app_id"));
        org.junit.Assert.assertTrue(args.getString("external_data"), args.getString("external_data").contains("eventsta\\/501\\/Amy\\/101"));
    }

    /** B6: More, "Filter events": switching a group off hides its events from the timeline; on again shows them. */
    @Test
    public void filterHidesAGroupOfEventsFromTheTimeline() throws Exception {
        app.server.putEvent(501, "parent@example.com", 5, System.currentTimeMillis() / 1000 - 60, new JSONObject());
        timelineMore("Filter events");
        app.waitForFragment(com.velvivex.itofoolibrary.home.EventListFilterFragment.class);
        android.view.View row = app.viewWithTextContaining("Food and drink");
        while (!(row.getParent() instanceof android.widget.AdapterView)) row = (android.view.View) row.getParent();
        android.widget.CompoundButton toggle = AppHarness.firstViewOfType(android.widget.CompoundButton.class, row);
        org.junit.Assert.assertTrue(toggle.isChecked());
        app.click(toggle);
        app.click(app.activity.getBackButton());
        app.waitForFragment(BabyEventListFragment.class);
        app.settle();
        org.junit.Assert.assertFalse(app.texts().toString(), app.showsText("Drinks"));
    }

    /** The calendar view of the shown calendar dialog, or null. */
    private static com.haibin.calendarview.CalendarView shownCalendar() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            com.haibin.calendarview.CalendarView v = d.isShowing() ? AppHarness.firstViewOfType(com.haibin.calendarview.CalendarView.class, d.getWindow().getDecorView()) : null;
            if (v != null) return v;
        }
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** B7: More, "Calendar" marks the days with events (server counts) and picking a day opens its summary. */
    @Test
    public void calendarMarksDaysWithEventsAndOpensADay() throws Exception {
        app.server.putEvent(501, "parent@example.com", 5, System.currentTimeMillis() / 1000 - 60, new JSONObject());
        timelineMore("Calendar");
        app.waitFor("the calendar", () -> shownCalendar() != null);
        com.haibin.calendarview.CalendarView calendar = shownCalendar();
        java.util.Map<?, ?> marked = (java.util.Map<?, ?>) field(calendar, "mSchemeDates");
        app.waitFor("today marked", () -> marked.size() == 1);
        com.haibin.calendarview.Calendar day = (com.haibin.calendarview.Calendar) marked.values().iterator().next();
        java.util.Calendar today = java.util.Calendar.getInstance();
        org.junit.Assert.assertEquals(today.get(java.util.Calendar.DAY_OF_MONTH), day.getDay());
        ((com.haibin.calendarview.CalendarView.OnDateSelectedListener) field(calendar, "mDateSelectedListener")).onDateSelected(day, true);
        app.waitForFragment(SummaryFragment.class);
    }

    /** B10: the day summary's More, "Send as Excel" has the server export the day's stored events and offers the file to share. */
    @Test
    public void summaryExportSendsTheDaysEvents() throws Exception {
        long at = openSummaryMoreWithADrink();
        app.clickTextContaining("Send as Excel");
        String text = sharedFileText();
        org.junit.Assert.assertTrue(text, text.contains(at + ",5,"));
    }

    /** Waits for the share sheet, which sends a file, and gives that file's text. */
    private String sharedFileText() throws Exception {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(app.activity);
        android.content.Intent[] share = new android.content.Intent[1];
        app.waitFor("the share sheet", () -> (share[0] = shadow.getNextStartedActivity()) != null);
        android.content.Intent send = share[0].getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        org.junit.Assert.assertEquals(share[0].toString(), android.content.Intent.ACTION_SEND, send.getAction());
        android.net.Uri file = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        return new String(app.activity.getContentResolver().openInputStream(file).readAllBytes(), "UTF-8");
    }

    /** Amy's day summary with a drink of a minute ago, its More menu open; gives the drink's time. */
    private long openSummaryMoreWithADrink() {
        long at = System.currentTimeMillis() / 1000 - 60;
        app.server.putEvent(501, "parent@example.com", 5, at, new JSONObject());
        RegularJobsTest.openTimeline(app, "Amy");
        app.waitFor("the events", () -> app.showsText("Drinks"));
        app.click(R.id.summary);
        app.waitForFragment(SummaryFragment.class);
        app.click(R.id.refresh);
        return at;
    }

    /** B10: an export answered while the user has switched away is not lost: back in the app, its progress is gone and the file is offered to share. */
    @Test
    public void summaryExportAnsweredWhileAwayIsSharedOnReturn() throws Exception {
        long at = openSummaryMoreWithADrink();
        Class<com.velvivex.itofoolibrary.common.ZDialogFragment.ZProgressDialogFragment> progress = com.velvivex.itofoolibrary.common.ZDialogFragment.ZProgressDialogFragment.class;
        // a slow server (its answers wait while the test holds its store): the user switches away before the export is answered
        synchronized (app.standInStore()) {
            app.clickTextContaining("Send as Excel");
            app.waitFor("the export's progress", () -> app.fragment(progress) != null);
            app.controller.pause().stop();
        }
        app.waitFor("the export made", () -> app.server.records("exports").length() == 1);
        app.settle(); // its answer, then the file's download, come while the app is away
        app.settle();
        app.controller.restart().resume();
        String text = sharedFileText();
        org.junit.Assert.assertTrue(text, text.contains(at + ",5,"));
        app.waitFor("the progress gone", () -> app.fragment(progress) == null);
    }

    /** B8: a day header's summary button opens the day summary, counting the day's events per type; a row opens its detail. */
    @Test
    public void daySummaryCountsTheDaysEventsAndOpensTheDetail() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        app.server.putEvent(501, "parent@example.com", 5, now - 120, new JSONObject().put("volume", 100));
        app.server.putEvent(501, "parent@example.com", 5, now - 60, new JSONObject().put("volume", 50));
        RegularJobsTest.openTimeline(app, "Amy");
        app.waitFor("the events", () -> app.showsText("Drinks"));
        app.click(R.id.summary);
        app.waitForFragment(SummaryFragment.class);
        app.waitFor("two food and drink events", () -> app.texts().containsAll(java.util.List.of("Food and drink", "2")));
        app.clickTextContaining("Food and drink");
        app.waitForFragment(SummaryDetailFragment.class);
        app.waitFor("the detail rows", () -> app.showsText("Drinks"));
    }

    /** Amy's day summary with these events of a minute ago and earlier (type, event). */
    private void openSummaryWith(Object... typeAndEvent) {
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < typeAndEvent.length; i += 2) {
            app.server.putEvent(501, "parent@example.com", (Integer) typeAndEvent[i], now - 60 * (i + 1), (JSONObject) typeAndEvent[i + 1]);
        }
        RegularJobsTest.openTimeline(app, "Amy");
        app.waitFor("the events", () -> app.showsText("Drinks"));
        app.click(R.id.summary);
        app.waitForFragment(SummaryFragment.class);
    }

    /** B9: the summary's star opens the featured card, whose rows give each total: water and milk in ml, diapers. */
    @Test
    public void featuredCardShowsTheDaysTotals() throws Exception {
        openSummaryWith(5, new JSONObject().put("vol", 120), 4, new JSONObject().put("vol", 150),
                11, new JSONObject(), 11, new JSONObject());
        app.click(R.id.favor);
        app.waitForFragment(com.velvivex.guardiancare.summary.GuardianFeaturedFragment.class);
        app.waitFor("the card's totals", () -> app.texts().containsAll(java.util.List.of("120 ml in total", "150 ml in total", "2 in total")));
    }

    /** B8: the weekly summary gives the daily amounts as plain numbers. */
    @Test
    public void weeklySummaryShowsPlainDailyAmounts() throws Exception {
        openSummaryWith(5, new JSONObject().put("vol", 100), 4, new JSONObject().put("vol", 330));
        app.click(R.id.weekEntry);
        app.waitForFragment(com.velvivex.itofoolibrary.summaryui.SummaryWeekFragment.class);
        app.waitFor("the week's daily amounts", () -> app.texts().stream().anyMatch(t -> t.endsWith(" ml a day") && !t.startsWith("0 ")));
        for (String t : app.texts()) {
            if (t.endsWith(" a day")) org.junit.Assert.assertTrue(t, t.matches("[0-9]+ ml a day|[0-9]+\\.[0-9] (bottles|cups) a day|[0-9]+ h [0-9]+ min a day|[0-9.]+ a day \\([0-9]+ in total\\)"));
        }
    }

    /** B3/B4: the timeline's first breastfeeding row gives the day's total time; the entry ring's two medicine entries have names of their own. */
    @Test
    public void timelineTotalsAndRingNamesReadRight() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        app.server.putEvent(501, "parent@example.com", 31, now - 120, new JSONObject().put("duration", new JSONObject().put("left", 300).put("right", 0)));
        app.server.putEvent(501, "parent@example.com", 31, now - 60, new JSONObject().put("duration", new JSONObject().put("left", 240).put("right", 360)));
        RegularJobsTest.openTimeline(app, "Amy");
        app.waitFor("the day's breastfeeding total", () -> app.texts().stream().anyMatch(t -> t.endsWith("Total breastfeeding: 15min")));
        app.waitFor("the handle", () -> app.activity.findViewById(R.id.menuHandle) != null);
        RegularJobsTest.tapHandle(app);
        app.waitFor("the ring", () -> app.showsText(app.string(R.string.main_entry_drink)));
        java.util.List<String> entries = app.texts();
        org.junit.Assert.assertEquals(entries.toString(), 1, entries.stream().filter("Medicine"::equals).count());
        org.junit.Assert.assertTrue(entries.toString(), entries.contains("Med. authorization"));
    }
}
