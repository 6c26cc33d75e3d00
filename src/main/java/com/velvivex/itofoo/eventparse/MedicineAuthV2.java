/*
 * Holds a medicine authorisation record and converts it to and from JSON in two layers. parse and
 * encode handle the base form: the confirmer with its signature, reaction, cancellation, reasons,
 * the list of MedicineV2 entries, guardian relation, delegation flag, guardian signature and
 * guardian time. parseByJSONObject and encodeToJSONObject first call the base method, then add the
 * signature models' extended fields, the extended MedicineV2 form and the deleted medicine photo
 * list. encodeToString and decodeByString wrap that extended form in a string. reset clears
 * per-event state but keeps the reasons and the medicine list, whose entries are reset in place.
 */
package com.velvivex.itofoo.eventparse;

import android.text.TextUtils;

import com.velvivex.itofoo.eventparse.medicine.Reaction;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicineAuthV2 {
	public static final String REASON_COLD = "cold";					// 感冒
	public static final String REASON_EYE = "eye";						// 眼睛
	public static final String REASON_EAR = "ear";						// 耳朵
	public static final String REASON_NUTRITION = "nutrition";			// 營養
	public static final String REASON_RESPIRATORY = "respiratory";		// 呼吸
	public static final String REASON_SKIN = "skin";					// 皮膚
	public static final String REASON_VACCINE = "vaccine";				// 預防接種
	public static final String REASON_STOMACH = "stomach";				// 腸胃
	public static final String REASON_ORAL = "oral";					// 口服

	public Confirmer confirmer = null;							// 回報人	
	public Reaction reaction = null;							// 反應
	public Canceled canceled = null;							// 停藥
	public ArrayList<String> reason = null;						// 服藥原因
	public ArrayList<MedicineV2> explain = null;				// 藥物說明
	public String guardianRelation = null;						// 監護人關係
	public int isDelegated = 0;									// 是否有 authorization
	public SinglePhotoModel signatureModel = new SinglePhotoModel("guardiansign");
	public SinglePhotoModel confirmerSignModel = new SinglePhotoModel("confirmersign");

	/**
	 * Key for deletedMedicinePhoto, which only the extended form writes and reads; encode and
	 * parse never touch it.
	 */
	private static final String KEY_DELETED_MEDICINE_PHOTO = "deleted_medicine_photo";
	
	/**
	 * Stays null unless parseByJSONObject finds a non-empty array under
	 * KEY_DELETED_MEDICINE_PHOTO; encodeToJSONObject writes it only when it has entries.
	 */
	public ArrayList<String> deletedMedicinePhoto = null;		// 記錄被刪掉的藥品照片
	
	public GregorianCalendar guardianTime = null;				// 監護人簽名的時間
	
	
	
	/**
	 * 解析類別值（含 confirmer 序列化欄位）
	 * @param json json 物件
	 * @return MedicineAuthV2
	 */
	public static MedicineAuthV2 parse(JSONObject json) {
		MedicineAuthV2 medicine = new MedicineAuthV2();
		// The confirmer object has two readers: Confirmer.parse takes the person, and
		// confirmerSignModel takes the signature fields from the same object, mirroring how encode
		// writes them.
		JSONObject json_confirmer = Network.parseJSONObjectValue(json, "confirmer");
		if (json_confirmer != null) {
			medicine.confirmer = Confirmer.parse(json_confirmer);
			medicine.confirmerSignModel.parse(json_confirmer);
		}
		JSONObject json_reaction = Network.parseJSONObjectValue(json, "reaction");
		if (json_reaction != null) {
			medicine.reaction = Reaction.parse(json_reaction);
		}
		JSONObject json_canceled = Network.parseJSONObjectValue(json, "canceled");
		if (json_canceled != null) {
			medicine.canceled = Canceled.parse(json_canceled);
		}
		JSONArray json_reason = Network.parseJSONArrayValue(json, "reason");
		medicine.reason = Network.parseArrayListStringValue(json_reason);

		// explain is always a non-null list after parse, even when the key is missing. Array
		// elements that are not objects are skipped, so three elements of which one is a string
		// give two entries.
		medicine.explain = new ArrayList<>();
		JSONArray json_medicine = Network.parseJSONArrayValue(json, "explain");
		if (json_medicine != null) {
			int len = json_medicine.length();
			for (int i = 0; i < len; i++) {
				JSONObject json_object = json_medicine.optJSONObject(i);
				if (json_object != null) {
					medicine.explain.add(MedicineV2.parse(json_object));
				}
			}
		}
		
		medicine.guardianRelation = Network.parseStringValue(json, "guardianrelation", "");
		medicine.isDelegated = Network.parseIntValue(json, "isdelegated", 0);
		medicine.signatureModel.parse(json);
		
		JSONObject json_g_time = Network.parseJSONObjectValue(json, "guardiantime");
		medicine.guardianTime = BabyEvent.parseDateTimeValue(json_g_time);
		
		return medicine;
	}
	
	/***
	 * 組出 JSONObject
	 * @return JSONObject
	 */
	public JSONObject encode() {
		JSONObject json = new JSONObject();
		try {
			// The signature fields are merged into the confirmer's own object before it is stored,
			// so parse can read both from the single confirmer key.
			if (confirmer != null) {
				JSONObject json_confirmer = confirmer.encode();
				confirmerSignModel.encode(json_confirmer);
				json.put("confirmer", json_confirmer);
			}
			if (reaction != null) {
				json.put("reaction", reaction.encode());
			}
			if (canceled != null) {
				json.put("canceled", canceled.encode());
			}
			// A null or empty reasons list leaves the key out instead of writing an empty array.
			if (reason != null && !reason.isEmpty()) {
				JSONArray json_reason = new JSONArray();
				for (String r: reason) {
					json_reason.put(r);
				}
				json.put("reason", json_reason);
			}
			if (explain != null && !explain.isEmpty()) {
				JSONArray json_medicine = new JSONArray();
				for (MedicineV2 m: explain) {
					json_medicine.put(m.encode());
				}
				json.put("explain", json_medicine);
			}
			json.put("guardianrelation", guardianRelation);
			json.put("isdelegated", isDelegated);
			signatureModel.encode(json);
			if (guardianTime != null) {
				json.put("guardiantime", BabyEvent.createJSONObject(guardianTime));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/***
	 * 組出 JSONObject
	 * @return JSONObject
	 */
	public JSONObject encodeToJSONObject() {
		// 把 basic 用 encode 產生的結果帶入
		JSONObject json = encode();
		try {
			if (confirmer != null) {
				// This is the same object encode stored under confirmer, so writing the extended
				// signature fields into it updates the result without putting it again.
				JSONObject json_confirmer = json.optJSONObject("confirmer");
				if (json_confirmer != null) {
					confirmerSignModel.encodeToJSONObject(json_confirmer);
				}
			}
			// The base explain array is replaced as a whole with the extended MedicineV2 form, not
			// merged with it.
			if (explain != null && !explain.isEmpty()) {
				JSONArray json_medicine = new JSONArray();
				for (MedicineV2 m: explain) {
					json_medicine.put(m.encodeToJSONObject());
				}
				json.put("explain", json_medicine);
			}
			signatureModel.encodeToJSONObject(json);
			if (deletedMedicinePhoto != null && !deletedMedicinePhoto.isEmpty()) {
				JSONArray json_objs = new JSONArray();
				for (String obj : deletedMedicinePhoto) {
					json_objs.put(obj);
				}
				json.put(KEY_DELETED_MEDICINE_PHOTO, json_objs);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/***
	 * 由 JSONObject 解析成物件
	 * @param json JSONObject
	 * @return MedicineAuthV2
	 */
	public static MedicineAuthV2 parseByJSONObject(JSONObject json) {
		// 把 basic 用 parse 產生的結果帶入
		MedicineAuthV2 medicine = parse(json);

		JSONObject json_confirmer = Network.parseJSONObjectValue(json, "confirmer");
		if (json_confirmer != null) {
			medicine.confirmerSignModel.parseByJSONObject(json_confirmer);
		}

		// explain is rebuilt from scratch so that each entry comes from
		// MedicineV2.parseByJSONObject. An element that is not an object makes getJSONObject
		// throw, and the catch skips only that element.
		medicine.explain = new ArrayList<>();
		JSONArray json_medicine = Network.parseJSONArrayValue(json, "explain");
		if (json_medicine != null) {
			int len = json_medicine.length();
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					try {
						medicine.explain.add(MedicineV2.parseByJSONObject(json_medicine.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		medicine.signatureModel.parseByJSONObject(json);

		JSONArray json_objs = Network.parseJSONArrayValue(json, KEY_DELETED_MEDICINE_PHOTO);
		if (json_objs != null) {
			int len = json_objs.length();
			if (len > 0) {
				// The list is created only for a non-empty array, so an empty array leaves
				// deletedMedicinePhoto null, which matches encodeToJSONObject leaving out an empty
				// list.
				medicine.deletedMedicinePhoto = new ArrayList<String>();
				for (int i = 0; i < len; i++) {
					try {
						medicine.deletedMedicinePhoto.add(json_objs.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return medicine;
	}

	/***
	 * 組出 String
	 * @return String
	 */
	public String encodeToString() {
		return Network.encodeJSONObject(encodeToJSONObject());
	}

	/***
	 * 由 String 解析成物件
	 * @param data String
	 * @return MedicineAuthV2
	 */
	public static MedicineAuthV2 decodeByString(String data) {
		return parseByJSONObject(Network.parseJSONObject(data));
	}

	public boolean hasSignaturePhoto() {
		return signatureModel.hasPhoto();
	}
	
	/**
	 * Returns true as soon as any medicine has a non-empty single photo path or a non-empty photo
	 * list; a null or empty explain gives false.
	 */
	public boolean checkMedicineWithPhoto() {
		if (explain != null && !explain.isEmpty()) {			
			for (MedicineV2 m : explain) {
				if (!TextUtils.isEmpty(m.medicinePhoto)) {
					return true;
				}
				if (m.mPhotos != null && !m.mPhotos.isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Clears the confirmer, reaction, cancellation, guardian data, both signatures and the deleted
	 * photos, but keeps reason and the explain list. Each medicine is reset in place, with date
	 * and clearPhoto passed on to it.
	 */
	public void reset(GregorianCalendar date, boolean clearPhoto) {
		confirmer = null;
		reaction = null;
		canceled = null;
		if (explain != null && !explain.isEmpty()) {
			for (MedicineV2 m : explain) {
				m.reset(date, clearPhoto);
			}
		}
		guardianRelation = null;
		isDelegated = 0;
		signatureModel.reset();
		confirmerSignModel.reset();
		deletedMedicinePhoto = null;
		guardianTime = null;
	}
	
	/**
	 * Looks for a signer on each medicine's instructions, not at any signature photo.
	 */
	public boolean isExplainHasTeacherSign() {
		if (explain != null && !explain.isEmpty()) {
			for (MedicineV2 m : explain) {
				if (m.hasTeacherSign()) {
					return true;
				}
			}
		}
		return false;
	}
}
