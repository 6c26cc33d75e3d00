package com.velvivex.guardiancare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.guardiancare.login.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A2: the launcher shows the login screen; signing in against the stand-in server opens the home tabs. */
@RunWith(AppRunner.class)
public class LoginTest {
    private AppHarness app;

    @Before
    public void setUp() {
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
    }

    @Test
    public void signingInOpensTheHomeTabs() {
        app.waitForFragment(LoginFragment.class);
        app.type(R.id.username, "parent@example.com");
        app.type(R.id.password, "secret1");
        app.click(R.id.login);
        app.waitForFragment(TabsFragment.class);
        assertNull(app.fragment(LoginFragment.class));
    }

    @Test
    public void aWrongPasswordIsRefusedAndStaysOnLogin() {
        app.waitForFragment(LoginFragment.class);
        app.type(R.id.username, "parent@example.com");
        app.type(R.id.password, "wrong");
        app.click(R.id.login);
        app.settle();
        app.settle();
        assertNotNull(app.fragment(LoginFragment.class));
        assertNull(app.fragment(TabsFragment.class));
    }
}
