/*
 * Wraps a SignatureModel whose fields are written straight into the drug's own JSON object rather
 * than nested. encode and parse handle protocol fields, and the ToJSONObject and ByJSONObject pair
 * adds the local ones on top.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONException;
import org.json.JSONObject;

public class Drug
{
	public SignatureModel signatureModel = new SignatureModel();

	public static Drug parse(JSONObject obj)
	{
		Drug mDrug = new Drug();
		mDrug.signatureModel.parse(obj);
		return mDrug;
	}

	public JSONObject encode()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			signatureModel.encode(jsonObject);
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}

	public JSONObject encodeToJSONObject()
	{
		// Builds the protocol fields first, then lets the signature model add its local fields to
		// the same object.
		JSONObject jsonObject = encode();
		try
		{
			signatureModel.encodeToJSONObject(jsonObject);
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static Drug parseByJSONObject(JSONObject obj)
	{
		Drug drug = parse(obj);
		drug.signatureModel.parseByJSONObject(obj);
		return drug;
	}

	public String encodeToString()
	{
		return Network.encodeJSONObject(encodeToJSONObject());
	}

	public static Drug decodeByString(String str)
	{
		Drug drug = parseByJSONObject(Network.parseJSONObject(str));
		return drug;
	}
}
