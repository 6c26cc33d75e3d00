package com.velvivex.itofoolibrary.im;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.velvivex.itofoo.config.ServerConfig;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.instance.BaseInstance;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataGroupUnRead;
import com.velvivex.itofoowebsocket.WSApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The IM groups of the current user: the group list from the gateway (/im/group/v2), the unread
 * counts and pending push messages per group, the cached chat data, and the websocket that
 * carries group messages, responses and admin events to the registered delegates.
 */
public class GroupList extends BaseInstance<GroupInterface> implements WSApplication.IWSApplicationDelegate {
    private static final String TAG = "GroupList";

    /**
     * Created eagerly; all callers share this one instance.
     */
    public static final GroupList sInstance = new GroupList();

    // Admin actions carried by "admin/group" messages
    public static final String ADMIN_ACTION_CLOSE = "close";
    public static final String ADMIN_ACTION_ADD_MEMBER = "addmember";
    public static final String ADMIN_ACTION_REMOVE_MEMBER = "removemember";
    public static final String ADMIN_ACTION_RECALL = "recall";
    public static final String ADMIN_ACTION_MSG_READ = "msgread";
    public static final String ADMIN_ACTION_VEHICLE_OPEN = "vehicleopen";
    public static final String ADMIN_ACTION_VEHICLE_CLOSE = "vehicleclose";
    public static final String ADMIN_ACTION_ATTACH_COMMUNITY = "attachcommunity";
    public static final String ADMIN_ACTION_DETACH_COMMUNITY = "detachcommunity";
    public static final String ADMIN_ACTION_UPDATE = "update";

    public static final String MIME_LOCATION = "application/location";

    /**
     * 5 seconds between a close and the next connect attempt.
     */
    private static final long RECONNECT_DELAY = 5 * 1000;

    // test mode: locations drift so a standing device looks like a moving bus
    private static boolean sTestStatus = false;

    public boolean isNetWorkClose = false;
    public boolean isWebSocketClose = false;

    private final ArrayList<JSONObject> mGroups = new ArrayList<>();
    /**
     * Same objects as mGroups, keyed by group id. putGroup and removeGroup keep the two in step.
     */
    private final Map<String, JSONObject> mMapGroups = new HashMap<>();
    private final Map<String, Integer> mMapUnRead = new HashMap<>();
    /**
     * Per group, without two pushes of the same message id (case ignored).
     */
    private final Map<String, ArrayList<IMPush>> mMapPushMsgs = new HashMap<>();
    private final Map<String, ChatData> mMapChatData = new HashMap<>();
    private final Map<String, ChatData> mMapUsingChatData = new HashMap<>();
    /**
     * Messages sent while the websocket is not open. They go out in order on the next onOpen and
     * are dropped on logout.
     */
    private final ArrayList<Pair> mPendingMessages = new ArrayList<>();

    private WSApplication mWSApplication;
    private boolean mLogin;

    private static class Pair {
        final String groupId;
        final ChatMessage msg;

        Pair(String groupId, ChatMessage msg) {
            this.groupId = groupId;
            this.msg = msg;
        }
    }

    // delegates
    public interface IGroupListDelegate extends GroupInterface {
        void onGroupListChanged();

        void onGroupListSync(int count);
    }

    public interface IGroupPushDelegate extends GroupInterface {
        void onGroupPushMsg(String groupId, IMPush push);
    }

    public interface IGroupReadChangedDelegate extends GroupInterface {
        void onGroupReadChanged(String groupId);
    }

    public interface IGroupLocationDelegate extends GroupInterface {
        void onGroupLocation(String groupId, Location location);
    }

    public interface IGroupVehicleDelegate extends GroupInterface {
        void onGroupVehicleOpen(String groupId, JSONObject content);

        void onGroupVehicleClose(String groupId, JSONObject content);
    }

    public interface IGroupResponseDelegate extends GroupInterface {
        void onGroupResponse(String msgId, long time, int errCode);
    }

    public interface IGroupMessageDelegate extends GroupInterface {
        void onGroupMessage(String groupId, ChatMessage msg);
    }

    public interface IGroupRecallDelegate extends GroupInterface {
        void onGroupRecall(String groupId, JSONArray msgids, JSONObject defaultMsg);
    }

    public interface IGroupMsgReadDelegate extends GroupInterface {
        void onGroupMsgRead(String groupId, JSONArray msgids, JSONObject summary);
    }

    public interface IGroupCloseDelegate extends GroupInterface {
        void onGroupClose(String groupId);
    }

    public interface IGroupMemberDelegate extends GroupInterface {
        void onGroupAddMember(String groupId, JSONArray uids);

        void onGroupRemoveMember(String groupId, JSONArray uids);

        void onGroupKickSelf(String groupId);

        void onGroupJoinSelf(String groupId, JSONArray uids);
    }

    public interface IBabyCommunityDelegate extends GroupInterface {
        void onAttachCommunity();

        void onDetachCommunity();
    }

    private GroupList() {
    }

    public static boolean getTestStatus() {
        return sTestStatus;
    }

    /**
     * Push data arrives on the messaging thread; it is stored and announced on the main thread.
     */
    public static void postGroupPushToMainThread(final IMPush push) {
        // A push without a group id is dropped.
        if (push == null || TextUtils.isEmpty(push._groupId)) {
            return;
        }
        BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Stored before the notify, so delegates already see it in getGroupPushMsgs.
                sInstance.addGroupPushMsg(push);
                sInstance.notifyGroupPush(push._groupId, push);
            }
        });
    }

    // login state

    @Override
    public void onLogin() {
        super.onLogin();
        // Must be set before connect, which only reconnects an existing socket while logged in.
        mLogin = true;
        // Loaded before the list is fetched, so counts in the server answer overwrite the stored
        // ones.
        loadUnReadFromDb();
        refreshGroupList();
        connect();
    }

    /**
     * Closes the websocket and forgets all groups, counts, pushes and cached chats.
     */
    @Override
    public void onLogout() {
        // Cleared first, so a reconnect task that still runs does nothing.
        mLogin = false;
        disconnect();
        mGroups.clear();
        mMapGroups.clear();
        mMapUnRead.clear();
        mMapPushMsgs.clear();
        mMapChatData.clear();
        mMapUsingChatData.clear();
        mPendingMessages.clear();
        // The first open after the next login is then not taken as a reopen.
        isWebSocketClose = false;
        super.onLogout();
    }

    // group list

    public void refreshGroupList() {
        queryGroupList(null);
    }

    /**
     * Fetches the open groups of the user and replaces the cached list; the callback gets the raw
     * answer after the list was updated.
     */
    public long queryGroupList(final Network.OnJsonResult callback) {
        connect();
        // Only groups in the normal status are fetched.
        return IMGroup.queryGroupList(null, null, IMGroup.GROUP_STATUS_NORMAL, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String json, int error) {
                if (error == 0) {
                    isNetWorkClose = false;
                    JSONArray groups = parseGroupArray(json);
                    // An unparseable answer keeps the old list and notifies nothing. The callback
                    // still gets the raw answer and runs on errors too.
                    if (groups != null) {
                        setGroups(groups);
                        notifyGroupListSync(groups.length());
                        notifyGroupListChanged();
                    }
                }
                if (callback != null) {
                    callback.onJsonResult(requestId, json, error);
                }
            }
        });
    }

    /**
     * The answer is either a plain array of groups or an object holding them under "groups".
     */
    private static JSONArray parseGroupArray(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        String text = json.trim();
        // A leading "[" means a plain array; anything else is read as an object.
        if (text.startsWith("[")) {
            return Network.parseJSONArray(text);
        }
        JSONObject obj = Network.parseJSONObject(text);
        if (obj == null) {
            return null;
        }
        JSONArray groups = obj.optJSONArray("groups");
        if (groups == null) {
            // "group" is accepted when "groups" is missing.
            groups = obj.optJSONArray("group");
        }
        return groups;
    }

    private void setGroups(JSONArray groups) {
        mGroups.clear();
        mMapGroups.clear();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group == null) {
                continue;
            }
            putGroup(group);
        }
    }

    private void putGroup(JSONObject group) {
        String groupId = IMGroup.getGroupId(group);
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        // A known group is replaced and moves to the end of the list. org.json's JSONObject keeps
        // identity equals, so remove finds exactly the old object.
        JSONObject old = mMapGroups.put(groupId, group);
        if (old != null) {
            mGroups.remove(old);
        }
        mGroups.add(group);

        // "unread_info" wins over a plain "unreadcount". With neither, the count already held is
        // kept.
        JSONObject unreadInfo = group.optJSONObject("unread_info");
        if (unreadInfo != null) {
            setUnRead(groupId, unreadInfo.optInt("unreadcount"), Network.parseStringValue(unreadInfo, "unreadmsgid", null));
        } else if (group.has("unreadcount")) {
            setUnRead(groupId, group.optInt("unreadcount"), null);
        }
    }

    private void removeGroup(String groupId) {
        JSONObject old = mMapGroups.remove(groupId);
        if (old != null) {
            mGroups.remove(old);
        }
        // Only the in-memory count goes; the GroupUnRead row is left as it is.
        mMapUnRead.remove(groupId);
        mMapPushMsgs.remove(groupId);
    }

    /**
     * Fetches one group; a known group is updated in the cached list.
     */
    public long queryGroupInfo(final String groupId, final Network.OnJsonResult callback) {
        return IMGroup.queryGroupInfo(groupId, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String json, int error) {
                if (error == 0) {
                    JSONObject group = Network.parseJSONObject(json);
                    // An answer is applied only when its id matches the requested one, case
                    // ignored.
                    if (group != null && !TextUtils.isEmpty(IMGroup.getGroupId(group))
                            && IMGroup.getGroupId(group).equalsIgnoreCase(groupId)) {
                        putGroup(group);
                        notifyGroupListChanged();
                    }
                }
                if (callback != null) {
                    callback.onJsonResult(requestId, json, error);
                }
            }
        });
    }

    /**
     * Creates the talk group of an entity (child or department) and adds the answer's "group" to
     * the cached list.
     */
    public void createGroup(final int entityId, final int communityId, final int type, final Network.OnJsonResult callback) {
        IMGroup.createIMGroup(entityId, communityId, type, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String json, int error) {
                if (error == 0) {
                    JSONObject obj = Network.parseJSONObject(json);
                    JSONObject group = (obj != null) ? obj.optJSONObject("group") : null;
                    if (group != null) {
                        putGroup(group);
                        notifyGroupListChanged();
                    }
                }
                if (callback != null) {
                    callback.onJsonResult(requestId, json, error);
                }
            }
        });
    }

    public JSONObject getIMGroupById(String groupId) {
        if (groupId == null) {
            return null;
        }
        return mMapGroups.get(groupId);
    }

    /**
     * Never null; the groups keep the order of the server list.
     */
    public ArrayList<JSONObject> getIMGroupListByTag(String tag) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (JSONObject group : mGroups) {
            // A null tag returns every group. Tags are compared ignoring case.
            if (tag == null || tag.equalsIgnoreCase(IMGroup.getGroupTag(group))) {
                list.add(group);
            }
        }
        return list;
    }

    // unread

    public int getGroupUnReadCount(String groupId) {
        Integer count = (groupId != null) ? mMapUnRead.get(groupId) : null;
        return (count != null) ? count : 0;
    }

    public boolean hasGroupUnRead(String groupId) {
        return getGroupUnReadCount(groupId) > 0;
    }

    /**
     * Clears the local count and tells the server that the group was read.
     */
    public void setGroupRead(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        // The local count is cleared even for an unknown group. The server is only told for groups
        // in the list.
        setUnRead(groupId, 0, null);
        if (mMapGroups.containsKey(groupId)) {
            ArrayList<String> groupIds = new ArrayList<>();
            groupIds.add(groupId);
            IMGroup.setGroupReaded(Network.getInstance().getUserId(), groupIds, null);
        }
    }

    private void increaseUnRead(String groupId, String msgId) {
        int count = getGroupUnReadCount(groupId);
        // Only the first unread message id is stored. Later ones pass null, which leaves the
        // stored id as it is.
        setUnRead(groupId, count + 1, (count == 0) ? msgId : null);
    }

    /**
     * Keeps the count in memory and in the GroupUnRead table; msgId (the first unread message) is
     * only written when given.
     */
    private void setUnRead(String groupId, int count, String msgId) {
        // Memory is updated first, so a missing dao or a database error still leaves the count in
        // memory.
        mMapUnRead.put(groupId, count);
        try {
            CoreDataGroupUnRead.DaoImpl dao = CoreDataGroupUnRead.newDaoImpl();
            if (dao == null) {
                return;
            }
            CoreDataGroupUnRead row = dao.queryForId(groupId);
            if (row == null) {
                row = new CoreDataGroupUnRead();
                row._groupId = groupId;
            }
            row._count = count;
            // A count of 0 also forgets the first unread message.
            if (count == 0) {
                row._msgId = null;
            } else if (msgId != null) {
                row._msgId = msgId;
            }
            dao.createOrUpdate(row);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadUnReadFromDb() {
        try {
            CoreDataGroupUnRead.DaoImpl dao = CoreDataGroupUnRead.newDaoImpl();
            if (dao == null) {
                return;
            }
            for (CoreDataGroupUnRead row : dao.queryForAll()) {
                // Only groups with a row are set; others keep what they had.
                mMapUnRead.put(row._groupId, row._count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasUnReadMsgWithCommunityPersonalChat() {
        for (JSONObject group : getIMGroupListByTag(IMGroup.GROUP_TAG_COMMUNITY_PERSONAL)) {
            if (hasGroupUnRead(IMGroup.getGroupId(group))) {
                return true;
            }
        }
        return false;
    }

    // push messages

    private void addGroupPushMsg(IMPush push) {
        ArrayList<IMPush> list = mMapPushMsgs.get(push._groupId);
        if (list == null) {
            list = new ArrayList<>();
            mMapPushMsgs.put(push._groupId, list);
        }
        for (IMPush item : list) {
            // A push without a message id never matches, so it is always added.
            if (item._messageId != null && item._messageId.equalsIgnoreCase(push._messageId)) {
                return;
            }
        }
        list.add(push);
    }

    public boolean hasGroupPushMsg(String groupId) {
        ArrayList<IMPush> list = (groupId != null) ? mMapPushMsgs.get(groupId) : null;
        return list != null && !list.isEmpty();
    }

    public ArrayList<IMPush> getGroupPushMsgs(String groupId) {
        ArrayList<IMPush> list = (groupId != null) ? mMapPushMsgs.get(groupId) : null;
        // A copy, so callers cannot change the stored list. An unknown group gives an empty list.
        return (list != null) ? new ArrayList<>(list) : new ArrayList<IMPush>();
    }

    public boolean hasPushMsgWithCommunityPersonalChat() {
        for (JSONObject group : getIMGroupListByTag(IMGroup.GROUP_TAG_COMMUNITY_PERSONAL)) {
            if (hasGroupPushMsg(IMGroup.getGroupId(group))) {
                return true;
            }
        }
        return false;
    }

    public void clearGroupPushMsg(String groupId) {
        if (groupId != null) {
            mMapPushMsgs.remove(groupId);
        }
    }

    public void removeGroupPushMsg(String groupId, IMPush push) {
        ArrayList<IMPush> list = (groupId != null) ? mMapPushMsgs.get(groupId) : null;
        if (list != null) {
            list.remove(push);
        }
    }

    /**
     * Removes the pushes whose message the chat data already holds; true when any was removed.
     */
    public boolean checkRemoveGroupPushMsgByChatData(String groupId, ChatData data) {
        ArrayList<IMPush> list = (groupId != null) ? mMapPushMsgs.get(groupId) : null;
        if (list == null || data == null) {
            return false;
        }
        boolean removed = false;
        // Removing through the iterator avoids ConcurrentModificationException.
        for (Iterator<IMPush> it = list.iterator(); it.hasNext(); ) {
            IMPush push = it.next();
            if (push._messageId != null && data.existMsg(push._messageId)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public boolean checkRemoveGroupPushMsgById(String groupId, String msgId) {
        ArrayList<IMPush> list = (groupId != null) ? mMapPushMsgs.get(groupId) : null;
        if (list == null || msgId == null) {
            return false;
        }
        boolean removed = false;
        for (Iterator<IMPush> it = list.iterator(); it.hasNext(); ) {
            IMPush push = it.next();
            if (msgId.equalsIgnoreCase(push._messageId)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    // chat data cache

    public void setGroupChatData(String groupId, ChatData data) {
        if (groupId != null) {
            mMapChatData.put(groupId, data);
        }
    }

    public ChatData getChatDataByGroupId(String groupId) {
        return (groupId != null) ? mMapChatData.get(groupId) : null;
    }

    public void setUsingChatDataWithGroupId(String groupId, ChatData data) {
        if (groupId != null) {
            mMapUsingChatData.put(groupId, data);
        }
    }

    public ChatData getUsingChatDataByGroupId(String groupId) {
        return (groupId != null) ? mMapUsingChatData.get(groupId) : null;
    }

    // sending

    /**
     * Sends over the websocket; while it is not open the message waits and goes out on the next
     * open.
     */
    public void sendGroupMessage(String groupId, ChatMessage msg) {
        if (mWSApplication == null || mWSApplication.getStatus() != WSApplication.STATUS_OPEN) {
            // Queued in call order; connect() is asked to open or reopen the socket.
            mPendingMessages.add(new Pair(groupId, msg));
            connect();
            return;
        }
        mWSApplication.groupChatTo(msg.getFromExtra(), groupId, msg.getId(), msg.getContentType(), msg.getContent(), msg.getQuoteJSONObject());
    }

    /**
     * Locations are only useful while fresh, so they are dropped when the websocket is not open.
     */
    public void sendGroupLocation(String groupId, ChatMessage msg) {
        if (mWSApplication == null || mWSApplication.getStatus() != WSApplication.STATUS_OPEN) {
            return;
        }
        // Sent without the quote, unlike sendGroupMessage.
        mWSApplication.groupChatTo(msg.getFromExtra(), groupId, msg.getId(), msg.getContentType(), msg.getContent(), null);
    }

    /**
     * Uploads the local file of the message to the group accessory store, puts the returned url
     * into the message content and then sends it; a failed upload is reported as the response.
     */
    public void sendGroupAccessory(final String groupId, final ChatMessage msg) {
        final String fileUri = msg.getMediaUrl();
        final String mimeType = msg.getContentType();
        if (TextUtils.isEmpty(fileUri)) {
            // Failures before any server answer are reported with time 0 and errCode -1.
            notifyGroupResponse(msg.getId(), 0, -1);
            return;
        }
        final String fileName;
        try {
            fileName = IMAccessory.generateAccessoryFileName(fileUri, mimeType);
        } catch (Exception e) {
            e.printStackTrace();
            notifyGroupResponse(msg.getId(), 0, -1);
            return;
        }
        IMAccessory.uploadAccessory(mimeType, fileUri, "group", groupId, fileName, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String json, int error) {
                if (error == 0) {
                    JSONObject res = Network.parseJSONObject(json);
                    String url = (res != null) ? res.optString("url") : null;
                    if (!TextUtils.isEmpty(url)) {
                        // Other fields of the content are kept and "url" is set. Content that is
                        // not a JSON object is replaced by one holding only the url.
                        JSONObject content = Network.parseJSONObject(msg.content);
                        if (content == null) {
                            content = new JSONObject();
                        }
                        try {
                            content.put("url", url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        msg.content = Network.encodeJSONObject(content);
                        // The timeout check starts only once the upload is done, just before
                        // sending.
                        msg.startTimeOutCheck();
                        sendGroupMessage(groupId, msg);
                        return;
                    }
                    // A successful upload without a url is reported as -1.
                    error = -1;
                }
                notifyGroupResponse(msg.getId(), 0, error);
            }
        });
    }

    // websocket

    private void connect() {
        if (mWSApplication != null) {
            // An existing socket is only restarted from STATUS_INIT and only while logged in.
            // Other states are left to run on.
            if (mWSApplication.getStatus() == WSApplication.STATUS_INIT && mLogin) {
                mWSApplication.reconnect();
            }
            return;
        }
        if (!Network.getInstance().isLoginOK()) {
            return;
        }
        // Set here too, so a connect from queryGroupList or a send after a network login also
        // enables reconnects.
        mLogin = true;
        String session = Network.getInstance().getToken(Network.getInstance().getCookieUri(), "sessionid");
        String url = ServerConfig.getWssWebSocket(Network.getInstance().getCountry(), null);
        String appId = BaseApplication.sharedApplication().getPackageName();
        mWSApplication = new WSApplication(session, appId, url, this);
    }

    private void disconnect() {
        if (mWSApplication != null) {
            mWSApplication.resetDelegate();
            mWSApplication.close();
            mWSApplication = null;
        }
        BaseApplication.sharedApplication().getMainThreadHandler().removeCallbacks(mReconnectRunnable);
    }

    private final Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLogin) {
                connect();
            }
        }
    };

    @Override
    public void onConnecting() {
        Log.d(TAG, "websocket connecting");
    }

    /**
     * After a reopen the list is fetched again, so messages missed while closed show as unread,
     * and the waiting messages go out.
     */
    @Override
    public void onOpen() {
        Log.d(TAG, "websocket open");
        // Read before clearing. The first open after login is not a reopen, so no second fetch
        // runs next to the one from onLogin.
        boolean wasClosed = isWebSocketClose;
        isWebSocketClose = false;
        notifyNetWorkOpen();
        if (wasClosed) {
            refreshGroupList();
        }
        // Copied and cleared before sending, because sendGroupMessage puts the message back in the
        // queue when the socket has closed again.
        ArrayList<Pair> pending = new ArrayList<>(mPendingMessages);
        mPendingMessages.clear();
        for (Pair pair : pending) {
            sendGroupMessage(pair.groupId, pair.msg);
        }
    }

    @Override
    public void onClose(int code, String reason) {
        Log.d(TAG, "websocket close " + code + " " + reason);
        isWebSocketClose = true;
        notifyNetWorkClose();
        if (mLogin) {
            // Removed first, so repeated closes leave a single pending reconnect.
            BaseApplication.sharedApplication().getMainThreadHandler().removeCallbacks(mReconnectRunnable);
            BaseApplication.sharedApplication().getMainThreadHandler().postDelayed(mReconnectRunnable, RECONNECT_DELAY);
        }
    }

    @Override
    public void onGroupMessage(Object from, Object from_extra, String to, String messageId, double msgTime,
                               String contentType, String content, Object quote, JSONArray undelivered) {
        // Locations are only passed on; they never become chat messages or unread counts.
        if (MIME_LOCATION.equalsIgnoreCase(contentType)) {
            Location location = IMUtility.parseLocation(content);
            if (location != null) {
                notifyGroupLocation(to, location);
            }
            return;
        }
        ChatMessage msg;
        try {
            // Extras and quotes that are not JSON objects are passed as null. A message that fails
            // to parse is dropped.
            msg = ChatMessage.msgFromGroup(from, from_extra instanceof JSONObject ? from_extra : null, messageId, msgTime,
                    content, contentType, quote instanceof JSONObject ? quote : null, undelivered);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // a message for a chat that is open is read at once
        if (!msg.isFromSelf() && !isGroupChatOpen(to)) {
            increaseUnRead(to, messageId);
            notifyGroupReadChanged(to);
        }
        notifyGroupMessage(to, msg);
    }

    @Override
    public void onGroupResponse(String messageId, double msgTime, int unDelivered) {
        // Server time is in seconds; delegates get milliseconds. For example, 12.5 becomes 12500.
        // errCode is always 0 here.
        notifyGroupResponse(messageId, (long) (msgTime * 1000), 0);
    }

    @Override
    public void onAdminGroup(String action, String group, Object content) {
        // Content is either the id array itself or an object holding it under "users" or "msgids".
        // Delegates never get a null array.
        JSONObject body = (content instanceof JSONObject) ? (JSONObject) content : null;
        JSONArray array = (content instanceof JSONArray) ? (JSONArray) content : null;
        if (array == null && body != null) {
            array = body.optJSONArray("users");
            if (array == null) {
                array = body.optJSONArray("msgids");
            }
        }
        if (array == null) {
            array = new JSONArray();
        }

        if (ADMIN_ACTION_CLOSE.equalsIgnoreCase(action)) {
            // Removed before the notifies, so delegates already see the group gone.
            removeGroup(group);
            notifyGroupClose(group);
            notifyGroupListChanged();
        } else if (ADMIN_ACTION_ADD_MEMBER.equalsIgnoreCase(action)) {
            if (containsSelf(array)) {
                // joined a new group: its data comes with the next list
                notifyGroupJoinSelf(group, array);
                // The new group is not cached yet; the next list brings it.
                refreshGroupList();
            } else {
                notifyGroupAddMember(group, array);
            }
        } else if (ADMIN_ACTION_REMOVE_MEMBER.equalsIgnoreCase(action)) {
            if (containsSelf(array)) {
                removeGroup(group);
                notifyGroupKickSelf(group);
                notifyGroupListChanged();
            } else {
                notifyGroupRemoveMember(group, array);
            }
        } else if (ADMIN_ACTION_RECALL.equalsIgnoreCase(action)) {
            notifyGroupRecall(group, array, body != null ? body.optJSONObject("message") : null);
        } else if (ADMIN_ACTION_MSG_READ.equalsIgnoreCase(action)) {
            // Delegates never get a null summary.
            notifyGroupMsgRead(group, array, body != null ? body : new JSONObject());
        } else if (ADMIN_ACTION_VEHICLE_OPEN.equalsIgnoreCase(action)) {
            notifyGroupVehicleOpen(group, body);
        } else if (ADMIN_ACTION_VEHICLE_CLOSE.equalsIgnoreCase(action)) {
            notifyGroupVehicleClose(group, body);
        } else if (ADMIN_ACTION_ATTACH_COMMUNITY.equalsIgnoreCase(action)) {
            refreshGroupList();
            notifyAttachCommunity();
        } else if (ADMIN_ACTION_DETACH_COMMUNITY.equalsIgnoreCase(action)) {
            refreshGroupList();
            notifyDetachCommunity();
        } else if (ADMIN_ACTION_UPDATE.equalsIgnoreCase(action)) {
            queryGroupInfo(group, null);
        }
    }

    private boolean isGroupChatOpen(String groupId) {
        for (GroupInterface d : copyDelegates()) {
            // A chat counts as open when a ChatData is registered as delegate for the same group
            // id, case ignored.
            if (d instanceof ChatData && groupId != null && groupId.equalsIgnoreCase(((ChatData) d).getGroupId())) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsSelf(JSONArray uids) {
        int self = Network.getInstance().getUserId();
        for (int i = 0; i < uids.length(); i++) {
            // Ids are compared as ints; optInt gives 0 for entries that are not numbers.
            if (uids.optInt(i) == self) {
                return true;
            }
        }
        return false;
    }

    // notifies

    public void notifyGroupListChanged() {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupListDelegate) {
                ((IGroupListDelegate) d).onGroupListChanged();
            }
        }
    }

    public void notifyGroupListSync(int count) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupListDelegate) {
                ((IGroupListDelegate) d).onGroupListSync(count);
            }
        }
    }

    public void notifyGroupPush(String groupId, IMPush push) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupPushDelegate) {
                ((IGroupPushDelegate) d).onGroupPushMsg(groupId, push);
            }
        }
    }

    public void notifyGroupReadChanged(String groupId) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupReadChangedDelegate) {
                ((IGroupReadChangedDelegate) d).onGroupReadChanged(groupId);
            }
        }
    }

    public void notifyGroupResponse(String msgId, long time, int errCode) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupResponseDelegate) {
                ((IGroupResponseDelegate) d).onGroupResponse(msgId, time, errCode);
            }
        }
    }

    private void notifyGroupMessage(String groupId, ChatMessage msg) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupMessageDelegate) {
                ((IGroupMessageDelegate) d).onGroupMessage(groupId, msg);
            }
        }
    }

    private void notifyGroupLocation(String groupId, Location location) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupLocationDelegate) {
                ((IGroupLocationDelegate) d).onGroupLocation(groupId, location);
            }
        }
    }

    private void notifyGroupRecall(String groupId, JSONArray msgids, JSONObject defaultMsg) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupRecallDelegate) {
                ((IGroupRecallDelegate) d).onGroupRecall(groupId, msgids, defaultMsg);
            }
        }
    }

    private void notifyGroupMsgRead(String groupId, JSONArray msgids, JSONObject summary) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupMsgReadDelegate) {
                ((IGroupMsgReadDelegate) d).onGroupMsgRead(groupId, msgids, summary);
            }
        }
    }

    private void notifyGroupClose(String groupId) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupCloseDelegate) {
                ((IGroupCloseDelegate) d).onGroupClose(groupId);
            }
        }
    }

    private void notifyGroupAddMember(String groupId, JSONArray uids) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupMemberDelegate) {
                ((IGroupMemberDelegate) d).onGroupAddMember(groupId, uids);
            }
        }
    }

    private void notifyGroupRemoveMember(String groupId, JSONArray uids) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupMemberDelegate) {
                ((IGroupMemberDelegate) d).onGroupRemoveMember(groupId, uids);
            }
        }
    }

    private void notifyGroupKickSelf(String groupId) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupMemberDelegate) {
                ((IGroupMemberDelegate) d).onGroupKickSelf(groupId);
            }
        }
    }

    private void notifyGroupJoinSelf(String groupId, JSONArray uids) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupMemberDelegate) {
                ((IGroupMemberDelegate) d).onGroupJoinSelf(groupId, uids);
            }
        }
    }

    private void notifyGroupVehicleOpen(String groupId, JSONObject content) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupVehicleDelegate) {
                ((IGroupVehicleDelegate) d).onGroupVehicleOpen(groupId, content);
            }
        }
    }

    private void notifyGroupVehicleClose(String groupId, JSONObject content) {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IGroupVehicleDelegate) {
                ((IGroupVehicleDelegate) d).onGroupVehicleClose(groupId, content);
            }
        }
    }

    private void notifyAttachCommunity() {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IBabyCommunityDelegate) {
                ((IBabyCommunityDelegate) d).onAttachCommunity();
            }
        }
    }

    private void notifyDetachCommunity() {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof IBabyCommunityDelegate) {
                ((IBabyCommunityDelegate) d).onDetachCommunity();
            }
        }
    }

    private void notifyNetWorkOpen() {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof NetWorkStateListener) {
                ((NetWorkStateListener) d).onNetWorkOpen();
            }
        }
    }

    private void notifyNetWorkClose() {
        for (GroupInterface d : copyDelegates()) {
            if (d instanceof NetWorkStateListener) {
                ((NetWorkStateListener) d).onNetWorkClose();
            }
        }
    }
}
