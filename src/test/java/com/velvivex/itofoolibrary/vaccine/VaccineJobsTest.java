package com.velvivex.itofoolibrary.vaccine;

import static org.junit.Assert.assertTrue;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.toolbox.ToolboxSteps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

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

    @Test
    public void vaccineScheduleOfTheChosenProgram() {
        ToolboxSteps.openProfile(app, "Amy");
        app.click(R.id.vaccine);
        app.waitForFragment(VaccineHealthTabsFragment.class);
        app.waitFor("the schedule", () -> app.showsText("BCG"));
        assertTrue(app.showsText("Hepatitis B, dose 2"));
    }
}
