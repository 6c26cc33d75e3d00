// Stand-in for the vendor's service, which can't be had: accounts, sessions and account-wide settings.
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import static com.velvivex.standin.StandInServer.code;
import static com.velvivex.standin.StandInServer.needUser;
import static com.velvivex.standin.StandInServer.ok;

/**
 * Login (GET/POST auth/login), register, logout, activation, password reset by mail and by
 * mobile + SMS, account edits, ban, role, push devices, user profile, applications, app version
 * and system notifications.
 */
final class Accounts {
	static final int NO_ACCOUNT = 1010;
	static final int WRONG_PASSWORD = 1011;
	static final int NOT_ACTIVATED = 1012;
	static final int FORBIDDEN = 1018;
	static final int CANCEL_PENDING = 1108;
	static final int ALREADY_EXISTS = 1001;
	static final int REGISTERED_MAIL_SENT = 1005;
	static final int BAD_SMS_CODE = 1007;
	static final int MOBILE_BOUND = 1008;
	static final int ALREADY_ACTIVE = 1014;
	/** How long an account stays recoverable after BANNED (cancellation), seconds. */
	static final long CANCEL_GRACE = 7 * 24 * 3600;
	/** How long an activation mail stays valid, hours (REGISTER "expire", shown in the app's notice). */
	static final int ACTIVATION_EXPIRE = 48;

	private final StandInServer server;
	private final Store store;
	private final Random random = new Random();

	Accounts(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	void register() {
		server.route("GET", "auth/login", this::loginPage);
		server.route("POST", "auth/login", this::login);
		server.route("GET", "auth/register", c -> ok());
		server.route("POST", "auth/register", this::registerAccount);
		server.route("GET", "auth/logout", this::logout);
		server.route("GET", "auth/service", c -> ok());
		server.route("GET", "auth/registermobile", this::registerMobile);
		server.route("GET", "auth/activate/([0-9a-f]+)", this::activateLink);
		server.route("POST", "auth/resetpassword/([0-9a-f]+)", this::resetByKey);
		server.route("GET", "auth/role", c -> needUser(c) != null ? needUser(c) : ok().put("userinfo", userinfo(c.user)));
		server.route("GET", "v1/user/appversion", this::appVersion);
		server.command("QUERYUSERINFO", this::queryUserInfo);
		server.command("ACTIVATEUSER", this::activateUser);
		server.command("RESETPASSWORD", this::resetPassword);
		server.command("EDITUSER", this::editUser);
		server.form("auth/edituser", this::editUserForm);
		server.command("BANNED", this::banned);
		server.command("REGISTERDEVICE", this::registerDevice);
		server.command("UNREGISTERDEVICE", this::unregisterDevice);
		server.command("GETUSERPROFILE", c -> ok().put("profile", profile(c.username())));
		server.command("PUTUSERPROFILE", this::putUserProfile);
		server.command("LISTAPPLICATIONS", this::listApplications);
		server.command("AUTHORIZEDAPPLICATIONS", this::authorizedApplications);
		server.command("LISTSYSNOTIFICATION", this::listSysNotification);
		server.command("QUERYSYSNOTIFICATION", this::querySysNotification);
	}

	/** The user information the app keeps for the session (QUERYUSERINFO's userinfo). */
	JSONObject userinfo(JSONObject a) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("userid", a.optInt("userid"));
		info.put("username", a.optString("username"));
		info.put("firstname", a.optString("firstname"));
		info.put("lastname", a.optString("lastname"));
		info.put("active", a.optBoolean("active") ? 1 : 0);
		info.put("logo", a.optString("logo"));
		info.put("signature", a.optString("signature"));
		info.put("mobile", a.optString("mobile"));
		info.put("identity", a.optInt("identity", 1));
		info.put("trial", store.childrenOf(a.optString("username")).stream().anyMatch(b -> b.optInt("communityid") != 0) ? 0 : a.optInt("trial", 1));
		info.put("auditpermission", a.optInt("auditpermission", 0));
		info.put("is_banned", a.optBoolean("banned") ? 1 : 0);
		if (a.has("country")) {
			info.put("country", a.optString("country"));
		}
		if (a.has("register_time")) {
			info.put("register_time", a.optJSONObject("register_time"));
		}
		return info;
	}

	private Object loginPage(Call c) throws JSONException {
		if (c.user == null) {
			return code(1).put("detail", "not signed in");
		}
		JSONObject reply = userinfo(c.user);
		reply.put("code", 0).put("nickname", c.user.optString("firstname"));
		return reply;
	}

	/** LOGIN {username,password,app}: the sessionid cookie on success. */
	private Object login(Call c) throws JSONException {
		c.command = "LOGIN";
		JSONObject header = c.body == null ? null : c.body.optJSONObject("header");
		if (!store.minProtocol.isEmpty() && compareVersions(header == null ? "" : header.optString("version"), store.minProtocol) < 0) {
			return code(StandInServer.CODE_PROTOCOL_TOO_OLD);
		}
		String username = c.params.optString("username");
		JSONObject a = store.accountByNameOrMobile(username);
		if (a == null) {
			return code(NO_ACCOUNT);
		}
		if (!a.optString("password").equals(c.params.optString("password"))) {
			return code(WRONG_PASSWORD);
		}
		if (a.optBoolean("banned")) {
			return code(CANCEL_PENDING).put("limited", new JSONObject().put("utc", a.optLong("limited")));
		}
		if (a.optBoolean("forbidden")) {
			return code(FORBIDDEN);
		}
		JSONObject reply = userinfo(a);
		reply.put("nickname", a.optString("firstname"));
		if (!a.optBoolean("active")) {
			return reply.put("code", NOT_ACTIVATED);
		}
		String sid = Store.newToken();
		store.sessions.put(sid, a.optString("username"));
		c.setCookie("sessionid", sid, false);
		return reply.put("code", 0);
	}

	/** REGISTER {username,password,firstname,lastname[,mobile,smscode]}. */
	private Object registerAccount(Call c) throws JSONException {
		c.command = "REGISTER";
		JSONObject p = c.params;
		String username = p.optString("username").trim();
		String mobile = p.optString("mobile", "");
		if (username.isEmpty() || p.optString("password").isEmpty()) {
			return code(StandInServer.CODE_BAD_PARAMETERS);
		}
		JSONObject existing = store.account(username);
		if (existing != null) {
			if (existing.optBoolean("banned")) {
				return code(CANCEL_PENDING).put("limited", new JSONObject().put("utc", existing.optLong("limited")));
			}
			return code(ALREADY_EXISTS);
		}
		boolean byMobile = !mobile.isEmpty();
		if (byMobile) {
			String sent = store.smsCodes.get(mobile);
			if (sent == null || !sent.equals(p.optString("smscode"))) {
				return code(BAD_SMS_CODE);
			}
			if (store.accountByNameOrMobile(mobile) != null) {
				return code(MOBILE_BOUND);
			}
			store.smsCodes.remove(mobile);
		}
		JSONObject a = new JSONObject();
		a.put("userid", store.newId());
		a.put("username", username);
		a.put("password", p.optString("password"));
		a.put("firstname", p.optString("firstname", ""));
		a.put("lastname", p.optString("lastname", ""));
		a.put("mobile", mobile);
		a.put("logo", "");
		a.put("signature", "");
		// a number checked by SMS is active at once; a mail address gets an activation mail
		a.put("active", byMobile);
		store.accounts.put(username.toLowerCase(), a);
		if (byMobile) {
			return ok();
		}
		store.activationKeys.put(Store.newToken(), username);
		return code(REGISTERED_MAIL_SENT).put("expire", ACTIVATION_EXPIRE);
	}

	private Object logout(Call c) throws JSONException {
		if (c.sessionId != null) {
			store.sessions.remove(c.sessionId);
		}
		c.setCookie("sessionid", "", true);
		return ok();
	}

	/** ACTIVATEUSER {username}: mails (here: stores) a new activation link. */
	private Object activateUser(Call c) throws JSONException {
		JSONObject a = store.account(c.params.optString("username", c.username()));
		if (a == null) {
			return code(NO_ACCOUNT);
		}
		if (a.optBoolean("active")) {
			return code(ALREADY_ACTIVE);
		}
		store.activationKeys.values().removeIf(u -> u.equalsIgnoreCase(a.optString("username")));
		store.activationKeys.put(Store.newToken(), a.optString("username"));
		return ok();
	}

	/** The link of the activation mail. */
	private Object activateLink(Call c) throws JSONException {
		String username = store.activationKeys.remove(c.query.get("$1"));
		JSONObject a = store.account(username);
		if (a == null) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		a.put("active", true);
		return ok();
	}

	/**
	 * RESETPASSWORD {username}: a mail address gets a reset mail (code 0); a mobile number gets an
	 * SMS code (kept for registermobile) and the keyurl the new password is posted to.
	 */
	private Object resetPassword(Call c) throws JSONException {
		String name = c.params.optString("username").trim();
		JSONObject a = store.accountByNameOrMobile(name);
		if (a == null) {
			return code(NO_ACCOUNT);
		}
		if (a.optBoolean("banned")) {
			return code(CANCEL_PENDING).put("limited", new JSONObject().put("utc", a.optLong("limited")));
		}
		String key = Store.newToken();
		store.resetKeys.put(key, a.optString("username"));
		JSONObject reply = ok();
		if (name.equals(a.optString("mobile"))) {
			String sms = newSmsCode(name);
			reply.put("keyurl", "/auth/resetpassword/" + key + "/").put("mobile", name).put("smscode", sms);
		}
		return reply;
	}

	private String newSmsCode(String mobile) throws JSONException {
		String sms = String.format("%06d", random.nextInt(1000000));
		store.smsCodes.put(mobile, sms);
		return sms;
	}

	/**
	 * GET auth/registermobile?mobile: sends an SMS code; with &smscode: checks it (0 = number
	 * free, 1008 = number of an existing account, 1007 = wrong code).
	 */
	private Object registerMobile(Call c) throws JSONException {
		String mobile = c.query.getOrDefault("mobile", "");
		if (mobile.isEmpty()) {
			return code(StandInServer.CODE_BAD_PARAMETERS);
		}
		String sms = c.query.get("smscode");
		if (sms == null) {
			return ok().put("mobile", mobile).put("smscode", newSmsCode(mobile));
		}
		if (!sms.equals(store.smsCodes.get(mobile))) {
			return code(BAD_SMS_CODE);
		}
		return code(store.accountByNameOrMobile(mobile) != null ? MOBILE_BOUND : 0);
	}

	/** POST <keyurl> (form field reset_pwd): sets the new password. */
	private Object resetByKey(Call c) throws JSONException {
		String username = store.resetKeys.get(c.query.get("$1"));
		JSONObject a = store.account(username);
		String pwd = c.arg("reset_pwd");
		if (a == null) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		if (pwd == null || pwd.isEmpty()) {
			return code(StandInServer.CODE_BAD_PARAMETERS);
		}
		store.resetKeys.remove(c.query.get("$1"));
		a.put("password", pwd);
		endSessions(store, username);
		store.smsCodes.remove(a.optString("mobile"));
		return ok();
	}

	/** The account's sessions end: a request still carrying one is told to log out (code -1). */
	static void endSessions(Store store, String username) {
		for (java.util.Iterator<Map.Entry<String, String>> it = store.sessions.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, String> e = it.next();
			if (e.getValue().equalsIgnoreCase(username)) {
				store.endedSessions.put(e.getKey(), e.getValue());
				it.remove();
			}
		}
	}

	/** QUERYUSERINFO {userid?}: the user's information (default: the signed-in user). */
	private Object queryUserInfo(Call c) throws JSONException {
		int userid = c.params.optInt("userid", 0);
		JSONObject a = userid == 0 ? c.user : store.accountById(userid);
		if (a == null) {
			return code(NO_ACCOUNT);
		}
		return ok().put("userinfo", userinfo(a));
	}

	/** EDITUSER: {firstname} (nickname), {oldpassword,password}, or {signature:""} (delete). */
	private Object editUser(Call c) throws JSONException {
		JSONObject p = c.params;
		JSONObject a = c.user;
		if (p.has("password")) {
			if (!a.optString("password").equals(p.optString("oldpassword"))) {
				return code(WRONG_PASSWORD);
			}
			if (p.optString("password").isEmpty()) {
				return code(StandInServer.CODE_BAD_PARAMETERS);
			}
			a.put("password", p.optString("password"));
		}
		for (String key : new String[] {"firstname", "lastname", "signature"}) {
			if (p.has(key)) {
				a.put(key, p.optString(key));
			}
		}
		return ok().put("userinfo", userinfo(a));
	}

	/** Form auth/edituser: file parts logo and/or signature. */
	private Object editUserForm(Call c) throws JSONException {
		c.command = "EDITUSER";
		JSONObject reply = ok();
		for (String key : new String[] {"logo", "signature"}) {
			Call.Upload upload = c.files.get(key);
			if (upload != null) {
				String path = store.storeUpload("user/" + c.userId(), upload);
				c.user.put(key, path);
				reply.put(key, path);
			}
		}
		return reply;
	}

	/** BANNED {username,password}: the account is cancelled after a grace period; sessions end. */
	private Object banned(Call c) throws JSONException {
		JSONObject a = c.user;
		if (!a.optString("username").equalsIgnoreCase(c.params.optString("username"))
				|| !a.optString("password").equals(c.params.optString("password"))) {
			return code(WRONG_PASSWORD);
		}
		a.put("banned", true);
		a.put("limited", System.currentTimeMillis() / 1000 + CANCEL_GRACE);
		endSessions(store, a.optString("username"));
		return ok();
	}

	/** REGISTERDEVICE {device,token,identifier}. */
	private Object registerDevice(Call c) throws JSONException {
		String identifier = c.params.optString("identifier");
		store.devices.removeIf(d -> d.optString("identifier").equals(identifier));
		store.devices.add(new JSONObject(c.params.toString()).put("username", c.username()));
		return ok();
	}

	/** UNREGISTERDEVICE {account,device,token,identifier}: the account's device, with or without a session. */
	private Object unregisterDevice(Call c) throws JSONException {
		String identifier = c.params.optString("identifier");
		String token = c.params.optString("token");
		String account = c.params.optString("account", c.username());
		boolean removed = store.devices.removeIf(d -> d.optString("username").equalsIgnoreCase(account)
				&& (d.optString("identifier").equals(identifier) || d.optString("token").equals(token)));
		return removed ? ok() : code(StandInServer.CODE_NOT_FOUND);
	}

	JSONObject profile(String username) throws JSONException {
		JSONObject profile = store.profiles.get(username.toLowerCase());
		if (profile == null) {
			profile = new JSONObject();
			store.profiles.put(username.toLowerCase(), profile);
		}
		return profile;
	}

	/** PUTUSERPROFILE {profile{field:value}}: merges the fields and returns the whole profile. */
	private Object putUserProfile(Call c) throws JSONException {
		JSONObject changes = c.params.optJSONObject("profile");
		if (changes == null) {
			return code(StandInServer.CODE_BAD_PARAMETERS);
		}
		JSONObject profile = profile(c.username());
		for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
			String key = keys.next();
			profile.put(key, changes.get(key));
		}
		return ok().put("profile", profile);
	}

	/** The applications of the communities of the user's children (appid, uri, logo, type, version, name). */
	private Object listApplications(Call c) throws JSONException {
		JSONArray apps = new JSONArray();
		for (JSONObject app : store.applications) {
			if (visible(c, app)) {
				apps.put(app);
			}
		}
		return ok().put("applications", apps);
	}

	/** The applications this user is authorized for (an app lists its usernames in "authorized"). */
	private Object authorizedApplications(Call c) throws JSONException {
		JSONArray apps = new JSONArray();
		for (JSONObject app : store.applications) {
			JSONArray users = app.optJSONArray("authorized");
			if (users != null && users.toString().toLowerCase().contains("\"" + c.username().toLowerCase() + "\"")) {
				apps.put(app);
			}
		}
		return ok().put("applications", apps);
	}

	private boolean visible(Call c, JSONObject app) throws JSONException {
		int community = app.optInt("communityid", 0);
		return community == 0 || store.childrenOf(c.username()).stream().anyMatch(b -> b.optInt("communityid") == community);
	}

	/** GET v1/user/appversion/?version&deviceos: update 1 when a newer version is published. */
	private Object appVersion(Call c) throws JSONException {
		String os = c.query.getOrDefault("deviceos", "android");
		String version = c.query.getOrDefault("version", "");
		String latest = store.appVersions.optString(os, "");
		return ok().put("update", !latest.isEmpty() && compareVersions(version, latest) < 0 ? 1 : 0).put("version", latest);
	}

	static int compareVersions(String a, String b) throws JSONException {
		String[] x = a.split("[^0-9]+");
		String[] y = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return Integer.compare(p, q);
			}
		}
		return 0;
	}

	private Map<Integer, Boolean> readBy(String username) throws JSONException {
		return store.readNotifications.computeIfAbsent(username.toLowerCase(), u -> new java.util.HashMap<Integer, Boolean>());
	}

	/** LISTSYSNOTIFICATION: the notices (without content), read flags per user. */
	private Object listSysNotification(Call c) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject n : store.notifications.values()) {
			list.put(new JSONObject().put("id", n.optInt("id")).put("subject", n.optString("subject"))
					.put("date", n.optJSONObject("date")).put("read", readBy(c.username()).containsKey(n.optInt("id"))));
		}
		return ok().put("notifications", list);
	}

	/** QUERYSYSNOTIFICATION {id}: one notice with its content; it counts as read from now on. */
	private Object querySysNotification(Call c) throws JSONException {
		JSONObject n = store.notifications.get(c.params.optInt("id"));
		if (n == null) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		readBy(c.username()).put(n.optInt("id"), true);
		return ok().put("notification", new JSONObject(n.toString()).put("read", true));
	}
}
