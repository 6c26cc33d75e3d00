/*
 * Builds one-record JSON requests for the webapptodeletedlist add endpoint from an event, a
 * question, a reply or a group chat message, then posts them and reports the outcome. Each add
 * method fills recordid, type and babyid and passes the object to addRecord. addRecord wraps it as
 * {"record":[msg]} and posts it to the SSL domain. getErrorCode merges the callback's result and
 * response body into one code, and showErrorAlert maps that code to a message dialog.
 */
package com.velvivex.itofoolibrary.negotiation;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NegotiationUtils {
    /**
     * Values sent in the type field; replies are sent with TYPE_SUBJECT, the same as questions.
     */
    public static final int TYPE_EVENT = 0;
    public static final int TYPE_SUBJECT = 1;
    public static final int TYPE_GROUP = 2;

    public static void addEventType(int communityId, int babyId, EventInformation evt, final Network.OnJsonResult callback) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("recordid", evt._eventId);
            msg.put("type", TYPE_EVENT);
            msg.put("babyid", babyId);
            // A zero or negative community id leaves the communityid key out of the request
            // instead of sending the number.
            if (communityId > 0) {
                msg.put("communityid", communityId);
            }
        } catch (JSONException e) {
            // Rethrown unchecked so callers need no try block; the keys here are literals and the
            // values are ints.
            throw new RuntimeException(e);
        }
        addRecord(msg, callback);
    }

    public static void addSubjectType(int communityId, int babyId, InterlocutionMsg msg, final Network.OnJsonResult callback) {
        JSONObject jsonMsg = new JSONObject();
        try {
            jsonMsg.put("recordid", msg.getId());
            jsonMsg.put("type", TYPE_SUBJECT);
            jsonMsg.put("babyid", babyId);
            if (communityId > 0) {
                jsonMsg.put("communityid", communityId);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        addRecord(jsonMsg, callback);
    }

    public static void addReplyType(int communityId, int babyId, ReplyInterlocution msg, final Network.OnJsonResult callback) {
        JSONObject jsonMsg = new JSONObject();
        try {
            jsonMsg.put("recordid", msg.id);
            // A reply is sent with the reply's own id as recordid and the same type as a question.
            jsonMsg.put("type", TYPE_SUBJECT);
            jsonMsg.put("babyid", babyId);
            if (communityId > 0) {
                jsonMsg.put("communityid", communityId);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        addRecord(jsonMsg, callback);
    }

    public static void addGroupType(ChatMessage msg, int communityId, String groupid, int grouptype, final Network.OnJsonResult callback) {
        JSONObject jsonMsg = new JSONObject();
        try {
            jsonMsg.put("recordid", msg.id);
            jsonMsg.put("type", TYPE_GROUP);
            // Group records always send babyid 0 and communityid, plus a nested content object.
            // For example:
            // {"recordid":..,"type":2,"babyid":0,"communityid":5,"content":{"groupinfo":{"groupid":"g1","grouptype":1}}}.
            jsonMsg.put("babyid", 0);
            jsonMsg.put("communityid", communityId);
            JSONObject content = new JSONObject();
            {
                JSONObject groupInfo = new JSONObject();
                groupInfo.put("groupid", groupid);
                groupInfo.put("grouptype", grouptype);
                content.put("groupinfo", groupInfo);
            }
            jsonMsg.put("content", content);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        addRecord(jsonMsg, callback);
    }

    private static void addRecord(JSONObject msg, final Network.OnJsonResult callback) {
        String uri = String.format("%s/app/webapptodeletedlist/add/", Network.getInstance().getDomainSSLService());
        JSONObject params = new JSONObject();
        try {
            JSONArray record = new JSONArray();
            // The single record goes inside an array, giving {"record":[msg]}. A JSONException
            // here is only printed, and the post is still sent with whatever params holds.
            record.put(msg);
            params.put("record", record);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.getInstance().jsonMethodPost(null, uri, null, params, new Network.OnJsonResult() {
            public void onJsonResult(long reqId, String json, int result) {
                // Passes the request id, raw body and result to the caller's callback unchanged.
                callback.onJsonResult(reqId, json, result);
            }
        });
    }

    /**
     * A nonzero transport result is returned as is. When it is 0, the body's code field decides,
     * and optInt gives 0 when code is absent. For example, result 0 with body {"code":1120} gives
     * 1120, and result 0 with an unparsable body gives -9999.
     */
    public static int getErrorCode(String json, int result) {
        int error = result;
        if (error == 0) {
            JSONObject jsonObj = Network.parseJSONObject(json);
            if (jsonObj != null) {
                error = jsonObj.optInt("code");
            } else {
                error = -9999;
            }
        }
        return error;
    }

    public static void showErrorAlert(BaseFragment fragment, int error) {
        int msg;
        // Code 0 means the request succeeded. 1120 and 1121 have their own messages, and any other
        // code, including -9999, gets the generic failure text.
        if (error == 0) {
            msg = R.string.delete_apply_send_success;
        } else if (error == 1120) {
            msg = R.string.delete_apply_send_error_1120;
        } else if (error == 1121) {
            msg = R.string.delete_apply_send_error_1121;
        } else {
            msg = R.string.delete_apply_send_failed;
        }
        ZDialogFragment.showAlert(fragment, msg, "negotiation_error_alert");
    }
}
