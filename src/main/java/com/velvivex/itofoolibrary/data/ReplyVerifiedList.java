/*
 * Singleton that sends pending replies, and confirm, edit or delete requests, to the server. It
 * then applies each server response to the local ReplyVerified and tells the registered delegates.
 * Result callbacks such as ReplyVerifiedResult, VerifyMessageResult and VerifyDeleteMessageResult
 * update the reply in place and record it in a per-topic LocalModifiedList, held in a SparseArray
 * keyed by replyTo. They then fire notifyListChanged and an event specific to the operation. All
 * callbacks share the map and the delegate list through sInstance, and onLogout empties both. The
 * send methods only start requests; the OnOpResult passed to them decides what happens to local
 * state.
 */
package com.velvivex.itofoolibrary.data;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyVerifiedList {

    /**
     * Created eagerly. The private constructor stops other code from making more instances, and
     * the static result classes reach the shared state through this one.
     */
    static public ReplyVerifiedList sInstance = new ReplyVerifiedList();

    private ReplyVerifiedList() {
    }

    public void onLogin() {
    }

    public void onLogout() {
        // Drops every locally recorded change and every delegate, so nothing from this session
        // reaches the next account.
        mMapTopicLocalModifiedArray.clear();
        mDelegates.clear();
    }

    /**
     * Each callback takes the replyTo topic id first. error is 0 on success; otherwise it is the
     * code passed back by the request, or a local code such as -3.
     */
    public interface IReplyVerifiedDelegate {
        void onListChanged(int topicId, boolean hasNew);
        void onSyncReply(int topicId, int replyToId, boolean hasMore);
        void onSyncReplyInterlocution(int topicId, int verifiedId, int id, boolean newMsg, boolean hasMore, int error);
        void onReplyVerifiedResponse(int topicId, ReplyVerified rv, int error);
        void onVerifiedMessageDelete(int topicId, ReplyVerified rv, int error);
        void onVerifiedMessageConfirm(int topicId, ReplyVerified rv, int error);
    }

    /**
     * 关联回复未确认的消息列表
     */
    static public class LocalModifiedList {
        final ArrayList<ReplyVerified> localModified = new ArrayList<ReplyVerified>();

        public boolean isEmpty() {
            return localModified.isEmpty();
        }

        /**
         * Returns a copy of the list, so callers can iterate or change it without altering the
         * stored one. The ReplyVerified objects themselves are shared.
         */
        public ArrayList<ReplyVerified> getMessages() {
            return new ArrayList<ReplyVerified>(localModified);
        }

        public void add(ReplyVerified rv) {
            // ReplyVerified defines no equals, so this check compares identity. The same object is
            // kept only once, but a clone with equal content is added again.
            if (!localModified.contains(rv)) {
                localModified.add(rv);
            }
        }

        public void remove(ReplyVerified rv) {
            localModified.remove(rv);
        }
    }

    /**
     * Keyed by the topic id from data.replyTo. A topic's entry appears on the first
     * putLocalModified for that topic and stays until onLogout.
     */
    final SparseArray<LocalModifiedList> mMapTopicLocalModifiedArray = new SparseArray<LocalModifiedList>();

    /**
     * Returns null, not an empty list, for a topic with no recorded changes.
     */
    public LocalModifiedList getLocalModifiedList(int replyTo) {
        return mMapTopicLocalModifiedArray.get(replyTo);
    }

    void putLocalModified(ReplyVerified rv) {
        // Creates the topic's list when it is first needed, then adds rv. rv.data.replyTo must be
        // set, because it selects the bucket.
        LocalModifiedList localModified = mMapTopicLocalModifiedArray.get(rv.data.replyTo);
        if (localModified == null) {
            localModified = new LocalModifiedList();
            mMapTopicLocalModifiedArray.put(rv.data.replyTo, localModified);
        }
        localModified.add(rv);
    }

    /**
     * 数据通道发送关联回复的未确认消息
     */
    public static void replyVerifiedMessage(ReplyVerified rv, Network.OnOpResult result) {
        Map<String, String> params = null;
        // eventuuid is sent only when the reply has a non-empty _uuid; otherwise params stays
        // null.
        if (!TextUtils.isEmpty(rv.data._uuid)) {
            params = new HashMap<String, String>();
            params.put("eventuuid", rv.data._uuid);
        }

        // rv.data.mime must be non-null. A duplicate image is sent as a JSON command that carries
        // content as text under the plain image MIME type, without a file upload. Every other type
        // is sent as multipart form data.
        if (rv.data.mime.equalsIgnoreCase(Mime.MIME_DUPLICATE_IMAGE.getMimeType())) {
            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("replyto", rv.data.replyTo);
                jsonRequest.put("mime", Mime.MIME_IMAGE.getMimeType());
                jsonRequest.put("content", rv.data.content);
            } catch (JSONException e) {
                e.printStackTrace();
                // If building the JSON fails, nothing is sent and result is never called.
                return;
            }
            Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.REPLYVERIFIEDPENDINGINTERLOCUTION.getCommand(),
                    "interlocution/service", jsonRequest, params, result);
        } else {
            // 多部分表单数据
            Map<String, Object> httpEntityContent = new HashMap<String, Object>();
            httpEntityContent.put("replyto", rv.data.replyTo);
            httpEntityContent.put("mime", rv.data.mime);

            // Only plain text and image types add a body. Text is sent as content. An image is
            // sent as a JPEG part built from content under the field name filename. Any other MIME
            // type sends only replyto and mime.
            if (rv.data.mime.equalsIgnoreCase(Mime.MIME_PLAN_TEXT.getMimeType())) {
                httpEntityContent.put("content", rv.data.content);
            } else if (rv.data.mime.equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType())) {
                httpEntityContent.put("filename", rv.data.createFormPhotoObject("filename"));
            }

            Network.getInstance().submitFormData("interlocution/replyverifiedpending", httpEntityContent, params, result);
        }
    }

    /**
     * 数据通道确认、修改或删除回复未确认的消息
     * @param verifiedid 未确认消息记录编号
     * @param deleted 是否删除
     * @param mime 内容类型
     * @param content 内容
     */
    private static void verifyInterlocution(int verifiedid, boolean deleted, String mime, String content, Network.OnOpResult result) {
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.VERIFYINTERLOCUTION.getCommand(),
                "interlocution/service", getVerifyInterlocutionRequest(verifiedid, deleted, mime, content), result);
    }

    private static JSONObject getVerifyInterlocutionRequest(int verifiedid, boolean deleted, String mime, String content) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("verifiedid", verifiedid);
            // A delete takes priority over everything else. An edit is sent only when both mime
            // and content are non-empty. The nulls from verifyMessage therefore produce a request
            // with verifiedid alone.
            if (deleted) {
                jsonRequest.put("deleted", 1);
            } else if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(mime)) {
                jsonRequest.put("mime", mime);
                jsonRequest.put("content", content);
            }
        } catch (JSONException e) {
            // On failure the partly built object is still returned and sent.
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Keeps the arguments of a verify request so a result handler can see what was asked.
     * Subclasses supply onOpResult.
     */
    static public abstract class VerifyInterlocutionResult implements Network.OnOpResult {
        public final int mVerifiedId;
        public final boolean mDeleted;
        public final String mMime;
        public final String mContent;

        public VerifyInterlocutionResult(int verifiedid, boolean deleted, String mime, String content) {
            mVerifiedId = verifiedid;
            mDeleted = deleted;
            mMime = mime;
            mContent = content;
        }
    }

    /**
     * 数据通道确认回复未确认的消息
     */
    public static void verifyMessage(ReplyVerified replyVerified, Network.OnOpResult result) {
        verifyInterlocution(replyVerified.data.id, false, null, null, result);
    }

    /**
     * 数据通道确认消息的结果
     */
    static public class VerifyMessageResult extends VerifyInterlocutionResult {
        ReplyVerified mRV;
        public VerifyMessageResult(ReplyVerified rv) {
            super(rv.data.id, false, rv.data.mime, rv.data.content);
            mRV = rv;
        }

        @Override
        public void onOpResult(long requestid, String cmd, JSONObject params, int error) {
            if (error == 0) {
                int id = Network.parseIntValue(params, "id", 0);


                //返回的 id 大于 0 时更新为已确认的消息
                if (id > 0) {
                    // Setting isVerified to false marks the reply as regular, the same way
                    // parseReplyVerified treats a record with a positive id. Creation and
                    // modification time both take the server modified value and share one calendar
                    // object.
                    mRV.isVerified = false;
                    mRV.data.id = id;
                    GregorianCalendar modified = (GregorianCalendar) BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(params, "modified"));
                    mRV.data.createTime = mRV.data.modifyTime = modified;
                }
                // The reply is recorded and announced even when id is 0; in that case it keeps its
                // pending id and flag.
                ReplyVerifiedList.sInstance.putLocalModified(mRV);
                ReplyVerifiedList.sInstance.notifyListChanged(mRV.data.replyTo, false);
            }

            // The confirm event is also sent on failure, with the error code and the unchanged
            // reply.
            ReplyVerifiedList.sInstance.notifyVerifiedMessageConfirm(mRV.data.replyTo, mRV, error);
        }
    }

    public static void verifyEditMessage(ReplyVerified replyVerified, Network.OnOpResult result) {
        // Sends the reply's current mime and content as the edit. If either is empty, the request
        // carries only verifiedid.
        verifyInterlocution(replyVerified.data.id, false, replyVerified.data.mime, replyVerified.data.content, result);
    }

    /**
     * 数据通道确认消息已删除
     */
    static public class VerifyDeleteMessageResult extends VerifyInterlocutionResult {
        ReplyVerified mRV;
        public VerifyDeleteMessageResult(ReplyVerified rv) {
            super(rv.data.id, true, null, null);
            mRV = rv;
        }

        @Override
        public void onOpResult(long requestid, String cmd, JSONObject params, int error) {
            if (error == 0) {
                // The reply is only marked deleted locally and stays in the topic's list, so
                // listeners see it as a deleted entry.
                mRV.data.deleted = true;
                ReplyVerifiedList.sInstance.putLocalModified(mRV);
                ReplyVerifiedList.sInstance.notifyListChanged(mRV.data.replyTo, false);
            }

            ReplyVerifiedList.sInstance.notifyVerifiedMessageDelete(mRV.data.replyTo, mRV, error);
        }
    }

    public static void verifyDeleteMessage(ReplyVerified replyVerified, Network.OnOpResult result) {
        verifyInterlocution(replyVerified.data.id, true, null, null, result);
    }

    /**
     * 数据通道发送关联回复消息的结果
     */
    static public class ReplyVerifiedResult implements Network.OnOpResult {
        final private ReplyVerified mRV;

        public ReplyVerifiedResult(ReplyVerified rv) {
            mRV = rv;
        }

        @Override
        public void onOpResult(long requestid, String cmd, JSONObject params, int error) {
            if (error == 0) {
                int id = Network.parseIntValue(params, "id", 0);
                int replyTo = Network.parseIntValue(params, "replyto", 0);
                String relation = Network.parseStringValue(params, "releation", null);
                GregorianCalendar modified = (GregorianCalendar)BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(params, "modified"));
                String photo = Network.parseStringValue(params, "photo", null);

                //log error info
                if (mRV.data.replyTo != replyTo) {
                    Log.e("ReplyInterlocution", "replyTo = " + replyTo + ", mRI.replyTo = " + mRV.data.replyTo);
                    // A response for a different topic is reported to delegates as error -3, and
                    // nothing else is updated. The reply keeps its earlier state and its upload
                    // part.
                    ReplyVerifiedList.sInstance.notifyReplyVerifiedResponse(mRV.data.replyTo, mRV, -3);
                    return;
                }

                if (mRV.data.mime.equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType())) {
                    // For images, the local upload part is copied to the path built from the
                    // server photo value, then released so it is not reused.
                    mRV.data.copyFormPhotoTo(BabyUtility.formatPhotoUrl(photo));
                    mRV.data.releaseFormPhotoObject();
                }

                mRV.data.id = id;
                // Both times share the single calendar object parsed from the server.
                mRV.data.createTime = mRV.data.modifyTime = modified;
                mRV.data.relationship = relation;

                if (mRV.data.mime.equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType())) {
                    mRV.data.content = photo;
                }

                // A duplicate image becomes a plain image whose content is the server photo value,
                // matching the MIME type the request was sent with.
                if (mRV.data.mime.equalsIgnoreCase(Mime.MIME_DUPLICATE_IMAGE.getMimeType())) {
                    mRV.data.content = photo;
                    mRV.data.mime = Mime.MIME_IMAGE.getMimeType();
                }

                // The state reset and local record come first, then the response event, then the
                // list change, so listeners see the final reply in both events.
                mRV.data.setStateNormal();
                ReplyVerifiedList.sInstance.putLocalModified(mRV);
                ReplyVerifiedList.sInstance.notifyReplyVerifiedResponse(mRV.data.replyTo, mRV, error);
                ReplyVerifiedList.sInstance.notifyListChanged(mRV.data.replyTo, false);
            } else {
                ReplyVerifiedList.sInstance.notifyReplyVerifiedResponse(mRV.data.replyTo, mRV, error);
                // Error 1060 is treated as the topic having been deleted. This is passed on to
                // Interlocution after the delegates have received the error.
                if (error == 1060) {
                    Interlocution.getInstance().topicDeleted(mRV.data.replyTo);
                }
            }
        }
    }

    /**
     * A delegate may be added more than once, and each copy is called. Removing it drops only one
     * occurrence.
     */
    final private ArrayList<IReplyVerifiedDelegate> mDelegates = new ArrayList<IReplyVerifiedDelegate>();
    public void addDelegate(IReplyVerifiedDelegate delegate) {
        mDelegates.add(delegate);
    }
    public void delDelegate(IReplyVerifiedDelegate delegate) {
        mDelegates.remove(delegate);
    }

    /**
     * 回复消息有变化
     */
    public void notifyListChanged(int replyTo, boolean hasNew) {
        // Iterates over a copy, so a delegate can add or remove delegates inside its callback
        // without breaking the loop.
        for (IReplyVerifiedDelegate delegate : new ArrayList<IReplyVerifiedDelegate>(mDelegates)) {
            delegate.onListChanged(replyTo, hasNew);
        }
    }

    /**
     * 同步回复关联的消息
     */
    public void notifySyncReplyInterlocution(int verifiedid, int id, int replyTo, boolean hasNew, boolean hasMore, int error) {
        for (IReplyVerifiedDelegate delegate : new ArrayList<IReplyVerifiedDelegate>(mDelegates)) {
            // Arguments reordered to match the interface: topicId, verifiedId, id.
            delegate.onSyncReplyInterlocution(replyTo, verifiedid, id, hasNew, hasMore, error);
        }
    }

    /**
     * 发送回复关联消息的结果
     */
    public void notifyReplyVerifiedResponse(int replyTo, ReplyVerified interlocution, int error) {
        for (IReplyVerifiedDelegate delegate : new ArrayList<IReplyVerifiedDelegate>(mDelegates)) {
            delegate.onReplyVerifiedResponse(replyTo, interlocution, error);
        }
    }

    /**
     * 删除回复消息
     */
    public void notifyVerifiedMessageDelete(int replyTo, ReplyVerified interlocution, int error) {
        for (IReplyVerifiedDelegate delegate : new ArrayList<IReplyVerifiedDelegate>(mDelegates)) {
            delegate.onVerifiedMessageDelete(replyTo, interlocution, error);
        }
    }

    public void notifyVerifiedMessageConfirm(int replyTo, ReplyVerified interlocution, int error) {
        for (IReplyVerifiedDelegate delegate : new ArrayList<IReplyVerifiedDelegate>(mDelegates)) {
            delegate.onVerifiedMessageConfirm(replyTo, interlocution, error);
        }
    }


}
