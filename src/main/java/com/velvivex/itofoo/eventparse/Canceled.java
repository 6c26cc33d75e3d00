/*
 * Holds who cancelled a record, when and why, and maps it to and from JSON.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Canceled
{
	public int id = 0;
	public String name = null;
	public GregorianCalendar time = null;
	public String reason = null;

	/**
	 * parse passes 0 as the default for id and empty strings for name and reason, while time is
	 * left to BabyEvent's parser on the nested object.
	 */
	public static Canceled parse(JSONObject obj)
	{
		Canceled mCanceled = new Canceled();
		mCanceled.id = Network.parseIntValue(obj, "id", 0);
		mCanceled.name = Network.parseStringValue(obj, "name", "");
		mCanceled.time = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(obj, "time"));
		mCanceled.reason = Network.parseStringValue(obj, "reason", "");
		return mCanceled;
	}

	public JSONObject encode()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("id", id);
			jsonObject.put("name", name);
			// time is written only when set, so encoding a fresh instance produces no time key.
			if(time != null)
			jsonObject.put("time", BabyEvent.createJSONObject(time));
			jsonObject.put("reason", reason);
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}
}
