/*
 * Holds who confirmed an event and when, and converts it to and from JSON: parse reads the id,
 * name and nested time object, and encode writes the same keys back.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who confirmed (or signed) an authorization event, and when.
 */
public class Confirmer {

	public int id = 0;
	public String name = null;
	public GregorianCalendar time = null;

	public static Confirmer parse(JSONObject json) {
		Confirmer confirmer = new Confirmer();
		confirmer.id = Network.parseIntValue(json, "id", 0);
		confirmer.name = Network.parseStringValue(json, "name", "");
		// The time comes as a nested object under "time" and is decoded by BabyEvent.
		confirmer.time = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(json, "time"));
		return confirmer;
	}

	/**
	 * time is omitted when null.
	 */
	public JSONObject encode() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			if (time != null) {
				json.put("time", BabyEvent.createJSONObject(time));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
