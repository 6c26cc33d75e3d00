package com.velvivex.guardiancare.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.login.LoginFragment;
import com.velvivex.itofoolibrary.growthrecord.GrowthDataFragment;
import com.velvivex.itofoolibrary.growthrecord.GrowthTabFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Regular tab jobs B14-B17: the child profile and its growth records, against the stand-in server. */
@RunWith(AppRunner.class)
public class ProfileGrowthTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launch();
        app.waitForFragment(LoginFragment.class);
        app.login("parent@example.com", "secret1");
    }

    /** Opens Amy's profile from her timeline's title. */
    private void openProfile() {
        RegularJobsTest.openTimeline(app, "Amy");
        app.waitFor("the title", () -> app.showsText("Amy 5 y"));
        RegularJobsTest.clickText(app, "Amy 5 y");
        app.waitForFragment(BabyProfileFragment.class);
    }

    /** B14: the timeline's title opens the child's profile with its name and birthday. */
    @Test
    public void timelineTitleOpensTheProfile() {
        openProfile();
        app.waitFor("name and birthday", () -> app.showsText("Amy") && app.showsText("2021"));
    }

    /** B15: the profile's height row opens the growth form; saving stores the measurement, which the profile then shows. */
    @Test
    public void recordingAHeightStoresItAndShowsItOnTheProfile() throws Exception {
        openProfile();
        app.click(R.id.growthdata_height);
        app.waitForFragment(GrowthDataFragment.class);
        app.activity.getTextButton().performClick();
        app.waitFor("the form closed", () -> app.fragment(GrowthDataFragment.class) == null);
        JSONArray growth = app.server.records("growth");
        assertEquals(1, growth.length());
        double tall = growth.getJSONObject(0).getDouble("tall");
        assertTrue("height " + tall, tall > 0);
        app.waitFor("the height on the profile", () -> app.showsText(String.valueOf(tall)));
    }

    /** B16: "view graph" opens the growth tabs on the chart. */
    @Test
    public void viewGraphOpensTheGrowthChart() throws Exception {
        openProfile();
        app.click(R.id.growthdata_height);
        app.waitForFragment(GrowthDataFragment.class);
        app.activity.getTextButton().performClick();
        app.waitFor("the form closed", () -> app.fragment(GrowthDataFragment.class) == null);
        app.click(R.id.viewGraph);
        app.waitForFragment(GrowthTabFragment.class);
        app.waitForFragment(com.velvivex.itofoolibrary.growthrecord.GrowthGraphFragment.class);
        // the list tab (R.id.mode_list) rates each row against the percentile tables (assets growdata/*.txt),
        // which the first commit lacks: it is left out here
    }

    /** B19: the profile's evolution and enrolment buttons open their web apps for the child. */
    @Test
    public void evolutionAndEnrollmentOpenTheirWebApps() {
        openProfile();
        String[] apps = {"webappevolution", "webappchildreninfo"};
        int[] buttons = {R.id.evolution, R.id.enrollment};
        for (int i = 0; i < 2; i++) {
            app.click(buttons[i]);
            app.settle();
            android.content.Intent started = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivity();
            org.junit.Assert.assertNotNull("nothing started: " + app.texts(), started);
            assertEquals(com.velvivex.itofoolibrary.CordovaWebActivity.class.getName(), started.getComponent().getClassName());
            android.os.Bundle args = started.getBundleExtra("args");
            assertEquals(apps[i], args.getString("app_id"));
            assertTrue(args.getString("external_data"), args.getString("external_data").contains("\"babyid\": 501"));
        }
    }

    /** B17: the profile's export makes a growth file on the server from the stored records, downloads it and offers to share it. */
    @Test
    public void exportSharesTheGrowthFile() throws Exception {
        openProfile();
        app.click(R.id.growthdata_height);
        app.waitForFragment(GrowthDataFragment.class);
        app.activity.getTextButton().performClick();
        app.waitFor("the form closed", () -> app.fragment(GrowthDataFragment.class) == null);
        app.click(R.id.export);
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(app.activity);
        android.content.Intent[] share = new android.content.Intent[1];
        app.waitFor("the share sheet", () -> (share[0] = shadow.getNextStartedActivity()) != null);
        android.content.Intent send = share[0].getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        android.net.Uri file = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        String text = new String(app.activity.getContentResolver().openInputStream(file).readAllBytes(), "UTF-8");
        String tall = String.valueOf(app.server.records("growth").getJSONObject(0).getDouble("tall"));
        assertTrue(text, text.contains(tall));
    }

    /** B18: the profile's experience button opens the child's kindergarten experience (one: straight to its detail). */
    @Test
    public void experienceShowsTheChildsKindergarten() {
        openProfile();
        app.click(R.id.experience);
        app.waitForFragment(com.velvivex.guardiancare.ui.regular.ExperienceDetailFragment.class);
        app.waitFor("the kindergarten", () -> app.showsText("Sunflower Kindergarten"));
    }
}
