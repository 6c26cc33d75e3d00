package com.velvivex.itofoolibrary.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.regular.BabyEventListFragment;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.EditPhotoActivity;
import com.velvivex.itofoolibrary.EditVideoActivity;
import com.velvivex.itofoolibrary.VideoPlayerActivity;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.common.ZDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

/** Photos (JOBS.md G1): the timeline's photo entry, the gallery's pick, the photo editor, the upload. */
@RunWith(AppRunner.class)
public class PhotoJobsTest {
    private static final int AMY = 501;
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launchAndLoginAsParent();
        app.waitFor("children", () -> app.showsText("Amy"));
        app.settle();
    }

    private void openTimeline() {
        app.clickText("Amy");
        app.waitForFragment(BabyEventListFragment.class);
        for (int i = 0; i < 3; i++) app.settle();
    }

    /** Taps the timeline row showing this text (the list's item click). */
    private void tapRow(String text) {
        View v = AppHarness.findText(app.activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no row '" + text + "' on screen: " + app.texts());
        while (!(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        AbsListView list = (AbsListView) v.getParent();
        app.clickItem(list, list.getPositionForView(v));
        app.settle();
    }

    /** A photo event of Amy with this caption, stored as if posted a minute ago; opened from the timeline. */
    private ViewPhotoActivity openPhotoEvent(String caption) throws Exception {
        return openEvent(28, new JSONObject().put("content", caption).put("photo", new JSONArray().put("media/event/1/a.png")), "Photo " + caption);
    }

    /** An event of Amy of this type, stored as if posted a minute ago; its timeline row (this text) opens the viewer. */
    private ViewPhotoActivity openEvent(int type, JSONObject event, String row) throws Exception {
        app.server.putEvent(AMY, "parent@example.com", type, System.currentTimeMillis() / 1000 - 60, event);
        openTimeline();
        app.waitFor("row " + row, () -> app.showsText(row));
        tapRow(row);
        Intent view = Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
        ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, view).setup().get();
        app.settle();
        return viewer;
    }

    /** Small PNG files, as a gallery hands them out. */
    private Uri[] images(int n) throws Exception {
        Uri[] uris = new Uri[n];
        for (int i = 0; i < n; i++) {
            File f = new File(app.activity.getCacheDir(), "pick" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            uris[i] = Uri.fromFile(f);
        }
        return uris;
    }

    /** The timeline ring's entry (the add button's menu), then "Choose from album": the gallery intent started. */
    private Intent fromAlbum(int entry) {
        app.fragment(BabyEventListFragment.class).showAddEventMenu();
        app.settle();
        app.clickText(app.string(entry));
        AlertDialog menu = (AlertDialog) app.fragment(ZDialogFragment.MenuDialogFragment.class).getDialog();
        app.clickItem(menu.getListView(), 1);
        app.settle();
        return Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
    }

    /** The ring's Photo entry, "Choose from album", and the gallery's answer with these images. */
    private Intent pickFromGallery(Uri... picked) {
        openTimeline();
        Intent gallery = fromAlbum(R.string.main_entry_photo);
        ShadowActivity shadow = Shadows.shadowOf(app.activity);
        Intent result = new Intent().setData(picked[0]);
        ClipData clip = ClipData.newRawUri("photos", picked[0]);
        for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
        result.setClipData(clip);
        shadow.receiveResult(gallery, Activity.RESULT_OK, result);
        app.settle();
        ShadowActivity.IntentForResult editor = shadow.getNextStartedActivityForResult();
        assertNotNull("photo editor started", editor);
        assertEquals(EditPhotoActivity.class.getName(), editor.intent.getComponent().getClassName());
        return editor.intent;
    }

    private JSONObject photoEvent() {
        return stored(28);
    }

    private JSONObject stored(int type) {
        for (JSONObject e : app.server.eventsSnapshot(AMY)) if (e.optInt("type") == type) return e;
        return null;
    }

    /** G1: two photos from the gallery with a caption are posted as a PHOTO event with both files. */
    @Test
    public void photoEventIsPosted() throws Exception {
        Intent editor = pickFromGallery(images(2));
        EditPhotoActivity edit = Robolectric.buildActivity(EditPhotoActivity.class, editor).setup().get();
        app.settle();
        ((TextView) edit.findViewById(R.id.extractEditText_photo)).setText("At the park");
        app.clickText(edit.getWindow().getDecorView(), app.string(R.string.done));
        app.waitFor("PHOTO event stored", () -> photoEvent() != null);
        JSONObject event = photoEvent().getJSONObject("event");
        assertEquals("At the park", event.optString("content"));
        assertEquals(event.toString(), 2, event.getJSONArray("photo").length());
        app.waitFor("timeline row", () -> app.showsText("Photo At the park")); // the upload's answer is handled
    }

    /**
     * G3: the viewer shows the caption; share starts the chooser with the photo (a file the stand-in serves under
     * "/media/", which no earlier screen has loaded); a tap on the heart likes the photo (ADDCOMMENT comment/like);
     * the like/comment row opens the comment details.
     */
    @Test
    public void photoIsViewedAndLiked() throws Exception {
        ViewPhotoActivity viewer = openEvent(28, new JSONObject().put("content", "Slide").put("photo", new JSONArray().put("/media/user/3/logo.png")), "Photo Slide");
        assertTrue(AppHarness.findText(viewer.getWindow().getDecorView(), "Slide") != null);
        app.waitFor("photo shown", () -> AppHarness.firstViewOfType(com.velvivex.itofoolibrary.photoview.PhotoView.class, viewer.getWindow().getDecorView()).isLoadingCompleted());
        app.click(viewer.findViewById(R.id.sharePhoto));
        Intent chooser = Shadows.shadowOf(viewer).getNextStartedActivity();
        assertNotNull("share chooser started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("logo.png", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        app.click(viewer.findViewById(R.id.tv_thumbs_up));
        app.waitFor("like stored", () -> app.server.records("comments").length() == 1);
        assertEquals("comment/like", app.server.records("comments").getJSONObject(0).optString("contenttype"));
        app.waitFor("like count", () -> "1".contentEquals(((TextView) viewer.findViewById(R.id.tv_thumbs_up_count)).getText()));
        app.click(viewer.findViewById(R.id.ll_detail));
        app.waitFor("comment details", () -> viewer.findTopStackZFragment() instanceof PhotoCommentDetailFragment);
    }

    /** G3 comment: the kindergarten's report is answered three times (Reply: ADDCOMMENT text/plain); the comment detail shows every answer on screen. */
    @Test
    public void reportIsCommented() throws Exception {
        app.server.putEvent("{\"babyid\":501,\"userid\":3,\"type\":48,\"event\":{\"content\":\"Ate well\"}}");
        openTimeline();
        app.waitFor("report row", () -> app.showsText("Report"));
        tapRow("Report");
        String[] answers = {"Thank you", "See you soon", "Good night"};
        for (int i = 0; i < answers.length; i++) {
            int stored = i + 1;
            app.waitFor("reply entry", () -> app.showsText(app.string(R.string.reply)));
            app.clickText(app.string(R.string.reply));
            app.waitForFragment(PhotoCommentFragment.class);
            app.type(R.id.et_commemt, answers[i]);
            app.clickBarButton();
            app.waitFor("comment stored", () -> app.server.records("comments").length() == stored);
            JSONObject comment = app.server.records("comments").getJSONObject(i);
            assertEquals("text/plain", comment.optString("contenttype"));
            assertEquals(answers[i], comment.optString("content"));
            app.waitFor("back on the report", () -> app.fragment(PhotoCommentFragment.class) == null);
        }
        app.click(R.id.ll_detail);
        app.waitForFragment(PhotoCommentDetailFragment.class);
        app.waitFor("comment listed", () -> app.showsText("Thank you"));
        for (String answer : answers) app.click(app.viewWithTextContaining(answer)); // each comment's row is laid out and reachable on screen
    }


    /** G5: a web video (Cordova openWebVideo) plays in the full-screen player under its title. */
    @Test
    public void webVideoPlays() {
        String url = app.server.getBaseUrl() + "/media/video/1.mp4";
        VideoPlayerActivity.startVideoPlayerActivity(app.activity, url, "Concert");
        Intent play = Shadows.shadowOf(app.activity).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        app.settle();
        assertNotNull(AppHarness.findText(player.getWindow().getDecorView(), "Concert"));
        android.widget.VideoView video = AppHarness.firstViewOfType(android.widget.VideoView.class, player.getWindow().getDecorView());
        assertTrue("playing", video.isPlaying());
    }

    /** G5: leaving the player (its back button) while the video still loads, before it was prepared, stops the playback. */
    @Test
    public void leavingBeforeVideoIsPreparedStopsIt() {
        VideoPlayerActivity.startVideoPlayerActivity(app.activity, app.server.getBaseUrl() + "/media/video/1.mp4", "Concert");
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
                Shadows.shadowOf(app.activity).getNextStartedActivity()).setup();
        app.settle();
        View screen = player.get().getWindow().getDecorView();
        android.widget.VideoView video = AppHarness.firstViewOfType(android.widget.VideoView.class, screen);
        assertTrue("loading", video.isPlaying());
        app.click(AppHarness.firstViewOfType(StandardGSYVideoPlayer.class, screen).getBackButton());
        assertTrue("leaving", player.get().isFinishing());
        player.pause().stop().destroy();
        assertEquals("playback stopped", ShadowVideoView.STOP, Shadows.shadowOf(video).getCurrentVideoState());
    }

    /** G4: the viewer's "all photos" lists every photo of the child (QUERYBABYEVENT by range). */
    @Test
    public void allPhotosOfTheChildAreBrowsed() throws Exception {
        app.server.putEvent(AMY, "parent@example.com", 28, System.currentTimeMillis() / 1000 - 120,
                new JSONObject().put("content", "Swing").put("photo", new JSONArray().put("media/event/2/a.png").put("media/event/2/b.png")));
        ViewPhotoActivity viewer = openPhotoEvent("Slide");
        app.click(viewer.findViewById(R.id.allPhotos));
        Intent all = Shadows.shadowOf(viewer).getNextStartedActivity();
        BaseReflectActivity screen = Robolectric.buildActivity(BaseReflectActivity.class, all).setup().get();
        app.waitFor("photo grid", () -> {
            android.widget.GridView grid = AppHarness.firstViewOfType(android.widget.GridView.class, screen.getWindow().getDecorView());
            return grid != null && grid.getAdapter().getCount() == 3;
        });
    }

    /** G4: a pull on "all photos" while the server cannot be reached shows "refresh failed" and the refresh ends. */
    @Test
    public void failedPullOnAllPhotosEnds() throws Exception {
        ViewPhotoActivity viewer = openPhotoEvent("Slide");
        app.click(viewer.findViewById(R.id.allPhotos));
        BaseReflectActivity screen = Robolectric.buildActivity(BaseReflectActivity.class, Shadows.shadowOf(viewer).getNextStartedActivity()).setup().get();
        View root = screen.getWindow().getDecorView();
        PullToRefreshListView list = AppHarness.firstViewOfType(PullToRefreshListView.class, root);
        app.waitFor("pull enabled", () -> list.getMode() == PullToRefreshBase.Mode.BOTH);
        app.server.stop();
        AppHarness.pullDown(list);
        assertTrue("photos asked again", list.isRefreshing());
        app.waitFor("failure label", () -> AppHarness.findText(root, app.string(R.string.main_refresh_failed)) != null);
        app.waitFor("refresh ended", () -> !list.isRefreshing());
    }

    /** G1 edit: the viewer's Edit opens the editor with the event; Done stores the new caption (event/edit). */
    @Test
    public void photoEventIsEdited() throws Exception {
        ViewPhotoActivity viewer = openPhotoEvent("Slide");
        app.clickText(viewer.getWindow().getDecorView(), app.string(R.string.edit));
        Intent editor = Shadows.shadowOf(viewer).getNextStartedActivity();
        EditPhotoActivity edit = Robolectric.buildActivity(EditPhotoActivity.class, editor).setup().get();
        app.settle();
        ((TextView) edit.findViewById(R.id.extractEditText_photo)).setText("Big slide");
        app.clickText(edit.getWindow().getDecorView(), app.string(R.string.done));
        app.waitFor("edited caption", () -> "Big slide".equals(photoEvent().optJSONObject("event").optString("content")));
        assertEquals(1, photoEvent().getJSONObject("event").getJSONArray("photo").length());
        app.waitFor("timeline row", () -> app.showsText("Photo Big slide"));
    }

    /** G2 edit: a video event's Edit opens the video editor on its caption; Done stores the new caption with the same files (event/edit). */
    @Test
    public void videoEventIsEdited() throws Exception {
        ViewPhotoActivity viewer = openEvent(34, new JSONObject().put("content", "Dance").put("duration", 5)
                .put("photo", new JSONArray().put("media/event/1/v.jpg")).put("video", new JSONArray().put("media/event/1/v.mp4")), "Video Dance");
        app.clickText(viewer.getWindow().getDecorView(), app.string(R.string.edit));
        EditVideoActivity edit = Robolectric.buildActivity(EditVideoActivity.class, Shadows.shadowOf(viewer).getNextStartedActivity()).setup().get();
        app.settle();
        TextView caption = edit.findViewById(R.id.extractEditText_photo);
        assertEquals("Dance", caption.getText().toString());
        caption.setText("Ballet");
        app.clickText(edit.getWindow().getDecorView(), app.string(R.string.done));
        app.waitFor("edited caption", () -> "Ballet".equals(stored(34).optJSONObject("event").optString("content")));
        JSONObject event = stored(34).getJSONObject("event");
        assertEquals("media/event/1/v.mp4", event.getJSONArray("video").getString(0));
        assertEquals(5, event.getInt("duration"));
    }

    /** The ring's Video entry, "Choose from album", and the gallery's answer: a video file of this many seconds. */
    private void pickVideo(long seconds) throws Exception {
        File f = new File(app.activity.getCacheDir(), "clip" + seconds + ".mp4");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[64]);
        }
        Uri video = Uri.fromFile(f);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app.activity, video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        Intent gallery = fromAlbum(R.string.main_entry_video);
        ShadowActivity shadow = Shadows.shadowOf(app.activity);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(video));
        app.settle();
    }

    /**
     * G2: a picked video over 30 s is refused; a short one opens the editor, gets its thumbnail and goes to the code's own
     * compression (VideoCompressor, MediaController). The test plays the media decoder's part for the file (size, length,
     * one frame); the JVM has no media extractor or codecs, so compression fails and the editor says so with Done disabled
     * (the code has no path that posts the original).
     */
    @Test
    public void pickedVideoIsCheckedThenCompressed() throws Exception {
        openTimeline();
        pickVideo(31);
        assertEquals(app.string(R.string.video_too_long), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Shadows.shadowOf(app.activity).getNextStartedActivityForResult());
        DataSource file = DataSource.toDataSource(new File(app.activity.getCacheDir(), "clip5.mp4").getPath());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "16");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "16");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(file, 2_500_000, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        pickVideo(5);
        Intent editor = Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(EditVideoActivity.class.getName(), editor.getComponent().getClassName());
        EditVideoActivity edit = Robolectric.buildActivity(EditVideoActivity.class, editor).setup().get();
        app.waitFor("compression ended", () -> app.string(R.string.video_compress_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_compress).getVisibility());
        assertFalse(edit.getTextButton().isEnabled());
        assertEquals(null, stored(34));
    }

    /** A finger stroke across the signature pad. */
    private static void draw(View pad) {
        long t = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
    }

    /** G6: signing with a finger returns the PNG of the strokes; "pre-sign" opens the saved-signature settings, whose pad signs, saves and deletes it. */
    @Test
    public void signatureIsDrawnAndSaved() throws Exception {
        Intent start = new Intent(app.activity, SignatureActivity.class).putExtra(SignatureFragment.ARG_KEY_ENABLE_PRE_SIGN, true);
        SignatureActivity sign = Robolectric.buildActivity(SignatureActivity.class, start).setup().get();
        app.settle();
        draw(sign.findViewById(R.id.signatureView));
        app.clickText(sign.getWindow().getDecorView(), app.string(R.string.done));
        ShadowActivity signed = Shadows.shadowOf(sign);
        assertEquals(Activity.RESULT_OK, signed.getResultCode());
        Bundle result = signed.getResultIntent().getBundleExtra("args");
        Uri png = result.getParcelable("signature");
        assertNotNull(png);

        // the saved signature: "pre-sign" asks to open the signature settings
        sign = Robolectric.buildActivity(SignatureActivity.class, start).setup().get();
        app.settle();
        app.click(sign.findViewById(R.id.preSign));
        app.settle();
        AlertDialog ask = (AlertDialog) ((androidx.fragment.app.DialogFragment) sign.getSupportFragmentManager()
                .findFragmentByTag("tag_ask_pre_sign_alert")).getDialog();
        app.click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        app.settle();
        Intent settings = Shadows.shadowOf(sign).getNextStartedActivityForResult().intent;
        BaseReflectActivity settingsScreen = Robolectric.buildActivity(BaseReflectActivity.class, settings).setup().get();
        app.settle();
        app.click(settingsScreen.findViewById(R.id.signatureView));
        ShadowActivity shadow = Shadows.shadowOf(settingsScreen);
        Intent pad = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SignatureActivity.class.getName(), pad.getComponent().getClassName());

        // the pad signs again; its PNG shows on the settings screen, Done saves it (form auth/edituser)
        SignatureActivity padScreen = Robolectric.buildActivity(SignatureActivity.class, pad).setup().get();
        app.settle();
        draw(padScreen.findViewById(R.id.signatureView));
        app.clickText(padScreen.getWindow().getDecorView(), app.string(R.string.done));
        shadow.receiveResult(pad, Activity.RESULT_OK, Shadows.shadowOf(padScreen).getResultIntent());
        app.settle();
        app.clickText(settingsScreen.getWindow().getDecorView(), app.string(R.string.done));
        app.waitFor("signature stored", () -> !app.server.accountSnapshot("parent@example.com").optString("signature").isEmpty());
        BaseReflectActivity saved = settingsScreen;
        app.waitFor("result OK", () -> Shadows.shadowOf(saved).getResultCode() == Activity.RESULT_OK);

        // the saved signature is deleted from the settings screen (EDITUSER {signature:""})
        settingsScreen = Robolectric.buildActivity(BaseReflectActivity.class, settings).setup().get();
        app.settle();
        app.click(settingsScreen.findViewById(R.id.delete));
        app.settle();
        AlertDialog sure = (AlertDialog) ((androidx.fragment.app.DialogFragment) settingsScreen.getSupportFragmentManager()
                .findFragmentByTag("delete_alert")).getDialog();
        app.click(sure.getButton(AlertDialog.BUTTON_POSITIVE));
        app.waitFor("signature deleted", () -> app.server.accountSnapshot("parent@example.com").optString("signature").isEmpty());
    }

    /** More than 9 picked photos: the timeline warns before it opens the editor. */
    @Test
    public void photoCountIsLimitedToNine() throws Exception {
        pickFromGallery(images(10));
        assertEquals(app.string(R.string.max_photo_alert, 9), ShadowToast.getTextOfLatestToast());
    }
}
