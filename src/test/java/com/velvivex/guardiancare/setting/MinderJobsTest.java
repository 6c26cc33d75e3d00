/*
 * Walks through adding a pick-up person from the Settings tab: the pick-up tab, the new-minder
 * form, an email and a relation, and then the selection of two children. Once Amy is selected,
 * only her row is expected to show the school-bus option; Ben's stays hidden. After Amy's bus
 * option is turned on and its dialog confirmed, the form is saved through the title-bar text
 * button. The server's pickupRelations state must then hold the new email, with exactly one entry
 * carrying vehicle true.
 */
package com.velvivex.guardiancare.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.setting.minder.NewMinder;
import com.velvivex.guardiancare.setting.minder.PickupSetting;
import com.velvivex.standin.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.velvivex.guardiancare.AppRunner;

/** F12: a new pick-up person may follow the school bus of a child the bus carries (the service's babyinvehicle). */
@RunWith(AppRunner.class)
public class MinderJobsTest extends SettingsJobsTestSupport {

    /** The shown row of the top-most list that holds this text, or null. */
    private View rowView(String text) {
        // Only the list's laid-out children are searched, so a row scrolled off screen is not
        // found here, unlike with rows() in the support class.
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private boolean busOption(String child) {
        // The row must be on screen. A missing row makes this throw rather than return false,
        // which is why callers first wait for both rows.
        return rowView(child).findViewById(R.id.ll_vehicle).getVisibility() == View.VISIBLE;
    }

    @Test
    public void f12PickupPersonFollowsTheSchoolBus() {
        row("Pick-up people");
        app.waitForFragment(MinderTabsFragment.class);
        app.click(R.id.fl_pickup);
        app.waitForFragment(PickupSetting.class);
        row("Add a pick-up person");
        app.waitForFragment(NewMinder.class);
        app.type(R.id.email, "newbie@example.com");
        app.type(R.id.relation_reminder, "Aunt");
        app.waitFor("the children", () -> rowView("Amy") != null && rowView("Ben") != null);
        app.click(rowView("Ben"));
        app.click(rowView("Amy"));
        app.waitFor("Amy's school-bus option", () -> busOption("Amy"));
        assertTrue("the bus does not carry Ben", !busOption("Ben"));
        app.click(rowView("Amy").findViewById(R.id.ll_vehicle));
        // Lets the dialog opened by the bus option appear before its positive button is clicked.
        app.settle();
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.click(app.activity.getTextButton());
        app.waitFor("the minder on the server", () -> Settings.state(app.server, "pickupRelations").contains("newbie@example.com"));
        String saved = Settings.state(app.server, "pickupRelations");
        // Counts the occurrences by splitting. For example, one match gives two pieces, and two
        // pieces minus one is one. The limit of -1 keeps trailing empty pieces, so a match at the
        // very end still counts.
        assertEquals(saved, 1, saved.split("\"vehicle\":true", -1).length - 1);
    }
}
