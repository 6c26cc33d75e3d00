package com.velvivex.itofoolibrary.chat;

import android.text.TextUtils;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.CommentList;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.data.ReplyInterlocutionList;
import com.velvivex.itofoolibrary.data.ReplyUnRead;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataBabyEvent;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of one Q&A chat: the topic (as a reply with replyTo 0), its replies from
 * ReplyInterlocutionList, the pending pushes, and the evaluation of the teachers. Events of
 * other topics are filtered out before they reach the delegates.
 */
public class ChatMessageData implements ReplyInterlocutionList.IReplyInterlocutionListContextDelegate,
        BabyPushMessage.ToddlerCarePushDelegate, Interlocution.StartTopicObserver, Interlocution.DeleteTopicObserver {

    public interface IChatTopicDelegate {
        void onTopicAdded(ReplyInterlocution topic, boolean sending);

        void onTopicDeleted(ReplyInterlocution topic);

        void onTopicStateChanged(ReplyInterlocution topic);

        void onStartTopicSuccess(int localId, ReplyInterlocution topic);

        void onStartTopicError(int localId, int errorCode);
    }

    public interface IPushMessageChangedDelegate {
        void onPushMessageChanged();
    }

    // local (unsent) replies get negative ids, unique within the session
    private static int sLocalReplyId = -(int) ((System.currentTimeMillis() / 1000) % 100000000) - 1;

    private static synchronized int nextLocalReplyId() {
        return sLocalReplyId--;
    }

    private ReplyInterlocutionList.IReplyInterlocutionListContextDelegate _delegate;
    private IChatTopicDelegate _topicDelegate;
    private IPushMessageChangedDelegate _pushDelegate;

    private boolean mIsLoaded;
    private int mBabyId;
    private int mReplyToId;
    private ReplyInterlocution mTopic;
    private int mEvaluationId;
    private CommentList.CommentData mCommentData;

    public void setDelegate(ReplyInterlocutionList.IReplyInterlocutionListContextDelegate delegate) {
        _delegate = delegate;
    }

    public void setTopicDelegate(IChatTopicDelegate delegate) {
        _topicDelegate = delegate;
    }

    public void setPushMessageChangedDelegate(IPushMessageChangedDelegate delegate) {
        _pushDelegate = delegate;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public int getReplyToId() {
        return mReplyToId;
    }

    public int getBabyId() {
        return mBabyId;
    }

    public ReplyInterlocution getTopic() {
        return mTopic;
    }

    public int getEvaluationId() {
        return mEvaluationId;
    }

    public void setEvaluationId(int evaluationId) {
        mEvaluationId = evaluationId;
    }

    public CommentList.CommentData getCommentData() {
        return mCommentData;
    }

    public void setCommentData(CommentList.CommentData commentData) {
        mCommentData = commentData;
    }

    /**
     * Loads once until clear(): the topic (from a search result when given) and the stored
     * replies; a searched reply is put into the list so the chat can show it.
     */
    public boolean checkLoadData(int babyId, int replyToId, String jsonSearch, String jsonSearchReply) {
        if (mIsLoaded) {
            return false;
        }
        mIsLoaded = true;
        mBabyId = babyId;
        mReplyToId = replyToId;

        if (jsonSearch != null) {
            JSONObject json = Network.parseJSONObject(jsonSearch);
            if (json != null) {
                Interlocution.getInstance().updateTopic(Interlocution.JSONObjToInterlocution(json));
            }
        }
        updateTopicData();

        ReplyInterlocutionList.getInstance().loadMessagesByReplyToId(mReplyToId);
        if (jsonSearchReply != null) {
            JSONObject json = Network.parseJSONObject(jsonSearchReply);
            if (json != null) {
                ReplyInterlocutionList.getInstance().addSearchResultToList(mReplyToId, ReplyInterlocution.parseReplyInterlocution(json));
            }
        }
        return true;
    }

    public void clear() {
        mIsLoaded = false;
        mTopic = null;
    }

    /**
     * Pair with unRegisterObserver, or the shared lists keep calling this object.
     */
    public void registerObserver() {
        ReplyInterlocutionList.getInstance().addDelegate(this);
        BabyPushMessage.sIntance.addDelegate(this);
        Interlocution.getInstance().registerStartTopicObserver(this);
        Interlocution.getInstance().registerDeleteTopicObserver(this);
    }

    public void unRegisterObserver() {
        Interlocution.getInstance().unregisterDeleteTopicObserver(this);
        Interlocution.getInstance().unregisterStartTopicObserver(this);
        BabyPushMessage.sIntance.delDelegate(this);
        ReplyInterlocutionList.getInstance().delDelegate(this);
    }

    // ---- topic ----

    private void updateTopicData() {
        InterlocutionMsg msg = Interlocution.getInstance().getTopicById(mReplyToId);
        mTopic = (msg != null) ? createTopicReply(msg) : null;
    }

    /**
     * The topic shown above the replies, rebuilt from the cached topic.
     */
    public void updateTopic() {
        updateTopicData();
    }

    private static ReplyInterlocution createTopicReply(InterlocutionMsg msg) {
        ReplyInterlocution topic = new ReplyInterlocution();
        topic.id = msg.getId();
        topic.replyTo = 0;
        topic.babyid = msg.getBabyId();
        topic.user = msg.getUserId();
        topic.userLogo = msg.getUserLogo();
        topic.relationship = msg.getRelation();
        topic.identity = msg.getIdentity();
        topic.subject = msg.getSubject();
        topic.mime = msg.getMime();
        topic.content = msg.getContent();
        topic.tag = msg.getTag();
        topic.deleted = msg.isDeleted();
        topic._uuid = msg.getUUID();
        topic.createTime = msg.getCreated();
        topic.modifyTime = msg.getModified();
        if (msg.state == InterlocutionMsg.STATE_SENDING) {
            topic.setStateSending();
        } else if (msg.state == InterlocutionMsg.STATE_SEND_ERR) {
            topic.setStateSendErr(msg.errCode);
        } else {
            topic.setStateNormal();
        }
        return topic;
    }

    /**
     * Posts a topic whose start failed again.
     */
    public void retrySendTopic() {
        InterlocutionMsg msg = Interlocution.getInstance().getTopicById(mReplyToId);
        if (msg == null) {
            return;
        }
        Interlocution.getInstance().resendTopic(msg);
        if (mTopic != null) {
            mTopic.setStateSending();
            if (_topicDelegate != null) {
                _topicDelegate.onTopicStateChanged(mTopic);
            }
        }
    }

    @Override
    public void onStartTopicRes(int localId, InterlocutionMsg topic, int errorCode) {
        if (localId != mReplyToId) {
            return;
        }
        if (errorCode == 0) {
            mReplyToId = topic.getId();
            mTopic = createTopicReply(topic);
            if (_topicDelegate != null) {
                _topicDelegate.onStartTopicSuccess(localId, mTopic);
            }
        } else {
            if (mTopic != null) {
                mTopic.setStateSendErr(errorCode);
            }
            if (_topicDelegate != null) {
                _topicDelegate.onStartTopicError(localId, errorCode);
            }
        }
    }

    @Override
    public void onDeleteTopicRes(InterlocutionMsg topic, int errorCode) {
        if (errorCode != 0 || topic == null || topic.getId() != mReplyToId) {
            return;
        }
        notifyTopicDeleted();
    }

    private void notifyTopicDeleted() {
        ReplyInterlocution deleted = mTopic;
        mTopic = null;
        if (_topicDelegate != null && deleted != null) {
            _topicDelegate.onTopicDeleted(deleted);
        }
    }

    // ---- replies ----

    private ReplyInterlocutionList.MessageList getMessageList() {
        return ReplyInterlocutionList.getInstance().getMessageListByInterlocutionId(mReplyToId);
    }

    /**
     * The replies the server knows (id > 0), as a new list the caller may change.
     */
    public ArrayList<ReplyInterlocution> getMessages() {
        ArrayList<ReplyInterlocution> result = new ArrayList<>();
        ReplyInterlocutionList.MessageList list = getMessageList();
        if (list != null) {
            for (ReplyInterlocution ri : list.getMessages()) {
                if (ri.id > 0) {
                    result.add(ri);
                }
            }
        }
        return result;
    }

    /**
     * The replies still being sent or failed (id <= 0), as a new list.
     */
    public ArrayList<ReplyInterlocution> getLocalMessages() {
        ArrayList<ReplyInterlocution> result = new ArrayList<>();
        ReplyInterlocutionList.MessageList list = getMessageList();
        if (list != null) {
            for (ReplyInterlocution ri : list.getMessages()) {
                if (ri.id <= 0) {
                    result.add(ri);
                }
            }
        }
        return result;
    }

    /**
     * The teachers (every identity but guardian) who replied, one entry per user with "user" and
     * "relation", for the evaluation dialog.
     */
    public JSONArray getAllRepliedTeachers() {
        JSONArray teachers = new JSONArray();
        ArrayList<Integer> users = new ArrayList<>();
        for (ReplyInterlocution ri : getMessages()) {
            if (ri.deleted || ri.identity == ReplyInterlocution.IDENTITY_GUARDIAN || users.contains(ri.user)) {
                continue;
            }
            users.add(ri.user);
            JSONObject teacher = new JSONObject();
            try {
                teacher.put("user", ri.user);
                teacher.put("relation", ri.relationship);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            teachers.put(teacher);
        }
        return teachers;
    }

    /**
     * Newer replies: a sync from the newest server reply, passing the stored unread marker so the
     * box can jump to it.
     */
    public void getNewMessages() {
        if (mReplyToId <= 0) {
            notifyNoSync();
            return;
        }
        ReplyInterlocutionList.MessageList list = getMessageList();
        ReplyInterlocution latest = (list != null) ? list.getLatestMessage() : null;
        ReplyUnRead unRead = ReplyInterlocutionList.loadRepyUnReadByReplyToId(mReplyToId);
        int unReadMsgId = (unRead != null) ? unRead.mMsgId : 0;
        ReplyInterlocutionList.checkLastMessages(mReplyToId, unReadMsgId, (latest != null) ? latest.id : 0);
    }

    public void getOldMessages() {
        if (mReplyToId <= 0) {
            notifyNoSync();
            return;
        }
        ReplyInterlocutionList.getOlderData(mReplyToId);
    }

    // an unsent topic has nothing on the server: the pull ends at once
    private void notifyNoSync() {
        if (_delegate != null) {
            _delegate.onSyncReplyInterlocution(mReplyToId, 0, 0, false, false, 0);
        }
    }

    private ReplyInterlocution createNew(String mime, String content) {
        ReplyInterlocution ri = new ReplyInterlocution();
        ri.id = nextLocalReplyId();
        ri.createTime = new GregorianCalendar();
        ri.modifyTime = (GregorianCalendar) ri.createTime.clone();
        ri.replyTo = mReplyToId;
        ri.babyid = mBabyId;
        ri.user = Network.getInstance().getUserId();
        BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
        if (baby != null) {
            ri.relationship = baby._relation;
        }
        ri.userLogo = Network.getInstance().getUserLogo();
        ri.identity = BaseApplication.sharedApplication().isApplicationGuardianCare()
                ? ReplyInterlocution.IDENTITY_GUARDIAN : ReplyInterlocution.IDENTITY_TODDLER;
        ri.mime = mime;
        ri.content = content;
        ri._uuid = CoreDataBabyEvent.generateLocalUUID();
        ri.setStateSending();
        return ri;
    }

    private boolean send(ReplyInterlocution ri) {
        ReplyInterlocutionList.sendMessage(ri);
        ReplyInterlocutionList.getInstance().notifyListChanged(mReplyToId, false);
        return true;
    }

    public boolean sendMessage(String text, ReplyInterlocution quote) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        ReplyInterlocution ri = createNew(Mime.MIME_PLAN_TEXT.getMimeType(), text);
        ri.quote = quote;
        return send(ri);
    }

    /**
     * path is the local file (uri string) of the image.
     */
    public boolean sendImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return send(createNew(Mime.MIME_IMAGE.getMimeType(), path));
    }

    /**
     * An image already on the server is sent as a duplicate of its url.
     */
    public boolean sendImageUrl(String url) {
        return duplicateImage(url);
    }

    public boolean duplicateImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return send(createNew(Mime.MIME_DUPLICATE_IMAGE.getMimeType(), url));
    }

    /**
     * A failed reply is removed and sent again as the newest one.
     */
    public void retrySend(ReplyInterlocution ri) {
        ReplyInterlocutionList.deleteMessage(ri.replyTo, ri.id);
        ReplyInterlocution copy = createNew(ri.mime, ri.content);
        copy.quote = ri.quote;
        send(copy);
    }

    // ---- push ----

    @Override
    public void onPushMessageChanged(int type, int babyId, int topicId, int eventType) {
        // type 1: interlocution push
        if (type != 1 || babyId != mBabyId || topicId != mReplyToId) {
            return;
        }
        if (_pushDelegate != null) {
            _pushDelegate.onPushMessageChanged();
        }
    }

    public boolean hasPushMessage() {
        BabyPushMessage.PushMsg msg = BabyPushMessage.sIntance.getBabyPushMessages(1, mBabyId);
        return mReplyToId > 0 && msg instanceof BabyPushMessage.PushInterlocutionMsg
                && ((BabyPushMessage.PushInterlocutionMsg) msg).hasTopic(mReplyToId);
    }

    // ---- reply list events, this topic only ----

    @Override
    public void onListChanged(int interlocutionId, boolean updateLastTimeTag) {
        if (interlocutionId == mReplyToId && _delegate != null) {
            _delegate.onListChanged(interlocutionId, updateLastTimeTag);
        }
    }

    @Override
    public void onUnReadInfoChanged(int interlocutionId, int unReadCount, int unReadId) {
        if (interlocutionId == mReplyToId && _delegate != null) {
            _delegate.onUnReadInfoChanged(interlocutionId, unReadCount, unReadId);
        }
    }

    @Override
    public void onSyncReplyInterlocution(int interlocutionId, int errorCode, int addedSize, boolean withScroll, boolean jumpUnRead, int unReadMsgID) {
        if (interlocutionId != mReplyToId) {
            return;
        }
        if (_delegate != null) {
            _delegate.onSyncReplyInterlocution(interlocutionId, errorCode, addedSize, withScroll, jumpUnRead, unReadMsgID);
        }
        // 1060: the topic has been deleted
        if (errorCode == 1060) {
            notifyTopicDeleted();
        }
    }

    @Override
    public void onReplyInterlocutionSuccess(int parentInterlocutionId, int oldInterlocutionId, int newInterlocutionId) {
        if (parentInterlocutionId == mReplyToId && _delegate != null) {
            _delegate.onReplyInterlocutionSuccess(parentInterlocutionId, oldInterlocutionId, newInterlocutionId);
        }
    }

    @Override
    public void onReplyInterlocutionError(int parentInterlocutionId, int interlocutionId, int errorCode) {
        if (parentInterlocutionId == mReplyToId && _delegate != null) {
            _delegate.onReplyInterlocutionError(parentInterlocutionId, interlocutionId, errorCode);
        }
    }

    @Override
    public void onDeleteInterlocution(int parentInterlocutionId, int currentInterlocutionId, int errorCode) {
        if (parentInterlocutionId == mReplyToId && _delegate != null) {
            _delegate.onDeleteInterlocution(parentInterlocutionId, currentInterlocutionId, errorCode);
        }
    }
}
