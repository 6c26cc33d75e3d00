/*
 * Holds one group chat's messages and unread state and passes every change on to one
 * IChatDataDelegate. Once registered with GroupList, it receives that group's sends, incoming
 * messages, recalls, read receipts and pushes. Messages are kept in an ordered list and an id map,
 * and addMessage and removeMessage keep the two in step. History is loaded through an
 * IMGroupMessage created on first use, and its query results are merged into the list. After each
 * query, read receipts for the current user are sent one batch at a time. Subclasses supply the
 * extra data for outgoing messages and the teacher and guardian lists used to build receipt
 * entries.
 */
package com.velvivex.itofoolibrary.im;

import android.text.TextUtils;
import android.widget.Toast;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.im.group.GroupChatDataExtra;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatData
        implements GroupList.IGroupResponseDelegate, GroupList.IGroupMessageDelegate,
        GroupList.IGroupRecallDelegate, GroupList.IGroupMsgReadDelegate, GroupList.IGroupPushDelegate,
        IMGroupMessage.IMsgCallback {

    /**
     * A null message id means there is nothing unread, and isUnReadEmpty checks exactly that,
     * whatever the count says.
     */
    public static class ChatUnReadInformation {
        public int _unreadCount;    // 未读数
        public String _unreadMsgId; // 未读消息标识

        public void clear() {
            _unreadCount = 0;
            _unreadMsgId = null;
        }
    }

    /**
     * Every notify helper below skips the call when no delegate is set, so a missing delegate
     * simply drops the events.
     */
    public interface IChatDataDelegate {

        void onMessageListChanged(final boolean ifNormal);

        void onMessageAdded(final ChatMessage msg, final boolean ifLocal);

        void onMessageRemoved(final ChatMessage msg, final int flags);

        void onMessageResponse(final ChatMessage msg, final int errCode);

        void onMessageReceived(final ChatMessage msg);

        void onMessagePush(final IMPush msg);

        void onMessageReadChanged(final ChatMessage msg);

        void onUnReadInfoChanged(final int unreadCount, final String unreadMsgId);

        void onSyncComplete(final int total, final int count, final boolean if_fullCount);

        void onJumpUnreadMessage(final int msgCount);
    }

    protected IChatDataDelegate _delegate;
    protected String _groupId;
    /**
     * Used only when the IMGroupMessage is first created, so setContentType has no effect on
     * history loading once that object exists.
     */
    protected String _contentType = "text/plain,image/*";
    protected IMGroupMessage mIMGroupMessage;
    /**
     * Holds the same message objects as mMapIdentifyMsg, which is keyed by getId. Both must change
     * together or existMsg and the id lookups go stale.
     */
    protected final ArrayList<ChatMessage> mChatMessages = new ArrayList<>();
    protected final Map<String, ChatMessage> mMapIdentifyMsg = new HashMap<>();
    protected final ChatUnReadInformation _unreadInfo = new ChatUnReadInformation();
    /**
     * A queue of message batches waiting to be reported as read. Only one batch is sent at a time.
     */
    private final ArrayList<ArrayList<ChatMessage>> mSetReadList = new ArrayList<>();
    /**
     * Cleared while a read request is in flight, so a second request cannot start until the first
     * one's callback runs.
     */
    private boolean isRequestFinish = true;

    public void setDelegate(final IChatDataDelegate delegate) {
        _delegate = delegate;
    }

    public void setGroupId(final String id) {
        _groupId = id;
    }

    public String getGroupId() {
        return _groupId;
    }

    public void setContentType(final String contentType) {
        _contentType = contentType;
    }

    public void registerGroupDelegate() {
        GroupList.sInstance.addDelegate(this);
    }
    public void unregisterGroupDelegate() {
        GroupList.sInstance.delDelegate(this);
    }

    /**
     * Copies messages from the cached ChatData for this group, if GroupList has one. The list and
     * map take the same message objects, not copies. Unread info is reset rather than copied. The
     * cached IMGroupMessage is cloned and bound to this instance so its callbacks come here. With
     * no cached data nothing changes.
     */
    public void loadData() {
        ChatData data = GroupList.sInstance.getChatDataByGroupId(_groupId);
        if (data != null) {
            mChatMessages.clear();
            mMapIdentifyMsg.clear();
            _unreadInfo.clear();

            mChatMessages.addAll(data.mChatMessages);
            mMapIdentifyMsg.putAll(data.mMapIdentifyMsg);

            if(data.mIMGroupMessage != null) {
                mIMGroupMessage = (IMGroupMessage)data.mIMGroupMessage.clone();
                mIMGroupMessage.bindToChatData(this);
            }
        }
    }

    public void loadUnReadInfo() {}

    public ArrayList<ChatMessage> getChatMessages() {
        return mChatMessages;
    }


    public boolean isUnReadEmpty() {
        return _unreadInfo._unreadMsgId == null ;
    }

    public int getUnReadMsgCount() {
        return _unreadInfo._unreadCount;
    }

    public String getUnReadMsgId() { return _unreadInfo._unreadMsgId; }

    public void updateUnRead(int count, String msgId) {
        _unreadInfo._unreadCount = count;
        _unreadInfo._unreadMsgId = msgId;
    }

    public void updateUnReadCount(int count) {
        _unreadInfo._unreadCount = count;
    }

    public void clearUnReadInfo() {
        _unreadInfo.clear();
    }

    /**
     * Stores this instance in GroupList under the group id, which is where a later loadData reads
     * it from.
     */
    public void releaseInstance() {
        GroupList.sInstance.setGroupChatData(_groupId, this);
    }

    public void clear() {
        mChatMessages.clear();
        mMapIdentifyMsg.clear();
        _unreadInfo.clear();
    }

    /**
     * No duplicate check or sorting happens here. Callers such as onGroupMessage check existMsg
     * first, and sortMessages restores time order when needed.
     */
    protected void addMessage(final ChatMessage msg) {
        mChatMessages.add(msg);
        mMapIdentifyMsg.put(msg.getId(), msg);
    }

    protected void removeMessage(final ChatMessage msg) {
        mChatMessages.remove(msg);
        mMapIdentifyMsg.remove(msg.getId());
    }

    /**
     * Sorts by time, oldest first. Collections.sort is stable, so messages with equal times keep
     * their current order.
     */
    protected void sortMessages() {
        Collections.sort(mChatMessages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage a, ChatMessage b) {
                return a.time.compareTo(b.time);
            }
        });
    }

    public boolean existMsg(final String identify) {
        return mMapIdentifyMsg.get(identify) != null;
    }

    public boolean existMsg(final ChatMessage msg) {
        return existMsg(msg.getId());
    }

    public final ArrayList<ChatMessage> getMessages() {
        return mChatMessages;
    }

    /**
     * A server reply for a message sent from here. Ids not in the map are ignored. On success the
     * send timestamp is replaced by the server time, but only when that time is positive.
     */
    @Override
    public void onGroupResponse(String msgId, long time, int errCode) {
        ChatMessage chatMessage = mMapIdentifyMsg.get(msgId);
        if (chatMessage == null)
            return;

        chatMessage.removeTimeOutCheck();
        if (errCode == 0) {
            chatMessage.setStateNormal();
            chatMessage.local = false;

            if(time > 0) {
                chatMessage.time.setTimeInMillis(time);
            }

        } else {
            chatMessage.setStateSendErr(errCode);
        }

        notifyMessageResponse(chatMessage, errCode);
    }

    @Override
    public void onGroupMessage(String groupId, final ChatMessage chatMessage) {
        // The group id is compared without regard to case, and _groupId must already be set,
        // because equalsIgnoreCase is called on it.
        if (!_groupId.equalsIgnoreCase(groupId))
            return;

        // A message already in the map, for example one echoed back after a local send, is dropped
        // without any notification.
        if (existMsg(chatMessage))
            return;

        addMessage(chatMessage);
        notifyMessageReceived(chatMessage);
    }

    @Override
    public void onGroupRecall(String groupId, JSONArray msgids, JSONObject defaultMsg) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;

        // Each recalled id marks the matching message as deleted and also marks any quote of it in
        // other messages. Ids that are not loaded still update those quotes. The list is notified
        // once, after all ids are handled.
        for(int i = 0; i < msgids.length(); i++) {
            final String msgid = msgids.optString(i);
            ChatMessage chatMessage = mMapIdentifyMsg.get(msgid);
            if(chatMessage != null) {
                chatMessage.deleted = 1;
            }

            for(ChatMessage msg : mChatMessages) {
                if(msg.quote != null && msg.quote.getId().equalsIgnoreCase(msgid)) {
                    msg.quote.deleted = 1;
                }
            }
        }
        notifyMessageListChanged(true);
    }

    @Override
    public void onGroupMsgRead(String groupId, JSONArray msgids, JSONObject summary) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;

        for(int i = 0; i < msgids.length(); i++) {

            final String msgId = msgids.optString(i);
            ChatMessage chatMessage = mMapIdentifyMsg.get(msgId);
            if(chatMessage != null) {
                // The reader is taken from the summary's user field and applied to every listed
                // message.
                setUserRead(chatMessage, summary.optInt("user"));
            }
        }
        notifyMessageListChanged(true);
    }

    /**
     * Builds the receipt list from the member lists if the message has none, then sets if_ack on
     * every entry whose receiver equals user.
     */
    public void setUserRead(ChatMessage chatMessage, int user) {

        if(chatMessage.getAckmsgs() == null) {
            generateAckmsgs(chatMessage);
        }

        if(chatMessage.getAckmsgs() != null) {
            JSONArray jsonArray = chatMessage.getAckmsgs();
            JSONObject jsonObject = null;
            for(int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.optJSONObject(i);
                if(jsonObject.optInt("receiver") == user) {
                    try {
                        jsonObject.put("if_ack", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onGroupPushMsg(String groupId, final IMPush pushMessage) {
        if (!_groupId.equalsIgnoreCase(groupId))
            return;

        notifyMessagePush(pushMessage);
    }

    /**
     * When GroupList reports that it removed push data for this group, it tells its listeners with
     * a null push.
     */
    public void checkPushData() {
        if(GroupList.sInstance.checkRemoveGroupPushMsgByChatData(_groupId, this)) {
            GroupList.sInstance.notifyGroupPush(_groupId, null);
        }
    }

    @Override
    public void onUnReadChanged(int count, String msgid) {
        notifyUnReadInfoChanged(count, msgid);
    }

    /**
     * Known messages only merge their receipt lists, while unknown ones are added; counter counts
     * the new ones only. Sorting and the list notification happen only for a non-empty result.
     * Read marking and the sync callback happen on every call.
     */
    @Override
    public void onMsgQuery(ArrayList<IMMessage> list, int totalCount, boolean ifRemote) {
        int counter = 0;
        if (list != null && !list.isEmpty()) {
            for (IMMessage msg : list) {
                final ChatMessage chatMessage = mMapIdentifyMsg.get(msg.getMessageId());
                if (chatMessage != null) {
                    mergeAckMsgs(chatMessage, msg.jsonItem.optJSONArray("ackmsgs"));
                } else {
                    addMessage(ChatMessage.msgFromQuery(msg));
                    counter++;
                }
            }

            sortMessages();
            notifyMessageListChanged(true);
        }
        setGroupMessageRead();
        notifySyncComplete(totalCount, counter, ifRemote);
    }

    /**
     * Replaces any queued batches with one batch holding every message still unread by the current
     * user. If a request is already in flight, that batch waits for its callback.
     */
    public void setGroupMessageRead() {
        if(!mChatMessages.isEmpty()) {
            ArrayList<ChatMessage> unReadMsgs = getSelfUnReadMessagesFrom(mChatMessages);

            if(!unReadMsgs.isEmpty()) {
                mSetReadList.clear();
                mSetReadList.add(unReadMsgs);
                requestGroupMessageRead();
            }
        }
    }

    /**
     * Sends one batch and lets the callback drive the next. On success every message in the batch
     * is marked read for the current user locally. A 417 reply retries after 1000 ms, but only
     * with the messages still unread at that point. Either way the callback then tries the next
     * queued batch.
     */
    private void requestGroupMessageRead() {
        if(mSetReadList.isEmpty() || !isRequestFinish) {
            return;
        }

        isRequestFinish = false;
        final ArrayList<ChatMessage> unReadMsgs = mSetReadList.remove(0);
        JSONArray msgIds = getUnReadMessageIdsFrom(unReadMsgs);

        IMGroup.setGroupMessageRead(_groupId, msgIds, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long queryId, String content, int iErrCode) {
                isRequestFinish = true;
                if(iErrCode == 0) {
                    int user = Network.getInstance().getUserId();
                    for(int i = 0; i < unReadMsgs.size(); i++) {
                        ChatMessage chatMessage = unReadMsgs.get(i);
                        setUserRead(chatMessage, user);
                        notifyMessageReadChanged(chatMessage);
                    }
                }else if(iErrCode == 417) {
                    BaseApplication.sharedApplication().getMainThreadHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<ChatMessage> unReadMessages = getSelfUnReadMessagesFrom(unReadMsgs);
                            if(unReadMessages.isEmpty()) {
                                return;
                            }
                            mSetReadList.add(unReadMessages);
                            requestGroupMessageRead();
                        }
                    }, 1000L);
                }
                requestGroupMessageRead();
            }
        });
    }

    /**
     * Skips the user's own messages. A message is included when any of its receipt entries names
     * the current user with if_ack still false. Messages whose receipt list is empty are never
     * included.
     */
    private ArrayList<ChatMessage> getSelfUnReadMessagesFrom(ArrayList<ChatMessage> msgs) {
        int user = Network.getInstance().getUserId();
        ArrayList<ChatMessage> unReadMessages = new ArrayList<>();

        for (int i = 0; i < msgs.size(); i++) {
            ChatMessage chatMessage = msgs.get(i);
            if (chatMessage.from == user) {
                continue;
            }
            if(chatMessage.ackmsgs == null) {
                generateAckmsgs(chatMessage);
            }

            if(chatMessage.ackmsgs != null && chatMessage.ackmsgs.length() > 0) {
                JSONObject jsonObject = null;
                for(int j = 0; j < chatMessage.ackmsgs.length(); j++) {
                    jsonObject = chatMessage.ackmsgs.optJSONObject(j);
                    int receiver = jsonObject.optInt("receiver");
                    boolean ifAck = jsonObject.optBoolean("if_ack");
                    if(!ifAck && receiver == user) {
                        unReadMessages.add(chatMessage);
                        break;
                    }
                }
            }
        }
        return unReadMessages;
    }

    /**
     * Ids are collected in the same order as the batch.
     */
    private JSONArray getUnReadMessageIdsFrom(ArrayList<ChatMessage> msgs) {
        JSONArray msgIds = new JSONArray();
        for(int i = 0; i < msgs.size(); i++) {
            ChatMessage chatMessage = msgs.get(i);
            msgIds.put(chatMessage.id);
        }
        return msgIds;
    }

    /**
     * Does nothing if the message already has receipts. Otherwise it adds one unacknowledged entry
     * per teacher, then one per guardian who is not also a teacher, leaving out the sender. For
     * example, teachers 1 and 2, guardians 2 and 3 and sender 1 give entries for receivers 2 and
     * 3.
     */
    public void generateAckmsgs(ChatMessage chatMessage) {
        if(chatMessage.getAckmsgs() == null) {
            JSONArray jsonAckmsgs = new JSONArray();
            chatMessage.ackmsgs = jsonAckmsgs;
            ArrayList<Integer> teacherArray = getDataExtra().getTeacherArray();

            for(int i = 0; i < teacherArray.size(); i++) {
                if(chatMessage.from != teacherArray.get(i)) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("groupid", _groupId);
                        jsonObject.put("sender", chatMessage.from);
                        jsonObject.put("receiver", teacherArray.get(i));
                        jsonObject.put("msgid", chatMessage.getId());
                        jsonObject.put("if_ack", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonAckmsgs.put(jsonObject);
                }
            }

            ArrayList<Integer> guardianArray = getDataExtra().getGuardianArray();
            // Drops guardians who are also teachers so nobody gets two entries. This works on the
            // list that getDataExtra returns.
            guardianArray.removeAll(teacherArray);
            for(int i = 0; i < guardianArray.size(); i++) {
                if(chatMessage.from != guardianArray.get(i)) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("groupid", _groupId);
                        jsonObject.put("sender", chatMessage.from);
                        jsonObject.put("receiver", guardianArray.get(i));
                        jsonObject.put("msgid", chatMessage.getId());
                        jsonObject.put("if_ack", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonAckmsgs.put(jsonObject);
                }
            }
        }
    }

    /**
     * The incoming array becomes the message's receipt list. Before that, any receiver already
     * acknowledged locally is marked acknowledged in it. So if receiver 5 is acked locally but
     * false in the server copy, it ends up true, and a stale copy cannot undo a local read.
     */
    public void mergeAckMsgs(ChatMessage chatMessage, JSONArray jsonArray) {
        if(chatMessage.ackmsgs == null) {
            chatMessage.ackmsgs = jsonArray;
        }else {
            Set<Integer> receivers = new HashSet<>();
            JSONObject jsonObject = null;
            for(int i = 0; i < chatMessage.ackmsgs.length(); i++) {
                jsonObject = chatMessage.ackmsgs.optJSONObject(i);

                int receiver = jsonObject.optInt("receiver");
                boolean ifAck = jsonObject.optBoolean("if_ack");

                if(ifAck) {
                    receivers.add(receiver);
                }
            }

            if(!receivers.isEmpty()) {
                for(int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.optJSONObject(i);

                    int receiver = jsonObject.optInt("receiver");
                    boolean ifAck = jsonObject.optBoolean("if_ack");

                    if(!ifAck && receivers.contains(receiver)) {
                        try {
                            jsonObject.put("if_ack", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            chatMessage.ackmsgs = jsonArray;
        }
    }

    @Override
    public void onJumpUnReadMessage(int msgCount) {
        notifyJumpUnReadMessage(msgCount);
    }

    /**
     * Reports false until an IMGroupMessage has been created.
     */
    public boolean isUpdated() {
        return mIMGroupMessage != null && mIMGroupMessage.isUpdated();
    }

    /**
     * Creates the IMGroupMessage on first use and passes this instance as the callback, so results
     * arrive through onMsgQuery.
     */
    public void getOldMessages() {
        if (mIMGroupMessage == null) {
            mIMGroupMessage = new IMGroupMessage(_groupId, _contentType);
            mIMGroupMessage.bindToChatData(this);
        }
        mIMGroupMessage.getOldHistory(this);
    }

    public void getNewMessages() {
        if (mIMGroupMessage == null) {
            mIMGroupMessage = new IMGroupMessage(_groupId, _contentType);
            mIMGroupMessage.bindToChatData(this);
        }
        // Also clears this group's unread and push state in GroupList once the newest page has
        // been requested.
        mIMGroupMessage.getNewest(this);
        resetUnRead();
    }

    // 获取 未读 用于请求未读 和  滚动到未读
    public void getUnreadMessages() {
        if (mIMGroupMessage == null) {
            mIMGroupMessage = new IMGroupMessage(_groupId, _contentType);
            mIMGroupMessage.bindToChatData(this);
        }
        mIMGroupMessage.jumpUnRead(this);
    }


    public void getNewest_Readlist() {
        if (mIMGroupMessage == null) {
            mIMGroupMessage = new IMGroupMessage(_groupId, _contentType);
            mIMGroupMessage.bindToChatData(this);
        }
        mIMGroupMessage.getNewest_Readlist(this);
    }

    // actions
    public boolean sendMessage(final String text, ChatMessage quoteMessage) {
        final ChatMessage msg = new ChatMessage(Network.getInstance().getUserId(), text, Mime.MIME_PLAN_TEXT.getMimeType(), getSelfExtra(), quoteMessage);
        msg.setStateSending();
        addMessage(msg);
        notifyMessageAdded(msg, true);

        // 开启超时检查
        msg.startTimeOutCheck();
        GroupList.sInstance.sendGroupMessage(_groupId, msg);

        return true;
    }

    /**
     * Goes through GroupList's accessory path, which is different from sendMessage. No timeout
     * check is started here.
     */
    public boolean sendImage(final String path) {
        final ChatMessage msg = ChatMessage.msgFromImage(Network.getInstance().getUserId(), "", path, getSelfExtra());
        msg.setStateSending();
        addMessage(msg);
        notifyMessageAdded(msg, true);

        GroupList.sInstance.sendGroupAccessory(_groupId, msg);

        return true;
    }


    /**
     * Sent as an ordinary message with a timeout check, unlike sendImage, which goes through the
     * accessory path.
     */
    public boolean sendImageUrl(final String url) {
        final ChatMessage msg = ChatMessage.msgFromImage(Network.getInstance().getUserId(), "", url, getSelfExtra());
        msg.setStateSending();
        addMessage(msg);
        notifyMessageAdded(msg, true);

        // 开启超时检查
        msg.startTimeOutCheck();
        GroupList.sInstance.sendGroupMessage(_groupId, msg);

        return true;
    }

    public void retrySend(final ChatMessage msg) {
        // A new local time, plus removal and re-adding, moves the message to the end of the list.
        // Listeners see a removal and then a local addition.
        msg.time = new GregorianCalendar();
        msg.setStateSending();

        // 移除出去
        removeMessage(msg);
        notifyMessageRemoved(msg, 0);

        // 重新添加
        addMessage(msg);
        notifyMessageAdded(msg, true);

        // Images whose media is still local go through the accessory queue again. Everything else
        // is resent with a new timeout check.
        if (msg.getContentType().equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType()) && msg.isMediaLocal()) {
            // 图片要放到队列里面重试
            GroupList.sInstance.sendGroupAccessory(_groupId, msg);
        } else {
            // 开启超时检查
            msg.startTimeOutCheck();
            GroupList.sInstance.sendGroupMessage(_groupId, msg);
        }
    }

    /**
     * The message is marked deleted only after the server confirms. A 400 reply carrying code 1101
     * shows a toast, and other failures leave the message as it was.
     */
    public void deleteMessage(final ChatMessage msg) {
        IMGroup.deleteGroupMessage(msg.id, _groupId, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestTime, String o, int error) {
                if(error == 0) {
                    msg.deleted = 1;
                    notifyMessageListChanged(true);
                }else if(error == 400 && !TextUtils.isEmpty(o)) {
                    JSONObject obj = Network.parseJSONObject(o);
                    if (obj != null && obj.optInt("code") == 1101) {
                        Toast.makeText(BaseApplication.sharedApplication(), R.string.event_recall_1101, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Marks the group read in GroupList and clears its push data, telling GroupList's listeners
     * after each step.
     */
    public void resetUnRead() {
        // group
        GroupList.sInstance.setGroupRead(getGroupId());
        GroupList.sInstance.notifyGroupReadChanged(getGroupId());

        // clear push data
        GroupList.sInstance.clearGroupPushMsg(getGroupId());
        GroupList.sInstance.notifyGroupPush(getGroupId(), null);
    }

    // user
    protected abstract JSONObject getSelfExtra();
    /**
     * Supplies the teacher and guardian id lists that generateAckmsgs turns into receipt entries.
     */
    protected abstract GroupChatDataExtra getDataExtra();
    // notifies
    protected void notifyMessageListChanged(final boolean ifNormal) {
        if (_delegate != null)
            _delegate.onMessageListChanged(ifNormal);
    }

    protected void notifyUnReadInfoChanged(final int unreadCount, final String unreadMsgId) {
        if (_delegate != null)
            _delegate.onUnReadInfoChanged(unreadCount, unreadMsgId);
    }

    protected void notifyJumpUnReadMessage(final int msgCount) {
        if (_delegate != null)
            _delegate.onJumpUnreadMessage(msgCount);

    }

    protected void notifySyncComplete(final int total, final int count, final boolean if_fullCount) {
        if (_delegate != null)
            _delegate.onSyncComplete(total, count, if_fullCount);
    }

    protected void notifyMessageAdded(final ChatMessage msg, final boolean ifLocal) {
        if (_delegate != null)
            _delegate.onMessageAdded(msg, ifLocal);
    }

    protected void notifyMessageRemoved(final ChatMessage msg, final int flags) {
        if (_delegate != null)
            _delegate.onMessageRemoved(msg, flags);
    }

    protected void notifyMessageResponse(final ChatMessage msg, final int errCode) {
        if (_delegate != null)
            _delegate.onMessageResponse(msg, errCode);
    }

    protected void notifyMessageReceived(final ChatMessage msg) {
        if (_delegate != null)
            _delegate.onMessageReceived(msg);
    }

    protected void notifyMessagePush(final IMPush msg) {
        if (_delegate != null)
            _delegate.onMessagePush(msg);
    }

    protected void notifyMessageReadChanged(final ChatMessage msg) {
        if (_delegate != null)
            _delegate.onMessageReadChanged(msg);
    }
}
