// Stand-in for the vendor's service, which can't be had: the school bus (vehicle) REST paths.
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static com.velvivex.standin.StandInServer.code;
import static com.velvivex.standin.StandInServer.needUser;
import static com.velvivex.standin.StandInServer.ok;

/**
 * capp /app/vehicle/path/group/{vehicleid}/?vehicleid&groupid (SchoolBus.queryBusVehicle),
 * GET and PUT /app/vehicle/path/{vehicleid}/ (queryBusInfo, modifyBusInfo {name,community,data}),
 * GET /app/pickupproxy/babyinvehicle (the children a vehicle carries: extra.vehicle.babies).
 * A vehicle is known through its IM group (tag vehicle.map, extra.vehicle {vehicleid,name,...});
 * its ride is running while the store holds an open VEHICLE event (type 49, no state of index 2
 * or 3) for that vehicle and group. Codes as the app reads them: 0 the group's vehicle (not
 * running), 1080 running (SBArgumentTemplate: "code == 1080"), 1081 the named group is not this
 * vehicle's (any more): VehicleFragment then shows the ride as not found.
 */
final class Vehicles {
	static final int RUNNING = 1080;
	static final int GROUP_GONE = 1081;
	private static final int VEHICLE_EVENT = 49;

	private final StandInServer server;
	private final Store store;

	Vehicles(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	void register() {
		server.route("GET", "app/vehicle/path/group/(\\d+)", this::vehicleGroup);
		server.route("GET", "app/vehicle/path/(\\d+)", c -> vehicleReply(c, null));
		server.route("PUT", "app/vehicle/path/(\\d+)", c -> vehicleReply(c, c.body));
		server.route("GET", "app/pickupproxy/babyinvehicle", this::babiesInVehicle);
	}

	private static int vehicleId(JSONObject group) {
		JSONObject extra = group.optJSONObject("extra");
		JSONObject vehicle = extra == null ? null : extra.optJSONObject("vehicle");
		return vehicle == null ? 0 : vehicle.optInt("vehicleid");
	}

	/** The user's group of this vehicle: the one named (null if it is not the vehicle's), else the first. */
	private JSONObject group(Call c, int vehicleId, String groupId) {
		for (JSONObject g : store.groups.values()) {
			if (vehicleId(g) == vehicleId && (groupId == null || groupId.equals(g.optString("groupid"))) && Conversations.member(c, g)) {
				return g;
			}
		}
		return null;
	}

	/**
	 * The vehicle as the app reads it (SchoolBus.getVehicleId/Name/Logo/Teachers/Children): id, name,
	 * logo, community, data; data's teachers and children (the vehicle's "babies") come from the store.
	 */
	private JSONObject vehicleJson(JSONObject group) throws JSONException {
		JSONObject v = group.getJSONObject("extra").getJSONObject("vehicle");
		JSONObject o = Store.obj("id", v.optInt("vehicleid"), "name", v.optString("name"));
		for (String key : new String[] {"logo", "community", "data"}) {
			if (v.has(key)) o.put(key, v.get(key));
		}
		return o.put("data", data(store, group));
	}

	/** A vehicle group's data as SchoolBus reads it: the stored data, with teachers and children (the vehicle's "babies") from the store. */
	static JSONObject data(Store store, JSONObject group) throws JSONException {
		JSONObject v = group.getJSONObject("extra").getJSONObject("vehicle");
		JSONObject data = v.optJSONObject("data") != null ? new JSONObject(v.getJSONObject("data").toString()) : new JSONObject();
		List<JSONObject> riders = new ArrayList<JSONObject>();
		for (int i = 0; v.optJSONArray("babies") != null && i < v.getJSONArray("babies").length(); i++) {
			JSONObject b = store.children.get(v.getJSONArray("babies").optInt(i));
			if (b != null) riders.add(b);
		}
		if (!data.has("teachers")) data.put("teachers", Conversations.teachers(store, group));
		if (!data.has("children")) data.put("children", Conversations.children(store, group, riders));
		return data;
	}

	/** GET app/pickupproxy/babyinvehicle: {babies[{babyid, in_vehicle}]} for the user's children, in_vehicle when a vehicle carries the child. */
	private Object babiesInVehicle(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONArray babies = new JSONArray();
		for (JSONObject b : store.childrenOf(c.username())) {
			boolean carried = false;
			for (JSONObject g : store.groups.values()) {
				JSONObject v = g.optJSONObject("extra") == null ? null : g.getJSONObject("extra").optJSONObject("vehicle");
				for (int i = 0; v != null && v.optJSONArray("babies") != null && i < v.getJSONArray("babies").length(); i++) {
					carried |= v.getJSONArray("babies").optInt(i) == b.optInt("babyid");
				}
			}
			babies.put(Store.obj("babyid", b.optInt("babyid"), "in_vehicle", carried));
		}
		return ok().put("babies", babies);
	}

	/** The open ride event (type 49, no state of index 2/3) of this vehicle in this group, or null. */
	private JSONObject openRide(int vehicleId, String groupId) {
		JSONObject found = null;
		for (JSONObject e : store.events.values()) {
			JSONObject ev = e.optJSONObject("event");
			if (e.optInt("type") != VEHICLE_EVENT || e.optBoolean("deleted") || ev == null
					|| ev.optJSONObject("vehicle") == null || ev.optJSONObject("vehicle").optInt("id") != vehicleId
					|| ev.optJSONObject("group") == null || !groupId.equals(ev.optJSONObject("group").optString("groupid"))) {
				continue;
			}
			boolean completed = false;
			for (JSONObject s : Store.list(ev, "states")) {
				completed |= s.optInt("index") == 2 || s.optInt("index") == 3;
			}
			if (!completed) found = e;
		}
		return found;
	}

	/** GET path/group/{vehicleid}/?groupid: {code 0|1080, vehicle, group, keeperid (while running)}, 1081, or 404. */
	private Object vehicleGroup(Call c) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		int vehicleId = Integer.parseInt(c.query.get("$1"));
		String groupId = c.query.get("groupid");
		JSONObject g = group(c, vehicleId, groupId);
		if (g == null) {
			return groupId != null ? code(GROUP_GONE) : StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		JSONObject group = Store.obj("groupid", g.optString("groupid"), "name", g.optString("name"), "tag", g.optString("tag"));
		JSONObject ride = openRide(vehicleId, g.optString("groupid"));
		JSONObject reply = code(ride != null ? RUNNING : StandInServer.CODE_OK).put("vehicle", vehicleJson(g)).put("group", group);
		if (ride != null) {
			reply.put("keeperid", ride.getJSONObject("event").optInt("keeperid"));
		}
		return reply;
	}

	/** GET (changes null) or PUT {name,community,data} path/{vehicleid}/: {code 0, vehicle}, 404 for a vehicle of none of the user's groups. */
	private Object vehicleReply(Call c, JSONObject changes) throws JSONException {
		Object denied = needUser(c);
		if (denied != null) {
			return denied;
		}
		int vehicleId = Integer.parseInt(c.query.get("$1"));
		JSONObject g = group(c, vehicleId, null);
		if (g == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		if (changes != null) {
			for (JSONObject other : store.groups.values()) {
				if (vehicleId(other) == vehicleId) {
					JSONObject v = other.getJSONObject("extra").getJSONObject("vehicle");
					for (String key : new String[] {"name", "community", "data"}) {
						if (changes.has(key)) v.put(key, changes.get(key));
					}
				}
			}
		}
		return ok().put("vehicle", vehicleJson(g));
	}
}
