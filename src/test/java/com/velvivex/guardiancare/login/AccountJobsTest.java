/*
 * Robolectric tests that drive the app's account screens from a fresh launch on the login page,
 * then check both what is shown and what the test server recorded. Each test uses the shared
 * AppHarness. It clicks and types through the UI, waits for fragments or text to appear, and reads
 * server records such as account snapshots, activation paths and SMS codes. The mobile
 * registration test switches the saved network region to CN and restores it in a finally block,
 * because that setting persists past the test.
 */
package com.velvivex.guardiancare.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.itofoolibrary.SplashFragment;
import com.velvivex.itofoolibrary.SplashlogoHelper;
import com.velvivex.itofoolibrary.network.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A1 splash logos, A3 activation mail, A4 register (mail; mobile + SMS in China), A5 password reset by mail. */
@RunWith(AppRunner.class)
public class AccountJobsTest {
    private AppHarness app;

    @Before
    public void setUp() {
        // The harness comes from the runner for this test; launching and waiting for the login
        // fragment gives every test the same starting screen.
        app = AppHarness.current();
        app.launch();
        app.waitForFragment(LoginFragment.class);
    }

    @Test
    public void a1TheKindergartenLogoIsShownOnTheNextStart() {
        app.login("parent@example.com", "secret1");
        // The relaunch waits for the logo to be saved, because relaunching first would test a
        // start with no logo to show.
        app.waitFor("splash logo saved", () -> SplashlogoHelper.getInstance().existsSplashlogo());
        app.launch();
        // On the second launch the splash fragment must appear before the tabs, showing that the
        // saved logo is used.
        app.waitForFragment(SplashFragment.class);
        app.waitForFragment(TabsFragment.class);
    }

    @Test
    public void a3ANotActivatedAccountCanHaveTheActivationMailSentAgain() {
        // The extra false is passed for logins that are expected to fail, as here where the
        // account is not yet active.
        app.login("newbie@example.com", "secret2", false);
        app.waitFor("activation alert", () -> app.showsText(app.string(R.string.loginerr_noactive, "newbie@example.com")));
        // No activation path exists before the click, so the mail is proven to come from the
        // dialog's positive button and not from the login attempt.
        assertNull(app.server.activationPathFor("newbie@example.com"));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitFor("activation mail", () -> app.server.activationPathFor("newbie@example.com") != null);
        assertNotNull(app.fragment(LoginFragment.class));
    }

    @Test
    public void a4RegisteringByMailCreatesTheAccountAndShowsTheMailNotice() {
        app.click(R.id.register);
        app.waitForFragment(LocationChooseFragment.class);
        app.clickBarButton();
        app.waitForFragment(RegisterFragment.class);
        Fragment form = app.fragment(RegisterFragment.class);
        type(form, R.id.regname, "kim@example.com");
        type(form, R.id.password, "pass77");
        type(form, R.id.passwordConfirm, "pass77");
        // The done button in the bar stays disabled until the terms box is ticked, even with every
        // field filled.
        assertFalse("done waits for the terms", app.activity.getTextButton().isEnabled());
        ((CheckBox) form.getView().findViewById(R.id.cb_agree)).setChecked(true);
        app.clickBarButton();
        app.waitForFragment(RegisterOkFragment.class);
        assertTrue(app.showsText("kim@example.com"));
        // The server keeps the password as it was sent, so it can be compared directly with the
        // typed value.
        assertEquals("pass77", app.server.accountSnapshot("kim@example.com").optString("password"));
        assertNotNull(app.server.activationPathFor("kim@example.com"));
    }

    @Test
    public void a4RegisteringByMobileInChinaChecksTheSmsCode() {
        // The current region is kept so the finally block can put it back; the CN region turns
        // registration into mobile number plus SMS code.
        String region = Network.getInstance().getCountry();
        Network.getInstance().saveRegion(Network.DOMAIN_REGION_CN, null);
        try {
            // A fresh launch makes the app start under the new region before the register button
            // is tapped.
            app.launch();
            app.waitForFragment(LoginFragment.class);
            app.click(R.id.register);
            app.waitForFragment(LocationChooseFragment.class);
            app.clickBarButton();
            app.waitForFragment(MobileVerifyFragment.class);
            Fragment verify = app.fragment(MobileVerifyFragment.class);
            type(verify, R.id.mobileNumber, "13900000009");
            app.click(verify.getView().findViewById(R.id.getCode));
            app.waitFor("SMS code sent", () -> app.showsText(app.string(R.string.success_get_code)));
            // The "code sent" alert is dismissed before the code field is filled.
            app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            // The code is read from what the server generated for this number, so the test needs
            // no fixed value.
            type(verify, R.id.verifyCode, app.server.smsCodeFor("13900000009"));
            app.clickBarButton();
            app.waitForFragment(RegisterFragment.class);
            Fragment form = app.fragment(RegisterFragment.class);
            type(form, R.id.passwordPhone, "pass77");
            type(form, R.id.passwordConfirmPhone, "pass77");
            ((CheckBox) form.getView().findViewById(R.id.cb_agree)).setChecked(true);
            app.clickBarButton();
            // Unlike mail registration, the account is read from the server and expected to be
            // active at once.
            app.waitFor("account stored", () -> app.server.accountSnapshot("13900000009") != null);
            assertTrue(app.server.accountSnapshot("13900000009").optBoolean("active"));
        } finally {
            // Pending work finishes first, so nothing saved later can overwrite the restored
            // region.
            app.settle();
            Network.getInstance().saveRegion(region, null); // the saved region outlives the test
        }
    }

    @Test
    public void a5ResettingByMailSendsTheResetMail() {
        // The username typed on the login form carries over to the reset page, so commit sends the
        // reset for that address without typing it again.
        app.type(R.id.username, "parent@example.com");
        app.click(R.id.resetPassword);
        app.waitForFragment(ResetPasswordFragment.class);
        app.click(R.id.commit);
        app.waitFor("reset notice", () -> app.showsText(app.string(R.string.setting_resetpwd_tips, "parent@example.com")));
        assertNotNull(app.server.resetPathFor("parent@example.com"));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitForFragment(LoginFragment.class);
    }

    @Test
    public void a5AnUnknownAccountGetsNoResetMail() {
        app.type(R.id.username, "nobody@example.com");
        app.click(R.id.resetPassword);
        app.waitForFragment(ResetPasswordFragment.class);
        app.click(R.id.commit);
        // An unknown account is reported only by a toast; neither the reset notice nor a server
        // reset path may appear.
        app.waitFor("no account toast", () -> app.string(R.string.resetpwd_noaccount).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.showsText(app.string(R.string.setting_resetpwd_tips, "nobody@example.com")));
        assertNull(app.server.resetPathFor("nobody@example.com"));
    }

    /**
     * Sets the text straight on the field in the given fragment's view, then idles the main looper
     * so anything posted in reaction runs before the test goes on.
     */
    private void type(Fragment f, int id, String text) {
        ((TextView) f.getView().findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }
}
