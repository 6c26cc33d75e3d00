/*
 * Robolectric UI tests that drive the app through AppHarness from the child "Amy"'s profile into
 * the vaccine and health-exam tabs. setUp launches the app before each test, so every test walks
 * from the first screen again. Two tests save a new record with a photo from the album:
 * addPhotoFromAlbum runs the photo editor by hand and passes its result back. The saved photo's
 * address is then checked in the stored data and by reopening the record until its image loads.
 */
package com.velvivex.itofoolibrary.vaccine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.toolbox.ToolboxSteps;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.HealthExamHistory;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** E10-E11: vaccines and health exams from a child's profile. */
@RunWith(AppRunner.class)
public class VaccineJobsTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        // Launching before each test gives every test the same starting screen.
        app.launch();
    }

    @Test
    public void healthExamTabListsTheChildsCheckUps() {
        ToolboxSteps.openProfile(app, "Amy");
        app.click(R.id.vaccine);
        // After each click the test waits for the fragment it should show, so the next click
        // targets the new screen.
        app.waitForFragment(VaccineHealthTabsFragment.class);
        app.click(R.id.fl_healthexam);
        app.waitForFragment(HealthExamFragment.class);
        // Waits for one check-up entry to appear, then asserts that a second one is listed as
        // well.
        app.waitFor("the check-up", () -> app.showsText("Fluoride treatment"));
        assertTrue(app.showsText("Eyesight"));
    }

    /** Opens a child's health exams: profile, Vaccine, then the Health exams tab. */
    private void openHealthExams() {
        ToolboxSteps.openProfile(app, "Amy");
        app.click(R.id.vaccine);
        app.waitForFragment(VaccineHealthTabsFragment.class);
        app.click(R.id.fl_healthexam);
        app.waitForFragment(HealthExamFragment.class);
        // Waits for "Eyesight" because tappedExamOpensWithItsRecord taps that entry next.
        app.waitFor("the check-up", () -> app.showsText("Eyesight"));
    }

    /** E11: the tab's "+" opens the exam form; a saved exam (today from the date button, check-up and fluoride ticked, a photo from the album) is listed under today's date and reopens showing its stored photo. */
    @Test
    public void plusOpensTheExamFormAndTheSavedExamIsListed() throws Exception {
        openHealthExams();
        app.click(R.id.add);
        app.waitForFragment(HealthExamDetialFragment.class);
        View form = app.fragment(HealthExamDetialFragment.class).getView();
        ImageButton date = form.findViewById(R.id.edit);
        app.click(date); // the date button opens the date picker; its OK keeps today
        assertNotNull("the date button's picture", date.getDrawable());
        // The dialog's positive button keeps today's date, which the list wait below matches.
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Both items are tapped in turn, and each tap must leave the item both checked and showing
        // a check mark drawable.
        for (int item : new int[] {R.id.item_health_exam, R.id.item_fluoridize}) {
            CheckedTextView tick = form.findViewById(item);
            app.click(tick);
            assertTrue("a ticked item reads and shows ticked", tick.isChecked() && tick.getCheckMarkDrawable() != null);
        }
        addPhotoFromAlbum("exam.png");
        // The bar button saves the form.
        app.clickBarButton();
        // Today's date in the default locale's long format, the text the saved exam is expected
        // under.
        String today = DateFormat.getDateInstance(DateFormat.LONG).format(new Date());
        // Both must hold: the form has closed and the list shows today's date.
        app.waitFor("the saved exam in the list", () -> app.fragment(HealthExamDetialFragment.class) == null && app.showsText(today));
        // Scans every history list in HealthExamHistory for a record whose photo array holds
        // exactly one entry starting with /media/healthexam/, so the album photo was replaced by
        // its stored address.
        assertTrue("the uploaded photo's address in the slot of its placeholder", HealthExamHistory.sInstance.historyMap.values().stream().flatMap(List::stream)
                .map(h -> h.getRecord().optJSONArray("photo")).anyMatch(p -> p != null && p.length() == 1 && p.optString(0).startsWith("/media/healthexam/")));
        ListView list = AppHarness.firstViewOfType(ListView.class, app.fragment(HealthExamFragment.class).getView());
        // The entry's text is the two ticked items' labels joined by a full-width comma "，";
        // findText finds that view and getPositionForView gives its row to click.
        app.clickItem(list, list.getPositionForView(AppHarness.findText(list, app.string(R.string.health_exam_body) + "，" + app.string(R.string.health_exam_fluoridize))));
        app.waitForFragment(HealthExamDetialFragment.class);
        WebImageView photo = app.fragment(HealthExamDetialFragment.class).getView().findViewById(R.id.photo);
        // Passes only once the reopened form's WebImageView has finished loading the stored photo.
        app.waitFor("the reopened exam's photo, served by the stand-in", photo::isLoadingCompleted);
    }

    /** Adds a photo from the album with the form's add-photo button; the photo editor's Done hands it back to the form. */
    private void addPhotoFromAlbum(String name) throws Exception {
        app.click(R.id.imagebutton_addphoto);
        // Menu item 1 is the choice this helper uses to pick from the album.
        app.clickMenuItem(1);
        app.pickPhotoFromAlbum(app.activity, name);
        ShadowActivity screen = Shadows.shadowOf(app.activity);
        // Robolectric records activities started for result rather than running them, so the
        // editor's intent is taken from the shadow's queue.
        Intent editing = screen.getNextStartedActivityForResult().intent;
        // The editor is built by hand from that intent and run through its lifecycle with setup().
        BaseReflectActivity editor = Robolectric.buildActivity(BaseReflectActivity.class, editing).setup().get();
        app.settle();
        // Tapping Done in the editor sets its result code and intent.
        app.clickText(editor.getWindow().getDecorView(), app.string(R.string.done));
        // The editor's result is delivered back to the form's activity by hand, as the system
        // would do.
        screen.receiveResult(editing, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        app.settle();
    }

    /** E10: a vaccination saved with a photo from the album holds the stored photo's address (no placeholder) and reopens showing it. */
    @Test
    public void vaccineRecordSavedWithAPhotoReopensShowingIt() throws Exception {
        ToolboxSteps.openProfile(app, "Amy");
        app.click(R.id.vaccine);
        app.waitForFragment(VaccineHealthTabsFragment.class);
        app.waitFor("the schedule", () -> app.showsText("BCG"));
        app.clickTextContaining("BCG");
        app.waitForFragment(VaccineRecordFragment.class);
        addPhotoFromAlbum("vaccine.png");
        app.clickBarButton();
        // Both must hold: the record form has closed and the schedule shows BCG again.
        app.waitFor("the saved record's schedule", () -> app.fragment(VaccineRecordFragment.class) == null && app.showsText("BCG"));
        // The form's Save button must not remain visible on the schedule's bar.
        assertFalse("the form's Save left on the schedule's bar", app.activity.getTextButton() != null && app.activity.getTextButton().isShown());
        // The dose's tick is the R.id.checked view in the same row as the BCG text, reached
        // through that text's parent.
        CheckedTextView dose = ((View) app.viewWithTextContaining("BCG").getParent()).findViewById(R.id.checked);
        app.waitFor("the recorded dose ticked", dose::isChecked);
        // A positive intrinsic width means a visible tick mark was drawn, not just an empty
        // drawable.
        assertTrue("the recorded dose's tick mark", dose.getCheckMarkDrawable() != null && dose.getCheckMarkDrawable().getIntrinsicWidth() > 0);
        app.clickTextContaining("BCG");
        app.waitForFragment(VaccineRecordFragment.class);
        VaccineRecordFragment reopened = app.fragment(VaccineRecordFragment.class);
        // The photo array is read from the reopened fragment's record and must hold a single
        // /media/vaccine/ address.
        JSONArray photo = reopened.mRecord.getPhoto();
        assertTrue("the saved record's photos: " + photo, photo != null && photo.length() == 1 && photo.optString(0).startsWith("/media/vaccine/"));
        app.waitFor("the reopened record's photo, served by the stand-in", reopened.mWebImagePhoto::isLoadingCompleted);
    }

    /** E11: a tapped exam opens with its record. */
    @Test
    public void tappedExamOpensWithItsRecord() {
        openHealthExams();
        app.clickTextContaining("Eyesight");
        app.waitForFragment(HealthExamDetialFragment.class);
        // The detail text of the "other" item shows the tapped record's "Eyesight".
        assertEquals("Eyesight", ((TextView) app.view(R.id.item_other).findViewById(R.id.detail)).getText().toString());
    }

    /** Back on the Vaccines tab, the exams' buttons are gone and the child's title stays. */
    @Test
    public void vaccinesTabAfterTheExamsHasNoExamButtons() {
        openHealthExams();
        app.click(R.id.fl_vaccine);
        app.waitForFragment(VaccineSchedulesFragment.class);
        // Settling lets the tab switch finish before the exam tab's views are checked for.
        app.settle();
        // The exams' add button must no longer be in the activity's views.
        assertNull(app.activity.findViewById(R.id.add));
        assertTrue(((TextView) app.view(R.id.actionbar_title)).getText().toString().contains("Amy"));
    }

    @Test
    public void vaccineScheduleOfTheChosenProgram() {
        ToolboxSteps.openProfile(app, "Amy");
        app.click(R.id.vaccine);
        app.waitForFragment(VaccineHealthTabsFragment.class);
        app.waitFor("the schedule", () -> app.showsText("BCG"));
        // Besides BCG, the schedule must list the second Hepatitis B dose.
        assertTrue(app.showsText("Hepatitis B, dose 2"));
    }
}
