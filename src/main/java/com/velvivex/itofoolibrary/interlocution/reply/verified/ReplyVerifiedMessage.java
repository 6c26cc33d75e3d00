/*
 * Keeps a merged, time-ordered list of verified and unverified replies for one topic, paging older
 * replies and polling newer ones from the community service. Both directions start with one
 * initial fetch that sets two modify-time bookmarks: mTagA for the oldest loaded reply and mTagB
 * for the newest. Each later fetch queries one side of a bookmark, sorts the page, merges it into
 * mAllMsgList by id and moves the bookmark. Results go to an IMsgCallback with an error id and a
 * flag that tells history pages from newest pages.
 */
package com.velvivex.itofoolibrary.interlocution.reply.verified;

import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.ReplyVerified;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyVerifiedMessage
{
	/*
	 * mTagA	: 目前最舊一筆 message 的 modify time
	 * mTagB	: 目前最新一筆 message 的 modify time
	 * mTagZero	: old history 的起始 tag
	 * mTagMax	: 最新訊息的結束 tag
	 * 
	 * ##Init						執行 get message，以目前第一筆、最後一筆資料設定 mTagA, mTagB。
	 * 投出不足 MaxMsgCount 時 mTagA 直接設為 mTagZero。
	 * 
	 * ##getOldHistory
	 * 以 mTagA 為 before 往前找舊的訊息。
	 * 投出沒有資料時 mTagA 設為 mTagZero，表示這 chat 的舊訊息都有了。
	 * 
	 * ##getNewest
	 * 以 mTagB 為 after 往後找新的訊息。
	 **/
	
	public static final Comparator<ReplyVerified> _IdComparator = new Comparator<ReplyVerified>(){
		@Override
		public int compare(ReplyVerified object1, ReplyVerified object2)
		{
			// Verified replies order before unverified ones, and within one group the lower id
			// comes first; e.g. unverified ids 7 and 3 give a positive result, so 3 sorts ahead.
			if(object1.isVerified && !object2.isVerified)
				return -1;
			if(!object1.isVerified && object2.isVerified)
				return 1;
			return (object1.data.id - object2.data.id);
		}
	};
	
	public interface IMsgCallback
	{
		/**
		 * messageList is null on errors, and on a history request once all older replies are
		 * loaded; history echoes which direction the call came from.
		 */
		public void onMsgQuery(ArrayList<ReplyVerified> messageList, int errorId, boolean history);
	}
	
	// request count 
	protected final int mMaxCount = 100;
	
	// 與 Interlocution topic id
	protected int mTopicId;
	
	// history enumerator 用 tags
	protected GregorianCalendar mTagA;	// 第一筆 message 的 modifyTime
	protected GregorianCalendar mTagB;	// 目前所跟到最後一筆 message 的 modifyTime
	/**
	 * Held as a single instance, so assigning this exact object to mTagA marks history as
	 * complete, and getOldHistory tests for it by reference.
	 */
	protected GregorianCalendar mTagZero;	// 0
	protected GregorianCalendar mTagMax;	// 最大可能值
	
	/**
	 * In this class these are only read by the getters and cleared by resetUnRead, starting at 0.
	 */
	protected int mUnReadMsgId;
	protected int mUnReadCount;
	
	// 目前已經送往使用端的所有 Message Data，每次送往的 Data 將會被加入前未於這裡，
	// 並將這裡的 tag 修正為目前所取得的最舊或最新 message 的 modifyTime。
	protected ArrayList<ReplyVerified> mAllMsgList;
	
	public ReplyVerifiedMessage(int topicid)
	{
		mTopicId = topicid;
		mTagA = null;
		mTagB = null;
		mTagZero = new GregorianCalendar();
		mTagZero.setTimeInMillis(0);
		mTagMax = new GregorianCalendar();
		mTagMax.setTimeInMillis(Long.MAX_VALUE);
		
		mUnReadCount = 0;
		mUnReadMsgId = 0;
		
		mAllMsgList = new ArrayList<ReplyVerified>();
	}
	
	/**
	 * Until an initial fetch has returned data, mTagB is null and this falls back to get_Init.
	 * Otherwise it polls from mTagB onward, passing copies so the request holds no reference to
	 * the bookmarks.
	 */
	public void getNewest(final IMsgCallback handler)
	{
		if(mTagB == null)
		{
			get_Init(handler, false);
		}
		else
		{
			final ArrayList<ReplyVerified> data_list = new ArrayList<ReplyVerified>();
			getNewest_Continue(handler, data_list, (GregorianCalendar)mTagB.clone(), (GregorianCalendar)mTagMax.clone());
		}
	}
	
	/**
	 * There are three cases: no initial fetch yet, all history already loaded (answered at once
	 * with a null list and no request), or a page of up to 100 replies before mTagA.
	 */
	public void getOldHistory(final IMsgCallback handler)
	{
		if(mTagA == null)
		{
			get_Init(handler, true);
		}
		else if(mTagA == mTagZero)
		{	// 目前 mTagA == mTagZero 等於抓滿了，直接回覆不要再去 QUERY
			handler.onMsgQuery(null, 0, true);
		}
		else
		{
			final ArrayList<ReplyVerified> data_list = new ArrayList<ReplyVerified>();
			final GregorianCalendar tag_a = (GregorianCalendar)mTagZero.clone();
			final GregorianCalendar tag_b = (GregorianCalendar)mTagA.clone();
			// The count is sent as -100 with only a before bound, the same form the initial fetch
			// uses.
			queryReplyVerifiedMessage(
						mTopicId, null, tag_b, -mMaxCount, 0, 
						false, null, 0, new Network.OnOpResult() {
						@Override
						public void onOpResult(long reqeustId, String command, JSONObject response, int errorId)
						{
							if(errorId == 0)
							{
								JSONArray message = Network.parseJSONArrayValue(response, "message");
								ArrayList<ReplyVerified> data = parseMsgArray(message);
								sortMsgList(data);
								data_list.addAll(data);
								// The merge drops from data_list any reply already held with the
								// same or a newer modify time, and puts the rest at the front of
								// mAllMsgList. If nothing is left, mTagA becomes mTagZero and
								// history paging ends.
								insertToListWithMerge(mAllMsgList, data_list, false);
								// 移動這次 request tag a
								mTagA = data_list.isEmpty() ? mTagZero : (GregorianCalendar)data_list.get(0).data.modifyTime.clone();
								// 前端比對資料是否有變動 ...
								handler.onMsgQuery(data_list, 0, true);
							}
							else
							{
								handler.onMsgQuery(null, errorId, true);
							}
						}
					});
		}
	}
	
	/**
	 * Fetches the latest page of up to 100 replies with no bounds and sets both bookmarks from it.
	 * An empty page leaves them null, so the next getNewest or getOldHistory runs this again.
	 */
	private void get_Init(final IMsgCallback handler, final boolean history)
	{
		queryReplyVerifiedMessage(
				mTopicId, null, null, -mMaxCount, 0, 
				true, null, 0, new Network.OnOpResult() {
				@Override
				public void onOpResult(long reqeustId, String command, JSONObject response, int errorId)
				{
					if(errorId == 0)
					{
						JSONArray message = Network.parseJSONArrayValue(response, "message");
						ArrayList<ReplyVerified> data_list = parseMsgArray(message);
						sortMsgList(data_list);	// old -> new sorting
						// With fewer replies than mMaxCount the whole topic fits in one page. So
						// 37 replies mark history complete, while exactly 100 use the oldest
						// reply's time as mTagA.
						if(!data_list.isEmpty())
						{
							// 回收到的第一筆是否可以當 mA 可以被拿來 request 也不是絕對? 正解是第一筆得是 tag 0 的資料。
							mTagA = data_list.size() < mMaxCount ? mTagZero : (GregorianCalendar)data_list.get(0).data.modifyTime.clone();
							// 回收到的最後一筆就是最新得要拿來當 B，再取資料時會以這為 tag 先認定存在。
							mTagB = (GregorianCalendar)data_list.get(data_list.size() - 1).data.modifyTime.clone();
							// No other path here adds to mAllMsgList before both bookmarks are
							// set, so a plain append is used.
							mAllMsgList.addAll(data_list);
						}
						handler.onMsgQuery(data_list, 0, history);
					}
					else
	                {
						handler.onMsgQuery(null, errorId, history);
					}
				}
	    	});
	}
	

	
	/**
	 * data_list arrives empty from getNewest, so the first merge just takes the sorted page. The
	 * query starts at tag_a, and an empty page leaves mTagB at tag_a's time.
	 */
	private void getNewest_Continue
	(
		final IMsgCallback handler, 
		final ArrayList<ReplyVerified> data_list, 
		final GregorianCalendar tag_a, 
		final GregorianCalendar tag_b
	)
	{
		queryReplyVerifiedMessage(
				mTopicId, tag_a, null, mMaxCount, 0, 
				false, null, 0, new Network.OnOpResult() {
				@Override
				public void onOpResult(long reqeustId, String command, JSONObject response, int errorId)
				{
					if(errorId == 0)
					{
						JSONArray message = Network.parseJSONArrayValue(response, "message");
						// datalist 排序 ...
						ArrayList<ReplyVerified> new_list = parseMsgArray(message);
						sortMsgList(new_list);		
						insertToListWithMerge(data_list, new_list, true);
						// 得掃過隨奇得處理重複資料
						mTagB = data_list.isEmpty() ? tag_a : (GregorianCalendar)data_list.get(data_list.size() - 1).data.modifyTime.clone();
						// A reply newer than its copy in mAllMsgList replaces that copy, so an
						// edited reply moves to the tail.
						insertToListWithMerge(mAllMsgList, data_list, true);
						// 前端比對資料是否有變動 ...
						handler.onMsgQuery(data_list, 0, false);
					}
					else
	                {
						// On error the handler still gets data_list, which is empty at this point.
						handler.onMsgQuery(data_list, errorId, false);
					}
				}
	    	});
	}
	
	/**
	 * True once an initial fetch has returned at least one reply.
	 */
	public boolean isUpdated()
	{
		return (mTagB != null);
	}
	
	public int getUnReadCount()
	{
		return mUnReadCount;
	}
	
	public int getUnReadMsgId()
	{
		return mUnReadMsgId;
	}
	
	public void resetUnRead()
	{
		mUnReadCount = 0;
		mUnReadMsgId = 0;
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that modifies it changes the data the merges
	 * work on.
	 */
	public final ArrayList<ReplyVerified> getAllMsgList()
	{
		return mAllMsgList;
	}
	
	
	/**
	 * Sends only the topic id, count, the two bounds and a nonzero unread_msgid; the response
	 * reaches handler through Network. Returns whatever postCommunityTask returns.
	 */
	public static long queryReplyVerifiedMessage
	(
		int topic_id, 
		GregorianCalendar tag_after, 
		GregorianCalendar tag_before, 
		int msg_count,
		int unread_msgid, 
		boolean unread, 
		GregorianCalendar tag0, 
		int type, 
		Network.OnOpResult handler
	) 
	{
        JSONObject request = new JSONObject();
        
        try
		{
        	request.put("replyto", topic_id);
			request.put("count", msg_count);
		
			if(tag_after != null)
			{
				// Times are sent as seconds with a fraction; e.g. 1500 ms becomes 1.5.
				request.put("after", tag_after.getTimeInMillis() / 1000.0000);
				request.put("after-equal", 1);
			}
			if(tag_before != null)
			{
				request.put("before", tag_before.getTimeInMillis() / 1000.0);
				request.put("before-equal", 1);
			}
			if(unread_msgid != 0)
			{
				request.put("unread_msgid", unread_msgid);
			}
		}
		catch (JSONException e)
		{
			// A failed put is only logged, and the request is still posted with the fields added
			// before it.
			e.printStackTrace();
		}

		// The community id is read from the shared BabyList instance at call time.
		Network client = Network.getInstance();
	    return client.postCommunityTask(
	    			ItofooProtocol.RequestCommand.SYNCREPLYINTERLOCUTIONV3WITHVERIFIED.getCommand(),
	    			"interlocution/service", 
	    			request, 
	    			BabyList.getInstance().getCommunityId(), 
	    			handler
	    		);
    }
	
    /**
     * A null or empty array gives an empty list; elements are read with optJSONObject in index
     * order.
     */
    private static ArrayList<ReplyVerified> parseMsgArray(JSONArray message)
    {
    	ArrayList<ReplyVerified> msg_list = new ArrayList<ReplyVerified>();
    	
    	if((message != null) && (message.length() > 0))
    	{
    		for(int i=0; i<message.length(); ++i)
    		{
    			JSONObject msg_json = message.optJSONObject(i);
    			msg_list.add(ReplyVerified.parseReplyVerified(msg_json));
    		}
    	}
    	
    	return msg_list;
    }
    
    /**
     * Sorts in place by ascending modify time, oldest first. Equal times fall back to
     * _IdComparator, so a verified reply comes before an unverified one with the same time.
     */
    public static void sortMsgList(ArrayList<ReplyVerified> datalist)
    {
    	Collections.sort(datalist, new Comparator<ReplyVerified>(){
			@Override
			public int compare(ReplyVerified object1, ReplyVerified object2)
			{
				int result = object1.data.modifyTime.compareTo(object2.data.modifyTime);
				if(result == 0)
				{
					result = _IdComparator.compare(object1, object2);
				}
				return result;
			}
    	});
    }
    
    // 將 add_list 加入到 org_list，如果 add_list 內有的資料在 org_list 也有，則新的資料會取代舊資料
	public static void insertToListWithMerge(ArrayList<ReplyVerified> org_list, ArrayList<ReplyVerified> add_list, boolean tail)
	{
		// Verified and unverified replies are indexed by id separately, so the same id in both
		// groups never counts as a duplicate.
		SparseArray<ReplyVerified> org_array = new SparseArray<ReplyVerified>();
		SparseArray<ReplyVerified> ver_array = new SparseArray<ReplyVerified>();
		for(ReplyVerified rv : org_list)
		{
			if(rv.isVerified)
				ver_array.put(rv.data.id, rv);
			else
				org_array.put(rv.data.id, rv);
		}
		final ArrayList<ReplyVerified> remove_list = new ArrayList<ReplyVerified>();
		final ArrayList<ReplyVerified> remove_add_list = new ArrayList<ReplyVerified>();
		for(ReplyVerified rv : add_list)
		{
			ReplyVerified org = rv.isVerified ? ver_array.get(rv.data.id) : org_array.get(rv.data.id);
			if(org != null)
			{
				// Only a strictly newer incoming reply wins. E.g. held time 100 and incoming 105
				// removes the held copy, while equal times keep the held copy and drop the
				// incoming one.
				if(org.data.modifyTime.compareTo(rv.data.modifyTime) < 0)
					remove_list.add(org);
				else
					remove_add_list.add(rv);
			}
		}
		
		// Both lists change in place, so callers see add_list shrink to just the replies that were
		// merged.
		if(!remove_list.isEmpty())
		{
			for(ReplyVerified remove : remove_list)
			{
				org_list.remove(remove);
			}
		}
		if(!remove_add_list.isEmpty())
		{
			for(ReplyVerified remove_add : remove_add_list)
			{
				add_list.remove(remove_add);
			}
		}
		// With tail, the replies go after the existing entries; otherwise the block goes to the
		// front in its own order, which fits history pages older than everything held.
		if(tail)
			org_list.addAll(add_list);
		else
			org_list.addAll(0, add_list);
	}
}
