/*
 * Robolectric tests of the Toolbox tab, each starting from the app launched in setUp and driven
 * through AppHarness against the harness's server. A test opens the Toolbox with ToolboxSteps and
 * reads the Intent the tab starts from the activity's shadow. Where the started screen matters,
 * the test builds that host activity itself with Robolectric, waits on its WebView and ends its
 * lifecycle with pause, stop and destroy. The hybrid-app tests push bridge messages into the
 * WebView with ToolboxSteps.sendFromPage, then check the JavaScript the host evaluates in reply.
 */
package com.velvivex.guardiancare.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.toolbox.pickupproxy.PickupProxyFragment;
import com.velvivex.itofoolibrary.CordovaWebActivity;

import androidx.fragment.app.DialogFragment;
import org.json.JSONObject;
import org.json.JSONTokener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/** E1, E2, E8: the Toolbox tab lists the server's apps and opens them. */
@RunWith(AppRunner.class)
public class ToolboxJobsTest {
    /**
     * Harness for the running test, fetched anew in setUp so each test works on the current
     * instance.
     */
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        // Launching before each test means every test begins from the app's first screen rather
        // than from where an earlier test left it.
        app.launch();
    }

    @Test
    public void toolboxListsTheDiaryAndTheCommunityApps() {
        ToolboxSteps.openToolbox(app);
        // The tiles arrive only after the server answers, so the test waits for one of them first;
        // without this wait the assertFalse checks below would pass on an empty list.
        app.waitFor("the community's app", () -> app.showsText("Event statistics"));
        assertTrue(app.showsText("Diary"));
        assertFalse("the pick-up tile is for minders only", app.showsText("Pick-up"));
        assertFalse("an app without address and logo gets no tile", app.showsText("Deletion requests"));
    }

    @Test
    public void tappingAHybridAppOpensItInTheWebAppHost() {
        ToolboxSteps.openToolbox(app);
        app.waitFor("the community's app", () -> app.showsText("Event statistics"));
        app.clickTextContaining("Event statistics");
        // The shadow's queue of started activities is consumed by this call, so a later call
        // returns the next Intent and not this one.
        Intent started = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(CordovaWebActivity.class.getName(), started.getComponent().getClassName());
        Bundle args = started.getBundleExtra("args");
        assertEquals("webappeventstatistics", args.getString("app_id"));
        assertEquals("webapp/webappeventstatistics/index.html", args.getString("url"));
        assertEquals("1.0.0", args.getString("app_version"));
    }

    @Test
    public void hybridAppIsDownloadedUnpackedAndStartedFromItsOwnFolder() {
        ToolboxSteps.openToolbox(app);
        app.waitFor("the community's app", () -> app.showsText("Event statistics"));
        app.clickTextContaining("Event statistics");
        Intent started = Shadows.shadowOf(app.activity).getNextStartedActivity();
        // setup() runs create, start and resume, which is what sets the host downloading and
        // unpacking the app.
        ActivityController<CordovaWebActivity> host = Robolectric.buildActivity(CordovaWebActivity.class, started).setup();
        WebView web = AppHarness.firstViewOfType(WebView.class, host.get().getWindow().getDecorView());
        String page = "https://localhost/app_cordova_root/www/webapp/webappeventstatistics1.0.0/index.html";
        app.waitFor("the unpacked start page", () -> page.equals(Shadows.shadowOf(web).getLastLoadedUrl()));
        File root = new File(host.get().getFilesDir(), "app_cordova_root/www");
        assertTrue("the zip's page", new File(root, "webapp/webappeventstatistics1.0.0/index.html").isFile());
        assertTrue("Cordova's own assets beside it", new File(root, "cordova.js").isFile());
        host.pause().stop().destroy();
    }

    @Test
    public void pageAsksThroughTheBridgeForADateAndGetsThePickedOneBack() throws Exception {
        ActivityController<CordovaWebActivity> host = ToolboxSteps.openHybridApp(app);
        WebView web = AppHarness.firstViewOfType(WebView.class, host.get().getWindow().getDecorView());
        // callbackId cb_1 is the id the host must echo back as responseId in its reply.
        ToolboxSteps.sendFromPage(web, "{\"handlerName\":\"eventSwitchDate\",\"data\":\"2026-03-05\",\"callbackId\":\"cb_1\"}");
        DialogFragment shown = (DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog picker = (DatePickerDialog) shown.getDialog();
        // DatePicker months are zero-based, so the page's 2026-03-05 opens on month 2, day 5.
        assertEquals("opens on the page's month", 2, picker.getDatePicker().getMonth());
        assertEquals("and day", 5, picker.getDatePicker().getDayOfMonth());
        app.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        // The expected utc is seconds, not milliseconds, at local midnight of the picked day:
        // GregorianCalendar(2026, 2, 5) is 5 March in the default zone, and the value is divided
        // by 1000.
        String reply = "{\"responseId\":\"cb_1\",\"responseData\":{\"utc\":" + new GregorianCalendar(2026, 2, 5).getTimeInMillis() / 1000 + "}}";
        // The reply JSON reaches the page as a quoted JavaScript string passed to
        // _handleMessageFromObjC.
        assertEquals("WebViewJavascriptBridge._handleMessageFromObjC(" + JSONObject.quote(reply) + ");",
                Shadows.shadowOf(web).getLastEvaluatedJavascript());
        host.pause().stop().destroy();
    }

    @Test
    public void signatureAskedForAsAFileIsStreamedToThePage() throws Exception {
        ActivityController<CordovaWebActivity> host = ToolboxSteps.openHybridApp(app);
        WebView web = AppHarness.firstViewOfType(WebView.class, host.get().getWindow().getDecorView());
        ToolboxSteps.sendFromPage(web, "{\"responseId\":\"java_cb_1\",\"responseData\":null}"); // the page answers postMess
        // Advances the main looper by 1.8 s so that work the host posted with a delay runs before
        // the signature request is sent.
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        // A type of file asks for the signature to be streamed as a file.
        ToolboxSteps.sendFromPage(web, "{\"handlerName\":\"parentSignature\",\"data\":{\"type\":\"file\"}}");
        Intent signing = Shadows.shadowOf(host.get()).getNextStartedActivity();
        assertEquals("com.velvivex.itofoolibrary.event.SignatureActivity", signing.getComponent().getClassName());
        File png = new File(host.get().getCacheDir(), "signature.png");
        // 40,000 zero bytes serve as the signature. Only the uuid the page receives is checked,
        // not the bytes.
        Files.write(png.toPath(), new byte[40000]);
        Bundle args = new Bundle();
        args.putParcelable("signature", Uri.fromFile(png));
        Shadows.shadowOf(host.get()).receiveResult(signing, Activity.RESULT_OK, new Intent().putExtra("args", args));
        ShadowLooper.idleMainLooper();
        String script = Shadows.shadowOf(web).getLastEvaluatedJavascript();
        // The text between the outer parentheses is a quoted string literal. JSONTokener.nextValue
        // unquotes it into the JSON text of the message.
        String sent = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        JSONObject message = new JSONObject((String) new JSONTokener(sent).nextValue());
        assertEquals("showSignature", message.getString("handlerName"));
        // 36 characters is the length of a UUID: 32 hex digits plus 4 hyphens.
        assertTrue("the uuid of the streamed file", message.getString("data").matches("[0-9a-f-]{36}"));
        host.pause().stop().destroy();
    }

    @Test
    public void deletionRequestsButtonOpensTheSelfDeleteApp() {
        ToolboxSteps.openToolbox(app);
        // getImageButton can be null or hidden until the tab has set the button up, so both are
        // checked.
        app.waitFor("the deletion-requests button", () -> app.activity.getImageButton() != null && app.activity.getImageButton().isShown());
        app.click(app.activity.getImageButton());
        Bundle args = Shadows.shadowOf(app.activity).getNextStartedActivity().getBundleExtra("args");
        assertEquals("webapptodeletedlist", args.getString("app_id"));
        assertEquals("hybrid", args.getString("app_type"));
    }

    /** Back on the Toolbox from the diary (the tab made again), its deletion-requests button is there and opens the bundled page. */
    @Test
    public void deletionRequestsButtonIsBackAfterTheDiaryAndLoadsItsPage() {
        ToolboxSteps.openToolbox(app);
        app.clickTextContaining("Diary");
        app.waitForFragment(com.velvivex.guardiancare.diary.DiaryFragment.class);
        app.click(app.activity.getBackButton());
        app.waitForFragment(ToolboxFragment.class);
        app.waitFor("the deletion-requests button", () -> app.activity.getImageButton() != null && app.activity.getImageButton().isShown());
        app.click(app.activity.getImageButton());
        Intent started = Shadows.shadowOf(app.activity).getNextStartedActivity();
        ActivityController<CordovaWebActivity> host = Robolectric.buildActivity(CordovaWebActivity.class, started).setup();
        WebView web = AppHarness.firstViewOfType(WebView.class, host.get().getWindow().getDecorView());
        // String.valueOf turns a null URL, seen before any load, into "null" so endsWith does not
        // throw.
        app.waitFor("the bundled page", () -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).endsWith("webapp/webapptodeletedlist/index.html"));
        host.pause().stop().destroy();
    }

    /** E2: a link followed on a web app's page is loaded by the app with its headers, and only so (the WebView is told not to load it again). */
    @Test
    public void webAppLoadsAFollowedLinkOnce() throws Exception {
        String page = app.server.getBaseUrl() + "/web/notes/index.html";
        // Adding to the list that serves "applications" before the tab opens makes the server
        // offer this web app.
        java.util.List<JSONObject> apps = app.store("applications");
        // Type web with a full uri routes the tap to WebViewActivity instead of the hybrid host.
        apps.add(new JSONObject().put("appid", "webclassnotes").put("name", "Class notes").put("type", "web").put("version", "1.0.0")
                .put("uri", page).put("logo", "/media/app/webappeventstatistics.png").put("communityid", 101));
        ToolboxSteps.openToolbox(app);
        app.waitFor("the web app", () -> app.showsText("Class notes"));
        app.clickTextContaining("Class notes");
        Intent started = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(com.velvivex.itofoolibrary.WebViewActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<com.velvivex.itofoolibrary.WebViewActivity> host = Robolectric.buildActivity(com.velvivex.itofoolibrary.WebViewActivity.class, started).setup();
        WebView web = AppHarness.firstViewOfType(WebView.class, host.get().getWindow().getDecorView());
        app.waitFor("the web app's page", () -> page.equals(Shadows.shadowOf(web).getLastLoadedUrl()));
        // the page's link is followed: the WebView asks the app's client, and loads the link itself unless the client took it
        String link = app.server.getBaseUrl() + "/web/notes/week.html";
        // A true result tells the WebView not to load the link itself. The last loaded URL can
        // therefore only be the client's own load, the one that carries the timezone header.
        assertTrue("the app takes the link", Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, Shadows.shadowOf(web).getLastLoadedUrl());
        assertTrue("with the app's headers", Shadows.shadowOf(web).getLastAdditionalHttpHeaders().containsKey("timezone"));
        host.pause().stop().destroy();
    }

    @Test
    public void minderWithoutOwnChildrenLandsOnTheChildrenTheyMayPickUp() {
        app.login("grandpa@example.com", "secret4", false);
        app.waitForFragment(PickupProxyFragment.class);
        app.waitFor("the child to pick up", () -> app.showsText("Amy"));
        // Only the child this minder may pick up is listed. Ben's absence is checked after Amy
        // appears, so the check does not pass on an empty list.
        assertFalse(app.showsText("Ben"));
    }
}
