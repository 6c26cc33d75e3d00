/*
 * Holds a leave request and converts it to and from JSON. parse reads each field from a
 * JSONObject, encode writes them back under the same keys, and the string methods wrap both
 * through Network's JSON text helpers. The nested confirmer, modifier and canceled objects are
 * parsed only when their sub-object is present, so otherwise they stay null. A JSON error during
 * encode is printed and the partly filled object is still returned.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 請假單
 */
public class AskForLeave
{
	/**
	 * Values for reasonindex; parse passes REASON_SICK as the default for that key, matching the
	 * field's initial value.
	 */
	public static final String REASON_SICK = "sick";
	public static final String REASON_PERSONAL = "personal";
	public static final String REASON_PUBLIC = "public";
	public static final String REASON_SPECIAL = "special";
	public static final String REASON_COMPENSATE = "compensate";
	public static final String REASON_OTHER = "other";

	public Confirmer confirmer = null;
	public Modifier modifier = null;
	public Modifier canceled = null; // 若此值不為空，表示資料已作廢
	public GregorianCalendar time1 = null;    // 開始時間
	public GregorianCalendar time2 = null;    // 結束時間
	public String reason = null;   // 原因
	public String reasonindex = REASON_SICK;     // 原因索引
	public String guardianRelation = null; // 請假人與幼兒關系
	public String detail = null;       // 其它原因
	public boolean wholeday = false;  // true全天;false非全天

	public static AskForLeave parse(JSONObject obj)
	{
		AskForLeave askForLeave = new AskForLeave();
		JSONObject tmp = Network.parseJSONObjectValue(obj, "confirmer");
		if (tmp != null)
			askForLeave.confirmer = Confirmer.parse(tmp);
		tmp = Network.parseJSONObjectValue(obj, "modifier");
		if (tmp != null)
			askForLeave.modifier = Modifier.parse(tmp);
		tmp = Network.parseJSONObjectValue(obj, "canceled");
		if (tmp != null)
			askForLeave.canceled = Modifier.parse(tmp);
		// time1 and time2 are read as nested date objects through BabyEvent and written back with
		// BabyEvent.createJSONObject, so both directions use the same nested form.
		askForLeave.time1 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(obj, "time1"));
		askForLeave.time2 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(obj, "time2"));
		askForLeave.reason = Network.parseStringValue(obj, "reason", null);
		askForLeave.reasonindex = Network.parseStringValue(obj, "reasonindex", REASON_SICK);
		askForLeave.guardianRelation = Network.parseStringValue(obj, "guardianrelation", "");
		askForLeave.detail = Network.parseStringValue(obj, "detail", null);
		// wholeday is encoded as 1 or 0, not as a JSON boolean, and is read back with
		// parseBooleanExValue.
		askForLeave.wholeday = Network.parseBooleanExValue(obj, "wholeday", false);
		return askForLeave;
	}

	public JSONObject encode()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			if (confirmer != null)
				jsonObject.put("confirmer", confirmer.encode());
			if (modifier != null)
				jsonObject.put("modifier", modifier.encode());
			if (canceled != null)
				jsonObject.put("canceled", canceled.encode());
			jsonObject.put("time1", BabyEvent.createJSONObject(time1));
			jsonObject.put("time2", BabyEvent.createJSONObject(time2));
			// Under org.json, putting a null value removes the key, so a null reason or detail is
			// left out of the output rather than written as null.
			jsonObject.put("reason", reason);
			jsonObject.put("reasonindex", reasonindex);
			jsonObject.put("guardianrelation", guardianRelation);
			jsonObject.put("detail", detail);
			jsonObject.put("wholeday", wholeday ? 1 : 0);
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}

	public String encodeToString()
	{
		return Network.encodeJSONObject(encode());
	}

	public static AskForLeave decodeByString(String str)
	{
		AskForLeave askForLeave = parse(Network.parseJSONObject(str));
		return askForLeave;
	}
}
