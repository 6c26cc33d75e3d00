/*
 * Holds an unread count and a message id for one replyTo key. The update methods overwrite the
 * fields, either from another instance or from given values. reset zeroes the count and id but
 * keeps replyTo.
 */
package com.velvivex.itofoolibrary.data;

public class ReplyUnRead {
    public int mReplyTo;
    public int mCount;
    public int mMsgId;
    public ReplyUnRead() {
        mReplyTo = 0;
        mCount = 0;
        mMsgId = 0;
    }
    public ReplyUnRead(int replyTo) {
        mReplyTo = replyTo;
        mCount = 0;
        mMsgId = 0;
    }
    public ReplyUnRead(int replyTo,int count,int msgId) {
        mReplyTo = replyTo;
        mCount = count;
        mMsgId = msgId;
    }
    public void update(ReplyUnRead in) {
        // A null source leaves every field unchanged.
        if (in == null) {
            return;
        }
        mReplyTo = in.mReplyTo;
        mCount = in.mCount;
        mMsgId = in.mMsgId;
    }
    public void update(int count,int msgId) {
        mCount = count;
        mMsgId = msgId;
    }
    public void reset() {
        mCount = 0;
        mMsgId = 0;
    }
}
