/*
 * Keeps the replies of each topic (keyed by the topic id, replyTo) in memory, mirrors them in a
 * local ORMLite table, and keeps both in step with the server. Local replies carry negative ids:
 * sendMessage stores one in memory and in the database, appends it to a per-topic FIFO queue, and
 * callSendingTask pops and posts the head. Each ReplyInterlocutionResult swaps the local entry for
 * the server-numbered one and then pops the next queued reply, so a topic's queue drains in order.
 * Sync results merge server replies through SyncReplyInterlocutionResult. Every change is reported
 * to the registered delegates, and the static helpers all act on the single instance sInstance.
 */
package com.velvivex.itofoolibrary.data;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataReplyInterlocution;
import com.velvivex.itofoolibrary.storage.CoreDataReplyUnRead;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyInterlocutionList {

    /**
     * Page size for history paging; getOlderData sends it negated (count -50) together with the id
     * of the oldest loaded reply as baseid.
     */
    private static final int MESSAGE_LIST_SYNC_HISTORY_PAGE_COUNT = 50;
    /**
     * Created eagerly, so getInstance never returns null. The static entry points and the network
     * callbacks all reach the shared maps through it.
     */
    protected static ReplyInterlocutionList sInstance = new ReplyInterlocutionList();

    public static ReplyInterlocutionList getInstance() {
        return sInstance;
    }

    /**
     * Topic id to its reply list. Entries are created lazily by addMessage,
     * loadMessagesByReplyToId, sync results and send results, and are re-keyed by onStartTopic
     * when a local topic gets its server id.
     */
    private final SparseArray<MessageList> mAllMsgList = new SparseArray<MessageList>();

    // delegates
    private final ArrayList<IReplyInterlocutionListContextDelegate> mDelegates = new ArrayList<IReplyInterlocutionListContextDelegate>();

    // sending task
    private final SparseArray<List<ReplyInterlocutionResult>> mMapTopicSendingQueue = new SparseArray<List<ReplyInterlocutionResult>>();

    /**
     * Returns null for a topic that no load, sync or send has touched yet.
     */
    public MessageList getMessageListByInterlocutionId(int interlocutionId) {
        return mAllMsgList.get(interlocutionId);
    }

    public static void checkLastMessages(int replyTo, int unReadMsgID, int lastID) {
        MessageList msgList = sInstance.getMessageListByInterlocutionId(replyTo);
        // Requests count 0 around lastID and also sends unReadMsgID to the server. The handler
        // stores the returned timetag and reports the sync with the history and jump flags off.
        syncReplyInterlocution(replyTo, lastID, 0, null, 0, unReadMsgID, new SyncReplyInterlocutionResult(replyTo, unReadMsgID, true, false, false));
    }

    public static void getUnReadMessages(int replyTo, int lastID) {
        // lastID is used both as the request's base id and as the unread id handed back to
        // delegates. unread_msgid is 0 here, so the request leaves that field out, and all three
        // handler flags are set.
        syncReplyInterlocution(replyTo, lastID, 0, null, 0, 0, new SyncReplyInterlocutionResult(replyTo, lastID, true,true,true));
    }

    public static void getOlderData(int replyTo){
        // With at least one loaded reply, pages backwards from the first entry of the sorted list
        // and flags the result as history. With none loaded, it does a plain sync with no base id
        // and stores the timetag instead.
        MessageList msgList = sInstance.getMessageListByInterlocutionId(replyTo);
        ReplyInterlocution ri = null;
        if (msgList != null) {
            ri = msgList.getOldestMessage();
        }
        if(ri != null){
            syncReplyInterlocution(replyTo, ri.id, -MESSAGE_LIST_SYNC_HISTORY_PAGE_COUNT, null, 0, 0, new SyncReplyInterlocutionResult(replyTo, 0, false, true, false));
        } else {
            syncReplyInterlocution(replyTo, 0, 0, null, 0, 0, new SyncReplyInterlocutionResult(replyTo, 0, true, false, false));
        }
    }

    public static void sendMessage(ReplyInterlocution ri) {
        // Storing the reply before queueing lets delegates list it right away. For a topic with a
        // negative id, callSendingTask sends nothing, so the reply waits in the queue until
        // onStartTopic moves it.
        sInstance.addMessage(ri);
        sInstance.addToSendingQueue(ri);
        sInstance.callSendingTask(ri.replyTo);
    }

    private void addMessage(ReplyInterlocution ri) {
        // Creates the topic's list on first use. The reply is written to the database first and
        // then appended, unsorted, to the list.
        MessageList msgList = getMessageListByInterlocutionId(ri.replyTo);
        if (msgList == null) {
            msgList = new MessageList();
            mAllMsgList.put(ri.replyTo, msgList);
        }
        addToDb(ri);
        msgList.addMessage(ri);
    }

    public static void deleteMessage(int replyTo, int messageToDelete) {
        // A negative id is a reply that exists only locally. It is removed from memory, the
        // database and the send queue at once, and delegates get a delete with error code 0 and no
        // server call. Any other id, 0 included, is deleted on the server first, and
        // DeleteInterlocutionResult changes local data only on success.
        if (messageToDelete < 0) {
            sInstance.delMessage(replyTo, messageToDelete);
            sInstance.removeTaskById(replyTo, messageToDelete);
            sInstance.notifyDeleteInterlocution(replyTo, messageToDelete, 0);
        } else {
            deleteInterlocution(messageToDelete, new DeleteInterlocutionResult(replyTo, messageToDelete));
        }
    }

    private void delMessage(int replyTo, int messageToDelete) {
        // A negative id drops the row and the list entry. Any other id is soft-deleted: the flag
        // is set and the row is rewritten, and the entry stays in the list. A change notice goes
        // out whenever the topic's list exists, even if the id was not found.
        MessageList msgList = getMessageListByInterlocutionId(replyTo);
        if (msgList != null) {
            ReplyInterlocution ri = msgList.getMessageById(messageToDelete);
            if (ri != null) {
                if (messageToDelete < 0) {
                    removeFromDb(messageToDelete);
                    msgList.removeMessage(ri);
                } else {
                    ri.deleted = true;
                    addToDb(ri);
                }
            }
            notifyListChanged(replyTo, false);
        }
    }

    /**
     * Deletes all locally stored replies of a topic and drops its pending send tasks.
     */
    public static void deleteAllReplyByTopic(int replyTo) {
        if (replyTo < 0) {
            // unsent topic

            sInstance.delMessageByReplyTo(replyTo);
            // Removing the queue here does not cancel a request already sent. When its result
            // arrives, callSendingTask finds no queue and sends nothing more.
            sInstance.removeTaskByReplyTo(replyTo);
        } else {
            sInstance.delMessageByReplyTo(replyTo);
            sInstance.removeTaskByReplyTo(replyTo);
        }
    }

    private void delMessageByReplyTo(int replyTo) {
        // Rows are deleted even when the topic was never loaded into memory. The emptied list
        // stays registered, so a later loadMessagesByReplyToId returns early instead of reading
        // the database again.
        removeFromDbByReplyTo(replyTo);
        MessageList msgList = getMessageListByInterlocutionId(replyTo);
        if (msgList != null) {
            msgList.removeAll();
        }
        notifyListChanged(replyTo, false);
    }

    // network access functions

    private static void syncReplyInterlocution(int replyto, int baseId, int count,
                                               GregorianCalendar timeTag, int exludeDeleted, int unread_msgid, Network.OnOpResult handler) {
        // Posted as a community task with the current community id from BabyList. The handler gets
        // the server's JSON result or an error number.
        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.SYNCREPLYINTERLOCUTION.getCommand(),
                "interlocution/service", getSyncReplyInterlocutionRequest(replyto, baseId, count, timeTag, exludeDeleted, unread_msgid),
                BabyList.getInstance().getCommunityId(), handler);
    }

    private static JSONObject getSyncReplyInterlocutionRequest(int replyto, int baseId, int count, GregorianCalendar timeTag, int exludeDeleted, int unread_msgid) {
        // Optional fields are omitted when they are 0 or null: baseid, timetag and unread_msgid.
        // count and exludedeleted are always sent. Example: getOlderData with oldest id 120 sends
        // replyto, baseid 120, count -50 and exludedeleted 0. A JSONException is only logged, and
        // the partly filled object is still returned.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("replyto", replyto);
            if (baseId != 0)
                jsonRequest.put("baseid", baseId);
            jsonRequest.put("count", count);
            if (timeTag != null)
                jsonRequest.put("timetag", BabyEvent.createJSONObject(timeTag));
            jsonRequest.put("exludedeleted", exludeDeleted);
            if (unread_msgid != 0)
                jsonRequest.put("unread_msgid", unread_msgid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    private static void checkUpdateUserInfoByRIRelationship(ReplyInterlocution ri, boolean withForce) {
        // Only forwards the reply to UserIdentityInfoList.addIdentityByReply; both callers pass
        // their withForce value here.
        UserIdentityInfoList.sInstance.addIdentityByReply(ri);
    }

    /**
     * Replies to an interlocution.
     * ri - new reply entry
     * handler - callback for the results
     */
    private static void replyInterlocution(ReplyInterlocution ri, Network.OnOpResult handler) {
        // The eventuuid header is attached only when the reply has a non-empty uuid; otherwise the
        // extra header map stays null.
        Map<String, String> extraHeader = null;
        if (!TextUtils.isEmpty(ri._uuid)) {
            extraHeader = new HashMap<String, String>();
            extraHeader.put("eventuuid", ri._uuid);
        }
        // A duplicate image is posted as a JSON command that declares the mime as plain image and
        // sends the reply's content, with no file upload. If building the JSON fails, no request
        // is made and the handler is never called, so callSendingTask is not reached from it.
        if (ri.mime.equalsIgnoreCase(Mime.MIME_DUPLICATE_IMAGE.getMimeType())) {
            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("replyto", ri.replyTo);
                jsonRequest.put("mime", Mime.MIME_IMAGE.getMimeType());
                jsonRequest.put("content", ri.content);

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.REPLYINTERLOCUTION.getCommand(), "interlocution/service", jsonRequest, extraHeader, handler);
        }
        else {
            // All other mimes go to interlocution/reply as form data. Plain text adds content and,
            // if present, the quoted reply's id. Image adds the form photo object under
            // "filename". Any other mime sends only replyto and mime.
            Map<String, Object> kvData = new HashMap<String, Object>();
            kvData.put("replyto", ri.replyTo);
            kvData.put("mime", ri.mime);

            if (ri.mime.equalsIgnoreCase(Mime.MIME_PLAN_TEXT.getMimeType())) {
                kvData.put("content", ri.content);
                if (ri.quote != null)
                    kvData.put("quote", ri.quote.id);
            } else if (ri.mime.equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType())) {
                kvData.put("filename", ri.createFormPhotoObject("filename"));
            }

            Network.getInstance().submitFormData("interlocution/reply", kvData, extraHeader, handler);
        }
    }

    /**
     * Deletes an interlocution on the server.
     * The call back - handler - receives the result of the request.
     */
    private static void deleteInterlocution(int interlocutionId, Network.OnOpResult handler) {
        // Only the reply id goes to the server; DeleteInterlocutionResult keeps the topic id it
        // needs for the local update.
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.DELETEINTERLOCUTION.getCommand(), "interlocution/service", getDeleteInterlocutionRequest(interlocutionId), handler);
    }

    private static JSONObject getDeleteInterlocutionRequest(int interlocutionId) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("id", interlocutionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    public static boolean isMessageInList(int replyTo, int msgId) {
        MessageList msgList = sInstance.getMessageListByInterlocutionId(replyTo);
        // Returns false when the topic has no loaded list as well as when the id is missing from
        // it.
        return msgList != null && (msgList.getMessageById(msgId) != null);
    }

    // delegates

    public void addDelegate(IReplyInterlocutionListContextDelegate delegate) {
        // The same delegate can be added more than once and is then called once per registration;
        // delDelegate removes one occurrence per call.
        mDelegates.add(delegate);
    }

    public void delDelegate(IReplyInterlocutionListContextDelegate delegate) {
        mDelegates.remove(delegate);
    }

    public void notifyListChanged(int interlocutionId, boolean hasMore) {
        // Iterating a clone lets a delegate add or remove delegates inside its callback without a
        // ConcurrentModificationException on mDelegates. The other notify methods do the same.
        ArrayList<IReplyInterlocutionListContextDelegate> checkedArr = (ArrayList<IReplyInterlocutionListContextDelegate>) mDelegates.clone();
        for (IReplyInterlocutionListContextDelegate delegate : checkedArr)
            delegate.onListChanged(interlocutionId, hasMore);
    }

    public void notifyUnReadInfoChanged(int interlocutionId, int unReadCount, int unReadId) {
        ArrayList<IReplyInterlocutionListContextDelegate> checkedArr = (ArrayList<IReplyInterlocutionListContextDelegate>) mDelegates.clone();
        for (IReplyInterlocutionListContextDelegate delegate : checkedArr)
            delegate.onUnReadInfoChanged(interlocutionId, unReadCount, unReadId);
    }

    public void notifySyncReplyInterlocution(int interlocutionId, int errNo, int addedSize, boolean withScroll, boolean jumpUnRead, int unReadMsgID) {
        ArrayList<IReplyInterlocutionListContextDelegate> checkedArr = (ArrayList<IReplyInterlocutionListContextDelegate>) mDelegates.clone();
        for (IReplyInterlocutionListContextDelegate delegate : checkedArr)
            delegate.onSyncReplyInterlocution(interlocutionId, errNo, addedSize, withScroll, jumpUnRead, unReadMsgID);
    }

    public void notifyReplyInterlocutionSuccess(int parentInterlocutionId, int oldInterlocutionId, int newInterlocutionId) {
        ArrayList<IReplyInterlocutionListContextDelegate> checkedArr = (ArrayList<IReplyInterlocutionListContextDelegate>) mDelegates.clone();
        for (IReplyInterlocutionListContextDelegate delegate : checkedArr)
            delegate.onReplyInterlocutionSuccess(parentInterlocutionId, oldInterlocutionId, newInterlocutionId);
    }

    public void notifyReplyInterlocutionError(int parentInterlocutionId, int interlocutionId, int errNo) {
        ArrayList<IReplyInterlocutionListContextDelegate> checkedArr = (ArrayList<IReplyInterlocutionListContextDelegate>) mDelegates.clone();
        for (IReplyInterlocutionListContextDelegate delegate : checkedArr)
            delegate.onReplyInterlocutionError(parentInterlocutionId, interlocutionId, errNo);
    }

    public void notifyDeleteInterlocution(int parentInterlocutionId, int interlocutionId, int errorCode) {
        ArrayList<IReplyInterlocutionListContextDelegate> checkedArr = (ArrayList<IReplyInterlocutionListContextDelegate>) mDelegates.clone();
        for (IReplyInterlocutionListContextDelegate delegate : checkedArr)
            delegate.onDeleteInterlocution(parentInterlocutionId, interlocutionId, errorCode);
    }

    public void onLogout() {
        // Clears only memory: delegates must register again, and database rows stay for the next
        // load.
        mDelegates.clear();
        mAllMsgList.clear();
        mMapTopicSendingQueue.clear();
    }

    // message list functions
    public void loadMessagesByReplyToId(int replyTo) {
        // Returns early for any registered topic, even an empty one. The list is registered before
        // the query, so after an SQLException it stays empty and later calls do not retry.
        if (mAllMsgList.get(replyTo) != null)
            return;
        MessageList msgList = new MessageList();
        mAllMsgList.put(replyTo, msgList);

        List<CoreDataReplyInterlocution> coreDataList;
        CoreDataReplyInterlocution.DaoImpl replyInterlocutionDao = CoreDataReplyInterlocution.newDaoImpl();
        try {
            coreDataList = replyInterlocutionDao.queryForEq("replyTo", replyTo);
        }
        catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        UserReplyList userList = new UserReplyList();
        if (coreDataList != null && !coreDataList.isEmpty()) {
            for (CoreDataReplyInterlocution coreData : coreDataList) {
                ReplyInterlocution msg = createReplyInterlocutionByCoreData(coreData);
                msgList.addMessage(msg);
                // Negative ids were never confirmed by the server, so they reload in the
                // send-error state. Only replies with server ids feed the identity lookup.
                if (msg.id < 0)
                    msg.setStateSendErr(0);
                else
                    userList.addReply(msg);
            }
            // Sorted once after all appends, because addMessage only appends.
            msgList.sort();
        }
        // updateUsers must run before updateIdentity, because it fills the id sets that
        // updateIdentity queries.
        userList.updateUsers(false);
        userList.updateIdentity();
    }

    public static ReplyUnRead loadRepyUnReadByReplyToId(int replyTo) {
        // Returns null when no unread row exists for the topic.
        CoreDataReplyUnRead coreData = CoreDataReplyUnRead.getReplyUnReadByReplyId(replyTo);
        if (coreData != null)
            return new ReplyUnRead(coreData._replyTo, coreData._count, coreData._msgId);
        return null;
    }

    public static void updateReplyUnread(int replyTo, int count, int msgId) {
        // clearReplyUnread deletes by replyTo, so rows are keyed by topic, and createOrUpdate
        // replaces the stored count and message id instead of adding a row.
        CoreDataReplyUnRead.DaoImpl replyUnReadDao = CoreDataReplyUnRead.newDaoImpl();
        if (replyUnReadDao == null)
            return;
        try {
            CoreDataReplyUnRead coreData = new CoreDataReplyUnRead();
            coreData._replyTo = replyTo;
            coreData._count = count;
            coreData._msgId = msgId;
            replyUnReadDao.createOrUpdate(coreData);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
    }

    public static void clearReplyUnread(int replyTo) {
        CoreDataReplyUnRead.DaoImpl replyUnReadDao = CoreDataReplyUnRead.newDaoImpl();
        if (replyUnReadDao == null)
            return;
        try {
            replyUnReadDao.deleteById(replyTo);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
    }

    public void addSearchResultToList(int replyTo, ReplyInterlocution ri) {
        // Ignored for topics without a loaded list; otherwise the result replaces any entry with
        // the same id.
        MessageList msgList = mAllMsgList.get(replyTo);
        if (msgList != null) {
            msgList.addSearchResult(ri);
        }
    }

    private static void addToDb(ReplyInterlocution ri) {
        // createOrUpdate lets one call serve both a new reply and the soft-delete rewrite in
        // delMessage. SQL errors are only logged.
        CoreDataReplyInterlocution.DaoImpl replyInterlocutionDao = CoreDataReplyInterlocution.newDaoImpl();
        try {
            replyInterlocutionDao.createOrUpdate(createCoreDataByReplyInterlocution(ri));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void removeFromDb(int riId) {
        CoreDataReplyInterlocution.DaoImpl replyInterlocutionDao = CoreDataReplyInterlocution.newDaoImpl();
        try {
            replyInterlocutionDao.deleteById(riId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void addToDb(ArrayList<ReplyInterlocution> array) {
        // An empty batch returns before a DAO is created. callBatchTasks runs every row write
        // inside one BatchCreateOrUpdate call.
        if (array.isEmpty())
            return;
        CoreDataReplyInterlocution.DaoImpl replyInterlocutionDao = CoreDataReplyInterlocution.newDaoImpl();
        try {
            replyInterlocutionDao.callBatchTasks(new BatchCreateOrUpdate(replyInterlocutionDao, array));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void removeFromDb(ArrayList<ReplyInterlocution> arr) {
        // Collects the ids first so the rows go in one deleteIds call; a null or empty list does
        // nothing.
        if (arr == null || arr.size() == 0)
            return;
        ArrayList<Integer> replyInterlocutionIdArr = new ArrayList<Integer>();
        for (ReplyInterlocution ri : arr)
            replyInterlocutionIdArr.add(ri.id);
        CoreDataReplyInterlocution.DaoImpl replyInterlocutionDao = CoreDataReplyInterlocution.newDaoImpl();
        try {
            replyInterlocutionDao.deleteIds(replyInterlocutionIdArr);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void removeFromDbByReplyTo(int replyTo) {
        CoreDataReplyInterlocution.DaoImpl replyInterlocutionDao = CoreDataReplyInterlocution.newDaoImpl();
        try {
            // Deletes every row whose replyTo column matches, whatever its id or deleted flag.
            DeleteBuilder<CoreDataReplyInterlocution, Integer> deleteBuilder = replyInterlocutionDao.deleteBuilder();
            Where<CoreDataReplyInterlocution, Integer> where = deleteBuilder.where();
            where.eq("replyTo", replyTo);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void changeReplyToForDb(int replyToOld, int replyToNew) {
        CoreDataReplyInterlocution.DaoImpl replyInterlocutionDao = CoreDataReplyInterlocution.newDaoImpl();
        try {
            // Moves every stored reply from the local topic id to the server id in one update, so
            // a later loadMessagesByReplyToId with the new id finds them.
            UpdateBuilder<CoreDataReplyInterlocution, Integer> updateBuilder = replyInterlocutionDao.updateBuilder();
            Where<CoreDataReplyInterlocution, Integer> where = updateBuilder.where();
            where.eq("replyTo", replyToOld);
            updateBuilder.updateColumnValue("replyTo", replyToNew);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static ReplyInterlocution createReplyInterlocutionByCoreData(CoreDataReplyInterlocution coreData) {
        // The calendars are created only when the stored dates are non-null, so missing times stay
        // null on the loaded reply. Strings are copied only when present, and other fields are
        // copied as they are.
        ReplyInterlocution ri = new ReplyInterlocution();
        ri.id = coreData._id;
        if (coreData._createTime != null) {
            ri.createTime = new GregorianCalendar();
            ri.createTime.setTime(coreData._createTime);
        }
        if (coreData._modifyTime != null) {
            ri.modifyTime = new GregorianCalendar();
            ri.modifyTime.setTime(coreData._modifyTime);
        }
        ri.replyTo = coreData._replyTo;
        ri.deleted = coreData._deleted;
        ri.babyid = coreData._babyId;
        ri.user = coreData._user;
        if (coreData._relationship != null)
            ri.relationship = new String(coreData._relationship);
        if (coreData._subject != null)
            ri.subject = new String(coreData._subject);
        if (coreData._mime != null)
            ri.mime = new String(coreData._mime);
        if(coreData._content != null)
            ri.content = new String(coreData._content);
        if (coreData._userlogo != null)
            ri.userLogo = new String(coreData._userlogo);
        ri.identity = coreData._identity;
        ri._uuid = coreData._uuid;
        return ri;
    }

    private static CoreDataReplyInterlocution createCoreDataByReplyInterlocution(ReplyInterlocution ri) {
        // The reverse mapping of createReplyInterlocutionByCoreData. quote is not copied, so a
        // reloaded reply has no quote.
        CoreDataReplyInterlocution cri = new CoreDataReplyInterlocution();
        cri._id = ri.id;
        if (ri.createTime != null)
            cri._createTime = ri.createTime.getTime();
        if (ri.modifyTime != null)
            cri._modifyTime = ri.modifyTime.getTime();
        cri._replyTo = ri.replyTo;
        cri._deleted = ri.deleted;
        cri._babyId = ri.babyid;
        cri._user = ri.user;
        cri._userlogo = ri.userLogo;
        cri._relationship = ri.relationship;
        cri._identity = ri.identity;
        cri._subject = ri.subject;
        cri._mime = ri.mime;
        cri._content = ri.content;
        cri._uuid = ri._uuid;
        return cri;
    }

    // sending task;
    private void addToSendingQueue(ReplyInterlocution replyInterlocution) {
        // The queue is created on first use and is a LinkedList, so callSendingTask's remove(0) is
        // cheap. Each entry gets its own handler, which remembers the reply's local id.
        List<ReplyInterlocutionResult> currentTopicQueue = mMapTopicSendingQueue.get(replyInterlocution.replyTo);
        if (currentTopicQueue == null) {
            currentTopicQueue = new LinkedList<ReplyInterlocutionResult>();
            mMapTopicSendingQueue.put(replyInterlocution.replyTo, currentTopicQueue);
        }
        currentTopicQueue.add(new ReplyInterlocutionResult(replyInterlocution));
    }

    private void callSendingTask(int replyTo) {
        List<ReplyInterlocutionResult> currentTopicQueue = mMapTopicSendingQueue.get(replyTo);
        // Only topics with replyTo >= 0 are sent; replies to a topic not yet on the server stay
        // queued. The head is removed before posting, and its handler calls this again when its
        // result arrives.
        if (currentTopicQueue != null && !currentTopicQueue.isEmpty() && replyTo >= 0) {
            ReplyInterlocutionResult riResult = currentTopicQueue.remove(0);
            ReplyInterlocutionList.replyInterlocution(riResult.getRI(), riResult);
        }
    }

    private void removeFromSending(ReplyInterlocutionResult riResult)
    {
        // Removes by handler identity, not by reply id.
        List<ReplyInterlocutionResult> currentTopicQueue = mMapTopicSendingQueue.get(riResult.getRI().replyTo);
        if (currentTopicQueue != null && !currentTopicQueue.isEmpty()) {
            currentTopicQueue.remove(riResult);
        }
    }

    private void removeTaskByReplyInterlocution(ReplyInterlocution riToDelete) {
        List<ReplyInterlocutionResult> currentTopicQueue = mMapTopicSendingQueue.get(riToDelete.replyTo);
        if (currentTopicQueue != null && !currentTopicQueue.isEmpty()) {
            Iterator<ReplyInterlocutionResult> resultIt = currentTopicQueue.iterator();
            while (resultIt.hasNext()) {
                ReplyInterlocutionResult riSendResult = resultIt.next();
                // Matches on ReplyInterlocution.equals, so every queued entry equal to the given
                // reply is dropped.
                if (riSendResult.getRI().equals(riToDelete))
                    resultIt.remove();
            }
        }
    }

    private void removeTaskById(int replyTo, int messageToDelete) {
        List<ReplyInterlocutionResult> currentTopicQueue = mMapTopicSendingQueue.get(replyTo);
        if (currentTopicQueue != null && !currentTopicQueue.isEmpty()) {
            Iterator<ReplyInterlocutionResult> resultIt = currentTopicQueue.iterator();
            while (resultIt.hasNext()) {
                ReplyInterlocutionResult riSendResult = resultIt.next();
                // Drops every queued entry whose reply currently has this id.
                if (riSendResult.getRI().id == messageToDelete)
                    resultIt.remove();
            }
        }
    }

    private void removeTaskByReplyTo(int replyTo){
        // Drops the topic's whole queue in one step; removing a missing key does nothing.
        mMapTopicSendingQueue.remove(replyTo);
    }

    public void onStartTopic(int localTopicId, InterlocutionMsg postTopicMsg, int errorCode) {
        // Example: local topic -3 is created as 512. The list moves from key -3 to 512, each
        // reply's replyTo becomes 512, the stored rows are rewritten, and the queued sends are
        // re-keyed and started. On failure, memory and database are left as they are.
        if (errorCode == 0) {
            // change replyTo
            MessageList msgList = mAllMsgList.get(localTopicId);
            if (msgList != null) {
                msgList.changeReplyTo(localTopicId, postTopicMsg.getId());
                mAllMsgList.remove(localTopicId);
                mAllMsgList.put(postTopicMsg.getId(), msgList);
            }
            changeReplyToForDb(localTopicId, postTopicMsg.getId());
        }
        changeTaskByStartTopicResult(localTopicId, postTopicMsg, errorCode);
    }

    private void changeTaskByStartTopicResult(int localTopicId, InterlocutionMsg postTopicMsg, int errorCode) {
        List<ReplyInterlocutionResult> currentTopicQueue = mMapTopicSendingQueue.get(localTopicId);
        // Success re-tags each queued reply, because ReplyInterlocutionResult rejects a server
        // reply whose replyto differs from the reply's own. Failure keeps the queue under the
        // local id and reports an error only for replies still in state 1.
        if (currentTopicQueue != null && !currentTopicQueue.isEmpty()) {
            if (errorCode == 0) {
                mMapTopicSendingQueue.remove(localTopicId);
                for (ReplyInterlocutionResult resultItem : currentTopicQueue)
                    resultItem.getRI().replyTo = postTopicMsg.getId();
                mMapTopicSendingQueue.put(postTopicMsg.getId(), currentTopicQueue);
                this.callSendingTask(postTopicMsg.getId());
            } else {
                for (ReplyInterlocutionResult resultItem : currentTopicQueue) {
                    // state 1: still sending
                    if (resultItem.getRI().state == 1) {
                        notifyReplyInterlocutionError(localTopicId, resultItem.getRI().id, errorCode);
                    }
                }
            }
        }
    }

    // inner classes

    public static class MessageList {
        // ReplyInterlocution list
        private final SparseArray<ReplyInterlocution> mMessages;
        /**
         * mMessages gives lookup by id and this list gives display order. Every mutator updates
         * both, and the list is in ascending id order only after sort().
         */
        private final ArrayList<ReplyInterlocution> mSortedArray;
        // cache
        private GregorianCalendar mLastTimeTag;

        /**
         * Returns null for an unknown id.
         */
        public ReplyInterlocution getMessageById(int id) {
            return mMessages.get(id);
        }

        public MessageList() {
            mMessages = new SparseArray<>();
            mSortedArray = new ArrayList<>();
        }

        public void addMessage(ReplyInterlocution ri) {
            // Does not check for duplicates: adding an id already present replaces the map entry
            // but appends a second list entry. updateMessage and addSearchResult remove the old
            // entry first.
            mMessages.put(ri.id, ri);
            mSortedArray.add(ri);
        }

        public void updateMessage(ReplyInterlocution ri, ReplyInterlocution riNew) {
            // Does nothing when the two replies are equal. Otherwise the old reply leaves both
            // views and the new one is appended, so the list needs sort() afterwards.
            if (ri.equals(riNew))
                return;
            mMessages.remove(ri.id);
            mSortedArray.remove(ri);
            mMessages.put(riNew.id, riNew);
            mSortedArray.add(riNew);
        }

        public void removeMessage(ReplyInterlocution ri) {
            mMessages.remove(ri.id);
            mSortedArray.remove(ri);
        }

        public void removeAll() {
            mMessages.clear();
            mSortedArray.clear();
        }

        public void changeReplyTo(int oldValue, int newValue)
        {
            // Changes only entries whose replyTo equals oldValue; the map keys are reply ids and
            // need no change.
            for (ReplyInterlocution ri : mSortedArray)
            {
                if (ri.replyTo == oldValue)
                    ri.replyTo = newValue;
            }
        }

        public void sort() {
            // Needed after any add or update, because those only append.
            Collections.sort(mSortedArray, ReplyInterlocution.sSortByIdAscend);
        }

        public GregorianCalendar getLastTimeTag() {
            // Holds the timetag from the last sync made with the timetag flag; it stays null until
            // then.
            return mLastTimeTag;
        }

        public void setLastTimeTag(GregorianCalendar lastTimeTag) {
            mLastTimeTag = lastTimeTag;
        }

        public ReplyInterlocution getOldestMessage() {
            // The first list entry, which is the lowest id after sort().
            if (!mSortedArray.isEmpty()) {
                return mSortedArray.get(0);
            }
            return null;
        }

        public ReplyInterlocution getNewestMessage() {
            // The last list entry, which is the highest id after sort().
            if (!mSortedArray.isEmpty()) {
                return mSortedArray.get(mSortedArray.size()-1);
            }
            return null;
        }

        public ReplyInterlocution getLatestMessage() {
            // Return the newest ReplyInterlocution that already has a server id
            if (!mSortedArray.isEmpty()) {
                ReplyInterlocution topic = null;
                for ( int index = mSortedArray.size() - 1; index >= 0; index --) {
                    topic = mSortedArray.get(index);
                    if (topic.id > 0)       // skip temporary values
                        return topic;
                }
            }
            return null;
        }

        public final ArrayList<ReplyInterlocution> getMessages() {
            // Returns the live list, not a copy, so changes made by a caller bypass mMessages.
            return mSortedArray;
        }

        public void addSearchResult(ReplyInterlocution ri) {
            // Drops any entry with the same id from both views, then appends and re-sorts, so a
            // search result never appears twice.
            ReplyInterlocution oldRI = mMessages.get(ri.id);
            if (oldRI != null) {
                mMessages.remove(ri.id);
                mSortedArray.remove(oldRI);
            }
            addMessage(ri);
            sort();
        }
    }

    /**
     * Handles one sync request; the flags set at construction choose whether the timetag is stored
     * and how delegates are told to scroll or jump.
     */
    private static class SyncReplyInterlocutionResult implements Network.OnOpResult {
        private final int mReplyTo;
        private final int mUnReadMsgId;
        private final boolean mWithTimeTag;
        private final boolean mHistory;
        private final boolean mJumpUnRead;

        /**
         * Counts new or changed replies for this request; each sync call creates a fresh handler,
         * so the count starts at 0.
         */
        private int mLastUpdateCount = 0;

        public SyncReplyInterlocutionResult(int replyTo, int unReadMsgID, boolean withTime, boolean history, boolean jumpUnRead) {
            mReplyTo = replyTo;
            mUnReadMsgId = unReadMsgID;
            mWithTimeTag = withTime;
            mHistory = history;
            mJumpUnRead = jumpUnRead;
        }

        /**
         * The reply list is created if missing, so a sync result is kept even for a topic that was
         * never loaded. Example: the server returns ids 10, 11 and 12, and the list already holds
         * 11 with the same modify time and 12 with a different one. The count is 2, and all three
         * are written to the database.
         */
        @Override
        public void onOpResult(long param, String path, JSONObject result, int errNo) {
            if (errNo == 0) {
                JSONObject unReadObj = Network.parseJSONObjectValue(result, "unread_info");
                if (unReadObj != null) {
                    int unreadCount = Network.parseIntValue(unReadObj, "unread_count", 0);
                    int unreadId = Network.parseIntValue(unReadObj, "unread_msgid", 0);
                    getInstance().notifyUnReadInfoChanged(mReplyTo, unreadCount, unreadId);
                }
                JSONArray arr = Network.parseJSONArrayValue(result, "message");
                ArrayList<ReplyInterlocution> replyInterlocutionArr = parseMessageArray(arr);
                MessageList msgList = getInstance().getMessageListByInterlocutionId(mReplyTo);
                if (msgList == null) {
                    msgList = new MessageList();
                    getInstance().mAllMsgList.put(mReplyTo, msgList);
                }

                ArrayList<ReplyInterlocution> addToDbArr = new ArrayList<>();
                UserReplyList userList = new UserReplyList();
                for (ReplyInterlocution ri : replyInterlocutionArr) {
                    addToDbArr.add(ri);
                    ReplyInterlocution oldRi = msgList.getMessageById(ri.id);
                    if (oldRi == null) {   // new reply
                        mLastUpdateCount++;
                        msgList.addMessage(ri);
                    }
                    else {
                        // An existing reply counts as updated only when its modify time changed,
                        // but it is replaced by the new object either way.
                        if (!BabyEvent.isModifyTimeEqual(oldRi.modifyTime, ri.modifyTime))
                            mLastUpdateCount++;
                        msgList.updateMessage(oldRi, ri);
                    }
                    userList.addReply(ri);
                }
                userList.updateUsers(true);
                // Every received reply is persisted in one batch, including unchanged ones, so
                // their rows reflect the server's latest copy.
                addToDb(addToDbArr);
                msgList.sort();
                if (mWithTimeTag)
                    msgList.setLastTimeTag(BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(result, "timetag")));

                getInstance().notifyListChanged(mReplyTo, true);

                // override last modified time for interlocution events
                ReplyInterlocution finalRi = msgList.getNewestMessage();
                if (finalRi != null) {
                    Interlocution.getInstance().updateLocalModifiedTime(mReplyTo, finalRi.modifyTime);
                }
            } else if (errNo == 1060) {
                // On errNo 1060 the topic itself is reported deleted. The final notice below goes
                // out for every result, with a count of 0 on errors.
                Interlocution.getInstance().topicDeleted(mReplyTo);
            }
            getInstance().notifySyncReplyInterlocution(mReplyTo, errNo, mLastUpdateCount, mHistory, mJumpUnRead, mUnReadMsgId);
        }

        private static ArrayList<ReplyInterlocution> parseMessageArray(JSONArray arr) {
            // Returns an empty list for a missing or empty array. Entries that fail to parse are
            // logged and skipped, so one bad entry does not drop the rest.
            ArrayList<ReplyInterlocution> replyInterlocutionArr = new ArrayList<ReplyInterlocution>();
            if (arr == null || arr.length() == 0)
                return replyInterlocutionArr;

            JSONObject jsonEntry;
            for (int index = 0; index < arr.length(); index++) {
                try {
                    jsonEntry = arr.getJSONObject(index);
                    if (jsonEntry != null)
                        replyInterlocutionArr.add(ReplyInterlocution.parseReplyInterlocution(jsonEntry));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return replyInterlocutionArr;
        }
    }

    /**
     * Each row's SQLException is caught inside the loop, so one failing row does not stop the
     * remaining writes of the batch.
     */
    private static class BatchCreateOrUpdate extends BatchCallable {
        final List<ReplyInterlocution> mArray;

        public BatchCreateOrUpdate(CoreDataReplyInterlocution.DaoImpl coreDao, List<ReplyInterlocution> arr) {
            super(coreDao);
            mArray = arr;
        }

        @Override
        public Void call() throws Exception {
            for (ReplyInterlocution ri : mArray) {
                try {
                    CoreDataReplyInterlocution cri = createCoreDataByReplyInterlocution(ri);
                    mCoreDao.createOrUpdate(cri);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    private abstract static class BatchCallable implements Callable<Void> {
        /**
         * Holds the DAO that callBatchTasks runs against, so subclasses write through the same
         * DAO.
         */
        final CoreDataReplyInterlocution.DaoImpl mCoreDao;

        public BatchCallable(CoreDataReplyInterlocution.DaoImpl coreDao) {
            this.mCoreDao = coreDao;
        }
    }

    private static class ReplyInterlocutionResult implements Network.OnOpResult {
        private final ReplyInterlocution mRI;
        /**
         * Captured at construction because a successful send overwrites mRI.id with the server id,
         * while delegates and removals still need the local id.
         */
        private final int mLocalId;

        public ReplyInterlocutionResult(ReplyInterlocution ri) {
            mRI = ri;
            mLocalId = mRI.id;
        }

        public final ReplyInterlocution getRI() {
            return mRI;
        }

        @Override
        public void onOpResult(long param, String path, JSONObject result, int errorCode) {
            // Example: local reply -5 comes back as id 830. The -5 placeholder leaves the database
            // and the list, and mRI is renumbered to 830, stored and listed. Delegates then get
            // success with (-5, 830) and a change notice.
            if (errorCode == 0) {
                int newId = Network.parseIntValue(result, "id", 0);
                int replyto = Network.parseIntValue(result, "replyto", 0);
                String relation = Network.parseStringValue(result, "releation", null);
                String photo = Network.parseStringValue(result, "photo", null);
                GregorianCalendar modified = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(result, "modified"));
                // A topic mismatch is reported with error -3, and the early return skips the
                // callSendingTask call at the end.
                if (mRI.replyTo != replyto) {
                    Log.e("ReplyInterlocution", "replyTo = " + replyto + ", mRI.replyTo = " + mRI.replyTo);
                    getInstance().notifyReplyInterlocutionError(mRI.replyTo, mLocalId, -3);
                    return;
                }
                // Converts the returned photo path to a URL for the form photo object and then
                // releases that object.
                if (mRI.mime.equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType())) {
                    String url = BabyUtility.formatPhotoUrl(photo);
                    mRI.copyFormPhotoTo(url);
                    mRI.releaseFormPhotoObject();
                }

                MessageList msgList = getInstance().getMessageListByInterlocutionId(mRI.replyTo);
                if (msgList == null) {
                    msgList = new MessageList();
                    getInstance().mAllMsgList.put(mRI.replyTo, msgList);
                }

                ReplyInterlocution dummyRi = msgList.getMessageById(mRI.id);
                // Removes the placeholder stored under the local id so it is not listed next to
                // the server copy.
                if (dummyRi != null) {
                    removeFromDb(dummyRi.id);
                    msgList.removeMessage(dummyRi);
                }
                ReplyInterlocution ri = msgList.getMessageById(newId);
                // If the server id is already listed (for example, a sync fetched it first), that
                // entry is kept and mRI is discarded. Otherwise mRI takes the server id, times and
                // relation, and a duplicate image becomes a plain image whose content is the
                // returned photo.
                if (ri == null) {
                    ri = mRI;
                    ri.id = newId;
                    ri.modifyTime = modified;
                    ri.createTime = modified;
                    ri.relationship = relation;
                    if (ri.mime.equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType()))
                        ri.content = photo;
                    if(ri.mime.equalsIgnoreCase(Mime.MIME_DUPLICATE_IMAGE.getMimeType())) {
                        ri.content = photo;
                        ri.mime = Mime.MIME_IMAGE.getMimeType();
                    }
                    ri.setStateNormal();
                    addToDb(ri);
                    msgList.addMessage(ri);
                }
                // Identity is recorded from whichever entry was kept, mRI or the entry already
                // listed.
                checkUpdateUserInfoByRIRelationship(ri, true);
                msgList.sort();
                getInstance().notifyReplyInterlocutionSuccess(mRI.replyTo, mLocalId, newId);
                getInstance().notifyListChanged(mRI.replyTo, false);

                // override last modified time for interlocution events
                Interlocution.getInstance().updateLocalModifiedTime(mRI.replyTo, modified);
            } else {
                // Every error is reported first. 1060 also marks the topic deleted, and 1089
                // removes the local copy by its local id and sends a delete notice with that code.
                getInstance().notifyReplyInterlocutionError(mRI.replyTo, mLocalId, errorCode);
                if (errorCode == 1060) {
                    Interlocution.getInstance().topicDeleted(mRI.replyTo);
                } else if (errorCode == 1089) {
                    getInstance().delMessage(mRI.replyTo, mLocalId);
                    getInstance().notifyDeleteInterlocution(mRI.replyTo, mLocalId, errorCode);
                }
            }
            // Runs after success or error (the -3 case excepted), so each result moves its topic's
            // queue forward.
            getInstance().callSendingTask(mRI.replyTo);
        }
    }

    private static class DeleteInterlocutionResult implements Network.OnOpResult {
        private final int mReplyTo;
        private final int mDeletedId;

        public DeleteInterlocutionResult(int replyTo, int deletedId) {
            mReplyTo = replyTo;
            mDeletedId = deletedId;
        }

        @Override
        public void onOpResult(long param, String path, JSONObject result, int errorCode) {
            // Local data changes only on success, and then through delMessage's soft delete, since
            // the id is not negative. Delegates get the error code in every case.
            if (errorCode == 0) {
                getInstance().delMessage(mReplyTo, mDeletedId);
            }
            getInstance().notifyDeleteInterlocution(mReplyTo, mDeletedId, errorCode);
        }
    }

    /**
     * Gathers, per user, the reply with the highest id, separately for identity 1 and all other
     * identities, so each user's info is refreshed once per batch.
     */
    public static class UserReplyList {
        SparseArray<ReplyInterlocution> guardianList;
        SparseArray<ReplyInterlocution> toddlerList;
        TreeSet<Integer> idsGuardianSet;
        TreeSet<Integer> idsToddlerSet;

        public UserReplyList() {
            guardianList = new SparseArray<>();
            toddlerList = new SparseArray<>();
            idsGuardianSet = new TreeSet<>();
            idsToddlerSet = new TreeSet<>();
        }

        /**
         * Example: user 7 with identity 1 sends replies 30 and then 25; reply 30 is kept because
         * 25 is lower.
         */
        public void addReply(ReplyInterlocution ri) {
            // identity 1: guardian
            if (ri.identity == 1) {
                ReplyInterlocution reply = guardianList.get(ri.user);
                if (reply == null || reply.id < ri.id)
                    guardianList.put(ri.user, ri);
            } else {
                ReplyInterlocution reply = toddlerList.get(ri.user);
                if (reply == null || reply.id < ri.id)
                    toddlerList.put(ri.user, ri);
            }
        }

        public void updateUsers(boolean isSync) {
            // Records the chosen replies' ids for updateIdentity and passes each reply to
            // checkUpdateUserInfoByRIRelationship; nothing is queried if no reply was added.
            for (int index = 0; index < guardianList.size(); index++) {
                ReplyInterlocution reply = guardianList.valueAt(index);
                idsGuardianSet.add(reply.id);
                checkUpdateUserInfoByRIRelationship(reply, isSync);
            }
            for (int index = 0; index < toddlerList.size(); index++) {
                ReplyInterlocution reply = toddlerList.valueAt(index);
                idsToddlerSet.add(reply.id);
                checkUpdateUserInfoByRIRelationship(reply, isSync);
            }
        }

        public void updateIdentity() {
            // Runs one identity query per group, using the message ids collected by updateUsers,
            // and skips empty groups.
            if (!idsGuardianSet.isEmpty())
                UserIdentityInfoList.queryUserIdentityByMsgIds(idsGuardianSet);
            if (!idsToddlerSet.isEmpty())
                UserIdentityInfoList.queryUserIdentityByMsgIds(idsToddlerSet);
        }
    }

    public interface IReplyInterlocutionListContextDelegate {
        void onListChanged(int interlocutionId, boolean updateLastTimeTag);

        void onUnReadInfoChanged(int interlocutionId, int unReadCount, int unReadId);

        /**
         * withScroll receives the sync handler's history flag, and addedSize receives its count of
         * new or changed replies.
         */
        void onSyncReplyInterlocution(int interlocutionId, int errorCode, int addedSize, boolean withScroll, boolean jumpUnRead, int unReadMsgID);

        void onReplyInterlocutionSuccess(int parentInterlocutionId, int oldInterlocutionId, int newInterlocutionId);

        void onReplyInterlocutionError(int parentInterlocutionId, int interlocutionId, int errorCode);

        void onDeleteInterlocution(int parentInterlocutionId, int currentInterlocutionId, int errorCode);
    }
}
