package com.velvivex.guardiancare.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.velvivex.itofoo.protocol.ItofooProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Network {
	private static final String kConfigName = "znConfig.ini";
	private static final String kCookieName = "znCookie";
	
	public static final String kVariableLoginOK = "loginOK";
	
	public static final String kNotification = "notification";
	public static final String kToddlerRequireHighProtocolVersion = "ToddlerRequireHighProtocolVersion";
	public static final String kToddlerAuthenticationError = "ToddlerAuthenticationError";
	
	
	public static final String kDomain     = "http://www.service-host.example";
	public static final String kDomainSSL  = "https://www.service-host.example";
	
	public static final String kSubLogin    = "auth/login";
	public static final String kSubLogout   = "auth/logout";
	public static final String kSubRegister = "auth/register";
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
	
	private static final int TIMEOUT_LOGIN = 60*1000;
	private static final int TIMEOUT_LOGOUT = 5*1000;
	private static final int TIMEOUT_CONNECT = 15*1000;
	private static final int TIMEOUT_READ = 10*1000;
	private static final int TIMEOUT_DATATASK = 120*1000;
	private static final int TIMEOUT_REGISTER = 60*1000;
	private static final int TIMEOUT_METHODGET = 30*1000;
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 16;//16k
	private static final CookieManager sCookieManager = new CookieManager();
	static {
		CookieHandler.setDefault(sCookieManager);
	}
	private static boolean sLoadInfo = false;
	private static Context sAppContext = null;
	private static Network sInstance = new Network();
	
	private static final Integer sHTTPException = null;
	private static final Integer sHTTPSuccess = 0;
	private static final Integer sHTTPFailed = 1;
	
	private static final HashMap<String, HttpBaseTask> sHttpTask = new HashMap<String, HttpBaseTask>();
	
	public static Network getInstance() {
		return sInstance;
	}
	
	private static void addToTask(long taskno, HttpBaseTask task) {
		sHttpTask.put(String.valueOf(taskno), task);
	}
	
	private static void removeTask(long taskno, HttpBaseTask task) {
		HttpBaseTask result = sHttpTask.remove(String.valueOf(taskno));
		if (result != task) {
			Log.e("Network", "remove task error!!!");
		}
	}
	
	private static void cancelTask(long taskno) {
		HttpBaseTask task = sHttpTask.get(String.valueOf(taskno));
		if (task != null) {
			task.cancel(false);
		}
	}
	
	private static void cancelAllTask() {
		ThreadPool.stopAllTask();
		
		Iterator<Map.Entry<String, HttpBaseTask>> iter = sHttpTask.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, HttpBaseTask> e = (Map.Entry<String, HttpBaseTask>) iter.next();
			HttpBaseTask task = (HttpBaseTask) e.getValue();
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
	
	public interface OnLoginResult {
		public void onLoginResult(int resultCode);
	}
	public interface OnRegisterResult {
		public void onRegisterResult(JSONObject jsonObj, int responseCode);
	}
	
	public interface OnOpResult {
		public void onOpResult(String protocol, JSONObject jsonObj, int error);
	}
	
	public interface OnHttpResult {
		public void onHttpResult(JSONObject jsonObj, int responseCode);
	}
	
	public interface OnNotificationObserver {
		public void onNotification(String key);	
	}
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
		ArrayList<OnNotificationObserver> obs = _mapNotification.get(key);
		if (obs != null) {
			Iterator<OnNotificationObserver> iter  = obs.iterator();
			while (iter.hasNext()) {
				OnNotificationObserver ob = (OnNotificationObserver) iter.next();
				ob.onNotification(key);
			} 
		}
	}
	
	public interface OnVariableChangeObserver {
		public void onKeyChangedListener(String key);	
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
	
	private void notifyVariableChange(String key) {
		ArrayList<OnVariableChangeObserver> obs = _mapObserver.get(key);
		if (obs != null) {
			Iterator<OnVariableChangeObserver> iter  = obs.iterator();
			while (iter.hasNext()) {
				OnVariableChangeObserver ob = (OnVariableChangeObserver) iter.next();
				ob.onKeyChangedListener(key);
			} 
		}
	}
	
	private long _cmdTaskNo = 0;
	private long generateTaskNo() {
		return _cmdTaskNo++;
	}
	
	private boolean _loginOK = false;
	public boolean isLoginOK() {
		return _loginOK;
	}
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
	
	private final String _loginURL = String.format("%s/%s", kDomainSSL, kSubLogin);	
	private final String _logoutURL = String.format("%s/%s", kDomainSSL, kSubLogout);	
	private final String _registerURL = String.format("%s/%s", kDomainSSL, kSubRegister);	
	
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
	private void loadinfo(Context ct) {
		if (ct != null) {
			synchronized(this) {
				setLoginOK(false);
				readConfiguration(ct);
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
	
	
	
	private void saveinfo(Context ct) {
		if (ct != null) {
			synchronized(this) {
				writeConfiguration(ct);
				writeCookie(ct);
			}
		}
	}
	
	private void resetinfo() {
		setPassword("");
		setActive(false);
		setNickName("");
	}
	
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
		if (username != null) {
			setUserName(username);
		}		
		if (password != null) {
			setPassword(password);
		}
		if (active != null) {
			setActive(Integer.valueOf(active)!=0?true:false);
		}
		if (nickname != null) {
			setNickName(nickname);
		}
	}	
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
		try {
			FileOutputStream fsConfig = ct.openFileOutput(kConfigName, Context.MODE_PRIVATE);
			ppConfig.store(fsConfig, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  		
	}
	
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
	
	private ArrayList<String> _setCookie = new ArrayList<String>();
	private void resetCookie() {
		_setCookie.clear();
	}
	private void getCookies(List<String> cookie) {
		_setCookie.clear();
		_setCookie.addAll(cookie);
	}
	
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
	
	private void updateUserInfo() {
		JSONObject obj = new JSONObject();

		postDataTask(ItofooProtocol.RequestCommand.QUERYUSERINFO.getCommand(), Network.kSubAuthService, obj, new OnOpResult() {

			@Override
			public void onOpResult(String protocol, JSONObject jsonObj, int error) {

				if (jsonObj != null){
					int rescode = parseIntValue(jsonObj, "code", -1);
					if (rescode == 0) {
						JSONObject jsonUserInfo = parseJSONObjectValue(jsonObj, "userinfo");
						if (jsonUserInfo != null){
							boolean active = parseBooleanValue(jsonUserInfo, "active", false);
							setActive(active);
							String nickname = parseStringValue(jsonUserInfo, "firstname", null);
							setNickName(nickname);
						}
					}
				}
			}
			
		});

	}
	
	private String getToken(String url, String token) {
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
	
	public void setRequestHeader(URLConnection conn) {
		String csrftoken = getToken(_loginURL, "csrftoken");
		
		conn.addRequestProperty("Content-Type", "application/json");
		conn.addRequestProperty("X-CSRFToken", csrftoken);
		conn.addRequestProperty("Referer", kDomainSSL);
		
		//set timezone
		TimeZone tz = TimeZone.getDefault();
		int tzsec = tz.getRawOffset() / 1000 / 3600 * -1;
		conn.addRequestProperty("timezone", String.valueOf(tzsec));
		
		//set locale
		Locale ll = Locale.getDefault();
		conn.addRequestProperty("accept-language", ll.toString());
		
		Log.d("Network", "has csrftoken = " + (csrftoken != null));
		Log.d("Network", "tz = " + tzsec);
		Log.d("Network", "locale = " + ll.toString());
	}
	
	
	public long postDataTask(String protocol, String suburl, JSONObject reqData, OnOpResult opCompletion) {
		long taskNo = -1;
		if (isLoginOK()) {
			String fulurl = String.format("%s/%s", kDomainSSL, suburl);
			DataTask task = new DataTask(protocol, fulurl, reqData, opCompletion);
			task.execute();
			taskNo = task.getCmdNo();
		}
		
		return taskNo;
	}
	
	public long submitFormData(String suburl, Map<String, Object> fields, OnOpResult opCompletion) {
		long taskNo = -1;
		if (isLoginOK()) {
			String fulurl = String.format("%s/%s", kDomainSSL, suburl);
			DataTask task = new FormTask(fulurl, fields, opCompletion);
			task.execute();
			taskNo = task.getCmdNo();
		}

		return taskNo;
	}
	
	public long authDataTask(String protocol, String suburl, JSONObject reqData, OnOpResult opCompletion) {
		String fulurl = String.format("%s/%s", kDomainSSL, suburl);
        DataTask task = new DataTask(protocol, fulurl, reqData, opCompletion);
        task.execute();
        return task.getCmdNo();
    }
	
	public boolean registerNew(String name, String pwd, String firstname, String lastname, OnRegisterResult regCompletion) {
		new RegisterGetTask(new RegisterData(name, pwd, firstname, lastname, regCompletion)).execute();
		return true;
	}
	
	public boolean login(String name, String pwd, OnLoginResult loginCompletion) {
		setUserName(name);
		setPassword(pwd);
		saveinfo(getAppContext());
		cancelAllTask();
		new LoginGetTask(loginCompletion).execute();
		return true;
	}
	
	public void logout() {
		new LogoutTask().execute();
	}
	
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
	
	private JSONObject getProtocolHeader() {
		String appid = String.format("%s/%s", "com.velvivex.guardiancare", "1.0.0");
		String device = "Android";
		String system = String.format("%s/%s-%s-%s", "Android", Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL, Integer.valueOf(Build.VERSION.SDK_INT));
		String scsinfo = SystemInfo.display;
		JSONObject obj = new JSONObject();
		try {
			obj.put("version", "1.0.0");
			obj.put("device", device);
			obj.put("screen", scsinfo);
			obj.put("system", system);
			obj.put("app", appid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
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
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return obj;	
	}
	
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
	
	public static Integer parseJSONObjectCode(String json) {
		JSONObject jsonObj;
		
		Integer integer = null;
		
		try {	
			jsonObj = (JSONObject) new JSONTokener(json).nextValue();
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
	
	public static JSONObject parseJSONObject(String json) {
		JSONObject jsonObj;
		
		try {	
			jsonObj = (JSONObject) new JSONTokener(json).nextValue();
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
			jsonArray = (JSONArray) new JSONTokener(json).nextValue();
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
				value = obj.getInt(key);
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
	
		
	public String readAllInputStream(InputStream in) {
		String s = null;
		if (in != null) {
			StringBuffer result = new StringBuffer();	
			try {
				for (;;) {
					int n = in.read(getBuffer());
					if (n == -1) {
						break;
					}
					if (n > 0) {
						result.append(new String(getBuffer(), 0, n));
					}
					
				}
				s = result.toString();
			} catch (IOException e) {
				e.printStackTrace();
				s = null;
			}
		}
		
		return s;
	}
	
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
		
	private abstract class HttpBaseTask extends AsyncTask<Void, Void, Integer> {
		protected final long mCmdNo;
		protected final String mUri;
		protected final int mTimeOut;
		protected URL mURL;
		protected int mResponseCode;
		protected String mResponseResult;
		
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
		
		@Override
		protected void onPreExecute() {
			addToTask(mCmdNo, this);
		}
		@Override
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
		
		@Override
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
		
		protected Integer doGetURLResponse() {
			Log.d("Network", "doGetURLResponse, uri = " + mUri);
			Integer result;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) getURL().openConnection();
				conn.setRequestMethod(HTTP_GET);
				conn.setConnectTimeout(mTimeOut==0?TIMEOUT_CONNECT:mTimeOut);
				conn.setReadTimeout(mTimeOut==0?TIMEOUT_READ:mTimeOut);
				conn.setDoInput(true);
				conn.connect();
				InputStream in = new BufferedInputStream(conn.getInputStream());
				mResponseCode = conn.getResponseCode();
				Log.d("Network", "doGetURLResponse, getResponseCode = " + mResponseCode);
				if(mResponseCode/100 != 2) {
					result = sHTTPFailed;
				} else {
					mResponseResult = readAllInputStream(in);
					result = sHTTPSuccess; 
				}		
			} catch (IOException e) {
				result = sHTTPException;
				e.printStackTrace();
				traceInputStream(conn.getErrorStream());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			
			return result;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			return doGetURLResponse();
		}
	}
	
	private abstract class HttpPostTask extends HttpBaseTask {
		protected String mRequest = null;
		protected List<String> mSetCookie = null;
		
		public HttpPostTask(String url, int timeOut) {
			super(url, timeOut);
		}
		
		public void setRequest(String req) {
			mRequest = req;
		}
		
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
				conn.setRequestMethod(HTTP_POST);
				conn.setConnectTimeout(mTimeOut==0?TIMEOUT_CONNECT:mTimeOut);
				conn.setReadTimeout(mTimeOut==0?TIMEOUT_READ:mTimeOut);
				setRequestHeader(conn);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				prepareConnection(conn);
				OutputStream out = new BufferedOutputStream(conn.getOutputStream());
				if (mRequest != null && !mRequest.isEmpty()) {
					out.write(mRequest.getBytes());
					Log.d("Network", "request length: " + mRequest.length());
				} else {
					int len = writeRequestData(conn, out);
					Log.d("Network", "request from writeRequestData: " + len);
				}			
				out.flush();
				InputStream in = new BufferedInputStream(conn.getInputStream());
				
				mResponseCode = conn.getResponseCode();
				Log.d("Network", "doPostURLRequest, getResponseCode = " + mResponseCode);
				List<String> cookies = getConnectionHeaderSetCookie(conn);
				if (cookies != null) {
					mSetCookie = new ArrayList<String>(cookies);
				}
				
				traceConnectionHeader(conn);
				if(mResponseCode/100 != 2) {
					result = sHTTPFailed;
				} else {
					mResponseResult = readAllInputStream(in);
					result = sHTTPSuccess; 
				}		
			} catch (IOException e) {
				result = sHTTPException;
				e.printStackTrace();
				logInputStream(conn.getErrorStream());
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
		protected Integer doInBackground(Void... params) {
			return doPostURLRequest();
		}
	}
	
	private class LoginGetTask extends HttpGetTask {
		private OnLoginResult mCallback;
		public LoginGetTask(OnLoginResult loginCompletion) {
			super(_loginURL, TIMEOUT_LOGIN);
			mCallback = loginCompletion;
		}

		@Override
		public void onHttpException() {
			if (mCallback != null) {
				mCallback.onLoginResult(-9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mCallback != null) {
				mCallback.onLoginResult(responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
				Integer nGetRes = parseJSONObjectCode(res);
				if (nGetRes==null) {
					if (mCallback != null) {
						mCallback.onLoginResult(-1);
					}
				}else{
				
					int rescode = nGetRes;
					if (rescode != 0) {
						//post login
						new LoginTask(mCallback).execute();
						setLoginOK(false);
					} else {
						setLoginOK(true);
						if (mCallback != null) {
							mCallback.onLoginResult(rescode);
						}
					}
			}
				
		}
	}	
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
				mCallback.onLoginResult(-9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mCallback != null) {
				mCallback.onLoginResult(responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			JSONObject jsonObj = parseJSONObject(res);
			if (jsonObj == null) {
				if (mCallback != null) {
					mCallback.onLoginResult(-1);
				}
			} else {
				boolean active = parseBooleanValue(jsonObj, "active", false);
				setActive(active);
				String nickname = parseStringValue(jsonObj, "nickname", null);
				setNickName(nickname);
				int rescode = parseIntValue(jsonObj, "code", -1);
				if (rescode == 0) {
					setLoginOK(true);
					traceCookie();
					getCookies(getSetCookie());
					saveinfo(getAppContext());	
				} 
				if (mCallback != null) {
					mCallback.onLoginResult(rescode);
				}
			}	
		}
	}
	
	private class RegisterData {
		public final String _name;
		public final String _pwd;
		public final String _firstname;
		public final String _lastname;
		public final OnRegisterResult _regCompletion;
		public RegisterData(String name, String pwd, String firstname, String lastname, OnRegisterResult regCompletion) {
			_name = name;
			_pwd = pwd;
			_firstname = firstname;
			_lastname = lastname;
			_regCompletion = regCompletion;
		}
	} 
	
	private class RegisterGetTask extends HttpGetTask {
		private RegisterData mRegData;
		public RegisterGetTask(RegisterData data) {
			super(_registerURL, TIMEOUT_REGISTER);
			mRegData = data;
		}

		@Override
		public void onHttpException() {
			if (mRegData._regCompletion != null) {
				mRegData._regCompletion.onRegisterResult(null, -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mRegData._regCompletion != null) {
				mRegData._regCompletion.onRegisterResult(null, responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			new RegisterPostTask(mRegData).execute();
		}
	}
	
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
				mRegData._regCompletion.onRegisterResult(null, -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mRegData._regCompletion != null) {
				mRegData._regCompletion.onRegisterResult(null, responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			JSONObject jsonObj = parseJSONObject(res);
			if (jsonObj == null) {
				if (mRegData._regCompletion != null) {
					mRegData._regCompletion.onRegisterResult(null, -9999);
				}
			} else {
				int rescode = parseIntValue(jsonObj, "code", -1);
				if (mRegData._regCompletion != null) {
					mRegData._regCompletion.onRegisterResult(jsonObj, rescode);
				}
			}
		}	
	}
	
	private class MethodGetTask extends HttpGetTask {
		protected OnHttpResult mCallback;
		public MethodGetTask(String uri, final OnHttpResult completionHandler) {
			super(uri, TIMEOUT_METHODGET);
			mCallback = completionHandler;
		}

		@Override
		public void onHttpException() {
			if (mCallback != null) {
				mCallback.onHttpResult(null, -9999);
			}
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mCallback != null) {
				mCallback.onHttpResult(null, responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			JSONObject jsonObj = parseJSONObject(res);
			if (jsonObj == null) {
				if (mCallback != null) {
					mCallback.onHttpResult(null, -9999);
				}
			} else {
				int rescode = parseIntValue(jsonObj, "code", -1);
				if (mCallback != null) {
					mCallback.onHttpResult(jsonObj, rescode);
				}
			}
		}	
	}
	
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
				mCallback.onOpResult(getProtocol(), null, -9999);
			}
			
		}

		@Override
		public void onHttpFailed(int responseCode) {
			if (mCallback != null) {
				mCallback.onOpResult(getProtocol(), null, responseCode);
			}
		}

		@Override
		public void onHttpSuccess(String res) {
			JSONObject jsonObj = parseJSONObject(res);
			if (jsonObj == null) {
				if (mCallback != null) {
					mCallback.onOpResult(getProtocol(), null, -1);
				}
			} else {
				String protocol = parseStringValue(jsonObj, "response", null);
				int rescode = parseIntValue(jsonObj, "code", -1);
				if (mCallback != null) {
					mCallback.onOpResult(protocol, jsonObj, rescode);
				}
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
	
	private class FormTask extends DataTask {
		private Map<String,Object> fields;

		String boundary = "==";
		public FormTask(String url, Map<String,Object> fields, final OnOpResult opCompletion) {
			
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
			String strSep = String.format("\r\n--%s\r\n", boundary);
			int totalLen = 0;
			try {
				for(String key : fields.keySet()) {
					totalLen += strSep.length();
					out.write(strSep.getBytes());		
					
					Object value = fields.get(key);
					if (value instanceof InputStream) {//content is file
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
						String strField = String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s", key, value.toString());
						totalLen += strField.length();
						out.write(strField.getBytes());
					}
					
				}
				
				totalLen += strSep.length();
				out.write(strSep.getBytes());
				
			} catch (Exception ie) {
				ie.printStackTrace();
			}

			return totalLen;
		}
	}
	
	public long httpMethodGet(String fulurl, final OnHttpResult opCompletion) {
		MethodGetTask task = new MethodGetTask(fulurl, opCompletion);
		task.execute();
		return task.getCmdNo();
	}

	
	public static boolean isVlidEmailAddress(String email) {
		return email.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
	}

	public static boolean isNetworkConnected() {
		if (sAppContext != null) {
			ConnectivityManager connMgr = (ConnectivityManager) sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		}
		return false;
	}
	
	
}
