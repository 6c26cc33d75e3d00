/*
 * Opens a photo viewer over the image messages of one group chat. onCreate reads a group id and a
 * message id from the arguments, walks that group's current chat data and fills the base class's
 * mPhotoItems with each viewable image message in chat order. It sets mPhotoIndex to the position
 * of the requested message. Each item is then loaded from its remote media URL. Build the
 * arguments with createArguments and pass them to newInstance; if either id is missing, the
 * fragment pops itself.
 */
package com.velvivex.itofoolibrary.im.group.viewphoto;

import android.os.Bundle;

import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoolibrary.chat.viewphoto.BaseViewPhotoFragment;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.im.ChatData;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.GroupList;

public class GroupChatViewPhotoFragment extends BaseViewPhotoFragment<ChatMessage> {

    static final String ARG_KEY_INIT_GROUP_ID = "arg_key_init_group_id";
    static final String ARG_KEY_INIT_MSG_ID = "arg_key_init_msg_id";
    String mGroupId;
    String mMsgId;

    public GroupChatViewPhotoFragment() {
        super();
    }

    /**
     * Both ids are required, because onCreate closes the fragment when either one is null.
     */
    public static Bundle createArguments(String groupId, String msgId) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_INIT_GROUP_ID, groupId);
        args.putString(ARG_KEY_INIT_MSG_ID, msgId);
        return args;
    }

    public static GroupChatViewPhotoFragment newInstance(Bundle args) {
        GroupChatViewPhotoFragment fragment = new GroupChatViewPhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every collected item is treated as a remote URL and never as a local file, so the media URL
     * from getPhotoItemContent is what gets loaded.
     */
    @Override
    public boolean isPhotoItemUrl(ChatMessage msg) {
        return true;
    }

    @Override
    public boolean isPhotoItemLocal(ChatMessage msg) {
        return false;
    }

    @Override
    public String getPhotoItemContent(ChatMessage msg) {
        return msg.getMediaUrl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (null == bundle) {
            popSelfFragment();
            return ;
        }
        mGroupId = bundle.getString(ARG_KEY_INIT_GROUP_ID, null);
        mMsgId = bundle.getString(ARG_KEY_INIT_MSG_ID, null);
        if (null == mGroupId || null == mMsgId) {
            popSelfFragment();
            return;
        }

        // Resets the index and the list so that each creation starts from a fresh scan; if no
        // message matches the requested id, the viewer opens at the first photo.
        mPhotoIndex = 0;
        mPhotoItems.clear();

        ChatData chatData = GroupList.sInstance.getUsingChatDataByGroupId(mGroupId);
        if (null != chatData) {
            for (ChatMessage msg : chatData.getMessages()) {
                if (msg.isdeleted()) {
                    continue;
                }
                Mime mime = Mime.getMimeByType(msg.getContentType());
                if (null == mime) {
                    continue;
                }
                boolean update = false;
                boolean found = false;
                if (Mime.MIME_IMAGE.equals(mime) || Media.isMimeImage(mime)) {
                    // Image messages whose item and media are both local are left out;
                    // duplicate-image messages skip this check.
                    if (msg.isLocal() && msg.isMediaLocal()) {continue;}
                    if (msg.getId().equals(mMsgId)) {
                        found = true;
                    }
                    update = true;

                } else if (Mime.MIME_DUPLICATE_IMAGE.equals(mime)) {
                    if (msg.getId().equals(mMsgId)) {
                        found = true;
                    }
                    update = true;
                }
                // The index is taken before the add, so it equals the new item's position; for
                // example, two photos collected before the match give an mPhotoIndex of 2.
                if (found) {
                    mPhotoIndex = mPhotoItems.size();
                }
                if (update) {
                    mPhotoItems.add(msg);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
