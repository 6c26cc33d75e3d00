package com.velvivex.itofoolibrary.interlocution.reply;

import android.util.SparseArray;

import com.velvivex.itofoolibrary.data.ReplyInterlocution;

import java.util.ArrayList;

/**
 * Per-topic store of the reply lists a chat screen is showing, so the image viewer can page
 * through the same replies; shared through sInstance.
 */
public class ReplyMessageList
{
    /**
     * Keyed by topic id; at most one list per topic.
     */
    private final SparseArray<ArrayList<ReplyInterlocution>> mMapTopicChatData;

    private ReplyMessageList()
    {
        mMapTopicChatData = new SparseArray<ArrayList<ReplyInterlocution>>();
    }

    public void onLogin()
    {

    }

    public void onLogout()
    {
        // Cleared on logout so the next user sees none of the previous user's replies.
        mMapTopicChatData.clear();
    }

    /**
     * Stores the caller's list by reference, replacing any earlier one.
     */
    public void setUsingChatDataWithTopicId(int topicId, ArrayList<ReplyInterlocution> chatList)
    {
        // Later changes the caller makes to the list are seen by every reader. A null list stores
        // null.
        mMapTopicChatData.put(topicId, chatList);
    }

    public ArrayList<ReplyInterlocution> getUsingChatData(int topicId)
    {
        // Null when no list was stored for the topic.
        return mMapTopicChatData.get(topicId);
    }

    public static final ReplyMessageList sInstance = new ReplyMessageList();
}
