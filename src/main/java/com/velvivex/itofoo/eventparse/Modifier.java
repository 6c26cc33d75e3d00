/*
 * Holds who changed a record and when, read from JSON and written back to it.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Modifier {
	
	public int id = 0;
	public String name = null;
	public GregorianCalendar time = null;

	public static Modifier parse(JSONObject json) {
		// An id of 0, which is also the result when the id is missing, means there is no modifier,
		// so parse returns null instead of an object.
		int id = Network.parseIntValue(json, "id", 0);
		if (id != 0) {
			Modifier modifier = new Modifier();
			modifier.id = id;
			modifier.name = Network.parseStringValue(json, "name", "");
			JSONObject json_time = Network.parseJSONObjectValue(json, "time");
			modifier.time = BabyEvent.parseDateTimeValue(json_time);
			return modifier;
		}
		return null;
	}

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
