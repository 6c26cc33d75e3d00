/*
 * Drives the app as a signed-in parent. It adds a child named Cleo whose birth date is picked
 * exactly one year before today, puts one event for her on the test server dated a minute ago, and
 * then opens her timeline. The test passes once that timeline shows both the event's "Drinks" row
 * and the full-year reminder formatted with 1. So the reminder has to come from the saved birth
 * date compared with today's date.
 */
package com.velvivex.guardiancare.regular;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.BabyGridFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** B3: a child's monthly birthday milestone shows as a reminder row in its timeline. */
@RunWith(AppRunner.class)
public class TimelineReminderTest {

    /** A child born exactly one year ago is added through the form; its timeline of today shows the first-birthday reminder. */
    @Test
    public void firstBirthdayShowsAsAReminderInTheTimeline() throws Exception {
        AppHarness app = AppHarness.current();
        app.launchAndLoginAsParent();
        app.waitForFragment(BabyGridFragment.class);
        app.waitFor("children", () -> app.showsText("Amy"));
        app.click(app.activity.getAddButton());
        app.waitForFragment(NewBabyFragment.class);
        app.clickTextContaining(app.string(R.string.event_babyfile_birth));
        // The birth-date field opens a DialogFragment tagged "datePicker"; its dialog is cast to
        // DatePickerDialog so the date can be set directly rather than through the picker's own
        // controls.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) app.activity.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        GregorianCalendar born = new GregorianCalendar();
        // Going back one year keeps the month and day, so the child turns one today.
        born.add(Calendar.YEAR, -1);
        picker.updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
        app.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // Runs the work queued on the main looper by the OK click, so the chosen date is in the
        // form before it is saved.
        ShadowLooper.idleMainLooper();
        RegularJobsTest.nameAndSave(app, "Cleo");
        JSONArray children = app.server.records("children");
        // The child just saved is taken to be the last record the server lists.
        int cleo = children.getJSONObject(children.length() - 1).getInt("babyid");
        // Dating the event sixty seconds in the past places it in today's timeline.
        app.server.putEvent(cleo, "parent@example.com", 5, System.currentTimeMillis() / 1000 - 60, new JSONObject());
        RegularJobsTest.openTimeline(app, "Cleo");
        app.waitFor("today's drink and the birthday reminder", () -> app.showsText("Drinks")
                && app.showsText(app.string(R.string.event_reminder_full_year, 1)));
    }
}
