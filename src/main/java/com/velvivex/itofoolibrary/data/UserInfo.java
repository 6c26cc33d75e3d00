/*
 * Holds one user's profile. It can be parsed from a server JSON object, built empty around an id,
 * or copied from a stored CoreUserInfo row, and saveToDB writes it back to that table.
 * register_time is a JSONObject in memory and its JSON text in the database, and the copy
 * constructor parses that text back. The identity constants classify users: UserIdentityInfoList
 * picks its map by the guardian value, and UserInfoList treats 0 as unknown.
 */
package com.velvivex.itofoolibrary.data;

import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.BaseDBHelper;
import com.velvivex.itofoolibrary.storage.CoreUserInfo;

import org.json.JSONObject;

public class UserInfo {		
	public static final int USER_IDENTITY_GUARDIAN = 1;
	public static final int USER_IDENTITY_TODDLER = 2;
	public static final int USER_IDENTITY_HEAD = 3;
	public static final int USER_IDENTITY_MANAGER = 4;
	public static final int USER_IDENTITY_PROXYUNIT = 5;

	public String userName;
	public int userId;
	public String logo;
	public String firstname;
	public String lastname;
	public boolean active;
	public String country;
	public String subdivision;
	public int identity;
	public String signature;
	public JSONObject register_time;
	public boolean is_banned;
	public String original;
	

	/**
	 * Each missing key falls back to the default passed to the Network parser: null for strings, 0
	 * for ids and identity, false for flags.
	 */
	public UserInfo(JSONObject jsonResponseData) {
		userName = Network.parseStringValue(jsonResponseData, "username", null);
		userId = Network.parseIntValue(jsonResponseData, "userid", 0);
		logo = Network.parseStringValue(jsonResponseData, "logo", null);
		firstname = Network.parseStringValue(jsonResponseData, "firstname", null);
		lastname = Network.parseStringValue(jsonResponseData, "lastname", null);
		active = Network.parseBooleanExValue(jsonResponseData, "active", false);
		country = Network.parseStringValue(jsonResponseData, "country", null);
		subdivision = Network.parseStringValue(jsonResponseData, "subdivision", null);
		identity = Network.parseIntValue(jsonResponseData, "identity", 0);
		signature = Network.parseStringValue(jsonResponseData, "signature", null);
		register_time = Network.parseJSONObjectValue(jsonResponseData, "register_time");
		is_banned = Network.parseBooleanExValue(jsonResponseData, "is_banned", false);
		original = Network.parseStringValue(jsonResponseData, "original", null);
	}
	
	/**
	 * Only the id is known; identity 0 makes UserInfoList.getSelfIdentity fall back to the
	 * application type for this user.
	 */
	public UserInfo(int userId){
		this.userId = userId;
		this.userName = null;
		this.logo = null;
		this.firstname = null;
		this.lastname = null;
		this.active = false;
		this.country = null;
		this.subdivision = null;
		this.identity = 0;
		this.signature = null;
		this.register_time = null;
		this.is_banned = false;
		this.original = null;
	}
	
	public UserInfo(CoreUserInfo user) {
		this.userId = user.userId;
		this.userName = user.userName;
		this.logo = user.logo;
		this.firstname = user.firstname;
		this.lastname = user.lastname;
		this.active = user.active;
		this.country = user.country;
		this.subdivision = user.subdivision;
		this.identity = user.identity;
		this.signature = user.signature;
		// If the stored text is not valid JSON, the exception is printed and register_time stays
		// null; the remaining fields are still copied.
		try {
			if (user.register_time != null) {
				register_time = new JSONObject(user.register_time);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.is_banned = user.is_banned;
		this.original = user.original;
	}
	
	/**
	 * createOrUpdate inserts a new row or updates the one with the same id. Any exception is
	 * printed and swallowed, so callers cannot tell whether the save happened.
	 */
	public void saveToDB() {
		try {
			RuntimeExceptionDao<CoreUserInfo, Integer> dao = BaseDBHelper.getInstance().
				getRuntimeExceptionDao(CoreUserInfo.class);
			CoreUserInfo user = new CoreUserInfo();
			user.userId = userId;
			user.userName = userName;
			user.logo = logo;
			user.firstname = firstname;
			user.lastname = lastname;
			user.active = active;
			user.country = country;
			user.subdivision = subdivision;
			user.identity = identity;
			user.signature = signature;
			// The column is only assigned when a registration time is present; otherwise it keeps
			// whatever the new CoreUserInfo holds.
			if (register_time != null) {
				user.register_time = register_time.toString();
			}
			user.is_banned = is_banned;
			user.original = original;
			dao.createOrUpdate(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null and empty count as equal; otherwise the comparison ignores case, e.g. "Ann" matches
	 * "ann", but null does not match "x".
	 */
	public static boolean isSameString(String str1, String str2) {
		boolean empty1 = TextUtils.isEmpty(str1);
		boolean empty2 = TextUtils.isEmpty(str2);
		if (empty1 && empty2) {
			return true;
		}
		if (!empty1 && !empty2) {
			return str1.equalsIgnoreCase(str2);
		}
		return false;
	}
}
