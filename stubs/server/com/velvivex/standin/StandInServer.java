// Stand-in for the vendor's service, which can't be had: a small HTTP/JSON server for tests and local runs.
package com.velvivex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's requests from an in-memory store (Store) filled from a seed JSON:
 * envelope commands ({"header","request","parameters"} posted to base/<sub>) through a map from
 * command name to handler, multipart forms and REST paths through a list of routes.
 *
 * Use: {@code StandInServer s = new StandInServer(seedJson); String base = s.start();}, point
 * the app at it with {@code System.setProperty("guardiancare.server", base)}, and
 * {@code s.stop()} at the end. {@code new StandInServer()} loads stubs/server/seed.json (or the
 * file named by the system property guardiancare.seed).
 */
public class StandInServer {
	/** What a handler hands back: a JSONObject (HTTP 200), a JSONArray, or a Reply. */
	interface Handler {
		Object handle(Call call) throws Exception;
	}

	/** A reply with its own HTTP status, body and content type. */
	static final class Reply {
		final int status;
		final byte[] body;
		final String contentType;

		Reply(int status, byte[] body, String contentType) {
			this.status = status;
			this.body = body;
			this.contentType = contentType;
		}

		static Reply json(int status, JSONObject body) {
			return new Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}
	}

	private static final class Route {
		final String method;
		final Pattern pattern;
		final Handler handler;

		Route(String method, String regex, Handler handler) {
			this.method = method;
			this.pattern = Pattern.compile(regex);
			this.handler = handler;
		}
	}

	/** Codes of the app's protocol. */
	static final int CODE_OK = 0;
	static final int CODE_UNKNOWN_COMMAND = 1;
	static final int CODE_BAD_PARAMETERS = 2;
	static final int CODE_AUTHENTICATION = 999;
	static final int CODE_PROTOCOL_TOO_OLD = 9;
	static final int CODE_SESSION_ENDED = -1;
	static final int CODE_NOT_FOUND = 404;
	static final int CODE_DENIED = 403;

	/** Commands answered without a session. */
	private static final List<String> OPEN_COMMANDS = List.of("LOGIN", "REGISTER", "RESETPASSWORD", "ACTIVATEUSER", "UNREGISTERDEVICE");
	/**
	 * Commands taken without the CSRF cookie: the app unregisters its push device while it logs
	 * out and clears its cookies; the request names the account and the device itself.
	 */
	private static final List<String> CSRF_EXEMPT_COMMANDS = List.of("UNREGISTERDEVICE");

	final Store store;
	final Map<String, Handler> commands = new LinkedHashMap<String, Handler>();
	private final List<Route> routes = new ArrayList<Route>();
	/** Multipart forms by path (without slashes at either end). */
	final Map<String, Handler> forms = new LinkedHashMap<String, Handler>();
	private HttpServer http;
	private ImSocket ws;
	private ExecutorService executor;
	private String baseUrl;

	/** Loads the default seed (system property guardiancare.seed, else stubs/server/seed.json). */
	public StandInServer() throws IOException {
		this(new String(Files.readAllBytes(Paths.get(System.getProperty("guardiancare.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8));
	}

	/** The store is filled from this seed JSON text (layout in Store). */
	public StandInServer(String seedJson) {
		try {
			store = new Store(seedJson);
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad seed: " + e.getMessage(), e);
		}
		new Accounts(this).register();
		new Children(this).register();
		new Events(this).register();
		new Conversations(this).register();
		new RegularTab(this).register();
		new Toolbox(this).register();
		new Settings(this).register();
		new Vehicles(this).register();
	}

	public static StandInServer fromSeedFile(String path) throws IOException {
		return new StandInServer(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	/** Binds 127.0.0.1 on a free port and returns the base URL "http://127.0.0.1:PORT". */
	public synchronized String start() throws IOException {
		if (http != null) {
			return baseUrl;
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::serve);
		http.start();
		ws = new ImSocket(store);
		baseUrl = "http://127.0.0.1:" + ws.startFront(http.getAddress().getPort(), executor);
		return baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public int getPort() {
		return http == null ? 0 : Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf(':') + 1));
	}

	public synchronized void stop() {
		if (http != null) {
			ws.stopAll();
			http.stop(0);
			executor.shutdownNow();
			http = null;
		}
	}

	/** The SMS code last handed out for this mobile number (RESETPASSWORD / registermobile), or null. */
	public String smsCodeFor(String mobile) {
		synchronized (store) {
			return store.smsCodes.get(mobile);
		}
	}

	/** The activation address last mailed to this account (ACTIVATEUSER, REGISTER), or null. */
	public String activationPathFor(String username) {
		synchronized (store) {
			for (Map.Entry<String, String> e : store.activationKeys.entrySet()) {
				if (e.getValue().equalsIgnoreCase(username)) {
					return "/auth/activate/" + e.getKey() + "/";
				}
			}
			return null;
		}
	}

	/** The password reset address last mailed to this account (RESETPASSWORD), or null. */
	public String resetPathFor(String username) {
		synchronized (store) {
			for (Map.Entry<String, String> e : store.resetKeys.entrySet()) {
				if (e.getValue().equalsIgnoreCase(username)) {
					return "/auth/resetpassword/" + e.getKey() + "/";
				}
			}
			return null;
		}
	}

	/** How many live sessions and registered push devices this account has: {sessions, devices}. */
	public int[] sessionsAndDevices(String username) {
		synchronized (store) {
			int sessions = (int) store.sessions.values().stream().filter(u -> u.equalsIgnoreCase(username)).count();
			int devices = (int) store.devices.stream().filter(d -> username.equalsIgnoreCase(d.optString("username"))).count();
			return new int[] {sessions, devices};
		}
	}

	/** The account's sessions end as the service's session timeout ends them (code -1 from then on). */
	public void expireSessions(String username) {
		synchronized (store) {
			Accounts.endSessions(store, username);
			ws.closeEnded();
		}
	}

	/** The service forgets every session (as after its restart): they are unknown from then on. */
	public void forgetSessions() {
		synchronized (store) {
			store.sessions.clear();
			store.endedSessions.clear();
			ws.closeEnded();
		}
	}

	/** From now on envelope commands of a protocol version below this one get code 9. */
	public void requireProtocol(String version) {
		synchronized (store) {
			store.minProtocol = version;
		}
	}

	/** A copy of an account as stored (password included), or null. */
	public JSONObject accountSnapshot(String username) {
		synchronized (store) {
			JSONObject a = store.account(username);
			return a == null ? null : Call.parseObject(a.toString());
		}
	}

	/** Test seeding: stores an event {babyid,type,event{...},userid?} as if the kindergarten had posted it now; returns its id. */
	public int putEvent(String json) {
		synchronized (store) {
			JSONObject e = Call.parseObject(json);
			int id = store.newId();
			long t = Events.now();
			try {
				e.put("eventid", id);
				e.put("time", e.optJSONObject("time") != null ? e.getJSONObject("time") : Events.time(t - 60));
				e.put("createtime", Events.time(t - 60));
				e.put("modifytime", Events.time(t - 60));
				e.put("communityid", store.children.get(e.optInt("babyid")).optInt("communityid"));
				if (!e.has("event")) e.put("event", new JSONObject());
			} catch (JSONException x) {
				throw new IllegalArgumentException(x);
			}
			store.events.put(id, e);
			return id;
		}
	}

	/** A copy of the stored (not deleted) events of a child, oldest first. */
	public List<JSONObject> eventsSnapshot(int babyid) {
		synchronized (store) {
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject e : store.events.values()) {
				if (e.optInt("babyid") == babyid && !e.optBoolean("deleted")) out.add(Call.parseObject(e.toString()));
			}
			return out;
		}
	}

	/** Test access: copies of the stored records of one kind (a Store map or list such as "events", "growth", "deletionRequests"). */
	public JSONArray records(String kind) {
		synchronized (store) {
			try {
				JSONArray out = new JSONArray();
				Object records = Store.class.getDeclaredField(kind).get(store);
				for (Object o : records instanceof Map ? ((Map<?, ?>) records).values() : (List<?>) records) {
					out.put(Call.parseObject(o.toString()));
				}
				return out;
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(kind, e);
			}
		}
	}

	/** Test access: a text message in an IM group sent now by an account (as from another device); returns its messageid. */
	public String putGroupMessage(String groupid, int sender, String content) throws JSONException {
		synchronized (store) {
			for (JSONObject g : store.groups.values()) {
				if (g.optString("groupid").equals(groupid)) {
					String id = "m-" + store.newId();
					JSONObject m = Store.obj("id", store.newId(), "messageid", id, "sender", sender, "senderextra", new JSONObject(),
							"content", content, "contenttype", "text/plain", "msgtime", System.currentTimeMillis() / 1000.0, "deleted", 0);
					if (g.optJSONArray("messages") == null) g.put("messages", new JSONArray());
					g.optJSONArray("messages").put(m);
					return id;
				}
			}
			throw new IllegalArgumentException(groupid);
		}
	}

	/** Test access: stores an event of a child by an account at a time (UTC seconds); returns its eventid. A guardian's event has no community. */
	public int putEvent(int babyid, String username, int type, long utc, JSONObject event) {
		synchronized (store) {
			int id = store.newId();
			JSONObject e = Store.obj("eventid", id, "babyid", babyid, "type", type, "time", Events.time(utc), "event", event,
					"createtime", Events.time(utc), "modifytime", Events.time(utc), "userid", store.account(username).optInt("userid"),
					"communityid", Store.guardianEntry(store.children.get(babyid), username) != null ? 0 : store.children.get(babyid).optInt("communityid"), "tag", 0, "shared", false, "state", 0);
			store.events.put(id, e);
			return id;
		}
	}

	/** Test access: moves the seed daily plans (community "calendars") of a kindergarten to a day (UTC seconds). */
	public void moveDailyPlans(int communityId, long utc) {
		synchronized (store) {
			for (JSONObject plan : Store.list(store.communities.get(communityId), "calendars")) {
				try {
					plan.put("time", Events.time(utc));
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
	}

	/** A copy of the push devices registered (REGISTERDEVICE), each with its username. */
	public List<JSONObject> devicesSnapshot() {
		synchronized (store) {
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject d : store.devices) out.add(Call.parseObject(d.toString()));
			return out;
		}
	}

	void command(String name, Handler handler) {
		commands.put(name, handler);
	}

	void route(String method, String regex, Handler handler) {
		routes.add(new Route(method, regex, handler));
	}

	void form(String path, Handler handler) {
		forms.put(path, handler);
	}

	static JSONObject code(int code) {
		return Store.obj("code", code);
	}

	static JSONObject ok() {
		return code(CODE_OK);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		List<String> setCookies;
		try {
			synchronized (store) {
				Call call = new Call(exchange);
				reply = dispatch(call);
				setCookies = call.setCookies;
				ws.closeEnded();
				if (!call.cookies.containsKey("csrftoken") && setCookies.stream().noneMatch(s -> s.startsWith("csrftoken="))) {
					call.setCookie("csrftoken", Store.newToken(), false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.json(500, Store.obj("code", 500, "detail", String.valueOf(e)));
			setCookies = new ArrayList<String>();
		}
		for (String cookie : setCookies) {
			exchange.getResponseHeaders().add("Set-Cookie", cookie);
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.getResponseHeaders().set("Connection", "close"); // one request a connection (ImSocket)
		boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || reply.status == 204;
		exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!noBody) {
				out.write(reply.body);
			}
		}
	}

	private Reply dispatch(Call call) throws Exception {
		String sid = call.cookies.get("sessionid");
		if (sid != null && store.sessions.containsKey(sid)) {
			call.sessionId = sid;
			call.user = store.account(store.sessions.get(sid));
		}
		String path = trim(call.path);
		if ("GET".equals(call.method) && path.startsWith("static/kidsrun/images/emoji/")) {
			store.ensureImage("/" + path); // the chat stickers the app names: a plain placeholder each
		}
		if ("GET".equals(call.method) && (path.startsWith("media/") || path.startsWith("static/"))) {
			byte[] data = store.files.get("/" + path);
			return data == null ? Reply.json(404, code(CODE_NOT_FOUND))
					: new Reply(200, data, store.fileTypes.getOrDefault("/" + path, "application/octet-stream"));
		}
		boolean unsafe = !"GET".equals(call.method) && !"HEAD".equals(call.method);
		if (unsafe && (call.command == null || !CSRF_EXEMPT_COMMANDS.contains(call.command))) {
			String token = call.cookies.get("csrftoken");
			if (token == null || !token.equals(call.header("X-CSRFToken"))) {
				System.err.println("stand-in: CSRF check failed for " + call.method + " " + call.path);
				return Reply.json(403, Store.obj("code", CODE_DENIED, "detail", "CSRF token missing or incorrect."));
			}
		}
		for (Route r : routes) {
			Matcher m = r.pattern.matcher(path);
			if (r.method.equals(call.method) && m.matches()) {
				for (int i = 1; i <= m.groupCount(); i++) {
					call.query.putIfAbsent("$" + i, m.group(i));
				}
				return toReply(call, r.handler.handle(call));
			}
		}
		if ("POST".equals(call.method) && forms.containsKey(path) && (!call.files.isEmpty() || !call.fields.isEmpty())) {
			Handler form = forms.get(path);
			if (form != null) {
				if (call.user == null) {
					return envelope(call, code(CODE_AUTHENTICATION));
				}
				return envelope(call, form.handle(call));
			}
		}
		if ("POST".equals(call.method) && call.command != null) {
			Handler handler = commands.get(call.command);
			if (handler == null) {
				System.err.println("stand-in: unknown command " + call.command + " at " + call.path + " " + call.params);
				return envelope(call, code(CODE_UNKNOWN_COMMAND).put("detail", "unknown command"));
			}
			if (!store.minProtocol.isEmpty() && call.body != null
					&& Accounts.compareVersions(call.body.optJSONObject("header") == null ? "" : call.body.optJSONObject("header").optString("version"), store.minProtocol) < 0) {
				return envelope(call, code(CODE_PROTOCOL_TOO_OLD));
			}
			if (call.user == null && !OPEN_COMMANDS.contains(call.command)) {
				// a session the service ended (timeout, password reset, cancellation) logs the app out
				return envelope(call, code(sid != null && store.endedSessions.containsKey(sid) ? CODE_SESSION_ENDED : CODE_AUTHENTICATION));
			}
			return envelope(call, handler.handle(call));
		}
		System.err.println("stand-in: no answer for " + call.method + " " + call.path
				+ (call.exchange.getRequestURI().getRawQuery() != null ? "?" + call.exchange.getRequestURI().getRawQuery() : ""));
		return Reply.json(404, Store.obj("code", CODE_NOT_FOUND, "detail", "not found"));
	}

	/** A command's reply: "response" names the command, "code" is always there. */
	private Reply envelope(Call call, Object result) throws JSONException {
		if (result instanceof Reply) {
			return (Reply) result;
		}
		JSONObject body = (JSONObject) result;
		if (!body.has("response")) {
			body.put("response", call.command != null ? call.command : "SubmitFormProtocol");
		}
		if (!body.has("code")) {
			body.put("code", CODE_OK);
		}
		return Reply.json(200, body);
	}

	/** A REST reply: HTTP 2xx for code 0, else the matching HTTP error with the JSON body. */
	private Reply toReply(Call call, Object result) throws JSONException {
		if (result instanceof Reply) {
			return (Reply) result;
		}
		if (result instanceof JSONArray) {
			return new Reply(200, result.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}
		JSONObject body = (JSONObject) result;
		if (call.command != null && !body.has("response")) {
			body.put("response", call.command);
		}
		int code = body.optInt("code", CODE_OK);
		int status = code == CODE_AUTHENTICATION ? 403 : code == CODE_NOT_FOUND ? 404 : 200;
		return Reply.json(status, body);
	}

	/** REST handlers call this first: null when signed in, else the 403 reply. */
	static Object needUser(Call call) {
		return call.user == null ? Reply.json(403, Store.obj("code", CODE_AUTHENTICATION, "detail", "Authentication credentials were not provided.")) : null;
	}

	static String trim(String path) {
		String p = path;
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/** Runs the server alone: args[0] is the seed file (default stubs/server/seed.json). */
	public static void main(String[] args) throws Exception {
		StandInServer server = args.length > 0 ? fromSeedFile(args[0]) : new StandInServer();
		System.out.println(server.start());
		System.out.flush();
		Thread.currentThread().join();
	}
}
