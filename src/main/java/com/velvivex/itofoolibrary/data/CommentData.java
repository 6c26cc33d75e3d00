package com.velvivex.itofoolibrary.data;

import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentData {
	public static final String COMMENT_LIKE_TYPE = "comment/like";
	public static final String COMMENT_TXT_TYPE = "text/plain";
	
	public static void addComment(final int eventid, final String type, final String content, final Network.OnOpResult callback) {
		JSONObject reqData = new JSONObject();
		try {
			reqData.put("eventid", eventid);
			reqData.put("contenttype", type);
			reqData.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.ADDCOMMENT.getCommand(), "kidsrun/service", reqData, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {
			
			@Override
			public void onOpResult(long command, String service, JSONObject result,
					int opResultCode) {
				if (callback != null) {
					callback.onOpResult(command, service, result, opResultCode);
				}
			}
		});
	}
	
	public static void deleteComment(final int eventid, final int commentid, final String type, final Network.OnOpResult callback) {
		JSONObject reqData = new JSONObject();
		try {
			reqData.put("commentid", commentid);
			reqData.put("contenttype", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.DELETECOMMENT.getCommand(), "kidsrun/service", reqData, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {
			
			@Override
			public void onOpResult(long command, String service, JSONObject result,
					int opResultCode) {
				if (callback != null) {
					callback.onOpResult(command, service, result, opResultCode);
				}
			}
		});
	}
	
	public static void queryComment(final int eventid, final Network.OnOpResult callback) {
		JSONObject reqData = new JSONObject();
		try {
			reqData.put("eventid", eventid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYCOMMENT.getCommand(), "kidsrun/service", reqData, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {
			@Override
			public void onOpResult(long command, String service, JSONObject result,
					int opResultCode) {
				if (opResultCode == 0) {
					sInstance._mapEventIDWithComment.put(eventid, result);
				}
				if (callback != null) {
					callback.onOpResult(command, service, result, opResultCode);
				}
			}
		});
	}

	public static CommentData getInstance() {
		return sInstance;
	}

	public JSONObject getCommentByEventID(final int eventid) {
		return _mapEventIDWithComment.get(eventid);
	}

	public JSONObject getSingleCommentByEventID(final int eventid) {
		JSONObject data = _mapEventIDWithComment.get(eventid);
		if (data != null) {
			JSONArray peers = data.optJSONArray("contents");
			if (peers != null && peers.length() > 0) {
				JSONObject comment = peers.optJSONObject(0);
				return comment;
			}
		}
		return null;
	}

	public boolean hasSingleCommentByEventID(final int eventid) {
		return getSingleCommentByEventID(eventid) != null;
	}

	public void onLogout() {
		_mapEventIDWithComment.clear();
	}
	public void onLogin() {
	}

	protected CommentData() {
		
	}
	protected static CommentData sInstance = new CommentData();
	protected final SparseArray<JSONObject> _mapEventIDWithComment = new SparseArray<JSONObject>();
	
}
