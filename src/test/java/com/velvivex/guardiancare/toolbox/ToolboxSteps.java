package com.velvivex.guardiancare.toolbox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.home.TabsFragment;

import org.robolectric.shadows.ShadowLooper;

/** Steps the toolbox and child-health job tests share: sign in, open the Toolbox tab, tap a text. */
public final class ToolboxSteps {
    private ToolboxSteps() { }

    /**
     * Signs in, then opens the Toolbox tab of a newly made home screen (the tabs are all made at sign-in,
     * before the children are known, and the toolbox only lists the apps of known children's communities).
     */
    public static ToolboxFragment openToolbox(AppHarness app) {
        app.loginAsParent();
        app.controller.recreate();
        app.activity = app.controller.get();
        app.waitForFragment(TabsFragment.class);
        app.settle();
        app.openTab(TabsFragment.TAB_INDEX_TOOLBOX, ToolboxFragment.class);
        return app.fragment(ToolboxFragment.class);
    }

    /** Signs in and opens a child's profile: its tile on the Regular tab, then the timeline's title. */
    public static void openProfile(AppHarness app, String name) {
        app.loginAsParent();
        app.waitForFragment(com.velvivex.guardiancare.common.BabyGridFragment.class);
        app.waitFor("children", () -> app.showsText(name));
        tapText(app, name);
        app.waitForFragment(com.velvivex.guardiancare.regular.BabyEventListFragment.class);
        app.settle();
        // the timeline's title, or its pen button (the leaving child list may clear the title text)
        TextView title = app.view(R.id.actionbar_title);
        ViewGroup center = app.view(R.id.actionbar_center);
        app.waitFor("the timeline's title bar", () -> title.getText().toString().contains(name) || center.getChildCount() > 0);
        (title.getText().toString().contains(name) ? title : center.getChildAt(0)).performClick();
        app.waitForFragment(com.velvivex.guardiancare.regular.BabyProfileFragment.class);
        app.settle();
    }

    /** Taps the first clickable view that holds a visible text containing this one. */
    public static void tapText(AppHarness app, String text) {
        View v = AppHarness.findTextContaining(app.activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen: " + app.texts());
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
