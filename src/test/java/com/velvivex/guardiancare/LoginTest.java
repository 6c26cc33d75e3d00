/*
 * Drives the whole app through AppHarness. Each test launches afresh, waits for LoginFragment,
 * then types, clicks and waits for screens, texts and toasts. The tests cover the login form's
 * enable rules and a successful sign-in that replaces login with TabsFragment. They also cover the
 * refusals and a region change that brings in the terms box.
 */
package com.velvivex.guardiancare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.guardiancare.login.LocationChooseFragment;
import com.velvivex.guardiancare.login.LoginFragment;
import com.velvivex.guardiancare.login.RegisterFragment;
import com.velvivex.itofoolibrary.network.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** A2: the launcher shows the login screen; signing in against the stand-in server opens the home tabs; region, terms and the refusals. */
@RunWith(AppRunner.class)
public class LoginTest {
    private AppHarness app;

    @Before
    public void setUp() {
        // Every test starts from a fresh launch, so the login screen is the common starting point.
        app = AppHarness.current();
        app.launch();
    }

    @Test
    public void launcherShowsTheLoginScreen() {
        app.waitForFragment(LoginFragment.class);
        EditText user = app.view(R.id.username);
        EditText password = app.view(R.id.password);
        assertNotNull(user);
        assertNotNull(password);
        assertFalse("login waits for both fields", app.view(R.id.login).isEnabled());
        assertFalse("the terms box shows only in China", app.view(R.id.cb_agree).isShown());
    }

    @Test
    public void signingInOpensTheHomeTabs() {
        app.waitForFragment(LoginFragment.class);
        app.type(R.id.username, "parent@example.com");
        app.type(R.id.password, "secret1");
        app.click(R.id.login);
        app.waitForFragment(TabsFragment.class);
        // The login screen must be gone, not just covered, once the tabs appear.
        assertNull(app.fragment(LoginFragment.class));
    }

    @Test
    public void aWrongPasswordIsRefusedAndStaysOnLogin() {
        app.waitForFragment(LoginFragment.class);
        app.login("parent@example.com", "wrong", false);
        // The expected text is login_fail formatted with the password reason, built from resources
        // so it holds in any locale.
        String message = app.string(R.string.login_fail, app.string(R.string.loginerr_password));
        app.waitFor("wrong password message", () -> app.showsText(message));
        assertNotNull(app.fragment(LoginFragment.class));
        assertNull(app.fragment(TabsFragment.class));
    }

    @Test
    public void anUnknownAccountIsOfferedRegistration() {
        app.waitForFragment(LoginFragment.class);
        app.login("nobody@example.com", "secret1", false);
        app.waitFor("no account alert", () -> app.showsText(app.string(R.string.login_account_cancel_alert_now, "nobody@example.com")));
        // The positive button of the no-account alert leads to registration, not back to the login
        // screen.
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        app.waitForFragment(RegisterFragment.class);
        assertNull(app.fragment(TabsFragment.class));
    }

    @Test
    public void anAddressWithALongTopLevelDomainIsSent() {
        app.waitForFragment(LoginFragment.class);
        // A top-level domain longer than three letters must pass the local check; the no-account
        // reply coming back shows the request was sent.
        app.login("nobody@example.travel", "secret1", false);
        app.waitFor("no account alert", () -> app.showsText(app.string(R.string.login_account_cancel_alert_now, "nobody@example.travel")));
    }

    @Test
    public void anEmptyOrInvalidAccountIsNotSent() {
        app.waitForFragment(LoginFragment.class);
        // An account of only spaces counts as empty, so the button stays off before any request.
        app.type(R.id.username, "   ");
        app.type(R.id.password, "secret1");
        assertFalse("a blank account keeps login disabled", app.view(R.id.login).isEnabled());
        app.type(R.id.username, "parent");
        app.click(R.id.login);
        app.settle();
        // The malformed account is caught locally: a toast appears and no login succeeds.
        assertEquals(app.string(R.string.input_account_error), ShadowToast.getTextOfLatestToast());
        assertFalse(Network.getInstance().isLoginOK());
    }

    @Test
    public void choosingChinaAsRegionAsksForTheTerms() {
        app.waitForFragment(LoginFragment.class);
        // The region is read before any change so that the finally block can save it back.
        String region = Network.getInstance().getCountry();
        try {
            app.click(R.id.chooseLocation);
            app.waitForFragment(LocationChooseFragment.class);
            app.click(R.id.btn_choose_region);
            app.clickMenuItem(3); // TW, HK, MO, CN, ...
            app.clickBarButton();
            app.waitForFragment(LoginFragment.class);
            assertEquals(Network.DOMAIN_REGION_CN, Network.getInstance().getCountry());
            signInWithTheTerms();
        } finally {
            app.settle(); // the sign-in's own saving first: the saved region outlives the test
            Network.getInstance().saveRegion(region, null);
        }
    }

    private void signInWithTheTerms() {
        // Relaunching picks up the saved CN region, where the terms row shows and must be ticked
        // before login is enabled.
        app.launch();
        app.waitForFragment(LoginFragment.class);
        assertEquals(View.VISIBLE, app.view(R.id.ll_agree).getVisibility());
        app.type(R.id.username, "parent@example.com");
        app.type(R.id.password, "secret1");
        assertFalse("login waits for the agreement", app.view(R.id.login).isEnabled());
        assertTrue(app.view(R.id.cb_agree).isShown());
        app.click(R.id.cb_agree);
        app.click(R.id.login);
        app.waitForFragment(TabsFragment.class);
    }
}
