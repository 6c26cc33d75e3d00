/*
 * Shows the image messages of one chat in the photo pager, opened at a chosen message. The
 * arguments carry a reply-to topic id and a message id, and onCreate closes the fragment if they
 * are absent or either id is 0. Otherwise it copies the topic's non-deleted image messages from
 * ReplyMessageList, marking the chosen message's position as the start page. Positive message ids
 * count as remote photos and negative ids as local ones.
 */
package com.velvivex.itofoolibrary.chat.viewphoto;

import android.os.Bundle;

import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.interlocution.reply.ReplyMessageList;

import java.util.ArrayList;

public class ChatViewPhotoFragment extends BaseViewPhotoFragment<ReplyInterlocution> {
    static final String ARG_KEY_INIT_TOPIC_ID = "arg_key_init_topic_id";
    static final String ARG_KEY_INIT_MSG_ID = "arg_key_init_msg_id";

    int mReplyTo;
    int mMsgId;

    @Override
    public boolean isPhotoItemUrl(ReplyInterlocution photoItem) {
        // An id of 0 is neither kind, so such a page shows nothing and gets no menu or share.
        return photoItem.id > 0;
    }

    @Override
    public boolean isPhotoItemLocal(ReplyInterlocution photoItem) {
        return photoItem.id < 0;
    }

    @Override
    public String getPhotoItemContent(ReplyInterlocution photoItem) {
        return photoItem.content;
    }

    /**
     * Pair this with newInstance. Both ids must be nonzero, or the fragment closes itself in
     * onCreate.
     */
    public static Bundle createArguments(int replyTo, int msgId) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_INIT_TOPIC_ID, replyTo);
        args.putInt(ARG_KEY_INIT_MSG_ID, msgId);
        return args;
    }

    public static ChatViewPhotoFragment newInstance(Bundle args) {
        ChatViewPhotoFragment f = new ChatViewPhotoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args == null) {
            popSelfFragment();
        } else {
            mReplyTo = args.getInt(ARG_KEY_INIT_TOPIC_ID, 0);
            mMsgId = args.getInt(ARG_KEY_INIT_MSG_ID, 0);
            if (mReplyTo == 0 || mMsgId == 0) {
                popSelfFragment();
            } else {
                mPhotoIndex = 0;
                mPhotoItems.clear();
                // The list is rebuilt on every create from the chat data held for this topic. A
                // null result leaves the pager empty.
                ArrayList<ReplyInterlocution> replyInterlocutions = ReplyMessageList.sInstance.getUsingChatData(mReplyTo);
                if (replyInterlocutions != null) {
                    for (ReplyInterlocution replyInterlocution : replyInterlocutions) {
                        if (replyInterlocution.deleted) {
                            continue;
                        }
                        Mime mime = Mime.getMimeByType(replyInterlocution.mime);
                        // Messages with an unknown mime type (null) or a non-image mime are
                        // skipped. Both plain and duplicate images are kept.
                        if (mime != null && (mime.equals(Mime.MIME_IMAGE) ||
                                mime.equals(Mime.MIME_DUPLICATE_IMAGE))) {
                            if (replyInterlocution.id == mMsgId) {
                                // The index is the position within the filtered list. For example,
                                // messages [text, image 5, deleted image 7, image 9] with message
                                // id 9 give items [5, 9] and index 1. With no match the index
                                // stays 0.
                                mPhotoIndex = mPhotoItems.size();
                            }
                            mPhotoItems.add(replyInterlocution);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
