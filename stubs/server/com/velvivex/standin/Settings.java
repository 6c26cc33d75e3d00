// Stand-in for the vendor's service, which can't be had: the Settings tab's commands that the other handlers lack.
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Settings-tab commands not answered elsewhere, and a read-only view of the store's settings
 * parts for tests.
 */
public final class Settings {
	/** EXPORTBABYEVENTTOFILE: nothing in the range (ExportHelper shows "nothing to export"). */
	static final int NO_DATA = -7;

	private final StandInServer server;
	private final Store store;

	Settings(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	void register() {
		// Replaces Children's handler: the same command also adds a new co-guardian (NewGuardian).
		server.command("EDITGUARDIANRELEATION", this::editOrAddGuardian);
		server.command("EXPORTBABYEVENTTOFILE", this::exportEvents);
	}

	/**
	 * EXPORTBABYEVENTTOFILE {type,babyid,range{date1,date2}|date}: a CSV (type 1: a PDF) of the child's events in
	 * the range (one line per event: utc time, type, memo) saved as a file the app downloads from
	 * "url"; a range over seven days is prepared later, so its reply has no url.
	 */
	private Object exportEvents(Call c) throws JSONException {
		JSONObject baby = store.children.get(c.params.optInt("babyid"));
		if (baby == null || Store.guardianEntry(baby, c.username()) == null) {
			return StandInServer.code(StandInServer.CODE_DENIED);
		}
		JSONObject range = c.params.optJSONObject("range");
		// each date is the last second of its day (BabyEvent.getIntDate(day, false))
		long to = range != null ? seconds(range.optJSONObject("date2")) : seconds(c.params.optJSONObject("date"));
		long from = (range != null ? seconds(range.optJSONObject("date1")) : to) - 24 * 3600 + 1;
		if (from > to) {
			long t = from;
			from = to;
			to = t;
		}
		// each run is kept for the export records (RegularTab): a long one stays unfinished (no url)
		JSONObject record = Store.obj("babyid", baby.optInt("babyid"), "mediatype", c.params.optInt("type"),
				"starttime", range != null ? range.optJSONObject("date1") : c.params.optJSONObject("date"),
				"endtime", range != null ? range.optJSONObject("date2") : c.params.optJSONObject("date"));
		if (to - from > 7 * 24 * 3600) {
			store.exports.put(store.newId(), record);
			return StandInServer.ok(); // a long range is prepared later: no url yet
		}
		StringBuilder csv = new StringBuilder("time,type,memo\n");
		int lines = 0;
		for (JSONObject e : store.events.values()) {
			long at = seconds(e.optJSONObject("time"));
			if (e.optInt("babyid") == baby.optInt("babyid") && at >= from && at <= to) {
				csv.append(at).append(',').append(e.optInt("type")).append(',')
						.append(e.optString("memo").replace(',', ' ').replace('\n', ' ')).append('\n');
				lines++;
			}
		}
		if (lines == 0) {
			return StandInServer.code(NO_DATA);
		}
		// type 1 (ExportHelper.EXPORT_TYPE_PDF): the same lines on a one-page PDF
		boolean pdf = c.params.optInt("type") == 1;
		String path = "/media/export/" + baby.optInt("babyid") + "/" + Store.newToken() + (pdf ? ".pdf" : ".csv");
		store.putFile(path, pdf ? Events.pdf(csv.toString().split("\n")) : csv.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8),
				pdf ? "application/pdf" : "text/csv");
		store.exports.put(store.newId(), record.put("url", path.substring(1)));
		return StandInServer.ok().put("url", path.substring(1));
	}

	/** A time of the app ({"utc"} or {y,m(0-based),d[,h,mm,s]}, UTC) in seconds. */
	private static long seconds(JSONObject t) {
		if (t == null) {
			return 0;
		}
		if (t.has("utc")) {
			return t.optLong("utc");
		}
		return java.time.LocalDateTime.of(t.optInt("y", 1970), t.optInt("m", 0) + 1, Math.max(1, t.optInt("d", 1)),
				t.optInt("h", 0), t.optInt("mm", 0), t.optInt("s", 0)).toEpochSecond(java.time.ZoneOffset.UTC);
	}

	/**
	 * EDITGUARDIANRELEATION {guardians[{username,releation}]}: a guardian of the user's children
	 * gets the new relation; another existing account becomes a guardian of all of them (1044 when
	 * it is one of the user's pickup minders, 1108 when it is being cancelled); an unknown address
	 * comes back in "unregistered" (an invitation to register).
	 */
	private Object editOrAddGuardian(Call c) throws JSONException {
		JSONArray unregistered = new JSONArray();
		java.util.List<JSONObject> children = store.childrenOf(c.username());
		if (children.isEmpty()) {
			return StandInServer.code(StandInServer.CODE_NOT_FOUND);
		}
		for (JSONObject who : Store.list(c.params, "guardians")) {
			String name = who.optString("username").trim();
			String relation = who.optString("releation");
			if (name.isEmpty() || name.equalsIgnoreCase(c.username())) {
				return StandInServer.code(StandInServer.CODE_BAD_PARAMETERS);
			}
			JSONObject account = store.account(name);
			boolean known = false;
			for (JSONObject b : children) {
				known |= Store.guardianEntry(b, name) != null;
			}
			if (!known && account == null) {
				unregistered.put(name);
				continue;
			}
			if (!known && account.optBoolean("banned")) {
				return StandInServer.code(1108);
			}
			for (JSONObject r : store.pickupRelations) {
				if (!known && r.optString("owner").equalsIgnoreCase(c.username()) && r.optString("username").equalsIgnoreCase(name)) {
					return StandInServer.code(1044);
				}
			}
			for (JSONObject b : children) {
				JSONObject g = Store.guardianEntry(b, name);
				if (g == null) {
					g = new JSONObject().put("username", account.optString("username"));
					b.getJSONArray("guardians").put(g);
				}
				g.put("releation", relation);
			}
		}
		return StandInServer.ok().put("unregistered", unregistered);
	}

	/**
	 * A copy (JSON text) of one part of the store: "subscriptions", "shares", "profiles",
	 * "pickupRelations", "options", "children" or "readNotifications".
	 */
	public static String state(StandInServer server, String part) {
		Store s = server.store;
		synchronized (s) {
			switch (part) {
				case "subscriptions": return new JSONObject((Map<?, ?>) s.subscriptions).toString();
				case "shares": return new JSONObject((Map<?, ?>) s.shares).toString();
				case "profiles": return new JSONObject((Map<?, ?>) s.profiles).toString();
				case "pickupRelations": return new JSONArray(s.pickupRelations).toString();
				case "options": return new JSONArray(s.options.values()).toString();
				case "children": return new JSONArray(s.children.values()).toString();
				case "readNotifications": {
					JSONObject read = new JSONObject();
					for (Map.Entry<String, Map<Integer, Boolean>> e : s.readNotifications.entrySet()) {
						try {
							read.put(e.getKey(), new JSONArray(e.getValue().keySet()));
						} catch (JSONException x) {
							throw new IllegalStateException(x);
						}
					}
					return read.toString();
				}
				default: throw new IllegalArgumentException(part);
			}
		}
	}
}
