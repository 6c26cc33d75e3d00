/*
 * Walks the parent's personal settings through the real screens: co-guardians and pick-up people,
 * per-child push, sharing and home-screen settings, option lists, ending a guardianship and
 * export. Navigation and input go through helpers inherited from SettingsJobsTestSupport (row,
 * longRow, tap, flip, dialogText, rows, list, toast). Each test goes from the settings list down
 * to one screen, acts there, then waits until Settings.state shows the change in the server's
 * state under one key. That state is read as a string, so the checks are substring matches on it.
 */
package com.velvivex.guardiancare.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.standin.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Settings tab, the personal part: co-guardians, per-child settings and option lists (F11-F17). */
@RunWith(AppRunner.class)
public class SettingsJobsTests extends SettingsJobsTestSupport {

    /**
     * The children state as one string; guardianships() and the guardian checks search it by
     * substring.
     */
    private String children() {
        return Settings.state(app.server, "children");
    }

    @Test
    public void f11CoGuardianIsAddedThenRemoved() {
        row("Pick-up people");
        app.waitForFragment(MinderTabsFragment.class);
        app.waitForFragment(GuardianSetting.class);
        row("Add a guardian");
        app.waitForFragment(NewGuardian.class);
        app.type(R.id.email, "newbie@example.com");
        tap("Maternal grandma"); // the sixth preset relation, "Mgm"
        app.click(app.activity.getTextButton());
        app.waitFor("the new guardian on the server", () -> children().contains("newbie@example.com"));
        // The exact JSON fragment fixes the key spelling "releation", the key order and the stored
        // code, so any change in how it is serialized fails this check.
        assertTrue(children(), children().contains("{\"username\":\"newbie@example.com\",\"releation\":\"Mgm\"}"));
        app.waitForFragment(GuardianSetting.class);
        // The list is awaited apart from the server, since it reloads after the form closes.
        app.waitFor("the new guardian listed", () -> rows().contains("newbie@example.com"));
        assertTrue(rows().toString(), rows().contains("Maternal grandma"));
        row("newbie@example.com");
        app.waitForFragment(NewGuardian.class);
        RadioGroup relation = app.view(R.id.relation_group);
        // Reopening the guardian shows that the stored code maps back to the mgm radio button.
        assertEquals("the stored relation shows checked", R.id.mgm, relation.getCheckedRadioButtonId());
        app.activity.onBackPressed();
        app.waitForFragment(GuardianSetting.class);
        longRow("newbie@example.com");
        tap("Delete");
        app.waitFor("the guardian gone from the server", () -> !children().contains("newbie@example.com"));
        app.waitFor("the guardian gone from the list", () -> !rows().contains("newbie@example.com"));
    }

    @Test
    public void f11NewGuardianNeedsAMailAddress() {
        row("Pick-up people");
        app.waitForFragment(GuardianSetting.class);
        row("Add a guardian");
        app.waitForFragment(NewGuardian.class);
        app.type(R.id.email, "not-an-address");
        // With an address typed but no relation, Done stays disabled, so a relation is needed
        // before the address is checked at all.
        assertFalse("Done waits for a relation", app.activity.getTextButton().isEnabled());
        tap("Maternal grandma");
        app.click(app.activity.getTextButton());
        // settle, not waitFor: the error is expected right away and no request should follow.
        app.settle();
        assertTrue(app.showsText(app.string(R.string.input_email_error)));
        // Nothing for the bad address reached the server.
        assertFalse(children().contains("not-an-address"));
    }

    @Test
    public void f12PickupPersonIsAdded() {
        row("Pick-up people");
        app.waitForFragment(MinderTabsFragment.class);
        app.click(R.id.fl_pickup);
        app.waitForFragment(com.velvivex.guardiancare.setting.minder.PickupSetting.class);
        row("Add a pick-up person");
        app.waitForFragment(com.velvivex.guardiancare.setting.minder.NewMinder.class);
        app.type(R.id.email, "newbie@example.com");
        app.type(R.id.relation_reminder, "Aunt");
        app.click(app.activity.getTextButton());
        // Pick-up people are kept under their own key, pickupRelations, not in the children state.
        app.waitFor("the minder on the server", () -> Settings.state(app.server, "pickupRelations").contains("newbie@example.com"));
        app.waitForFragment(com.velvivex.guardiancare.setting.minder.PickupSetting.class);
        app.waitFor("the minder listed by relation", () -> rows().contains("Aunt"));
    }

    @Test
    public void f13ChildPushSettingIsSentToTheServer() {
        row("Amy");
        app.waitForFragment(PersonalSetting.class);
        row("Notifications");
        app.waitForFragment(NotificationSetting.class);
        app.settle();
        flip(app.string(R.string.message_temp));
        // Only checks that 501 appears in the subscriptions state, not which way the switch went.
        app.waitFor("the subscription change", () -> Settings.state(app.server, "subscriptions").contains("501"));
    }

    @Test
    public void f14SharingWithTheKindergartenIsSent() {
        row("Amy");
        app.waitForFragment(PersonalSetting.class);
        row("Sharing");
        app.waitForFragment(SharedSettingFragment.class);
        app.settle();
        flip(app.string(R.string.message_temp));
        app.waitFor("the shared event types", () -> Settings.state(app.server, "shares").contains("501"));
    }

    @Test
    public void f15OptionIsAddedToTheDrinkList() {
        row("Other");
        app.waitForFragment(OtherSettings.class);
        assertTrue(rows().toString(), rows().contains("Supper"));
        row("Drinks");
        app.waitForFragment(OptionSetting.class);
        app.click(app.activity.getAddButton());
        app.settle();
        dialogText("Oat milk");
        tap("OK");
        app.waitFor("the option on the server", () -> Settings.state(app.server, "options").contains("Oat milk"));
        app.waitFor("the option listed", () -> rows().contains("Oat milk"));
    }

    @Test
    public void f16HiddenEventEntryIsSavedInTheProfile() {
        row("Amy");
        app.waitForFragment(PersonalSetting.class);
        row("Home screen");
        app.waitForFragment(InterfaceSettingFragment.class);
        row("Functions");
        app.waitForFragment(InterfaceEntryFragment.class);
        // The first text of the adapter's first row names the entry to flip, so the test does not
        // hang on one label.
        flip(texts(list().getAdapter().getView(0, null, list())).get(0));
        app.click(app.activity.getTextButton());
        app.waitFor("the hidden entry in the profile", () -> Settings.state(app.server, "profiles").contains("hideneventids"));
    }

    @Test
    public void f17EndingTheRelationshipNeedsThePassword() {
        row("Amy");
        app.waitForFragment(PersonalSetting.class);
        // The wrong password comes first and its checks must show nothing ended; the loop then
        // repeats with the right one and breaks before those checks.
        for (String password : new String[] {"wrong", "secret1"}) {
            terminate();
            tap("Yes");
            dialogText(password);
            tap("OK");
            if (password.equals("secret1")) break;
            assertEquals(app.string(R.string.setting_account_errpassword), toast());
            // Two guardianships before the end; a wrong password must leave both.
            assertEquals("still Amy's and Ben's guardian", 2, guardianships());
        }
        // Awaited, since the end is asynchronous; one left means only the chosen child's link was
        // removed.
        app.waitFor("Amy without this guardian", () -> guardianships() == 1);
    }

    @Test
    public void f18ExportWithoutRecordsSaysThereIsNothing() {
        row("Amy");
        app.waitForFragment(PersonalSetting.class);
        row("Export settings");
        app.waitForFragment(ExportSetting.class);
        app.click(app.activity.getTextButton());
        app.waitFor("the answer to the export", () -> app.showsText(app.string(R.string.export_no_data)));
    }

    private int guardianships() {
        // Counts occurrences of the parent's address: split with limit -1 keeps trailing empty
        // parts, so n occurrences always give n + 1 parts, even when one ends the string.
        return children().split("parent@example.com", -1).length - 1;
    }

    private void terminate() {
        android.widget.ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter to find the one with item_button; the
            // attached row from app.row is then clicked, since the fresh view is not on screen.
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.item_button) != null) {
                android.view.View button = app.row(list, i).findViewById(R.id.item_button);
                assertTrue("only the main guardian may end it", button.isEnabled());
                app.click(button);
                app.settle();
                return;
            }
        }
        // The failure lists the texts of every row.
        throw new AssertionError("no terminate button: " + rows());
    }
}
