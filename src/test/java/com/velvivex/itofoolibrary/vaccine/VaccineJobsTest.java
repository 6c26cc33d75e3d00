package com.velvivex.itofoolibrary.vaccine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.toolbox.ToolboxSteps;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.data.HealthExamHistory;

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
        app.launch();
    }

    @Test
    public void healthExamTabListsTheChildsCheckUps() {
        ToolboxSteps.openProfile(app, "Amy");
        app.click(R.id.vaccine);
        app.waitForFragment(VaccineHealthTabsFragment.class);
        app.click(R.id.fl_healthexam);
        app.waitForFragment(HealthExamFragment.class);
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
        app.waitFor("the check-up", () -> app.showsText("Eyesight"));
    }

    /** E11: the tab's "+" opens the exam form; a saved exam (today's fluoride treatment, a photo from the album) is listed under today's date. */
    @Test
    public void plusOpensTheExamFormAndTheSavedExamIsListed() throws Exception {
        openHealthExams();
        app.click(R.id.add);
        app.waitForFragment(HealthExamDetialFragment.class);
        app.click(R.id.item_fluoridize);
        app.click(R.id.imagebutton_addphoto);
        app.clickMenuItem(1);
        app.pickPhotoFromAlbum(app.activity, "exam.png");
        ShadowActivity screen = Shadows.shadowOf(app.activity);
        // the picked photo opens in the photo editor; its Done hands the photos back to the form
        Intent editing = screen.getNextStartedActivityForResult().intent;
        BaseReflectActivity editor = Robolectric.buildActivity(BaseReflectActivity.class, editing).setup().get();
        app.settle();
        app.clickText(editor.getWindow().getDecorView(), app.string(R.string.done));
        screen.receiveResult(editing, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        app.settle();
        app.clickBarButton();
        String today = DateFormat.getDateInstance(DateFormat.LONG).format(new Date());
        app.waitFor("the saved exam in the list", () -> app.fragment(HealthExamDetialFragment.class) == null && app.showsText(today));
        assertTrue("the photo uploaded with the exam", HealthExamHistory.sInstance.historyMap.values().stream().flatMap(List::stream)
                .anyMatch(h -> String.valueOf(h.getRecord().optJSONArray("photo")).replace("\\/", "/").contains("/media/healthexam/")));
    }

    /** E11: a tapped exam opens with its record. */
    @Test
    public void tappedExamOpensWithItsRecord() {
        openHealthExams();
        app.clickTextContaining("Eyesight");
        app.waitForFragment(HealthExamDetialFragment.class);
        assertEquals("Eyesight", ((TextView) app.view(R.id.item_other).findViewById(R.id.detail)).getText().toString());
    }

    /** Back on the Vaccines tab, the exams' buttons are gone and the child's title stays. */
    @Test
    public void vaccinesTabAfterTheExamsHasNoExamButtons() {
        openHealthExams();
        app.click(R.id.fl_vaccine);
        app.waitForFragment(VaccineSchedulesFragment.class);
        app.settle();
        assertNull(app.activity.findViewById(R.id.add));
        assertTrue(((TextView) app.view(R.id.actionbar_title)).getText().toString().contains("Amy"));
    }

    @Test
    public void vaccineScheduleOfTheChosenProgram() {
        ToolboxSteps.openProfile(app, "Amy");
        app.click(R.id.vaccine);
        app.waitForFragment(VaccineHealthTabsFragment.class);
        app.waitFor("the schedule", () -> app.showsText("BCG"));
        assertTrue(app.showsText("Hepatitis B, dose 2"));
    }
}
