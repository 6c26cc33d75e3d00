/*
 * Drives the guardian's event screens end to end under Robolectric, checking each result against
 * the test server's stored events for child AMY. Each test seeds the server's store as needed,
 * signs in and opens the timeline, then reaches a screen either from the floating "+" ring or by
 * tapping a posted event's row. Private helpers walk the activity's decor view and the shown
 * dialogs, and most take the last match in tree order so that the screen on top wins over views of
 * the same text or id beneath it. Saves and replies are awaited with waitFor, because the app's
 * requests run on pool threads and their answers arrive on the main looper. Tests that seed the
 * store do it before calling login, so the records are in place when the signed-in app reads them.
 */
package com.velvivex.guardiancare.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.BabyGridFragment;
import com.velvivex.guardiancare.regular.BabyEventListFragment;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Event types C19-C36 (JOBS.md 2.C), reached as a guardian does: a new event from the "+" ring of Amy's
 * timeline, a kindergarten's event from its timeline row; choices are made with the screen's own buttons.
 */
@RunWith(AppRunner.class)
public class EventsBTest {
    /**
     * The id under which eventsSnapshot reads stored events. It equals the babyid written into the
     * JSON passed to putEvent, so posted events and saved ones both land on the timeline that
     * login opens.
     */
    private static final int AMY = 501;
    private AppHarness app;

    /**
     * Only launches the app, which stops at the login screen. Signing in is left to each test, so
     * a test can change the server's store before the app fetches anything.
     */
    @Before
    public void setUp() {
        // The harness is created by AppRunner before the application starts, with a fresh server
        // for each test.
        app = AppHarness.current();
        app.launch();
    }

    /** Signs in as the parent and opens Amy's timeline. */
    private void login() {
        // Waits for the login fragment, signs in, and waits for the home tabs before going on.
        app.loginAsParent();
        app.waitForFragment(BabyGridFragment.class);
        // The grid can appear before the children's request has answered, so the wait is on the
        // child's name itself.
        app.waitFor("children", () -> app.showsText("Amy"));
        // The exact text match climbs to the nearest ancestor with a click listener, which is the
        // child's grid cell.
        app.clickText("Amy");
        app.waitForFragment(BabyEventListFragment.class);
        // Lets the timeline's first fetch and its answer run before the test starts acting on it.
        app.settle();
    }

    private BabyEventListFragment timeline() {
        // Returns null while no BabyEventListFragment is added; position() relies on that to
        // report -1 instead of failing.
        return app.fragment(BabyEventListFragment.class);
    }

    private View screen() {
        // Holds only the activity's own window; dialogs have windows of their own and are searched
        // separately by the helpers that need them.
        return app.activity.getWindow().getDecorView();
    }

    /** The kindergarten lets guardians add these event types (its permission category 14). */
    private void permitGuardianEvents(BabyEvent... types) throws Exception {
        // Changes the store's own objects, so the community's next permission answer carries the
        // added rule. No copy is made and nothing is sent to the app.
        JSONArray permit = app.<Map<Integer, JSONObject>>store("communities").get(101).getJSONObject("permission").getJSONArray("permit");
        JSONArray rules = new JSONArray();
        // The rules array is added to permit while still empty. It is filled afterwards through
        // the same reference, which the JSON library keeps rather than copying.
        permit.put(new JSONObject().put("category", 14).put("rules", rules));
        // Each permitted type becomes a rule holding only its typeid, the event number of that
        // BabyEvent.
        for (BabyEvent type : types) rules.put(new JSONObject().put("typeid", type.getEvent()));
    }

    /** Taps the timeline's "+" handle (a touch without a move): the entry ring opens. */
    private void tapAdd() {
        // Found even if hidden. touch() then fails with the view's name unless the handle is
        // shown, of non-zero size and on screen.
        View handle = AppHarness.firstViewOfType(FloatHandle.class, screen());
        // A down and an up at the centre with no move in between. A plain performClick would
        // bypass the handle's touch handling, which decides whether a drag or a tap happened.
        app.touch(handle);
    }

    /** Taps the timeline's "+" handle, the ring's item with this title (the last so named), then these rows of the menus it opens. */
    private EventBaseFragment fromRing(int item, String... rows) {
        // Opens the ring first, so its items are among the visible texts collected next.
        tapAdd();
        List<View> named = new ArrayList<>();
        // Collects every visible text view whose whole text is the item's title, in tree order.
        collect(screen(), app.string(item), named);
        assertTrue("ring item " + app.string(item) + " in " + app.texts(), !named.isEmpty());
        // Later views in tree order are drawn above earlier ones, so the last match is the ring's
        // own item rather than an earlier label with the same text.
        View v = named.get(named.size() - 1);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        app.click(v);
        app.settle();
        // Each string names a row in a menu dialog opened by the previous step, taken in order.
        // For example, Other followed by the change-clothes row reaches that screen.
        for (String row : rows) menuRow(row);
        // An EventBaseFragment that is added and resumed marks the new screen as fully started.
        app.waitFor(app.string(item) + " screen", () -> top() != null);
        app.settle();
        return top();
    }

    /**
     * Prunes any subtree that is not VISIBLE and matches the whole text with contentEquals. The
     * output list follows depth-first tree order, which the last-match rule of the callers depends
     * on.
     */
    private static void collect(View v, String text, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
    }

    /** Taps the row with this text in the menu dialog shown. */
    private void menuRow(String text) {
        // Polls because the menu dialog may open only after a request answers. Returning true from
        // the lambda ends the wait right after the click.
        app.waitFor("menu row " + text, () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                // Skips dialogs that are not list alerts, such as plain confirmations, and ones
                // already dismissed.
                if (!(d instanceof AlertDialog) || !d.isShowing() || ((AlertDialog) d).getListView() == null) continue;
                ListView rows = ((AlertDialog) d).getListView();
                for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                    // Compares the adapter's items rather than laid-out rows, since a dialog list
                    // may have no child views yet. clickItem then scrolls the real row into view
                    // before tapping it.
                    if (text.contentEquals((CharSequence) rows.getAdapter().getItem(i))) {
                        app.clickItem(rows, i);
                        return true;
                    }
                }
            }
            return false;
        });
        // Gives the row's action, usually opening the next menu or the screen, time to run.
        app.settle();
    }

    /** Taps the button (check box, radio button, row) showing this text in the dialog or on the screen on top. */
    private void tap(String text) {
        List<View> named = new ArrayList<>();
        // Screen matches come first and dialog matches after them, so the last match picks the
        // dialog's view whenever one is shown.
        collect(screen(), text, named);
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) collect(d.getWindow().getDecorView(), text, named);
        assertTrue("no '" + text + "' on screen: " + app.texts(), !named.isEmpty());
        View v = named.get(named.size() - 1);
        while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton) && v.getParent() instanceof View) v = (View) v.getParent();
        app.click(v);
        app.settle();
    }

    private void tap(int text) {
        // Resolves the string resource with the activity's locale, so the search matches what the
        // screen shows.
        tap(app.string(text));
    }

    /** The label of the checked button of a choice group of the screen on top, or null. */
    private String checked(int group) {
        // Uses the last shown group with this id, so a group left in a hidden screen beneath is
        // ignored.
        RadioGroup g = shownView(group);
        // With nothing checked the id is -1 (View.NO_ID), and findViewById then returns null,
        // which this method passes on as null.
        RadioButton b = g.findViewById(g.getCheckedRadioButtonId());
        return b == null ? null : b.getText().toString();
    }

    private boolean shown(int id) {
        return shownView(id) != null;
    }

    /** The last shown view with this id (the screen on top's), or null. */
    private <T extends View> T shownView(int id) {
        // Every shown match in tree order; the last one belongs to the screen drawn on top.
        List<View> found = new ArrayList<>();
        collect(screen(), id, found);
        @SuppressWarnings("unchecked") T last = found.isEmpty() ? null : (T) found.get(found.size() - 1);
        return last;
    }

    private static void collect(View v, int id, List<View> out) {
        // isShown checks the whole chain of parents, so a view inside a hidden container never
        // matches even though hidden groups are still walked.
        if (v.getId() == id && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    private void back() {
        // Calls the activity's back handling directly, the way the system back key does, which
        // pops the top screen.
        app.activity.onBackPressed();
        app.settle();
    }

    /** Taps the timeline row of the event with this id. */
    private void tapRow(int eventId) throws Exception {
        // The row exists only once the timeline's data holds the event, which may come from a
        // later fetch.
        app.waitFor("row " + eventId, () -> position(eventId) >= 0);
        // The list field is private to the fragment, so it is read by reflection.
        Field f = BabyEventListFragment.class.getDeclaredField("mListView");
        f.setAccessible(true);
        ListView list = (ListView) f.get(timeline());
        // The adapter position counts the list's header views before the data rows. With one
        // header, the event at group position 2 is tapped at adapter position 3.
        app.clickItem(list, position(eventId) + list.getHeaderViewsCount());
        app.settle();
    }

    private int position(int eventId) {
        // Reads the group data the list is built from, not the laid-out rows, so events below the
        // visible part of the list are found too.
        EventList.EventGroup g = timeline() == null ? null : timeline().getGroupData();
        for (int i = 0; g != null && i < g.getGroupCount(); i++) {
            com.velvivex.itofoolibrary.grouplist.GroupIndex index = g.getGroupIndexByIndex(i);
            // Entries whose index is -1 are skipped. The value is looked up only for the others,
            // and compared by the event id the server assigned.
            if (index != null && index.index != -1 && g.getValueByGroupIndex(index)._eventId == eventId) return i;
        }
        return -1;
    }

    private EventBaseFragment top() {
        EventBaseFragment f = app.fragment(EventBaseFragment.class);
        // A screen that is added but not resumed counts as none, so waits on top() end only once
        // the screen has started.
        return f != null && f.isResumed() ? f : null;
    }

    private JSONObject stored(BabyEvent type) {
        JSONObject found = null;
        // The last stored event of this type in snapshot order wins. The result is null while the
        // app has not saved one.
        for (JSONObject e : app.server.eventsSnapshot(AMY)) if (e.optInt("type") == type.getEvent()) found = e;
        return found;
    }

    private View saveButton() {
        // The title bar's text button, which event screens use as Save or Send.
        return ((com.velvivex.itofoolibrary.common.ActionBarBaseActivity) app.activity).getTextButton();
    }

    private void save() {
        // click(View) does not check isEnabled, so a disabled Save would otherwise be tapped
        // without any failure.
        assertTrue("save enabled", saveButton().isEnabled());
        app.click(saveButton());
        app.settle();
    }

    private JSONObject saved(BabyEvent type) {
        // Waits because the save request is answered on a pool thread, then reads the snapshot
        // again for the result.
        app.waitFor(type + " stored", () -> stored(type) != null);
        return stored(type);
    }

    /** The stored event is listed on the timeline once the screen has closed; returns its event{} part. */
    private JSONObject savedAndListed(BabyEvent type) {
        JSONObject e = saved(type);
        // Also requires the timeline to list the stored eventid, which shows the screen closed and
        // the list took up the new event.
        app.waitFor(type + " listed", () -> position(e.optInt("eventid")) >= 0);
        // Returns the event's own payload, the JSON under "event", or null when it has none.
        return e.optJSONObject("event");
    }

    private static <T extends View> T first(Class<T> type, View root) {
        // Visible-only depth-first search, unlike AppHarness.firstViewOfType, which also returns
        // hidden views.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(type, ((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void typeInScreen(String text) {
        // Types into the first visible EditText of the resumed event screen. This is for screens
        // whose text field is used without being looked up by id.
        first(android.widget.EditText.class, top().getView()).setText(text);
        app.settle();
    }

    /** Taps the row showing this text in a list of the screen (lists may not be laid out under Robolectric). */
    private void tapListRow(String text) {
        tapListRow(text, null);
    }

    /** Taps the row's first view of this type (a choice button), or with none its text. */
    private void tapListRow(String text, Class<? extends View> part) {
        // Retried until it succeeds, because a list's adapter may be filled only after a request
        // answers.
        app.waitFor("row '" + text + "'", () -> tapListRow(app.activity.getWindow().getDecorView(), text, part));
        app.settle();
    }

    private boolean tapListRow(View root, String text, Class<? extends View> part) {
        // Only adapter views that have an adapter are searched by item; anything else falls
        // through to the walk over children.
        if (root instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) root).getAdapter() != null) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Builds each item's view fresh with getView(i, null, list) to test its text,
                // since rows off screen or not yet laid out have no child view in the list.
                if (AppHarness.findText(list.getAdapter().getView(i, null, list), text) == null) continue;
                // Then takes the real row, scrolling the list to it when needed, so the tap
                // reaches a view on screen.
                View row = app.row(list, i);
                View hit = part != null ? first(part, row) : AppHarness.findText(row, text);
                while (hit != row && !hit.hasOnClickListeners()) hit = (View) hit.getParent();
                // A listener inside the row, such as a choice button, is clicked directly;
                // otherwise the list's item click stands for the tap on the row.
                if (hit.hasOnClickListeners()) app.click(hit);
                else app.clickItem(list, i);
                return true;
            }
        }
        // Searches nested lists depth-first. The first list with a matching row ends the search.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tapListRow(((ViewGroup) root).getChildAt(i), text, part)) return true;
            }
        }
        return false;
    }

    private void tapDialogOk() {
        // Iterates over a copy because tapping OK dismisses the dialog and may show another, which
        // changes the shown-dialog list during the loop.
        for (android.app.Dialog d : new ArrayList<>(org.robolectric.shadows.ShadowDialog.getShownDialogs())) {
            View ok = d.isShowing() ? AppHarness.findText(d.getWindow().getDecorView(), app.string(R.string.ok)) : null;
            // Taps OK in every shown dialog that has one, not only the topmost.
            if (ok != null) app.click(ok);
        }
        app.settle();
    }

    /** Taps the signature area; the test plays SignatureActivity's part and hands back a signed picture. */
    private void sign() throws Exception {
        // Tapping the area starts the signature screen for a result; it never really runs here.
        app.click(R.id.signBackgroundLayout);
        // Takes the recorded start, which the result below must answer.
        android.content.Intent signing = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(com.velvivex.itofoolibrary.event.SignatureActivity.class.getName(), signing.getComponent().getClassName());
        java.io.File png = new java.io.File(app.activity.getCacheDir(), "sign.png");
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(png));
        android.os.Bundle args = new android.os.Bundle();
        args.putParcelable("signature", android.net.Uri.fromFile(png));
        // The result carries the picture's file Uri under "signature", inside a bundle placed
        // under "args".
        org.robolectric.Shadows.shadowOf(app.activity).receiveResult(signing, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("args", args));
        app.settle();
    }

    /** An event of the kindergarten (posted a minute ago) opened from its timeline row. */
    private int showPosted(BabyEvent type, String event) throws Exception {
        // Stores the event as posted by user 1 for child 501. The server returns its new eventid,
        // which tapRow then finds on the timeline.
        int id = app.server.putEvent("{\"babyid\":501,\"userid\":1,\"type\":" + type.getEvent() + ",\"event\":" + event + "}");
        login();
        tapRow(id);
        return id;
    }

    private JSONObject storedById(int id) {
        // Returns the payload under "event", or null while the id is not stored.
        for (JSONObject e : app.server.eventsSnapshot(AMY)) if (e.optInt("eventid") == id) return e.optJSONObject("event");
        return null;
    }


    @Test
    public void c19BroadcastIsRepliedOnceAndOnlyWhenAsked() throws Exception {
        // One broadcast asks for a reply and the other does not, so the two rows show the Send
        // reply control with and without the flag.
        int asks = app.server.putEvent("{\"babyid\":501,\"userid\":1,\"type\":32,\"event\":{\"content\":\"Zoo trip on Friday\",\"needreply\":true}}");
        int tells = app.server.putEvent("{\"babyid\":501,\"userid\":1,\"type\":32,\"event\":{\"content\":\"Sunny today\"}}");
        login();
        tapRow(asks);
        assertTrue(top() instanceof BroadcastFragment);
        tap(R.string.label_sendReply);
        // Replying writes replyrelation onto the stored event; "mother" is the relation stored for
        // the signed-in parent.
        app.waitFor("receipt stored", () -> storedById(asks).has("replyrelation"));
        assertEquals("mother", storedById(asks).optString("replyrelation"));
        app.waitFor("sent shown", () -> shown(R.id.sent));
        // After replying, the screen shows the sent state and no longer offers a second reply.
        assertFalse("replied: no Send reply", shown(R.id.sendReply));
        back();
        // Back on the timeline, the broadcast that asks nothing shows no reply control at all.
        tapRow(tells);
        assertFalse("no reply asked: no Send reply", shown(R.id.sendReply));
    }

    @Test
    public void c15KindergartenActivityShowsItsContent() throws Exception {
        showPosted(BabyEvent.ACTIVITY, "{\"action\":[\"Painting\"],\"activities\":[{\"action\":\"Painting\",\"detail\":\"Painted leaves\"}]}");
        assertTrue(top() instanceof AENEventFragment);
        // Tapping the activity's row opens its content screen, which shows the posted detail text.
        tapListRow("Painting");
        app.waitForFragment(com.velvivex.itofoolibrary.event.ActivityContentFragment.class);
        assertTrue(app.showsText("Painted leaves"));
    }

    @Test
    public void c24HealthIsRecordedWithItsSymptomsAndFeverDetail() throws Exception {
        login();
        fromRing(R.string.event_health);
        // Each symptom is a check box. Checking fever also opens the fever detail screen.
        tap(R.string.label_cb_vomit);
        tap(R.string.label_cb_fever);
        app.waitForFragment(com.velvivex.itofoolibrary.event.HealthFeverFragment.class);
        // The body parts stay hidden until the temperature switch below is turned on.
        assertFalse("part not recorded: no parts", app.view(R.id.part_armpit).isShown());
        app.click(R.id.switchCheck);
        tap(R.string.event_temp_armpit);
        // The title bar button closes the fever screen and returns to the health form.
        app.clickBarButton();
        app.waitFor("back to the form", () -> top() instanceof com.velvivex.itofoolibrary.event.HealthFragment);
        app.type(R.id.detail, "after lunch");
        save();
        JSONObject e = savedAndListed(BabyEvent.HEALTH);
        assertTrue(e.has("vomit"));
        assertEquals("after lunch", e.optString("else"));
        // The armpit choice is stored both as bodypartindex 4 and as its label text.
        assertEquals(4, e.getJSONObject("fever").optInt("bodypartindex"));
        assertEquals(app.string(R.string.event_temp_armpit), e.getJSONObject("fever").optString("bodypart"));
    }

    @Test
    public void c25LeaveRequestKeepsItsReason() throws Exception {
        permitGuardianEvents(BabyEvent.ASK_FOR_LEAVE);
        login();
        fromRing(R.string.event_askleave);
        // A new leave request starts with the sick reason already checked.
        assertEquals(app.string(R.string.event_askleave_sick), checked(R.id.reasonindex));
        tap(R.string.event_askleave_personal);
        typeInScreen("family trip");
        save();
        JSONObject e = savedAndListed(BabyEvent.ASK_FOR_LEAVE);
        // The reason is stored as a word, not a number.
        assertEquals("personal", e.optString("reasonindex"));
        // Reopening the saved event from its timeline row shows the stored reason checked again.
        tapRow(saved(BabyEvent.ASK_FOR_LEAVE).optInt("eventid"));
        assertEquals(app.string(R.string.event_askleave_personal), checked(R.id.reasonindex));
    }

    @Test
    public void c25AbsenceShowsItsReason() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The absence spans from an hour ago to now, as two utc seconds values.
        showPosted(BabyEvent.ABSENCE, "{\"reason\":2,\"note\":\"flu jab\",\"time\":[{\"utc\":" + (now - 3600) + "},{\"utc\":" + now + "}]}");
        assertTrue(top() instanceof AbsenceFragment);
        // Reason 2 is shown as the other-leave choice.
        assertEquals(app.string(R.string.event_absence_other_leave), checked(R.id.reason));
    }

    @Test
    public void c27PickupRemindIsSent() throws Exception {
        // Adding the pick-up reminder application to community 101 makes the ring show its own
        // entry, fl_pickup.
        app.<List<JSONObject>>store("applications").add(new JSONObject("{\"appid\":\"pickupremind\",\"type\":\"native\",\"version\":\"1.0.0\",\"communityid\":101}"));
        login();
        tapAdd();
        // The entry is tapped by id because it is a separate view of the ring, not one of the
        // titled items that fromRing looks for.
        app.click(R.id.fl_pickup);
        app.waitFor("pick-up screen", () -> top() instanceof PickupKidsRemindFragment);
        save();
        // Saving sends the reminder with its minutesarrive value filled in.
        assertTrue(saved(BabyEvent.PICKUP_KIDS_REMIND).optJSONObject("event").has("minutesarrive"));
        app.waitFor("sent alert", () -> app.showsText(app.string(R.string.event_pickremind_submit_ok)));
        // OK on the sent alert closes the reminder screen.
        tapDialogOk();
        app.waitFor("screen closed", () -> top() == null);
    }

    @Test
    public void c28ChangeDressesNeedsAReasonThenIsRecorded() {
        login();
        // The ring's Other item opens a menu, and the change-clothes row in it opens the form.
        fromRing(R.string.main_entry_other, app.string(R.string.event_chclothes));
        // Save stays disabled until some reason is chosen.
        assertTrue("no reason: save disabled", !saveButton().isEnabled());
        tapListRow(app.string(R.string.event_chclothes_reason_spill));
        save();
        // The chosen reason is stored as a one-item array of its key.
        assertEquals("[\"spill\"]", savedAndListed(BabyEvent.CHANGEDRESSES).optJSONArray("reason").toString());
    }

    @Test
    public void c29PottyTrainingIsRecordedWithItsTrainingDetail() throws Exception {
        login();
        fromRing(R.string.event_pottytraining);
        // The toilet choice is stored as peeindex 1.
        app.click(R.id.pee_toilet);
        tap(R.string.event_pottytraining_detail);
        app.waitForFragment(com.velvivex.itofoolibrary.event.PottyTrainingDetailFragment.class);
        // The detail choice is stored both as its index, as [2], and as its label text.
        tap(R.string.event_pottytraining_ask2wc_voluntarily);
        app.clickBarButton();
        app.waitFor("back to the form", () -> top() instanceof com.velvivex.itofoolibrary.event.PottyTrainingFragment);
        save();
        JSONObject e = savedAndListed(BabyEvent.POTTYTRAINING);
        assertEquals(1, e.optInt("peeindex"));
        assertEquals("[2]", e.getJSONArray("detailindex").toString());
        assertEquals(app.string(R.string.event_pottytraining_ask2wc_voluntarily), e.getJSONArray("detail").getString(0));
    }

    @Test
    public void c23GeneralAuthorisationNeedsTextThenIsSent() throws Exception {
        permitGuardianEvents(BabyEvent.GENERAL_AUTHORIZATION);
        login();
        fromRing(R.string.event_general_auth);
        // Send stays disabled while the text is empty.
        assertTrue("empty: send disabled", !saveButton().isEnabled());
        typeInScreen("Grandma may feed her");
        save();
        assertEquals("Grandma may feed her", savedAndListed(BabyEvent.GENERAL_AUTHORIZATION).optString("content"));
    }

    @Test
    public void c36RollCallShowsItsClass() throws Exception {
        showPosted(BabyEvent.ROLLCALL, "{\"class\":{\"classname\":\"Rabbit class\"}}");
        // The roll call opens as a dialog rather than an event screen, so its text is awaited
        // instead of top().
        app.waitFor("roll call dialog", () -> app.showsText("Rabbit class ( Pat )"));
    }

    @Test
    public void c21MedicineOfAnEarlierAuthorisationIsImported() throws Exception {
        permitGuardianEvents(BabyEvent.MEDICINE_AUTHORIZATION_V2);
        // Type 41 is the same number as MEDICINE_AUTHORIZATION_V2. This earlier authorisation
        // makes the ring's entry offer its menu, and the first row of that menu starts a new form.
        app.server.putEvent("{\"babyid\":501,\"userid\":1,\"type\":41,\"event\":{\"explain\":[{\"name\":\"Old syrup\",\"ml\":5,\"unit\":\"ml\"}]}}");
        login();
        // a recent authorisation: the ring's entry asks whether to start from it
        EventBaseFragment f = fromRing(R.string.event_medicine_authorization_alias,
                app.activity.getResources().getStringArray(R.array.menu_event_medicine_add)[0]);
        // Waits for the form's own history lookup, or the add menu below would not yet offer the
        // history choice.
        app.waitFor("history looked up", () -> ((MedicineAuthorizationV2Fragment) f)._historyExists);
        app.click(R.id.btnAdd);
        // The add menu's second row opens the history of earlier medicines.
        app.clickMenuItem(1);
        app.waitForFragment(MedicineHistoryFragment.class);
        // Taps the row's check box view, so the row is ticked.
        tapListRow("Old syrup", android.widget.CheckedTextView.class);
        android.widget.CheckedTextView tick = ((View) AppHarness.findText(screen(), "Old syrup").getParent()).findViewById(R.id.checkedTextView);
        // Requires a real check mark drawable, not only the checked state, so the tick can be
        // seen.
        assertTrue("ticked row shows a check mark", tick.isChecked() && tick.getCheckMarkDrawable() != null && tick.getCheckMarkDrawable().getIntrinsicWidth() > 0);
        app.clickBarButton();
        // Returning must bring back the same form instance, with the imported medicine in its
        // list.
        app.waitFor("back to the form", () -> top() == f);
        tapListRow("Old syrup");
        app.waitForFragment(MedicineEditV2Fragment.class);
        assertEquals("Old syrup", app.<TextView>view(R.id.medicine_name).getText().toString());
    }

    @Test
    public void c21MedicineEditedAfterTheScreenIsRecreatedGetsAmysDefaultTimes() throws Exception {
        // Amy's kindergarten gives a default medicine time (in its rule for this type), filled in when a feeding advice is chosen
        JSONArray permit = app.<Map<Integer, JSONObject>>store("communities").get(101).getJSONObject("permission").getJSONArray("permit");
        // Sets the default time on every rule for the V2 type, in any category of community 101's
        // permit list.
        for (int i = 0; i < permit.length(); i++) {
            JSONArray rules = permit.getJSONObject(i).getJSONArray("rules");
            for (int j = 0; j < rules.length(); j++) {
                JSONObject rule = rules.optJSONObject(j);
                if (rule != null && rule.optInt("typeid") == BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()) rule.put("settings", new JSONArray().put("08:00"));
            }
        }
        // Posted a minute ago by the signed-in parent, already delegated and signed, with one
        // medicine in its list.
        int id = app.server.putEvent(AMY, "parent@example.com", BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent(), System.currentTimeMillis() / 1000 - 60,
                new JSONObject("{\"isdelegated\":1,\"guardiansign\":\"/media/sign.png\",\"explain\":[{\"name\":\"Syrup\",\"ml\":5,\"unit\":\"ml\"}]}"));
        login();
        tapRow(id);
        assertTrue(top() instanceof MedicineAuthorizationV2Fragment);
        tapListRow("Syrup");
        app.waitForFragment(MedicineEditV2Fragment.class);
        // "when feverish" takes the medicine times away
        tap(R.string.event_medicine_edit_feedadvice_duringfever);
        // the screen turns: the activity and its fragments are made anew
        app.controller.recreate();
        // recreate replaces the activity, so the harness must point at the new one, or its helpers
        // would walk the old window.
        app.activity = app.controller.get();
        app.waitForFragment(MedicineEditV2Fragment.class);
        app.settle();
        // After the fever choice cleared the times, choosing after meals on the remade screen must
        // fill in the default time again.
        tap(R.string.event_medicine_edit_feedadvice_aftermeals);
        // The first save closes the medicine edit screen; the second one below sends the form.
        save();
        app.waitFor("back to the form", () -> top() instanceof MedicineAuthorizationV2Fragment);
        save();
        // Waits until the edit reaches the server, shown by feedadvice appearing on the first
        // medicine.
        app.waitFor("edit stored", () -> storedById(id).optJSONArray("explain").optJSONObject(0).has("feedadvice"));
        JSONObject medicine = storedById(id).getJSONArray("explain").getJSONObject(0);
        assertEquals(2, medicine.optInt("feedadvice"));
        // Exactly one instruction: the single default time from the rule.
        assertEquals("Amy's default time filled in", 1, medicine.optJSONArray("instruction") == null ? 0 : medicine.getJSONArray("instruction").length());
    }

    @Test
    public void c26QuestionnaireIsAnsweredYes() throws Exception {
        // An end time a day ahead keeps the questionnaire open for voting.
        long end = System.currentTimeMillis() / 1000 + 86400;
        int id = showPosted(BabyEvent.QUESTIONNAIRE, "{\"subtype\":\"yesorno\",\"questionnaire\":{\"subject\":\"Zoo trip?\","
                + "\"content\":\"Friday\",\"endtime\":{\"utc\":" + end + "}}}");
        assertTrue(top() instanceof SurveyFragment);
        tapListRow(app.string(R.string.event_survey_agree));
        app.waitFor("confirm", () -> app.showsText(app.string(R.string.event_survey_check_tips)));
        // OK confirms the vote, which sends it.
        tapDialogOk();
        app.waitFor("vote stored", () -> storedById(id).optJSONObject("questionnaire").has("intention"));
        // A yes vote is stored as agree 1 under intention.
        assertEquals(1, storedById(id).getJSONObject("questionnaire").getJSONObject("intention").optInt("agree"));
    }

    @Test
    public void c26CustomisedQuestionnaireIsVotedWithAChoice() throws Exception {
        long end = System.currentTimeMillis() / 1000 + 86400;
        int id = showPosted(BabyEvent.QUESTIONNAIRE, "{\"subtype\":\"customized\",\"questionnaire\":{\"subject\":\"Snack day\","
                + "\"content\":\"Pick one\",\"endtime\":{\"utc\":" + end + "},\"polloptions\":{\"type\":\"single\","
                + "\"items\":[{\"key\":\"a\",\"text\":\"Fruit\"},{\"key\":\"b\",\"text\":\"Cake\"}]}}}");
        assertTrue(top() instanceof SurveyFragment);
        // Taps the radio button of the Cake row.
        tapListRow("Cake", android.widget.RadioButton.class);
        View row = AppHarness.findText(app.activity.getWindow().getDecorView(), "Cake");
        while (row.findViewById(R.id.choiceCheckBox) == null) row = (View) row.getParent();
        // A single-choice poll shows radio buttons and hides the check boxes.
        assertTrue(row.findViewById(R.id.choiceRadioButton).isShown());
        assertFalse(row.findViewById(R.id.choiceCheckBox).isShown());
        // The OK that sends the vote is itself a row of the list, not a dialog button.
        tapListRow(app.string(R.string.ok));
        app.waitFor("confirm", () -> app.showsText(app.string(R.string.event_survey_check_tips)));
        tapDialogOk();
        app.waitFor("vote stored", () -> storedById(id).optJSONObject("questionnaire").has("intention"));
        // The vote stores the item's key, "b", and not its text.
        assertEquals("[\"b\"]", storedById(id).getJSONObject("questionnaire").getJSONObject("intention").optJSONArray("choices").toString());
    }

    @Test
    public void c26ActivitySignUpNeedsSomeoneThenIsSent() throws Exception {
        long end = System.currentTimeMillis() / 1000 + 86400;
        int id = showPosted(BabyEvent.QUESTIONNAIRE, "{\"subtype\":\"activity\",\"questionnaire\":{\"subject\":\"Picnic\","
                + "\"content\":\"Sunday\",\"endtime\":{\"utc\":" + end + "}}}");
        // Joining with no one counted is refused with an alert.
        tapListRow(app.string(R.string.event_survey_join));
        app.waitFor("nobody refused", () -> app.showsText(app.string(R.string.event_survey_illegal_num)));
        tapDialogOk();
        tapListRow(app.string(R.string.event_survey_adult));
        // The adult row opens a number dialog; the wait ends once its field exists.
        app.waitFor("number dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.editText) != null);
        ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("2");
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Joining again, now with two adults counted, is accepted and asks for confirmation.
        tapListRow(app.string(R.string.event_survey_join));
        app.waitFor("confirm", () -> app.showsText(app.string(R.string.event_survey_check_tips)));
        tapDialogOk();
        app.waitFor("sign-up stored", () -> storedById(id).optJSONObject("questionnaire").has("intention"));
        JSONObject intention = storedById(id).getJSONObject("questionnaire").getJSONObject("intention");
        assertEquals(1, intention.optInt("join"));
        assertEquals(2, intention.optInt("adultnums"));
    }

    @Test
    public void c30ReportIsShownAndMarkedRead() throws Exception {
        int id = showPosted(BabyEvent.REPORT, "{\"content\":\"Ate well\",\"needreply\":true}");
        assertTrue(top() instanceof ReportFragment);
        // Tapping the reply control marks the report as read, which is stored as replyrelation
        // like a broadcast reply.
        app.click(R.id.sendReply);
        app.waitFor("read stored", () -> storedById(id).has("replyrelation"));
        assertEquals("mother", storedById(id).optString("replyrelation"));
    }

    @Test
    public void c30ReportIsLikedThenUnliked() throws Exception {
        showPosted(BabyEvent.REPORT, "{\"content\":\"Ate well\"}");
        app.click(R.id.tv_thumbs_up);
        // A like is stored as one comment record whose contenttype is comment/like.
        app.waitFor("like stored", () -> app.server.records("comments").length() == 1);
        assertEquals("comment/like", app.server.records("comments").getJSONObject(0).optString("contenttype"));
        app.waitFor("like counted", () -> "1".equals(app.<TextView>view(R.id.tv_thumbs_up_count).getText().toString()));
        app.click(R.id.tv_thumbs_up);
        // A second tap removes the like, leaving no comment records.
        app.waitFor("like removed", () -> app.server.records("comments").length() == 0);
    }

    @Test
    public void c30ReportOpensAsPdf() throws Exception {
        showPosted(BabyEvent.REPORT, "{\"content\":\"Ate well\"}");
        // The title bar's image button opens a menu; its second row opens the report as a PDF.
        app.click(app.activity.getImageButton());
        app.clickMenuItem(1);
        org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(app.activity);
        // The viewer is started by the app only after the PDF is ready, so the start is awaited.
        app.waitFor("pdf viewer", () -> screen.peekNextStartedActivity() != null);
        android.content.Intent view = screen.getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
        // The PDF is handed to another app with ACTION_VIEW and its MIME type.
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void c32ChargeIsShownUnpaidThenPaymentConfirmed() throws Exception {
        int id = showPosted(BabyEvent.CHARGE, "{\"charges\":[{\"name\":\"Tuition\",\"money\":120.5}]}");
        assertTrue(top() instanceof ChargeFragment);
        // A charge with no stateindex is shown as unpaid.
        assertTrue(app.showsText("Unpaid"));
        // Tapping the payment status opens the detail screen, where the note is written.
        app.click(top().getView().findViewById(R.id.tv_charge_status));
        app.waitForFragment(ChargeDetailFragment.class);
        app.fragment(ChargeDetailFragment.class).getView().<TextView>findViewById(R.id.detail).setText("paid in cash");
        save();
        app.waitFor("confirm", () -> app.showsText(app.string(R.string.event_charge_send_tips)));
        tapDialogOk();
        // Confirming sets stateindex to 1 and stores the note beside it.
        app.waitFor("payment stored", () -> storedById(id).optInt("stateindex") == 1);
        assertEquals("paid in cash", storedById(id).optString("note"));
    }

    @Test
    public void c32ConfirmedFeesAreExportedAsPdf() throws Exception {
        // With stateindex 2 the charge is shown as confirmed, which offers the PDF export.
        showPosted(BabyEvent.CHARGE, "{\"key\":\"2026-12\",\"stateindex\":2,\"charges\":[{\"name\":\"Tuition\",\"money\":120.5}]}");
        app.click(R.id.export_pdf);
        org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(app.activity);
        app.waitFor("pdf shared", () -> screen.peekNextStartedActivity() != null);
        // The share is wrapped in a chooser, so the real intent is read from EXTRA_INTENT.
        android.content.Intent share = screen.getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        // The subject begins with the child's name, the same name the test taps in login().
        assertTrue(share.getStringExtra(android.content.Intent.EXTRA_SUBJECT).startsWith("Amy-"));
    }

    @Test
    public void c33ReminderWithNothingDueHidesItsSections() throws Exception {
        // Amy is ten, born on another day of the month than the reminder's: no vaccines, milestones or development due
        GregorianCalendar today = new GregorianCalendar();
        // The birth day is always 2 to 29 and never today's day. For example, on the 27th it is
        // 29, and on the 28th it is 2.
        app.<Map<Integer, JSONObject>>store("children").get(AMY).put("born", new JSONObject().put("y", today.get(GregorianCalendar.YEAR) - 10)
                .put("m", 3).put("d", today.get(GregorianCalendar.DAY_OF_MONTH) % 28 + 2));
        showPosted(BabyEvent.REMINDER, "{}");
        assertTrue(top() instanceof com.velvivex.itofoolibrary.event.IntimateReminderFragment);
        // None of the three reminder sections is shown when nothing is due.
        assertFalse(shown(R.id.vaccine));
        assertFalse(shown(R.id.evolution));
        assertFalse(shown(R.id.development));
    }

    @Test
    public void c34JoinInNamesTheKindergarten() throws Exception {
        showPosted(BabyEvent.JOININ, "{\"communityname\":\"Sunflower Kindergarten\"}");
        assertTrue(top() instanceof com.velvivex.guardiancare.ui.regular.JoinCommunityFragment);
        // The join-in screen shows the posted community name.
        assertTrue(app.showsText("Sunflower Kindergarten"));
    }

    @Test
    public void c35VehicleRideOpens() throws Exception {
        // the teacher (user 3) keeps the ride of the seed's bus group
        showPosted(BabyEvent.VEHICLE, "{\"keeperid\":3,\"vehicle\":{\"id\":7,\"name\":\"Bus 7\"},\"group\":{\"groupid\":\"65f0a1b2c3d4e5f600000007\"}}");
        assertTrue(top() instanceof VehicleFragment);
        // no fix and no vehicle yet: its map opens on the school bus default place at zoom 15
        VehicleFragment ride = (VehicleFragment) top();
        // The map becomes ready asynchronously, so the wait is on the fragment's map field.
        app.waitFor("the ride's map", () -> ride.mGoogleMap != null);
        // the stand-in finds the bus running in its group: the app tracks it and keeps the map
        app.waitFor("the running bus", () -> com.velvivex.itofoolibrary.schoolbus.SchoolBus.getInstance().getRunningVehicle(7) != null);
        // The running ride is tracked under vehicle 7 with the posted group's id.
        assertEquals("65f0a1b2c3d4e5f600000007", com.velvivex.itofoolibrary.schoolbus.SchoolBus.getInstance().getRunningVehicle(7).getJSONObject("group").getString("groupid"));
        app.settle();
        // The map stays shown once the bus is found running.
        assertEquals(View.VISIBLE, ride.mMapView.getVisibility());
        android.location.Location place = com.velvivex.itofoolibrary.schoolbus.SchoolBus.getDefaultLocation();
        com.google.android.gms.maps.model.CameraPosition camera = ride.mGoogleMap.getCameraPosition();
        assertEquals(new com.google.android.gms.maps.model.LatLng(place.getLatitude(), place.getLongitude()), camera.target);
        assertEquals(15, camera.zoom, 0);
    }

    @Test
    public void c35KeepersOwnFixIsTheBusOnTheRideMap() throws Exception {
        // the signed-in parent (user 1) keeps this ride: the device's fixes (location on) are the bus
        org.robolectric.shadows.ShadowLocationManager device = org.robolectric.Shadows.shadowOf(app.activity.getSystemService(android.location.LocationManager.class));
        // The network provider must be on for the keeper's device to share its location.
        device.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        showPosted(BabyEvent.VEHICLE, "{\"keeperid\":1,\"vehicle\":{\"id\":7,\"name\":\"Bus 7\"},\"group\":{\"groupid\":\"65f0a1b2c3d4e5f600000007\"}}");
        VehicleFragment ride = (VehicleFragment) top();
        // Waits until the app listens for locations for this ride's group, before the fix is given
        // to the device.
        app.waitFor("the ride's location sharing", () -> com.velvivex.itofoolibrary.schoolbus.SchoolBus.getInstance().isGroupBackgroundLocationListening("65f0a1b2c3d4e5f600000007"));
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.05);
        fix.setLongitude(121.55);
        fix.setTime(System.currentTimeMillis());
        // The device reports the fix, which the app shows as the bus's position.
        device.simulateLocation(fix);
        java.util.List<com.google.android.gms.maps.model.Marker> markers = com.velvivex.guardiancare.GoogleMapsStandIn.shadowOf(ride.mGoogleMap).getMarkers();
        // The bus is drawn as a single marker on the map.
        app.waitFor("the bus marker", () -> markers.size() == 1);
        com.google.android.gms.maps.model.LatLng there = new com.google.android.gms.maps.model.LatLng(25.05, 121.55);
        assertEquals(there, markers.get(0).getPosition());
        // The camera moves to the bus, at the same place as the fix.
        assertEquals(there, ride.mGoogleMap.getCameraPosition().target);
    }

    @Test
    public void c31CustomFormOpens() throws Exception {
        showPosted(BabyEvent.USERDEFINE, "{\"template\":\"fieldtrip\",\"name\":\"Trip form\"}");
        assertTrue(top() instanceof com.velvivex.itofoolibrary.event.TableFragment);
        // The custom form fetches its template by name. The wait ends once the template is in the
        // template cache.
        app.waitFor("template fetched", () ->
                com.velvivex.itofoolibrary.data.EventTemplate.sInstance.getTemplateDefineByName("fieldtrip") != null);
    }

    @Test
    public void c20MedicineAuthorisationShowsItsMedicinesInstructions() throws Exception {
        // A medicine with instruction 1, 6 hours and storage 1, whose start and end times are both
        // now.
        showPosted(BabyEvent.MEDICINE_AUTHORIZATION, "{\"time1\":{\"utc\":" + System.currentTimeMillis() / 1000
                + "},\"time2\":{\"utc\":" + System.currentTimeMillis() / 1000 + "},\"explain\":[{\"name\":\"Syrup\",\"instruction\":1,\"hours\":6,\"storage\":1}]}");
        assertTrue(top() instanceof MedicineAuthorizationFragment);
        tapListRow("Syrup");
        app.waitForFragment(com.velvivex.itofoolibrary.event.MedicineEditFragment.class);
        // Instruction 1 is shown as the interval choice.
        assertEquals(app.string(R.string.event_medicine_edit_instruction_interval), checked(R.id.instruction));
        assertEquals(app.string(R.string.event_medicine_edit_storage_normal), checked(R.id.storage));
        // The interval instruction shows the per-hours unit and hides the times-per-day unit.
        assertTrue(shown(R.id.checkUnitIntervalPerHour));
        assertFalse(shown(R.id.checkUnitTimesPerDay));
    }

    @Test
    public void c22PickupAuthorisationIsSignedAndSent() throws Exception {
        permitGuardianEvents(BabyEvent.PICKUP_KIDS_AUTHORIZATION);
        login();
        fromRing(R.string.event_pickup_kids_auth);
        // Save stays disabled while nothing is filled in.
        assertTrue("nothing filled in: save disabled", !saveButton().isEnabled());
        app.type(R.id.detail, "Aunt Mei, blue car");
        // The person row opens a choice dialog; the chosen name is confirmed with its positive
        // button.
        tap(R.string.event_pickup_kids_person);
        tap(R.string.Grandma);
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // The declaration text includes the child's name, formatted into the string resource.
        tap(app.string(R.string.event_pickup_kids_declare, "Amy"));
        app.click(R.id.imagebutton_addphoto);
        // The photo menu's second row opens the album, which pickPhotoFromAlbum answers.
        app.clickMenuItem(1);
        app.pickPhotoFromAlbum(app.activity, "grandma.png");
        sign();
        save();
        JSONObject e = savedAndListed(BabyEvent.PICKUP_KIDS_AUTHORIZATION);
        assertEquals(1, e.optInt("isdelegated"));
        assertEquals("Grandma", e.optString("pickupguardian"));
        // Both pictures are uploaded before saving and stored as server media paths.
        assertTrue(e.optString("guardianphoto").startsWith("/media/"));
        assertTrue(e.optString("signaturephoto").startsWith("/media/"));
    }

    @Test
    public void c21MedicineAuthorisationV2IsSignedAndSent() throws Exception {
        permitGuardianEvents(BabyEvent.MEDICINE_AUTHORIZATION_V2);
        login();
        EventBaseFragment f = fromRing(R.string.event_medicine_authorization_alias);
        // Save stays disabled until a medicine is added.
        assertTrue("no medicine: save disabled", !saveButton().isEnabled());
        app.click(R.id.btnAdd);
        app.waitForFragment(MedicineEditV2Fragment.class);
        // The medicine's own save needs both a name and a dose.
        assertTrue("no name, no dose: save disabled", !saveButton().isEnabled());
        app.type(R.id.medicine_name, "Syrup");
        app.type(R.id.checkUnitTimesQuantity, "5");
        tap(R.string.event_medicine_edit_storage_code);
        tap(R.string.event_medicine_edit_feedadvice_aftermeals);
        save();
        // Saving the medicine returns to the same form instance, with the medicine in its list.
        app.waitFor("medicine listed", () -> top() == f);
        app.click(R.id.signAuthorization);
        sign();
        save();
        JSONObject e = savedAndListed(BabyEvent.MEDICINE_AUTHORIZATION_V2);
        JSONObject medicine = e.getJSONArray("explain").getJSONObject(0);
        assertEquals("Syrup", medicine.optString("name"));
        // Storage code is stored as 0, and after meals as feedadvice 2.
        assertEquals(0, medicine.optInt("storage"));
        assertEquals(2, medicine.optInt("feedadvice"));
        assertTrue(e.optString("guardiansign").startsWith("/media/"));
    }
}
