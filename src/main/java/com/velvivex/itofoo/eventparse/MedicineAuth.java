/*
 * Holds a medication authorisation made of a list of Medicine entries, an optional confirmer and
 * cancellation, a time window and signature data, and converts it to and from JSON. Like Medicine,
 * it has a protocol form (parse, encode) and a fuller form (parseByJSONObject, encodeToJSONObject)
 * that adds upload-only data. The fuller methods first run the protocol ones and then overwrite or
 * extend their results. The signature model shares the top-level object instead of being nested.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicineAuth
{
	private static final String KEY_DELETED_MEDICINE_PHOTO = "deleted_medicine_photo";
	public Confirmer confirmer = null;
	public Canceled canceled = null; // 若此值不為空，表示資料已作廢
	public GregorianCalendar time1 = null;    // 最早時間
	public GregorianCalendar time2 = null;    // 最晚時間
	public ArrayList<Medicine> explain = null;
	public String guardianRelation = null; // 監護人與幼兒關係
	public int isDelegated = 0; // 是否委託
	public SignatureModel signatureModel = new SignatureModel();
	public ArrayList<String> deletedMedicinePhoto = null; // 表示應移除的圖片，只有上傳用

	public static MedicineAuth parse(JSONObject obj)
	{
		MedicineAuth medicineAuth = new MedicineAuth();
		JSONObject tmp = Network.parseJSONObjectValue(obj, "confirmer");
		if(tmp != null)
			medicineAuth.confirmer = Confirmer.parse(tmp);
		tmp = Network.parseJSONObjectValue(obj, "canceled");
		if(tmp != null)
			medicineAuth.canceled = Canceled.parse(tmp);
		medicineAuth.time1 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(obj, "time1"));
		medicineAuth.time2 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(obj, "time2"));
		// explain is always replaced with a new list, so it is empty rather than null when the
		// array is missing or empty.
		medicineAuth.explain = new ArrayList<>();
		JSONArray jsonArray = Network.parseJSONArrayValue(obj, "explain");
		if(jsonArray != null)
		{
			int len = jsonArray.length();
			if(len > 0)
			{
				for(int i = 0; i < len; i++)
				{
					try
					{
						// getJSONObject throws for an element that is not an object, and that
						// entry is skipped; an array of three with one bad element gives two
						// medicines.
						medicineAuth.explain.add(Medicine.parse(jsonArray.getJSONObject(i)));
					} catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		medicineAuth.guardianRelation = Network.parseStringValue(obj, "guardianrelation", "");
		medicineAuth.isDelegated = Network.parseIntValue(obj, "isdelegated", 0);
		medicineAuth.signatureModel.parse(obj);
		return medicineAuth;
	}

	public JSONObject encode()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			if(confirmer != null)
				jsonObject.put("confirmer", confirmer.encode());
			if(canceled != null)
				jsonObject.put("canceled", canceled.encode());
			jsonObject.put("time1", BabyEvent.createJSONObject(time1));
			jsonObject.put("time2", BabyEvent.createJSONObject(time2));
			// A null or empty list writes no explain key at all, which parse then reads back as an
			// empty list.
			if(explain != null && !explain.isEmpty())
			{
				JSONArray jsonArray = new JSONArray();
				for(Medicine medicine : explain)
				{
					jsonArray.put(medicine.encode());
				}
				jsonObject.put("explain", jsonArray);
			}
			jsonObject.put("guardianrelation", guardianRelation);
			jsonObject.put("isdelegated", isDelegated);
			signatureModel.encode(jsonObject);
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}

	public JSONObject encodeToJSONObject()
	{
		JSONObject jsonObject = encode();
		try
		{
			// Putting explain again replaces the array that encode just wrote, so the entries also
			// carry Medicine's upload-only fields.
			if(explain != null && !explain.isEmpty())
			{
				JSONArray jsonArray = new JSONArray();
				for(Medicine medicine : explain)
				{
					jsonArray.put(medicine.encodeToJSONObject());
				}
				jsonObject.put("explain", jsonArray);
			}
			signatureModel.encodeToJSONObject(jsonObject);
			if(deletedMedicinePhoto != null && !deletedMedicinePhoto.isEmpty())
			{
				JSONArray jsonArray = new JSONArray();
				for(String photo : deletedMedicinePhoto)
				{
					jsonArray.put(photo);
				}
				jsonObject.put(KEY_DELETED_MEDICINE_PHOTO, jsonArray);
			}
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static MedicineAuth parseByJSONObject(JSONObject obj)
	{
		MedicineAuth medicineAuth = parse(obj);
		// Discards the list that parse built and reads explain again with
		// Medicine.parseByJSONObject, so upload-only medicine fields are kept.
		medicineAuth.explain = new ArrayList<>();
		JSONArray jsonArray = Network.parseJSONArrayValue(obj, "explain");
		if(jsonArray != null)
		{
			int len = jsonArray.length();
			if(len > 0)
			{
				for(int i = 0; i < len; i++)
				{
					try
					{
						medicineAuth.explain.add(Medicine.parseByJSONObject(jsonArray.getJSONObject(i)));
					} catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		medicineAuth.signatureModel.parseByJSONObject(obj);
		jsonArray = Network.parseJSONArrayValue(obj, KEY_DELETED_MEDICINE_PHOTO);
		if(jsonArray != null)
		{
			int len = jsonArray.length();
			if(len > 0)
			{
				// deletedMedicinePhoto is created only for a non-empty array, so it stays null
				// when none are listed; this matches encodeToJSONObject, which skips a null or
				// empty list.
				medicineAuth.deletedMedicinePhoto = new ArrayList<>();
				for(int i = 0; i < len; i++)
				{
					try
					{
						medicineAuth.deletedMedicinePhoto.add(jsonArray.getString(i));
					} catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return medicineAuth;
	}

	public String encodeToString()
	{
		return Network.encodeJSONObject(encodeToJSONObject());
	}

	public static MedicineAuth decodeByString(String str)
	{
		MedicineAuth medicineAuth = parseByJSONObject(Network.parseJSONObject(str));
		return medicineAuth;
	}

	/**
	 * The answer comes from the signature model alone.
	 */
	public boolean hasSignaturePhoto()
	{
		return signatureModel.hasPhoto();
	}
}
