/*
 * Describes one medicine entry and converts it to and from JSON. encode writes the protocol fields
 * and encodeToJSONObject adds attachment and deletedPhoto for upload; parse and parseByJSONObject
 * mirror that split.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONException;
import org.json.JSONObject;

public class Medicine
{
	/**
	 * Marks an id that was not set or not sent; parse passes it as the default for id.
	 */
	public static final int INVALID_IDX = -1;
	public static final String UNIT_ML = "ml";
	public static final String UNIT_GRANULE = "granule";
	public static final String UNIT_PACKET = "packet";

	public int id = INVALID_IDX;
	public String name = "";
	public int storage = 0;  // 存放方式
	public int instruction = 0;  // 服用方式
	public int nums = 0; // 每次劑量
	public double ml = 0; // 每次劑量
	public int hours = 0;  // 幾小時服用一次
	/**
	 * Starts as UNIT_ML, and parse passes UNIT_ML as the default, so a new entry and a parsed
	 * entry agree when no unit is given.
	 */
	public String unit = UNIT_ML;
	public String photo = null;
	public String content = null; // 老師說明

	// 下列兩項只有上傳時會用到
	public String attachment = null; // 附件
	public String deletedPhoto = null; // 圖片移除辨識

	public static Medicine parse(JSONObject obj)
	{
		Medicine mMedicine = new Medicine();
		mMedicine.id = Network.parseIntValue(obj, "id", INVALID_IDX);
		mMedicine.name = Network.parseStringValue(obj, "name", "");
		mMedicine.storage = Network.parseIntValue(obj, "storage", 0);
		mMedicine.instruction = Network.parseIntValue(obj, "instruction", 0);
		mMedicine.nums = Network.parseIntValue(obj, "nums", 0);
		mMedicine.ml = Network.parseDoubleValue(obj, "ml", 0);
		mMedicine.unit = Network.parseStringValue(obj, "unit", UNIT_ML);
		mMedicine.hours = Network.parseIntValue(obj, "hours", 0);
		mMedicine.photo = Network.parseStringValue(obj, "photo", null);
		mMedicine.content = Network.parseStringValue(obj, "content", null);
		return mMedicine;
	}

	public JSONObject encode()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("id", id);
			jsonObject.put("name", name);
			jsonObject.put("storage", storage);
			jsonObject.put("instruction", instruction);
			jsonObject.put("nums", nums);
			jsonObject.put("ml", ml);
			jsonObject.put("unit", unit);
			jsonObject.put("hours", hours);
			// Under org.json a null photo or content removes the key, so those fields are omitted
			// instead of being written as null.
			jsonObject.put("photo", photo);
			jsonObject.put("content", content);
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}

	public JSONObject encodeToJSONObject()
	{
		// Adds the upload-only fields on top of encode's output, so the two forms never diverge on
		// shared keys.
		JSONObject jsonObject = encode();
		try
		{
			jsonObject.put("attachment", attachment);
			jsonObject.put("deletedPhoto", deletedPhoto);
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static Medicine parseByJSONObject(JSONObject obj)
	{
		Medicine medicine = parse(obj);
		medicine.attachment = Network.parseStringValue(obj, "attachment", null);
		medicine.deletedPhoto = Network.parseStringValue(obj, "deletedPhoto", null);
		return medicine;
	}

	public String encodeToString()
	{
		return Network.encodeJSONObject(encodeToJSONObject());
	}

	/**
	 * Round-trips with encodeToString, since both use the full form that includes attachment and
	 * deletedPhoto.
	 */
	public static Medicine decodeByString(String str)
	{
		Medicine medicine = parseByJSONObject(Network.parseJSONObject(str));
		return medicine;
	}
}
