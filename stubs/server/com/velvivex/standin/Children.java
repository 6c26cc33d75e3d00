// Stand-in for the vendor's service, which can't be had: children, guardians, kindergartens and per-child settings.
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.velvivex.standin.StandInServer.code;
import static com.velvivex.standin.StandInServer.needUser;
import static com.velvivex.standin.StandInServer.ok;

/**
 * QUERYBABY, guardians, kindergarten information and permissions, pickup proxies, growth data,
 * option lists, shared event types and push subscriptions.
 */
final class Children {
	static final int NOT_GUARDIAN = 1020;

	private final StandInServer server;
	private final Store store;

	Children(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	void register() {
		server.command("QUERYBABY", this::queryBaby);
		server.form("kidsrun/addbabyfrompost", this::saveBaby);
		server.command("ADDBABY2COMMUNITY", this::addBabyToCommunity);
		server.command("QUERYGUARDIAN", this::queryGuardian);
		server.command("DELETEGUARDIAN", this::deleteGuardian);
		server.command("EDITGUARDIANRELEATION", this::editGuardianRelation);
		server.command("BREAKGUARDIANRELEATION", this::breakGuardianRelation);
		server.command("QUERYDAYCAREINFORMATION", this::queryDaycareInformation);
		server.command("QUERYCOMMUNITYPERMISSION", this::queryCommunityPermission);
		server.route("GET", "v1/kindergarten/info", this::kindergartenInfo);
		server.route("GET", "app/pickupproxy/relation", this::minders);
		server.route("POST", "app/pickupproxy/relation", c -> saveMinder(c, true));
		server.route("PUT", "app/pickupproxy/relation", c -> saveMinder(c, false));
		server.route("DELETE", "app/pickupproxy/relation", this::deleteMinder);
		server.route("GET", "app/pickupproxy/baby", this::proxyBabies);
		server.command("QUERYGROWTHDATA", this::queryGrowthData);
		server.command("ADDGROWTHDATA", this::addGrowthData);
		server.command("DELGROWTHDATA", this::delGrowthData);
		server.command("GUARDIANQUERYOPTION", this::queryOption);
		server.command("GUARDIANADDOPTION", this::addOption);
		server.command("GUARDIANDELOPTION", this::delOption);
		server.command("QUERYSHAREEVENT", c -> guardianOf(c) == null ? code(NOT_GUARDIAN)
				: ok().put("babyid", c.params.optInt("babyid")).put("events", shared(c).getJSONArray("events")));
		server.command("SHAREEVENT", c -> share(c, true));
		server.command("CANCELSHAREEVENT", c -> share(c, false));
		server.command("GETSUBSCRIBEDNOTIFICATIONV2", this::getSubscribed);
		server.command("SUBSCRIBENOTIFICATIONV2", c -> subscribe(c, true));
		server.command("CANCELSUBSCRIBENOTIFICATIONV2", c -> subscribe(c, false));
	}

	/** The child named by parameters.babyid if the signed-in user is its guardian, else null. */
	JSONObject guardianOf(Call c) throws JSONException {
		JSONObject baby = store.children.get(c.params.optInt("babyid"));
		return baby != null && Store.guardianEntry(baby, c.username()) != null ? baby : null;
	}

	/** A child as QUERYBABY lists it for this user. */
	JSONObject babyJson(JSONObject b, String username) throws JSONException {
		JSONObject o = new JSONObject();
		for (String key : new String[] {"babyid", "name", "sex", "born", "expectedborn", "photo", "communityid", "departmentid", "graduated", "address", "link", "permission", "forbidden"}) {
			if (b.has(key)) {
				o.put(key, b.get(key));
			}
		}
		JSONObject community = store.communities.get(b.optInt("communityid"));
		if (community != null) {
			o.put("communityname", community.optString("name"));
			o.put("communitylogo", community.optString("logo"));
			o.put("communitytimezone", community.optString("timezone"));
			for (JSONObject d : Store.list(community, "departments")) {
				if (d.optInt("id") == b.optInt("departmentid")) {
					o.put("departmentname", d.optString("name"));
				}
			}
			JSONArray apps = new JSONArray();
			for (JSONObject app : store.applications) {
				if (app.optInt("communityid") == community.optInt("id")) {
					apps.put(app);
				}
			}
			o.put("applications", apps);
		}
		List<JSONObject> guardians = Store.list(b, "guardians");
		if (!guardians.isEmpty()) {
			o.put("guardian", guardians.get(0).optString("username"));
			o.put("guardianname", guardians.get(0).optString("releation"));
		}
		JSONObject mine = Store.guardianEntry(b, username);
		if (mine != null) {
			o.put("curreleation", mine.optString("releation"));
		}
		// the latest measurement of each kind
		for (JSONObject g : growthOf(b.optInt("babyid"))) {
			o.put("growthdate", g.opt("growthdate"));
			for (String[] kind : new String[][] {{"tall", "talldate"}, {"weight", "weightdate"}, {"headperimeter", "headdate"}}) {
				if (g.optDouble(kind[0], 0) > 0) {
					o.put(kind[0], g.optDouble(kind[0]));
					o.put(kind[1], g.opt("growthdate"));
				}
			}
		}
		return o;
	}

	/** QUERYBABY {babyids?}: the user's children (all, or those named). */
	private Object queryBaby(Call c) throws JSONException {
		JSONArray ids = c.params.optJSONArray("babyids");
		JSONArray babies = new JSONArray();
		for (JSONObject b : store.childrenOf(c.username())) {
			if (ids == null || ids.toString().matches(".*\\b" + b.optInt("babyid") + "\\b.*")) {
				babies.put(babyJson(b, c.username()));
			}
		}
		boolean proxy = false;
		for (JSONObject r : store.pickupRelations) {
			proxy |= r.optString("username").equalsIgnoreCase(c.username());
		}
		return ok().put("babies", babies).put("pickupproxy", proxy ? 1 : 0);
	}

	/**
	 * Form kidsrun/addbabyfrompost/: babyid (edit) or none (add), name, sex, born and
	 * expectedborn ({"utc"} of local midnight; stored as the {y,m,d} QUERYBABY gives, using the
	 * request's timezone header), file photo. The user becomes the new child's guardian.
	 */
	private Object saveBaby(Call c) throws JSONException {
		c.command = "ADDBABY";
		int id = c.intArg("babyid", 0);
		JSONObject baby;
		if (id > 0) {
			baby = store.children.get(id);
			if (baby == null || Store.guardianEntry(baby, c.username()) == null) {
				return code(NOT_GUARDIAN);
			}
			c.command = "EDITBABY";
		} else {
			if (c.arg("name") == null || c.arg("name").trim().isEmpty()) {
				return code(StandInServer.CODE_BAD_PARAMETERS);
			}
			id = store.newId();
			baby = Store.obj("babyid", id, "sex", "girl", "communityid", 0, "graduated", 0, "photo", "",
					"guardians", new JSONArray().put(Store.obj("username", c.username(), "releation", c.fields.getOrDefault("releation", ""))));
			store.children.put(id, baby);
		}
		for (String key : new String[] {"name", "sex"}) {
			if (c.fields.containsKey(key)) {
				baby.put(key, c.fields.get(key));
			}
		}
		int tz = c.header("timezone") != null && c.header("timezone").trim().matches("-?\\d+") ? Integer.parseInt(c.header("timezone").trim()) : 0;
		for (String key : new String[] {"born", "expectedborn"}) {
			JSONObject t = Call.parseObject(c.fields.get(key));
			if (t != null && t.has("utc")) {
				// the header holds the zone's offset in hours with the sign turned (UTC+8 -> -8)
				java.time.LocalDate day = java.time.Instant.ofEpochSecond(t.optLong("utc") - tz * 3600L).atZone(java.time.ZoneOffset.UTC).toLocalDate();
				baby.put(key, Store.obj("y", day.getYear(), "m", day.getMonthValue(), "d", day.getDayOfMonth()));
			}
		}
		Call.Upload photo = c.files.get("photo");
		if (photo != null) {
			baby.put("photo", store.storeUpload("baby/" + id, photo));
		}
		return ok().put("babyid", id).put("photo", baby.optString("photo"));
	}

	/** ADDBABY2COMMUNITY {babyids[],communityid}: the children join the kindergarten. */
	private Object addBabyToCommunity(Call c) throws JSONException {
		int community = c.params.optInt("communityid");
		JSONArray ids = c.params.optJSONArray("babyids");
		if (!store.communities.containsKey(community) || ids == null) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		for (int i = 0; i < ids.length(); i++) {
			JSONObject baby = store.children.get(ids.optInt(i));
			if (baby == null || Store.guardianEntry(baby, c.username()) == null) {
				return code(NOT_GUARDIAN);
			}
		}
		for (int i = 0; i < ids.length(); i++) {
			store.children.get(ids.optInt(i)).put("communityid", community);
		}
		return ok().put("communityid", community).put("babyids", ids);
	}

	/** QUERYGUARDIAN: the other guardians of the user's children. */
	private Object queryGuardian(Call c) throws JSONException {
		Map<String, JSONObject> found = new LinkedHashMap<String, JSONObject>();
		for (JSONObject b : store.childrenOf(c.username())) {
			for (JSONObject g : Store.list(b, "guardians")) {
				String name = g.optString("username");
				if (name.equalsIgnoreCase(c.username())) {
					continue;
				}
				JSONObject entry = found.computeIfAbsent(name.toLowerCase(), k -> Store.obj(
						"username", name, "releation", g.optString("releation"), "babies", new JSONArray()));
				entry.getJSONArray("babies").put(b.optInt("babyid"));
				JSONObject a = store.account(name);
				if (a != null) {
					entry.put("firstname", a.optString("firstname")).put("userid", a.optInt("userid"));
				}
			}
		}
		return ok().put("guardians", new JSONArray(new ArrayList<JSONObject>(found.values())));
	}

	/** DELETEGUARDIAN {guardians[{username}]}: they stop being guardians of the user's children. */
	private Object deleteGuardian(Call c) throws JSONException {
		int removed = 0;
		for (JSONObject who : Store.list(c.params, "guardians")) {
			String name = who.optString("username");
			if (name.equalsIgnoreCase(c.username())) {
				continue;
			}
			for (JSONObject b : store.childrenOf(c.username())) {
				removed += removeGuardian(b, name) ? 1 : 0;
			}
		}
		return removed > 0 ? ok() : code(StandInServer.CODE_NOT_FOUND);
	}

	private static boolean removeGuardian(JSONObject baby, String username) throws JSONException {
		JSONArray guardians = baby.getJSONArray("guardians");
		for (int i = 0; i < guardians.length(); i++) {
			if (guardians.getJSONObject(i).optString("username").equalsIgnoreCase(username)) {
				guardians.remove(i);
				return true;
			}
		}
		return false;
	}

	/** EDITGUARDIANRELEATION {guardians[{username,releation}]}. */
	private Object editGuardianRelation(Call c) throws JSONException {
		int changed = 0;
		for (JSONObject who : Store.list(c.params, "guardians")) {
			for (JSONObject b : store.childrenOf(c.username())) {
				JSONObject g = Store.guardianEntry(b, who.optString("username"));
				if (g != null) {
					g.put("releation", who.optString("releation"));
					changed++;
				}
			}
		}
		return changed > 0 ? ok() : code(StandInServer.CODE_NOT_FOUND);
	}

	/** BREAKGUARDIANRELEATION {babyid}: the user stops being the child's guardian. */
	private Object breakGuardianRelation(Call c) throws JSONException {
		JSONObject baby = guardianOf(c);
		if (baby == null) {
			return code(NOT_GUARDIAN);
		}
		removeGuardian(baby, c.username());
		return ok().put("babyid", baby.optInt("babyid"));
	}

	private JSONObject communityJson(JSONObject community) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", community.optInt("id"));
		o.put("communityid", community.optInt("id"));
		for (String key : new String[] {"name", "logo", "splashlogo", "timezone", "address", "tel"}) {
			if (community.has(key)) {
				o.put(key, community.get(key));
			}
		}
		return o;
	}

	/** QUERYDAYCAREINFORMATION {communityids[],stat}. */
	private Object queryDaycareInformation(Call c) throws JSONException {
		JSONArray ids = c.params.optJSONArray("communityids");
		JSONArray result = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject community = store.communities.get(ids.optInt(i));
			if (community != null) {
				result.put(communityJson(community));
			}
		}
		return ok().put("communities", result);
	}

	/** GET v1/kindergarten/info/?ids=1,2: the kindergartens' names, logos and splash logos. */
	private Object kindergartenInfo(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONArray result = new JSONArray();
		for (String id : c.query.getOrDefault("ids", "").split(",")) {
			JSONObject community = id.trim().matches("\\d+") ? store.communities.get(Integer.parseInt(id.trim())) : null;
			if (community != null) {
				result.put(communityJson(community));
			}
		}
		return ok().put("communities", result);
	}

	/** QUERYCOMMUNITYPERMISSION {communityid}: the kindergarten's rules (seed "permission"). */
	private Object queryCommunityPermission(Call c) throws JSONException {
		int id = c.params.optInt("communityid", c.communityId());
		JSONObject community = store.communities.get(id);
		if (community == null) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		JSONObject reply = ok().put("communityid", id);
		JSONObject permission = community.optJSONObject("permission");
		reply.put("permit", permission != null && permission.has("permit") ? permission.get("permit") : new JSONArray());
		reply.put("invalid", permission != null && permission.has("invalid") ? permission.get("invalid") : new JSONArray());
		return reply;
	}

	/** GET app/pickupproxy/relation/: the minders this user set for their children. */
	private Object minders(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONArray guardians = new JSONArray();
		for (JSONObject r : store.pickupRelations) {
			if (r.optString("owner").equalsIgnoreCase(c.username())) {
				JSONArray babies = new JSONArray();
				for (JSONObject s : Store.list(r, "settinglist")) {
					JSONObject b = store.children.get(s.optInt("babyid"));
					if (b != null) {
						babies.put(new JSONObject().put("babyid", b.optInt("babyid")).put("name", b.optString("name"))
								.put("sex", b.optString("sex")).put("photo", b.optString("photo")).put("community", b.optInt("communityid"))
								.put("settings", s.optJSONObject("settings") != null ? s.getJSONObject("settings") : new JSONObject()));
					}
				}
				guardians.put(new JSONObject().put("username", r.optString("username")).put("relation", r.optString("relation")).put("babies", babies));
			}
		}
		return ok().put("guardians", guardians);
	}

	/** POST (add) / PUT (edit) app/pickupproxy/relation/ {username,relation,settinglist[{babyid,settings}]}. */
	private Object saveMinder(Call c, boolean add) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject body = c.body == null ? new JSONObject() : c.body;
		String username = body.optString("username");
		if (store.account(username) == null) {
			return StandInServer.Reply.json(400, code(Accounts.NO_ACCOUNT).put("detail", "no such account"));
		}
		for (JSONObject s : Store.list(body, "settinglist")) {
			JSONObject b = store.children.get(s.optInt("babyid"));
			if (b == null || Store.guardianEntry(b, c.username()) == null) {
				return StandInServer.Reply.json(403, code(NOT_GUARDIAN).put("detail", "not a guardian of " + s.optInt("babyid")));
			}
		}
		JSONObject existing = minder(c.username(), username);
		if (add == (existing != null)) {
			return StandInServer.Reply.json(add ? 400 : 404, code(add ? Accounts.ALREADY_EXISTS : StandInServer.CODE_NOT_FOUND));
		}
		if (existing != null) {
			store.pickupRelations.remove(existing);
		}
		store.pickupRelations.add(new JSONObject().put("owner", c.username()).put("username", username)
				.put("relation", body.optString("relation")).put("settinglist", body.optJSONArray("settinglist") != null ? body.getJSONArray("settinglist") : new JSONArray()));
		return ok();
	}

	private JSONObject minder(String owner, String username) throws JSONException {
		for (JSONObject r : store.pickupRelations) {
			if (r.optString("owner").equalsIgnoreCase(owner) && r.optString("username").equalsIgnoreCase(username)) {
				return r;
			}
		}
		return null;
	}

	/** DELETE app/pickupproxy/relation/ {username}. */
	private Object deleteMinder(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		String username = c.body != null ? c.body.optString("username") : c.query.getOrDefault("username", "");
		JSONObject existing = minder(c.username(), username);
		if (existing == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		store.pickupRelations.remove(existing);
		return ok();
	}

	/** GET app/pickupproxy/baby/: the children this user may pick up for others. */
	private Object proxyBabies(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONArray babies = new JSONArray();
		for (JSONObject r : store.pickupRelations) {
			if (!r.optString("username").equalsIgnoreCase(c.username())) {
				continue;
			}
			for (JSONObject s : Store.list(r, "settinglist")) {
				JSONObject b = store.children.get(s.optInt("babyid"));
				if (b != null) {
					JSONObject o = babyJson(b, c.username());
					o.put("relation", r.optString("relation"));
					o.put("settings", s.optJSONObject("settings") != null ? s.getJSONObject("settings") : new JSONObject());
					babies.put(o);
				}
			}
		}
		return ok().put("babies", babies);
	}

	/** Growth records of a child, oldest first. */
	List<JSONObject> growthOf(int babyid) throws JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject g : store.growth.values()) {
			if (g.optInt("babyid") == babyid) {
				result.add(g);
			}
		}
		result.sort((a, b) -> Long.compare(utc(a.optJSONObject("growthdate")), utc(b.optJSONObject("growthdate"))));
		return result;
	}

	static long utc(JSONObject time) {
		return time == null ? 0 : time.optLong("utc");
	}

	/** QUERYGROWTHDATA {babyid}: growthrec[]. */
	private Object queryGrowthData(Call c) throws JSONException {
		JSONObject baby = guardianOf(c);
		if (baby == null) {
			return code(NOT_GUARDIAN);
		}
		return ok().put("babyid", baby.optInt("babyid")).put("growthrec", new JSONArray(growthOf(baby.optInt("babyid"))));
	}

	/** ADDGROWTHDATA {babyid,growthid?,tall?,weight?,headperimeter?,growthdate}: adds or replaces one. */
	private Object addGrowthData(Call c) throws JSONException {
		JSONObject baby = guardianOf(c);
		if (baby == null) {
			return code(NOT_GUARDIAN);
		}
		int id = c.params.optInt("growthid", 0);
		if (id != 0 && !store.growth.containsKey(id)) {
			return code(StandInServer.CODE_NOT_FOUND);
		}
		if (id == 0) {
			id = store.newId();
		}
		JSONObject g = new JSONObject(c.params.toString());
		g.put("growthid", id).put("userid", c.userId()).put("isguardian", 1).put("type", c.params.optInt("type", 0));
		if (!g.has("growthdate")) {
			g.put("growthdate", new JSONObject().put("utc", System.currentTimeMillis() / 1000));
		}
		g.put("utc", g.getJSONObject("growthdate").optLong("utc"));
		store.growth.put(id, g);
		return ok().put("growthid", id).put("babyid", baby.optInt("babyid"));
	}

	/** DELGROWTHDATA {babyid,growthids[]}. */
	private Object delGrowthData(Call c) throws JSONException {
		JSONObject baby = guardianOf(c);
		if (baby == null) {
			return code(NOT_GUARDIAN);
		}
		JSONArray ids = c.params.optJSONArray("growthids");
		JSONArray deleted = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject g = store.growth.get(ids.optInt(i));
			if (g != null && g.optInt("babyid") == baby.optInt("babyid")) {
				store.growth.remove(ids.optInt(i));
				deleted.put(ids.optInt(i));
			}
		}
		return ok().put("growthids", deleted);
	}

	/** GUARDIANQUERYOPTION {optypeids[]}: parameters.options[{optypeid,info[{optionid,name,resource}]}]. */
	private Object queryOption(Call c) throws JSONException {
		JSONArray types = c.params.optJSONArray("optypeids");
		JSONArray options = new JSONArray();
		for (int i = 0; types != null && i < types.length(); i++) {
			int type = types.optInt(i);
			JSONArray info = new JSONArray();
			for (JSONObject o : store.options.values()) {
				if (o.optInt("optypeid") == type && (o.optString("username").isEmpty() || o.optString("username").equalsIgnoreCase(c.username()))) {
					info.put(new JSONObject().put("optionid", o.optInt("optionid")).put("name", o.optString("name")).put("resource", o.optString("resource")));
				}
			}
			options.put(new JSONObject().put("optypeid", type).put("info", info));
		}
		return ok().put("parameters", new JSONObject().put("options", options));
	}

	/** GUARDIANADDOPTION {optypeid,name[]}: optionid[] of the new options. */
	private Object addOption(Call c) throws JSONException {
		JSONArray names = c.params.optJSONArray("name");
		JSONArray ids = new JSONArray();
		for (int i = 0; names != null && i < names.length(); i++) {
			int id = store.newId();
			store.options.put(id, new JSONObject().put("optionid", id).put("optypeid", c.params.optInt("optypeid"))
					.put("name", names.optString(i)).put("resource", "").put("username", c.username()));
			ids.put(id);
		}
		return ids.length() == 0 ? code(StandInServer.CODE_BAD_PARAMETERS) : ok().put("optypeid", c.params.optInt("optypeid")).put("optionid", ids);
	}

	/** GUARDIANDELOPTION {optypeid,optionid[]}: optionid[] of the removed options. */
	private Object delOption(Call c) throws JSONException {
		JSONArray ids = c.params.optJSONArray("optionid");
		JSONArray removed = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject o = store.options.get(ids.optInt(i));
			if (o != null && o.optString("username").equalsIgnoreCase(c.username())) {
				store.options.remove(ids.optInt(i));
				removed.put(ids.optInt(i));
			}
		}
		return ok().put("optypeid", c.params.optInt("optypeid")).put("optionid", removed);
	}

	private JSONObject shared(Call c) throws JSONException {
		String key = c.username().toLowerCase() + ":" + c.params.optInt("babyid");
		return store.shares.computeIfAbsent(key, k -> Store.obj("events", new JSONArray()));
	}

	/** SHAREEVENT / CANCELSHAREEVENT {babyid,events[]}: the event types shared with the kindergarten. */
	private Object share(Call c, boolean on) throws JSONException {
		if (guardianOf(c) == null) {
			return code(NOT_GUARDIAN);
		}
		JSONObject entry = shared(c);
		entry.put("events", merge(entry.getJSONArray("events"), c.params.optJSONArray("events"), on));
		return ok().put("babyid", c.params.optInt("babyid")).put("events", entry.getJSONArray("events"));
	}

	static JSONArray merge(JSONArray current, JSONArray change, boolean add) throws JSONException {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < current.length(); i++) {
			values.add(current.opt(i));
		}
		for (int i = 0; change != null && i < change.length(); i++) {
			Object v = change.opt(i);
			values.removeIf(x -> String.valueOf(x).equals(String.valueOf(v)));
			if (add) {
				values.add(v);
			}
		}
		return new JSONArray(values);
	}

	private JSONObject subscription(Call c) throws JSONException {
		String key = c.username().toLowerCase() + ":" + c.params.optInt("babyid", 0) + ":" + c.params.optInt("type");
		return store.subscriptions.computeIfAbsent(key, k -> Store.obj("subscribed", true, "events", new JSONArray()));
	}

	/** GETSUBSCRIBEDNOTIFICATIONV2 {type,babyid?}: subscribed, and for type 0 events[{evet,babyid}]. */
	private Object getSubscribed(Call c) throws JSONException {
		if (c.params.has("babyid") && guardianOf(c) == null) {
			return code(NOT_GUARDIAN);
		}
		JSONObject s = subscription(c);
		JSONArray events = new JSONArray();
		JSONArray types = s.getJSONArray("events");
		for (int i = 0; i < types.length(); i++) {
			events.put(new JSONObject().put("evet", types.optInt(i)).put("babyid", c.params.optInt("babyid", 0)));
		}
		return ok().put("type", c.params.optInt("type")).put("subscribed", s.optBoolean("subscribed")).put("events", events);
	}

	/** SUBSCRIBENOTIFICATIONV2 / CANCELSUBSCRIBENOTIFICATIONV2 {type,babyid?,events[]?}. */
	private Object subscribe(Call c, boolean on) throws JSONException {
		if (c.params.has("babyid") && c.params.optInt("babyid") != 0 && guardianOf(c) == null) {
			return code(NOT_GUARDIAN);
		}
		JSONObject s = subscription(c);
		JSONArray events = c.params.optJSONArray("events");
		if (events != null) {
			s.put("events", merge(s.getJSONArray("events"), events, on));
		} else {
			s.put("subscribed", on);
		}
		return ok().put("type", c.params.optInt("type")).put("subscribed", s.optBoolean("subscribed"));
	}
}
