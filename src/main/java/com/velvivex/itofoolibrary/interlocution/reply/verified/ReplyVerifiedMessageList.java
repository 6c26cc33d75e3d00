/*
 * A process-wide registry, reached through sInstance, that keeps one ReplyVerifiedMessage per
 * topic id. Separately, it holds a chat list that a caller marks as in use for that topic. Callers
 * get or create the holder and store or fetch the list by topic id. onLogout empties both maps, so
 * the next session starts with no cached replies or bookmarks.
 */
package com.velvivex.itofoolibrary.interlocution.reply.verified;

import android.util.SparseArray;

import com.velvivex.itofoolibrary.data.ReplyVerified;

import java.util.ArrayList;

public class ReplyVerifiedMessageList
{
    private final SparseArray<ReplyVerifiedMessage> mMapTopicReplyVerifiedMessage;
    
    private final SparseArray<ArrayList<ReplyVerified>> mMapTopicChatData;
    
    private ReplyVerifiedMessageList()
    {
        mMapTopicReplyVerifiedMessage = new SparseArray<ReplyVerifiedMessage>();
        mMapTopicChatData = new SparseArray<ArrayList<ReplyVerified>>();
    }
    
    public void onLogin()
    {
        
    }
    
    public void onLogout()
    {
        mMapTopicReplyVerifiedMessage.clear();
        mMapTopicChatData.clear();
    }
    
    public ReplyVerifiedMessage getReplyVerifiedMessageByTopicId(int topicId)
    {
        return mMapTopicReplyVerifiedMessage.get(topicId);
    }
    
    /**
     * Repeated calls for one topic return the same instance, keeping its bookmarks and merged
     * list.
     */
    public ReplyVerifiedMessage createReplyVerifiedMessageByTopicId(int topicId)
    {
        ReplyVerifiedMessage msg = mMapTopicReplyVerifiedMessage.get(topicId);
        if(msg == null)
        {
            msg = new ReplyVerifiedMessage(topicId);
            mMapTopicReplyVerifiedMessage.put(topicId, msg);
        }
        return msg;
    }
    
    /**
     * Stores the list reference itself, replacing any earlier list for the topic.
     */
    public void setUsingChatDataWithTopicId(int topicId, ArrayList<ReplyVerified> chatList)
    {
        mMapTopicChatData.put(topicId, chatList);
    }
    
    /**
     * Returns null when no list was stored for the topic.
     */
    public ArrayList<ReplyVerified> getUsingChatData(int topicId)
    {
        return mMapTopicChatData.get(topicId);
    }
    
    public static final ReplyVerifiedMessageList sInstance = new ReplyVerifiedMessageList();
}
