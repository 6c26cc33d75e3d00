package com.velvivex.itofoolibrary.im;

import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * Tracks one group's message window for a single content type; mTagA is the oldest loaded time
 * (mTagZero once nothing older remains) and mTagB the newest.
 */
public class IMGroupMessage implements Cloneable
{
    public interface IMsgCallback
    {
        public void onMsgQuery(ArrayList<IMMessage> newMsgList, int result, boolean history);
        public void onJumpUnReadMessage(int result);
        public void onUnReadChanged(int unReadCount, String unReadMsgId);
    }

    protected String mGroupId;
    protected String mContentType;
    protected int mMaxCount;

    protected ChatData mChatData;
    protected GregorianCalendar mTagA;
    protected GregorianCalendar mTagB;
    /**
     * mTagZero and mTagMax are open bounds for queries; getOldHistory compares mTagA to mTagZero
     * by identity, so reassigning it breaks the "no more history" check.
     */
    protected GregorianCalendar mTagZero;
    protected GregorianCalendar mTagMax;


    public IMGroupMessage(String idGrp, String contentType)
    {
        mGroupId = idGrp;
        mContentType = contentType;
        // Page size; a reply holding this many messages is taken to mean more may exist.
        mMaxCount = 100;

        mChatData = null;
        mTagA = null;
        mTagB = null;
        mTagZero = new GregorianCalendar();
        mTagZero.setTimeInMillis(0);
        mTagMax = new GregorianCalendar();
        mTagMax.setTimeInMillis(Long.MAX_VALUE);
    }

    public void bindToChatData(ChatData chatData)
    {
        mChatData = chatData;
    }

    /**
     * Shallow copy: the clone shares mChatData and the calendar objects, so mutating a tag
     * calendar in place affects both copies.
     */
    @Override
    public Object clone()
    {
        try
        {
            IMGroupMessage igm = (IMGroupMessage)super.clone();

            igm.mGroupId = this.mGroupId;
            igm.mContentType = this.mContentType;
            igm.mMaxCount = this.mMaxCount;
            igm.mChatData = this.mChatData;
            igm.mTagA = this.mTagA;
            igm.mTagB = this.mTagB;

            return igm;
        }
        catch(CloneNotSupportedException e)
        {
            throw new InternalError();
        }
    }


    /**
     * Before any load (mTagB null) this does a full initial query; afterwards it fetches only what
     * is newer than mTagB.
     */
    public void getNewest(final IMsgCallback callback)
    {
        if(mTagB == null)
        {
            get_Init(callback, false);
        }
        else
        {
            ArrayList<IMMessage> allMsgList = new ArrayList<>();
            getNewest_Continue(callback, allMsgList, mTagMax);
        }
    }

    private void get_Init(final IMsgCallback callback, final boolean history)
    {
        GregorianCalendar toTime = new GregorianCalendar();
        IMGroup.queryGroupMessage(mGroupId, mTagZero, mTagMax, mContentType, mMaxCount, false, null, true, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long task, String jsonString, int result) {

                if(result == 0)
                {
                    JSONObject rootObj = Network.parseJSONObject(jsonString);
                    JSONObject unreadInfo = Network.parseJSONObjectValue(rootObj, "unread_info");
                    if(unreadInfo != null)
                    {
                        int unReadCount = Network.parseIntValue(unreadInfo, "unreadcount", 0);
                        String unReadMsgId = Network.parseStringValue(unreadInfo, "unreadmsgid", null);
                        callback.onUnReadChanged(unReadCount, unReadMsgId);
                    }
                    ArrayList<IMMessage> in_msgAry = IMMessage.parseMsgArray(Network.parseJSONArrayValue(rootObj, "message"));

                    IMMessage.sortMsgList(in_msgAry);

                    if(!in_msgAry.isEmpty())
                    {
                        // A short first page means the whole history is loaded, so mTagA becomes
                        // mTagZero and getOldHistory stops querying.
                        mTagA = (in_msgAry.size() >= mMaxCount) ? in_msgAry.get(0).getMsgTime() : mTagZero;
                        mTagB = in_msgAry.get(in_msgAry.size() - 1).getMsgTime();
                    }

                    callback.onMsgQuery(in_msgAry, 0, history);
                }
                else
                {
                    callback.onMsgQuery(null, result, history);
                }

            }
        });
    }

    /**
     * Pages backwards from toTime down to mTagB, accumulating into allMsgList; the callback fires
     * once, after the last short page or on the first error.
     */
    private void getNewest_Continue(final IMsgCallback callback, final ArrayList<IMMessage> allMsgList, GregorianCalendar toTime)
    {
        // The unread state of the bound ChatData is sent with every page; bindToChatData must have
        // been called first or this throws.
        boolean emptyUnRead = mChatData.isUnReadEmpty();
        IMGroup.queryGroupMessage(mGroupId, mTagB, toTime, mContentType, mMaxCount, false, mChatData.getUnReadMsgId(), emptyUnRead, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long task, String jsonString, int result) {
                if (result == 0)
                {
                    JSONObject rootObj = Network.parseJSONObject(jsonString);
                    JSONObject unreadInfo = Network.parseJSONObjectValue(rootObj, "unread_info");
                    if(unreadInfo != null)
                    {
                        int unReadCount = Network.parseIntValue(unreadInfo, "unreadcount", 0);
                        String unReadMsgId = Network.parseStringValue(unreadInfo, "unreadmsgid", null);
                        callback.onUnReadChanged(unReadCount, unReadMsgId);
                    }
                    ArrayList<IMMessage> in_msgAry = IMMessage.parseMsgArray(Network.parseJSONArrayValue(rootObj, "message"));

                    IMMessage.sortMsgList(in_msgAry);

                    // Each older page goes in front, skipping ids already collected, since page
                    // boundaries can repeat messages with equal times.
                    IMMessage.insertToFrontWithMerge(allMsgList, in_msgAry);

                    // A full page means more messages may remain; keep paging backwards from the oldest received
                    if(in_msgAry.size() >= mMaxCount)
                    {
                        IMGroupMessage.this.getNewest_Continue(callback, allMsgList, in_msgAry.get(0).getMsgTime());
                    }
                    else
                    {
                        IMMessage.sortMsgList(allMsgList);

                        // An empty result leaves mTagB unchanged so the next call still starts
                        // from the last known message.
                        mTagB = allMsgList.isEmpty() ? mTagB : allMsgList.get(allMsgList.size()-1).getMsgTime();

                        callback.onMsgQuery(allMsgList, 0, false);
                    }
                }
                else
                {
                    // On failure the pages gathered so far are still delivered along with the
                    // error code.
                    callback.onMsgQuery(allMsgList, result, false);
                }
            }});
    }


    /**
     * Loads the page around the unread marker and only widens mTagA/mTagB, never narrowing an
     * already loaded range.
     */
    public void jumpUnRead(final IMsgCallback callback)
    {
        IMGroup.queryGroupMessage(mGroupId, mTagZero, mTagMax, mContentType, mMaxCount, true, mChatData.getUnReadMsgId(), false, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long task, String jsonString, int result) {
                if(result == 0)
                {
                    ArrayList<IMMessage> in_msgAry = IMMessage.parseMsgArray(Network.parseJSONArray(jsonString));

                    IMMessage.sortMsgList(in_msgAry);

                    if(!in_msgAry.isEmpty())
                    {
                        GregorianCalendar oldest = in_msgAry.get(0).getMsgTime();
                        if(mTagA == null || oldest.before(mTagA))
                        {
                            mTagA = oldest;
                        }
                        GregorianCalendar newest = in_msgAry.get(in_msgAry.size() - 1).getMsgTime();
                        if(mTagB == null || newest.after(mTagB))
                        {
                            mTagB = newest;
                        }
                    }

                    callback.onMsgQuery(in_msgAry, 0, true);
                }
                else
                {
                    callback.onMsgQuery(null, result, true);
                }
                // Fires after onMsgQuery on both success and failure.
                callback.onJumpUnReadMessage(result);
            }
        });
    }

    public void getOldHistory(final IMsgCallback callback)
    {
        GregorianCalendar oldest = mTagA;
        if(oldest == null)
        {
            get_Init(callback, true);
        }
        else if(oldest == mTagZero)
        {
            callback.onMsgQuery(null, 0, true);
        }
        else
        {
            // Copied so the query bound cannot change if mTagA is later replaced or altered.
            GregorianCalendar toTime = (GregorianCalendar) oldest.clone();
            IMGroup.queryGroupMessage(mGroupId, mTagZero, toTime, mContentType, mMaxCount, false, null, false, new Network.OnJsonResult() {
                @Override
                public void onJsonResult(long task, String jsonString, int result)
                {
                    if (result == 0)
                    {
                        ArrayList<IMMessage> in_msgAry = IMMessage.parseMsgArray(Network.parseJSONArray(jsonString));

                        IMMessage.sortMsgList(in_msgAry);

                        // As in get_Init, fewer than mMaxCount results marks the start of history
                        // with mTagZero.
                        mTagA = (in_msgAry != null && in_msgAry.size() >= mMaxCount) ? in_msgAry.get(0).getMsgTime() : mTagZero;

                        callback.onMsgQuery(in_msgAry, 0, true);
                    }
                    else
                    {
                        callback.onMsgQuery(null, result, true);
                    }
                }
            });
        }
    }

    public boolean isUpdated()
    {
        return mTagB != null;
    }

    public void getNewest_Readlist(final IMsgCallback callback)
    {
        // Skipped when the region is CN or nothing has been loaded yet; errors produce no
        // callback.
        if(      !Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())
            && (mTagB != null)        )
        {
            IMGroup.queryReadList(mGroupId, mTagB, mTagMax, mContentType, new Network.OnJsonResult() {
                @Override
                public void onJsonResult(long task, String jsonString, int result) {

                    if(result == 0)
                    {
                        ArrayList<IMMessage> in_msgAry = IMMessage.parseMsgArray(Network.parseJSONArray(jsonString));

                        IMMessage.sortMsgList(in_msgAry);

                        callback.onMsgQuery(in_msgAry, 0, false);
                    }

                }
            });
        }
    }
}
