/*
 * Robolectric tests for password reset by SMS, logging out, account cancellation and the alerts
 * the app raises when its session fails. Each test starts on the login page. Most tests sign in,
 * reach their screen through the settings tab, dialogs or notifications, then check the UI
 * together with the server's records. Helpers search the window's shown views for the settings
 * list and for a row by its title, and search showing dialogs for a view by id. The SMS test
 * switches the saved region to CN and restores it in a finally block, because the region persists.
 */
package com.velvivex.guardiancare.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gcm.GCMRegistrar;
import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.guardiancare.setting.SettingFragment;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.ui.setting.AccountCancelFragment;
import com.velvivex.itofoolibrary.ui.setting.AccountFragment;
import com.velvivex.itofoolibrary.ui.setting.AccountSecurityFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A6 reset by SMS, A7 log out, A8 account cancellation, A9 session alerts. */
@RunWith(AppRunner.class)
public class SessionJobsTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launch();
        app.waitForFragment(LoginFragment.class);
    }

    @Test
    public void a6ResettingByMobileWithTheSmsCodeSetsTheNewPassword() {
        String region = Network.getInstance().getCountry();
        Network.getInstance().saveRegion(Network.DOMAIN_REGION_CN, null);
        try {
            app.launch();
            app.waitForFragment(LoginFragment.class);
            // A phone number as username, under the CN region, sends the reset page down the SMS
            // path instead of mail.
            app.type(R.id.username, "13800000001");
            app.click(R.id.resetPassword);
            app.waitForFragment(ResetPasswordFragment.class);
            app.click(R.id.commit);
            // Confirming the dialog sends the code, and only then does the verify page open.
            app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            app.waitForFragment(ResetVerifyFragment.class);
            app.waitFor("SMS code sent", () -> app.showsText(app.string(R.string.success_get_code)));
            app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            Fragment verify = app.fragment(ResetVerifyFragment.class);
            type(verify, R.id.verifyCode, app.server.smsCodeFor("13800000001"));
            app.clickBarButton();
            app.waitForFragment(ResetMobilePasswordFragment.class);
            Fragment reset = app.fragment(ResetMobilePasswordFragment.class);
            type(reset, R.id.password, "fresh99");
            type(reset, R.id.passwordConfirm, "fresh99");
            app.clickBarButton();
            // The server stores the new password on the account the number belongs to, which is
            // read here under its mail address.
            app.waitFor("new password stored", () -> "fresh99".equals(app.server.accountSnapshot("parent@example.com").optString("password")));
            // The success dialog is found by the id of its button inside any showing dialog;
            // tapping that button leads to the tabs.
            app.waitFor("reset success dialog", () -> dialogView(R.id.btn_score) != null);
            app.click(dialogView(R.id.btn_score));
            app.waitForFragment(TabsFragment.class);
        } finally {
            app.settle(); // the sign-in's own saving first: the saved region outlives the test
            Network.getInstance().saveRegion(region, null);
        }
    }

    @Test
    public void a7LoggingOutUnregistersThePushDeviceAndReturnsToLogin() {
        // Setting a registration id first gives the app a push device to register for this
        // account.
        GCMRegistrar.setRegistrationId(RuntimeEnvironment.getApplication(), "token-a7");
        app.login("parent@example.com", "secret1");
        app.controller.pause().resume(); // the app registers its push device when it comes back
        // Index 1 of sessionsAndDevices is the device count; waiting for exactly one proves the
        // registration reached the server before logging out.
        app.waitFor("push device registered", () -> app.server.sessionsAndDevices("parent@example.com")[1] == 1);
        openSettingsRow(R.string.setting_logout);
        app.waitForFragment(LoginFragment.class);
        // the unregistering is asked for; the logout that follows at once cancels requests still queued
        assertFalse(GCMRegistrar.isRegisteredOnServer(RuntimeEnvironment.getApplication()));
        // Besides showing the login page, the network layer must have dropped its signed-in state.
        assertFalse(Network.getInstance().isLoginOK());
    }

    @Test
    public void a8CancellingTheAccountBansItAndLogsOut() {
        app.login("parent@example.com", "secret1");
        app.openTab(TabsFragment.TAB_INDEX_SETTING, SettingFragment.class);
        // the account page shows the user's details, which the settings page asks the server for
        app.waitFor("the user's details", () -> UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId()) != null);
        openSettingsRow(R.string.setting_account);
        app.waitForFragment(AccountFragment.class);
        assertTrue(app.showsText("parent@example.com"));
        // The bar's image button on the account page opens account security.
        app.click(app.activity.getImageButton());
        app.waitForFragment(AccountSecurityFragment.class);
        // Settling before and after the tap lets the security page finish its work and the
        // password dialog show, so its edit field can be found.
        app.settle();
        app.click(R.id.ll_account_cancel);
        app.settle();
        ((EditText) dialogView(R.id.text_edit)).setText("secret1");
        // The typed password is confirmed here, before the cancel page opens.
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitForFragment(AccountCancelFragment.class);
        app.click(R.id.btn_account_cancel);
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitForFragment(LoginFragment.class);
        // The account is marked banned rather than removed, so its snapshot still exists.
        assertTrue(app.server.accountSnapshot("parent@example.com").optBoolean("banned"));
        app.login("parent@example.com", "secret1", false);
        // Signing in again with the same password fails with an alert that names the closed
        // account.
        app.waitFor("closed account alert", () -> app.showsText("parent@example.com was closed"));
    }

    @Test
    public void a9AnExpiredSessionReturnsToLogin() {
        app.login("parent@example.com", "secret1");
        // The server now treats the saved session as expired, so the relaunch must end on the
        // login page instead of the tabs.
        app.server.expireSessions("parent@example.com");
        app.launch(); // the app comes back later with its saved session
        app.waitForFragment(LoginFragment.class);
        assertFalse(Network.getInstance().isLoginOK());
    }

    @Test
    public void a9AnUnknownSessionShowsTheAuthenticationAlert() {
        app.login("parent@example.com", "secret1");
        // Forgetting sessions, unlike expiring them, leaves the server not knowing the session at
        // all, which brings up the authentication alert.
        app.server.forgetSessions();
        app.launch();
        app.waitFor("authentication alert", () -> app.showsText(app.string(R.string.main_rule_changed)));
    }

    @Test
    public void a9AnOutdatedProtocolIsReported() {
        // Requiring protocol "99" makes the server refuse the app's protocol at login, so the
        // login fails with the protocol alert.
        app.server.requireProtocol("99");
        app.login("parent@example.com", "secret1", false);
        app.waitFor("protocol alert", () -> app.showsText(app.string(R.string.main_protocol_version)));
        assertFalse(Network.getInstance().isLoginOK());
    }

    @Test
    public void a9SessionStatusAlertsNameTheReason() {
        app.login("parent@example.com", "secret1");
        // Status notifications go straight to the activity: 1 gives the expired message and 2 the
        // identity-changed one. The first alert is dismissed before the second arrives.
        app.activity.onNotification(Network.kToddlerSessionStatus, 1);
        app.settle();
        assertTrue(app.showsText(app.string(R.string.session_status_expired)));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.activity.onNotification(Network.kToddlerSessionStatus, 2);
        app.settle();
        assertTrue(app.showsText(app.string(R.string.session_status_identify_changed)));
    }

    /**
     * Finds the first shown ListView in the window and clicks the first position whose row
     * contains a TextView with exactly the title's text. Rows come from the adapter, one new view
     * per position, so rows outside the visible area are found too; if no row matches, the test
     * fails naming the title.
     */
    private void openSettingsRow(int title) {
        app.openTab(TabsFragment.TAB_INDEX_SETTING, SettingFragment.class);
        String text = app.string(title);
        ListView list = findList(app.activity.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, text)) {
                app.clickItem(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first search that skips any view not shown, so a list on a hidden fragment is never
     * picked; returns null when no shown ListView exists.
     */
    private static ListView findList(View v) {
        if (!v.isShown()) return null;
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Recursive search for a TextView whose text equals the string exactly; contentEquals compares
     * characters, so styled text still matches.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Checks every dialog Robolectric recorded as shown, skips those no longer showing, and
     * returns the first view with the id, or null so callers can wait for it.
     */
    private static View dialogView(int id) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.isShowing() ? d.findViewById(id) : null;
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Sets the field's text, then idles the main looper so posted reactions run before the next
     * step.
     */
    private static void type(Fragment f, int id, String text) {
        ((TextView) f.getView().findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }
}
