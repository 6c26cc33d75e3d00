/*
 * Holds the app's whole client side of talking to its servers. One shared instance keeps the
 * session (user, password, region, merged user info) in a private properties file and the raw
 * session cookies in a second file, and rebuilds both in initialize. Every request is a task
 * object: it takes a number from a shared counter, is entered in a shared map, runs on a
 * ThreadPool worker and reports back on the main thread through one of the callback interfaces.
 * The JSON envelope calls (postDataTask and the like) return -1 until login has succeeded, while
 * the REST, download and web-view helpers run at any time. All HttpURLConnection traffic in the
 * process shares one CookieManager, and the csrftoken and sessionid that requests need are read
 * from it.
 */
package com.velvivex.itofoolibrary.network;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebResourceResponse;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.velvivex.itofoo.config.ServerConfig;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.StorageUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Network {
	/**
	 * Both names are files in the app's private storage (openFileInput/openFileOutput). The first
	 * holds the session properties and the second the raw Set-Cookie lines.
	 */
	private static final String kConfigName = "znConfig.ini";
	private static final String kCookieName = "znCookie";
	
	public static final String kVariableLoginOK = "loginOK";
	
	public static final String kNotification = "notification";
	public static final String kToddlerRequireHighProtocolVersion = "ToddlerRequireHighProtocolVersion";
	public static final String kToddlerAuthenticationError = "ToddlerAuthenticationError";
	public static final String kToddlerTrialNotSupport = "ToddlerTrialNotSupport";
	public static final String kToddlerCommunityAuthExpired = "ToddlerCommunityAuthExpired";
	public static final String kToddlerSessionStatus = "ToddlerSessionStatus";

	/**
	 * Data-center regions chosen at login (LocationChooseFragment); the region picks the server
	 * hosts in ServerConfig. HK and MO are passed as their own codes and use the global hosts.
	 */
	public static final String DOMAIN_REGION_CN    = "CN";
	public static final String DOMAIN_REGION_TW    = "TW";
	public static final String DOMAIN_REGION_JP    = "JP";
	public static final String DOMAIN_REGION_KR    = "KR";
	public static final String DOMAIN_REGION_EARTH = "EARTH";

	/**
	 * Hosts under this domain are the retired mainland addresses (the older app configuration);
	 * links, QR codes and NFC tags may still carry them, so they are rewritten to the current CN
	 * domain before use.
	 */
	private static final String kDeprecatedDomainCN = "region-cn.example";

	/**
	 * Community-scoped calls name the community in this request header; event uploads name their
	 * client-side uuid in the second one, so a retried upload is not stored twice.
	 */
	public static final String kHeaderCommunityId = "communityid";
	public static final String kHeaderEventUuid = "eventuuid";
	
	
	// The former single host. Requests now go to the hosts of the chosen region (getDomainSSL and
	// the other domain getters, from ServerConfig).
	public static final String kDomain     = "http://www.service-host.example";
	public static final String kDomainSSL  = "https://www.service-host.example";
	
	public static final String kSubLogin    = "auth/login";
	public static final String kSubLogout   = "auth/logout";
	public static final String kSubRegister = "auth/register";
	public static final String kSubRegisterMobile = "auth/registermobile";
	public static final String kSubEditUser = "auth/edituser";
	public static final String kSubAuthService  = "auth/service";
	public static final String kSubQuery    = "kidsrun/service";
	public static final String kSubQueryWeb = "kidsrun/webservices";
	public static final String kSubQueryDiary = "diary/service";
	public static final String kSubDeleteDiary = "diary/service";
	public static final String kSubEditDiary = "diary/editdiary";
	public static final String kSubAddDiary = "adddiary";
	public static final String kSubAddBaby = "kidsrun/addbabyfrompost/";
	
	public static final String HTTP_POST = "POST";
	public static final String HTTP_GET = "GET";
	public static final String HTTP_PUT = "PUT";
	public static final String HTTP_DELETE = "DELETE";
	
	/**
	 * Values are milliseconds, and each task uses its value as both connect and read timeout
	 * (60*1000 is 60 s for login). TIMEOUT_CONNECT and TIMEOUT_READ apply when a task passes 0,
	 * and interceptRequest pairs TIMEOUT_CONNECT with TIMEOUT_METHODGET.
	 */
	private static final int TIMEOUT_LOGIN = 60*1000;
	private static final int TIMEOUT_LOGOUT = 5*1000;
	private static final int TIMEOUT_CONNECT = 15*1000;
	private static final int TIMEOUT_READ = 10*1000;
	private static final int TIMEOUT_DATATASK = 120*1000;
	private static final int TIMEOUT_REGISTER = 60*1000;
	private static final int TIMEOUT_METHODGET = 30*1000;
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 16;//16k
	/**
	 * The static block makes this the process-wide default handler, so every HttpURLConnection,
	 * the tasks below included, stores and sends cookies through this one store. getToken,
	 * clearCookie and readCookie work on the same store directly.
	 */
	private static final CookieManager sCookieManager = new CookieManager();
	static {
		CookieHandler.setDefault(sCookieManager);
	}
	/**
	 * Makes initialize load the saved state on its first call only. Later calls keep the first
	 * context.
	 */
	private static boolean sLoadInfo = false;
	private static Context sAppContext = null;
	private static Network sInstance = new Network();
	
	/**
	 * The tasks return these very objects, so the == comparisons in onPostExecute match by
	 * identity. null stands for a request that threw or whose worker hit a RuntimeException.
	 */
	private static final Integer sHTTPException = null;
	private static final Integer sHTTPSuccess = 0;
	private static final Integer sHTTPFailed = 1;
	
	/**
	 * Holds the live tasks keyed by their number as a string. A task is entered in onPreExecute
	 * and removed when its result or cancellation is delivered on the main thread. Every access
	 * happens inside synchronized (sHttpTask).
	 */
	private static final HashMap<String, HttpBaseTask> sHttpTask = new HashMap<String, HttpBaseTask>();
	/**
	 * Requests run on the ThreadPool workers; every result is handed back on the main thread.
	 */
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	private static SystemInfo sSystemInfo = null;
	
	/**
	 * getInstance works before initialize, but the saved session and the app context exist only
	 * after that call.
	 */
	public static Network getInstance() {
		return sInstance;
	}
	
	private static void addToTask(long taskno, HttpBaseTask task) {
		synchronized (sHttpTask) {
			sHttpTask.put(String.valueOf(taskno), task);
		}
	}
	
	/**
	 * The entry removed must be this very task. A mismatch, such as null when the task was never
	 * entered, is only logged and nothing is thrown.
	 */
	private static void removeTask(long taskno, HttpBaseTask task) {
		HttpBaseTask result;
		synchronized (sHttpTask) {
			result = sHttpTask.remove(String.valueOf(taskno));
		}
		if (result != task) {
			Log.e("Network", "remove task error!!!");
		}
	}
	
	private static void cancelTask(long taskno) {
		HttpBaseTask task;
		synchronized (sHttpTask) {
			task = sHttpTask.get(String.valueOf(taskno));
		}
		if (task != null) {
			task.cancel(false);
		}
	}
	
	/**
	 * ThreadPool.stopAllTask empties the pool first, then every mapped task is cancelled. Queued
	 * ones report onCancelled at once and running ones when their worker finishes, so a callback
	 * can still arrive after this returns, but only as onHttpCancelled, never as a result.
	 */
	private static void cancelAllTask() {
		ThreadPool.stopAllTask();
		
		// The tasks are copied first: a cancelled task leaves the map from the main thread.
		HashMap<String, HttpBaseTask> tasks;
		synchronized (sHttpTask) {
			tasks = new HashMap<String, HttpBaseTask>(sHttpTask);
		}
		Iterator<Map.Entry<String, HttpBaseTask>> iter = tasks.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, HttpBaseTask> e = iter.next();
			HttpBaseTask task = e.getValue();
			task.cancel(false);
		}
	}
	
	private byte[] mBuffer = null; 
	private byte[] getBuffer() {
		if (mBuffer == null) {
			mBuffer = new byte[DEFAULT_BUFFER_SIZE];	
		}
		return mBuffer;
	}
	
	/**
	 * Login runs in two steps: a GET of the login page (onLoginGet reports a failure of that step,
	 * a non-zero code), then the LOGIN post, whose task number onLoginTask hands over. The final
	 * answer, success or not, comes through onLoginResult.
	 */
	public interface OnLoginResult {
		public void onLoginGet(long id, int resultCode);
		public void onLoginTask(long id, long cmdNo);
		public void onLoginResult(long id, JSONObject jsonObj, int resultCode);
	}
	/**
	 * responseCode is the reply's code, the HTTP status of either step, or -9999 when no reply or
	 * no JSON came. jsonObj is null except for a parsed POST reply.
	 */
	public interface OnRegisterResult {
		public void onRegisterResult(long id, JSONObject jsonObj, int responseCode);
	}
	
	/**
	 * id is the task number the call returned; cmd the command echoed in "response"; error the
	 * "code" of the reply, or -9999 when the server could not be reached, or the HTTP status.
	 */
	public interface OnOpResult {
		public void onOpResult(long id, String cmd, JSONObject jsonObj, int error);
	}
	
	/**
	 * responseCode is the reply's "code" (-1 when it has none), the HTTP status, or -9999 when no
	 * reply came or it was not a JSON object.
	 */
	public interface OnHttpResult {
		public void onHttpResult(long id, JSONObject jsonObj, int responseCode);
	}
	
	/**
	 * REST calls hand the raw reply text over; error is 0 for an HTTP 2xx reply, else the HTTP
	 * status (the text is then the error body, if any), or -9999 when no reply came.
	 */
	public interface OnJsonResult {
		public void onJsonResult(long id, String json, int error);
	}
	
	/**
	 * error is 0 when the file was stored in the download cache (StorageUtility), else the HTTP
	 * status, -1 when it could not be stored or the copy was stopped, or -9999.
	 */
	public interface OnHttpDownloadResult {
		public void onDownloadResult(long id, int error);
	}
	
	/**
	 * key is one of the notification names such as kToddlerAuthenticationError. data is null for
	 * the notifications DataTask sends.
	 */
	public interface OnNotificationObserver {
		public void onNotification(String key, Object data);	
	}
	/**
	 * Holds the observers of each notification key, each added at most once. A key whose list
	 * becomes empty is removed. The notifications are fired from DataTask.onHttpSuccess, which
	 * runs on the main thread.
	 */
	private HashMap<String, ArrayList<OnNotificationObserver>> _mapNotification = new HashMap<String, ArrayList<OnNotificationObserver>>();
	public void addNotification(String notification, OnNotificationObserver observer) {
		ArrayList<OnNotificationObserver> obs = _mapNotification.get(notification);
		if (obs == null) {
			obs = new ArrayList<OnNotificationObserver>();			
			obs.add(observer);
			_mapNotification.put(notification, obs);
		} else {
			if (!obs.contains(observer)) {
				obs.add(observer);
			}
		}
	}
	/**
	 * Removing an observer that was never added, or one under an unknown key, does nothing.
	 */
	public void removeNotification(String key, OnNotificationObserver observer) {
		ArrayList<OnNotificationObserver> obs = _mapNotification.get(key);
		if (obs != null && obs.contains(observer)) {
			obs.remove(observer);
			if (obs.isEmpty()) {
				_mapNotification.remove(key);
			}
		}
	}
	
	private void notifyNotificationObserver(String key) {
		notifyNotificationObserver(key, null);
	}
	
	/**
	 * Observers are called on the calling thread in the order they were added. The one-argument
	 * form passes null as data.
	 */
	private void notifyNotificationObserver(String key, Object data) {
		ArrayList<OnNotificationObserver> obs = _mapNotification.get(key);
		if (obs != null) {
			// A copy is walked, so an observer may remove itself while being told.
			Iterator<OnNotificationObserver> iter  = new ArrayList<OnNotificationObserver>(obs).iterator();
			while (iter.hasNext()) {
				OnNotificationObserver ob = iter.next();
				ob.onNotification(key, data);
			} 
		}
	}
	
	/**
	 * For kVariableLoginOK, variables is the user information of the new session (identity,
	 * userid, ...) or null after a logout.
	 */
	public interface OnVariableChangeObserver {
		public void onKeyChangedListener(String key, JSONObject variables);	
	}
	private HashMap<String, ArrayList<OnVariableChangeObserver>> _mapObserver = new HashMap<String, ArrayList<OnVariableChangeObserver>>();
	public void addObserverForKey(String key, OnVariableChangeObserver observer) {
		ArrayList<OnVariableChangeObserver> obs = _mapObserver.get(key);
		if (obs == null) {
			obs = new ArrayList<OnVariableChangeObserver>();			
			obs.add(observer);
			_mapObserver.put(key, obs);
		} else {
			if (!obs.contains(observer)) {
				obs.add(observer);
			}
		}
	}
	public void removeObserverForKey(String key, OnVariableChangeObserver observer) {
		ArrayList<OnVariableChangeObserver> obs = _mapObserver.get(key);
		if (obs != null && obs.contains(observer)) {
			obs.remove(observer);
			if (obs.isEmpty()) {
				_mapObserver.remove(key);
			}
		}
	}
	
	/**
	 * Every observer of the key receives the session's merged user info while logged in, and null
	 * once isLoginOK is false, whatever the key.
	 */
	private void notifyVariableChange(String key) {
		ArrayList<OnVariableChangeObserver> obs = _mapObserver.get(key);
		if (obs != null) {
			Iterator<OnVariableChangeObserver> iter  = new ArrayList<OnVariableChangeObserver>(obs).iterator();
			while (iter.hasNext()) {
				OnVariableChangeObserver ob = iter.next();
				ob.onKeyChangedListener(key, isLoginOK() ? _userInfo : null);
			} 
		}
	}
	
	private long _cmdTaskNo = 0;
	/**
	 * Synchronized so tasks built on different threads never share a number. Numbers start at 0
	 * and only grow, so the -1 that the postXxx methods return for "not started" never clashes
	 * with a real task number.
	 */
	private synchronized long generateTaskNo() {
		return _cmdTaskNo++;
	}
	
	private boolean _loginOK = false;
	public boolean isLoginOK() {
		return _loginOK;
	}
	/**
	 * kVariableLoginOK observers hear only of a real change: setting true twice notifies once.
	 */
	private void setLoginOK(boolean ok) {
		if (_loginOK != ok) {
			_loginOK = ok;
			notifyVariableChange(kVariableLoginOK);
		}	
	}
	
	private  String _username = null;
	private void setUserName(String name) {
		_username = name;
	}
	public String getUserName() {
		return _username;
	}
	private String _password = null;	
	public void setPassword(String pwd) {
		_password = pwd;
	}
	public String getPassword() {
		return _password;
	}
	
	private boolean _active = false;
	private void setActive(boolean active) {
		_active = active;
	}
	public boolean getActive() {
		return _active;
	}
	
	private String _nickname = null;
	public void setNickName(String nickname) {
		_nickname = nickname;
	}
	public String getNickName() {
		return _nickname;
	}
	
	/**
	 * The nickname was edited on the server (EDITUSER); keeps the saved copy in step.
	 */
	public void syncCurrentNickName(String nickname) {
		setNickName(nickname);
		saveinfo(getAppContext());
	}
	
	private int _userId = 0;
	public int getUserId() {
		return _userId;
	}
	
	private String _userLogo = null;
	public String getUserLogo() {
		return _userLogo;
	}
	
	private int _userIdentity = 0;
	public int getUserIdentity() {
		return _userIdentity;
	}
	
	/**
	 * 1 while the account only tries the service out (no kindergarten yet).
	 */
	private int _trial = 0;
	public int getTrial() {
		return _trial;
	}
	
	/**
	 * Non-zero when this user may review (audit) events before they are sent.
	 */
	private int _auditPermission = 0;
	public int getAuditPermission() {
		return _auditPermission;
	}
	
	/**
	 * The user information of the session: the login reply merged with QUERYUSERINFO's userinfo.
	 */
	private JSONObject _userInfo = null;
	
	public boolean hasNewVersion = false;
	
	/**
	 * Merges rather than replaces: keys of info overwrite the same keys in _userInfo and all other
	 * saved keys stay. The typed fields are then re-read from the merged object, and each keeps
	 * its old value when its key is absent or not a number. For example, a reply holding only
	 * {"logo":"x"} changes the logo and leaves _userId alone. A null info changes nothing.
	 */
	private void setUserInfo(JSONObject info) {
		if (info == null) {
			return;
		}
		if (_userInfo == null) {
			_userInfo = new JSONObject();
		}
		Iterator<String> keys = info.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				_userInfo.put(key, info.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		_userId = parseIntValue(_userInfo, "userid", _userId);
		_userLogo = parseStringValue(_userInfo, "logo", _userLogo);
		_userIdentity = parseIntValue(_userInfo, "identity", _userIdentity);
		_trial = parseIntValue(_userInfo, "trial", _trial);
		_auditPermission = parseIntValue(_userInfo, "auditpermission", _auditPermission);
	}
	
	/**
	 * QUERYUSERINFO answered for the signed-in user (UserInfoList); its fields replace the saved
	 * ones.
	 */
	public void syncCurrentUser(UserInfo userInfo, JSONObject jsonUserInfo) {
		setUserInfo(jsonUserInfo);
		// active is always overwritten. A null firstname keeps the current nickname, and saveinfo
		// then stores the result.
		setActive(userInfo.active);
		if (userInfo.firstname != null) {
			setNickName(userInfo.firstname);
		}
		saveinfo(getAppContext());
	}
	
	/**
	 * Starts as the device's country and is replaced by the saved region in readConfiguration.
	 * _subdivision stays null until a region with one is chosen or loaded.
	 */
	private String _country = getDefaultCountry();
	private String _subdivision = null;
	
	/**
	 * Before a region is chosen the device's country stands in; with none, the global region.
	 */
	private static String getDefaultCountry() {
		// Locale en_US gives "US". A locale with no country, such as plain "en", gives the empty
		// string and therefore the global region.
		String country = Locale.getDefault().getCountry();
		return TextUtils.isEmpty(country) ? DOMAIN_REGION_EARTH : country;
	}
	
	public String getCountry() {
		return _country;
	}
	
	public String getSubdivision() {
		return _subdivision;
	}
	
	/**
	 * The comparison ignores case, so a saved "cn" counts as well.
	 */
	public boolean isCN() {
		return DOMAIN_REGION_CN.equalsIgnoreCase(getCountry());
	}
	
	/**
	 * Chooses the data-center region (and subdivision, may be null); the server addresses follow
	 * it from the next request on.
	 */
	public void saveRegion(String country, String subdivision) {
		// Country, subdivision and the cached login/logout/register addresses change together
		// under the instance lock, which loadinfo and saveinfo also take. An empty country falls
		// back to the device default.
		synchronized(this) {
			_country = TextUtils.isEmpty(country) ? getDefaultCountry() : country;
			_subdivision = subdivision;
			updateDomainURLs();
		}
		// Called outside the block because saveinfo takes the same lock itself.
		saveinfo(getAppContext());
	}
	
	/**
	 * These getters ask ServerConfig on every call with the current region, so a saveRegion takes
	 * effect on the next request. Only the login, logout and register addresses are cached, and
	 * updateDomainURLs has to rebuild them.
	 */
	public String getDomainSSL() {
		return ServerConfig.getHttpsWebsite(getCountry(), getSubdivision());
	}
	
	public String getDomainSSLService() {
		return ServerConfig.getHttpsServiceWebsite(getCountry(), getSubdivision());
	}
	
	public String getDomainSSLGateway() {
		return ServerConfig.getHttpsGateway(getCountry(), getSubdivision());
	}
	
	public String getDomainIM() {
		return ServerConfig.getHttpsIM(getCountry(), getSubdivision());
	}
	
	public String getWebSocketURL() {
		return ServerConfig.getWssWebSocket(getCountry(), getSubdivision());
	}
	
	public String getVerifyDomain() {
		return ServerConfig.getVerifyUrlDomain(getCountry(), getSubdivision());
	}
	
	/**
	 * The mobile number check of the CN registration and password reset (GET with mobile and
	 * smscode).
	 */
	public String getRegisterMobileURL() {
		return String.format("%s/%s", getDomainSSL(), kSubRegisterMobile);
	}
	
	/**
	 * The address the session cookies are kept under.
	 */
	public String getCookieUri() {
		return _loginURL;
	}
	
	/**
	 * Computed at construction for the default region and recomputed by updateDomainURLs whenever
	 * the region is chosen or loaded. Tasks copy the address when they are built, so a task
	 * created before a change keeps the old address.
	 */
	private String _loginURL = String.format("%s/%s", getDomainSSL(), kSubLogin);	
	private String _logoutURL = String.format("%s/%s", getDomainSSL(), kSubLogout);	
	private String _registerURL = String.format("%s/%s", getDomainSSL(), kSubRegister);	
	
	private void updateDomainURLs() {
		_loginURL = String.format("%s/%s", getDomainSSL(), kSubLogin);	
		_logoutURL = String.format("%s/%s", getDomainSSL(), kSubLogout);	
		_registerURL = String.format("%s/%s", getDomainSSL(), kSubRegister);	
	}
	
	/**
	 * Only the first call has any effect. It stores the context that saveinfo, getSystemInfo,
	 * isNetworkConnected and the form file objects need, and loads the saved session. Before this
	 * call getAppContext is null and saveinfo silently does nothing.
	 */
	public static void initialize(Context ct) {
		if (!sLoadInfo) {
			sLoadInfo = true;
			sAppContext = ct;
			sInstance.loadinfo(ct);
		}
	}
	public Context getAppContext() {
		return sAppContext;
	}
	
	private Network() {
		
	}
	/**
	 * The order matters. readConfiguration restores the region, updateDomainURLs rebuilds the
	 * login address from it, and only then does readCookie file the saved cookies under that
	 * address, which is where getToken looks. A session counts as restored only when both a
	 * csrftoken and a sessionid cookie are found; QUERYUSERINFO then refreshes the user data in
	 * the background.
	 */
	private void loadinfo(Context ct) {
		if (ct != null) {
			synchronized(this) {
				setLoginOK(false);
				readConfiguration(ct);
				updateDomainURLs();
				readCookie(ct);
				String csrftoken = getToken(_loginURL, "csrftoken");
				String sessionid = getToken(_loginURL, "sessionid");
				Log.d("Network", "loadinfo, has csrftoken = " + (csrftoken != null) + ", has sessionid = " + (sessionid != null));
				if (csrftoken != null && sessionid != null) {
					setLoginOK(true);
					
					updateUserInfo();
				}
				
				Log.d("Network", "loadinfo: username:" + (_username) + " loginOK:" + isLoginOK());
			}
		}
	}
	
	
	
	/**
	 * Does nothing without a context (before initialize). The cookie file is written only while
	 * logged in; see writeCookie.
	 */
	private void saveinfo(Context ct) {
		if (ct != null) {
			synchronized(this) {
				writeConfiguration(ct);
				writeCookie(ct);
			}
		}
	}
	
	/**
	 * Keeps _username, _country and _subdivision. Password and nickname become "" rather than
	 * null, so writeConfiguration still writes those keys, empty.
	 */
	private void resetinfo() {
		setPassword("");
		setActive(false);
		setNickName("");
		_userInfo = null;
		_userId = 0;
		_userLogo = null;
		_userIdentity = 0;
		_trial = 0;
		_auditPermission = 0;
	}
	
	/**
	 * A missing file, as on a first run, leaves every field at its default. Each key overrides its
	 * field only when present, and the country key brings the subdivision with it even when that
	 * key is absent (null).
	 */
	private void readConfiguration(Context ct) {		
		Properties ppConfig = new Properties();   
		try {   
			InputStream spconfig = ct.openFileInput(kConfigName);   
			ppConfig.load(spconfig);   
		} catch (FileNotFoundException e) {   
			e.printStackTrace();  
			return;
		} catch (IOException e) {   
			e.printStackTrace();
			return;
		} 
		
		String username = ppConfig.getProperty("username", null);
		String password = ppConfig.getProperty("password", null);		
		String active = ppConfig.getProperty("active", null);
		String nickname = ppConfig.getProperty("nickname", null);
		String country = ppConfig.getProperty("country", null);
		String subdivision = ppConfig.getProperty("subdivision", null);
		String userinfo = ppConfig.getProperty("userinfo", null);
		if (country != null) {
			_country = country;
			_subdivision = subdivision;
		}
		if (userinfo != null) {
			setUserInfo(parseJSONObject(userinfo));
		}
		if (username != null) {
			setUserName(username);
		}		
		if (password != null) {
			setPassword(password);
		}
		if (active != null) {
			// writeConfiguration stores "1" or "0", and any non-zero number reads as active.
			setActive(Integer.valueOf(active)!=0?true:false);
		}
		if (nickname != null) {
			setNickName(nickname);
		}
	}	
	/**
	 * Builds the whole property set anew and MODE_PRIVATE replaces the old file. A field that is
	 * null now therefore disappears from the file.
	 */
	private void writeConfiguration(Context ct) {
		Properties ppConfig = new Properties(); 
		if (_username != null) {
			ppConfig.setProperty("username", _username);
		}
		if (_password != null) {
			ppConfig.setProperty("password", _password);
		}
		ppConfig.setProperty("active", _active?"1":"0");
		if (_nickname != null) {
			ppConfig.setProperty("nickname", _nickname);
		}
		if (_country != null) {
			ppConfig.setProperty("country", _country);
		}
		if (_subdivision != null) {
			ppConfig.setProperty("subdivision", _subdivision);
		}
		if (_userInfo != null) {
			ppConfig.setProperty("userinfo", _userInfo.toString());
		}
		try {
			FileOutputStream fsConfig = ct.openFileOutput(kConfigName, Context.MODE_PRIVATE);
			ppConfig.store(fsConfig, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  		
	}
	
	/**
	 * Logs only the names of the cookies under the login address, never their values.
	 */
	private void traceCookie() {  
		URI uri = null;

		try {
			uri = new URI(_loginURL);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}  
		List<HttpCookie> cookies = sCookieManager.getCookieStore().get(uri);    
		for (HttpCookie ck : cookies) {  
			Log.d("Network", "Cookie: " + ck.getName());      
		}  
	}
	
	/**
	 * Holds the raw Set-Cookie header values of the last successful login. writeCookie stores them
	 * and readCookie replays them into the cookie store on the next start.
	 */
	private ArrayList<String> _setCookie = new ArrayList<String>();
	private void resetCookie() {
		_setCookie.clear();
	}
	private void getCookies(List<String> cookie) {
		_setCookie.clear();
		_setCookie.addAll(cookie);
	}
	
	/**
	 * In the file, "set-cookie" holds the count n and keys "0" to "n-1" hold one raw header each;
	 * a count of 2 reads keys "0" and "1". Every parsed cookie gets the login host as its domain
	 * and is added under the login address, which is why _loginURL must already match the saved
	 * region.
	 */
	private void readCookie(Context ct) {
		Properties ppCookie = new Properties(); 
		try { 
			InputStream spCookie = ct.openFileInput(kCookieName);   
			ppCookie.load(spCookie);
		} catch (FileNotFoundException e) { 
			e.printStackTrace();
			return;
		} catch (IOException e) {   
			e.printStackTrace();
			return;
		}
		URI uri = null;
		try {
			uri = new URI(_loginURL);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}
		
		//read all set-cookie
		String strSetCookie = ppCookie.getProperty("set-cookie");
		if (strSetCookie != null) {
			int count = Integer.valueOf(strSetCookie);
			for (int i=0; i<count; i++) {
				String strValue = ppCookie.getProperty(String.valueOf(i));
				if (strValue != null) {
					_setCookie.add(strValue);
					List<HttpCookie> cookies = HttpCookie.parse(strValue);
					Iterator<HttpCookie> iter  = cookies.iterator();
					while (iter.hasNext()) {
						HttpCookie cookie = iter.next();
						cookie.setDomain(uri.getHost());
						sCookieManager.getCookieStore().add(uri, cookie);
					} 
				}
			}
		}
	}	
	
	/**
	 * Writes only while logged in. onLogoutComplete therefore saves before clearing the login
	 * flag, so the now empty list (count 0) replaces the old cookies in the file.
	 */
	private void writeCookie(Context ct) {
		if (isLoginOK()) {
			Properties ppCookie = new Properties(); 
			//write all set-cookie
			if (_setCookie != null) {
				ppCookie.setProperty("set-cookie", String.valueOf(_setCookie.size()));
				Iterator<String> iter  = _setCookie.iterator();
				for (int i=0; iter.hasNext(); i++) {
					String value = iter.next();
					ppCookie.setProperty(String.valueOf(i), value);					
				}
			}
			
			try {
				FileOutputStream fsCookie = ct.openFileOutput(kCookieName, Context.MODE_PRIVATE);
				ppCookie.store(fsCookie, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  		
		}
	}
	
	/**
	 * Goes through postDataTask, so it is sent only while isLoginOK is true. On a reply with code
	 * 0 and a userinfo object, active and the nickname are set (the nickname from firstname, null
	 * when absent), the user info is merged and everything is saved. Any other reply changes
	 * nothing.
	 */
	private void updateUserInfo() {
		JSONObject obj = new JSONObject();

		postDataTask(ItofooProtocol.RequestCommand.QUERYUSERINFO.getCommand(), Network.kSubAuthService, obj, new OnOpResult() {

			@Override
			public void onOpResult(long id, String protocol, JSONObject jsonObj, int error) {

				if (jsonObj != null){
					int rescode = parseIntValue(jsonObj, "code", -1);
					if (rescode == 0) {
						JSONObject jsonUserInfo = parseJSONObjectValue(jsonObj, "userinfo");
						if (jsonUserInfo != null){
							boolean active = parseBooleanExValue(jsonUserInfo, "active", false);
							setActive(active);
							String nickname = parseStringValue(jsonUserInfo, "firstname", null);
							setNickName(nickname);
							setUserInfo(jsonUserInfo);
							saveinfo(getAppContext());
						}
					}
				}
			}
			
		});

	}
	
	/**
	 * Returns the value of the first cookie under url whose name matches token ignoring case. It
	 * returns null when no cookie matches or url is not a valid URI.
	 */
	public String getToken(String url, String token) {
		URI uri = null;
		String s = null;
		
		try {
			uri = new URI(url);
		
			List<HttpCookie> cookArray = sCookieManager.getCookieStore().get(uri);

			if (cookArray != null) {
				Iterator<HttpCookie> iterator = cookArray.iterator();
				HttpCookie cookie;

				while (iterator.hasNext()) {
					cookie = iterator.next();

					if (cookie.getName().equalsIgnoreCase(token)) {
						s = cookie.getValue();
						break;    			    				
					}

				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return s;	
	}
	
	/**
	 * Removes every cookie the store returns for url. Cookies of other hosts stay.
	 */
	private void clearCookie(String url){
		URI uri = null;       	
		try {
			uri = new URI(url);

			List<HttpCookie> cookArray = sCookieManager.getCookieStore().get(uri);

			if (cookArray != null) {
				Iterator<HttpCookie> iterator = cookArray.iterator();
				HttpCookie cookie;

				while (iterator.hasNext()) {
					cookie = iterator.next();
					sCookieManager.getCookieStore().remove(uri, cookie);
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the JSON content type, the csrftoken cookie's value as X-CSRFToken, the region's site
	 * as Referer, and the device timezone and locale. Envelope POSTs, REST GETs and downloads all
	 * go through this.
	 */
	public void setRequestHeader(URLConnection conn) {
		String csrftoken = getToken(_loginURL, "csrftoken");
		
		conn.addRequestProperty("Content-Type", "application/json");
		conn.addRequestProperty("X-CSRFToken", csrftoken);
		conn.addRequestProperty("Referer", getDomainSSL());
		
		//set timezone
		TimeZone tz = TimeZone.getDefault();
		// Whole hours with the sign inverted: UTC+8 gives 28800000 / 1000 / 3600 = 8, sent as -8.
		// Integer division drops the minutes, so UTC+5:30 is sent as -5, and getRawOffset leaves
		// daylight saving out.
		int tzsec = tz.getRawOffset() / 1000 / 3600 * -1;
		conn.addRequestProperty("timezone", String.valueOf(tzsec));
		
		//set locale
		Locale ll = Locale.getDefault();
		conn.addRequestProperty("accept-language", ll.toString());
		
		Log.d("Network", "has csrftoken = " + (csrftoken != null));
		Log.d("Network", "tz = " + tzsec);
		Log.d("Network", "locale = " + ll.toString());
	}
	
	/**
	 * Headers a web view sends with the pages it loads from the app's servers: the same csrf
	 * token, timezone and language as the app's own requests (the cookies go through the web
	 * view's cookie manager).
	 */
	public static void addAdditionalHttpHeaders(Map<String, String> headers) {
		// The token header is left out while the store holds no csrftoken cookie.
		String csrftoken = getInstance().getToken(getInstance().getCookieUri(), "csrftoken");
		if (csrftoken != null) {
			headers.put("X-CSRFToken", csrftoken);
		}
		TimeZone tz = TimeZone.getDefault();
		int tzsec = tz.getRawOffset() / 1000 / 3600 * -1;
		headers.put("timezone", String.valueOf(tzsec));
		headers.put("accept-language", getLocaleString());
	}
	
	public static String getLocaleString() {
		return Locale.getDefault().toString();
	}
	
	/**
	 * The session cookies as "name=value" strings, for a web view's cookie manager.
	 */
	public List<String> getLoginCookie() {
		// Returns an empty list when no cookie is stored under the login address.
		ArrayList<String> result = new ArrayList<String>();
		try {
			List<HttpCookie> cookies = sCookieManager.getCookieStore().get(new URI(_loginURL));
			for (HttpCookie ck : cookies) {
				result.add(ck.getName() + "=" + ck.getValue());
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public long postDataTask(String protocol, String suburl, JSONObject reqData, OnOpResult opCompletion) {
		return postDataTask(protocol, suburl, reqData, null, opCompletion);
	}
	
	/**
	 * headers: extra request headers (may be null), e.g. the eventuuid of a reply.
	 */
	public long postDataTask(String protocol, String suburl, JSONObject reqData, Map<String, String> headers, OnOpResult opCompletion) {
		// Returns -1 without ever calling back when not logged in; otherwise it returns the task
		// number that the callback's id will carry. The body is the envelope {header, request,
		// parameters}, and a null reqData sends an empty body.
		long taskNo = -1;
		if (isLoginOK()) {
			String fulurl = String.format("%s/%s", getDomainSSL(), suburl);
			DataTask task = new DataTask(protocol, fulurl, reqData, opCompletion);
			task.addHeaders(headers);
			task.execute();
			taskNo = task.getCmdNo();
		}
		
		return taskNo;
	}
	
	/**
	 * The same envelope as postDataTask, for data of one community: the community goes in the
	 * communityid header.
	 */
	public long postCommunityTask(String protocol, String suburl, JSONObject reqData, int communityId, OnOpResult opCompletion) {
		// A communityId of 0 leaves the header out, which makes this the same as postDataTask.
		long taskNo = -1;
		if (isLoginOK()) {
			String fulurl = String.format("%s/%s", getDomainSSL(), suburl);
			DataTask task = new DataTask(protocol, fulurl, reqData, opCompletion);
			task.setCommunityId(communityId);
			task.execute();
			taskNo = task.getCmdNo();
		}
		
		return taskNo;
	}
	
	/**
	 * A batch of events for several children (one request envelope), sent once per uuid.
	 */
	public long postEventTask(String protocol, String suburl, JSONObject reqData, int communityId, String uuid, OnOpResult opCompletion) {
		// A null uuid leaves the eventuuid header out, because setHeader ignores null values.
		long taskNo = -1;
		if (isLoginOK()) {
			String fulurl = String.format("%s/%s", getDomainSSL(), suburl);
			DataTask task = new DataTask(protocol, fulurl, reqData, opCompletion);
			task.setCommunityId(communityId);
			task.setHeader(kHeaderEventUuid, uuid);
			task.execute();
			taskNo = task.getCmdNo();
		}
		
		return taskNo;
	}
	
	public long submitFormData(String suburl, Map<String, Object> fields, OnOpResult opCompletion) {
		return submitFormData(suburl, fields, null, opCompletion);
	}
	
	/**
	 * FormTask sends fields as multipart parts in the map's iteration order. FormInputStreamObject
	 * and InputStream values become file parts, null values are skipped, and anything else is sent
	 * as its toString.
	 */
	public long submitFormData(String suburl, Map<String, Object> fields, Map<String, String> headers, OnOpResult opCompletion) {
		long taskNo = -1;
		if (isLoginOK()) {
			String fulurl = String.format("%s/%s", getDomainSSL(), suburl);
			DataTask task = new FormTask(fulurl, fields, opCompletion);
			task.addHeaders(headers);
			task.execute();
			taskNo = task.getCmdNo();
		}

		return taskNo;
	}
	
	/**
	 * An event (or a record of the toolbox) with its files, as a multipart form to ssl/suburl:
	 * the field "parameters" holds the JSON parameters, "modifytime" the time of the edited
	 * version ({"utc": seconds}, edits only), "babies" the JSON array of the children (several at once), then one
	 * part per attachment. The community and the uuid of a new event go in the headers.
	 */
	public long submitBabyEvent(String suburl, int communityId, String uuid, GregorianCalendar modifytime, int[] babies,
			JSONObject parameters, Map<String, Object> attachments, OnOpResult opCompletion) {
		long taskNo = -1;
		if (isLoginOK()) {
			// A LinkedHashMap keeps the part order: parameters, modifytime, babies, then the
			// attachments in the caller's order.
			Map<String, Object> fields = new java.util.LinkedHashMap<String, Object>();
			fields.put("parameters", encodeJSONObject(parameters));
			if (modifytime != null) {
				// the app's time object, {"utc": seconds}
				fields.put("modifytime", com.velvivex.itofoolibrary.data.BabyEvent.createJSONObject(modifytime).toString());
			}
			// For example, babies {3, 7} is sent as the text "[3,7]".
			if (babies != null) {
				JSONArray array = new JSONArray();
				for (int babyId : babies) {
					array.put(babyId);
				}
				fields.put("babies", array.toString());
			}
			if (attachments != null) {
				fields.putAll(attachments);
			}
			String fulurl = String.format("%s/%s", getDomainSSL(), suburl);
			DataTask task = new FormTask(fulurl, fields, opCompletion);
			task.setCommunityId(communityId);
			task.setHeader(kHeaderEventUuid, uuid);
			task.execute();
			taskNo = task.getCmdNo();
		}
		
		return taskNo;
	}
	
	/**
	 * Unlike postDataTask there is no login check, so it works before a session exists. It always
	 * returns the new task number.
	 */
	public long authDataTask(String protocol, String suburl, JSONObject reqData, OnOpResult opCompletion) {
		String fulurl = String.format("%s/%s", getDomainSSL(), suburl);
        DataTask task = new DataTask(protocol, fulurl, reqData, opCompletion);
        task.execute();
        return task.getCmdNo();
    }
	
	public boolean registerNew(String name, String pwd, String firstname, String lastname, OnRegisterResult regCompletion) {
		return registerNew(name, pwd, firstname, lastname, null, null, regCompletion);
	}
	
	/**
	 * mobile and smscode (may be null) come from the CN mobile verification.
	 */
	public boolean registerNew(String name, String pwd, String firstname, String lastname, String mobile, String smscode, OnRegisterResult regCompletion) {
		// Always returns true, and the outcome comes only through regCompletion: first a GET of
		// the register address (RegisterGetTask), then the REGISTER post (RegisterPostTask).
		new RegisterGetTask(new RegisterData(name, pwd, firstname, lastname, mobile, smscode, regCompletion)).execute();
		return true;
	}
	
	/**
	 * Saves the name and password before any request, then cancels every running or queued task so
	 * no reply of the old session is delivered as a result once the new login starts. Always
	 * returns true.
	 */
	public boolean login(String name, String pwd, OnLoginResult loginCompletion) {
		setUserName(name);
		setPassword(pwd);
		saveinfo(getAppContext());
		cancelAllTask();
		new LoginGetTask(loginCompletion).execute();
		return true;
	}
	
	/**
	 * LogoutTask.onPreExecute clears the local session synchronously, before the logout GET is
	 * even queued, and the GET's outcome is ignored.
	 */
	public void logout() {
		new LogoutTask().execute();
	}
	
	/**
	 * Order inside the lock: clear the fields and cookies, then save while still logged in so
	 * writeCookie overwrites the cookie file with an empty list, and clear the flag last.
	 * Observers of kVariableLoginOK therefore hear of the change only after the state is already
	 * gone.
	 */
	private void onLogoutComplete() {
		cancelAllTask();
		synchronized(this) {
			resetinfo();
			resetCookie();
			clearCookie(_loginURL);
			saveinfo(getAppContext());
			setLoginOK(false);
		}
	}
	
	/**
	 * REST calls: url is a full address (getDomainSSLService()/getDomainSSLGateway() + path),
	 * params go into the query string, the reply text is handed over as is (OnJsonResult).
	 */
	public long jsonMethodGet(String url, List<? extends Pair<String, ?>> params, OnJsonResult completion) {
		// No login check. JsonMethodGetTask.prepareConnection adds the csrf, timezone and locale
		// headers, and a 2xx reply's text is handed over with error 0.
		JsonMethodGetTask task = new JsonMethodGetTask(formatRequestUrlParameters(url, params), completion);
		task.execute();
		return task.getCmdNo();
	}
	
	/**
	 * command: when not null the body is sent as a request envelope (header and request are added
	 * to it, the body holds "parameters"); otherwise the body is sent as it is.
	 */
	public long jsonMethodPost(String command, String url, List<? extends Pair<String, ?>> params, JSONObject body, OnJsonResult completion) {
		return jsonMethod(HTTP_POST, 0, command, url, params, body, completion);
	}
	
	public long jsonMethodPut(String command, String url, List<? extends Pair<String, ?>> params, JSONObject body, OnJsonResult completion) {
		return jsonMethod(HTTP_PUT, 0, command, url, params, body, completion);
	}
	
	public long jsonMethodDelete(String url, List<? extends Pair<String, ?>> params, JSONObject body, OnJsonResult completion) {
		return jsonMethod(HTTP_DELETE, 0, null, url, params, body, completion);
	}
	
	/**
	 * A multipart POST: each key of content becomes a text field, each entry of files a field
	 * (FormInputStreamObject for a file).
	 */
	public long jsonMethodFormPost(String command, String url, List<? extends Pair<String, ?>> params, Map<String, String> headers,
			JSONObject content, Map<String, Object> files, OnJsonResult completion) {
		return jsonFormPost(0, command, url, params, headers, content, files, completion);
	}
	
	/**
	 * The REST calls for the data of one community (the communityid header names it).
	 */
	public long jsonCommunityAppGet(int communityId, String url, List<? extends Pair<String, ?>> params, OnJsonResult completion) {
		JsonMethodGetTask task = new JsonMethodGetTask(formatRequestUrlParameters(url, params), completion);
		task.setCommunityId(communityId);
		task.execute();
		return task.getCmdNo();
	}
	
	public long jsonCommunityAppPost(int communityId, String command, String url, List<? extends Pair<String, ?>> params, JSONObject body, OnJsonResult completion) {
		return jsonMethod(HTTP_POST, communityId, command, url, params, body, completion);
	}
	
	public long jsonCommunityAppPut(int communityId, String command, String url, List<? extends Pair<String, ?>> params, JSONObject body, OnJsonResult completion) {
		return jsonMethod(HTTP_PUT, communityId, command, url, params, body, completion);
	}
	
	public long jsonCommunityAppFormPost(int communityId, String url, List<? extends Pair<String, ?>> params, Map<String, String> headers,
			JSONObject content, Map<String, Object> files, OnJsonResult completion) {
		return jsonFormPost(communityId, null, url, params, headers, content, files, completion);
	}
	
	/**
	 * When command is set, header and request are put into the caller's body object itself, so
	 * reusing that object sends them again. A null body sends no text; JsonMethodTask then writes
	 * "{}" for POST and PUT, and a DELETE goes without a body.
	 */
	private long jsonMethod(String method, int communityId, String command, String url, List<? extends Pair<String, ?>> params,
			JSONObject body, OnJsonResult completion) {
		String request = null;
		if (body != null) {
			if (command != null) {
				try {
					body.put("header", getProtocolHeader());
					body.put("request", command);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			request = encodeJSONObject(body);
		}
		JsonMethodTask task = new JsonMethodTask(method, formatRequestUrlParameters(url, params), request, completion);
		task.setCommunityId(communityId);
		task.execute();
		return task.getCmdNo();
	}
	
	/**
	 * Parts go out in this order: request (when set), then each content key with its value as text
	 * (a nested object as its JSON text), then files. The LinkedHashMap keeps that order.
	 */
	private long jsonFormPost(int communityId, String command, String url, List<? extends Pair<String, ?>> params, Map<String, String> headers,
			JSONObject content, Map<String, Object> files, OnJsonResult completion) {
		Map<String, Object> fields = new java.util.LinkedHashMap<String, Object>();
		if (command != null) {
			fields.put("request", command);
		}
		if (content != null) {
			Iterator<String> keys = content.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				fields.put(key, content.opt(key));
			}
		}
		if (files != null) {
			fields.putAll(files);
		}
		JsonFormTask task = new JsonFormTask(formatRequestUrlParameters(url, params), fields, completion);
		task.setCommunityId(communityId);
		task.addHeaders(headers);
		task.execute();
		return task.getCmdNo();
	}
	
	/**
	 * Downloads url with the session cookies into the download cache of StorageUtility (found
	 * again by StorageUtility.isCachedDownloadFile). fileName may be null: the name then comes
	 * from the Content-Disposition header or the url. copyListener follows the copy and may stop
	 * it.
	 */
	public long postDownloadTask(String url, String fileName, IoUtils.CopyListener copyListener, OnHttpDownloadResult completion) {
		DownloadTask task = new DownloadTask(url, fileName, copyListener, completion);
		task.execute();
		return task.getCmdNo();
	}
	
	/**
	 * Loads a web view's request through the app's session (used for pages on rewritten
	 * addresses); null lets the web view load it itself.
	 */
	public WebResourceResponse interceptRequest(String method, String url) {
		// Sends the session's headers (the cookies come from the shared CookieManager) and turns
		// any reply, success or error, into a response the web view can show. The connection is
		// always closed, and an IOException gives null so the web view loads the page itself.
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(TextUtils.isEmpty(method) ? HTTP_GET : method);
			conn.setConnectTimeout(TIMEOUT_CONNECT);
			conn.setReadTimeout(TIMEOUT_METHODGET);
			HashMap<String, String> headers = new HashMap<String, String>();
			addAdditionalHttpHeaders(headers);
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				conn.addRequestProperty(entry.getKey(), entry.getValue());
			}
			int responseCode = conn.getResponseCode();
			if (responseCode / 100 == 3 || responseCode < 100) {
				// a redirect to another scheme is left to the web view
				return null;
			}
			// A 4xx/5xx body is read from the error stream. When there is none, readAllBytes gives
			// null and an empty body is served.
			InputStream in = responseCode / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
			byte[] data = readAllBytes(in);
			String contentType = conn.getContentType();
			String mimeType = "text/html";
			String encoding = "UTF-8";
			// "text/html; charset=ISO-8859-1" gives mime text/html and encoding ISO-8859-1.
			// Without a Content-Type header the page is served as UTF-8 text/html.
			if (contentType != null) {
				String[] parts = contentType.split(";");
				mimeType = parts[0].trim();
				for (int i = 1; i < parts.length; i++) {
					String part = parts[i].trim();
					if (part.toLowerCase(Locale.US).startsWith("charset=")) {
						encoding = part.substring("charset=".length());
					}
				}
			}
			String reason = conn.getResponseMessage();
			return new WebResourceResponse(mimeType, encoding, responseCode,
					TextUtils.isEmpty(reason) ? "OK" : reason, null,
					new ByteArrayInputStream(data == null ? new byte[0] : data));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * True when url points at the app's own servers (the region's domain, or the retired CN one).
	 */
	public boolean verifyUrlDomain(String url) {
		// The host is lowercased and must equal the region's domain or end with a dot followed by
		// it. So "m." plus the domain matches, but a host that merely ends with the domain's
		// letters, with no dot before them, does not. Empty urls and urls without a host give
		// false.
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		if (TextUtils.isEmpty(host)) {
			return false;
		}
		String domain = getVerifyDomain();
		host = host.toLowerCase(Locale.US);
		if (host.equals(domain) || host.endsWith("." + domain)) {
			return true;
		}
		return isHostDeprecatedUrlCN(host);
	}
	
	/**
	 * The path of an address of the app's servers (e.g. "/qrcode/kindergarten/12/"), null for
	 * other addresses.
	 */
	public String getVerifyUrlPath(String url) {
		if (!verifyUrlDomain(url)) {
			return null;
		}
		String path = Uri.parse(url).getPath();
		return path == null ? "" : path;
	}
	
	/**
	 * An address of the app's servers gets the scheme the servers are reached with (https);
	 * others are returned unchanged.
	 */
	public String verifyUrlHttps(String url) {
		if (!verifyUrlDomain(url)) {
			return url;
		}
		String scheme = Uri.parse(getDomainSSL()).getScheme();
		Uri uri = Uri.parse(url);
		if (scheme == null || scheme.equalsIgnoreCase(uri.getScheme())) {
			return url;
		}
		return uri.buildUpon().scheme(scheme).build().toString();
	}
	
	/**
	 * Uses the same rule as verifyUrlDomain: the exact retired domain, or any sub-host ending with
	 * a dot followed by it, compared in lower case.
	 */
	public static boolean isHostDeprecatedUrlCN(String host) {
		if (TextUtils.isEmpty(host)) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals(kDeprecatedDomainCN) || host.endsWith("." + kDeprecatedDomainCN);
	}
	
	/**
	 * Moves an address on the retired CN domain to the current CN domain over https, keeping the
	 * sub-host, path and query.
	 */
	public static String fixDeprecatedUri(Uri uri) {
		String host = uri.getHost();
		if (!isHostDeprecatedUrlCN(host)) {
			return uri.toString();
		}
		String newDomain = ServerConfig.getVerifyUrlDomain(DOMAIN_REGION_CN, null);
		String newHost = host.substring(0, host.length() - kDeprecatedDomainCN.length()) + newDomain;
		String authority = uri.getPort() > 0 ? newHost + ":" + uri.getPort() : newHost;
		return uri.buildUpon().scheme("https").encodedAuthority(authority).build().toString();
	}
	
	/**
	 * Builds the header object every envelope carries: protocol version, device, screen text,
	 * system and app package/version. Before initialize getSystemInfo is null, so a fixed
	 * package/version pair and an empty screen text are sent instead.
	 */
	private JSONObject getProtocolHeader() {
		SystemInfo info = getSystemInfo();
		String appid = info != null ? String.format("%s/%s", info.getAppPackage(), info.getAppVersion())
				: String.format("%s/%s", "com.velvivex.guardiancare", "1.0.0");
		String device = "Android";
		// On a release build with SDK 33 this reads "Android/REL-", then the incremental build id,
		// then "-33".
		String system = String.format("%s/%s-%s-%s", "Android", Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL, Integer.valueOf(Build.VERSION.SDK_INT));
		String scsinfo = info != null ? info.getDeviceDisplay() : "";
		JSONObject obj = new JSONObject();
		try {
			obj.put("version", ItofooProtocol.ItofooProtocolVersion);
			obj.put("device", device);
			obj.put("screen", scsinfo);
			obj.put("system", system);
			obj.put("app", appid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	/**
	 * Uses the name and password that login() saved, so login must set them before LoginTask is
	 * built.
	 */
	private JSONObject getLoginParameters() {		
		JSONObject obj = new JSONObject();	
		
		try {
			obj.put("username", _username);
			obj.put("password", _password);
			obj.put("app", "com.velvivex.GuardianCare");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return obj;	
	}
	
	/**
	 * Optional fields are left out entirely when null rather than sent as JSON null.
	 */
	private JSONObject getRegisterParameters(RegisterData data) {		
		JSONObject obj = new JSONObject();	
		
		try {
			obj.put("username", data._name);
			obj.put("password", data._pwd);
			if (data._firstname != null) {
				obj.put("firstname", data._firstname);
			}
			if (data._lastname != null) {
				obj.put("lastname", data._lastname);
			}
			if (data._mobile != null) {
				obj.put("mobile", data._mobile);
			}
			if (data._smscode != null) {
				obj.put("smscode", data._smscode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return obj;	
	}
	
	/**
	 * Builds the envelope used by postDataTask and the other DataTask callers: header, request
	 * command and parameters.
	 */
	private JSONObject getProtocolRequest(String protocol, JSONObject params) {		
		JSONObject req = new JSONObject();		
		
		try {
			req.put("header", getProtocolHeader());
			req.put("request", protocol);
			req.put("parameters", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return req;		
	}
	
	private JSONObject getLoginRequest() {		
		JSONObject req = new JSONObject();		
		
		try {
			req.put("header", getProtocolHeader());
			req.put("request", ItofooProtocol.RequestCommand.LOGIN.getCommand());
			req.put("parameters", getLoginParameters());
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return req;		
	}
	
	private JSONObject getRegisterRequest(RegisterData data) {		
		JSONObject req = new JSONObject();			
		
		try {
			req.put("header", getProtocolHeader());
			req.put("request", ItofooProtocol.RequestCommand.REGISTER.getCommand());
			req.put("parameters", getRegisterParameters(data));
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return req;		
	}
	
	public static JSONObject getActivateUserParameters(String account) { 
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("username", account);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;	
	}
	
	public static JSONObject createJSONObject(String key, String value) {
		JSONObject req = new JSONObject();		
		
		try {
			req.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return req;
	}
	
	public static JSONObject createJSONObject(String key, int value) {
		JSONObject req = new JSONObject();		
		
		try {
			req.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return req;
	}
	
	public static JSONObject createJSONObject(String key, boolean value) {
		JSONObject req = new JSONObject();		
		
		try {
			req.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return req;
	}
	
	/**
	 * A null list gives an empty array.
	 */
	public static JSONArray encodeArrayListInteger(ArrayList<Integer> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (Integer value : list) {
				array.put(value);
			}
		}
		return array;
	}
	
	public static JSONArray encodeArrayListString(ArrayList<String> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (String value : list) {
				array.put(value);
			}
		}
		return array;
	}
	
	/**
	 * A list of numbers as its JSON text, e.g. "[1,2,3]" (read back by parseList).
	 */
	public static String encodeList(ArrayList<Integer> list) {
		return encodeArrayListInteger(list).toString();
	}
	
	/**
	 * Null, or text that is not a JSON array, gives an empty list. Entries that are not numbers
	 * are skipped, so "[1,"x",3]" gives [1, 3].
	 */
	public static ArrayList<Integer> parseList(String json) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (json != null) {
			JSONArray array = parseJSONArray(json);
			if (array != null) {
				list = parseArrayListIntegerValue(array);
			}
		}
		return list;
	}
	
	public static ArrayList<Integer> parseArrayListIntegerValue(JSONArray array) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					list.add(array.getInt(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	public static ArrayList<String> parseArrayListStringValue(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					list.add(array.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	/**
	 * Appends params (key, value pairs; values by toString) to url as its URL-encoded query.
	 */
	public static String formatRequestUrlParameters(String url, List params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') >= 0 ? '&' : '?';
		for (Object item : params) {
			Pair pair = (Pair) item;
			if (pair == null || pair.first == null) {
				continue;
			}
			try {
				sb.append(sep).append(URLEncoder.encode(pair.first.toString(), "UTF-8")).append('=');
				if (pair.second != null) {
					sb.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
				}
			} catch (java.io.UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sep = '&';
		}
		return sb.toString();
	}
	
	/**
	 * Pretty-prints with an indent of 4 and falls back to the compact form when toString(4)
	 * throws.
	 */
	public static String encodeJSONObject(JSONObject jsonObj) {
		String s;
		
		try {
			s = jsonObj.toString(4);
		} catch (JSONException e) {
			e.printStackTrace();
			s = jsonObj.toString();
		}
		
		return s;
	}
	
	/**
	 * Returns null when json is not an object or has no "code": getString throws for an absent
	 * key, and the exception is caught. A code sent as a number or as text both parse, so 0 and
	 * "0" both give 0.
	 */
	public static Integer parseJSONObjectCode(String json) {
		JSONObject jsonObj;
		
		Integer integer = null;
		
		try {	
			Object value = new JSONTokener(json).nextValue();
			jsonObj = value instanceof JSONObject ? (JSONObject) value : null;
			if (jsonObj == null) {
				Log.d("Network", "parse json object failed.");
			} else {
				String strCode = jsonObj.getString("code");
				if (strCode == null) {
					Log.d("Network", "invalid param code"); 
				} else {
					integer = Integer.valueOf(strCode);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return integer;
	}
	
	/**
	 * Returns null for any text that does not begin with a JSON object, such as an array or an
	 * HTML error page.
	 */
	public static JSONObject parseJSONObject(String json) {
		JSONObject jsonObj;
		
		try {	
			Object value = new JSONTokener(json).nextValue();
			jsonObj = value instanceof JSONObject ? (JSONObject) value : null;
			if (jsonObj == null) {
				Log.d("Network", "parse json object failed.");
				jsonObj = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObj = null;
		}

		return jsonObj;
	}
	public static JSONArray parseJSONArray(String json) {
		JSONArray jsonArray;
		
		try {	
			Object value = new JSONTokener(json).nextValue();
			jsonArray = value instanceof JSONArray ? (JSONArray) value : null;
			if (jsonArray == null) {
				Log.d("Network", "parse json array failed.");
				jsonArray = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonArray = null;
		}

		return jsonArray;
	}
	
	public static String encodeJSONArray(JSONArray jsonArray) {
		String s;
		
		try {
			s = jsonArray.toString(4);
		} catch (JSONException e) {
			e.printStackTrace();
			s = jsonArray.toString();
		}
		
		return s;
	}
	
	/**
	 * def is kept when the key is absent, and also when the value is not a number (the exception
	 * is logged). A decimal is truncated, so 2.9 gives 2. obj must not be null.
	 */
	public static int parseIntValue(JSONObject obj, String key, int def) {
		int value = def;
		if (obj.has(key)) {
			try {
				value = obj.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	public static long parseLongValue(JSONObject obj, String key, long def) {
		long value = def;
		if (obj.has(key)) {
			try {
				value = obj.getLong(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	public static double parseDoubleValue(JSONObject obj, String key, double def) {
		double value = def;
		if (obj.has(key)) {
			try {
				value = obj.getDouble(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	public static boolean parseBooleanValue(JSONObject obj, String key, boolean def) {
		boolean value = def;
		if (obj.has(key)) {
			try {
				value = obj.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	/**
	 * Like parseBooleanValue, but also takes a number (non-zero is true) or a text ("true", "1").
	 */
	public static boolean parseBooleanExValue(JSONObject obj, String key, boolean def) {
		// "1" and 2 give true, "0.0" and 0 give false, and "yes" or JSON null keep def.
		boolean value = def;
		if (obj.has(key)) {
			Object v = obj.opt(key);
			if (v instanceof Boolean) {
				value = (Boolean) v;
			} else if (v instanceof Number) {
				value = ((Number) v).doubleValue() != 0;
			} else if (v instanceof String) {
				String text = ((String) v).trim();
				if (text.equalsIgnoreCase("true")) {
					value = true;
				} else if (text.equalsIgnoreCase("false")) {
					value = false;
				} else {
					try {
						value = Double.parseDouble(text) != 0;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return value;
	}
	
	/**
	 * The number at key as sent (integer or decimal), def when missing or not a number.
	 */
	public static Number parseNumberValue(JSONObject obj, String key, Number def) {
		// A numeric string comes back as a Double, so "3" gives 3.0, while a JSON number keeps its
		// own type.
		Number value = def;
		if (obj.has(key)) {
			Object v = obj.opt(key);
			if (v instanceof Number) {
				value = (Number) v;
			} else if (v instanceof String) {
				try {
					value = Double.valueOf((String) v);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}
	
	public static String parseStringValue(JSONObject obj, String key, String def) {
		String value = def;
		if (obj.has(key)) {
			try {
				value = obj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	/**
	 * Returns null for an absent key or for a value that is not an object.
	 */
	public static JSONObject parseJSONObjectValue(JSONObject obj, String key) {
		if (obj.has(key)) {
			try {
				return obj.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static JSONArray parseJSONArrayValue(JSONObject obj, String key) {
		if (obj.has(key)) {
			try {
				return obj.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
		
	/**
	 * Returns null when the stream is null or a read fails. The bytes are always decoded as UTF-8,
	 * whatever charset the reply names.
	 */
	public String readAllInputStream(InputStream in) {
		String s = null;
		// Two pool threads read replies at once, so each read gets its own buffer, and the text is
		// decoded once at the end so a UTF-8 character split between two reads stays whole.
		byte[] data = readAllBytes(in);
		if (data != null) {
			try {
				s = new String(data, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				e.printStackTrace();
				s = null;
			}
		}
		
		return s;
	}
	
	/**
	 * Reads in chunks of up to 16 KB and joins them in memory. A null stream or a read error gives
	 * null, and an empty stream gives an empty array.
	 */
	private static byte[] readAllBytes(InputStream in) {
		byte[] data = null;
		if (in != null) {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			try {
				for (;;) {
					int n = in.read(buffer);
					if (n == -1) {
						break;
					}
					if (n > 0) {
						result.write(buffer, 0, n);
					}
					
				}
				data = result.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				data = null;
			}
		}
		return data;
	}
	
	/**
	 * Consumes the stream, logging each chunk as text and the total byte count at the end.
	 */
	public static void traceInputStream(InputStream in) {
		if (in != null) {
			int total = 0;
			try {
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				for (;;) {
					int n = in.read(buffer, 0, DEFAULT_BUFFER_SIZE);
					if (n == -1) {
						Log.i("Network", "total = " + total);
						break;
					}
					if (n > 0) {
						total += n;
						Log.d("Network", new String(buffer, 0, n));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void traceConnectionHeader(HttpURLConnection conn) {
		Iterator<Map.Entry<String, List<String>>> iter = conn.getHeaderFields().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, List<String>> entry = iter.next();
			Log.d("Network", "header key   = " + entry.getKey());
			// cookie values carry the session, keep them out of the log
			if ("set-cookie".equalsIgnoreCase(entry.getKey())) {
				continue;
			}
			List<String> slst = entry.getValue();
			Iterator<String> iterValue = slst.iterator();
			while (iterValue.hasNext()) {
				Log.d("Network", "header value = " + iterValue.next());
			}
		}
	}
	
	/**
	 * Returns the values under the first key equal to set-cookie ignoring case, or null when the
	 * reply set no cookie. The status-line entry, whose key is null, is skipped by the null check.
	 */
	public static List<String> getConnectionHeaderSetCookie(HttpURLConnection conn) {
		List<String> value = null;
		Iterator<Map.Entry<String, List<String>>> iter = conn.getHeaderFields().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, List<String>> entry = iter.next();
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("set-cookie")) {
				value = entry.getValue();
				break;
			}
		}
		return value;
	}
	
	/**
	 * Writes the stream to testhttp/log.txt under the app's files directory, replacing earlier
	 * content, so only the last failed reply is kept. Without a context it does nothing.
	 */
	public static void logInputStream(InputStream in) {
		if (in != null) {
			if (sAppContext == null) {
				return;
			}
			File file = new File(sAppContext.getFilesDir(), "/testhttp/log.txt");
			if (!file.exists()) {
				File path = new File(file.getParent());
				if (!path.exists()) {
					path.mkdir();
				}
				
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return ;
				}
			}
			
			int total = 0;
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
						for (;;) {
							int n = in.read(buffer, 0, DEFAULT_BUFFER_SIZE);
							if (n == -1) {
								fos.close();
								Log.i("Network", "write file total = " + total);
								break;
							}
							if (n > 0) {
								total += n;
								fos.write(buffer, 0, n);
							}
						}
					} catch (IOException e) {						
						e.printStackTrace();
					}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
	}
		
	/**
	 * One request: doInBackground runs on a ThreadPool worker, onPostExecute (or onCancelled)
	 * then runs on the main thread, in the manner of an AsyncTask.
	 */
	private abstract class HttpBaseTask {
		protected final long mCmdNo;
		protected final String mUri;
		protected final int mTimeOut;
		protected URL mURL;
		protected int mResponseCode;
		protected String mResponseResult;
		protected final HashMap<String, String> mHeaders = new HashMap<String, String>();
		
		private static final int STATE_QUEUED = 0;
		private static final int STATE_RUNNING = 1;
		private static final int STATE_CANCELLED = 2;
		/**
		 * The compare-and-set on mState settles a race between the worker and cancel. Exactly one
		 * of QUEUED→RUNNING and QUEUED→CANCELLED wins, so a task either runs or is dropped with
		 * onCancelled, never both.
		 */
		private final AtomicInteger mState = new AtomicInteger(STATE_QUEUED);
		private volatile boolean mCancelled = false;
		private final Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				if (!mState.compareAndSet(STATE_QUEUED, STATE_RUNNING)) {
					return;
				}
				// A RuntimeException in doInBackground leaves res null, the exception value, so
				// the caller hears onHttpException instead of nothing.
				Integer res = null;
				try {
					res = doInBackground();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				final Integer result = res;
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, so a cancel that came while the
						// request ran turns its result into onCancelled.
						if (isCancelled()) {
							onCancelled();
						} else {
							onPostExecute(result);
						}
					}
				});
			}
		};
		
		/**
		 * The number is drawn when the task is built, so getCmdNo is already valid before execute.
		 */
		public HttpBaseTask(String url, int timeOut) {
			mCmdNo = generateTaskNo();
			mUri = url;
			mTimeOut = timeOut;
			mURL = null;
			mResponseCode = 0;  
			mResponseResult = null;
		}
		
		public long getCmdNo() {
			return mCmdNo;
		}
		
		/**
		 * onPreExecute runs on the calling thread and enters the task in the map before any worker
		 * can finish and remove it.
		 */
		public void execute() {
			onPreExecute();
			ThreadPool.startTask(mRunnable);
		}
		
		public boolean isCancelled() {
			return mCancelled;
		}
		
		/**
		 * A task still queued is dropped at once; a running one reports onCancelled when done.
		 */
		public boolean cancel(boolean mayInterruptIfRunning) {
			// mayInterruptIfRunning is ignored. A running request is not stopped; only its result
			// is replaced by onCancelled. Always returns true.
			mCancelled = true;
			if (mState.compareAndSet(STATE_QUEUED, STATE_CANCELLED)) {
				ThreadPool.removeTask(mRunnable);
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						onCancelled();
					}
				});
			}
			return true;
		}
		
		public void setHeader(String key, String value) {
			if (key != null && value != null) {
				mHeaders.put(key, value);
			}
		}
		
		public void addHeaders(Map<String, String> headers) {
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					setHeader(entry.getKey(), entry.getValue());
				}
			}
		}
		
		/**
		 * 0 means no community (the header is left out).
		 */
		public void setCommunityId(int communityId) {
			if (communityId != 0) {
				setHeader(kHeaderCommunityId, String.valueOf(communityId));
			}
		}
		
		/**
		 * setRequestProperty replaces earlier values, so these task headers win over any header of
		 * the same name set before by setRequestHeader or prepareConnection.
		 */
		protected void applyHeaders(URLConnection conn) {
			for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		
		protected abstract Integer doInBackground();
		
		/**
		 * The URL is built once. A malformed address leaves it null, so openConnection throws a
		 * NullPointerException, which the worker's catch turns into onHttpException.
		 */
		protected URL getURL() {
			if (mURL == null) {
				try {
					mURL = new URL(mUri);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			return mURL;
		}
		
		protected void onPreExecute() {
			addToTask(mCmdNo, this);
		}
		/**
		 * Every subclass gets one of three outcomes: null leads to onHttpException, sHTTPFailed to
		 * onHttpFailed with the status, and success to onHttpSuccess with the text. A success
		 * whose text could not be read (null) also counts as an exception.
		 */
		protected void onPostExecute(Integer result) {
			if (!isCancelled()) {
				removeTask(mCmdNo, this);			
				if (result == sHTTPException) {
					onHttpException();
				} else if (result == sHTTPFailed) {
					onHttpFailed(mResponseCode);
				} else {
					if (mResponseResult == null) {
						onHttpException();
					} else {
						Log.d("Network", "get data " + mResponseResult.length() + ", " + mResponseResult);
						onHttpSuccess(mResponseResult);
					}
				}
			}			
		}
		
		/**
		 * Removes the map entry and calls onHttpCancelled. None of the tasks in this class
		 * overrides that method, so nothing more happens.
		 */
		protected void onCancelled() {
			removeTask(mCmdNo, this);
			Log.d("Network", "cancelled task = " + this);
			
			onHttpCancelled();
		}
		
		public void onHttpCancelled() {
			
		}
		
		public abstract void onHttpException();
		public abstract void onHttpFailed(int responseCode);
		public abstract void onHttpSuccess(String res);
	}
	
	private abstract class HttpGetTask extends HttpBaseTask {
		
		public HttpGetTask(String uri, int timeOut) {
			super(uri, timeOut);
		}
		
		/**
		 * Plain GETs add no csrf or timezone headers. JsonMethodGetTask and DownloadTask add them
		 * in prepareConnection, and cookies still go along through the shared CookieManager.
		 */
		protected Integer doGetURLResponse() {
			Log.d("Network", "doGetURLResponse, uri = " + mUri);
			Integer result;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) getURL().openConnection();
				conn.setRequestMethod(HTTP_GET);
				// A timeout of 0 picks the defaults: 15 s to connect and 10 s to read.
				conn.setConnectTimeout(mTimeOut==0?TIMEOUT_CONNECT:mTimeOut);
				conn.setReadTimeout(mTimeOut==0?TIMEOUT_READ:mTimeOut);
				conn.setDoInput(true);
				prepareConnection(conn);
				applyHeaders(conn);
				conn.connect();
				// The status is read first: for a 4xx/5xx reply getInputStream throws, and the
				// error body is kept for the callers that want it.
				mResponseCode = conn.getResponseCode();
				Log.d("Network", "doGetURLResponse, getResponseCode = " + mResponseCode);
				if(mResponseCode/100 != 2) {
					mResponseResult = readAllInputStream(conn.getErrorStream());
					result = sHTTPFailed;
				} else {
					InputStream in = new BufferedInputStream(conn.getInputStream());
					result = readResponse(conn, in);
				}		
			} catch (IOException e) {
				// traceInputStream logs the error body, if there is one, before the connection is
				// closed.
				result = sHTTPException;
				e.printStackTrace();
				if (conn != null) {
					traceInputStream(conn.getErrorStream());
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			
			return result;
		}
		
		protected void prepareConnection(HttpURLConnection conn) {
			
		}
		
		/**
		 * Hook for a 2xx body. The default keeps the text; DownloadTask streams the body to a file
		 * instead.
		 */
		protected Integer readResponse(HttpURLConnection conn, InputStream in) throws IOException {
			mResponseResult = readAllInputStream(in);
			return sHTTPSuccess;
		}
		
		@Override
		protected Integer doInBackground() {
			return doGetURLResponse();
		}
	}
	
	private abstract class HttpPostTask extends HttpBaseTask {
		protected String mRequest = null;
		/**
		 * A copy of the reply's Set-Cookie values, or null when the reply set none. Only LoginTask
		 * reads it.
		 */
		protected List<String> mSetCookie = null;
		protected String mMethod = HTTP_POST;
		
		public HttpPostTask(String url, int timeOut) {
			super(url, timeOut);
		}
		
		public void setRequest(String req) {
			mRequest = req;
		}
		
		/**
		 * Called only when a body is sent but mRequest is empty. The return value is only logged.
		 */
		protected int writeRequestData(HttpURLConnection conn, OutputStream out) {		
			return 0;
		}
		
		public List<String> getSetCookie() {
			return mSetCookie;
		}
		
		

		private Integer doPostURLRequest() {
			Log.d("Network", "doPostURLRequest, uri = " + mUri);
			Integer result;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) getURL().openConnection();
				conn.setRequestMethod(mMethod);
				conn.setConnectTimeout(mTimeOut==0?TIMEOUT_CONNECT:mTimeOut);
				conn.setReadTimeout(mTimeOut==0?TIMEOUT_READ:mTimeOut);
				// Order: the JSON headers first, then prepareConnection (where FormTask replaces
				// Content-Type with multipart), then the task's own headers. Each later step can
				// override an earlier one.
				setRequestHeader(conn);
				conn.setDoInput(true);
				// A DELETE carries a body only when it has one.
				boolean hasBody = !HTTP_DELETE.equals(mMethod) || (mRequest != null && !mRequest.isEmpty());
				conn.setDoOutput(hasBody);
				prepareConnection(conn);
				applyHeaders(conn);
				if (hasBody) {
				OutputStream out = new BufferedOutputStream(conn.getOutputStream());
				if (mRequest != null && !mRequest.isEmpty()) {
					out.write(mRequest.getBytes("UTF-8"));
					Log.d("Network", "request length: " + mRequest.length());
				} else {
					int len = writeRequestData(conn, out);
					Log.d("Network", "request from writeRequestData: " + len);
				}			
				out.flush();
				}
				
				// getResponseCode sends the request if it has not gone out yet. Set-Cookie is
				// taken before the body is read, for success and failure replies alike.
				mResponseCode = conn.getResponseCode();
				Log.d("Network", "doPostURLRequest, getResponseCode = " + mResponseCode);
				List<String> cookies = getConnectionHeaderSetCookie(conn);
				if (cookies != null) {
					mSetCookie = new ArrayList<String>(cookies);
				}
				
				traceConnectionHeader(conn);
				if(mResponseCode/100 != 2) {
					mResponseResult = readAllInputStream(conn.getErrorStream());
					result = sHTTPFailed;
				} else {
					InputStream in = new BufferedInputStream(conn.getInputStream());
					mResponseResult = readAllInputStream(in);
					result = sHTTPSuccess; 
				}		
			} catch (IOException e) {
				result = sHTTPException;
				e.printStackTrace();
				if (conn != null) {
					logInputStream(conn.getErrorStream());
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}	
			
			return result;
		}
		
		protected void prepareConnection(HttpURLConnection conn) {
			
		}
		@Override
		protected Integer doInBackground() {
			return doPostURLRequest();
		}
	}
	
	/**
	 * Step one of login: a GET of the login address. A reply with code 0 is taken as already
	 * logged in and reported as the login result without posting. Any other code starts LoginTask,
	 * reports its number through onLoginTask and clears the login flag, and a reply with no
	 * readable code reports onLoginGet with -1.
	 */
	private class LoginGetTask extends HttpGetTask {
		private OnLoginResult mCallback;
		public LoginGetTask(OnLoginResult loginCompletion) {
			super(_loginURL, TIMEOUT_LOGIN);
			mCallback = loginCompletion;
		}

		@Override
		public void onHttpException() {
			if (mCallback != null) {
				mCallback.onLoginGet(getCmdNo(), -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mCallback != null) {
				mCallback.onLoginGet(getCmdNo(), responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
				Integer nGetRes = parseJSONObjectCode(res);
				if (nGetRes==null) {
					if (mCallback != null) {
						mCallback.onLoginGet(getCmdNo(), -1);
					}
				}else{
				
					int rescode = nGetRes;
					if (rescode != 0) {
						//post login
						LoginTask task = new LoginTask(mCallback);
						task.execute();
						if (mCallback != null) {
							mCallback.onLoginTask(getCmdNo(), task.getCmdNo());
						}
						setLoginOK(false);
					} else {
						JSONObject jsonObj = parseJSONObject(res);
						setUserInfo(jsonObj);
						setLoginOK(true);
						if (mCallback != null) {
							mCallback.onLoginResult(getCmdNo(), jsonObj, rescode);
						}
					}
			}
				
		}
	}	
	/**
	 * Step two: a POST of the LOGIN envelope with the saved name and password. active and nickname
	 * are taken from any parsed reply, whatever its code. onLoginResult always gets the reply:
	 * -9999 when none came and -1 when it was not JSON.
	 */
	private class LoginTask extends HttpPostTask {
		private OnLoginResult mCallback;
		public LoginTask(OnLoginResult loginCompletion) {
			super(_loginURL, TIMEOUT_LOGIN);
			setRequest(encodeJSONObject(getLoginRequest()));
			mCallback = loginCompletion;
		}

		@Override
		public void onHttpException() {
			if (mCallback != null) {
				mCallback.onLoginResult(getCmdNo(), null, -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mCallback != null) {
				mCallback.onLoginResult(getCmdNo(), parseJSONObject(mResponseResult), responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			JSONObject jsonObj = parseJSONObject(res);
			if (jsonObj == null) {
				if (mCallback != null) {
					mCallback.onLoginResult(getCmdNo(), null, -1);
				}
			} else {
				boolean active = parseBooleanExValue(jsonObj, "active", false);
				setActive(active);
				String nickname = parseStringValue(jsonObj, "nickname", null);
				setNickName(nickname);
				int rescode = parseIntValue(jsonObj, "code", -1);
				if (rescode == 0) {
					setUserInfo(jsonObj);
					// The flag is set before getCookies and saveinfo because writeCookie writes
					// only while logged in, and updateUserInfo's postDataTask needs the flag as
					// well.
					setLoginOK(true);
					traceCookie();
					getCookies(getSetCookie());
					saveinfo(getAppContext());	
					updateUserInfo();
				} 
				if (mCallback != null) {
					mCallback.onLoginResult(getCmdNo(), jsonObj, rescode);
				}
			}	
		}
	}
	
	/**
	 * Carries the form values across the two register requests.
	 */
	private class RegisterData {
		public final String _name;
		public final String _pwd;
		public final String _firstname;
		public final String _lastname;
		public final String _mobile;
		public final String _smscode;
		public final OnRegisterResult _regCompletion;
		public RegisterData(String name, String pwd, String firstname, String lastname, String mobile, String smscode, OnRegisterResult regCompletion) {
			_name = name;
			_pwd = pwd;
			_firstname = firstname;
			_lastname = lastname;
			_mobile = mobile;
			_smscode = smscode;
			_regCompletion = regCompletion;
		}
	} 
	
	/**
	 * Step one of register: a GET whose body is ignored. Any cookie it receives, such as
	 * csrftoken, lands in the shared store, and the POST's X-CSRFToken header is read from there
	 * under the login address of the same host.
	 */
	private class RegisterGetTask extends HttpGetTask {
		private RegisterData mRegData;
		public RegisterGetTask(RegisterData data) {
			super(_registerURL, TIMEOUT_REGISTER);
			mRegData = data;
		}

		@Override
		public void onHttpException() {
			if (mRegData._regCompletion != null) {
				mRegData._regCompletion.onRegisterResult(getCmdNo(), null, -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mRegData._regCompletion != null) {
				mRegData._regCompletion.onRegisterResult(getCmdNo(), null, responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			new RegisterPostTask(mRegData).execute();
		}
	}
	
	/**
	 * An unparsable reply is reported like a missing one, with -9999; otherwise the callback gets
	 * the reply's code, -1 when it has none.
	 */
	private class RegisterPostTask extends HttpPostTask {
		private RegisterData mRegData;
		public RegisterPostTask(RegisterData data) {
			super(_registerURL, TIMEOUT_REGISTER);
			mRegData = data;
			setRequest(encodeJSONObject(getRegisterRequest(mRegData)));
		}

		@Override
		public void onHttpException() {
			if (mRegData._regCompletion != null) {
				mRegData._regCompletion.onRegisterResult(getCmdNo(), null, -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mRegData._regCompletion != null) {
				mRegData._regCompletion.onRegisterResult(getCmdNo(), null, responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			JSONObject jsonObj = parseJSONObject(res);
			if (jsonObj == null) {
				if (mRegData._regCompletion != null) {
					mRegData._regCompletion.onRegisterResult(getCmdNo(), null, -9999);
				}
			} else {
				int rescode = parseIntValue(jsonObj, "code", -1);
				if (mRegData._regCompletion != null) {
					mRegData._regCompletion.onRegisterResult(getCmdNo(), jsonObj, rescode);
				}
			}
		}	
	}
	
	/**
	 * A plain GET for httpMethodGet, sent without the csrf or timezone headers. A reply that is
	 * not a JSON object reports -9999; otherwise the callback gets the reply's code, -1 when it
	 * has none.
	 */
	private class MethodGetTask extends HttpGetTask {
		protected OnHttpResult mCallback;
		public MethodGetTask(String uri, final OnHttpResult completionHandler) {
			super(uri, TIMEOUT_METHODGET);
			mCallback = completionHandler;
		}

		@Override
		public void onHttpException() {
			if (mCallback != null) {
				mCallback.onHttpResult(getCmdNo(), null, -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mCallback != null) {
				mCallback.onHttpResult(getCmdNo(), null, responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			JSONObject jsonObj = parseJSONObject(res);
			if (jsonObj == null) {
				if (mCallback != null) {
					mCallback.onHttpResult(getCmdNo(), null, -9999);
				}
			} else {
				int rescode = parseIntValue(jsonObj, "code", -1);
				if (mCallback != null) {
					mCallback.onHttpResult(getCmdNo(), jsonObj, rescode);
				}
			}
		}	
	}
	
	/**
	 * onPreExecute is overridden, so this task is not entered in the task map; it clears the
	 * session instead, before the GET is queued.
	 */
	private class LogoutTask extends HttpGetTask {
		public LogoutTask() {
			super(_logoutURL, TIMEOUT_LOGOUT);
		}
		@Override
		protected void onPreExecute() {
			onLogoutComplete();
		}
		@Override
		public void onHttpException() {
			
		}

		@Override
		public void onHttpFailed(int responseCode) {
			
		}

		@Override
		public void onHttpSuccess(String res) {
			
		}	
	}	
	
	/**
	 * Callbacks get the requested command on failure, but on success the reply's "response" field,
	 * which is null when the reply has none.
	 */
	private class DataTask extends HttpPostTask {
		private String mProtocol;
		private OnOpResult mCallback;
		public DataTask(String protocol, String url, JSONObject parameters, final OnOpResult opCompletion) {
			super(url, TIMEOUT_DATATASK);
			mProtocol = protocol;
			mCallback = opCompletion;
			if (parameters != null)
				setRequest(encodeJSONObject(getProtocolRequest(protocol, parameters)));
		}
		
		private String getProtocol() {
			return mProtocol;		
		}

		@Override
		public void onHttpException() {
			if (mCallback != null) {
				mCallback.onOpResult(getCmdNo(), getProtocol(), null, -9999);
			}
			
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mCallback != null) {
				mCallback.onOpResult(getCmdNo(), getProtocol(), null, responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			JSONObject jsonObj = parseJSONObject(res);
			if (jsonObj == null) {
				if (mCallback != null) {
					mCallback.onOpResult(getCmdNo(), getProtocol(), null, -1);
				}
			} else {
				String protocol = parseStringValue(jsonObj, "response", null);
				int rescode = parseIntValue(jsonObj, "code", -1);
				if (mCallback != null) {
					mCallback.onOpResult(getCmdNo(), protocol, jsonObj, rescode);
				}
				// Runs after the callback has returned. Codes 9 and 999 notify observers, and -1
				// logs out. Because parseIntValue gives -1 for an absent code, a reply without a
				// code also logs out.
				switch(rescode) {
					case 9:
						//post to send notification									
						sInstance.notifyNotificationObserver(kToddlerRequireHighProtocolVersion);
						break;
					case -1:
						logout();
						break;
					case 999:
						sInstance.notifyNotificationObserver(kToddlerAuthenticationError);
						break;
					
				}
			}
		}
	}	
	
	/**
	 * The boundary is "==", then 48 random characters from seeds, then "==", 52 characters in all,
	 * drawn anew for every task. The protocol name passed below appears only in failure callbacks.
	 */
	private class FormTask extends DataTask {
		private Map<String,Object> fields;

		String boundary = "==";
		public FormTask(String url, Map<String,Object> fields, final OnOpResult opCompletion) {
			
			// With null parameters no JSON request is set, so doPostURLRequest calls
			// writeRequestData to stream the parts.
			super("SubmitFormProtocol", url, null, opCompletion );
			this.fields = fields;
			String seeds = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-=";

			Random random = new Random(System.nanoTime());
			
			for(int i = 0; i < 48; ++i) {
				int r = random.nextInt();
				int index = Math.abs(r) % seeds.length();
				
				boundary += seeds.charAt(index);
			}
			
			boundary += "==";
		}
	
		@Override
		protected void prepareConnection(HttpURLConnection conn) {
			super.prepareConnection(conn);

			String contentType = String.format("multipart/form-data; boundary=%s", boundary);
			conn.setRequestProperty("Content-Type", contentType);
		}
		
		@Override
		protected int writeRequestData(HttpURLConnection conn, OutputStream out) {
			// Each part begins with CRLF, "--", the boundary and CRLF, and the closing line adds
			// "--" after the boundary. The count returned is only logged.
			String strSep = String.format("\r\n--%s\r\n", boundary);
			int totalLen = 0;
			try {
				for(String key : fields.keySet()) {
					Object value = fields.get(key);
					if (value == null) {
						continue;
					}
					totalLen += strSep.length();
					out.write(strSep.getBytes());		
					
					// A FormInputStreamObject supplies its own file name and mime type. The stream
					// it opens is closed here once copied.
					if (value instanceof FormInputStreamObject) {//content is a local file
						FormInputStreamObject fileObject = (FormInputStreamObject) value;
						String strField = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", key, fileObject.getFileName());
						totalLen += strField.length();
						out.write(strField.getBytes("UTF-8"));
						
						String strStrHdr = String.format("Content-Type: %s\r\n\r\n", fileObject.getMimeType());
						totalLen += strStrHdr.length();
						out.write(strStrHdr.getBytes());

						InputStream istream = fileObject.openInputStream();
						if (istream == null) {
							throw new IOException("cannot read " + fileObject.getFileName());
						}
						byte [] buffer = new byte[1024 * 16];
						for(;;) {
							int len = istream.read(buffer);
							if (len == -1)
								break;
							totalLen += len;
							out.write(buffer, 0, len);
						}
						
						istream.close();
					} else if (value instanceof InputStream) {//content is file
						// A bare InputStream is named after its key plus ".png" and sent as
						// application/octet-stream. The stream is closed here, so the caller hands
						// it over.
						String strField = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s.png\"\r\n", key, key);
						totalLen += strField.length();
						out.write(strField.getBytes());
						
						String strStrHdr = String.format("Content-Type: application/octet-stream\r\n\r\n");
						totalLen += strStrHdr.length();
						out.write(strStrHdr.getBytes());

						InputStream istream = (InputStream)value;
						byte [] buffer = new byte[1024];
						for(;;) {
							int len = istream.read(buffer);
							if (len == -1)
								break;
							totalLen += len;
							out.write(buffer, 0, len);
						}
						
						istream.close();
					}else{
						// Any other value becomes one text part holding its toString, encoded as
						// UTF-8, such as key "babies" with "[3,7]".
						String strField = String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s", key, value.toString());
						totalLen += strField.length();
						out.write(strField.getBytes("UTF-8"));
					}
					
				}
				
				// the closing delimiter carries the trailing "--"
				String strEnd = String.format("\r\n--%s--\r\n", boundary);
				totalLen += strEnd.length();
				out.write(strEnd.getBytes());
				
			} catch (Exception ie) {
				ie.printStackTrace();
			}

			return totalLen;
		}
	}
	
	/**
	 * No login check; the reply is handled by MethodGetTask.
	 */
	public long httpMethodGet(String fulurl, final OnHttpResult opCompletion) {
		MethodGetTask task = new MethodGetTask(fulurl, opCompletion);
		task.execute();
		return task.getCmdNo();
	}
	
	/**
	 * params go into the query string (may be null).
	 */
	public long httpMethodGet(String fulurl, List<? extends Pair<String, ?>> params, final OnHttpResult opCompletion) {
		return httpMethodGet(formatRequestUrlParameters(fulurl, params), opCompletion);
	}
	
	/**
	 * A multipart POST whose reply text goes to an OnJsonResult.
	 */
	private class JsonFormTask extends FormTask {
		private final OnJsonResult mJsonCallback;
		public JsonFormTask(String url, Map<String,Object> fields, final OnJsonResult completion) {
			// The OnOpResult is null here. All three callbacks are overridden below, so DataTask's
			// code handling (notifications, logout on -1) never runs for these replies.
			super(url, fields, null);
			mJsonCallback = completion;
		}

		@Override
		public void onHttpException() {
			if (mJsonCallback != null) {
				mJsonCallback.onJsonResult(getCmdNo(), null, -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mJsonCallback != null) {
				mJsonCallback.onJsonResult(getCmdNo(), mResponseResult, responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			if (mJsonCallback != null) {
				mJsonCallback.onJsonResult(getCmdNo(), res, 0);
			}
		}
	}
	
	/**
	 * A POST, PUT or DELETE with a JSON body (request may be null) whose reply text goes to an
	 * OnJsonResult.
	 */
	private class JsonMethodTask extends HttpPostTask {
		private final OnJsonResult mJsonCallback;
		/**
		 * mMethod replaces the POST default before execute, and doPostURLRequest decides from it
		 * whether a body is written.
		 */
		public JsonMethodTask(String method, String url, String request, final OnJsonResult completion) {
			super(url, TIMEOUT_DATATASK);
			mMethod = method;
			mJsonCallback = completion;
			setRequest(request);
		}

		@Override
		protected int writeRequestData(HttpURLConnection conn, OutputStream out) {
			// no body: an empty JSON object for POST and PUT
			try {
				out.write("{}".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 2;
		}

		@Override
		public void onHttpException() {
			if (mJsonCallback != null) {
				mJsonCallback.onJsonResult(getCmdNo(), null, -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mJsonCallback != null) {
				mJsonCallback.onJsonResult(getCmdNo(), mResponseResult, responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			if (mJsonCallback != null) {
				mJsonCallback.onJsonResult(getCmdNo(), res, 0);
			}
		}
	}
	
	private class JsonMethodGetTask extends HttpGetTask {
		private final OnJsonResult mJsonCallback;
		public JsonMethodGetTask(String url, final OnJsonResult completion) {
			super(url, TIMEOUT_METHODGET);
			mJsonCallback = completion;
		}

		@Override
		protected void prepareConnection(HttpURLConnection conn) {
			// Adds the same JSON, csrf, timezone and locale headers that the POST tasks send.
			setRequestHeader(conn);
		}

		@Override
		public void onHttpException() {
			if (mJsonCallback != null) {
				mJsonCallback.onJsonResult(getCmdNo(), null, -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mJsonCallback != null) {
				mJsonCallback.onJsonResult(getCmdNo(), mResponseResult, responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			if (mJsonCallback != null) {
				mJsonCallback.onJsonResult(getCmdNo(), res, 0);
			}
		}
	}
	
	private class DownloadTask extends HttpGetTask {
		private final String mFileName;
		private final IoUtils.CopyListener mCopyListener;
		private final OnHttpDownloadResult mCallback;
		public DownloadTask(String url, String fileName, IoUtils.CopyListener copyListener, final OnHttpDownloadResult completion) {
			super(url, TIMEOUT_DATATASK);
			mFileName = fileName;
			mCopyListener = copyListener;
			mCallback = completion;
		}

		@Override
		protected void prepareConnection(HttpURLConnection conn) {
			setRequestHeader(conn);
		}

		@Override
		protected Integer readResponse(HttpURLConnection conn, InputStream in) throws IOException {
			// The file name is the first non-empty one of: the caller's name, the
			// Content-Disposition name, the url's last path segment, then "download". For
			// ".../files/report.pdf?x=1" that gives report.pdf. When storing yields no file, the
			// status is set to -1 so onHttpFailed reports -1. On success mResponseResult holds the
			// path, so onPostExecute sees non-null text.
			String fileName = mFileName;
			if (TextUtils.isEmpty(fileName)) {
				fileName = StorageUtility.getFileNameByDisposition(conn.getHeaderField("Content-Disposition"));
			}
			if (TextUtils.isEmpty(fileName)) {
				fileName = Uri.parse(mUri).getLastPathSegment();
			}
			if (TextUtils.isEmpty(fileName)) {
				fileName = "download";
			}
			File file = StorageUtility.saveDownloadFile(getAppContext(), mUri, fileName, in, conn.getContentLength(), mCopyListener);
			if (file == null || !file.exists()) {
				mResponseCode = -1;
				return sHTTPFailed;
			}
			mResponseResult = file.getAbsolutePath();
			return sHTTPSuccess;
		}

		@Override
		public void onHttpException() {
			if (mCallback != null) {
				mCallback.onDownloadResult(getCmdNo(), -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mCallback != null) {
				mCallback.onDownloadResult(getCmdNo(), responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			if (mCallback != null) {
				mCallback.onDownloadResult(getCmdNo(), 0);
			}
		}
	}
	
	/**
	 * A local file sent as one part of a form. getName is the field, getFileName and getMimeType
	 * describe the part; after the server took the file, copyTo puts the local copy under the
	 * address the server gave it, so the picture shows without being downloaded again.
	 */
	public static abstract class FormInputStreamObject {
		public abstract String getName();
		public abstract String getFileName();
		public abstract String getMimeType();
		public abstract InputStream openInputStream() throws IOException;
		public abstract void copyTo(String destination);
	}
	
	/**
	 * A file given by its path or uri (file://, content://), sent as it is.
	 */
	public static abstract class FormFileInputStreamObject extends FormInputStreamObject {
		private final String mPath;
		
		public FormFileInputStreamObject(String path) {
			mPath = path;
		}
		
		public String getPath() {
			return mPath;
		}
		
		@Override
		public InputStream openInputStream() throws IOException {
			Uri uri = Uri.parse(mPath);
			if (uri.getScheme() == null) {
				return new java.io.FileInputStream(mPath);
			}
			return sAppContext.getContentResolver().openInputStream(uri);
		}
		
		@Override
		public void copyTo(String destination) {
			String source = mPath;
			if (Uri.parse(source).getScheme() == null) {
				source = Uri.fromFile(new File(mPath)).toString();
			}
			ImageUtility.copyLocalFileToCache(sAppContext, source, destination);
		}
	}
	
	/**
	 * A picture: sent as the compressed JPEG copy of ImageUtility.saveFormPhoto2; with a limit
	 * (bytes), scaled down (FormUtility) and compressed until it fits.
	 */
	public static abstract class FormPhotoObject extends FormFileInputStreamObject {
		private final long mLimit;
		
		public FormPhotoObject(String path) {
			this(path, 0);
		}
		
		public FormPhotoObject(String path, long limit) {
			super(path);
			mLimit = limit;
		}
		
		@Override
		public InputStream openInputStream() throws IOException {
			// With a limit, JPEG quality steps down 90, 80, ... 10 until the bytes fit. With a
			// limit of 200000 and sizes of 350000 at 90, 260000 at 80 and 190000 at 70, it stops
			// at 70. If even quality 10 is too big, those bytes are sent anyway. Without a limit,
			// or when decoding fails, the saveFormPhoto2 copy is sent, or else the original file.
			if (mLimit > 0) {
				android.graphics.Bitmap bitmap = FormUtility.decodeFormPhoto(sAppContext, Uri.parse(getPath()));
				if (bitmap != null) {
					byte[] data = null;
					for (int quality = 90; quality >= 10; quality -= 10) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out);
						data = out.toByteArray();
						if (data.length <= mLimit) {
							break;
						}
					}
					bitmap.recycle();
					return new ByteArrayInputStream(data);
				}
			}
			File file = ImageUtility.saveFormPhoto2(sAppContext, getPath());
			if (file != null) {
				return new java.io.FileInputStream(file);
			}
			return super.openInputStream();
		}
		
		@Override
		public void copyTo(String destination) {
			ImageUtility.copyFormPhotoTo(sAppContext, getPath(), destination);
		}
	}

	
	public static boolean isVlidEmailAddress(String email) {
		return email.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
	}

	/**
	 * Facts about the app and the device (package, version, screen), read from the app's package
	 * once the app context is known.
	 */
	public static SystemInfo getSystemInfo() {
		// Built lazily once the context exists and cached afterwards; it is null before
		// initialize. A failed package lookup leaves version "" and code 0.
		if (sSystemInfo == null && sAppContext != null) {
			String versionName = "";
			int versionCode = 0;
			try {
				PackageInfo packageInfo = sAppContext.getPackageManager().getPackageInfo(sAppContext.getPackageName(), 0);
				versionName = packageInfo.versionName;
				versionCode = packageInfo.versionCode;
			} catch (Exception e) {
				e.printStackTrace();
			}
			sSystemInfo = new SystemInfo((Application) sAppContext.getApplicationContext(), sAppContext.getPackageName(),
					versionName == null ? "" : versionName, versionCode) {
			};
		}
		return sSystemInfo;
	}
	
	/**
	 * Returns false before initialize and when there is no active network.
	 */
	public static boolean isNetworkConnected() {
		if (sAppContext != null) {
			ConnectivityManager connMgr = (ConnectivityManager) sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		}
		return false;
	}
	
	
}
