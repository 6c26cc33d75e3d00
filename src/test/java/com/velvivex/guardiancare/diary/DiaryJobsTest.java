/*
 * Drives the diary screens reached from the Toolbox tab from start to finish under Robolectric.
 * Each test launches the app through AppHarness, opens the diary list and writes diaries through
 * the editor that the floating "+" handle starts. Activities the app starts for a result do not
 * run by themselves: the helpers take the started Intent from the shadow activity, build the
 * target activity with Robolectric and hand any result back with receiveResult. What the app
 * uploads is checked through stored, which scans app.server's records by content. The readerIntent
 * field carries the reader's Intent from openReader to a test that later returns the reader's
 * result.
 */
package com.velvivex.guardiancare.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.EditDiaryActivity;
import com.velvivex.guardiancare.GoogleMapsStandIn;
import com.velvivex.guardiancare.MapActivity;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.ViewDiaryActivity;
import com.velvivex.guardiancare.toolbox.ToolboxSteps;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;


/** E4-E7: the diary from the Toolbox tab. */
@RunWith(AppRunner.class)
public class DiaryJobsTest {
    /**
     * Set again for every test by setUp, so nothing carries from one test to the next.
     */
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        // Launch must come before any helper, because they all read app.activity.
        app.launch();
    }

    /**
     * Every test starts here: it opens the Toolbox, taps the first text containing "Diary", and
     * waits until DiaryFragment is shown before letting pending work settle.
     */
    private void openDiary() {
        ToolboxSteps.openToolbox(app);
        app.clickTextContaining("Diary");
        app.waitForFragment(DiaryFragment.class);
        app.settle();
    }

    /** Taps the floating "+" handle (a click is a touch without a move). */
    private void tapFloatHandle() {
        View handle = app.view(R.id.menuHandle);
        app.touch(handle);
    }

    /** The editor the "+" handle opens, with this text typed. */
    private EditDiaryActivity openEditor(String content) {
        tapFloatHandle();
        // The handle starts the editor for a result, and Robolectric only records that start. The
        // Intent is taken from the shadow and checked to target EditDiaryActivity before the
        // activity is built from it.
        Intent started = Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(EditDiaryActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the editor through create, start and resume, so its views exist before the
        // text is typed.
        EditDiaryActivity edit = Robolectric.buildActivity(EditDiaryActivity.class, started).setup().get();
        app.settle();
        ((EditText) edit.findViewById(R.id.extractEditText)).setText(content);
        app.settle();
        return edit;
    }

    /** Taps Done; the diary is then in the diary list. */
    private void save(EditDiaryActivity edit, String content) {
        app.click(edit.getTextButton());
        // The editor must finish first; only then is the list checked, polling until the written
        // text appears in it.
        app.waitFor("the editor to close", edit::isFinishing);
        app.waitFor("the new diary in the list", () -> app.showsText(content));
    }

    /** Writes a diary through the editor the "+" handle opens; it is then in the diary list. */
    private void writeDiary(String content) {
        save(openEditor(content), content);
    }

    /** The network provider of this screen's LocationManager is on, with this current fix. */
    private static void networkFixAt(android.content.Context screen, double latitude, double longitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Both the enabled flag and the last location are set on the LocationManager of the given
        // context, so this must run for the screen that reads the location before that screen asks
        // for it.
        ShadowLocationManager locations = Shadows.shadowOf(screen.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    @Test
    public void aDiaryTakesAPhotoFromTheGalleryAndThePlace() throws Exception {
        openDiary();
        EditDiaryActivity edit = openEditor("Picnic in the park");
        app.click(edit.findViewById(R.id.imagebutton_addphoto));
        // Row 1 of the photo button's menu comes first; pickPhotoFromAlbum below then supplies the
        // picked image.
        app.clickMenuItem(1);
        // the gallery's part: the user picks a small image
        app.pickPhotoFromAlbum(edit, "picked.png");
        // the place: the network provider's current fix
        networkFixAt(edit, 48.25, 16.5);
        app.click(edit.findViewById(R.id.imageButton_loc));
        // Row 0 of the location button's menu reads the current network location, which is why
        // networkFixAt runs before this click.
        app.clickMenuItem(0);
        save(edit, "Picnic in the park");
        // The upload can land after the list already shows the diary. The test therefore polls
        // until the stored record exists and its files.photo array holds exactly one entry.
        app.waitFor("the photo on the server", () -> stored("diaries", "Picnic in the park") != null && stored("diaries", "Picnic in the park").optJSONObject("files").optJSONArray("photo").length() == 1);
        // Coordinates are compared within 1e-6, so the stored latitude 48.25 and longitude 16.5
        // must match the location set earlier.
        assertEquals(48.25, stored("diaries", "Picnic in the park").getDouble("latitude"), 1e-6);
        assertEquals(16.5, stored("diaries", "Picnic in the park").getDouble("longitude"), 1e-6);
    }

    @Test
    public void aDiaryPlaceIsPickedOnTheMap() throws Exception {
        openDiary();
        EditDiaryActivity edit = openEditor("Walk by the river");
        app.click(edit.findViewById(R.id.imageButton_loc));
        // Row 1 of the location menu starts MapActivity for a result; its Intent is taken from the
        // editor's shadow.
        app.clickMenuItem(1);
        ShadowActivity editor = Shadows.shadowOf(edit);
        Intent started = editor.getNextStartedActivityForResult().intent;
        ActivityController<MapActivity> mapScreen = Robolectric.buildActivity(MapActivity.class, started);
        // The location is set on the map screen's context before setup(), so it is already in
        // place when the screen is created and resumed.
        networkFixAt(mapScreen.get(), 48.25, 16.5);
        MapActivity map = mapScreen.setup().get();
        // GoogleMapsStandIn keeps the last map made. The test waits until that map holds exactly
        // one marker, which must sit at 48.25, 16.5 with the camera centred there.
        app.waitFor("the marker at the fix", () -> GoogleMapsStandIn.lastMap() != null
                && GoogleMapsStandIn.shadowOf(GoogleMapsStandIn.lastMap()).getMarkers().size() == 1);
        GoogleMap googleMap = GoogleMapsStandIn.lastMap();
        Marker marker = GoogleMapsStandIn.shadowOf(googleMap).getMarkers().get(0);
        assertEquals(new LatLng(48.25, 16.5), marker.getPosition());
        assertEquals(new LatLng(48.25, 16.5), googleMap.getCameraPosition().target);
        // The zoom of 15 is asserted exactly, with a delta of 0.
        assertEquals(15, googleMap.getCameraPosition().zoom, 0);
        assertTrue(marker.isDraggable() && marker.isInfoWindowShown());
        // the user drags the marker
        marker.setPosition(new LatLng(48.2, 16.4));
        // Moving the marker and then calling the drag-end listener by hand plays out a drag. The
        // listener is expected to retitle the marker with the new position to three decimals and
        // hemisphere letters: 48.2, 16.4 becomes "48.200° N,16.400° E".
        GoogleMapsStandIn.shadowOf(googleMap).getOnMarkerDragListener().onMarkerDragEnd(marker);
        assertEquals("48.200° N,16.400° E", marker.getTitle());
        app.click(map.getTextButton());
        assertTrue(map.isFinishing());
        // Robolectric does not deliver the map's result by itself. The result code and Intent are
        // passed to the editor together with the Intent that started the map, and only then is the
        // diary saved.
        editor.receiveResult(started, Shadows.shadowOf(map).getResultCode(), Shadows.shadowOf(map).getResultIntent());
        save(edit, "Walk by the river");
        app.waitFor("the diary on the server", () -> stored("diaries", "Walk by the river") != null);
        assertEquals(48.2, stored("diaries", "Walk by the river").getDouble("latitude"), 1e-6);
        assertEquals(16.4, stored("diaries", "Walk by the river").getDouble("longitude"), 1e-6);
    }

    /** The stored record of this kind ("diaries", "topics") with this content, or null. */
    private JSONObject stored(String kind, String content) {
        // Scans every record of the kind in order and returns the first whose content equals the
        // text, or null when none does; the tests read null as "not uploaded yet".
        JSONArray all = app.server.records(kind);
        for (int i = 0; i < all.length(); i++) {
            if (content.equals(all.optJSONObject(i).optString("content"))) return all.optJSONObject(i);
        }
        return null;
    }

    @Test
    public void writingADiaryListsItInTheDiary() {
        openDiary();
        // The check is writeDiary's own waits: the test fails if the editor never closes or the
        // text never shows in the list.
        writeDiary("Amy drew a cat");
    }

    /** A diary written offline and deleted from the list before its retry is never sent once the server is back. */
    @Test
    public void aDeletedUnsentDiaryIsNotUploadedLater() {
        openDiary();
        // The unreachable server makes the upload fail, so the diary stays local and the list
        // shows its unsent mark.
        System.setProperty("guardiancare.server", "http://127.0.0.1:1");   // the server is unreachable
        writeDiary("Mia lost a tooth");
        app.waitFor("the unsent mark", () -> app.view(R.id.imageView_local).isShown());
        app.longClickTextContaining("Mia lost a tooth");
        app.clickTextContaining("Delete");
        app.waitFor("the diary gone", () -> !app.showsText("Mia lost a tooth"));
        // The real server address is restored before another diary is written, so uploads can
        // succeed again from here on.
        System.setProperty("guardiancare.server", app.server.getBaseUrl());
        writeDiary("Ben found a shell");
        app.waitFor("the new diary on the server", () -> stored("diaries", "Ben found a shell") != null);
        // Once the new diary is stored, the upload path has run with the server reachable, and the
        // deleted diary must still be missing from the server's records.
        assertEquals(null, stored("diaries", "Mia lost a tooth"));
    }

    /**
     * Written by openReader. aDiaryIsSharedToAChildsQuestions reads it to hand the reader's result
     * back under the same Intent that started the reader.
     */
    private Intent readerIntent;

    /** Taps a diary of the list; the reader it starts shows its text. */
    private ViewDiaryActivity openReader(String content) {
        // the upload's answer re-keys the diary under its server id: the row is tapped after it
        app.waitFor("the diary on the server", () -> stored("diaries", content) != null);
        app.settle();
        app.clickTextContaining(content);
        readerIntent = Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(ViewDiaryActivity.class.getName(), readerIntent.getComponent().getClassName());
        ViewDiaryActivity view = Robolectric.buildActivity(ViewDiaryActivity.class, readerIntent).setup().get();
        app.settle();
        // The reader may fill in its text after setup, so the test polls the text of every visible
        // view in the whole window.
        app.waitFor("the diary's text", () -> texts(view.getWindow().getDecorView()).contains(content));
        return view;
    }

    @Test
    public void tappingADiaryOpensItForReading() {
        openDiary();
        writeDiary("Ben sang a song");
        openReader("Ben sang a song");
    }

    /** The diary list's search row opens the search field; a word shows only the diaries that hold it. */
    @Test
    public void searchRowFindsTheDiariesWithAWord() {
        openDiary();
        writeDiary("Amy drew a cat");
        writeDiary("Ben sang a song");
        app.click(R.id.layout_search);
        android.widget.SearchView search = app.view(R.id.searchView_title);
        // With submit set to false only the query text changes, so the list must filter on the
        // text change alone.
        search.setQuery("cat", false);
        app.waitFor("only the matching diary", () -> app.showsText("Amy drew a cat") && !app.showsText("Ben sang a song"));
    }

    @Test
    public void aDiaryIsSharedToAChildsQuestions() {
        openDiary();
        writeDiary("Tom built a tower");
        ViewDiaryActivity view = openReader("Tom built a tower");
        app.click(view.findViewById(R.id.imageButton_more));
        app.clickMenuItem(4);   // to a child's Q&A
        app.clickMenuItem(0);   // Amy
        app.waitFor("the reader to close", view::isFinishing);
        // The reader finishes, and its result Intent is passed back to the main activity with
        // RESULT_OK under readerIntent. After that ChatFragment must open and the diary must be
        // stored as a topic.
        Shadows.shadowOf(app.activity).receiveResult(readerIntent, Activity.RESULT_OK, Shadows.shadowOf(view).getResultIntent());
        app.waitForFragment(com.velvivex.itofoolibrary.chat.ChatFragment.class);
        app.waitFor("the diary as Amy's question", () -> stored("topics", "Tom built a tower") != null);
        // The topic's babyid must be 501, the child picked at menu row 0.
        assertEquals(501, stored("topics", "Tom built a tower").optInt("babyid"));
    }

    @Test
    public void aDiaryIsExportedAsAPdfForMail() throws Exception {
        // PdfDocument is a device renderer: PdfDocumentStandIn writes one blank page per page made
        openDiary();
        writeDiary("Lea planted beans");
        ViewDiaryActivity view = openReader("Lea planted beans");
        app.click(view.findViewById(R.id.imageButton_more));
        app.clickMenuItem(2);   // e-mail as PDF
        // The reader starts a chooser. The Intent wrapped in it under EXTRA_INTENT carries the PDF
        // type and, under EXTRA_STREAM, the file's Uri.
        Intent send = Shadows.shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String text;
        try (java.io.InputStream in = view.getContentResolver().openInputStream(pdf)) {
            // The bytes are read as US-ASCII so the PDF header and dictionary keys can be matched
            // as plain text.
            text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
        }
        // Checks the header version, a page count of one and the page size in the media box; on
        // failure the message is the whole file text.
        org.junit.Assert.assertTrue(text, text.startsWith("%PDF-1.4") && text.contains("/Count 1 ") && text.contains("/MediaBox [0 0 768 1024]"));
    }

    @Test
    public void photoWallOpensFromTheDiaryList() {
        openDiary();
        app.click(R.id.picture);
        app.waitForFragment(com.velvivex.guardiancare.picture.PhotoWallFragment.class);
    }

    /**
     * Collects the text of every visible TextView under v, depth first, one per line. A view that
     * is not VISIBLE returns "" for its whole subtree, so text under a hidden parent is never
     * reached.
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
