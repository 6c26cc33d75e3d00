// Stand-in for the vendor's service, which can't be had: Q&A topics and replies, IM groups, diaries.
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.velvivex.standin.StandInServer.code;
import static com.velvivex.standin.StandInServer.needUser;
import static com.velvivex.standin.StandInServer.ok;

/**
 * interlocution/service (STARTINTERLOCUTION, SYNCINTERLOCUTION, QUERYINTERLOCUTIONV2,
 * COUNTUNREAD/COUNTTOTALINTERLOCUTION, READINTERLOCUTION, DELETEINTERLOCUTION,
 * SYNCREPLYINTERLOCUTION, REPLYINTERLOCUTION, form interlocution/reply); the IM group REST
 * paths under /im/group (list, info, messages, read marks); diaries (QUERYDIARY, DELETEDIARY,
 * form diary/editdiary). A topic is a message with replyto 0; replies name their topic.
 * Each message keeps "readby" {username: utc} for the unread counts.
 */
final class Conversations {
	private static final long DAY = 24 * 3600;
	private static final int TEACHER = 3;
	/** NegotiationUtils.showErrorAlert: a deletion request for this record is pending already. */
	private static final int ALREADY_ASKED = 1120;

	private final StandInServer server;
	private final Store store;

	Conversations(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	void register() {
		server.command("STARTINTERLOCUTION", this::startTopic);
		server.command("SYNCINTERLOCUTION", this::syncTopics);
		server.command("QUERYINTERLOCUTIONV2", this::queryTopics);
		server.command("COUNTUNREADINTERLOCUTION", c -> count(c, true));
		server.command("COUNTTOTALINTERLOCUTION", c -> count(c, false));
		server.command("READINTERLOCUTION", this::readTopic);
		server.command("DELETEINTERLOCUTION", this::deleteMessage);
		server.command("SYNCREPLYINTERLOCUTION", this::syncReplies);
		server.command("REPLYINTERLOCUTION", this::reply);
		server.form("interlocution/reply", this::reply);
		server.route("GET", "im/group/v2", this::groups);
		server.route("GET", "im/group/([^/]+)", this::groupInfo);
		server.route("GET", "im/group/([^/]+)/messagev2", this::groupMessages);
		server.route("DELETE", "im/group/([^/]+)/messagev2", this::deleteGroupMessages);
		server.route("GET", "im/group/([^/]+)/ack/message/list", this::ackList);
		server.route("PUT", "im/group/([^/]+)/ack/message", this::ackMessages);
		server.route("PUT", "im/group/ack/message", c -> needUser(c) != null ? needUser(c) : ok());
		server.route("POST", "v1/interlocution/group/(\\d+)", this::talkGroup);
		server.route("POST", "app/webapptodeletedlist/add", this::deletionRequest);
		server.command("QUERYDIARY", this::queryDiary);
		server.command("DELETEDIARY", this::deleteDiary);
		server.form("diary/editdiary", this::editDiary);
	}

	private static JSONObject time(long utc) {
		return Store.obj("utc", utc);
	}

	private static long utc(JSONObject o, String key) {
		JSONObject t = o == null ? null : o.optJSONObject(key);
		return t == null ? 0 : t.optLong("utc");
	}

	private boolean mayRead(Call c, int babyid) {
		JSONObject baby = store.children.get(babyid);
		return baby != null && Store.guardianEntry(baby, c.username()) != null;
	}

	private List<JSONObject> repliesOf(int topicId) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject m : store.topics.values()) {
			if (m.optInt("replyto") == topicId) {
				result.add(m);
			}
		}
		return result;
	}

	private long readAt(JSONObject topic, String username) {
		JSONObject readby = topic.optJSONObject("readby");
		return readby == null ? 0 : readby.optLong(username.toLowerCase(), 0);
	}

	/** Replies (and the topic itself) by others, newer than this user's last reading. */
	private int unread(JSONObject topic, String username, int userid) {
		long read = readAt(topic, username);
		int n = topic.optInt("user") != userid && utc(topic, "created") > read ? 1 : 0;
		for (JSONObject r : repliesOf(topic.optInt("id"))) {
			if (!r.optBoolean("deleted") && r.optInt("user") != userid && utc(r, "created") > read) {
				n++;
			}
		}
		return n;
	}

	/** A message as the app reads it (author logo, relation and identity from the store). */
	private JSONObject messageJson(Call c, JSONObject m) throws JSONException {
		JSONObject o = new JSONObject(m.toString());
		o.remove("readby");
		// a reply stores the id it quotes; the app reads the quoted reply itself
		JSONObject quoted = m.has("quote") ? store.topics.get(m.optInt("quote")) : null;
		o.remove("quote");
		if (quoted != null) {
			o.put("quote", messageJson(c, quoted));
		}
		JSONObject author = store.accountById(m.optInt("user"));
		if (author != null) {
			o.put("userlogo", author.optString("logo"));
			o.put("identity", author.optInt("identity", 1));
			JSONObject baby = store.children.get(m.optInt("babyid"));
			JSONObject g = baby == null ? null : Store.guardianEntry(baby, author.optString("username"));
			if (g != null) {
				o.put("releation", g.optString("releation"));
			}
		}
		if (m.optInt("replyto") == 0) {
			int unread = unread(m, c.username(), c.userId());
			o.put("unread", unread).put("unread_count", unread).put("read", unread == 0);
		}
		return o;
	}

	private JSONObject newMessage(Call c, int babyid, int replyto, JSONObject p) throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		int id = store.newId();
		JSONObject m = Store.obj("id", id, "replyto", replyto, "babyid", babyid, "user", c.userId(),
				"subject", p.optString("subject", ""), "mime", p.optString("mime", "text/plain"), "content", p.optString("content", ""),
				"created", time(now), "modified", time(now), "deleted", false, "communityid", store.children.get(babyid).optInt("communityid"),
				"readby", Store.obj(c.username().toLowerCase(), now));
		if (p.has("quote")) {
			m.put("quote", p.opt("quote"));
		}
		String uuid = c.header("eventuuid");
		if (uuid != null) {
			m.put("uuid", uuid);
		}
		store.topics.put(id, m);
		return m;
	}

	private JSONObject byUuid(Call c) {
		String uuid = c.header("eventuuid");
		for (JSONObject m : store.topics.values()) {
			if (uuid != null && uuid.equals(m.optString("uuid"))) {
				return m;
			}
		}
		return null;
	}

	/** STARTINTERLOCUTION {babyid,subject,mime,content}: the new topic (id, modified, message). */
	private Object startTopic(Call c) throws JSONException {
		int babyid = c.params.optInt("babyid");
		if (!mayRead(c, babyid)) {
			return code(Children.NOT_GUARDIAN);
		}
		JSONObject m = byUuid(c);
		if (m == null) {
			m = newMessage(c, babyid, 0, c.params);
		}
		return ok().put("id", m.optInt("id")).put("modified", m.get("modified")).put("message", messageJson(c, m));
	}

	private List<JSONObject> visibleTopics(Call c, int babyid) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject m : store.topics.values()) {
			if (m.optInt("replyto") == 0 && (babyid == 0 || m.optInt("babyid") == babyid) && mayRead(c, m.optInt("babyid"))) {
				result.add(m);
			}
		}
		result.sort((a, b) -> Long.compare(utc(b, "modified"), utc(a, "modified")));
		return result;
	}

	/**
	 * SYNCINTERLOCUTION {babyid?,count,timetag?,unread?,order}: count > 0 gives topics changed after
	 * the time tag (newest first), count < 0 the |count| topics older than it; deleted ids apart.
	 */
	private Object syncTopics(Call c) throws JSONException {
		int babyid = c.params.optInt("babyid", 0);
		if (babyid != 0 && !mayRead(c, babyid)) {
			return code(Children.NOT_GUARDIAN);
		}
		int count = c.params.optInt("count", 20);
		long tag = utc(c.params, "timetag");
		boolean unreadOnly = c.params.optInt("unread") == 1;
		JSONArray messages = new JSONArray();
		JSONArray deleted = new JSONArray();
		long latest = tag;
		for (JSONObject m : visibleTopics(c, babyid)) {
			long modified = utc(m, "modified");
			boolean inRange = count >= 0 ? tag == 0 || modified > tag : tag == 0 || modified < tag;
			if (!inRange || messages.length() + deleted.length() >= Math.abs(count) && count != 0) {
				continue;
			}
			if (m.optBoolean("deleted")) {
				if (tag != 0) {
					deleted.put(m.optInt("id"));
				}
				continue;
			}
			if (unreadOnly && unread(m, c.username(), c.userId()) == 0) {
				continue;
			}
			messages.put(messageJson(c, m));
			latest = Math.max(latest, modified);
		}
		return ok().put("message", messages).put("deleted", deleted).put("timetag", time(latest));
	}

	/** QUERYINTERLOCUTIONV2 {ids[]}: those topics (or the topics of those replies). */
	private Object queryTopics(Call c) throws JSONException {
		JSONArray ids = c.params.optJSONArray("ids");
		JSONArray messages = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject m = store.topics.get(ids.optInt(i));
			if (m != null && mayRead(c, m.optInt("babyid"))) {
				JSONObject o = messageJson(c, m);
				if (m.optInt("replyto") == 0) {
					o.remove("replyto"); // a topic has no replyto here: the app takes the key to mean "a reply" (OnlineFragment)
				}
				messages.put(o);
			}
		}
		return ok().put("message", messages);
	}

	/** COUNTUNREADINTERLOCUTION / COUNTTOTALINTERLOCUTION {type,subtype}: count and babies[{babyid,count}]. */
	private Object count(Call c, boolean unreadOnly) throws JSONException {
		JSONArray babies = new JSONArray();
		int total = 0;
		for (JSONObject b : store.childrenOf(c.username())) {
			int n = 0;
			for (JSONObject m : visibleTopics(c, b.optInt("babyid"))) {
				if (!m.optBoolean("deleted")) {
					n += unreadOnly ? (unread(m, c.username(), c.userId()) > 0 ? 1 : 0) : 1;
				}
			}
			babies.put(Store.obj("babyid", b.optInt("babyid"), "count", n));
			total += n;
		}
		return ok().put("type", c.params.optInt("type")).put("subtype", c.params.optInt("subtype")).put("count", total).put("babies", babies);
	}

	/** READINTERLOCUTION {id}: the topic counts as read by this user from now on. */
	private Object readTopic(Call c) throws JSONException {
		JSONObject m = store.topics.get(c.params.optInt("id"));
		if (m == null || !mayRead(c, m.optInt("babyid"))) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		JSONObject topic = m.optInt("replyto") == 0 ? m : store.topics.get(m.optInt("replyto"));
		if (topic.optJSONObject("readby") == null) {
			topic.put("readby", new JSONObject());
		}
		topic.getJSONObject("readby").put(c.username().toLowerCase(), System.currentTimeMillis() / 1000);
		return ok().put("id", topic.optInt("id"));
	}

	/** DELETEINTERLOCUTION {id}: the author's own topic or reply. */
	private Object deleteMessage(Call c) throws JSONException {
		JSONObject m = store.topics.get(c.params.optInt("id"));
		if (m == null || m.optBoolean("deleted")) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		if (m.optInt("user") != c.userId()) {
			return code(Children.NOT_GUARDIAN);
		}
		long now = System.currentTimeMillis() / 1000;
		m.put("deleted", true).put("modified", time(now));
		JSONObject topic = store.topics.get(m.optInt("replyto"));
		if (topic != null) {
			topic.put("modified", time(now));
		}
		return ok().put("id", m.optInt("id"));
	}

	/** SYNCREPLYINTERLOCUTION {replyto,baseid?,count,timetag?,exludedeleted}: replies, oldest first. */
	private Object syncReplies(Call c) throws JSONException {
		JSONObject topic = store.topics.get(c.params.optInt("replyto"));
		if (topic == null || !mayRead(c, topic.optInt("babyid"))) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		long tag = utc(c.params, "timetag");
		int baseid = c.params.optInt("baseid", 0);
		int count = c.params.optInt("count", 0);
		boolean excludeDeleted = c.params.optBoolean("exludedeleted", false) || c.params.optInt("exludedeleted", 0) == 1;
		List<JSONObject> replies = repliesOf(topic.optInt("id"));
		replies.sort((a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
		List<JSONObject> picked = new ArrayList<JSONObject>();
		for (JSONObject r : replies) {
			boolean older = count < 0;
			if (baseid != 0 && (older ? r.optInt("id") >= baseid : r.optInt("id") <= baseid)
					|| tag != 0 && utc(r, "modified") <= tag || excludeDeleted && r.optBoolean("deleted")) {
				continue;
			}
			picked.add(r);
		}
		if (count < 0 && picked.size() > -count) {
			picked = picked.subList(picked.size() + count, picked.size());
		} else if (count > 0 && picked.size() > count) {
			picked = picked.subList(0, count);
		}
		JSONArray messages = new JSONArray();
		long latest = tag;
		for (JSONObject r : picked) {
			messages.put(messageJson(c, r));
			latest = Math.max(latest, utc(r, "modified"));
		}
		long read = readAt(topic, c.username());
		int unreadCount = 0;
		int unreadId = 0;
		for (JSONObject r : replies) {
			if (!r.optBoolean("deleted") && r.optInt("user") != c.userId() && utc(r, "created") > read) {
				unreadCount++;
				unreadId = unreadId == 0 ? r.optInt("id") : unreadId;
			}
		}
		return ok().put("replyto", topic.optInt("id")).put("message", messages).put("timetag", time(Math.max(latest, utc(topic, "modified"))))
				.put("unread_info", Store.obj("unread_count", unreadCount, "unread_msgid", unreadId));
	}

	/** REPLYINTERLOCUTION {replyto,mime,content} or form interlocution/reply (replyto, mime, content, quote, file "filename"). */
	private Object reply(Call c) throws JSONException {
		if (c.command == null) {
			c.command = "REPLYINTERLOCUTION";
		}
		JSONObject p = c.fields.isEmpty() ? c.params : new JSONObject();
		for (Map.Entry<String, String> f : c.fields.entrySet()) {
			p.put(f.getKey(), f.getValue());
		}
		JSONObject topic = store.topics.get(p.optInt("replyto"));
		if (topic == null || topic.optBoolean("deleted") || !mayRead(c, topic.optInt("babyid"))) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		JSONObject m = byUuid(c);
		if (m == null) {
			Call.Upload file = c.files.get("filename");
			if (file != null) {
				p.put("content", store.storeUpload("interlocution/" + topic.optInt("id"), file));
			}
			m = newMessage(c, topic.optInt("babyid"), topic.optInt("id"), p);
			topic.put("modified", m.get("modified"));
			if (topic.optJSONObject("readby") == null) {
				topic.put("readby", new JSONObject());
			}
			topic.getJSONObject("readby").put(c.username().toLowerCase(), utc(m, "created"));
		}
		JSONObject o = messageJson(c, m);
		o.put("code", 0);
		if (c.files.containsKey("filename")) {
			o.put("photo", m.optString("content"));
		}
		return o;
	}

	static boolean member(Call c, JSONObject group) {
		return member(c.username(), group);
	}

	static boolean member(String username, JSONObject group) {
		JSONArray members = group.optJSONArray("members");
		for (int i = 0; members != null && i < members.length(); i++) {
			if (members.optString(i).equalsIgnoreCase(username)) {
				return true;
			}
		}
		return false;
	}

	/** The group's members who are teachers (identity 3), as GroupChatDataExtra reads them: user, account, nickname, logo. */
	static JSONArray teachers(Store store, JSONObject group) {
		JSONArray out = new JSONArray();
		JSONArray members = group.optJSONArray("members");
		for (int i = 0; members != null && i < members.length(); i++) {
			JSONObject a = store.account(members.optString(i));
			if (a != null && a.optInt("identity", 1) == TEACHER) {
				out.put(Store.obj("user", a.optInt("userid"), "account", a.optString("username"),
						"nickname", (a.optString("firstname") + " " + a.optString("lastname")).trim(), "logo", a.optString("logo")));
			}
		}
		return out;
	}

	/** These children, each with its guardians who are members of the group: baby, name, photo, guardians[{user, rule, logo}]. */
	static JSONArray children(Store store, JSONObject group, List<JSONObject> babies) {
		JSONArray out = new JSONArray();
		for (JSONObject b : babies) {
			JSONArray guardians = new JSONArray();
			for (JSONObject g : Store.list(b, "guardians")) {
				JSONObject a = store.account(g.optString("username"));
				if (a != null && member(a.optString("username"), group)) {
					guardians.put(Store.obj("user", a.optInt("userid"), "rule", g.optString("releation"), "logo", a.optString("logo")));
				}
			}
			out.put(Store.obj("baby", b.optInt("babyid"), "name", b.optString("name"), "photo", b.optString("photo"), "guardians", guardians));
		}
		return out;
	}

	/** The children a group's basicinfo names: its department's (type 1), its child's (talk groups, types 3 and 4), else its kindergarten's. */
	private List<JSONObject> groupChildren(JSONObject basic) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		int type = basic.optInt("type");
		for (JSONObject b : store.children.values()) {
			if (type == 3 || type == 4 ? b.optInt("babyid") == basic.optInt("id")
					: b.optInt("communityid") == basic.optInt("communityid") && (type != 1 || b.optInt("departmentid") == basic.optInt("id"))) {
				out.add(b);
			}
		}
		return out;
	}

	/** The group as the app reads it: its basicinfo (or its vehicle's data) carries the roster (teachers, children with guardians) built from the store. */
	private JSONObject groupJson(JSONObject g) throws JSONException {
		JSONObject o = new JSONObject(g.toString());
		o.remove("messages");
		JSONObject basic = o.optJSONObject("extra") == null ? null : o.getJSONObject("extra").optJSONObject("basicinfo");
		if (basic != null) {
			basic.put("teachers", teachers(store, g)).put("children", children(store, g, groupChildren(basic)));
		}
		if (o.optJSONObject("extra") != null && o.getJSONObject("extra").optJSONObject("vehicle") != null) {
			o.getJSONObject("extra").getJSONObject("vehicle").put("data", Vehicles.data(store, g));
		}
		return o;
	}

	/** Per message, who it reaches and whether each has read it (ChatData: ackmsgs[{receiver, if_ack}]): the members but the sender. */
	private JSONArray acks(JSONObject g, JSONObject m) {
		JSONArray acks = new JSONArray();
		JSONArray members = g.optJSONArray("members");
		for (int i = 0; members != null && i < members.length(); i++) {
			JSONObject a = store.account(members.optString(i));
			if (a != null && a.optInt("userid") != m.optInt("sender")) {
				acks.put(Store.obj("receiver", a.optInt("userid"), "if_ack", ackedBy(m, a.optInt("userid"))));
			}
		}
		return acks;
	}

	/**
	 * POST v1/interlocution/group/{entityid}/?entityid&cid&type: a child's talk group, type 3 with its
	 * teachers (tag community.personal.group.chat) or 4 among its guardians (personal.group.chat),
	 * made on first asking; {group}.
	 */
	private Object talkGroup(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		int babyid = Integer.parseInt(c.query.get("$1"));
		int type = c.intArg("type", 0);
		JSONObject baby = store.children.get(babyid);
		if (baby == null || Store.guardianEntry(baby, c.username()) == null || type != 3 && type != 4) {
			return code(Children.NOT_GUARDIAN);
		}
		String tag = type == 3 ? "community.personal.group.chat" : "personal.group.chat";
		for (JSONObject g : store.groups.values()) {
			JSONObject basic = g.optJSONObject("extra") == null ? null : g.getJSONObject("extra").optJSONObject("basicinfo");
			if (tag.equals(g.optString("tag")) && basic != null && basic.optInt("id") == babyid && basic.optInt("isopen") == 1) {
				return ok().put("group", groupJson(g));
			}
		}
		JSONArray members = new JSONArray();
		for (JSONObject g : Store.list(baby, "guardians")) {
			members.put(g.optString("username"));
		}
		JSONObject community = store.communities.get(baby.optInt("communityid"));
		for (int i = 0; type == 3 && community != null && community.optJSONArray("teachers") != null && i < community.getJSONArray("teachers").length(); i++) {
			members.put(community.getJSONArray("teachers").optString(i));
		}
		int id = store.newId();
		JSONObject g = Store.obj("groupid", String.format("%024x", id), "tag", tag, "name", baby.optString("name"), "members", members,
				"extra", Store.obj("basicinfo", Store.obj("id", babyid, "communityid", baby.optInt("communityid"),
						"communityinfo", Store.obj("id", baby.optInt("communityid")), "type", type, "isopen", 1)),
				"messages", new JSONArray());
		store.groups.put(id, g);
		return ok().put("group", groupJson(g));
	}

	/** POST app/webapptodeletedlist/add/ {record[{recordid, type, babyid, communityid?, content?}]}: kept as asked; 1120 when one is asked already. */
	private Object deletionRequest(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONArray records = c.body == null ? null : c.body.optJSONArray("record");
		if (records == null || records.length() == 0) {
			return code(StandInServer.CODE_BAD_PARAMETERS);
		}
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.getJSONObject(i);
			for (JSONObject asked : store.deletionRequests) {
				if (asked.optInt("type") == r.optInt("type") && asked.optString("recordid").equals(r.optString("recordid"))) {
					return code(ALREADY_ASKED);
				}
			}
		}
		for (int i = 0; i < records.length(); i++) {
			store.deletionRequests.add(new JSONObject(records.getJSONObject(i).toString()).put("username", c.username())
					.put("time", time(System.currentTimeMillis() / 1000)));
		}
		return ok();
	}

	private JSONObject groupById(Call c, String id) {
		for (JSONObject g : store.groups.values()) {
			if (g.optString("groupid").equals(id) && member(c, g)) {
				return g;
			}
		}
		return null;
	}

	/** GET im/group/v2?owner&tag&status: the user's groups. */
	private Object groups(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		String tag = c.query.get("tag");
		JSONArray groups = new JSONArray();
		for (JSONObject g : store.groups.values()) {
			if (member(c, g) && (tag == null || tag.equalsIgnoreCase(g.optString("tag")))) {
				groups.put(groupJson(g));
			}
		}
		return ok().put("groups", groups);
	}

	/** GET im/group/{id}/: one group. */
	private Object groupInfo(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject g = groupById(c, c.query.get("$1"));
		return g == null ? StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND)) : ok().put("group", groupJson(g));
	}

	/** GET im/group/{id}/messagev2/?after&before&maxcount...: the group's messages in that window. */
	private Object groupMessages(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject g = groupById(c, c.query.get("$1"));
		if (g == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		double after = Double.parseDouble(c.query.getOrDefault("after", "0"));
		double before = Double.parseDouble(c.query.getOrDefault("before", String.valueOf(Double.MAX_VALUE)));
		int max = c.intArg("maxcount", 50);
		boolean excludeDeleted = c.intArg("excludedel", 0) == 1;
		JSONArray messages = new JSONArray();
		int unread = 0;
		String firstUnread = null;
		for (JSONObject m : Store.list(g, "messages")) {
			double t = m.optDouble("msgtime", 0);
			boolean deleted = m.optInt("deleted") != 0;
			if (!deleted && m.optInt("sender") != c.userId() && !ackedBy(m, c.userId())) {
				unread++;
				firstUnread = firstUnread == null ? m.optString("messageid") : firstUnread;
			}
			if (t > after && t < before && messages.length() < max && !(excludeDeleted && deleted)) {
				JSONObject o = new JSONObject(m.toString());
				o.remove("acks");
				o.put("if_ack", ackedBy(m, c.userId()) ? 1 : 0).put("ackmsgs", acks(g, m));
				messages.put(o);
			}
		}
		JSONObject info = Store.obj("unreadcount", unread);
		if (firstUnread != null) {
			info.put("unreadmsgid", firstUnread);
		}
		return ok().put("message", messages).put("unread_info", info);
	}

	private static boolean ackedBy(JSONObject m, int userid) {
		JSONArray acks = m.optJSONArray("acks");
		for (int i = 0; acks != null && i < acks.length(); i++) {
			if (acks.optInt(i) == userid) {
				return true;
			}
		}
		return false;
	}

	/** DELETE im/group/{id}/messagev2/?ids&group: the sender's own messages are marked deleted (code 1101 for others'). */
	private Object deleteGroupMessages(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject g = groupById(c, c.query.get("$1"));
		if (g == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		List<JSONObject> picked = new ArrayList<JSONObject>();
		for (String id : c.query.getOrDefault("ids", "").split(",")) {
			for (JSONObject m : Store.list(g, "messages")) {
				if (!id.isEmpty() && id.equals(m.optString("messageid"))) {
					if (m.optInt("sender") != c.userId()) {
						return StandInServer.Reply.json(400, code(1101));
					}
					picked.add(m);
				}
			}
		}
		if (picked.isEmpty()) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		for (JSONObject m : picked) {
			m.put("deleted", 1);
		}
		return ok();
	}

	/** GET im/group/{id}/ack/message/list/?after&before: the window's messages, each with who has read it (IMGroupMessage reads a bare array). */
	private Object ackList(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject g = groupById(c, c.query.get("$1"));
		if (g == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		double after = Double.parseDouble(c.query.getOrDefault("after", "0"));
		double before = Double.parseDouble(c.query.getOrDefault("before", String.valueOf(Double.MAX_VALUE)));
		JSONArray messages = new JSONArray();
		for (JSONObject m : Store.list(g, "messages")) {
			double t = m.optDouble("msgtime", 0);
			if (t > after && t < before) {
				messages.put(Store.obj("messageid", m.optString("messageid"), "msgtime", t, "ackmsgs", acks(g, m)));
			}
		}
		return messages;
	}

	/** PUT im/group/{id}/ack/message/ {msgids}: this user has read those messages. */
	private Object ackMessages(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject g = groupById(c, c.query.get("$1"));
		if (g == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		JSONArray ids = (c.body != null ? c.body : c.params).optJSONArray("msgids");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			for (JSONObject m : Store.list(g, "messages")) {
				if (ids.optString(i).equals(m.optString("messageid")) && !ackedBy(m, c.userId())) {
					if (m.optJSONArray("acks") == null) {
						m.put("acks", new JSONArray());
					}
					m.getJSONArray("acks").put(c.userId());
				}
			}
		}
		return ok();
	}

	private JSONObject diaryJson(JSONObject d) throws JSONException {
		JSONObject o = new JSONObject(d.toString());
		o.remove("deleted");
		o.remove("username");
		return o;
	}

	/** QUERYDIARY {range{date,days},timetag?,excludedeleted?}: the user's diaries in the range. */
	private Object queryDiary(Call c) throws JSONException {
		JSONObject range = c.params.optJSONObject("range");
		long date = range != null && range.has("date") ? utc(range, "date") : System.currentTimeMillis() / 1000;
		int days = range != null ? range.optInt("days", -7) : -7;
		long from = days < 0 ? date + days * DAY : date;
		long to = days < 0 ? date : date + days * DAY;
		long tag = utc(c.params, "timetag");
		JSONArray diaries = new JSONArray();
		JSONArray deleted = new JSONArray();
		long latest = tag;
		for (JSONObject d : store.diaries.values()) {
			long t = utc(d, "time");
			if (!d.optString("username").equalsIgnoreCase(c.username()) || t < from || t >= to || tag != 0 && utc(d, "modifytime") <= tag) {
				continue;
			}
			latest = Math.max(latest, utc(d, "modifytime"));
			if (d.optBoolean("deleted")) {
				if (c.params.optInt("excludedeleted") != 1) {
					deleted.put(d.optInt("diaryid"));
				}
			} else {
				diaries.put(diaryJson(d));
			}
		}
		return ok().put("diaries", diaries).put("deleted", deleted).put("notshared", new JSONArray())
				.put("timetag", time(Math.max(latest, System.currentTimeMillis() / 1000)));
	}

	/** DELETEDIARY {diaryid}. */
	private Object deleteDiary(Call c) throws JSONException {
		JSONObject d = store.diaries.get(c.params.optInt("diaryid"));
		if (d == null || d.optBoolean("deleted") || !d.optString("username").equalsIgnoreCase(c.username())) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		d.put("deleted", true).put("modifytime", time(System.currentTimeMillis() / 1000));
		return ok().put("diaryid", d.optInt("diaryid"));
	}

	/**
	 * Form diary/editdiary: time, content, shared, diaryid (edit), deletephoto "a;b", sizeinfo,
	 * address, longitude, latitude, photo files; reply diaryid, modifytime, files (photo addresses).
	 */
	private Object editDiary(Call c) throws JSONException {
		c.command = "EDITDIARY";
		int id = c.intArg("diaryid", 0);
		JSONObject d;
		if (id > 0) {
			d = store.diaries.get(id);
			if (d == null || d.optBoolean("deleted") || !d.optString("username").equalsIgnoreCase(c.username())) {
				return code(StandInServer.CODE_NOT_FOUND);
			}
		} else {
			id = store.newId();
			d = Store.obj("diaryid", id, "username", c.username(), "userid", c.userId(), "files", Store.obj("photo", new JSONArray()));
			store.diaries.put(id, d);
		}
		JSONObject t = Call.parseObject(c.fields.get("time"));
		if (t != null) {
			d.put("time", t);
		} else if (!d.has("time")) {
			d.put("time", time(System.currentTimeMillis() / 1000));
		}
		for (String key : new String[] {"content", "sizeinfo", "address"}) {
			if (c.fields.containsKey(key)) {
				d.put(key, c.fields.get(key));
			}
		}
		if (c.fields.containsKey("shared")) {
			d.put("shared", c.intArg("shared", 0));
		}
		for (String key : new String[] {"longitude", "latitude"}) {
			if (c.fields.containsKey(key)) {
				d.put(key, Double.parseDouble(c.fields.get(key)));
			}
		}
		JSONArray photos = d.getJSONObject("files").getJSONArray("photo");
		JSONArray kept = new JSONArray();
		String removed = ";" + c.fields.getOrDefault("deletephoto", "") + ";";
		for (int i = 0; i < photos.length(); i++) {
			String photo = photos.optString(i);
			String name = photo.substring(photo.lastIndexOf('/') + 1);
			if (!removed.contains(";" + photo + ";") && !removed.contains(";" + name + ";")) {
				kept.put(photo);
			}
		}
		for (Call.Upload upload : c.files.values()) {
			kept.put(store.storeUpload("diary/" + id, upload));
		}
		d.getJSONObject("files").put("photo", kept);
		d.put("modifytime", time(Math.max(System.currentTimeMillis() / 1000, utc(d, "modifytime") + 1)));
		return ok().put("diaryid", id).put("modifytime", d.get("modifytime")).put("files", kept);
	}
}
