// Stand-in for the vendor's service, which can't be had: the children's events (timeline) and their comments.
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.velvivex.standin.StandInServer.code;
import static com.velvivex.standin.StandInServer.ok;

/**
 * Forms event/add, event/edit, event/delete; VOLUMEADDBABYEVENT; QUERYBABYEVENTV2,
 * QUERYBABYEVENT (by day and type, by event id, by range), QUERYLATESTBABYEVENT,
 * QUERYBABYEVENTWITHKEY; ADDCOMMENT, QUERYCOMMENT, DELETECOMMENT. Times are {"utc": seconds}.
 * Deleted events stay in the store with "deleted" set, so a time-tag query can report them.
 */
final class Events {
	static final int EDIT_CONFLICT = 1070;
	static final int EVENT_GONE = 1071;
	private static final long DAY = 24 * 3600;
	/** Arrival, leave and school-bus ride: what PickupMinder.getFilterTypesByBabyId lets a minder see. */
	private static final List<Integer> MINDER_TYPES = List.of(0, 1, 49);
	private static final Pattern PATH_STEP = Pattern.compile("\\.([A-Za-z0-9_]+)(?:\\[(\\d+)\\])?");

	private final StandInServer server;
	private final Store store;

	Events(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	void register() {
		server.form("event/add", this::addEvent);
		server.form("event/edit", this::editEvent);
		server.form("event/delete", this::deleteEvent);
		server.command("VOLUMEADDBABYEVENT", this::volumeAdd);
		server.command("QUERYBABYEVENTV2", this::queryV2);
		server.command("QUERYBABYEVENT", this::query);
		server.command("QUERYLATESTBABYEVENT", this::queryLatest);
		server.command("QUERYBABYEVENTWITHKEY", this::queryWithKey);
		server.route("GET", "v1/baby/(\\d+)/stat/event/calendar", this::eventCalendar);
		server.route("GET", "v1/baby/(\\d+)/calendar", this::dailyPlans);
		server.route("GET", "v1/baby/(\\d+)/medicinehistory", this::medicineHistory);
		server.route("GET", "v1/event/stat/todayreport", this::todayReport);
		server.route("GET", "v1/event/(\\d+)/stat/charge/pdf", this::chargePdf);
		server.route("GET", "app/evolution/inspection/stateexist", this::evolutionExists);
		server.route("GET", "kidsrun/eventtemplate/(\\d+)", this::communityTemplates);
		server.route("GET", "kidsrun/eventtemplate/([^/]+)", this::template);
		server.command("ADDCOMMENT", this::addComment);
		server.command("QUERYCOMMENT", this::queryComment);
		server.command("DELETECOMMENT", this::deleteComment);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static JSONObject time(long utc) {
		return Store.obj("utc", utc);
	}

	static long utc(JSONObject o, String key) {
		JSONObject t = o == null ? null : o.optJSONObject(key);
		return t == null ? 0 : t.optLong("utc");
	}

	private JSONObject guardedBaby(Call c, int babyid) {
		JSONObject baby = store.children.get(babyid);
		return baby != null && Store.guardianEntry(baby, c.username()) != null ? baby : null;
	}

	/** A pick-up minder named for this child (pickupRelations) may read its arrivals, leaves and bus rides, the types the minder's screen asks for. */
	private boolean minderMay(Call c, int babyid, JSONArray types) {
		if (types == null || types.length() == 0) {
			return false;
		}
		for (int i = 0; i < types.length(); i++) {
			if (!MINDER_TYPES.contains(types.optInt(i, -1))) {
				return false;
			}
		}
		for (JSONObject r : store.pickupRelations) {
			for (JSONObject s : Store.list(r, "settinglist")) {
				if (r.optString("username").equalsIgnoreCase(c.username()) && s.optInt("babyid") == babyid) {
					return true;
				}
			}
		}
		return false;
	}

	/** The event as the app reads it (EventInformation.updateData), with the child and the author. */
	JSONObject eventJson(JSONObject e) throws JSONException {
		JSONObject o = new JSONObject(e.toString());
		o.remove("deleted");
		o.remove("uuid");
		JSONObject baby = store.children.get(e.optInt("babyid"));
		if (baby != null) {
			o.put("baby", Store.obj("babyid", baby.optInt("babyid"), "name", baby.optString("name"),
					"sex", baby.optString("sex"), "photo", baby.optString("photo")));
			o.put("graduated", baby.optInt("graduated"));
		}
		JSONObject author = store.accountById(e.optInt("userid"));
		if (author != null) {
			o.put("username", author.optString("firstname"));
			o.put("userlogo", author.optString("logo"));
			JSONObject g = baby == null ? null : Store.guardianEntry(baby, author.optString("username"));
			o.put("userreleation", g == null ? "" : g.optString("releation"));
		}
		return o;
	}

	/** Puts the stored address of each file part (named by a JSON path such as "$.event.photo[2]") into the object that the path starts from. */
	static void placeUploads(Store store, Call c, JSONObject reply, String folder) throws JSONException {
		for (Map.Entry<String, Call.Upload> part : c.files.entrySet()) {
			String path = store.storeUpload(folder, part.getValue());
			if (part.getKey().startsWith("$")) {
				setPath(reply, part.getKey(), path);
			}
		}
	}

	/** Sets the value at a simple JSON path ($.a.b[2].c); missing objects are created, arrays padded. */
	static void setPath(JSONObject root, String jsonPath, Object value) throws JSONException {
		Matcher m = PATH_STEP.matcher(jsonPath.substring(1));
		List<String[]> steps = new ArrayList<String[]>();
		while (m.find()) {
			steps.add(new String[] {m.group(1), m.group(2)});
		}
		JSONObject current = root;
		for (int i = 0; i < steps.size(); i++) {
			String key = steps.get(i)[0];
			String index = steps.get(i)[1];
			boolean last = i == steps.size() - 1;
			if (index == null) {
				if (last) {
					current.put(key, value);
					return;
				}
				if (current.optJSONObject(key) == null) {
					current.put(key, new JSONObject());
				}
				current = current.getJSONObject(key);
			} else {
				if (current.optJSONArray(key) == null) {
					current.put(key, new JSONArray());
				}
				JSONArray array = current.getJSONArray(key);
				int n = Integer.parseInt(index);
				if (last) {
					array.put(n, value);
					return;
				}
				if (array.optJSONObject(n) == null) {
					array.put(n, new JSONObject());
				}
				current = array.getJSONObject(n);
			}
		}
	}

	/** A new event of this child by the signed-in user. */
	private JSONObject newEvent(Call c, int babyid, JSONObject p, String key) throws JSONException {
		int id = store.newId();
		long t = now();
		JSONObject e = new JSONObject();
		e.put("eventid", id);
		e.put("babyid", babyid);
		e.put("type", p.optInt("type"));
		e.put("time", p.optJSONObject("time") != null ? p.getJSONObject("time") : time(t));
		e.put("event", p.optJSONObject("event") != null ? new JSONObject(p.getJSONObject("event").toString()) : new JSONObject());
		if (key != null) {
			e.getJSONObject("event").put("key", key);
		}
		e.put("createtime", time(t));
		e.put("modifytime", time(t));
		e.put("userid", c.userId());
		// a guardian's own event carries the community of the call (none for a guardian): "community events" are the kindergarten's
		e.put("communityid", c.communityId());
		e.put("tag", p.optInt("tag", 0));
		e.put("shared", sharedTypes(c, babyid).contains(p.optInt("type")));
		e.put("state", 0);
		if (p.has("charge")) {
			e.put("charge", p.get("charge"));
		}
		store.events.put(id, e);
		return e;
	}

	private List<Integer> sharedTypes(Call c, int babyid) throws JSONException {
		List<Integer> types = new ArrayList<Integer>();
		JSONObject s = store.shares.get(c.username().toLowerCase() + ":" + babyid);
		JSONArray array = s == null ? null : s.optJSONArray("events");
		for (int i = 0; array != null && i < array.length(); i++) {
			types.add(array.optInt(i));
		}
		return types;
	}

	private List<Integer> babiesOf(Call c) throws JSONException {
		List<Integer> ids = new ArrayList<Integer>();
		JSONObject wrapped = Call.parseObject("{\"b\":" + c.fields.getOrDefault("babies", "null") + "}");
		JSONArray array = wrapped == null ? null : wrapped.optJSONArray("b");
		for (int i = 0; array != null && i < array.length(); i++) {
			ids.add(array.optInt(i));
		}
		if (ids.isEmpty()) {
			ids.add(c.params.optInt("babyid"));
		}
		return ids;
	}

	/**
	 * Form event/add: parameters {babyid,type,time,tag,event{...}}, babies [ids] for several
	 * children, file parts named by JSON path. An eventuuid seen before returns the stored event.
	 */
	private Object addEvent(Call c) throws JSONException {
		c.command = "ADDBABYEVENT";
		String uuid = c.header("eventuuid");
		if (uuid != null && store.eventUuids.containsKey(uuid)) {
			JSONObject e = store.events.get(Integer.parseInt(store.eventUuids.get(uuid).split(",")[0]));
			if (e != null) {
				return addReply(e);
			}
		}
		List<Integer> babies = babiesOf(c);
		for (int babyid : babies) {
			if (guardedBaby(c, babyid) == null) {
				return code(Children.NOT_GUARDIAN);
			}
		}
		String key = babies.size() > 1 ? Store.newToken() : null;
		List<JSONObject> created = new ArrayList<JSONObject>();
		for (int babyid : babies) {
			created.add(newEvent(c, babyid, c.params, key));
		}
		// the files are stored once and named in every copy
		JSONObject first = created.get(0);
		placeUploads(store, c, first, "event/" + first.optInt("eventid"));
		StringBuilder ids = new StringBuilder();
		for (JSONObject e : created) {
			e.put("event", new JSONObject(first.getJSONObject("event").toString()));
			ids.append(ids.length() > 0 ? "," : "").append(e.optInt("eventid"));
		}
		if (uuid != null) {
			store.eventUuids.put(uuid, ids.toString());
		}
		if (babies.size() == 1) {
			return addReply(first);
		}
		JSONObject reply = addReply(first);
		JSONArray babyIds = new JSONArray();
		JSONArray eventIds = new JSONArray();
		JSONArray tags = new JSONArray();
		for (JSONObject e : created) {
			babyIds.put(e.optInt("babyid"));
			eventIds.put(e.optInt("eventid"));
			tags.put(e.optInt("tag"));
		}
		return reply.put("babyid", babyIds).put("eventid", eventIds).put("eventtag", tags);
	}

	private JSONObject addReply(JSONObject e) throws JSONException {
		JSONObject reply = eventJson(e);
		reply.put("code", 0);
		return reply;
	}

	/** Form event/edit: parameters {babyid,eventid,type,time,shared,tag,event}, modifytime of the edited copy. */
	private Object editEvent(Call c) throws JSONException {
		c.command = "EDITBABYEVENT";
		JSONObject e = store.events.get(c.params.optInt("eventid"));
		if (e == null || e.optBoolean("deleted")) {
			return code(EVENT_GONE);
		}
		if (guardedBaby(c, e.optInt("babyid")) == null) {
			return code(Children.NOT_GUARDIAN);
		}
		JSONObject edited = Call.parseObject(c.fields.get("modifytime"));
		if (edited != null && edited.optLong("utc") != utc(e, "modifytime")) {
			// someone changed it since: the stored copy wins
			return addReply(e).put("code", EDIT_CONFLICT);
		}
		if (c.params.optJSONObject("time") != null) {
			e.put("time", c.params.getJSONObject("time"));
		}
		if (c.params.optJSONObject("event") != null) {
			JSONObject event = new JSONObject(c.params.getJSONObject("event").toString());
			String key = e.getJSONObject("event").optString("key", null);
			if (key != null && !event.has("key")) {
				event.put("key", key);
			}
			e.put("event", event);
		}
		if (c.params.has("tag")) {
			e.put("tag", c.params.optInt("tag"));
		}
		if (c.params.has("charge")) {
			e.put("charge", c.params.get("charge"));
		}
		// modifications within the same second still count as a new version
		e.put("modifytime", time(Math.max(now(), utc(e, "modifytime") + 1)));
		placeUploads(store, c, e, "event/" + e.optInt("eventid"));
		return addReply(e);
	}

	/** Form event/delete: parameters {babyid,key?,events: eventid}; a key removes the whole batch. */
	private Object deleteEvent(Call c) throws JSONException {
		c.command = "DELETEBABYEVENT";
		JSONObject e = store.events.get(c.params.optInt("events"));
		if (e == null || e.optBoolean("deleted")) {
			return code(EVENT_GONE);
		}
		if (guardedBaby(c, e.optInt("babyid")) == null || e.optInt("userid") != c.userId()) {
			return code(Children.NOT_GUARDIAN);
		}
		String key = c.params.optString("key", "");
		JSONArray deleted = new JSONArray();
		for (JSONObject other : store.events.values()) {
			boolean sameBatch = !key.isEmpty() && key.equals(other.getJSONObject("event").optString("key"));
			if (other == e || sameBatch) {
				other.put("deleted", true).put("modifytime", time(now()));
				deleted.put(other.optInt("eventid"));
			}
		}
		return ok().put("babyid", e.optInt("babyid")).put("events", deleted);
	}

	/** VOLUMEADDBABYEVENT {babyid[],type,time,key?,event}: one event per child. */
	private Object volumeAdd(Call c) throws JSONException {
		JSONArray ids = c.params.optJSONArray("babyid");
		if (ids == null || ids.length() == 0) {
			return code(StandInServer.CODE_BAD_PARAMETERS);
		}
		for (int i = 0; i < ids.length(); i++) {
			if (guardedBaby(c, ids.optInt(i)) == null) {
				return code(Children.NOT_GUARDIAN);
			}
		}
		String uuid = c.header("eventuuid");
		if (uuid != null && store.eventUuids.containsKey(uuid)) {
			return ok().put("eventid", new JSONArray("[" + store.eventUuids.get(uuid) + "]"));
		}
		String key = c.params.optString("key", Store.newToken());
		JSONArray eventIds = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			eventIds.put(newEvent(c, ids.optInt(i), c.params, key).optInt("eventid"));
		}
		if (uuid != null) {
			store.eventUuids.put(uuid, eventIds.join(","));
		}
		return ok().put("babyid", ids).put("eventid", eventIds).put("key", key);
	}

	/** Events of a child (deleted ones only when asked), newest first. */
	private List<JSONObject> eventsOf(int babyid, boolean withDeleted) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject e : store.events.values()) {
			if (e.optInt("babyid") == babyid && (withDeleted || !e.optBoolean("deleted"))) {
				result.add(e);
			}
		}
		result.sort((a, b) -> Long.compare(utc(b, "time"), utc(a, "time")));
		return result;
	}

	private static boolean typeMatches(JSONArray types, int type) {
		if (types == null || types.length() == 0) {
			return true;
		}
		for (int i = 0; i < types.length(); i++) {
			if (types.optInt(i) == type) {
				return true;
			}
		}
		return false;
	}

	/** Events in [from, to), of the types, changed after the time tag (if any); deleted ids go to "deleted". */
	private JSONObject select(int babyid, long from, long to, JSONArray types, long timetag, boolean excludeShared) throws JSONException {
		JSONArray events = new JSONArray();
		JSONArray deleted = new JSONArray();
		long latest = timetag;
		for (JSONObject e : eventsOf(babyid, timetag > 0)) {
			long t = utc(e, "time");
			long modified = utc(e, "modifytime");
			if (t < from || t >= to || !typeMatches(types, e.optInt("type")) || timetag > 0 && modified <= timetag
					|| excludeShared && e.optBoolean("shared")) {
				continue;
			}
			latest = Math.max(latest, modified);
			if (e.optBoolean("deleted")) {
				deleted.put(e.optInt("eventid"));
			} else {
				events.put(eventJson(e));
			}
		}
		return ok().put("babyid", babyid).put("events", events).put("deleted", deleted).put("timetag", time(Math.max(latest, now())));
	}

	/** QUERYBABYEVENTV2 {babyid,types?,range{date,days},first?,timetag?}: days < 0 reach back from date. */
	private Object queryV2(Call c) throws JSONException {
		int babyid = c.params.optInt("babyid");
		if (guardedBaby(c, babyid) == null && !minderMay(c, babyid, c.params.optJSONArray("types"))) {
			return code(Children.NOT_GUARDIAN);
		}
		JSONObject range = c.params.optJSONObject("range");
		long date = range != null && range.has("date") ? utc(range, "date") : now();
		int days = range != null ? range.optInt("days", -7) : -7;
		long from = days < 0 ? date + days * DAY : date;
		long to = days < 0 ? date : date + days * DAY;
		JSONObject reply = select(babyid, from, to, c.params.optJSONArray("types"), utc(c.params, "timetag"), false);
		return reply.put("range", Store.obj("date", time(date), "days", days));
	}

	/** QUERYBABYEVENT: {eventid}; {babyid,date,type} (that day); {babyid,range{date1,date2},types|type,timetag?,order?}. */
	private Object query(Call c) throws JSONException {
		if (c.params.has("eventid")) {
			JSONObject e = store.events.get(c.params.optInt("eventid"));
			if (e == null || e.optBoolean("deleted")) {
				return code(EVENT_GONE);
			}
			if (guardedBaby(c, e.optInt("babyid")) == null) {
				return code(Children.NOT_GUARDIAN);
			}
			return ok().put("babyid", e.optInt("babyid")).put("events", new JSONArray().put(eventJson(e)));
		}
		int babyid = c.params.optInt("babyid");
		if (guardedBaby(c, babyid) == null) {
			return code(Children.NOT_GUARDIAN);
		}
		JSONArray types = c.params.optJSONArray("types");
		if (types == null && c.params.has("type")) {
			types = new JSONArray().put(c.params.optInt("type"));
		}
		JSONObject range = c.params.optJSONObject("range");
		long from;
		long to;
		if (range != null) {
			from = utc(range, "date1");
			to = utc(range, "date2") + 1;
		} else {
			from = utc(c.params, "date");
			to = from + DAY;
		}
		JSONObject reply = select(babyid, from, to, types, utc(c.params, "timetag"), c.params.optInt("exludeshared") == 1);
		if ("time".equals(c.params.optString("order"))) {
			JSONArray events = reply.getJSONArray("events");
			JSONArray reversed = new JSONArray();
			for (int i = events.length() - 1; i >= 0; i--) {
				reversed.put(events.get(i));
			}
			reply.put("events", reversed);
		}
		if (range != null) {
			reply.put("range", range);
		}
		return reply;
	}

	/** QUERYLATESTBABYEVENT {babyid,type}: the newest event of that type. */
	private Object queryLatest(Call c) throws JSONException {
		int babyid = c.params.optInt("babyid");
		if (guardedBaby(c, babyid) == null) {
			return code(Children.NOT_GUARDIAN);
		}
		JSONArray events = new JSONArray();
		for (JSONObject e : eventsOf(babyid, false)) {
			if (e.optInt("type") == c.params.optInt("type")) {
				events.put(eventJson(e));
				break;
			}
		}
		return ok().put("babyid", babyid).put("events", events).put("deleted", new JSONArray()).put("timetag", time(now()));
	}

	/** QUERYBABYEVENTWITHKEY {key}: the events of one batch, per child. */
	private Object queryWithKey(Call c) throws JSONException {
		String key = c.params.optString("key");
		JSONArray events = new JSONArray();
		for (JSONObject e : store.events.values()) {
			if (!e.optBoolean("deleted") && key.equals(e.getJSONObject("event").optString("key")) && guardedBaby(c, e.optInt("babyid")) != null) {
				JSONObject o = eventJson(e);
				o.put("babyname", store.children.get(e.optInt("babyid")).optString("name"));
				events.put(o);
			}
		}
		return ok().put("key", key).put("events", events);
	}

	/** The request's timezone header: the device's offset in hours with the sign turned (UTC+8 is -8). */
	static long zoneOffset(Call c) {
		String tz = c.header("timezone");
		return tz != null && tz.trim().matches("-?\\d+") ? -Integer.parseInt(tz.trim()) * 3600L : 0;
	}

	static String day(long utc, long offset) {
		return java.time.Instant.ofEpochSecond(utc + offset).atZone(java.time.ZoneOffset.UTC).toLocalDate().toString();
	}

	/**
	 * GET v1/baby/{id}/stat/event/calendar/?start&end&type: events{"yyyy-MM-dd": count} per day;
	 * type=unread counts the kindergarten's events (not by a guardian) on days the user has not
	 * signed (no PARENTS_DIARY_SIGN, type 40, of theirs that day).
	 */
	private Object eventCalendar(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		int babyid = Integer.parseInt(c.query.get("$1"));
		JSONObject baby = guardedBaby(c, babyid);
		if (baby == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		long start = Long.parseLong(c.query.getOrDefault("start", "0"));
		long end = Long.parseLong(c.query.getOrDefault("end", String.valueOf(now())));
		boolean unread = "unread".equals(c.query.get("type"));
		long offset = zoneOffset(c);
		JSONObject days = new JSONObject();
		List<String> signed = new ArrayList<String>();
		for (JSONObject e : eventsOf(babyid, false)) {
			if (e.optInt("type") == 40 && e.optInt("userid") == c.userId()) {
				signed.add(day(utc(e, "time"), offset));
			}
		}
		for (JSONObject e : eventsOf(babyid, false)) {
			long t = utc(e, "time");
			if (t < start || t > end) {
				continue;
			}
			String key = day(t, offset);
			JSONObject author = store.accountById(e.optInt("userid"));
			boolean byGuardian = author != null && Store.guardianEntry(baby, author.optString("username")) != null;
			if (unread && (byGuardian || signed.contains(key))) {
				continue;
			}
			days.put(key, days.optInt(key, 0) + 1);
		}
		return ok().put("babyid", babyid).put("events", days);
	}

	/** GET v1/baby/{id}/calendar?start&end: the kindergarten's daily plans (community seed "calendars") for the child's class. */
	private Object dailyPlans(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject baby = guardedBaby(c, Integer.parseInt(c.query.get("$1")));
		if (baby == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		long start = Long.parseLong(c.query.getOrDefault("start", "0"));
		long end = Long.parseLong(c.query.getOrDefault("end", String.valueOf(Long.MAX_VALUE / 2)));
		JSONArray calendars = new JSONArray();
		JSONObject community = store.communities.get(baby.optInt("communityid"));
		for (JSONObject plan : Store.list(community, "calendars")) {
			long t = utc(plan, "time");
			int department = plan.optInt("department", 0);
			if (t >= start && t <= end && (department == 0 || department == baby.optInt("departmentid"))) {
				calendars.put(plan);
			}
		}
		return ok().put("community", baby.optInt("communityid")).put("calendars", calendars);
	}

	/** GET v1/baby/{id}/medicinehistory/: history[] = the medicines (explain[]) of the child's medicine authorisations v2 (type 41), oldest first. */
	private Object medicineHistory(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		int babyid = Integer.parseInt(c.query.get("$1"));
		if (guardedBaby(c, babyid) == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		JSONArray history = new JSONArray();
		for (JSONObject e : eventsOf(babyid, false)) {
			JSONArray explain = e.optInt("type") == 41 ? e.optJSONObject("event").optJSONArray("explain") : null;
			for (int i = 0; explain != null && i < explain.length(); i++) {
				history.put(explain.get(i));
			}
		}
		return ok().put("history", history);
	}

	/** GET v1/event/stat/todayreport/?id={eventid}: the daily report (type 48) as a one-page PDF (child, day, text); url = its address. */
	private Object todayReport(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject e = readableEvent(c, c.intArg("id", 0));
		if (e == null || e.optInt("type") != 48) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		String path = "/media/report/" + e.optInt("eventid") + "/" + Store.newToken() + ".pdf";
		store.putFile(path, pdf(store.children.get(e.optInt("babyid")).optString("name"), day(utc(e, "time"), zoneOffset(c)),
				e.optJSONObject("event").optString("content")), "application/pdf");
		return ok().put("url", path);
	}

	/** GET v1/event/{kindergarten}/stat/charge/pdf/?key&subtype&babyid: the child's fees (CHARGE, type 52) of that key as a PDF; {code,url}. */
	private Object chargePdf(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject baby = guardedBaby(c, c.intArg("babyid", 0));
		if (baby == null || baby.optInt("communityid") != Integer.parseInt(c.query.get("$1"))) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		String key = String.valueOf(c.arg("key"));
		List<String> lines = new ArrayList<String>();
		lines.add(baby.optString("name") + " - " + key);
		for (JSONObject e : eventsOf(baby.optInt("babyid"), false)) {
			if (e.optInt("type") == 52 && key.equals(e.optJSONObject("event").optString("key"))) {
				for (JSONObject fee : Store.list(e.optJSONObject("event"), "charges")) {
					lines.add(fee.optString("name") + ": " + fee.optString("money"));
				}
			}
		}
		if (lines.size() == 1) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		String path = "/media/charge/" + baby.optInt("babyid") + "/" + Store.newToken() + ".pdf";
		store.putFile(path, pdf(lines.toArray(new String[0])), "application/pdf");
		return ok().put("url", path);
	}

	/** A one-page PDF showing the lines in Helvetica (characters outside ASCII as '?'). */
	static byte[] pdf(String... lines) {
		StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 800 Td");
		for (String line : lines) {
			text.append(" (").append(line.replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") Tj 0 -16 Td");
		}
		text.append(" ET");
		String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
				"<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
				"<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream"};
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.length()));
			out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = out.length();
		out.append(xref).append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return out.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	/** GET app/evolution/inspection/stateexist/?baby: 200 when the child has a checklist (seed "evolution"), else 404. */
	private Object evolutionExists(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject baby = guardedBaby(c, c.intArg("baby", 0));
		return baby != null && baby.optBoolean("evolution") ? ok().put("baby", baby.optInt("babyid"))
				: StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
	}

	/** GET kidsrun/eventtemplate/{community}/: the kindergarten's form templates (community seed "templates"). */
	private Object communityTemplates(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject community = store.communities.get(Integer.parseInt(c.query.get("$1")));
		if (community == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		return ok().put("templates", community.optJSONArray("templates") != null ? community.getJSONArray("templates") : new JSONArray());
	}

	/**
	 * GET kidsrun/eventtemplate/{templname}/?content=true|false: with content=true the template's
	 * page (seed "content", HTML, for the web view), otherwise its JSON (templname, eventname, body).
	 */
	private Object template(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		for (JSONObject community : store.communities.values()) {
			for (JSONObject t : Store.list(community, "templates")) {
				if (t.optString("templname").equals(c.query.get("$1"))) {
					if ("true".equalsIgnoreCase(c.query.get("content"))) {
						return new StandInServer.Reply(200, t.optString("content").getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html; charset=utf-8");
					}
					JSONObject o = new JSONObject(t.toString());
					o.remove("content");
					return o.put("code", 0);
				}
			}
		}
		return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
	}

	private JSONObject readableEvent(Call c, int eventid) {
		JSONObject e = store.events.get(eventid);
		return e != null && !e.optBoolean("deleted") && guardedBaby(c, e.optInt("babyid")) != null ? e : null;
	}

	/** ADDCOMMENT {eventid,contenttype,content}. */
	private Object addComment(Call c) throws JSONException {
		JSONObject e = readableEvent(c, c.params.optInt("eventid"));
		if (e == null) {
			return code(EVENT_GONE);
		}
		int id = store.newId();
		store.comments.put(id, Store.obj("commentid", id, "eventid", e.optInt("eventid"), "contenttype", c.params.optString("contenttype"),
				"content", c.params.opt("content") == null ? "" : c.params.opt("content"), "userid", c.userId(),
				"username", c.user.optString("firstname"), "userlogo", c.user.optString("logo"), "created", time(now())));
		return commentsOf(e.optInt("eventid")).put("commentid", id);
	}

	private JSONObject commentsOf(int eventid) throws JSONException {
		JSONArray contents = new JSONArray();
		JSONArray likes = new JSONArray(); // contenttype comment/like: the photo viewer's hearts
		for (JSONObject comment : store.comments.values()) {
			if (comment.optInt("eventid") == eventid) {
				("comment/like".equals(comment.optString("contenttype")) ? likes : contents).put(comment);
			}
		}
		return ok().put("eventid", eventid).put("contents", contents).put("likes", likes).put("count", contents.length());
	}

	/** QUERYCOMMENT {eventid}: contents[] of the event. */
	private Object queryComment(Call c) throws JSONException {
		JSONObject e = readableEvent(c, c.params.optInt("eventid"));
		return e == null ? code(EVENT_GONE) : commentsOf(e.optInt("eventid"));
	}

	/** DELETECOMMENT {commentid,contenttype}: only the author's own. */
	private Object deleteComment(Call c) throws JSONException {
		JSONObject comment = store.comments.get(c.params.optInt("commentid"));
		if (comment == null) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		if (comment.optInt("userid") != c.userId()) {
			return code(Children.NOT_GUARDIAN);
		}
		store.comments.remove(comment.optInt("commentid"));
		return commentsOf(comment.optInt("eventid")).put("commentid", comment.optInt("commentid"));
	}
}
