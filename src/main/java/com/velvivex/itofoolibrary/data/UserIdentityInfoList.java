/*
 * Keeps, per user, the latest display name, logo and identity, plus the highest message id seen,
 * in two maps split by whether the identity is the guardian value or anything else. Entries come
 * from topic messages, reply objects, or the JSON messages returned by queryUserIdentityByMsgIds.
 * That query posts up to 20 of the largest message ids and records the returned command id in
 * _cmdSets. Its callback handles only responses whose id it can still remove from that set, so a
 * response that arrives after onLogout has cleared the set is dropped. After a successful
 * response, registered delegates get onIdentityListChanged; the add methods themselves notify no
 * one.
 */
package com.velvivex.itofoolibrary.data;

import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIdentityInfoList {
	
	/**
	 * One record per user; msgId only ever grows, while every other field is overwritten by each
	 * update.
	 */
	public static class IdentityInfo {
		public int identity;
		public int userId;
		public int msgId;
		public String userShowName;
		public String userLogo;
	}
	
	public interface IIdentityInfoDelegate {
		public void onIdentityListChanged();
		public void onIdentityInfoChanged(IdentityInfo identityInfo);
	}
	
	/**
	 * Shared singleton; the static query callback reads and writes its state directly through this
	 * field.
	 */
	public static UserIdentityInfoList sInstance = new UserIdentityInfoList();
	
	/**
	 * Keyed by user id; holds only entries whose identity equals USER_IDENTITY_GUARDIAN.
	 */
	private final SparseArray<IdentityInfo> _mapGuardianInfo = new SparseArray<UserIdentityInfoList.IdentityInfo>();	
	/**
	 * Keyed by user id; holds entries of every other identity value, including 0.
	 */
	private final SparseArray<IdentityInfo> _mapToddlerInfo = new SparseArray<UserIdentityInfoList.IdentityInfo>();
	private final ArrayList<IIdentityInfoDelegate> _delegates = new ArrayList<IIdentityInfoDelegate>();
	/**
	 * Command ids of identity queries still awaiting a response; the callback consumes them one at
	 * a time.
	 */
	private final TreeSet<Long> _cmdSets = new TreeSet<Long>();
	
	private UserIdentityInfoList() {
	}
	
	public void onLogin() {
	}
	
	public void onLogout() {
		_mapGuardianInfo.clear();
		_mapToddlerInfo.clear();
		_delegates.clear();
		_cmdSets.clear();
	}
	
	public void registerDelegate(IIdentityInfoDelegate delegate) {
		_delegates.add(delegate);
	}
	
	public void unregisterDelegate(IIdentityInfoDelegate delegate) {
		_delegates.remove(delegate);
	}
	
	private void notifyUserIdentityInfoChanged(final IdentityInfo identityInfo) {
		// Iterates over a copy so a delegate may register or unregister during the callback
		// without breaking the loop over _delegates.
		final ArrayList<IIdentityInfoDelegate> delegates = new ArrayList<IIdentityInfoDelegate>(_delegates);
		for (IIdentityInfoDelegate delegate : delegates) {
			delegate.onIdentityInfoChanged(identityInfo);
		}		
	}
	
	private void notifyIdentityListChanged() {
		final ArrayList<IIdentityInfoDelegate> delegates = new ArrayList<IIdentityInfoDelegate>(_delegates);
		for (IIdentityInfoDelegate delegate : delegates) {
			delegate.onIdentityListChanged();
		}
	}
	
	/**
	 * Any identity other than guardian selects the toddler map, so the result is never null.
	 */
	private SparseArray<IdentityInfo> getMapUserByIdentity(int identity) {
		SparseArray<IdentityInfo> mapUser = null;
		if (identity == UserInfo.USER_IDENTITY_GUARDIAN) {
			mapUser = _mapGuardianInfo;			
		} else {
			mapUser = _mapToddlerInfo;
		}
		return mapUser;
	}
	
	/**
	 * Creates the entry if absent, then overwrites name, logo and identity; msgId only moves
	 * upward, e.g. an existing msgId of 50 stays 50 when a message with id 40 arrives.
	 */
	public void addIdentityByTopic(InterlocutionMsg msg) {
		SparseArray<IdentityInfo> mapUser = getMapUserByIdentity(msg.getIdentity());
		IdentityInfo identityInfo = mapUser.get(msg.getUserId());
		if (identityInfo == null) {
			identityInfo = new IdentityInfo();
			mapUser.put(msg.getUserId(), identityInfo);
		}
		identityInfo.userId = msg.getUserId();
		identityInfo.userShowName = msg.getRelation();
		identityInfo.userLogo = msg.getUserLogo();
		identityInfo.identity = msg.getIdentity();
		if (msg.getId() > identityInfo.msgId) {
			identityInfo.msgId = msg.getId();
		}
	}
	
	/**
	 * Same merge rule as addIdentityByTopic, using the reply's user, relationship and id fields.
	 */
	public void addIdentityByReply(ReplyInterlocution replyInterlocution) {
		SparseArray<IdentityInfo> mapUser = getMapUserByIdentity(replyInterlocution.identity);
		IdentityInfo identityInfo = mapUser.get(replyInterlocution.user);
		if (identityInfo == null) {
			identityInfo = new IdentityInfo();
			mapUser.put(replyInterlocution.user, identityInfo);
		}
		identityInfo.userId = replyInterlocution.user;
		identityInfo.userShowName = replyInterlocution.relationship;
		identityInfo.userLogo = replyInterlocution.userLogo;
		identityInfo.identity = replyInterlocution.identity;
		if (replyInterlocution.id > identityInfo.msgId) {
			identityInfo.msgId = replyInterlocution.id;
		}
	}
	
	/**
	 * optInt yields 0 for absent or non-numeric keys, so a message lacking id, user or identity is
	 * skipped entirely rather than stored under user 0.
	 */
	public void addIdentityByMsg(JSONObject jsonMsg) {
		int id = jsonMsg.optInt("id");
		int userId = jsonMsg.optInt("user");
		String relation = jsonMsg.optString("releation");
		int identity = jsonMsg.optInt("identity");
		String strUserLogo = jsonMsg.optString("userlogo");
		if (id != 0 && userId != 0 && identity != 0) {
			SparseArray<IdentityInfo> mapUser = getMapUserByIdentity(identity);
			IdentityInfo identityInfo = mapUser.get(userId);
			if (identityInfo == null) {
				identityInfo = new IdentityInfo();
				mapUser.put(userId, identityInfo);
			}
			identityInfo.userId = userId;
			identityInfo.userShowName = relation;
			identityInfo.userLogo = strUserLogo;
			identityInfo.identity = identity;
			if (id > identityInfo.msgId) {
				identityInfo.msgId = id;
			}
		}
	}
	
	public IdentityInfo getIdentityInfoByTopic(InterlocutionMsg msg) {
		return getIdentityInfoByUserIdentity(msg.getUserId(), msg.getIdentity());
	}
	
	public IdentityInfo getIdentityInfoByReply(ReplyInterlocution replyInterlocution) {
		return getIdentityInfoByUserIdentity(replyInterlocution.user, replyInterlocution.identity);
	}
	
	/**
	 * Lookup only; returns null when the user has not been recorded in the map chosen for that
	 * identity.
	 */
	public IdentityInfo getIdentityInfoByUserIdentity(int userId, int identity) {
		SparseArray<IdentityInfo> mapUser = getMapUserByIdentity(identity);
		IdentityInfo identityInfo = null;
		if (mapUser != null) {
			identityInfo = mapUser.get(userId);
		}
		return identityInfo;
	}
	
	public static void queryUserIdentityByMsgIds(TreeSet<Integer> msgIdSets) {
		JSONObject postData = new JSONObject();
		try {
			JSONArray jsonIds = new JSONArray();
			// Walking from the largest id down sends at most the 20 largest ids; for example, ids
			// 1 to 30 send 30 down to 11.
			Iterator<Integer> itr = msgIdSets.descendingIterator();
			int index = 0;
			while (itr.hasNext()) {
				jsonIds.put(itr.next());
				index++;
				if (index >= 20) {// send at most the 20 newest ids per request
					break;
				}
			}
			postData.put("ids", jsonIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final long commandId = Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONV2.getCommand(),
				"interlocution/service", postData, new Network.OnOpResult() {

					@Override
					public void onOpResult(long id, String key, JSONObject jsonData, int result) {
						// remove both checks and consumes the id, so a second callback with the
						// same id does nothing.
						if (sInstance._cmdSets.remove(id)) {
							if (result == 0) {
								JSONArray jsonArray = Network.parseJSONArrayValue(jsonData, "message");
								if (jsonArray != null && jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonMsg = jsonArray.optJSONObject(i);
										if (jsonMsg != null) {
											sInstance.addIdentityByMsg(jsonMsg);
										}
									}
								}
								// Runs once per successful response even when no message was
								// usable; failed results notify nobody.
								sInstance.notifyIdentityListChanged();
							}
						}
					}

				});
		// A return of -1 means no request was queued, so there is nothing to track.
		if (commandId != -1) {
			sInstance._cmdSets.add(commandId);
		}
	}
}
