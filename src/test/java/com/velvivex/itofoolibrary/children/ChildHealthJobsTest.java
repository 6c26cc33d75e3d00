/*
 * Tests two jobs on a child's profile, each opened through ToolboxSteps.openProfile, which also
 * signs in. The first test taps a tooth area and confirms the date picker. It then checks that
 * ToothGrowth holds a record for child 501 and that tooth, dated today. The second test ticks a
 * milestone and saves it with the bar button, then checks the stored development record.
 */
package com.velvivex.itofoolibrary.children;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.toolbox.ToolboxSteps;
import com.velvivex.itofoolibrary.data.DevelopmentProcess;
import com.velvivex.itofoolibrary.data.ToothGrowth;
import com.velvivex.itofoolibrary.toolbox.toothgrowth.ToothGrowthFragment;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** E12-E13: tooth growth and development milestones from a child's profile. */
@RunWith(AppRunner.class)
public class ChildHealthJobsTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        // Only launches here; each test signs in through openProfile.
        app.launch();
    }

    @Test
    public void tappingAToothRecordsThePickedDate() {
        ToolboxSteps.openProfile(app, "Amy");
        app.click(R.id.tooth_growth);
        app.waitForFragment(ToothGrowthFragment.class);
        // Waiting for tooth 1's date means the chart's areas are bound before their views are
        // read.
        app.waitFor("tooth 1's date", () -> app.showsText("January 1, 2022"));
        View tooth = app.view(R.id.text_area2);
        // The area's tag holds the tooth id as an Integer.
        int toothId = (int) tooth.getTag();
        // the tapped area is the one showing the tooth's number
        assertEquals(String.valueOf(toothId), ((android.widget.TextView) tooth.findViewById(R.id.id2)).getText().toString());
        // No record before the tap, so the record found after the tap comes from it.
        assertNull(ToothGrowth.getInstance().getToothGrowthRecord(501, toothId));
        app.click(tooth);
        app.settle();
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);   // the picker starts at today
        app.waitFor("the recorded tooth", () -> ToothGrowth.getInstance().getToothGrowthRecord(501, toothId) != null);
        // Only the day of the year is compared, because the picker is confirmed at its starting
        // date.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR),
                ToothGrowth.getInstance().getToothGrowthRecord(501, toothId).getDate().get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void tickingAMilestoneAndSavingKeepsIt() {
        ToolboxSteps.openProfile(app, "Amy");
        app.click(R.id.development);
        app.waitForFragment(DevelopmentProcessFragment.class);
        app.waitFor("the milestones", () -> app.showsText("Walks alone"));
        app.clickTextContaining("Walks alone");
        app.clickBarButton();
        // Waits until a development record exists under id 81.
        app.waitFor("the saved tick", () -> DevelopmentProcess.INSTANCE.getDevelopmentRecord(81) != null);
        // 1 is the ticked state the save must store.
        assertEquals(Integer.valueOf(1), DevelopmentProcess.INSTANCE.getDevelopmentRecord(81).getRecord().getIscheck());
        // The milestone list stays on screen after saving.
        assertTrue(app.showsText("Says two-word sentences"));
    }
}
