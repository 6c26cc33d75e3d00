/*
 * Holds one set of reaction flags and notes, read from JSON through the Network parse helpers and
 * written back with booleans as 1 or 0. The two directions are not symmetric: encode writes the
 * detail keys only when adverse is set.
 */
package com.velvivex.itofoo.eventparse.medicine;

import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONException;
import org.json.JSONObject;

public class Reaction {
	public boolean adverse;
	public boolean tired;
	public boolean eruption;
	public boolean allergy;
	public boolean is_else;
	public String else_note;
	public int trace;
	public String note;
	
	public Reaction() {
	}
	
	/**
	 * Missing keys fall back to false, 0 or null; the "else" and "elsenote" keys go into is_else
	 * and else_note.
	 */
	public static Reaction parse(JSONObject json) {
		Reaction reaction = new Reaction();
		reaction.adverse = Network.parseBooleanExValue(json, "adverse", false);
		reaction.tired = Network.parseBooleanExValue(json, "tired", false);
		reaction.eruption = Network.parseBooleanExValue(json, "eruption", false);
		reaction.allergy = Network.parseBooleanExValue(json, "allergy", false);
		reaction.is_else = Network.parseBooleanExValue(json, "else", false);
		reaction.else_note = Network.parseStringValue(json, "elsenote", null);
		reaction.trace = Network.parseIntValue(json, "trace", 0);
		reaction.note = Network.parseStringValue(json, "note", null);
		return reaction;
	}
	
	public JSONObject encode() {
		JSONObject json = new JSONObject();
		try {
			json.put("adverse", adverse ? 1:0);
			// When adverse is false, the output is just {"adverse":0}, and any detail fields set
			// on the object are dropped.
			if (adverse) {
				json.put("tired", tired ? 1:0);
				json.put("eruption", eruption ? 1:0);
				json.put("allergy", allergy ? 1:0);
				json.put("else", is_else ? 1:0);
				json.put("elsenote", else_note);
				json.put("trace", trace);
				json.put("note", note);
			}
		} catch (JSONException e) {
			// If a put fails, the error is logged and the partly filled object is still returned.
			e.printStackTrace();
		}
		return json;
	}
}
