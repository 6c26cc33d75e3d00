package com.velvivex.guardiancare.event;

import static org.junit.Assert.assertEquals;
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
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;

/** Event types C19-C36 (JOBS.md 2.C): recorded from a child's timeline, or shown from the stand-in's events. */
@RunWith(AppRunner.class)
public class EventsBTest {
    private static final int AMY = 501;
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launch();
    }

    /** Signs in as the parent and opens Amy's timeline. */
    private void login() {
        app.loginAsParent();
        app.waitForFragment(BabyGridFragment.class);
        app.waitFor("children", () -> app.showsText("Amy"));
        app.clickText("Amy");
        app.waitForFragment(BabyEventListFragment.class);
        app.settle();
    }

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

    /** Taps the timeline row of the event with this id. */
    private void tapRow(int eventId) throws Exception {
        app.waitFor("row " + eventId, () -> position(eventId) >= 0);
        Field f = BabyEventListFragment.class.getDeclaredField("mListView");
        f.setAccessible(true);
        ListView list = (ListView) f.get(timeline());
        list.performItemClick(null, position(eventId) + list.getHeaderViewsCount(), 0);
        app.settle();
    }

    private int position(int eventId) {
        EventList.EventGroup g = timeline() == null ? null : timeline().getGroupData();
        for (int i = 0; g != null && i < g.getGroupCount(); i++) {
            com.velvivex.itofoolibrary.grouplist.GroupIndex index = g.getGroupIndexByIndex(i);
            if (index != null && index.index != -1 && g.getValueByGroupIndex(index)._eventId == eventId) return i;
        }
        return -1;
    }

    private EventBaseFragment top() {
        EventBaseFragment f = app.fragment(EventBaseFragment.class);
        return f != null && f.isResumed() ? f : null;
    }

    private JSONObject stored(BabyEvent type) {
        JSONObject found = null;
        for (JSONObject e : app.server.eventsSnapshot(AMY)) if (e.optInt("type") == type.getEvent()) found = e;
        return found;
    }

    private View saveButton() {
        return ((com.velvivex.itofoolibrary.common.ActionBarBaseActivity) app.activity).getTextButton();
    }

    private void save() {
        assertTrue("save enabled", saveButton().isEnabled());
        saveButton().performClick();
        app.settle();
    }

    private JSONObject saved(BabyEvent type) {
        app.waitFor(type + " stored", () -> stored(type) != null);
        return stored(type);
    }

    /** The stored event is listed on the timeline once the screen has closed; returns its event{} part. */
    private JSONObject savedAndListed(BabyEvent type) {
        JSONObject e = saved(type);
        app.waitFor(type + " listed", () -> position(e.optInt("eventid")) >= 0);
        return e.optJSONObject("event");
    }

    private static <T extends View> T first(Class<T> type, View root) {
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
        first(android.widget.EditText.class, top().getView()).setText(text);
        app.settle();
    }

    /** Taps the row showing this text in a list of the screen (lists may not be laid out under Robolectric). */
    private void tapListRow(String text) {
        tapListRow(text, null);
    }

    /** Taps the row's first view of this type (a choice button), or with none its text. */
    private void tapListRow(String text, Class<? extends View> part) {
        app.waitFor("row '" + text + "'", () -> tapListRow(app.activity.getWindow().getDecorView(), text, part));
        app.settle();
    }

    private boolean tapListRow(View root, String text, Class<? extends View> part) {
        if (root instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) root).getAdapter() != null) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                View hit = AppHarness.findText(row, text);
                if (hit == null) continue;
                if (part != null) hit = first(part, row);
                while (hit != row && !hit.hasOnClickListeners()) hit = (View) hit.getParent();
                if (hit.hasOnClickListeners()) hit.performClick();
                else list.performItemClick(row, i, 0);
                return true;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tapListRow(((ViewGroup) root).getChildAt(i), text, part)) return true;
            }
        }
        return false;
    }

    private void tapDialogOk() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            View ok = d.isShowing() ? AppHarness.findText(d.getWindow().getDecorView(), app.string(R.string.ok)) : null;
            if (ok != null) ok.performClick();
        }
        app.settle();
    }

    /** Taps the signature area; the test plays SignatureActivity's part and hands back a signed picture. */
    private void sign() throws Exception {
        app.click(R.id.signBackgroundLayout);
        android.content.Intent signing = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(com.velvivex.itofoolibrary.event.SignatureActivity.class.getName(), signing.getComponent().getClassName());
        java.io.File png = new java.io.File(app.activity.getCacheDir(), "sign.png");
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(png));
        android.os.Bundle args = new android.os.Bundle();
        args.putParcelable("signature", android.net.Uri.fromFile(png));
        org.robolectric.Shadows.shadowOf(app.activity).receiveResult(signing, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("args", args));
        app.settle();
    }

    /** An event of the kindergarten (posted a minute ago) opened from its timeline row. */
    private int showPosted(BabyEvent type, String event) throws Exception {
        int id = app.server.putEvent("{\"babyid\":501,\"userid\":1,\"type\":" + type.getEvent() + ",\"event\":" + event + "}");
        login();
        tapRow(id);
        return id;
    }

    private JSONObject storedById(int id) {
        for (JSONObject e : app.server.eventsSnapshot(AMY)) if (e.optInt("eventid") == id) return e.optJSONObject("event");
        return null;
    }

    @Test
    public void c19BroadcastIsShownAndItsReadReceiptSent() throws Exception {
        int id = showPosted(BabyEvent.BROADCAST, "{\"content\":\"Zoo trip on Friday\",\"needreply\":true}");
        assertTrue(top() instanceof BroadcastFragment);
        app.click(R.id.sendReply);
        app.waitFor("receipt stored", () -> storedById(id).has("replyrelation"));
        assertEquals("mother", storedById(id).optString("replyrelation"));
        app.waitFor("sent shown", () -> app.view(R.id.sent).getVisibility() == View.VISIBLE);
    }

    @Test
    public void c15KindergartenActivityShowsItsContent() throws Exception {
        showPosted(BabyEvent.ACTIVITY, "{\"action\":[\"Painting\"],\"activities\":[{\"action\":\"Painting\",\"detail\":\"Painted leaves\"}]}");
        assertTrue(top() instanceof AENEventFragment);
        tapListRow("Painting");
        app.waitForFragment(com.velvivex.itofoolibrary.event.ActivityContentFragment.class);
        assertTrue(app.showsText("Painted leaves"));
    }

    @Test
    public void c24HealthIsRecordedWithItsSymptoms() {
        login();
        open(BabyEvent.HEALTH);
        ((android.widget.CheckBox) app.view(R.id.cb_vomit)).setChecked(true);
        app.type(R.id.detail, "after lunch");
        save();
        JSONObject e = savedAndListed(BabyEvent.HEALTH);
        assertTrue(e.has("vomit"));
        assertEquals("after lunch", e.optString("else"));
    }

    @Test
    public void c25AskForLeaveIsSent() {
        login();
        open(BabyEvent.ASK_FOR_LEAVE);
        typeInScreen("family trip");
        save();
        assertTrue(savedAndListed(BabyEvent.ASK_FOR_LEAVE).toString().contains("family trip"));
    }

    @Test
    public void c27PickupRemindIsSent() {
        login();
        open(BabyEvent.PICKUP_KIDS_REMIND);
        save();
        assertTrue(saved(BabyEvent.PICKUP_KIDS_REMIND).optJSONObject("event").has("minutesarrive"));
        app.waitFor("sent alert", () -> app.showsText(app.string(R.string.event_pickremind_submit_ok)));
        tapDialogOk();
        app.waitFor("screen closed", () -> top() == null);
    }

    @Test
    public void c28ChangeDressesNeedsAReasonThenIsRecorded() {
        login();
        open(BabyEvent.CHANGEDRESSES);
        assertTrue("no reason: save disabled", !saveButton().isEnabled());
        tapListRow(app.string(R.string.event_chclothes_reason_spill));
        save();
        assertEquals("[\"spill\"]", savedAndListed(BabyEvent.CHANGEDRESSES).optJSONArray("reason").toString());
    }

    @Test
    public void c29PottyTrainingIsRecorded() {
        login();
        open(BabyEvent.POTTYTRAINING);
        ((android.widget.RadioButton) app.view(R.id.pee_toilet)).setChecked(true);
        save();
        assertEquals(1, savedAndListed(BabyEvent.POTTYTRAINING).optInt("peeindex"));
    }

    @Test
    public void c23GeneralAuthorisationNeedsTextThenIsSent() {
        login();
        open(BabyEvent.GENERAL_AUTHORIZATION);
        assertTrue("empty: send disabled", !saveButton().isEnabled());
        typeInScreen("Grandma may feed her");
        save();
        assertEquals("Grandma may feed her", savedAndListed(BabyEvent.GENERAL_AUTHORIZATION).optString("content"));
    }

    @Test
    public void c36RollCallShowsItsClass() throws Exception {
        showPosted(BabyEvent.ROLLCALL, "{\"class\":{\"classname\":\"Rabbit class\"}}");
        app.waitFor("roll call dialog", () -> app.showsText("Rabbit class ( Pat )"));
    }

    @Test
    public void c20c21c22AuthorisationsCannotBeSentEmpty() {
        login();
        for (BabyEvent type : new BabyEvent[] {BabyEvent.MEDICINE_AUTHORIZATION, BabyEvent.MEDICINE_AUTHORIZATION_V2,
                BabyEvent.PICKUP_KIDS_AUTHORIZATION}) {
            open(type);
            assertTrue(type + ": nothing filled in, save disabled", !saveButton().isEnabled());
            top().getActivity().onBackPressed();
            app.settle();
        }
        assertTrue(app.server.eventsSnapshot(AMY).isEmpty());
    }

    @Test
    public void c21MedicineOfAnEarlierAuthorisationIsImported() throws Exception {
        app.server.putEvent("{\"babyid\":501,\"userid\":1,\"type\":41,\"event\":{\"explain\":[{\"name\":\"Old syrup\",\"ml\":5,\"unit\":\"ml\"}]}}");
        login();
        EventBaseFragment f = open(BabyEvent.MEDICINE_AUTHORIZATION_V2);
        app.waitFor("history looked up", () -> ((MedicineAuthorizationV2Fragment) f)._historyExists);
        app.click(R.id.btnAdd);
        app.clickMenuItem(1);
        app.waitForFragment(MedicineHistoryFragment.class);
        tapListRow("Old syrup");
        app.clickBarButton();
        app.waitFor("back to the form", () -> top() == f);
        tapListRow("Old syrup");
        app.waitForFragment(MedicineEditV2Fragment.class);
        assertEquals("Old syrup", app.<TextView>view(R.id.medicine_name).getText().toString());
    }

    @Test
    public void c26QuestionnaireIsAnsweredYes() throws Exception {
        long end = System.currentTimeMillis() / 1000 + 86400;
        int id = showPosted(BabyEvent.QUESTIONNAIRE, "{\"subtype\":\"yesorno\",\"questionnaire\":{\"subject\":\"Zoo trip?\","
                + "\"content\":\"Friday\",\"endtime\":{\"utc\":" + end + "}}}");
        assertTrue(top() instanceof SurveyFragment);
        tapListRow(app.string(R.string.event_survey_agree));
        app.waitFor("confirm", () -> app.showsText(app.string(R.string.event_survey_check_tips)));
        tapDialogOk();
        app.waitFor("vote stored", () -> storedById(id).optJSONObject("questionnaire").has("intention"));
        assertEquals(1, storedById(id).getJSONObject("questionnaire").getJSONObject("intention").optInt("agree"));
    }

    @Test
    public void c26CustomisedQuestionnaireIsVotedWithAChoice() throws Exception {
        long end = System.currentTimeMillis() / 1000 + 86400;
        int id = showPosted(BabyEvent.QUESTIONNAIRE, "{\"subtype\":\"customized\",\"questionnaire\":{\"subject\":\"Snack day\","
                + "\"content\":\"Pick one\",\"endtime\":{\"utc\":" + end + "},\"polloptions\":{\"type\":\"single\","
                + "\"items\":[{\"key\":\"a\",\"text\":\"Fruit\"},{\"key\":\"b\",\"text\":\"Cake\"}]}}}");
        assertTrue(top() instanceof SurveyFragment);
        tapListRow("Cake", android.widget.RadioButton.class);
        tapListRow(app.string(R.string.ok));
        app.waitFor("confirm", () -> app.showsText(app.string(R.string.event_survey_check_tips)));
        tapDialogOk();
        app.waitFor("vote stored", () -> storedById(id).optJSONObject("questionnaire").has("intention"));
        assertEquals("[\"b\"]", storedById(id).getJSONObject("questionnaire").getJSONObject("intention").optJSONArray("choices").toString());
    }

    @Test
    public void c26ActivitySignUpNeedsSomeoneThenIsSent() throws Exception {
        long end = System.currentTimeMillis() / 1000 + 86400;
        int id = showPosted(BabyEvent.QUESTIONNAIRE, "{\"subtype\":\"activity\",\"questionnaire\":{\"subject\":\"Picnic\","
                + "\"content\":\"Sunday\",\"endtime\":{\"utc\":" + end + "}}}");
        tapListRow(app.string(R.string.event_survey_join));
        app.waitFor("nobody refused", () -> app.showsText(app.string(R.string.event_survey_illegal_num)));
        tapDialogOk();
        tapListRow(app.string(R.string.event_survey_adult));
        app.waitFor("number dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.editText) != null);
        ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("2");
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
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
        app.click(R.id.sendReply);
        app.waitFor("read stored", () -> storedById(id).has("replyrelation"));
        assertEquals("mother", storedById(id).optString("replyrelation"));
    }

    @Test
    public void c30ReportIsLikedThenUnliked() throws Exception {
        showPosted(BabyEvent.REPORT, "{\"content\":\"Ate well\"}");
        app.click(R.id.tv_thumbs_up);
        app.waitFor("like stored", () -> app.server.records("comments").length() == 1);
        assertEquals("comment/like", app.server.records("comments").getJSONObject(0).optString("contenttype"));
        app.waitFor("like counted", () -> "1".equals(app.<TextView>view(R.id.tv_thumbs_up_count).getText().toString()));
        app.click(R.id.tv_thumbs_up);
        app.waitFor("like removed", () -> app.server.records("comments").length() == 0);
    }

    @Test
    public void c30ReportOpensAsPdf() throws Exception {
        showPosted(BabyEvent.REPORT, "{\"content\":\"Ate well\"}");
        app.activity.getImageButton().performClick();
        app.clickMenuItem(1);
        org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(app.activity);
        app.waitFor("pdf viewer", () -> screen.peekNextStartedActivity() != null);
        android.content.Intent view = screen.getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void c32ChargeIsShownUnpaidThenPaymentConfirmed() throws Exception {
        int id = showPosted(BabyEvent.CHARGE, "{\"charges\":[{\"name\":\"Tuition\",\"money\":120.5}]}");
        assertTrue(top() instanceof ChargeFragment);
        assertTrue(app.showsText("Unpaid"));
        top().getView().findViewById(R.id.tv_charge_status).performClick();
        app.waitForFragment(ChargeDetailFragment.class);
        app.fragment(ChargeDetailFragment.class).getView().<TextView>findViewById(R.id.detail).setText("paid in cash");
        save();
        app.waitFor("confirm", () -> app.showsText(app.string(R.string.event_charge_send_tips)));
        tapDialogOk();
        app.waitFor("payment stored", () -> storedById(id).optInt("stateindex") == 1);
        assertEquals("paid in cash", storedById(id).optString("note"));
    }

    @Test
    public void c32ConfirmedFeesAreExportedAsPdf() throws Exception {
        showPosted(BabyEvent.CHARGE, "{\"key\":\"2026-12\",\"stateindex\":2,\"charges\":[{\"name\":\"Tuition\",\"money\":120.5}]}");
        app.click(R.id.export_pdf);
        org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(app.activity);
        app.waitFor("pdf shared", () -> screen.peekNextStartedActivity() != null);
        android.content.Intent share = screen.getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        assertTrue(share.getStringExtra(android.content.Intent.EXTRA_SUBJECT).startsWith("Amy-"));
    }

    @Test
    public void c33ReminderIsShown() throws Exception {
        showPosted(BabyEvent.REMINDER, "{}");
        assertTrue(top() instanceof com.velvivex.itofoolibrary.event.IntimateReminderFragment);
    }

    @Test
    public void c34JoinInNamesTheKindergarten() throws Exception {
        showPosted(BabyEvent.JOININ, "{\"communityname\":\"Sunflower Kindergarten\"}");
        assertTrue(top() instanceof com.velvivex.guardiancare.ui.regular.JoinCommunityFragment);
        assertTrue(app.showsText("Sunflower Kindergarten"));
    }

    @Test
    public void c35VehicleRideOpens() throws Exception {
        // the teacher (user 3) keeps the ride of the seed's bus group
        showPosted(BabyEvent.VEHICLE, "{\"keeperid\":3,\"vehicle\":{\"id\":7,\"name\":\"Bus 7\"},\"group\":{\"groupid\":\"65f0a1b2c3d4e5f600000007\"}}");
        assertTrue(top() instanceof VehicleFragment);
        // no fix and no vehicle yet: its map opens on the school bus default place at zoom 15
        VehicleFragment ride = (VehicleFragment) top();
        app.waitFor("the ride's map", () -> ride.mGoogleMap != null);
        // the stand-in finds the bus running in its group: the app tracks it and keeps the map
        app.waitFor("the running bus", () -> com.velvivex.itofoolibrary.schoolbus.SchoolBus.getInstance().getRunningVehicle(7) != null);
        assertEquals("65f0a1b2c3d4e5f600000007", com.velvivex.itofoolibrary.schoolbus.SchoolBus.getInstance().getRunningVehicle(7).getJSONObject("group").getString("groupid"));
        app.settle();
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
        device.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        showPosted(BabyEvent.VEHICLE, "{\"keeperid\":1,\"vehicle\":{\"id\":7,\"name\":\"Bus 7\"},\"group\":{\"groupid\":\"65f0a1b2c3d4e5f600000007\"}}");
        VehicleFragment ride = (VehicleFragment) top();
        app.waitFor("the ride's location sharing", () -> com.velvivex.itofoolibrary.schoolbus.SchoolBus.getInstance().isGroupBackgroundLocationListening("65f0a1b2c3d4e5f600000007"));
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.05);
        fix.setLongitude(121.55);
        fix.setTime(System.currentTimeMillis());
        device.simulateLocation(fix);
        java.util.List<com.google.android.gms.maps.model.Marker> markers = com.velvivex.guardiancare.GoogleMapsStandIn.shadowOf(ride.mGoogleMap).getMarkers();
        app.waitFor("the bus marker", () -> markers.size() == 1);
        com.google.android.gms.maps.model.LatLng there = new com.google.android.gms.maps.model.LatLng(25.05, 121.55);
        assertEquals(there, markers.get(0).getPosition());
        assertEquals(there, ride.mGoogleMap.getCameraPosition().target);
    }

    @Test
    public void c31CustomFormOpens() throws Exception {
        showPosted(BabyEvent.USERDEFINE, "{\"template\":\"fieldtrip\",\"name\":\"Trip form\"}");
        assertTrue(top() instanceof com.velvivex.itofoolibrary.event.TableFragment);
        app.waitFor("template fetched", () ->
                com.velvivex.itofoolibrary.data.EventTemplate.sInstance.getTemplateDefineByName("fieldtrip") != null);
    }

    @Test
    public void c20MedicineAuthorisationIsSignedAndSent() throws Exception {
        login();
        EventBaseFragment f = open(BabyEvent.MEDICINE_AUTHORIZATION);
        f.getView().findViewById(R.id.btnAdd).performClick();
        app.waitForFragment(com.velvivex.itofoolibrary.event.MedicineEditFragment.class);
        app.type(R.id.medicine_name, "Syrup");
        app.type(R.id.checkUnitTimesPerDay, "3");
        save();
        app.waitFor("medicine listed", () -> top() == f);
        ((android.widget.CheckBox) app.view(R.id.signAuthorization)).setChecked(true);
        sign();
        save();
        JSONObject e = savedAndListed(BabyEvent.MEDICINE_AUTHORIZATION);
        assertTrue(e.toString().contains("Syrup"));
    }

    @Test
    public void c22PickupAuthorisationIsSignedAndSent() throws Exception {
        login();
        open(BabyEvent.PICKUP_KIDS_AUTHORIZATION);
        app.type(R.id.detail, "Aunt Mei, blue car");
        ((android.widget.CheckBox) app.view(R.id.checkBox_declare)).setChecked(true);
        sign();
        save();
        JSONObject e = savedAndListed(BabyEvent.PICKUP_KIDS_AUTHORIZATION);
        assertEquals(1, e.optInt("isdelegated"));
        assertTrue(e.optString("signaturephoto").startsWith("/media/"));
    }

    @Test
    public void c21MedicineAuthorisationV2IsSignedAndSent() throws Exception {
        login();
        EventBaseFragment f = open(BabyEvent.MEDICINE_AUTHORIZATION_V2);
        app.click(R.id.btnAdd);
        app.waitForFragment(MedicineEditV2Fragment.class);
        assertTrue("no name, no dose: save disabled", !saveButton().isEnabled());
        app.type(R.id.medicine_name, "Syrup");
        app.type(R.id.checkUnitTimesQuantity, "5");
        save();
        app.waitFor("medicine listed", () -> top() == f);
        ((android.widget.CheckBox) app.view(R.id.signAuthorization)).setChecked(true);
        sign();
        save();
        JSONObject e = savedAndListed(BabyEvent.MEDICINE_AUTHORIZATION_V2);
        assertEquals("Syrup", e.getJSONArray("explain").getJSONObject(0).optString("name"));
        assertTrue(e.optString("guardiansign").startsWith("/media/"));
    }
}
