/*
 * Tests the rows of the Settings tab's main list against the app as a signed-in parent; the
 * inherited setup opens the tab before each test. Each test taps a row by its text, waits for the
 * fragment it opens and acts on it. It then checks the test server's stored state, the latest
 * toast, a stored preference or the intents the activity started. Server changes are awaited with
 * waitFor because answers arrive later, while settle runs pending UI work before a toast or view
 * is read.
 */
package com.velvivex.guardiancare.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.ui.setting.AccountFragment;
import com.velvivex.itofoolibrary.needhelp.DeviceInfoFragment;
import com.velvivex.itofoolibrary.needhelp.NeedHelpFragment;
import com.velvivex.itofoolibrary.setting.AudioPlaySetting;
import com.velvivex.itofoolibrary.sysnotification.SysNotificationListFragment;
import com.velvivex.itofoolibrary.sysnotification.SysNotificationViewFragment;
import com.velvivex.itofoolibrary.ui.setting.DisplaySettingFragment;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.standin.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Settings tab, rows of the main list: F2-F10 and F19 of JOBS.md. */
@RunWith(AppRunner.class)
public class SettingsJobsTest extends SettingsJobsTestSupport {

    @Test
    public void f1AvatarFromTheAlbumIsCroppedAndUploaded() throws Exception {
        android.widget.ListView list = list();
        // The first row is tapped by position, not by text, and must open the menu that offers
        // choosing from the album.
        app.clickItem(list, 0);
        app.settle();
        tap("Choose from album");
        org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(app.activity);
        // The album pick is the next activity started for a result. Answering it with a file Uri
        // of a real JPEG lets the app go on to start the crop screen.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        java.io.File photo = new java.io.File(app.activity.getCacheDir(), "album.jpg");
        jpeg(photo);
        screen.receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        app.settle();
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertNotNull("the crop screen starts", crop);
        // The crop output name comes from the fragment's crop parameters. A JPEG written under
        // that name in the crop cache directory is what the app finds when the crop screen returns
        // OK with an empty Intent.
        android.net.Uri output = app.fragment(SettingFragment.class).getCropParams().uri;
        jpeg(new java.io.File(com.velvivex.itofoolibrary.photocropper.CropHelper.getCacheDir(app.activity), output.getLastPathSegment()));
        screen.receiveResult(crop.intent, android.app.Activity.RESULT_OK, new android.content.Intent());
        // The upload counts as done once the server's logo for the account differs from the path
        // it starts with.
        app.waitFor("the new logo on the server", () -> !app.server.accountSnapshot("parent@example.com").optString("logo").equals("/media/user/1/logo.png"));
    }

    /**
     * Writes an 8 by 8 ARGB bitmap as a JPEG at quality 90, enough for image decoding to succeed;
     * try-with-resources closes the stream even if writing throws.
     */
    private static void jpeg(java.io.File file) throws java.io.IOException {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void f2AccountShowsTheSignedInAccount() {
        row("Account");
        app.waitForFragment(AccountFragment.class);
        assertTrue(app.texts().toString(), app.showsText("parent@example.com"));
        assertTrue(app.texts().toString(), app.showsText("2025-01-01"));
    }

    @Test
    public void f3ChangedPasswordIsTheOneTheServerKeeps() {
        row("Change password");
        app.waitForFragment(ChangePwd.class);
        assertEquals("no share button in Change password's title bar", 0, app.activity.getBarRightContainer().getChildCount());
        app.type(R.id.oldpwd, "secret1");
        app.type(R.id.newpwd, "better22");
        app.type(R.id.newpwdagain, "better22");
        app.click(R.id.ok);
        app.waitFor("the new password on the server",
                () -> "better22".equals(app.server.accountSnapshot("parent@example.com").optString("password")));
        app.settle();
        assertEquals(app.string(R.string.setting_chngpwd_ok), toast());
    }

    @Test
    public void f3ChangePasswordChecksItsFieldsBeforeSending() {
        row("Change password");
        app.waitForFragment(ChangePwd.class);
        assertFalse("OK waits for all three fields", app.view(R.id.ok).isEnabled());
        // Each case gives the old, new and repeated passwords and the toast expected: a too-short
        // new password, a repeat that differs, and a wrong old password. All three fields are
        // retyped each round, so no case depends on the one before.
        String[][] cases = {
                {"secret1", "abc", "abc", app.string(R.string.register_fail_pwd_lenwarning)},
                {"secret1", "better22", "better23", app.string(R.string.setting_chngpwd_notmatch)},
                {"wrong1", "better22", "better22", app.string(R.string.setting_account_errpassword)}};
        for (String[] c : cases) {
            app.type(R.id.oldpwd, c[0]);
            app.type(R.id.newpwd, c[1]);
            app.type(R.id.newpwdagain, c[2]);
            app.click(R.id.ok);
            assertEquals(c[3], toast());
        }
        app.settle();
        // No rejected attempt may change the server: the stored password is still the original.
        assertEquals("secret1", app.server.accountSnapshot("parent@example.com").optString("password"));
    }

    @Test
    public void f4DisplayTextSizeIsKeptAndShown() {
        row("Display");
        app.waitForFragment(DisplaySettingFragment.class);
        tap(app.string(com.velvivex.itofoolibrary.R.string.setting_display_edittext_system));
        tap(app.string(com.velvivex.itofoolibrary.R.string.setting_display_edittext_large));
        // Choosing the large size must be stored as text-size mode 3.
        assertEquals(3, TextUtility.loadTextSizeMode());
        assertTrue(app.showsText(app.string(com.velvivex.itofoolibrary.R.string.setting_display_edittext_large)));
        app.activity.onBackPressed();
        app.waitForFragment(SettingFragment.class);
        row("Change password");
        app.waitForFragment(ChangePwd.class);
        // The size must carry over to other screens. The old-password field is expected at 22
        // scaled pixels; with a scaledDensity of 2 that is 44 pixels, within half a pixel.
        float large = 22 * app.activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(large, ((android.widget.TextView) app.view(R.id.oldpwd)).getTextSize(), 0.5f);
    }

    @Test
    public void f5SystemNotificationIsListedReadAndMarkedRead() {
        app.waitFor("the row's unread mark", () -> badge("System notifications").isShown());
        // A shown view can still have zero height, so the height is checked as well.
        assertTrue("the row's unread mark has height", badge("System notifications").getHeight() > 0);
        row("System notifications");
        app.waitForFragment(SysNotificationListFragment.class);
        app.waitFor("the notice's unread mark", () -> badge("Welcome").isShown());
        assertTrue("the notice's unread mark has height", badge("Welcome").getHeight() > 0);
        row("Welcome");
        app.waitForFragment(SysNotificationViewFragment.class);
        app.waitFor("the notice's text", () -> app.showsText("Welcome to GuardianCare."));
        // Opening the notice must record it on the server: readNotifications holds the list [1]
        // under the parent's email.
        String read = Settings.state(app.server, "readNotifications");
        assertTrue(read, read.contains("\"parent@example.com\":[1]"));
        app.activity.onBackPressed();
        app.waitForFragment(SysNotificationListFragment.class);
        // Back on the list, the reloaded row must no longer show its mark.
        assertFalse("a read notice shows no unread mark", badge("Welcome").isShown());
    }

    /** The unread mark of the shown row with this text in the top-most list, once that row is shown. */
    private android.view.View badge(String text) {
        // A one-element array lets the lambda keep the title it finds; waitFor repeats the search
        // until that row is shown.
        android.view.View[] title = {null};
        app.waitFor("a shown row '" + text + "'", () -> (title[0] = AppHarness.findText(list(), text)) != null);
        // The badge is looked up in the title's parent, so it must share a row layout with the
        // title.
        return ((android.view.View) title[0].getParent()).findViewById(R.id.badgeView);
    }

    @Test
    public void f6CheckForUpdateAsksTheServer() {
        row("Check for updates");
        // Runs the update check's pending work so its toast can be read; the toast must say no new
        // version exists.
        app.settle();
        assertEquals(app.string(R.string.new_version_not_tip), toast());
    }

    @Test
    public void f7ClearCacheAsksThenClears() {
        row("Clear cache");
        // Clear cache only asks first; the finished message must appear after OK.
        assertTrue(app.showsText(app.string(R.string.setting_cache_clear_alert)));
        tap("OK");
        app.waitFor("the cache cleared", () -> app.showsText(app.string(R.string.setting_cache_clear_finish)));
    }

    @Test
    public void f8SoundsSwitchTurnsSoundsOff() {
        // Sounds start switched on, and flipping the switch turns the stored setting off at once.
        assertTrue(AudioPlaySetting.isSoundPlay());
        flip("Sounds");
        assertFalse(AudioPlaySetting.isSoundPlay());
    }

    @Test
    public void f9NewMessageSwitchCancelsTheSubscription() {
        flip("New message");
        // Turning off new messages must reach the server as a subscription marked not subscribed.
        app.waitFor("the cancelled subscription", () -> Settings.state(app.server, "subscriptions").contains("\"subscribed\":false"));
    }

    @Test
    public void f10HelpShowsContactsAndDeviceInfo() {
        row("Help");
        app.waitForFragment(NeedHelpFragment.class);
        // rows() builds every adapter row, so a contact off screen is still checked.
        assertTrue(rows().toString(), rows().contains("support@example.com"));
        org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(app.activity);
        // Each social row starts a view activity whose data string must be its configured link.
        // The Website row instead starts the web-view activity, with the link under "url" in its
        // argument bundle.
        row("Facebook");
        assertEquals("https://www.example.com/guardiancare/facebook", screen.getNextStartedActivity().getDataString());
        row("YouTube");
        assertEquals("https://www.example.com/guardiancare/youtube", screen.getNextStartedActivity().getDataString());
        row("Website");
        android.os.Bundle web = screen.getNextStartedActivity().getBundleExtra(com.velvivex.itofoolibrary.WebViewActivity.EXTRA_ARGS);
        assertEquals("https://www.example.com/guardiancare", web.getString("url"));
        // The title-bar image button of the help screen opens device info, which must mention
        // Android.
        app.click(app.activity.getImageButton());
        app.waitForFragment(DeviceInfoFragment.class);
        assertTrue(app.texts().toString(), app.showsText("Android"));
    }

    @Test
    public void f19ShareAppOpensFromTheActionBar() {
        // the tab's title-bar button is set up once the Settings tab is shown again
        app.waitFor("share screen", () -> {
            if (app.fragment(ShareAppFragment.class) == null && app.activity.getImageButton() != null
                    && app.activity.getImageButton().isShown()) {
                app.click(app.activity.getImageButton());
            }
            return app.fragment(ShareAppFragment.class) != null;
        });
        app.waitForFragment(ShareAppFragment.class);
    }
}
