package com.velvivex.guardiancare.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.content.Intent;
import android.os.Bundle;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.toolbox.pickupproxy.PickupProxyFragment;
import com.velvivex.itofoolibrary.CordovaWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** E1, E2, E8: the Toolbox tab lists the server's apps and opens them. */
@RunWith(AppRunner.class)
public class ToolboxJobsTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launch();
    }

    @Test
    public void toolboxListsTheDiaryAndTheCommunityApps() {
        ToolboxSteps.openToolbox(app);
        app.waitFor("the community's app", () -> app.showsText("Event statistics"));
        assertTrue(app.showsText("Diary"));
        assertFalse("the pick-up tile is for minders only", app.showsText("Pick-up"));
        assertFalse("an app without address and logo gets no tile", app.showsText("Deletion requests"));
    }

    @Test
    public void tappingAHybridAppOpensItInTheWebAppHost() {
        ToolboxSteps.openToolbox(app);
        app.waitFor("the community's app", () -> app.showsText("Event statistics"));
        ToolboxSteps.tapText(app, "Event statistics");
        Intent started = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(CordovaWebActivity.class.getName(), started.getComponent().getClassName());
        Bundle args = started.getBundleExtra("args");
        assertEquals("webappeventstatistics", args.getString("app_id"));
        assertEquals("webapp/webappeventstatistics/index.html", args.getString("url"));
        assertEquals("1.0.0", args.getString("app_version"));
    }

    @Test
    public void minderWithoutOwnChildrenLandsOnTheChildrenTheyMayPickUp() {
        app.login("grandpa@example.com", "secret4", false);
        app.waitForFragment(PickupProxyFragment.class);
        app.waitFor("the child to pick up", () -> app.showsText("Amy"));
        assertFalse(app.showsText("Ben"));
    }
}
