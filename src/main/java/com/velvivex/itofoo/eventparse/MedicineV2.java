/*
 * Describes one medicine in an authorisation, with its name, storage, feeding advice, amount and
 * unit, dosing instructions and photos, using the same two-layer JSON scheme as MedicineAuthV2.
 * parse and encode handle the base fields and the nested Instruction list. parseByJSONObject and
 * encodeToJSONObject call them first, then add each instruction's extended teacher-signature
 * fields, paired by index, plus the local attachment and photo-tracking fields. reset either drops
 * teacher-added instructions or moves each instruction to a new date, and hasTeacherSign reports
 * whether any instruction has a signer.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 單一藥物 Action
 *
 */
public class MedicineV2 {
	
	public static final String UNIT_ML = "ml";
	public static final String UNIT_BOTTLE = "bottle";
	public static final String UNIT_DROP = "drop";
	public static final String UNIT_SPRAY = "spray";
	public static final String UNIT_GRANULE = "granule";
	public static final String UNIT_OINTMENT = "ointment";
	public static final String UNIT_PACKET = "packet";
	public static final String UNIT_SPOON = "spoon";
	public static final String UNIT_PIECE = "piece";
	public static final String UNIT_MG = "mg";
	public static final String UNIT_G = "g";

	/// 服藥說明單位
	public static class Instruction {
		public GregorianCalendar time = null;				// 服用時間
		public GregorianCalendar realtime = null;			// 真實投藥時間
		public Confirmer signer = null;						// 簽名者
		public SinglePhotoModel teacherSign = new SinglePhotoModel("teachersign");
		public String note = null;							// 事件備註
		public boolean nofeed = false;						// 是否拒服藥
		
		/**
		 * Reads one instruction. A missing signer stays null, and the teacher signature fields
		 * come from this same object, not from a nested key.
		 */
		public static Instruction parse(JSONObject json) {
			Instruction i = new Instruction();
			JSONObject r = Network.parseJSONObjectValue(json, "time");
			i.time = BabyEvent.parseDateTimeValue(r);
			r = Network.parseJSONObjectValue(json, "realtime");
			i.realtime = BabyEvent.parseDateTimeValue(r);
			r = Network.parseJSONObjectValue(json, "signer");
			if (r != null) {
				i.signer = Confirmer.parse(r);
			}
			i.teacherSign.parse(json);
			i.note = Network.parseStringValue(json, "note", null);
			i.nofeed = Network.parseBooleanExValue(json, "nofeed", false);
			return i;
		}

		public JSONObject encode() {
			JSONObject json = new JSONObject();
			try {
				// time is written every time, unlike realtime and signer, which are left out when
				// null.
				json.put("time", BabyEvent.createJSONObject(time));
				if (realtime != null) {
					json.put("realtime", BabyEvent.createJSONObject(realtime));
				}
				if (signer != null) {
					json.put("signer", signer.encode());
				}
				teacherSign.encode(json);
				json.put("note", note);
				// nofeed is written as the number 1 or 0, not as a JSON boolean.
				json.put("nofeed", nofeed ? 1 : 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}
		
		/**
		 * Keeps the time of day of time but moves it to date's year, month and day, so an
		 * instruction at 09:30 on one day becomes 09:30 on date. A null date leaves time
		 * unchanged. The real time, signer, teacher signature, note and refusal flag are all
		 * cleared.
		 */
		public void reset(GregorianCalendar date) {
			if (date != null) {
				time.set(GregorianCalendar.YEAR, date.get(GregorianCalendar.YEAR));
				time.set(GregorianCalendar.MONTH, date.get(GregorianCalendar.MONTH));
				time.set(GregorianCalendar.DAY_OF_MONTH, date.get(GregorianCalendar.DAY_OF_MONTH));
			}
			realtime = null;
			signer = null;
			teacherSign.reset();
			note = null;
			nofeed = false;
		}
	}

	//-----------------------------------------------------
	
	public String name = "";							// 藥名
	/**
	 * Defaults to 1, both here and in parse when the key is missing.
	 */
	public int storage = 1;
	/**
	 * -1 means unset: encode leaves it out, and parse restores -1 when it is absent.
	 */
	public int feedadvice = -1;							// 餵食建議型態
	public double ml = 0;								// 餵食量
	public String unit = UNIT_ML;						// 餵食量單位
		
	/**
	 * A nonzero value marks a medicine whose instructions reset discards instead of moving them to
	 * a new date.
	 */
	public int teacheradded = 0;
	public ArrayList<Instruction> instruction = null;	// 服藥說明
	
	public String medicinePhoto = null;					// 單張藥品照片的網址路徑
	
	public String content = null;						// 用量用法
	
	public ArrayList<String> mPhotos = null;			// 藥品照片的網址路徑列表
	
	
	/**
	 * attachment, deletedPhoto, localPhotos and deletedPhotos appear only in the extended form,
	 * written by encodeToJSONObject and read by parseByJSONObject.
	 */
	public String attachment = null;
	public String deletedPhoto = null;
	public ArrayList<String> localPhotos = null;
	public ArrayList<String> deletedPhotos = null;

	public static MedicineV2 parse(JSONObject json) {
		MedicineV2 medicine = new MedicineV2();
		medicine.name = Network.parseStringValue(json, "name", "");
		medicine.storage = Network.parseIntValue(json, "storage", 1);
		medicine.feedadvice = Network.parseIntValue(json, "feedadvice", -1);
		medicine.ml = Network.parseDoubleValue(json, "ml", 0);
		medicine.unit = Network.parseStringValue(json, "unit", UNIT_ML);
		medicine.teacheradded = Network.parseIntValue(json, "teacheradded", 0);
		JSONArray failed_instructions = Network.parseJSONArrayValue(json, "instruction");
		// instruction stays null when the key is absent but becomes a list, possibly empty, when
		// an array is present. Elements that are not objects are skipped, which can make the list
		// shorter than the array.
		if (failed_instructions != null) {
			medicine.instruction = new ArrayList<>();
			int len = failed_instructions.length();
			for (int i = 0; i < len; i++) {
				JSONObject json2 = failed_instructions.optJSONObject(i);
				if (json2 != null) {
					medicine.instruction.add(Instruction.parse(json2));
				}
			}
		}
		medicine.medicinePhoto = Network.parseStringValue(json, "medicinephoto", null);
		JSONArray array = Network.parseJSONArrayValue(json, "mphotos");
		medicine.mPhotos = Network.parseArrayListStringValue(array);
		medicine.content = Network.parseStringValue(json, "content", null);
		return medicine;
	}
	
	/***
	 * 組出 JSONObject
	 * @return JSONObject
	 */
	public JSONObject encode() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("storage", storage);
			if (feedadvice >= 0) {
				json.put("feedadvice", feedadvice);
			}
			json.put("ml", ml);
			json.put("unit", unit);
			json.put("teacheradded", teacheradded);
			// A null list leaves the key out, while an empty list writes an empty array, so parse
			// gives back null or an empty list to match.
			if (instruction != null) {
				JSONArray failed_instructions = new JSONArray();
				if (!instruction.isEmpty()) {
					for (Instruction i : instruction) {
						failed_instructions.put(i.encode());
					}
				}
				json.put("instruction", failed_instructions);
			}
			json.put("medicinephoto", medicinePhoto);
			
			if (mPhotos != null) {
				JSONArray array = Network.encodeArrayListString(mPhotos);
				json.put("mphotos", array);
			}
			json.put("content", content);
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
			if (instruction != null && !instruction.isEmpty()) {
				// Reads back the array encode just built, which holds one object per instruction
				// in the same order, and lets each teacher signature add its extended fields to
				// its own object; the size check guards that index pairing.
				JSONArray failed_instructions = json.optJSONArray("instruction");
				if (failed_instructions != null) {
					int len = failed_instructions.length();
					if (instruction.size() == len) {
						for (int i = 0; i < len; i++) {
							Instruction ins = instruction.get(i);
							JSONObject json_ins = failed_instructions.optJSONObject(i);
							if (ins != null && json_ins != null) {
								ins.teacherSign.encodeToJSONObject(json_ins);
							}
						}
					}
				}
			}

			json.put("attachment", attachment);
			json.put("deletedPhoto", deletedPhoto);
			if (localPhotos != null) {
				json.put("localPhotos", Network.encodeArrayListString(localPhotos));
			}
			if (deletedPhotos != null) {
				json.put("deletedPhotos", Network.encodeArrayListString(deletedPhotos));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/***
	 * 由 JSONObject 解析成物件
	 * @param json JSONObject
	 * @return MedicineV2
	 */
	public static MedicineV2 parseByJSONObject(JSONObject json) {
		// 把 basic 用 parse 產生的結果帶入
		MedicineV2 medicine = parse(json);

		// Pairs each parsed instruction with its array element by index, but only when the counts
		// agree. If the array had three elements and one was not an object, parse kept two
		// instructions, the counts differ, and no extended teacher-signature fields are read for
		// any of them.
		JSONArray failed_instructions = json.optJSONArray("instruction");
		if (failed_instructions != null) {
			int len = failed_instructions.length();
			if (medicine.instruction != null && !medicine.instruction.isEmpty() && medicine.instruction.size() == len) {
				for (int i = 0; i < len; i++) {
					Instruction ins = medicine.instruction.get(i);
					JSONObject json_ins = failed_instructions.optJSONObject(i);
					if (ins != null && json_ins != null) {
						ins.teacherSign.parseByJSONObject(json_ins);
					}
				}
			}
		}

		medicine.attachment = Network.parseStringValue(json, "attachment", null);
		medicine.deletedPhoto = Network.parseStringValue(json, "deletedPhoto", null);
		medicine.localPhotos = Network.parseArrayListStringValue(Network.parseJSONArrayValue(json, "localPhotos"));
		medicine.deletedPhotos = Network.parseArrayListStringValue(Network.parseJSONArrayValue(json, "deletedPhotos"));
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
	 * @return MedicineV2
	 */
	public static MedicineV2 decodeByString(String data) {
		return parseByJSONObject(Network.parseJSONObject(data));
	}
	
	/**
	 * A teacher-added medicine gets its flag cleared and an empty instruction list; otherwise each
	 * instruction is moved to date and cleared through Instruction.reset. With clearPhoto, every
	 * photo field is dropped, while attachment, content, name and dosage stay.
	 */
	public void reset(GregorianCalendar date, boolean clearPhoto) {
		if (teacheradded != 0) {
			teacheradded = 0;
			instruction = new ArrayList<>();
		} else if (instruction != null && !instruction.isEmpty()) {
			for (Instruction i : instruction) {
				i.reset(date);
			}
		}
		if (clearPhoto) {
			medicinePhoto = null;
			deletedPhoto = null;
			mPhotos = null;
			localPhotos = null;
			deletedPhotos = null;
		}
	}
	
	/**
	 * An instruction counts as signed when it has a signer, whatever the teacherSign model holds.
	 */
	public boolean hasTeacherSign() {
		if (instruction != null && !instruction.isEmpty()) {
			for (Instruction ins : instruction) {
				if (ins.signer != null) {
					return true;
				}
			}
		}
		return false;
	}
}
