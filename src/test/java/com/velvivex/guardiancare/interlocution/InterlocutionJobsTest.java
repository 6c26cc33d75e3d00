package com.velvivex.guardiancare.interlocution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.headgridview.PullToRefreshHeadGridView;
import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.im.group.GroupChatFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Interlocution tab jobs (JOBS.md D) against the stand-in server (seed: topic 901 on Amy, group 65f0a1b2c3d4e5f600000011). */
@RunWith(AppRunner.class)
public class InterlocutionJobsTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launchAndLoginAsParent();
        app.openTab(TabsFragment.TAB_INDEX_INTERLOCUTION, InterlocutionTab.class);
    }

    /** The tab's pull-to-refresh list, of the tab as now shown. */
    PullToRefreshListView pullList() {
        return app.fragment(InterlocutionTab.class).getView().findViewById(R.id.pullToRefreshListView);
    }

    ListView list() {
        return pullList().getRefreshableView();
    }

    /** The texts of every row of the tab's list (rows off screen included), one string a row. */
    private List<String> rows() {
        ListView lv = list();
        ListAdapter a = lv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(a.getView(i, null, lv), sb);
            out.add(sb.toString());
        }
        return out;
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    int rowWith(String text) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        return -1;
    }

    void clickRow(String text) {
        app.waitFor("row " + text, () -> rowWith(text) >= 0);
        ListView lv = list();
        int i = rowWith(text);
        app.clickItem(lv, i);
        app.settle();
    }

    /** The stored topic or reply with this content, or null. */
    private JSONObject stored(String content) {
        JSONArray topics = app.server.records("topics");
        for (int i = 0; i < topics.length(); i++) {
            if (content.equals(topics.optJSONObject(i).optString("content"))) return topics.optJSONObject(i);
        }
        return null;
    }

    /** Taps the floating "+" handle. */
    private void tapAdd() {
        FloatHandle handle = AppHarness.firstViewOfType(FloatHandle.class, app.activity.getWindow().getDecorView());
        assertNotNull("no + handle", handle);
        app.touch(handle);
    }

    /** Clicks the item with this text in the open menu dialog. */
    private void clickMenu(String text) {
        app.waitFor("menu " + text, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(lv.getAdapter().getView(i, null, lv), sb);
            if (sb.toString().contains(text)) {
                app.clickItem(lv, i);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + text + " in " + app.texts());
    }

    /** D2: "+" with two children asks which child, then the new question is stored for that child. */
    private void askQuestion(String text) {
        // the handle asks for the child once the tab has its children
        app.waitFor("child menu", () -> {
            if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())) {
                tapAdd();
            }
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        // the child rows show neither the answer mark nor the unread mark (they mean nothing there)
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            for (int id : new int[] {R.id.im_answer, R.id.hasnewmsg}) assertFalse("child row " + i + " shows a mark", app.row(menu, i).findViewById(id).isShown());
        }
        clickMenu("Ben");
        app.waitForFragment(com.velvivex.itofoolibrary.interlocution.CreateTopic.class);
        app.type(R.id.topic_content, text);
        app.click(((ActionBarBaseActivity) app.activity).getTextButton());
        app.waitForFragment(ChatFragment.class);
        app.waitFor("stored topic", () -> stored(text) != null && stored(text).optInt("id") > 0);
    }

    @Test
    public void askingAQuestionStartsATopicForTheChild() {
        // the unread topic (the teacher's new reply) shows its unread mark, a dot of real size
        app.waitFor("unread mark", () -> {
            int at = rowWith("Did Amy nap today?");
            View mark = at < 0 ? null : app.row(list(), at).findViewById(R.id.hasnewmsg);
            return mark != null && mark.isShown() && mark.getHeight() > 0;
        });
        askQuestion("Is Ben eating well?");
        JSONObject topic = stored("Is Ben eating well?");
        assertEquals(502, topic.optInt("babyid"));
        assertEquals(0, topic.optInt("replyto"));
    }

    /** D6: a fresh topic of one's own can be deleted from the tab by a long press. */
    @Test
    public void longPressDeletesOwnTopic() {
        askQuestion("Wrong question");
        app.activity.onBackPressed();
        app.waitForFragment(InterlocutionTab.class);
        app.waitFor("row", () -> rowWith("Wrong question") >= 0);
        ListView lv = list();
        int i = rowWith("Wrong question");
        app.longClickItem(lv, i);
        clickMenu("Delete");
        app.waitFor("deleted on server", () -> stored("Wrong question").optBoolean("deleted"));
    }

    /** D1: the tab lists the children's topics and the user's group chats; with four children a row per child, also when they come after the tab opened. */
    @Test
    public void tabListsTopicsAndGroups() throws Exception {
        app.waitFor("topic and group", () -> rowWith("Did Amy nap today?") >= 0 && rowWith("Rabbit class") >= 0);
        // a pull down on the tab's list, at its top (above the first row only the dismissed network tip, 0 px high), asks again
        PullToRefreshListView tab = pullList();
        app.waitFor("the opening refresh done", () -> !tab.isRefreshing());
        java.util.Map<Integer, JSONObject> topics = app.store("topics");
        topics.put(950, new JSONObject(topics.get(901).toString()).put("id", 950).put("content", "Is there a trip on Monday?").put("modified", new JSONObject().put("utc", 1767232800)));
        AppHarness.pullDown(tab);
        assertTrue("topics asked again", tab.isRefreshing());
        app.waitFor("the new topic", () -> rowWith("Is there a trip on Monday?") >= 0);
        java.util.Map<Integer, JSONObject> children = app.store("children");
        children.put(503, new JSONObject(children.get(502).toString()).put("babyid", 503).put("name", "Cleo"));
        children.put(504, new JSONObject(children.get(502).toString()).put("babyid", 504).put("name", "Dan"));
        // a slow server (its answers wait while the test holds its store): a pull on the home tab's grid asks for
        // the children, and the Messages tab opens and refreshes before they come, as when it is opened at start
        synchronized (app.standInStore()) {
            app.openTab(TabsFragment.TAB_INDEX_REGULAR, com.velvivex.guardiancare.regular.RegularFragment.class);
            PullToRefreshHeadGridView grid = AppHarness.firstViewOfType(PullToRefreshHeadGridView.class, app.activity.getWindow().getDecorView());
            app.waitFor("the grid", grid::isShown);
            AppHarness.pullDown(grid);
            assertTrue("children asked", grid.isRefreshing());
            app.openTab(TabsFragment.TAB_INDEX_INTERLOCUTION, InterlocutionTab.class);
            app.waitFor("tab refreshing", () -> pullList().isRefreshing());
        }
        app.waitFor("a row per child", () -> rowWith("Amy") >= 0 && rowWith("Ben") >= 0 && rowWith("Cleo") >= 0 && rowWith("Dan") >= 0);
        // each child's row counts its topics and its talk rows: one with its guardians, one with its teachers when it is in a community
        JSONArray records = app.server.records("topics");
        for (JSONObject child : children.values()) {
            int n = child.optInt("communityid") != 0 ? 2 : 1;
            for (int i = 0; i < records.length(); i++) {
                JSONObject t = records.optJSONObject(i);
                if (t.optInt("babyid") == child.optInt("babyid") && t.optInt("replyto") == 0 && !t.optBoolean("deleted")) n++;
            }
            String row = child.optString("name") + "|" + n + "|";
            app.waitFor("row " + row, () -> rowWith(row) >= 0);
        }
    }

    /** D3: a topic opens its thread with the teacher's reply; a reply sent is stored in that thread. */
    @Test
    public void topicOpensItsThread() {
        clickRow("Did Amy nap today?");
        app.waitForFragment(ChatFragment.class);
        app.waitFor("reply", () -> app.showsText("Yes, for an hour"));
        app.type(R.id.edit, "Thank you");
        app.click(R.id.send);
        app.waitFor("reply stored", () -> stored("Thank you") != null);
        assertEquals(901, stored("Thank you").optInt("replyto"));
    }

    /** D7: a group chat row opens the group's message history. */
    @Test
    public void groupChatShowsItsHistory() {
        app.waitFor("row Rabbit class", () -> rowWith("Rabbit class") >= 0);
        // the Messages rows show no choice controls
        ListView lv = list();
        for (int i = 0; i < lv.getChildCount(); i++) {
            for (int id : new int[] {R.id.choiceRadioButton, R.id.choiceCheckBox}) {
                View choice = lv.getChildAt(i).findViewById(id);
                assertTrue("row " + i + " shows a bare choice control", choice == null || !choice.isShown());
            }
        }
        clickRow("Rabbit class");
        app.waitForFragment(GroupChatFragment.class);
        app.waitFor("group message", () -> app.showsText("Picnic on Friday"));
    }

    /** D8: the school-bus group chat row opens the bus group's history. */
    @Test
    public void schoolBusChatShowsItsHistory() {
        clickRow("Bus 7");
        app.waitForFragment(com.velvivex.guardiancare.schoolbus.group.GroupChatFragment.class);
        app.waitFor("bus message", () -> app.showsText("Bus leaves at 8:10"));
    }

    private JSONObject groupMessage(String groupid, String messageid) {
        JSONArray groups = app.server.records("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray ms = groups.optJSONObject(i).optJSONArray("messages");
            for (int j = 0; ms != null && j < ms.length(); j++) {
                if (messageid.equals(ms.optJSONObject(j).optString("messageid"))) return ms.optJSONObject(j);
            }
        }
        return null;
    }

    /** The message row of the open chat (group or Q&A) that shows this text, long-pressed. */
    private void longPressMessage(Class<? extends androidx.fragment.app.Fragment> chat, String text) {
        ListView lv = ((PullToRefreshListView) app.fragment(chat).getView().findViewById(R.id.message_box)).getRefreshableView();
        app.waitFor("message " + text, () -> {
            for (int i = 0; i < lv.getChildCount(); i++) {
                StringBuilder sb = new StringBuilder();
                texts(lv.getChildAt(i), sb);
                if (sb.toString().contains(text)) return true;
            }
            return false;
        });
        for (int i = 0; i < lv.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(lv.getChildAt(i), sb);
            if (sb.toString().contains(text)) {
                app.longClickItem(lv, lv.getFirstVisiblePosition() + i);
                return;
            }
        }
    }

    /** D3 quote: a long-pressed text reply is quoted in the reply sent next. */
    @Test
    public void longPressedTextReplyIsQuoted() {
        clickRow("Did Amy nap today?");
        app.waitForFragment(ChatFragment.class);
        longPressMessage(ChatFragment.class, "Yes, for an hour");
        clickMenu("Reply");
        app.waitFor("quote box", () -> app.view(R.id.quote_box).getVisibility() == View.VISIBLE);
        app.type(R.id.edit, "Great, thanks");
        app.click(R.id.send);
        app.waitFor("reply stored", () -> stored("Great, thanks") != null);
        assertEquals(902, stored("Great, thanks").optInt("quote"));
        // the sent reply shows the quoted one above its text
        app.waitFor("quote shown", () -> app.texts().stream().filter(t -> t.contains("Yes, for an hour")).count() == 2);
    }

    /** D3 recall: one's own reply, recalled from its menu, is stored as deleted and shown as "You deleted a message". */
    @Test
    public void ownRecalledReplyReadsAsYours() {
        clickRow("Did Amy nap today?");
        app.waitForFragment(ChatFragment.class);
        app.type(R.id.edit, "Back at five");
        app.click(R.id.send);
        app.waitFor("reply stored", () -> stored("Back at five") != null && stored("Back at five").optInt("id") > 0);
        longPressMessage(ChatFragment.class, "Back at five");
        clickMenu("Recall");
        app.waitFor("recalled", () -> stored("Back at five").optBoolean("deleted"));
        app.waitFor("the recall notice", () -> app.texts().contains(app.string(R.string.chat_delete_text, "You")));
    }

    /** D7 rules: one's own fresh message can be recalled (stored as deleted); a teacher's offers no recall. */
    @Test
    public void ownGroupMessageCanBeRecalledOthersNot() throws Exception {
        String mine = app.server.putGroupMessage("65f0a1b2c3d4e5f600000011", 1, "See you at noon");
        clickRow("Rabbit class");
        app.waitForFragment(GroupChatFragment.class);
        longPressMessage(GroupChatFragment.class, "Picnic on Friday");
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !app.showsText("Recall"));
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        longPressMessage(GroupChatFragment.class, "See you at noon");
        clickMenu("Recall");
        app.waitFor("recalled", () -> groupMessage("65f0a1b2c3d4e5f600000011", mine).optInt("deleted") == 1);
        assertEquals(0, groupMessage("65f0a1b2c3d4e5f600000011", "m-1").optInt("deleted"));
    }

    /** D1/D3 rule: the unread count of a topic with a teacher's new reply falls to 0 once the thread is opened. */
    @Test
    public void openingATopicClearsItsUnreadCount() {
        app.waitFor("topic row", () -> rowWith("Did Amy nap today?") >= 0);
        assertEquals(1, com.velvivex.itofoolibrary.data.Interlocution.getInstance().getBabyUnreadTopicCount(501));
        clickRow("Did Amy nap today?");
        app.waitForFragment(ChatFragment.class);
        app.waitFor("read on server", () -> stored("Did Amy nap today?").optJSONObject("readby").optLong("parent@example.com") > 1767229200L);
        app.waitFor("count refreshed", () -> com.velvivex.itofoolibrary.data.Interlocution.getInstance().getBabyUnreadTopicCount(501) == 0);
    }

    /** D6 pin: a pinned topic is saved in the profile (conversationids) and moves above the group chats. */
    @Test
    public void pinningATopicMovesItAboveTheGroups() {
        app.waitFor("rows", () -> rowWith("Did Amy nap today?") > rowWith("Rabbit class") && rowWith("Rabbit class") >= 0);
        ListView lv = list();
        int i = rowWith("Did Amy nap today?");
        app.longClickItem(lv, i);
        clickMenu("Pin to top");
        app.waitFor("pinned on server", () -> String.valueOf(app.server.records("profiles")).contains("901"));
        app.waitFor("pinned row first", () -> rowWith("Did Amy nap today?") < rowWith("Rabbit class"));
    }

    /** D1 history: a closed talk group is listed under the history button and still opens its messages. */
    @Test
    public void historyListsClosedGroups() {
        app.waitFor("history button", () -> app.activity.findViewById(R.id.history) != null);
        app.click(R.id.history);
        app.waitForFragment(com.velvivex.itofoolibrary.interlocution.HistoryListFragment.class);
        app.waitFor("closed group", () -> app.showsText("Amy 2025"));
        ListView lv = app.view(R.id.list);
        app.clickItem(lv, 0);
        app.waitForFragment(GroupChatFragment.class);
        app.waitFor("old message", () -> app.showsText("Last year's notes"));
    }
}
