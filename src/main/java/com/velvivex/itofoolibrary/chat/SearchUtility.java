/*
 * Opens the chat screen for a JSON item from a fragment. An item whose "replyto" is positive first
 * sends a network query for that topic, and the chat opens only after the reply arrives and the
 * fragment is resumed. Other items open at once. Both paths end in openChat, which packs the chat
 * arguments and launches ChatFragment through BaseReflectActivity.
 */
package com.velvivex.itofoolibrary.chat;

import android.app.Activity;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUtility {
    private static final String TAG_PROGRESS_QUERY = "progress_query_interlocution_v2";
    private static final String TAG_FAIL_QUERY = "fail_query_interlocution_v2";

    public static void openChatActivity(final BaseFragment fragment, final JSONObject jsonObject) {
        // A missing or non-numeric "replyto" reads as 0, which takes the direct path at the
        // bottom.
        int replyTo = jsonObject.optInt("replyto", 0);
        if (replyTo > 0) {
            // The progress dialog is shown after a 1000 delay under a fixed tag, so the hide call
            // in the callback can find it by that same tag.
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(fragment, TAG_PROGRESS_QUERY, true, 1000);
            Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONV2.getCommand(), "interlocution/service",
                    getQueryRequest(replyTo), new Network.OnOpResult() {
                        @Override
                        public void onOpResult(long reqid, String url, final JSONObject jsonObj, final int error) {
                            // Result handling is deferred through runOnResume, so the dialog work
                            // and navigation only happen once the fragment is resumed.
                            fragment.runOnResume(new BaseFragment.DoItOnResume() {
                                public void doIt() {
                                    ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(fragment.getFragmentManager(), TAG_PROGRESS_QUERY);

                                    if (error == 0) {
                                        JSONArray jsonArray = Network.parseJSONArrayValue(jsonObj, "message");
                                        // Only a reply holding exactly one message opens the chat.
                                        // Zero or several messages end quietly, with just the
                                        // progress hidden.
                                        if (jsonArray != null && jsonArray.length() == 1) {
                                            JSONObject obj = jsonArray.optJSONObject(0);
                                            if (obj != null) {
                                                // The fetched message becomes the chat's main
                                                // object, and the original item is passed along as
                                                // the query object.
                                                openChat(fragment.getActivity(), obj, jsonObject);
                                            }
                                        }
                                    } else {
                                        ZDialogFragment.showAlert(fragment, R.string.interlocution_query_v2_fail, TAG_FAIL_QUERY);
                                    }
                                }
                            });
                        }
                    });
        } else {
            // With no topic to query, the item itself is the main object and the query object is
            // null.
            openChat(fragment.getActivity(), jsonObject, null);
        }
    }

    /**
     * Builds {"ids":[topicid]}. On a JSONException the object is returned as far as it got.
     */
    private static JSONObject getQueryRequest(int topicid) {
        JSONObject json = new JSONObject();
        try {
            JSONArray requestArray = new JSONArray();
            requestArray.put(topicid);
            json.put("ids", requestArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static void openChat(Activity activity, JSONObject jsonObject, JSONObject queryObject) {
        BaseReflectActivity.ReflectData args = new BaseReflectActivity.ReflectData();
        args.args = ChatFragment.createArguments(jsonObject, queryObject);
        args.clz = ChatFragment.class;
        // The fragment class name doubles as the tag.
        args.tag = args.clz.getName();
        BaseReflectActivity.startReflectActivity(activity, args);
    }
}
