package com.velvivex.guardiancare.toolbox;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.itofoolibrary.CordovaWebActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/** Steps the toolbox and child-health job tests share: sign in, open the Toolbox tab, open a hybrid app and speak for its page. */
public final class ToolboxSteps {
    private ToolboxSteps() { }

    /**
     * Signs in, then opens the Toolbox tab of a newly made home screen (the tabs are all made at sign-in,
     * before the children are known, and the toolbox only lists the apps of known children's communities).
     */
    public static ToolboxFragment openToolbox(AppHarness app) {
        app.loginAsParent();
        // Recreating builds the tabs again, now that the children are known after sign-in.
        app.controller.recreate();
        // recreate makes a new activity object, so the harness's reference must be refreshed
        // before any view or fragment lookup.
        app.activity = app.controller.get();
        app.waitForFragment(TabsFragment.class);
        app.settle();
        app.openTab(TabsFragment.TAB_INDEX_TOOLBOX, ToolboxFragment.class);
        // the tiles, the diary's first among them, come with the answer to the app list query
        app.waitFor("the toolbox's apps", () -> app.showsText("Diary"));
        return app.fragment(ToolboxFragment.class);
    }

    /** Signs in and opens a child's profile: its tile on the Regular tab, then the timeline's title. */
    public static void openProfile(AppHarness app, String name) {
        app.loginAsParent();
        app.waitForFragment(com.velvivex.guardiancare.common.BabyGridFragment.class);
        app.waitFor("children", () -> app.showsText(name));
        app.clickTextContaining(name);
        app.waitForFragment(com.velvivex.guardiancare.regular.BabyEventListFragment.class);
        app.settle();
        // the timeline's title, or its pen button (the leaving child list may clear the title text)
        TextView title = app.view(R.id.actionbar_title);
        ViewGroup center = app.view(R.id.actionbar_center);
        app.waitFor("the timeline's title bar", () -> title.getText().toString().contains(name) || center.getChildCount() > 0);
        // Clicks whichever view the wait found: the title if it still holds the name, otherwise
        // the first child of the centre bar.
        app.click(title.getText().toString().contains(name) ? title : center.getChildAt(0));
        app.waitForFragment(com.velvivex.guardiancare.regular.BabyProfileFragment.class);
        app.settle();
    }

    /** Taps the community's hybrid app, runs its host until the start page is loaded and the page asked for the bridge script. */
    public static ActivityController<CordovaWebActivity> openHybridApp(AppHarness app) {
        openToolbox(app);
        app.waitFor("the community's app", () -> app.showsText("Event statistics"));
        app.clickTextContaining("Event statistics");
        Intent started = Shadows.shadowOf(app.activity).getNextStartedActivity();
        ActivityController<CordovaWebActivity> host = Robolectric.buildActivity(CordovaWebActivity.class, started).setup();
        WebView web = AppHarness.firstViewOfType(WebView.class, host.get().getWindow().getDecorView());
        // String.valueOf keeps a null URL before the first load from throwing in endsWith.
        app.waitFor("the start page", () -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).endsWith("/index.html"));
        // Passes the URL the page loads to ask for the bridge script through the same
        // WebViewClient hook a real load reaches. Bridge messages rely on this having happened.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "wvjbscheme://__BRIDGE_LOADED__");
        return host;
    }

    /** The page's script sends a bridge message, as _doSend does: window.WVJBInterface.notice(JSON). */
    public static void sendFromPage(WebView web, String messageJSON) throws Exception {
        Object face = Shadows.shadowOf(web).getJavascriptInterface("WVJBInterface");
        if (face == null) throw new AssertionError("the page sees no window.WVJBInterface");
        // getMethod finds only public methods, so a notice that is not public fails here with
        // NoSuchMethodException.
        Method notice = face.getClass().getMethod("notice", String.class);
        // A WebView exposes only JavascriptInterface-annotated methods to script, so without the
        // annotation the page could not call notice.
        if (!notice.isAnnotationPresent(JavascriptInterface.class)) throw new AssertionError("notice is hidden from the page");
        // Lets the call go through even when the interface's class itself is not public.
        notice.setAccessible(true);
        notice.invoke(face, messageJSON);
        // The bridge handlers run on the main looper. Idling it lets replies and started
        // activities exist before the caller checks for them.
        ShadowLooper.idleMainLooper();
    }
}
