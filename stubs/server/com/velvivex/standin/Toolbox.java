// Stand-in for the vendor's service, which can't be had: the child-health tools of the toolbox.
package com.velvivex.standin;

import static com.velvivex.standin.StandInServer.code;
import static com.velvivex.standin.StandInServer.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Vaccine programs (seed "vaccines") and each child's chosen program and vaccination records; health-exam
 * records (seed "healthexams"); teething dates (seed "teething"); development milestones (seed "developments") and each child's checks.
 * Commands at toolbox/service (and toolbox/healthexam/delete), forms toolbox/vaccinerecord/edit and
 * toolbox/healthexam/add|edit, and the envelope posts to app/teething/all|record|delete. A child's data
 * is only for its guardians (code 403 otherwise). GET appcenter/download serves a hybrid app's zip. The kindergarten's check-in code qrcode/kindergarten/{id}/:
 * GET verifies it, POST ?action=addbabyevent adds a child's arrival / leave event (guardians and minders).
 */
final class Toolbox {
	private final StandInServer server;
	private final Store store;
	private final List<JSONObject> vaccines;
	private final List<JSONObject> developments;
	private final Map<Integer, Integer> babyVaccine = new LinkedHashMap<Integer, Integer>();   // babyid -> vaccineid
	private final Map<Integer, JSONObject> vaccineRecords = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> examRecords = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> developmentRecords = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> teeth = new LinkedHashMap<Integer, JSONObject>();   // babyid -> {toothid: date}

	Toolbox(StandInServer server) {
		this.server = server;
		this.store = server.store;
		vaccines = Store.list(store.seed, "vaccines");
		developments = Store.list(store.seed, "developments");
		for (JSONObject r : Store.list(store.seed, "healthexams")) {
			examRecords.put(r.optInt("recordid"), r);
		}
		try {
			for (JSONObject t : Store.list(store.seed, "teething")) {
				teeth.computeIfAbsent(t.optInt("babyid"), b -> new JSONObject()).put(String.valueOf(t.optInt("toothid")), t.opt("date"));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad seed teething: " + e.getMessage(), e);
		}
	}

	void register() {
		server.command("QUERYVACCINE", this::queryVaccine);
		server.command("QUERYBABYVACCINE", this::queryBabyVaccine);
		server.command("SETBABYVACCINE", this::setBabyVaccine);
		server.command("QUERYBABYVACCINERECORD", c -> records(c, vaccineRecords));
		server.command("DELBABYVACCINERECORD", c -> delete(c, vaccineRecords));
		server.form("toolbox/vaccinerecord/edit", this::editVaccineRecord);
		server.command("QUERYBABYHEALTHEXAMRECORD", c -> records(c, examRecords));
		server.command("DELETEBABYHEALTHEXAMRECORD", c -> delete(c, examRecords));
		server.form("toolbox/healthexam/add", this::editExam);
		server.form("toolbox/healthexam/edit", this::editExam);
		server.route("POST", "app/teething/all", this::teethAll);
		server.route("POST", "app/teething/record", c -> teeth(c, true));
		server.route("POST", "app/teething/delete", c -> teeth(c, false));
		server.command("QUERYDEVELOPMENT", this::queryDevelopment);
		server.command("QUERYBABYDEVELOPMENTRECORD", c -> records(c, developmentRecords));
		server.command("EDITBABYDEVELOPMENTRECORD", this::editDevelopment);
		server.command("DELETEBABYDEVELOPMENTRECORD", c -> delete(c, developmentRecords));
		server.route("GET", "appcenter/download", this::downloadApp);
		server.route("GET", "qrcode/kindergarten/(\\d+)", this::verifyKindergartenCode);
		server.route("POST", "qrcode/kindergarten/(\\d+)", this::checkIn);
	}

	/**
	 * GET appcenter/download/?appid&version: a hybrid app of the store (one the user's children's
	 * community offers) as the zip the web-app host unpacks under www/webapp: {appid}{version}/
	 * with config.xml (widget version, start page from the www folder) and index.html, made here from
	 * the app's entry.
	 */
	private Object downloadApp(Call c) throws Exception {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		String appid = c.query.getOrDefault("appid", "");
		String version = c.query.getOrDefault("version", "");
		for (JSONObject app : store.applications) {
			int community = app.optInt("communityid", 0);
			if (app.optString("appid").equals(appid) && app.optString("version").equals(version) && "hybrid".equals(app.optString("type"))
					&& (community == 0 || store.childrenOf(c.username()).stream().anyMatch(b -> b.optInt("communityid") == community))) {
				java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
				try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
					zip.putNextEntry(new java.util.zip.ZipEntry(appid + version + "/config.xml"));
					zip.write(("<?xml version='1.0' encoding='utf-8'?>\n<widget id=\"" + appid + "\" version=\"" + version
							+ "\" xmlns=\"http://www.w3.org/ns/widgets\">\n<content src=\"webapp/" + appid + version + "/index.html\" />\n</widget>\n").getBytes("UTF-8"));
					zip.putNextEntry(new java.util.zip.ZipEntry(appid + version + "/index.html"));
					zip.write(("<!DOCTYPE html><html><head><title>" + app.optString("name") + "</title></head><body><h1>"
							+ app.optString("name") + "</h1></body></html>\n").getBytes("UTF-8"));
				}
				return new StandInServer.Reply(200, bytes.toByteArray(), "application/zip");
			}
		}
		return new StandInServer.Reply(404, new byte[0], "text/plain");
	}

	/** GET qrcode/kindergarten/{id}/?verify=1: 0 for a kindergarten of the store, 404 otherwise. */
	private Object verifyKindergartenCode(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		return store.communities.containsKey(Integer.parseInt(c.query.get("$1"))) ? ok() : code(StandInServer.CODE_NOT_FOUND);
	}

	/** A guardian of the child, or a minder the child's guardian named for it (pickup proxy). */
	private boolean mayCheckIn(Call c, int babyid) {
		if (mine(c, babyid)) {
			return true;
		}
		for (JSONObject r : store.pickupRelations) {
			if (r.optString("username").equalsIgnoreCase(c.username())) {
				for (JSONObject s : Store.list(r, "settinglist")) {
					if (s.optInt("babyid") == babyid) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * POST qrcode/kindergarten/{id}/?action=addbabyevent {parameters: {babyid, type, time, event}}: the child's
	 * arrival / leave event at that kindergarten (the child must be in it).
	 */
	private Object checkIn(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		int kindergarten = Integer.parseInt(c.query.get("$1"));
		JSONObject p = c.body == null ? null : c.body.optJSONObject("parameters");
		if (!"addbabyevent".equals(c.query.get("action")) || p == null) {
			return code(StandInServer.CODE_BAD_PARAMETERS);
		}
		int babyid = p.optJSONArray("babyid") != null ? p.getJSONArray("babyid").optInt(0) : p.optInt("babyid");
		JSONObject baby = store.children.get(babyid);
		if (baby == null || baby.optInt("communityid") != kindergarten || !mayCheckIn(c, babyid)) {
			return code(StandInServer.CODE_DENIED);
		}
		long now = System.currentTimeMillis() / 1000;
		int id = store.newId();
		JSONObject e = Store.obj("eventid", id, "babyid", babyid, "type", p.optInt("type"),
				"time", p.optJSONObject("time") != null ? p.getJSONObject("time") : Store.obj("utc", now),
				"event", p.optJSONObject("event") != null ? p.getJSONObject("event") : new JSONObject(),
				"createtime", Store.obj("utc", now), "modifytime", Store.obj("utc", now), "userid", c.userId(),
				"communityid", kindergarten, "tag", 0, "shared", false, "state", 0);
		store.events.put(id, e);
		return ok().put("eventid", id).put("modifytime", e.get("modifytime")).put("tag", 0);
	}

	private boolean mine(Call c, int babyid) {
		JSONObject baby = store.children.get(babyid);
		return baby != null && Store.guardianEntry(baby, c.username()) != null;
	}

	private JSONObject vaccine(int id) {
		for (JSONObject v : vaccines) {
			if (v.optInt("vaccineid") == id) {
				return v;
			}
		}
		return null;
	}

	/** {countrycode} or {vaccineid} narrows the programs; nothing lists them all. */
	private Object queryVaccine(Call c) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject v : vaccines) {
			if (c.params.has("vaccineid") && v.optInt("vaccineid") != c.params.optInt("vaccineid")) {
				continue;
			}
			if (c.params.has("countrycode") && !v.optString("countrycode").equalsIgnoreCase(c.params.optString("countrycode"))) {
				continue;
			}
			out.put(v);
		}
		return ok().put("vaccines", out);
	}

	/** {babyids[]}: each child's chosen program with its codes. */
	private Object queryBabyVaccine(Call c) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray ids = c.params.optJSONArray("babyids");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			int babyid = ids.optInt(i);
			JSONObject v = babyVaccine.containsKey(babyid) && mine(c, babyid) ? vaccine(babyVaccine.get(babyid)) : null;
			if (v != null) {
				out.put(Store.obj("babyid", babyid, "vaccineid", v.optInt("vaccineid"), "countrycode", v.optString("countrycode"),
						"countrycodedesc", v.optString("countrycodedesc"), "regioncode", v.optString("regioncode"),
						"regioncodedesc", v.optString("regioncodedesc")));
			}
		}
		return ok().put("vaccines", out);
	}

	/** {babyid, countrycode, regioncode}: the program with those codes becomes the child's. */
	private Object setBabyVaccine(Call c) throws JSONException {
		int babyid = c.params.optInt("babyid");
		if (!mine(c, babyid)) {
			return code(StandInServer.CODE_DENIED);
		}
		for (JSONObject v : vaccines) {
			if (v.optString("countrycode").equals(c.params.optString("countrycode"))
					&& v.optString("regioncode").equals(c.params.optString("regioncode"))) {
				babyVaccine.put(babyid, v.optInt("vaccineid"));
				return ok().put("babyid", babyid).put("vaccineid", v.optInt("vaccineid"));
			}
		}
		return code(StandInServer.CODE_NOT_FOUND);
	}

	/** {babyid[, subtype]}: the child's records of one kind. */
	private Object records(Call c, Map<Integer, JSONObject> kind) throws JSONException {
		int babyid = c.params.optInt("babyid");
		if (!mine(c, babyid)) {
			return code(StandInServer.CODE_DENIED);
		}
		String subtype = c.params.optString("subtype", "");
		JSONArray out = new JSONArray();
		for (JSONObject r : kind.values()) {
			if (r.optInt("babyid") == babyid && (subtype.isEmpty() || subtype.equals(r.optString("subtype")))) {
				out.put(r);
			}
		}
		return ok().put("babyid", babyid).put("records", out);
	}

	/** {babyid, recordids[]}: drops those records of the child. */
	private Object delete(Call c, Map<Integer, JSONObject> kind) throws JSONException {
		int babyid = c.params.optInt("babyid");
		if (!mine(c, babyid)) {
			return code(StandInServer.CODE_DENIED);
		}
		JSONArray ids = c.params.optJSONArray("recordids");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject r = kind.get(ids.optInt(i));
			if (r != null && r.optInt("babyid") == babyid) {
				kind.remove(ids.optInt(i));
			}
		}
		return ok().put("babyid", babyid).put("recordids", ids == null ? new JSONArray() : ids);
	}

	/** Saves (recordid absent: adds) a record of the child, keeping its creation time. */
	private JSONObject save(Call c, Map<Integer, JSONObject> kind, JSONObject r, int babyid) throws JSONException {
		int id = c.params.optInt("recordid", r.optInt("recordid"));
		JSONObject old = kind.get(id);
		long now = System.currentTimeMillis() / 1000;
		if (old == null || old.optInt("babyid") != babyid) {
			id = store.newId();
			r.put("createtime", Store.obj("utc", now));
		} else {
			r.put("createtime", old.opt("createtime"));
		}
		r.put("recordid", id).put("babyid", babyid).put("modifytime", Store.obj("utc", now));
		kind.put(id, r);
		return r;
	}

	/** Form {babyid, [recordid,] vaccinecontentid, record{time,address,note,photo[],...}} plus photo files. */
	private Object editVaccineRecord(Call c) throws JSONException {
		int babyid = c.params.optInt("babyid");
		if (!mine(c, babyid) || !babyVaccine.containsKey(babyid)) {
			return code(StandInServer.CODE_DENIED);
		}
		JSONObject record = c.params.optJSONObject("record");
		if (record == null) {
			return code(StandInServer.CODE_BAD_PARAMETERS);
		}
		Events.placeUploads(store, c, Store.obj("record", record), "vaccine"); // the files fill their slots of record.photo
		record.put("userid", c.userId());
		JSONObject r = Store.obj("vaccineid", babyVaccine.get(babyid),
				"vaccinecontent", Store.obj("vaccinecontentid", c.params.optInt("vaccinecontentid")), "record", record);
		save(c, vaccineRecords, r, babyid);
		return ok().put("recordid", r.getInt("recordid")).put("record", record);
	}

	/** Form {babyid, [recordid,] record{time,...,photo[]}} plus photo files; answers with the saved entry as a query lists it. */
	private Object editExam(Call c) throws JSONException {
		int babyid = c.params.optInt("babyid");
		if (!mine(c, babyid)) {
			return code(StandInServer.CODE_DENIED);
		}
		JSONObject record = c.params.optJSONObject("record");
		if (record == null || record.optJSONObject("time") == null) {
			return code(StandInServer.CODE_BAD_PARAMETERS);
		}
		Events.placeUploads(store, c, Store.obj("record", record), "healthexam"); // the files fill their slots of record.photo
		JSONObject r = save(c, examRecords, Store.obj("record", record), babyid);
		return ok().put("recordid", r.getInt("recordid")).put("babyid", babyid).put("createtime", r.get("createtime"))
				.put("modifytime", r.get("modifytime")).put("record", record);
	}

	private Object teethAll(Call c) throws JSONException {
		int babyid = c.params.optInt("babyid");
		if (!mine(c, babyid)) {
			return code(StandInServer.CODE_DENIED);
		}
		JSONArray out = new JSONArray();
		JSONObject dates = teeth.get(babyid);
		if (dates != null) {
			for (java.util.Iterator<String> it = dates.keys(); it.hasNext(); ) {
				String tooth = it.next();
				out.put(Store.obj("toothid", Integer.parseInt(tooth), "date", dates.get(tooth)));
			}
		}
		return ok().put("babyid", babyid).put("teeth", out);
	}

	/** {babyid, toothid, date}: the tooth came through on that date; delete: {babyid, toothid}. */
	private Object teeth(Call c, boolean record) throws JSONException {
		int babyid = c.params.optInt("babyid");
		if (!mine(c, babyid)) {
			return code(StandInServer.CODE_DENIED);
		}
		if (!c.params.has("toothid") || (record && c.params.optJSONObject("date") == null)) {
			return code(StandInServer.CODE_BAD_PARAMETERS);
		}
		JSONObject dates = teeth.computeIfAbsent(babyid, b -> new JSONObject());
		String tooth = String.valueOf(c.params.optInt("toothid"));
		if (record) {
			dates.put(tooth, c.params.getJSONObject("date"));
		} else {
			dates.remove(tooth);
		}
		return ok().put("babyid", babyid).put("toothid", c.params.optInt("toothid"));
	}

	/** {[subtype]}: the milestones, each with its age span. */
	private Object queryDevelopment(Call c) throws JSONException {
		String subtype = c.params.optString("subtype", "");
		JSONArray out = new JSONArray();
		for (JSONObject d : developments) {
			if (subtype.isEmpty() || subtype.equals(d.optString("subtype"))) {
				out.put(d);
			}
		}
		return ok().put("records", out);
	}

	/**
	 * {babyid, records[{[recordid,] developmentid, recordcontent{ischeck,userid,identity}}]}: saved records back in
	 * that shape; the query lists them as {recordid, developmentcontent{developmentid}, record{...}}.
	 */
	private Object editDevelopment(Call c) throws JSONException {
		int babyid = c.params.optInt("babyid");
		if (!mine(c, babyid)) {
			return code(StandInServer.CODE_DENIED);
		}
		JSONArray in = c.params.optJSONArray("records");
		JSONArray out = new JSONArray();
		for (int i = 0; in != null && i < in.length(); i++) {
			JSONObject e = in.getJSONObject(i);
			JSONObject d = null;
			for (JSONObject m : developments) {
				if (m.optInt("developmentid") == e.optInt("developmentid")) {
					d = m;
				}
			}
			if (d == null) {
				return code(StandInServer.CODE_NOT_FOUND);
			}
			JSONObject r = Store.obj("recordid", e.optInt("recordid"), "subtype", d.optString("subtype"),
					"developmentcontent", Store.obj("developmentid", d.optInt("developmentid")),
					"record", e.optJSONObject("recordcontent") == null ? new JSONObject() : e.getJSONObject("recordcontent"));
			JSONObject old = developmentRecords.get(r.optInt("recordid"));
			if (old == null || old.optInt("babyid") != babyid) {
				r.put("recordid", store.newId());
			}
			long now = System.currentTimeMillis() / 1000;
			r.put("babyid", babyid).put("createtime", old != null ? old.opt("createtime") : Store.obj("utc", now)).put("modifytime", Store.obj("utc", now));
			developmentRecords.put(r.getInt("recordid"), r);
			// the reply names them as the request did (developmentid, recordcontent)
			out.put(Store.obj("recordid", r.getInt("recordid"), "developmentid", d.optInt("developmentid"), "subtype", d.optString("subtype"),
					"recordcontent", r.get("record"), "createtime", r.get("createtime"), "modifytime", r.get("modifytime")));
		}
		return ok().put("babyid", babyid).put("records", out);
	}
}
