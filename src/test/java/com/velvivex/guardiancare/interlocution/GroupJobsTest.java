package com.velvivex.guardiancare.interlocution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.itofoofcm.FCMMessageService;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.im.group.GroupChatFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** D6, D7, D8 against the stand-in as seeded: an old topic's deletion request, a child's talk group, group and bus rosters, a group push. */
@RunWith(AppRunner.class)
public class GroupJobsTest {
    private static final String RABBIT_CLASS = "65f0a1b2c3d4e5f600000011";
    private AppHarness app;

    /** The tab's rows are found and tapped as InterlocutionJobsTest does. */
    private final InterlocutionJobsTest tab = new InterlocutionJobsTest();

    @Before
    public void setUp() {
        // The tab helper launches, logs in and opens the tab; app is read only afterwards so both
        // act on that same harness.
        tab.setUp();
        app = AppHarness.current();
    }

    /** The chat's title-bar members button. */
    private void openMembers() {
        // firstViewOfType gives null until an ImageButton is in the title bar's right area, so
        // clicking without this wait would pass null.
        app.waitFor("members button", () -> AppHarness.firstViewOfType(ImageButton.class, ((ActionBarBaseActivity) app.activity).getRightLLView()) != null);
        app.click(AppHarness.firstViewOfType(ImageButton.class, ((ActionBarBaseActivity) app.activity).getRightLLView()));
        app.settle();
    }

    /** D6: deleting one's topic older than 72 hours asks the school instead; the request is stored. */
    @Test
    public void oldTopicDeletionIsRequested() {
        app.waitFor("row", () -> tab.rowWith("Did Amy nap today?") >= 0);
        ListView lv = tab.list();
        int i = tab.rowWith("Did Amy nap today?");
        app.longClickItem(lv, i);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int m = 0; m < menu.getAdapter().getCount(); m++) {
            // The delete item is picked by its string, not its position, so the test holds if the
            // menu order changes.
            if (app.string(R.string.delete).equals(menu.getAdapter().getItem(m).toString())) app.clickItem(menu, m);
        }
        app.settle();
        app.waitFor("the 72-hour notice", () -> app.showsText(app.string(R.string.delete_apply)));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the request sent", () -> app.showsText(app.string(R.string.delete_apply_send_success)));
        JSONArray asked = app.server.records("deletionRequests");
        assertEquals(1, asked.length());
        // 901 and 501 are the seeded topic and the child it is on.
        assertEquals(901, asked.optJSONObject(0).optInt("recordid"));
        assertEquals(501, asked.optJSONObject(0).optInt("babyid"));
    }

    /** D7: "Talk with Ben's teacher" has no group yet: it is made on the service and opens. */
    @Test
    public void talkRowOpensANewTalkGroup() {
        tab.clickRow(app.string(R.string.interlocution_chat_talk_toddler, "Ben"));
        app.waitForFragment(GroupChatFragment.class);
        JSONObject made = null;
        JSONArray groups = app.server.records("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject basic = groups.optJSONObject(i).optJSONObject("extra").optJSONObject("basicinfo");
            // The talk group is matched by basicinfo type 3 and an id equal to the child's id,
            // 502.
            if (basic != null && basic.optInt("id") == 502 && basic.optInt("type") == 3) made = groups.optJSONObject(i);
        }
        assertNotNull(made);
        // The chat opened must carry the group id of the group just made on the server, not only
        // some group chat.
        assertEquals(made.optString("groupid"), app.fragment(GroupChatFragment.class).getArguments().getString(com.velvivex.itofoolibrary.im.group.BaseChatFragment.ARG_KEY_GROUP_ID));
    }

    /** D7: a class group's members are its teacher and the guardians of its children, named by child. */
    @Test
    public void classGroupListsItsMembers() {
        tab.clickRow("Rabbit class");
        app.waitForFragment(com.velvivex.itofoolibrary.interlocution.group.GroupChatFragment.class);
        openMembers();
        app.waitForFragment(com.velvivex.itofoolibrary.interlocution.group.GroupMembersFragment.class);
        app.waitFor("teacher and guardian", () -> app.showsText("Tess Ho") && app.showsText("Amy's"));
    }

    /** D8: the bus group's members are its teacher and the guardians of the children it carries. */
    @Test
    public void busGroupListsItsMembers() {
        tab.clickRow("Bus 7");
        app.waitForFragment(com.velvivex.guardiancare.schoolbus.group.GroupChatFragment.class);
        openMembers();
        app.waitForFragment(com.velvivex.itofoolibrary.schoolbus.group.GroupMembersFragment.class);
        app.waitFor("teacher and guardian", () -> app.showsText("Tess Ho") && app.showsText("Amy's"));
    }

    /** A group push in the background posts the group's notification; its tap opens that group's chat. */
    @Test
    public void groupPushOpensItsChat() {
        // Stopping the activity first puts the app in the background, so the push below is posted
        // as a notification instead of arriving in an open chat.
        app.controller.pause().stop();
        Bundle data = new Bundle();
        // The "message" field is itself a JSON-encoded array in a string, hence the double
        // escaping; groupid must equal RABBIT_CLASS for the notification to lead to that group.
        data.putString("message", "{\"type\":3,\"groupid\":\"" + RABBIT_CLASS + "\",\"grouptag\":\"department.group.chat\",\"id\":\"m-1\",\"mime\":\"text/plain\",\"message\":\"[\\\"Rabbit class\\\",\\\"Tess\\\",\\\"Picnic on Friday\\\"]\"}");
        Robolectric.setupService(FCMMessageService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service must post under exactly this tag and id; any other pair leaves n null.
        Notification n = Shadows.shadowOf(manager).getNotification("IM", 0x11);
        assertNotNull(n);
        // The activity is restarted before it gets the saved content intent, as a tap on the
        // notification would do.
        app.controller.restart().resume();
        app.controller.newIntent(Shadows.shadowOf(n.contentIntent).getSavedIntent());
        app.waitForFragment(GroupChatFragment.class);
        app.waitFor("the group's message", () -> app.showsText("Picnic on Friday"));
    }
}
