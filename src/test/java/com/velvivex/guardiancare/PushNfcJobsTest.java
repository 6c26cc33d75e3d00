package com.velvivex.guardiancare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.guardiancare.regular.AddBarcodeEventFragment;
import com.velvivex.guardiancare.regular.BabyEventListFragment;
import com.velvivex.guardiancare.regular.BabyProfileFragment;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.growthrecord.GrowthTabFragment;
import com.velvivex.itofoolibrary.im.group.GroupChatFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.sysnotification.SysNotificationListFragment;
import com.velvivex.itofoolibrary.sysnotification.SysNotificationViewFragment;
import com.velvivex.itofoozxing.BarcodeScanActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Push routing (JOBS.md 3, MainActivity.handlePushMsg), NFC links and the scan shortcut (JOBS.md 4). */
@RunWith(AppRunner.class)
public class PushNfcJobsTest {
    private AppHarness app;
    private String base;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launchAndLoginAsParent();
        // Pushes and tags are routed with the user's children, so both must be loaded first; a
        // babyid outside them, such as 999, opens nothing.
        app.waitFor("the children", () -> app.showsText("Amy") && app.showsText("Ben"));
        app.settle();
        // The base URL uses http. The NFC tests write tags with https and expect the app to map
        // them back to this form.
        base = app.server.getBaseUrl();
    }

    private void push(String json) {
        // A push arrives as a new intent to the running MainActivity, with the raw JSON in
        // "push_msg". settle lets the fragment it opens be committed before the caller checks.
        app.controller.newIntent(new Intent(app.activity, MainActivity.class).putExtra("push_msg", json));
        app.settle();
    }

    private void nfc(String url) {
        // A scanned tag is an ACTION_NDEF_DISCOVERED intent whose data is the tag's URL.
        app.controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(url)));
        app.settle();
    }

    /** Types 0, 2, 3, 4 of a tapped push open the child's timeline, the notices, the group chat, the growth page. */
    @Test
    public void pushTypesOpenTheirScreens() {
        push("{\"type\":0,\"babyid\":501,\"evet\":5,\"evetid\":77}");
        app.waitForFragment(BabyEventListFragment.class);
        assertEquals(501, app.fragment(BabyEventListFragment.class).getArguments().getInt("babyid"));

        push("{\"type\":2,\"id\":1,\"subject\":\"Welcome\"}");
        app.waitForFragment(SysNotificationListFragment.class);
        // Waiting for the subject, not just the fragment, shows the list was fetched.
        app.waitFor("notice list", () -> app.showsText("Welcome"));

        push("{\"type\":3,\"groupid\":\"65f0a1b2c3d4e5f600000011\",\"grouptag\":\"community.department\"}");
        app.waitForFragment(GroupChatFragment.class);

        push("{\"type\":4,\"babyid\":502}");
        app.waitForFragment(GrowthTabFragment.class);
    }

    private boolean settingsBadgeShown() {
        // Tab 3 is Settings, the tab that carries the unread-notice badge.
        android.view.View badge = app.fragment(TabsFragment.class).getTabIndicator(3).findViewById(R.id.badgeView);
        return badge.getVisibility() == android.view.View.VISIBLE;
    }

    /** H1, H2: an unread notice badges the Settings tab; reading its detail marks it read and clears the badge. */
    @Test
    public void systemNoticeIsReadAndTheBadgeClears() {
        app.waitFor("Settings badge", this::settingsBadgeShown);
        push("{\"type\":2,\"id\":1,\"subject\":\"Welcome\"}");
        app.waitFor("notice list", () -> app.showsText("Welcome"));
        android.widget.ListView list = app.view(R.id.list);
        app.clickItem(list, 0);
        app.waitForFragment(SysNotificationViewFragment.class);
        app.waitFor("notice content", () -> app.showsText("Welcome to GuardianCare."));
        // Popping the whole back stack inclusively returns to the tabs, where the badge is
        // checked.
        app.activity.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        app.settle();
        app.waitFor("badge cleared", () -> !settingsBadgeShown());
    }

    /** Type 1: a reply push opens the chat of the topic it answers (QUERYINTERLOCUTIONV2). */
    @Test
    public void replyPushOpensTheTopicChat() throws Exception {
        // A one-element array lets the callback lambda write the topic id. It stays 0 until the
        // server answers.
        int[] topic = new int[1];
        Network.getInstance().postDataTask("STARTINTERLOCUTION", "interlocution/service",
                new JSONObject().put("babyid", 501).put("subject", "Lunch").put("mime", "text/plain").put("content", "What did Amy eat?"),
                (id, cmd, json, error) -> topic[0] = json.optInt("id"));
        app.waitFor("topic", () -> topic[0] > 0);
        // The push names the topic just created, so the chat must open with that id.
        push("{\"type\":1,\"babyid\":501,\"id\":" + topic[0] + "}");
        app.waitForFragment(ChatFragment.class);
        assertEquals(topic[0], app.fragment(ChatFragment.class).getArguments().getInt("interlocutionId"));
    }

    /** Unknown types and events of a child that is not the user's open nothing. */
    @Test
    public void unknownPushesAreIgnored() {
        // Each push settles before the next, so a screen opened by any of them would still be
        // present for the asserts below.
        push("{\"type\":9,\"id\":3}");
        // 999 is not one of the user's children (501, 502).
        push("{\"type\":0,\"babyid\":999,\"evet\":5,\"evetid\":78}");
        push("{\"type\":4,\"babyid\":999}");
        assertNull(app.fragment(BabyEventListFragment.class));
        assertNull(app.fragment(BabyProfileFragment.class));
        assertNull(app.fragment(SysNotificationListFragment.class));
    }

    /**
     * An NFC tag of the children's kindergarten opens the pickup check-in (nfc mode) for both children,
     * its address moved to the scheme the app's servers are reached with (https; the stand-in's http).
     */
    @Test
    public void kindergartenTagOpensTheCheckIn() {
        // The tag carries https. The check-in must receive it rewritten to the base URL's http, as
        // asserted below.
        nfc(base.replace("http:", "https:") + "/qrcode/kindergarten/101/");
        app.waitForFragment(AddBarcodeEventFragment.class);
        android.os.Bundle args = app.fragment(AddBarcodeEventFragment.class).getArguments();
        assertEquals(base + "/qrcode/kindergarten/101/", args.getString("url"));
        assertTrue(args.getBoolean("isnfc"));
        assertEquals(java.util.Arrays.asList(501, 502), args.getIntegerArrayList("babyIdList"));
    }

    /** Foreign links go to the browser; a community link with every child bound, or without an id, shows a tip. */
    @Test
    public void nfcLinkRules() {
        ShadowActivity shadow = Shadows.shadowOf(app.activity);
        nfc("https://elsewhere.example/qrcode/kindergarten/101/");
        // A host other than the app's server goes to the browser as a plain ACTION_VIEW of the
        // same URL.
        Intent browser = shadow.getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/qrcode/kindergarten/101/", browser.getDataString());

        // Both children are already bound, so a community tag with an id only shows a tip.
        nfc(base + "/qrcode/community/101/");
        assertTrue(app.texts().toString(), app.showsText(app.string(R.string.add_baby_to_community_no_children_tip)));

        // A community link without an id shows the nfc_function_no_exist tip.
        nfc(base + "/qrcode/community/");
        assertTrue(app.texts().toString(), app.showsText(app.string(R.string.nfc_function_no_exist)));
    }

    /** The scan shortcut (set on login) starts the scanner from the Regular tab; a kindergarten code opens the check-in. */
    @Test
    public void scanShortcutStartsTheScanner() {
        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app.activity);
        // Login registers exactly one dynamic shortcut.
        assertEquals(1, shortcuts.size());
        Intent shortcut = shortcuts.get(0).getIntent();
        // The shortcut is told apart by its "shortcutId" extra, which holds the scan title's
        // string resource id. A result of 0 means the extra is absent.
        assertEquals(R.string.scan_qrcode_title, shortcut.getIntExtra("shortcutId", 0));

        app.controller.newIntent(shortcut);
        app.settle();
        ShadowActivity shadow = Shadows.shadowOf(app.activity);
        // The scanner is started for a result, so its answer is fed back by hand below.
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BarcodeScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner returns the scanned text in "result". A kindergarten code leads to the
        // check-in, like a tag does.
        shadow.receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("result", base + "/qrcode/kindergarten/101/"));
        app.waitForFragment(AddBarcodeEventFragment.class);
    }
}
