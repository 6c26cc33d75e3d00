/*
 * Sends add, delete and query comment requests for an event as community tasks to
 * "kidsrun/service", and hands each reply to the caller's callback. The community id is taken from
 * BabyList at call time. A single shared instance is created lazily, and a successful query reply
 * is also kept in mCommentData for later reads.
 */
package com.velvivex.itofoolibrary.data;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoCommentData {
	
	private static PhotoCommentData instance;
	
	public EventInformation mEventInfo;
	public JSONObject mCommentData;
	
	private PhotoCommentData() {
		
	}
	
	/**
	 * The instance is created on first use under the class lock. After clear(), the next call
	 * builds a new, empty one.
	 */
	public static PhotoCommentData getInstance() {
		if (instance == null) {
			synchronized (PhotoCommentData.class) {
				if(instance == null) {
					instance = new PhotoCommentData();
				}
			}
		}
		return instance;
	}

	/**
	 * Only the static reference is dropped; objects already obtained keep their fields, including
	 * mCommentData.
	 */
	public void clear() {
		instance = null;
	}
	
	public void addComment(int eventId, String contentType, String content, final Network.OnOpResult callback) {
		JSONObject params = new JSONObject();
		try {
			params.put("eventid", eventId);
			params.put("contenttype", contentType);
			params.put("content", content);
		} catch (JSONException e) {
			// A failed put is only printed, and the request is still sent with the parameters that
			// were set.
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.ADDCOMMENT.getCommand(), "kidsrun/service", params, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {
			
			public void onOpResult(long requestId, String cmd,
					JSONObject jsonObject, int result) {
				callback.onOpResult(requestId, cmd, jsonObject, result);
			}
		});
	} 
	
	public void deleteComment(int commentId, String contentType, final Network.OnOpResult callback) {
		JSONObject params = new JSONObject();
		try {
			params.put("commentid", commentId);
			params.put("contenttype", contentType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.DELETECOMMENT.getCommand(), "kidsrun/service", params, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {
			
			public void onOpResult(long requestId, String cmd,
					JSONObject jsonObject, int result) {
				callback.onOpResult(requestId, cmd, jsonObject, result);
			}
		});
	}

	public void queryComment(int eventId, final Network.OnOpResult callback) {
		JSONObject params = new JSONObject();
		try {
			params.put("eventid", eventId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYCOMMENT.getCommand(), "kidsrun/service", params, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {
			
			public void onOpResult(long requestId, String cmd,
					JSONObject jsonObject, int result) {
				if(result == 0) {
					// The reply is stored before the callback runs, so the callback can already
					// read mCommentData. A failed reply leaves the previous data in place.
					mCommentData = jsonObject;
				}
				callback.onOpResult(requestId, cmd, jsonObject, result);
			}
		});
	}
	
}
