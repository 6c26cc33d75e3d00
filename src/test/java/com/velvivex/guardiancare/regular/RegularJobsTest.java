package com.velvivex.guardiancare.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.BabyGridFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Regular tab jobs (JOBS.md B): children, timeline, profile, growth, against the stand-in server. */
@RunWith(AppRunner.class)
public class RegularJobsTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launchAndLoginAsParent();
    }

    /** Opens a child's timeline from the Regular tab. */
    static void openTimeline(AppHarness app, String name) {
        app.waitForFragment(BabyGridFragment.class);
        app.waitFor("children", () -> app.showsText(name));
        app.clickTextContaining(name);
        app.waitForFragment(BabyEventListFragment.class);
    }

    /** B3: a child's tile opens its timeline, which lists the child's stored events of today. */
    @Test
    public void childTileOpensTheTimelineWithItsEvents() throws Exception {
        // Server times are Unix seconds; the event is set a minute back so it falls within today's
        // timeline.
        app.server.putEvent(501, "parent@example.com", 5, System.currentTimeMillis() / 1000 - 60, new org.json.JSONObject());
        openTimeline(app, "Amy");
        app.waitFor("drink water row", () -> app.showsText("Drinks"));
    }

    /** The EditText of the shown text dialog gets this text and the dialog's OK is pressed. */
    static void answerTextDialog(AppHarness app, String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dialogs already closed, so only a showing one is
            // answered.
            android.widget.EditText edit = d.isShowing() ? d.findViewById(R.id.text_edit) : null;
            if (edit != null) {
                edit.setText(text);
                app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
                return;
            }
        }
        // The texts on screen go into the error to show what was open instead.
        throw new AssertionError("no text dialog: " + app.texts());
    }

    /** B2: the grid's add button opens the new-child form; a name is required, then the child is saved and listed. */
    @Test
    public void addingAChildNeedsANameThenListsIt() throws Exception {
        app.waitForFragment(BabyGridFragment.class);
        app.waitFor("children", () -> app.showsText("Amy"));
        app.click(app.activity.getAddButton());
        app.waitForFragment(NewBabyFragment.class);
        // Saving before any name is entered must raise the name alert.
        app.click(app.activity.getTextButton());
        app.waitFor("the name alert", () -> app.showsText(app.string(R.string.add_baby_failed_nullname)));
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        nameAndSave(app, "Cleo");
        // Quoted so that only a stored name of exactly Cleo matches.
        assertTrue(app.server.records("children").toString().contains("\"Cleo\""));
    }

    /** On the new-child form: enters the name, saves and waits for the child in the grid. */
    static void nameAndSave(AppHarness app, String name) {
        app.clickTextContaining(app.string(R.string.event_babyfile_name));
        answerTextDialog(app, name);
        app.click(app.activity.getTextButton());
        app.waitFor("the new child in the grid", () -> app.fragment(NewBabyFragment.class) == null && app.showsText(name));
    }

    /** B20: a kindergarten's community link (NFC) offers the children not in it; the chosen one is bound to it. */
    @Test
    public void communityLinkBindsAChildToTheKindergarten() throws Exception {
        app.waitForFragment(BabyGridFragment.class);
        app.waitFor("children", () -> app.showsText("Amy"));
        app.click(app.activity.getAddButton());
        app.waitForFragment(NewBabyFragment.class);
        nameAndSave(app, "Cleo");
        // Delivered to the running activity as a discovered NDEF tag carrying the community link
        // with id 101.
        app.controller.newIntent(new android.content.Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED,
                android.net.Uri.parse(app.server.getBaseUrl() + "/qrcode/community/101/")));
        app.waitForFragment(AddBabyToCommunityFragment.class);
        app.waitFor("the unbound child", () -> app.showsText("Cleo"));
        app.clickTextContaining("Cleo");
        app.click(app.activity.getTextButton());
        // The confirmation is expected once the screen settles, so it is asserted directly rather
        // than waited for.
        app.settle();
        assertTrue(app.showsText("Add Cleo to this community?"));
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the screen closed", () -> app.fragment(AddBabyToCommunityFragment.class) == null);
        org.json.JSONArray children = app.server.records("children");
        // The newest child record is Cleo's; its community id must be the 101 from the link.
        assertEquals(101, children.getJSONObject(children.length() - 1).getInt("communityid"));
    }

    /** Taps the timeline's floating "+" handle, which opens the entry ring. */
    static void tapHandle(AppHarness app) {
        android.view.View handle = app.view(R.id.menuHandle);
        app.touch(handle);
    }

    /** B4: the "+" handle opens the entry ring; its drink entry opens the drink screen, whose save puts the event in the timeline. */
    @Test
    public void entryRingOpensAnEventScreenAndTheSavedEventIsListed() throws Exception {
        openTimeline(app, "Amy");
        app.waitFor("the handle", () -> app.activity.findViewById(R.id.menuHandle) != null);
        tapHandle(app);
        // Tapping the handle shows the notice that the child's events are shared with no one,
        // along with where to share them.
        assertTrue(app.texts().toString(), app.showsText("shared with no one yet. To share them, open " + app.string(R.string.setting_title) + ", tap the child's name, then " + app.string(R.string.share_setting) + "."));
        String drink = app.string(R.string.main_entry_drink);
        app.waitFor("the ring", () -> app.showsText(drink));
        app.clickTextContaining(drink);
        app.waitFor("the drink screen", () -> app.fragment(com.velvivex.itofoolibrary.event.EventBaseFragment.class) != null);
        app.click(app.activity.getTextButton());
        app.waitFor("the saved event in the timeline", () -> app.fragment(com.velvivex.itofoolibrary.event.EventBaseFragment.class) == null
                && app.showsText("Drinks"));
        org.json.JSONArray events = app.server.records("events");
        assertEquals(events.toString(), 1, events.length());
        // The drink screen stores an event of type 5, the type the timeline lists as "Drinks".
        assertEquals(5, events.getJSONObject(0).getInt("type"));
    }

    /** B5: a long press on the user's own event offers Delete, which removes it from the server and the timeline. */
    @Test
    public void longPressDeletesAnEvent() throws Exception {
        int id = app.server.putEvent(501, "parent@example.com", 5, System.currentTimeMillis() / 1000 - 60, new org.json.JSONObject());
        openTimeline(app, "Amy");
        app.waitFor("the event row", () -> app.showsText("Drinks"));
        app.longClickTextContaining("Drinks");
        app.clickTextContaining("Delete");
        app.waitFor("the event gone", () -> !app.showsText("Drinks"));
        // Deleting marks the event deleted rather than removing it, so it stays first in the
        // server's records under the same id.
        assertTrue(app.server.records("events").getJSONObject(0).optBoolean("deleted"));
        assertEquals(id, app.server.records("events").getJSONObject(0).getInt("eventid"));
    }

    /** B5: a long press on the guardian's authorisation older than 72 hours offers to ask the school to delete it; the request is stored. */
    @Test
    public void longPressOnAnOldAuthorisationAsksForItsDeletion() throws Exception {
        // Four days back, past the 72 hours after which the event can only be deleted by asking.
        int id = app.server.putEvent(501, "parent@example.com", 37, System.currentTimeMillis() / 1000 - 4 * 24 * 3600,
                new org.json.JSONObject().put("content", "Grandma picks Amy up"));
        openTimeline(app, "Amy");
        app.waitFor("the authorisation row", () -> app.showsText("Grandma picks Amy up"));
        app.longClickTextContaining("Grandma picks Amy up");
        app.waitFor("the 72-hour notice", () -> app.showsText(app.string(R.string.delete_apply)));
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the request sent", () -> app.showsText(app.string(R.string.delete_apply_send_success)));
        org.json.JSONArray asked = app.server.records("deletionRequests");
        assertEquals(1, asked.length());
        assertEquals(id, asked.getJSONObject(0).getInt("recordid"));
        assertEquals(501, asked.getJSONObject(0).getInt("babyid"));
        // The row stays, because only a request was stored.
        assertEquals(0, asked.getJSONObject(0).getInt("type"));
        assertTrue(app.showsText("Grandma picks Amy up"));
    }

    /**
     * C8: the ring's sleep entry (under "Other") starts the timer (the title bar shows the sleep button); that button ends it
     * with a quality, and the sleep from start to wake-up is stored and listed.
     */
    @Test
    public void sleepTimerStoresTheSleepOnWakeUp() throws Exception {
        openTimeline(app, "Amy");
        app.waitFor("the handle", () -> app.activity.findViewById(R.id.menuHandle) != null);
        tapHandle(app);
        app.waitFor("the ring", () -> app.showsText(app.string(R.string.main_entry_other)));
        app.clickTextContaining(app.string(R.string.main_entry_other)); // Amy is past two: sleep is among the other entries
        app.waitFor("the other entries", () -> app.showsText(app.string(R.string.main_entry_sleep)));
        app.clickTextContaining(app.string(R.string.main_entry_sleep));
        // Taken before the timer starts. The stored start may differ from it by less than 60 s
        // (checked below).
        long start = System.currentTimeMillis() / 1000;
        app.clickMenuItem(0);
        app.waitFor("the sleep button", () -> app.view(R.id.sleep).isShown());
        app.click(R.id.sleep);
        // The second item is the quality stored as event_sleep_peace.
        app.clickMenuItem(1);
        app.waitFor("the stored sleep", () -> app.server.records("events").length() == 1);
        org.json.JSONObject sleep = app.server.records("events").getJSONObject(0);
        assertEquals(sleep.toString(), 14, sleep.getInt("type"));
        assertEquals(app.string(R.string.event_sleep_peace), sleep.getJSONObject("event").getString("state"));
        assertTrue(sleep.toString(), Math.abs(sleep.getJSONObject("event").getJSONObject("time1").getLong("utc") - start) < 60);
        // After waking, the sleep button leaves the title bar and the sleep is listed.
        app.waitFor("the sleep row", () -> !app.view(R.id.sleep).isShown() && app.showsText(app.string(R.string.event_sleep_peace)));
    }

    /** B1: the Regular tab lists the user's children from QUERYBABY. */
    @Test
    public void regularTabShowsMyChildren() {
        app.waitForFragment(BabyGridFragment.class);
        app.waitFor("children", () -> app.showsText("Amy") && app.showsText("Ben"));
    }

    /** Taps the child list's scan button and hands the scanner's reading of this code back to the app. */
    static void scanWithTheButton(AppHarness app, String code) {
        app.waitFor("the scan button", () -> app.activity.findViewById(R.id.barcode_scan) != null
                && app.activity.findViewById(R.id.barcode_scan).isShown());
        app.click(R.id.barcode_scan);
        // The scanner is started for a result. Its result must be returned against this same
        // intent to reach the app's request.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(com.velvivex.itofoozxing.BarcodeScanActivity.class.getName(), started.intent.getComponent().getClassName());
        org.robolectric.Shadows.shadowOf(app.activity).receiveResult(started.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("result", code));
        app.settle();
    }

    /** E9 twice: after a drop-off scan the Regular tab's scan button is back, so a pick-up scan can be made. */
    @Test
    public void scanButtonIsBackForASecondScan() {
        app.waitFor("children", () -> app.showsText("Amy"));
        String code = app.server.getBaseUrl() + "/qrcode/kindergarten/101/";
        scanWithTheButton(app, code);
        app.waitForFragment(AddBarcodeEventFragment.class);
        app.click(R.id.arrival);
        // The check-in summary names both children at once.
        app.waitFor("the check-in summary", () -> app.texts().stream().anyMatch(t -> t.contains("Amy") && t.contains("Ben")));
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        app.waitFor("back on the Regular tab", () -> app.fragment(AddBarcodeEventFragment.class) == null);
        scanWithTheButton(app, code);
        app.waitForFragment(AddBarcodeEventFragment.class);
    }
}
