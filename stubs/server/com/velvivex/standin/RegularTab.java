// Stand-in for the vendor's service, which can't be had: the Regular tab's growth-data export and export records.
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;

import javax.imageio.ImageIO;

import static com.velvivex.standin.StandInServer.code;
import static com.velvivex.standin.StandInServer.ok;

/**
 * EXPORTGROWTHDATA {babyid,type}: kept under /media/export/, the reply's url names it. Type 0: the
 * child's growth records as tab-separated text (which spreadsheet programs open as .xls). Types 1
 * (head), 2 (height), 3 (weight): a plain line chart PNG of that measure's stored records over their
 * dates (axes and a line with a mark per record, no text); other types are refused with code 2.
 * (EXPORTBABYEVENTTOFILE is answered in Settings, which keeps each run in the store's "exports".)
 * GET v1/event/stat/downloadrecord/?bid=: the child's past event exports, newest first: a finished
 * one has the url of its file, one still being prepared (a range over seven days) has none.
 * GET v1/baby/{id}/experience/ and v1/baby/{id}/experiencedetail/{expid}/: the store keeps no
 * history of kindergartens, so a child's one experience is its current kindergarten (id = the
 * community id), from its first stored event (or now) and still open; the detail counts the
 * child's stored events in it: arrivals/leaves (types 0, 1) by mother/father, photos (28),
 * videos (34), and the first and last growth records.
 */
final class RegularTab {
	private final StandInServer server;
	private final Store store;
	private final Children children;

	RegularTab(StandInServer server) {
		this.server = server;
		this.store = server.store;
		this.children = new Children(server);
	}

	void register() {
		server.command("EXPORTGROWTHDATA", this::exportGrowth);
		server.route("GET", "v1/baby/(\\d+)/experience", this::experiences);
		server.route("GET", "v1/baby/(\\d+)/experiencedetail/(\\d+)", this::experienceDetail);
		server.route("GET", "v1/event/stat/downloadrecord", this::exportRecords);
	}

	/**
	 * The file's address relative to the host, without a leading slash (the event export joins it
	 * with "/"); the name has the form "<what>-<id>.xls" / ".png" (the app drops "-<id>" when sharing;
	 * the chart download needs both the '-' and the '.').
	 */
	private String keep(String what, StringBuilder text) {
		return keep(what + "-" + store.newId() + ".xls", text.toString().getBytes(StandardCharsets.UTF_8), "application/vnd.ms-excel");
	}

	private String keep(String name, byte[] data, String mime) {
		String path = "/media/export/" + name;
		store.putFile(path, data, mime);
		return path.substring(1);
	}

	/** Draws one measure's records (value against date) as a 240x160 line chart PNG. */
	private byte[] chart(int babyid, String field) throws JSONException {
		java.util.List<double[]> points = new java.util.ArrayList<double[]>();
		for (JSONObject g : children.growthOf(babyid)) {
			if (g.optDouble(field, 0) > 0) {
				points.add(new double[] {Children.utc(g.optJSONObject("growthdate")), g.optDouble(field)});
			}
		}
		double[] min = {Double.MAX_VALUE, Double.MAX_VALUE}, max = {-Double.MAX_VALUE, -Double.MAX_VALUE};
		for (double[] p : points) {
			for (int i = 0; i < 2; i++) {
				min[i] = Math.min(min[i], p[i]);
				max[i] = Math.max(max[i], p[i]);
			}
		}
		BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 240, 160);
		g.setColor(Color.BLACK);
		g.drawLine(20, 10, 20, 140);
		g.drawLine(20, 140, 230, 140);
		g.setColor(Color.BLUE);
		int[] xs = new int[points.size()], ys = new int[points.size()];
		for (int i = 0; i < xs.length; i++) { // a lone value (or date) sits in the middle of its axis
			double[] p = points.get(i);
			xs[i] = 30 + (int) (max[0] > min[0] ? 190 * (p[0] - min[0]) / (max[0] - min[0]) : 95);
			ys[i] = 130 - (int) (max[1] > min[1] ? 110 * (p[1] - min[1]) / (max[1] - min[1]) : 55);
			g.fillRect(xs[i] - 2, ys[i] - 2, 5, 5);
		}
		g.drawPolyline(xs, ys, xs.length);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static String day(long utc) {
		return Instant.ofEpochSecond(utc).atZone(ZoneOffset.UTC).toLocalDate().toString();
	}

	private Object exportGrowth(Call c) throws JSONException {
		JSONObject baby = children.guardianOf(c);
		if (baby == null) {
			return code(Children.NOT_GUARDIAN);
		}
		int type = c.params.optInt("type");
		if (type >= 1 && type <= 3) {
			String[] measure = {"head", "headperimeter", "height", "tall", "weight", "weight"};
			String name = measure[2 * type - 2] + "-" + store.newId() + ".png";
			return ok().put("url", keep(name, chart(baby.optInt("babyid"), measure[2 * type - 1]), "image/png"));
		}
		if (type != 0) {
			return code(StandInServer.CODE_BAD_PARAMETERS);
		}
		StringBuilder text = new StringBuilder("date\theight\tweight\thead\n");
		for (JSONObject g : children.growthOf(baby.optInt("babyid"))) {
			text.append(day(Children.utc(g.optJSONObject("growthdate")))).append('\t').append(g.optDouble("tall", 0)).append('\t')
					.append(g.optDouble("weight", 0)).append('\t').append(g.optDouble("headperimeter", 0)).append('\n');
		}
		return ok().put("url", keep("growth", text));
	}

	/** The child of the path if the user is its guardian and it is in a kindergarten, else null. */
	private JSONObject kindergartenChild(Call c) {
		JSONObject baby = store.children.get(Integer.parseInt(c.query.get("$1")));
		return baby != null && Store.guardianEntry(baby, c.username()) != null && store.communities.containsKey(baby.optInt("communityid")) ? baby : null;
	}

	private Object experiences(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject baby = store.children.get(Integer.parseInt(c.query.get("$1")));
		if (baby == null || Store.guardianEntry(baby, c.username()) == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		JSONArray list = new JSONArray();
		if (kindergartenChild(c) != null) {
			JSONObject community = store.communities.get(baby.optInt("communityid"));
			long start = Events.now();
			for (JSONObject e : store.events.values()) {
				if (e.optInt("babyid") == baby.optInt("babyid")) {
					start = Math.min(start, Events.utc(e, "time"));
				}
			}
			list.put(Store.obj("id", community.optInt("id"), "communityid", community.optInt("id"), "communityname", community.optString("name"),
					"communitylogo", community.optString("logo"), "starttime", Events.time(start)));
		}
		return ok().put("experience", list);
	}

	private Object experienceDetail(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject baby = kindergartenChild(c);
		if (baby == null || baby.optInt("communityid") != Integer.parseInt(c.query.get("$2"))) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		int[] counts = new int[6]; // arrival_mom, leave_mom, arrival_dad, leave_dad, photo, video
		for (JSONObject e : store.events.values()) {
			if (e.optInt("babyid") != baby.optInt("babyid") || e.optBoolean("deleted")) {
				continue;
			}
			int type = e.optInt("type");
			JSONObject author = store.accountById(e.optInt("userid"));
			JSONObject g = author == null ? null : Store.guardianEntry(baby, author.optString("username"));
			String relation = g == null ? "" : g.optString("releation");
			if ((type == 0 || type == 1) && (relation.equals("mother") || relation.equals("father"))) {
				counts[(relation.equals("father") ? 2 : 0) + type]++;
			} else if (type == 28) {
				counts[4]++;
			} else if (type == 34) {
				counts[5]++;
			}
		}
		JSONObject reply = ok().put("arrival_mom", counts[0]).put("leave_mom", counts[1]).put("arrival_dad", counts[2])
				.put("leave_dad", counts[3]).put("photo", counts[4]).put("video", counts[5]);
		java.util.List<JSONObject> growth = children.growthOf(baby.optInt("babyid"));
		if (!growth.isEmpty()) {
			reply.put("growths", Store.obj("start", growth.get(0), "end", growth.get(growth.size() - 1)));
		}
		return reply;
	}

	private Object exportRecords(Call c) throws JSONException {
		Object denied = StandInServer.needUser(c);
		if (denied != null) {
			return denied;
		}
		JSONObject baby = store.children.get(c.intArg("bid", 0));
		if (baby == null || Store.guardianEntry(baby, c.username()) == null) {
			return StandInServer.Reply.json(404, code(StandInServer.CODE_NOT_FOUND));
		}
		java.util.List<JSONObject> runs = new java.util.ArrayList<JSONObject>(store.exports.values());
		JSONArray records = new JSONArray();
		for (int i = runs.size() - 1; i >= 0; i--) {
			if (runs.get(i).optInt("babyid") == baby.optInt("babyid")) {
				records.put(new JSONObject(runs.get(i).toString()));
			}
		}
		return ok().put("records", records);
	}
}
