/*
 * Tests push registration and push receipt against the harness's server and Robolectric's shadow
 * notification manager. setUp stores a GCM registration id before launching and signing in, so the
 * registration that follows sign-in has a token to send. It then waits until the children are
 * listed. receive() delivers a JSON payload the way FCM does, through a newly set-up
 * FCMMessageService. toBackground() makes later pushes post notifications instead of only playing
 * a sound. The tests check the registration fields, token keeping, notification tags and ids per
 * push type, tab badges and the IMService lifecycle.
 */
package com.velvivex.itofoo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.messaging.RemoteMessage;
import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.ItofooApplication;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.itofoofcm.FCMMessageService;
import com.velvivex.itofoofcm.FCMPush;
import com.velvivex.itofoolibrary.im.IMService;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.itofoolibrary.sysnotification.SysNotificationListFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** Push registration (GCMPush → REGISTERDEVICE@notification) and receipt (FCMMessageService → PushUtility). */
@RunWith(AppRunner.class)
public class PushJobsTest {
    /**
     * Set anew in setUp before each test; shared by the helpers below.
     */
    private AppHarness app;
    private Context context;

    @Before
    public void setUp() {
        app = AppHarness.current();
        context = RuntimeEnvironment.getApplication();
        // deviceRegistersForPushAndUnregisters later asserts exactly this token in the registered
        // device.
        GCMRegistrar.setRegistrationId(context, "gcm-token-1");
        app.launchAndLoginAsParent();
        app.waitFor("the children", () -> app.showsText("Amy")); // a child's pushes name it
    }

    private ShadowNotificationManager notifications() {
        // The shadow lets the tests look notifications up by tag and id, and count them with
        // size().
        return Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The app in the background: the activity is stopped. */
    private void toBackground() {
        // Pause comes before stop, following Android's lifecycle order. The activity stays stopped
        // until a test restarts it.
        app.controller.pause().stop();
    }

    private void receive(String json) {
        // The payload travels as a string under the "message" key of the data bundle.
        Bundle data = new Bundle();
        data.putString("message", json);
        // setupService builds and creates a new service for each push, so no state is carried
        // between calls on the same instance.
        Robolectric.setupService(FCMMessageService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** Back in the app after login the device registers; the logout hook unregisters it. */
    @Test
    public void deviceRegistersForPushAndUnregisters() {
        // Pausing and resuming counts as coming back to the app after login, which triggers device
        // registration.
        app.controller.pause().resume();
        app.waitFor("REGISTERDEVICE", () -> !app.server.devicesSnapshot().isEmpty());
        JSONObject device = app.server.devicesSnapshot().get(0);
        assertEquals("Android:GCM", device.optString("device"));
        assertEquals("gcm-token-1", device.optString("token"));
        assertEquals("parent@example.com", device.optString("username"));
        app.waitFor("registered flag", () -> GCMRegistrar.isRegisteredOnServer(context));

        // The logout hook is called directly, without logging out through the screens.
        ItofooApplication.sharedApplication().unRegisterPush();
        app.waitFor("UNREGISTERDEVICE", () -> app.server.devicesSnapshot().isEmpty());
    }

    /** FCM hands over its first token (none stored yet): it is registered with the service and kept. */
    @Test
    public void firstFcmTokenIsRegisteredAndKept() {
        Robolectric.setupService(FCMMessageService.class).onNewToken("fcm-token-1");
        // anyMatch tolerates other devices in the list, such as one registered with the GCM token
        // from setUp.
        app.waitFor("REGISTERDEVICE", () -> app.server.devicesSnapshot().stream().anyMatch(d -> d.optString("token").equals("fcm-token-1")));
        app.waitFor("the kept token", () -> "fcm-token-1".equals(FCMPush.sInstance.getRegistrationId(context)));
    }

    /** A system notice push posts a notification whose tap opens the notice list (push_msg). */
    @Test
    public void systemNoticePushOpensTheNoticeList() {
        toBackground();
        receive("{\"type\":2,\"id\":1,\"subject\":\"Welcome\"}");
        // Type 2 with id 1 is expected under tag "System" and id 1.
        Notification n = notifications().getNotification("System", 1);
        assertNotNull(n);
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent carries the whole push JSON under "push_msg".
        assertTrue(tap.getStringExtra("push_msg").contains("\"subject\":\"Welcome\""));

        // The activity is brought back to resumed before the tap intent is delivered to it through
        // newIntent.
        app.controller.restart().resume();
        app.controller.newIntent(tap);
        app.waitForFragment(SysNotificationListFragment.class);
        app.waitFor("notice", () -> app.showsText("Welcome"));
    }

    /** JOBS.md 5: a bus keeper's background location starts IMService in the foreground; stopping it stops the service. */
    @Test
    public void imServiceRunsWhileTheBusGroupSharesItsLocation() {
        SchoolBus.getInstance().startGroupBackgroundLocation(context, 7, "bus-7");
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IMService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1. The service must then have put itself
        // in the foreground with a notification.
        IMService service = Robolectric.buildService(IMService.class, started).create().startCommand(0, 1).get();
        assertNotNull(Shadows.shadowOf(service).getLastForegroundNotification());

        SchoolBus.getInstance().stopGroupBackgroundLocation(context, 7, "bus-7");
        // Stopping the group's location must stop the same service class that was started.
        Intent stopped = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(IMService.class.getName(), stopped.getComponent().getClassName());
    }

    private boolean badged(int tab) {
        // A tab counts as badged when the badgeView inside its indicator is visible. Tab 0 is
        // Regular and tab 1 is Messages.
        return app.fragment(TabsFragment.class).getTabIndicator(tab).findViewById(R.id.badgeView).getVisibility() == android.view.View.VISIBLE;
    }

    /** H2: the teacher's unread Q&A reply (seed) badges the Messages tab; a child's event pushed in the foreground badges the Regular tab. */
    @Test
    public void unreadMessagesAndEventPushBadgeTheirTabs() {
        app.waitFor("Messages badge", () -> badged(1));
        // Regular has no badge before the push, so the badge that follows can only come from the
        // push.
        assertFalse(badged(0));
        // The app is still in the foreground here, since toBackground is not called.
        receive("{\"type\":0,\"babyid\":501,\"evet\":5,\"evetid\":77}");
        app.waitFor("Regular badge", () -> badged(0));
    }

    /** Tag and id per type (JOBS.md 3); in the foreground only a sound plays. */
    @Test
    public void notificationTagsAndIdsPerType() {
        receive("{\"type\":2,\"id\":5,\"subject\":\"Hi\"}");
        // Zero notifications while in the foreground, so the later type 2 push with the same id 5
        // is the only System notification.
        assertEquals("foreground: no notification", 0, notifications().size());

        toBackground();
        // Six pushes follow, one for each of types 0, 1, 2, 3, 4 and 7. Type 0 is expected under
        // tag "Baby:" plus babyid with evetid as its id ("Baby:501", 77). Type 1 is expected under
        // "Subject:" plus replyto with its own id ("Subject:6", 8).
        receive("{\"type\":0,\"babyid\":501,\"evet\":5,\"evetid\":77,\"loc-args\":\"[\\\"Amy\\\",\\\"200\\\"]\"}");
        receive("{\"type\":1,\"babyid\":501,\"id\":8,\"replyto\":6,\"message\":\"[\\\"See you\\\"]\"}");
        receive("{\"type\":2,\"id\":5,\"subject\":\"Hi\"}");
        receive("{\"type\":3,\"groupid\":\"abc00000ff\",\"id\":\"m1\",\"mime\":\"text/plain\",\"message\":\"[\\\"Rabbit\\\",\\\"Pat\\\",\\\"hello\\\"]\"}");
        receive("{\"type\":4,\"babyid\":501,\"id\":9,\"loc-args\":\"[\\\"Amy\\\"]\"}");
        receive("{\"type\":7,\"id\":10}");
        assertNotNull(notifications().getNotification("Baby:501", 77));
        assertNotNull(notifications().getNotification("Subject:6", 8));
        assertNotNull(notifications().getNotification("System", 5));
        assertNotNull(notifications().getNotification("IM", 255));
        assertNotNull(notifications().getNotification("Growth", 9));
        // Five distinct tag and id pairs are found and the count is five, so the type 7 push
        // leaves no separate notification.
        assertEquals(5, notifications().size());
    }
}
