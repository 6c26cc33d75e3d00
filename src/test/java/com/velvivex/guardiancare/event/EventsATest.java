/*
 * Records and reopens timeline events for the child AMY under Robolectric, against the events that
 * app.server holds. setUp logs in as a parent, seeds events dated minutes up to an hour before
 * now, and opens AMY's timeline. A test either enters a new event through the "+" handle's ring
 * with enter or taps a seeded row with tapRow; both return the resumed EventBaseFragment. A save
 * is detected by counting events of a type in eventsSnapshot before and after the title bar's
 * button, then reading the last stored one. listed then waits for a timeline row whose drawn text
 * starts with the expected prefix.
 */
package com.velvivex.guardiancare.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.BabyGridFragment;
import com.velvivex.guardiancare.regular.BabyEventListFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.filtermenu.FilterMenuLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Event types C1-C18 (JOBS.md 2.C): a guardian records them from Amy's timeline (the "+" handle's
 * entry ring and its menus), choosing with the screen's own buttons and saving with the title bar's
 * button; the stand-in stores them (evt event/add) and the timeline lists them; kindergarten events
 * held by the stand-in open from a tap on their row.
 */
@RunWith(AppRunner.class)
public class EventsATest {
    /**
     * The child's id, used for the seeds and for every eventsSnapshot query. The babyid in the
     * string seeds repeats it.
     */
    private static final int AMY = 501;
    /**
     * Typed into the meal's "Other" dialog, and expected back both in the stored else field and in
     * the row text.
     */
    private static final String DISH = "Rice";
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.current();
        app.launchAndLoginAsParent();
        app.waitForFragment(BabyGridFragment.class);
        app.waitFor("children", () -> app.showsText("Amy"));
        app.settle();
        // what the kindergarten (user 9) and the guardian posted earlier today
        long now = System.currentTimeMillis() / 1000;
        // the guardian's own (not the kindergarten's, so editable)
        app.server.putEvent(AMY, "parent@example.com", 10, now - 120, new JSONObject("{type:10,state:'Hard',stateindex:1,color:'Green',colorindex:1,detail:'after lunch'}"));
        // This seeded duration event is the first entry feedings() finds, so the breast tests
        // expect one feeding before they act.
        app.server.putEvent(AMY, "parent@example.com", 31, now - 600, new JSONObject("{type:31,duration:{left:300,right:240}}"));
        // The 45 ml milk seed is the row that c1bMilkPrecisionChangeIsSaved opens and edits.
        app.server.putEvent(AMY, "parent@example.com", 4, now - 900, new JSONObject("{type:4,content:'Breast milk',index:0,vol:45}"));
        app.server.putEvent("{babyid:501,type:21,userid:9,event:{type:21,content:'Fell in the yard'}}");
        app.server.putEvent("{babyid:501,type:26,userid:9,event:{type:26,content:'Sang a new song'}}");
        app.server.putEvent("{babyid:501,type:0,userid:9,event:{type:0,detail:'Dropped by dad'}}");
        app.server.putEvent("{babyid:501,type:24,userid:9,event:{type:24,needreply:true,detail:'Please bring wipes'}}");
        app.server.putEvent("{babyid:501,type:51,userid:9,event:{type:51,showtime:true,train:1,trainidx:[1],trainresultidx:2}}");
        // The only seed with a time range, running from an hour before now up to now.
        app.server.putEvent("{babyid:501,type:30,userid:9,event:{type:30,detail:'Has a cold',time:[{utc:" + (now - 3600) + "},{utc:" + now + "}]}}");
        app.clickText("Amy");
        app.waitForFragment(BabyEventListFragment.class);
        for (int i = 0; i < 4; i++) app.settle(); // the timeline's queries redraw the title bar when answered
    }

    // ---- helpers ----

    private BabyEventListFragment timeline() {
        return app.fragment(BabyEventListFragment.class);
    }

    /**
     * Taps the timeline's "+" handle, then the ring's entry (or, when the ring lacks it, "Other" and the
     * entry in its menu), then the row of the entry's menu if it has one; returns the screen it opens.
     */
    private EventBaseFragment enter(int entry, String menuRow) {
        // The handle exists only once the timeline has built its views, so the test waits for it
        // before touching it.
        app.waitFor("the handle", () -> app.activity.findViewById(R.id.menuHandle) != null);
        View handle = app.view(R.id.menuHandle);
        app.touch(handle);
        // Both titles are looked up in resources, so the texts matched follow the app's own
        // strings.
        String other = app.string(R.string.main_entry_other), title = app.string(entry);
        // The ring counts as open once "Other" is in it; only then is the entry looked for in the
        // ring, and if it is missing the test goes through Other's menu.
        app.waitFor("the ring", () -> ring() != null && AppHarness.findText(ring(), other) != null);
        if (AppHarness.findText(ring(), title) != null) app.clickText(ring(), title);
        else {
            app.clickText(ring(), other);
            app.clickTextContaining(title);
        }
        if (menuRow != null) app.clickTextContaining(menuRow);
        // Waits for any resumed EventBaseFragment, whatever its class; tests that care about the
        // class check f.getClass() themselves.
        app.waitFor(title + " screen", () -> top() != null);
        app.settle();
        return top();
    }

    /** A row of one of the ring's menus (their texts are arrays). */
    private String menu(int array, int row) {
        // The row text comes from the string array in the current resources, so row 0 of
        // R.array.menu_event_feed is whatever that array holds first.
        return app.activity.getResources().getStringArray(array)[row];
    }

    private View ring() {
        // The first FilterMenuLayout in the window, or null while the ring is not built.
        return AppHarness.firstViewOfType(FilterMenuLayout.class, app.activity.getWindow().getDecorView());
    }

    private EventBaseFragment top() {
        // A fragment that is added but not yet resumed counts as absent, so waits on top() never
        // return a screen that is still being set up.
        EventBaseFragment f = app.fragment(EventBaseFragment.class);
        return f != null && f.isResumed() ? f : null;
    }

    /** Taps the button, box or segment button with this text on the event screen. */
    private void choose(EventBaseFragment f, String text) {
        choose(f.getView(), text);
    }

    private void choose(View root, String text) {
        View v = AppHarness.findText(root, text);
        // Only a CompoundButton counts (a check box, radio button or toggle). A plain TextView
        // with the same label fails the test, and the message lists the screen's texts.
        assertTrue("no '" + text + "' to choose on screen: " + app.texts(), v instanceof android.widget.CompoundButton);
        app.click(v);
        app.settle();
    }

    /** Taps the list's "Other" row and types the text in the dialog it opens. */
    private void typeOther(String text) {
        app.clickTextContaining(app.string(R.string.event_title_else));
        // The field is the first EditText in the latest dialog's window; the positive button then
        // confirms the typed text.
        EditText field = AppHarness.firstViewOfType(EditText.class, ShadowDialog.getLatestDialog().getWindow().getDecorView());
        field.setText(text);
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Saves with the title bar's button and waits for the stored event (the last of its type). */
    private JSONObject save(BabyEvent type) {
        // Counting before the save lets a new event be detected even when events of the same type
        // were seeded, as with milk or feedings.
        int before = count(type);
        app.clickBarButton();
        app.waitFor(type + " stored", () -> count(type) > before);
        // Returns the body under "event" of the last stored entry of this type, taking
        // eventsSnapshot's order as the order of storing.
        return last(type).optJSONObject("event");
    }

    /** Enters, saves as the screen fills it, checks the stand-in stored it and the timeline lists the row. */
    private JSONObject record(int entry, String menuRow, BabyEvent type, String row) {
        enter(entry, menuRow);
        JSONObject e = save(type);
        listed(row);
        return e;
    }

    private void listed(String row) {
        app.waitForFragment(BabyEventListFragment.class);
        // Polls because the timeline reloads after a save; rowPosition gives -1 until the row is
        // drawn.
        app.waitFor("timeline row " + row, () -> rowPosition(row) >= 0);
    }

    private int count(BabyEvent type) {
        int n = 0;
        // Matches the numeric type from BabyEvent.getEvent(), so seeded and newly saved events are
        // counted alike.
        for (JSONObject e : app.server.eventsSnapshot(AMY)) if (e.optInt("type") == type.getEvent()) n++;
        return n;
    }

    private JSONObject last(BabyEvent type) {
        JSONObject found = null;
        // found is overwritten on every match, so the result is the last match in the snapshot, or
        // null if there is none.
        for (JSONObject e : app.server.eventsSnapshot(AMY)) if (e.optInt("type") == type.getEvent()) found = e;
        return found;
    }

    private ListView list() {
        return (ListView) timeline().getView().findViewById(android.R.id.list);
    }

    /** The timeline position whose row (as the adapter draws it) has a text starting with the prefix. */
    private int rowPosition(String prefix) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // Each row is rebuilt with getView and no recycled view, so rows off screen are
            // searched too. The first position holding any text that starts with the prefix wins.
            collect(list.getAdapter().getView(i, null, list), texts);
            for (String t : texts) if (t.startsWith(prefix)) return i;
        }
        return -1;
    }

    /** Taps the timeline row and returns the event screen it opens. */
    private EventBaseFragment tapRow(String prefix) {
        int position = rowPosition(prefix);
        assertTrue("no timeline row " + prefix, position >= 0);
        app.clickItem(list(), position);
        app.waitFor(prefix + " screen", () -> top() != null);
        app.settle();
        return top();
    }

    private static void collect(View v, List<String> out) {
        // Empty texts are left out, so a blank label never counts as a row text.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    // ---- recorded from the entry ring ----

    @Test
    public void c1MilkIsRecordedAndListed() {
        // Nothing is changed on the screen, so its preset volume is saved: vol is 10 and the row
        // reads "10 ml".
        JSONObject e = record(R.string.main_entry_milk, null, BabyEvent.DRINKMILK, "Milk Breast milk 10 ml");
        assertEquals(10, e.optInt("vol"));
    }

    /** An existing 45 ml milk entry: unticking the precision box rounds it to 50 ml, and saving stores that. */
    @Test
    public void c1bMilkPrecisionChangeIsSaved() {
        EventBaseFragment f = tapRow("Milk Breast milk 45 ml");
        // Unticking cb_precision rounds the seeded 45 ml to 50 ml before the save.
        app.click(f.getView().findViewById(R.id.cb_precision));
        app.settle();
        app.clickBarButton();
        // Waits on the vol of the last DRINKMILK body, so the save must leave a last milk event
        // holding 50.
        app.waitFor("edit stored", () -> last(BabyEvent.DRINKMILK).optJSONObject("event").optInt("vol") == 50);
        listed("Milk Breast milk 50 ml");
    }

    @Test
    public void c2WaterIsRecordedAndListed() {
        JSONObject e = record(R.string.main_entry_drink, null, BabyEvent.DRINKWATER, "Drinks Water 80 ml");
        // The screen's preset quantity of 80 is saved, since nothing is chosen.
        assertEquals(80, e.optInt("quantity"));
    }

    /** A meal with a dish ticked and how much was eaten chosen; the appetite on its own screen. */
    @Test
    public void c3c4MealAndAppetiteAreRecordedWithTheAmountChosen() {
        // Row 0 of the feed menu opens the meal screen, whose event is stored as BREAKFAST.
        EventBaseFragment f = enter(R.string.main_entry_dinner, menu(R.array.menu_event_feed, 0));
        typeOther(DISH); // no dishes offered: the meal is typed in "Other"
        choose(f, app.string(R.string.event_appetite_much));
        JSONObject e = save(BabyEvent.BREAKFAST);
        // index 1 is stored for the amount "much", next to the typed dish under else.
        assertEquals(1, e.optInt("index"));
        assertEquals(DISH, e.optString("else"));
        listed("Breakfast " + DISH + "; " + app.string(R.string.event_appetite_much));

        // Row 6 of the same menu opens the appetite screen; "little" is stored both as index 2 and
        // as its label text.
        f = enter(R.string.main_entry_dinner, menu(R.array.menu_event_feed, 6));
        choose(f, app.string(R.string.event_appetite_little));
        e = save(BabyEvent.APPETITE);
        assertEquals(2, e.optInt("index"));
        assertEquals(app.string(R.string.event_appetite_little), e.optString("appetite"));
        listed("Appetite " + app.string(R.string.event_appetite_little));
    }

    @Test
    public void c6DefecateV2IsRecordedAndListed() {
        JSONObject e = record(R.string.main_entry_defecate, null, BabyEvent.DEFECATEV2, "Bowel movement Consistency:Normal");
        // The default consistency, "Normal", is stored as the state text without any choice being
        // made.
        assertEquals("Normal", e.optString("state"));
    }

    @Test
    public void c7DiaperIsRecordedAndListed() {
        JSONObject e = record(R.string.main_entry_diaper, null, BabyEvent.DIAPER, "Diaper Normal");
        // The default diaper record stores onlycheck 0.
        assertEquals(0, e.optInt("onlycheck"));
    }

    /** "Record a sleep": the start is set an hour back in its picker and the quality chosen. */
    @Test
    public void c8SleepIsRecordedWithItsTimesAndQuality() {
        EventBaseFragment f = enter(R.string.main_entry_sleep, menu(R.array.menu_event_sleep, 1));
        // The start moves back so the sleep spans a time range; both time1 and time2 are then
        // asserted to be present.
        earlierStart(f.getView().findViewById(R.id.startNumberTimePicker));
        choose(f, app.string(R.string.event_sleep_unease));
        JSONObject e = save(BabyEvent.SLEEP);
        assertTrue(e.has("time1") && e.has("time2"));
        assertEquals(2, e.optInt("index"));
        assertEquals(app.string(R.string.event_sleep_unease), e.optString("state"));
        listed("Sleep " + app.string(R.string.event_sleep_unease));
    }

    /** Types an earlier time into the picker's hour field (or its minute field just after midnight). */
    private void earlierStart(View picker) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        boolean hour = now.get(java.util.Calendar.HOUR_OF_DAY) > 0;
        android.widget.NumberPicker p = picker.findViewById(hour ? R.id.hourPicker : R.id.minutePicker);
        android.widget.EditText field = AppHarness.firstViewOfType(android.widget.EditText.class, p);
        // At 14:05, for example, the hour field gets "13"; during hour 0 the minute field gets "0"
        // instead.
        field.setText(hour ? String.valueOf(now.get(java.util.Calendar.HOUR_OF_DAY) - 1) : "0");
        app.settle();
    }

    @Test
    public void c9DrugIsRecordedAndListed() {
        EventBaseFragment f = enter(R.string.event_list_drug, null);
        TextView detail = f.getView().findViewById(R.id.detail);
        detail.setText("Cough syrup 5 ml");
        // The detail field's text is stored under note, and the row only has to start with
        // "Medicine".
        assertEquals("Cough syrup 5 ml", save(BabyEvent.DRUG).optString("note"));
        listed("Medicine");
    }

    /** The medicine-name picker needs the kindergarten's medicine options; with none it says so and stays. */
    @Test
    public void c9DrugNamePickerWithoutOptionsExplainsTheEmptyList() {
        EventBaseFragment f = enter(R.string.event_list_drug, null);
        app.click(f.getView().findViewById(R.id.btnAdd));
        app.settle();
        assertTrue(app.showsText(app.string(R.string.event_medicine_edit_options_empty_tip)));
        // No MedicineOptionListFragment is added, so the drug screen stays where it is with the
        // tip shown.
        assertNull(app.fragment(MedicineOptionListFragment.class));
    }

    /** Brush teeth: the tools chosen are stored with their labels and listed; a training with its state and result. */
    @Test
    public void c10BrushTeethStoresTheToolsAndTheTraining() {
        EventBaseFragment f = enter(R.string.main_entry_clean, menu(R.array.menu_event_clean, 0));
        choose(f, app.string(R.string.label_cb_mouse_tool));
        choose(f, app.string(R.string.label_tool_toothbrush));
        // Ticking the mouth-tool box and the toothbrush gives cleaningtool 1 and indices [0,2].
        // The row then names gauze and toothbrush, so gauze at index 0 is ticked without a tap
        // here.
        JSONObject e = save(BabyEvent.BRUSHTEETH);
        assertEquals(1, e.optInt("cleaningtool"));
        assertEquals("[0,2]", e.optJSONArray("cleaningtoolidx").toString());
        listed("Brush teeth (" + app.string(R.string.label_tool_gauze) + "," + app.string(R.string.label_tool_toothbrush) + ")");

        f = enter(R.string.main_entry_clean, menu(R.array.menu_event_clean, 0));
        choose(f, app.string(R.string.label_cb_train_brushteeth));
        View training = f.getView().findViewById(R.id.train_brushteeth);
        // choose searches only inside train_brushteeth, so the same labels elsewhere on the screen
        // cannot be hit by mistake.
        choose(training, app.string(R.string.label_train_helped));
        choose(training, app.string(R.string.label_result_poor));
        e = save(BabyEvent.BRUSHTEETH);
        assertEquals(1, e.optInt("brushteeth"));
        assertEquals("[0,2]", e.optJSONArray("brushtrainidx").toString());
        assertEquals(2, e.optInt("brushresultidx"));
        // gargle stays 0 because its box was never ticked.
        assertEquals(0, e.optInt("gargle"));
        listed("Brush teeth " + app.string(R.string.event_train_doself));
    }

    /** Clean nose: colour, condition and amount chosen on the screen are stored and listed. */
    @Test
    public void c10CleanNoseStoresItsChoices() {
        EventBaseFragment f = enter(R.string.main_entry_clean, menu(R.array.menu_event_clean, 1));
        choose(f, app.string(R.string.event_sniver_green));
        choose(f, app.string(R.string.event_sniver_thin));
        choose(f, app.string(R.string.event_sniver_little));
        JSONObject e = save(BabyEvent.CLEANNOSE);
        // Green, thin and little are stored as indices 1, 2 and 2, and the colour is also stored
        // as its label text.
        assertEquals(1, e.optInt("colorindex"));
        assertEquals(2, e.optInt("stateindex"));
        assertEquals(2, e.optInt("volindex"));
        assertEquals(app.string(R.string.event_sniver_green), e.optString("color"));
        listed("Clean nose Colour:Green, Condition:Thin, Amount:A little");
    }

    /** Bath stores the hair wash; cut nails shows only its time, none of the other hygiene boxes. */
    @Test
    public void c10BathAndCutNailsShowTheirOwnChoices() {
        EventBaseFragment f = enter(R.string.main_entry_clean, menu(R.array.menu_event_clean, 3));
        choose(f, app.string(R.string.label_cb_washhair));
        assertEquals(1, save(BabyEvent.BATH).optInt("washhair"));
        listed("Bath " + app.string(R.string.event_wash_hair));

        enter(R.string.main_entry_clean, menu(R.array.menu_event_clean, 2));
        // Cut nails shows none of the three hygiene boxes' labels before it is saved.
        for (int label : new int[] {R.string.label_cb_mouse_tool, R.string.label_cb_train_doself, R.string.label_cb_washhair})
            assertTrue(!app.showsText(app.string(label)));
        save(BabyEvent.CUTNAIL);
        listed("Cut nails");
    }

    @Test
    public void c11TemperatureIsRecordedAndListed() {
        // The ring uses the short title event_temp_alias; the stored temp of 36.5 is compared
        // within 0.001.
        JSONObject e = record(R.string.event_temp_alias, null, BabyEvent.TEMPERATURE, "Temperature 36.5"); // the ring's short title
        assertEquals(36.5, e.optDouble("temp"), 0.001);
    }

    @Test
    public void c13RemarkIsRecordedAndListed() {
        EventBaseFragment f = enter(R.string.event_title_remark, null);
        ((TextView) f.getView().findViewById(R.id.editText)).setText("Slept well");
        assertEquals("Slept well", save(BabyEvent.REMARK).optString("content"));
        listed("Note Slept well");
    }

    /** With no moods offered, the mood is typed in "Other". */
    @Test
    public void c15EmotionIsRecordedAndListed() {
        enter(R.string.event_list_motion, null);
        typeOther("Cheerful");
        assertEquals("Cheerful", save(BabyEvent.EMOTION).optString("else"));
        listed("Mood Cheerful");
    }

    /** The breast timer: left side timed, switch to the right, stop it from its animation; each run is a feeding. */
    @Test
    public void c18BreastTimerRecordsEachSideAndSavesThem() {
        EventBaseFragment f = enter(R.string.event_nurse, null);
        // A new feeding from the nurse entry opens BreastFragment, while an existing feeding opens
        // NurseFragment.
        assertEquals(BreastFragment.class, f.getClass());
        app.click(R.id.mm_left);
        // The time must move off 00:00 before the switch, which shows that the left side ran for
        // at least a second.
        app.waitFor("left timed", () -> !"00:00".equals(app.<TextView>view(R.id.time_left).getText().toString()));
        app.click(R.id.mm_right);
        app.waitFor("right timed", () -> !"00:00".equals(app.<TextView>view(R.id.time_right).getText().toString()));
        // Tapping the right side's animation stops the side that is running.
        app.click(R.id.mm_right_gif);
        app.click(R.id.save);
        // One seeded feeding plus one per timed side gives three.
        app.waitFor("both sides stored", () -> feedings().size() == 3);
        // the two new feedings (after the seeded one) are sent side by side: stored in either order
        List<JSONObject> sides = feedings().subList(1, 3);
        assertTrue(sides.stream().anyMatch(e -> e.optJSONObject("duration").optLong("left") >= 1));
        assertTrue(sides.stream().anyMatch(e -> e.optJSONObject("duration").optLong("right") >= 1));
        app.waitForFragment(BabyEventListFragment.class);
    }

    /** A side stopped within a second is not a feeding: nothing to save, cancel leaves without asking. */
    @Test
    public void c18BreastRunUnderASecondIsDropped() {
        enter(R.string.event_nurse, null);
        app.click(R.id.mm_left);
        app.click(R.id.mm_left_gif);
        // A run of under a second leaves nothing to save, so the save button stays disabled.
        assertTrue(!app.view(R.id.save).isEnabled());
        app.click(R.id.cancel);
        app.waitForFragment(BabyEventListFragment.class);
        // Cancel went straight back to the timeline, and only the seeded feeding is stored.
        assertEquals(1, feedings().size());
    }

    private List<JSONObject> feedings() {
        List<JSONObject> out = new ArrayList<>();
        // Type 31 is matched directly, the same type as the seeded duration event, and only the
        // bodies are returned.
        for (JSONObject e : app.server.eventsSnapshot(AMY)) if (e.optInt("type") == 31) out.add(e.optJSONObject("event"));
        return out;
    }

    /** An existing feeding opens in NurseFragment for editing. */
    @Test
    public void c18ExistingBreastFeedingOpensInNurseScreenAndSavesAnEdit() {
        EventBaseFragment f = tapRow("Breast");
        assertEquals(com.velvivex.itofoolibrary.event.NurseFragment.class, f.getClass());
        // The edit counts as stored once the last BREAST event's modifytime.utc is greater than it
        // was before the save.
        long modified = last(BabyEvent.BREAST).optJSONObject("modifytime").optLong("utc");
        app.clickBarButton();
        app.waitFor("edit stored", () -> last(BabyEvent.BREAST).optJSONObject("modifytime").optLong("utc") > modified);
    }

    // ---- shown from the stand-in's events ----

    /** The guardian's own old-style record: consistency and colour each chosen in their own row, and the edit stored. */
    @Test
    public void c5DefecateV1OpensFromItsRowAndSavesAnEdit() {
        // Before any edit, the seed's row must already show its detail as ", Notes:after lunch".
        assertTrue(AppHarness.findTextContaining(list().getAdapter().getView(rowPosition("Bowel movement"), null, list()), ", Notes:after lunch") != null);
        EventBaseFragment f = tapRow("Bowel movement");
        assertEquals(com.velvivex.itofoolibrary.event.DefecateFragment.class, f.getClass());
        assertTrue(app.showsText("after lunch"));
        choose(f, app.string(R.string.label_state_runny));
        choose(f, app.string(R.string.label_color_black));
        TextView detail = f.getView().findViewById(R.id.detail);
        detail.setText("after nap");
        app.clickBarButton();
        app.waitFor("edit stored", () -> "after nap".equals(last(BabyEvent.DEFECATE).optJSONObject("event").optString("detail")));
        JSONObject e = last(BabyEvent.DEFECATE).optJSONObject("event");
        // Runny and black are stored as stateindex 2 and colorindex 2, together with the colour's
        // label text.
        assertEquals(2, e.optInt("stateindex"));
        assertEquals(2, e.optInt("colorindex"));
        assertEquals(app.string(R.string.label_color_black), e.optString("color"));
        // the row reads the old screen's colour numbers, and an old record's missing amount is left out
        listed("Bowel movement");
        // A Supplier, so each poll rebuilds the row from the current list and position, since both
        // can change when the list reloads.
        java.util.function.Supplier<View> edited = () -> AppHarness.findTextContaining(app.row(list(), rowPosition("Bowel movement")), "after nap");
        app.waitFor("the edited row", () -> edited.get() != null);
        String row = ((TextView) edited.get()).getText().toString();
        // Checked against the row's full text, which also serves as the failure message.
        assertTrue(row, row.contains(app.string(R.string.event_shit_color) + ":" + app.string(R.string.event_shit_black) + ","));
        assertTrue(row, !row.contains("null"));
    }

    @Test
    public void c12AccidentIsShown() {
        EventBaseFragment f = tapRow("Accident");
        assertEquals(Accident2Fragment.class, f.getClass());
        // The kindergarten seed's content must be shown on the accident screen.
        assertTrue(app.showsText("Fell in the yard"));
    }

    @Test
    public void c13NewfoundIsShown() {
        EventBaseFragment f = tapRow("New");
        assertEquals(AccidentFragment.class, f.getClass());
        // The screen for the seeded "New" row is AccidentFragment, and without a link the link
        // label stays hidden.
        assertTrue(!app.showsText(app.string(R.string.label_link))); // a plain record has no link
    }

    /** The kindergarten's hand wash shows the training's state and result it recorded. */
    @Test
    public void c10WashHandsIsShownWithItsTraining() {
        EventBaseFragment f = tapRow(app.string(R.string.event_clean_hands));
        View training = f.getView().findViewById(R.id.train_doself);
        assertTrue(training.isShown());
        // The seed's training values must come back checked: "reminded" in the check boxes and
        // "poor" among the results.
        assertTrue(((android.widget.CheckBox) AppHarness.findText(training, app.string(R.string.label_train_reminded))).isChecked());
        assertTrue(((android.widget.RadioButton) AppHarness.findText(training, app.string(R.string.label_result_poor))).isChecked());
    }

    @Test
    public void c14ArrivalIsShown() {
        // A prefix is used, so the row matches however its label ends.
        EventBaseFragment f = tapRow("Arriv");
        assertEquals(SchoolFragment.class, f.getClass());
    }

    @Test
    public void c16NeedsIsShownAndTheReplySentOnce() {
        EventBaseFragment f = tapRow("Need");
        assertEquals(NeedsFragment.class, f.getClass());
        app.click(R.id.sendReply);
        app.waitFor("reply stored", () -> "mother".equals(last(BabyEvent.NEEDS).optJSONObject("event").optString("replyrelation")));
        // After one send, replyrelation "mother" is stored and the send button is hidden, so the
        // reply cannot be sent a second time.
        app.waitFor("reply shown", () -> app.view(R.id.sendReply).getVisibility() != View.VISIBLE);
    }

    @Test
    public void c17AbsenceIsShown() {
        EventBaseFragment f = tapRow("Absen");
        // The seeded absence row opens in AbsenceFragment.
        assertEquals(AbsenceFragment.class, f.getClass());
    }
}
