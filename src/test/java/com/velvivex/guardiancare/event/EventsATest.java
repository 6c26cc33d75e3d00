package com.velvivex.guardiancare.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.BabyGridFragment;
import com.velvivex.guardiancare.regular.BabyEventListFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoolibrary.event.EventBaseFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/**
 * Event types C1-C18 (JOBS.md 2.C): a guardian records them from Amy's timeline (the entry ring's
 * BabyEventListFragment.pushEventFragment), the stand-in stores them (evt event/add) and the
 * timeline lists them; kindergarten events held by the stand-in open from a tap on their row.
 */
@RunWith(AppRunner.class)
public class EventsATest {
    private static final int AMY = 501;
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launchAndLoginAsParent();
        app.waitForFragment(BabyGridFragment.class);
        app.waitFor("children", () -> app.showsText("Amy"));
        app.settle();
        // what the kindergarten (user 9) and the guardian posted earlier today
        app.server.putEvent("{babyid:501,type:10,userid:1,event:{type:10,state:'Soft',stateindex:1,color:'Green',colorindex:1,amount:'Little',amountindex:1,detail:'after lunch'}}");
        app.server.putEvent("{babyid:501,type:21,userid:9,event:{type:21,content:'Fell in the yard'}}");
        app.server.putEvent("{babyid:501,type:26,userid:9,event:{type:26,content:'Sang a new song'}}");
        app.server.putEvent("{babyid:501,type:0,userid:9,event:{type:0,detail:'Dropped by dad'}}");
        app.server.putEvent("{babyid:501,type:24,userid:9,event:{type:24,needreply:true,detail:'Please bring wipes'}}");
        long now = System.currentTimeMillis() / 1000;
        app.server.putEvent("{babyid:501,type:31,userid:1,event:{type:31,time:{utc:" + (now - 600) + "},duration:{left:300,right:240}}}");
        app.server.putEvent("{babyid:501,type:30,userid:9,event:{type:30,detail:'Has a cold',time:[{utc:" + (now - 3600) + "},{utc:" + now + "}]}}");
        app.clickText("Amy");
        app.waitForFragment(BabyEventListFragment.class);
        for (int i = 0; i < 4; i++) app.settle(); // the timeline's queries redraw the title bar when answered
    }

    // ---- helpers ----

    private BabyEventListFragment timeline() {
        return app.fragment(BabyEventListFragment.class);
    }

    /** The ring's entry opens the type's screen the way BabyEventListFragment.pushEventFragment does. */
    private EventBaseFragment open(BabyEvent type) {
        timeline().pushEventFragment(AMY, type.getEvent(), null, null);
        app.waitFor(type + " screen", () -> top() != null);
        app.settle();
        return top();
    }

    private EventBaseFragment top() {
        EventBaseFragment f = app.fragment(EventBaseFragment.class);
        return f != null && f.isResumed() ? f : null;
    }

    /**
     * What the title bar's "Save" button runs (EventBaseFragment.onViewCreated sets it). The button
     * itself is cleared when the replaced fragments' views are destroyed after the push animation.
     */
    private void save(EventBaseFragment f) {
        f.onClickSave();
        app.settle();
    }

    /** Opens, saves as filled by default, checks the stand-in stored it and the timeline lists the row. */
    private JSONObject record(BabyEvent type, String row) {
        EventBaseFragment f = open(type);
        save(f);
        JSONObject e = stored(type);
        app.waitForFragment(BabyEventListFragment.class);
        app.waitFor("timeline row " + row, () -> rowPosition(row) >= 0);
        return e;
    }

    private JSONObject stored(BabyEvent type) {
        app.waitFor(type + " stored", () -> last(type) != null);
        return last(type);
    }

    private JSONObject last(BabyEvent type) {
        JSONObject found = null;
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
            collect(list.getAdapter().getView(i, null, list), texts);
            for (String t : texts) if (t.startsWith(prefix)) return i;
        }
        return -1;
    }

    /** Taps the timeline row and returns the event screen it opens. */
    private EventBaseFragment tapRow(String prefix) {
        int position = rowPosition(prefix);
        assertTrue("no timeline row " + prefix, position >= 0);
        list().performItemClick(null, position, 0);
        app.waitFor(prefix + " screen", () -> top() != null);
        app.settle();
        return top();
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    // ---- recorded from the entry ring ----

    @Test
    public void c1MilkIsRecordedAndListed() {
        JSONObject e = record(BabyEvent.DRINKMILK, "Milk Breast milk 10 ml");
        assertEquals(10, e.optJSONObject("event").optInt("vol"));
    }

    @Test
    public void c2WaterIsRecordedAndListed() {
        JSONObject e = record(BabyEvent.DRINKWATER, "Drinks Water 80 ml");
        assertEquals(80, e.optJSONObject("event").optInt("quantity"));
    }

    @Test
    public void c3MealsAreRecordedAndListed() {
        record(BabyEvent.BREAKFAST, "Breakfast");
        record(BabyEvent.SNACK, "Snack");
    }

    @Test
    public void c4AppetiteIsRecordedAndListed() {
        JSONObject e = record(BabyEvent.APPETITE, "Appetite Ate a lot");
        assertEquals("A lot", e.optJSONObject("event").optString("appetite"));
    }

    @Test
    public void c6DefecateV2IsRecordedAndListed() {
        JSONObject e = record(BabyEvent.DEFECATEV2, "Bowel movement Consistency:Normal");
        assertEquals("Normal", e.optJSONObject("event").optString("state"));
    }

    @Test
    public void c7DiaperIsRecordedAndListed() {
        JSONObject e = record(BabyEvent.DIAPER, "Diaper Normal");
        assertEquals(0, e.optJSONObject("event").optInt("onlycheck"));
    }

    @Test
    public void c8SleepIsRecordedWithItsTimesAndListed() {
        JSONObject e = record(BabyEvent.SLEEP, "Sleep");
        assertTrue(e.optJSONObject("event").has("time1") && e.optJSONObject("event").has("time2"));
    }

    @Test
    public void c9DrugIsRecordedAndListed() {
        EventBaseFragment f = open(BabyEvent.DRUG);
        TextView detail = f.getView().findViewById(R.id.detail);
        detail.setText("Cough syrup 5 ml");
        save(f);
        assertEquals("Cough syrup 5 ml", stored(BabyEvent.DRUG).optJSONObject("event").optString("note"));
        app.waitForFragment(BabyEventListFragment.class);
        app.waitFor("medicine row", () -> rowPosition("Medicine") >= 0);
    }

    /** The medicine-name picker needs the kindergarten's medicine options; with none it says so and stays. */
    @Test
    public void c9DrugNamePickerWithoutOptionsExplainsTheEmptyList() {
        EventBaseFragment f = open(BabyEvent.DRUG);
        f.getView().findViewById(R.id.btnAdd).performClick();
        app.settle();
        assertTrue(app.showsText(app.string(R.string.event_medicine_edit_options_empty_tip)));
        assertNull(app.fragment(MedicineOptionListFragment.class));
    }

    @Test
    public void c10CleaningIsRecordedAndListed() {
        record(BabyEvent.BATH, "Bath");
        record(BabyEvent.CLEANNOSE, "Clean nose");
    }

    @Test
    public void c11TemperatureIsRecordedAndListed() {
        JSONObject e = record(BabyEvent.TEMPERATURE, "Temperature 36.5");
        assertEquals(36.5, e.optJSONObject("event").optDouble("temp"), 0.001);
    }

    @Test
    public void c13RemarkIsRecordedAndListed() {
        record(BabyEvent.REMARK, "Note");
    }

    @Test
    public void c15EmotionIsRecordedAndListed() {
        record(BabyEvent.EMOTION, "Mood");
    }

    /** The breast timer: left side timed, switch to the right, stop it from its animation; each run is a feeding. */
    @Test
    public void c18BreastTimerRecordsEachSideAndSavesThem() {
        EventBaseFragment f = open(BabyEvent.BREAST);
        assertEquals(BreastFragment.class, f.getClass());
        app.click(R.id.mm_left);
        app.waitFor("left timed", () -> !"00:00".equals(app.<TextView>view(R.id.time_left).getText().toString()));
        app.click(R.id.mm_right);
        app.waitFor("right timed", () -> !"00:00".equals(app.<TextView>view(R.id.time_right).getText().toString()));
        app.click(R.id.mm_right_gif);
        app.click(R.id.save);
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
        open(BabyEvent.BREAST);
        app.click(R.id.mm_left);
        app.click(R.id.mm_left_gif);
        assertTrue(!app.view(R.id.save).isEnabled());
        app.click(R.id.cancel);
        app.waitForFragment(BabyEventListFragment.class);
        assertEquals(1, feedings().size());
    }

    private List<JSONObject> feedings() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : app.server.eventsSnapshot(AMY)) if (e.optInt("type") == 31) out.add(e.optJSONObject("event"));
        return out;
    }

    /** An existing feeding opens in NurseFragment for editing. */
    @Test
    public void c18ExistingBreastFeedingOpensInNurseScreenAndSavesAnEdit() {
        EventBaseFragment f = tapRow("Breast");
        assertEquals(com.velvivex.itofoolibrary.event.NurseFragment.class, f.getClass());
        long modified = last(BabyEvent.BREAST).optJSONObject("modifytime").optLong("utc");
        save(f);
        app.waitFor("edit stored", () -> last(BabyEvent.BREAST).optJSONObject("modifytime").optLong("utc") > modified);
    }

    // ---- shown from the stand-in's events ----

    @Test
    public void c5DefecateV1OpensFromItsRowAndSavesAnEdit() {
        EventBaseFragment f = tapRow("Bowel movement");
        assertEquals(com.velvivex.itofoolibrary.event.DefecateFragment.class, f.getClass());
        assertTrue(app.showsText("after lunch"));
        TextView detail = f.getView().findViewById(R.id.detail);
        detail.setText("after nap");
        save(f);
        app.waitFor("edit stored", () -> "after nap".equals(last(BabyEvent.DEFECATE).optJSONObject("event").optString("detail")));
    }

    @Test
    public void c12AccidentIsShown() {
        EventBaseFragment f = tapRow("Accident");
        assertEquals(Accident2Fragment.class, f.getClass());
        assertTrue(app.showsText("Fell in the yard"));
    }

    @Test
    public void c13NewfoundIsShown() {
        EventBaseFragment f = tapRow("New");
        assertEquals(AccidentFragment.class, f.getClass());
    }

    @Test
    public void c14ArrivalIsShown() {
        EventBaseFragment f = tapRow("Arriv");
        assertEquals(SchoolFragment.class, f.getClass());
    }

    @Test
    public void c16NeedsIsShownAndTheReplySentOnce() {
        EventBaseFragment f = tapRow("Need");
        assertEquals(NeedsFragment.class, f.getClass());
        app.click(R.id.sendReply);
        app.waitFor("reply stored", () -> "mother".equals(last(BabyEvent.NEEDS).optJSONObject("event").optString("replyrelation")));
        app.waitFor("reply shown", () -> app.view(R.id.sendReply).getVisibility() != View.VISIBLE);
    }

    @Test
    public void c17AbsenceIsShown() {
        EventBaseFragment f = tapRow("Absen");
        assertEquals(AbsenceFragment.class, f.getClass());
    }
}
