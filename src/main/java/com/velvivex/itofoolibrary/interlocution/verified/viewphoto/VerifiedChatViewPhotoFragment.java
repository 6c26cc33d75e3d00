/*
 * Shows the image messages of one verified-chat topic in a photo viewer built on
 * BaseViewPhotoFragment, opening at a chosen message. Callers build a Bundle with createArguments
 * and pass it to newInstance. onCreate reads the Bundle back, takes the topic's message list from
 * ReplyVerifiedMessageList, and keeps only the undeleted image items in the inherited photo list.
 * The base viewer then asks the three overrides how to load each item; here every item is loaded
 * from the URL in its message content.
 */
package com.velvivex.itofoolibrary.interlocution.verified.viewphoto;

import android.os.Bundle;

import com.velvivex.itofoolibrary.chat.viewphoto.BaseViewPhotoFragment;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyVerified;
import com.velvivex.itofoolibrary.interlocution.reply.verified.ReplyVerifiedMessageList;

import java.util.ArrayList;

public class VerifiedChatViewPhotoFragment extends BaseViewPhotoFragment<ReplyVerified> {

    static final String ARG_KEY_INIT_TOPIC_ID = "arg_key_init_topic_id";
    static final String ARG_KEY_INIT_MSG_ID = "arg_key_init_msg_id";
    static final String ARG_KEY_INIT_MSG_IS_VERIFIED = "arg_key_init_msg_is_verified";

    /**
     * Copied from the arguments in onCreate. A 0 in either id means no usable target.
     */
    int mTopicId;
    int mMsgId;
    boolean mIsVerified;

    public static Bundle createArguments(int topicId, int msgId, boolean isVerified) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_INIT_TOPIC_ID, topicId);
        args.putInt(ARG_KEY_INIT_MSG_ID, msgId);
        args.putBoolean(ARG_KEY_INIT_MSG_IS_VERIFIED, isVerified);
        return args;
    }

    public static VerifiedChatViewPhotoFragment newInstance(Bundle args) {
        VerifiedChatViewPhotoFragment fragment = new VerifiedChatViewPhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (null == args) {
            popSelfFragment();
            return;
        }
        mTopicId = args.getInt(ARG_KEY_INIT_TOPIC_ID, 0);
        mMsgId = args.getInt(ARG_KEY_INIT_MSG_ID, 0);
        mIsVerified = args.getBoolean(ARG_KEY_INIT_MSG_IS_VERIFIED, false);
        // A missing key reads as 0, so 0 counts as no target and the fragment closes itself
        // instead of loading.
        if (0 == mTopicId || 0 == mMsgId) {
            popSelfFragment();
            return;
        }

        // load data.
        mPhotoIndex = 0;
        // Both inherited fields are reset before filling. If no item matches the target, the
        // viewer opens at index 0.
        mPhotoItems.clear();
        ArrayList<ReplyVerified> chatDataList = ReplyVerifiedMessageList.sInstance
                .getUsingChatData(mTopicId);
        if (null != chatDataList) {
            for (ReplyVerified item : chatDataList) {
                if (item.data.deleted) {
                    continue;
                }
                Mime mime = Mime.getMimeByType(item.data.mime);
                if (null != mime
                        && (mime.equals(Mime.MIME_IMAGE) || mime.equals(Mime.MIME_DUPLICATE_IMAGE))) {
                    // A message matches only when both its id and its verified flag match.
                    // Example: a text, image id 5, a deleted image and image id 9, with mMsgId 9,
                    // give photo items [5, 9] and index 1. The index is taken before add, so it
                    // equals the new item's position. If two items match, the later one wins.
                    if (item.data.id == mMsgId && item.isVerified == mIsVerified) {
                        mPhotoIndex = mPhotoItems.size();
                    }
                    mPhotoItems.add(item);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isPhotoItemLocal(ReplyVerified replyVerified) {
        return false;
    }

    @Override
    public boolean isPhotoItemUrl(ReplyVerified replyVerified) {
        return true;
    }

    @Override
    public String getPhotoItemContent(ReplyVerified replyVerified) {
        return replyVerified.data.content;
    }

}
