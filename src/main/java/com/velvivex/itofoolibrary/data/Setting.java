/*
 * Stores app settings in two layers: global string values keyed by name, kept as CoreDataSetting
 * rows, and one JSON object per baby id, kept as CoreDataBabySetting rows. Each read checks an
 * in-memory cache first, falls back to a DAO query by id and caches any row it finds; each write
 * updates the cache before calling createOrUpdate on the row. The typed getters and setters sit on
 * top of these: a global key can hold an encoded JSON object or array, and every value for one
 * baby lives as a key inside that baby's single JSON object, so setters read, modify and re-store
 * the whole object. Caught SQL and JSON exceptions are printed and swallowed, so callers get the
 * default, null or an unchanged value instead.
 */
package com.velvivex.itofoolibrary.data;

import android.text.TextUtils;
import android.util.SparseArray;

import com.velvivex.itofoolibrary.storage.CoreDataBabySetting;
import com.velvivex.itofoolibrary.storage.CoreDataSetting;

import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting {

	/**
	 * Shared instance, so every caller sees the same two caches.
	 */
	public static final Setting sInstance = new Setting();

    /**
     * Only the in-memory caches are cleared; stored rows stay, and the next read of any key
     * reloads it from the database.
     */
    public void onLogout() {
        mKeyValues.clear();
        mBabyKeyValues.clear();
    }

	/**
	 * Key and app-name constants used by callers; the getters and setters here treat them as
	 * opaque strings.
	 */
	public static final String KEY_COMMUNITY_AUTH = "KEY_COMMUNITY_AUTH";
	public static final String ALL_PRE_SIGN = "ALL_PRE_SIGN";
	public static final String PRE_SIGN_SHOWN = "PRE_SIGN_SHOWN";
	public static final String APP_TODDLER = "TODDLER";

	/**
	 * Cache of raw global values. A null stored here looks the same as a missing entry, so the
	 * next read queries the database again.
	 */
	private final Map<String, String> mKeyValues = new HashMap<String, String>();
	/**
	 * Cache of parsed per-baby objects keyed by baby id. The setters modify these cached instances
	 * in place before persisting them.
	 */
	private final SparseArray<JSONObject> mBabyKeyValues = new SparseArray<JSONObject>();

	/**
	 * A cache miss queries the row whose id is the key. A found value is cached; a missing row is
	 * not, so each lookup of an absent key goes back to the DAO. If newDaoImpl returns null, the
	 * result is null.
	 */
	public String getSettingByKey(final String key) {
		String value = mKeyValues.get(key);
		if (value == null) {
			CoreDataSetting.InnerDaoImpl impl = CoreDataSetting.newDaoImpl();
			if (impl != null) {
				try {
					CoreDataSetting setting = impl.queryForId(key);
					if (setting != null) {
						value = setting._value;
						mKeyValues.put(key, value);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	/**
	 * Null or empty strings return null without calling the parser.
	 */
	public JSONObject getJSONObjectSettingByKey(final String key) {
		String value = getSettingByKey(key);
		if (!TextUtils.isEmpty(value)) {
			return com.velvivex.itofoolibrary.network.Network.parseJSONObject(value);
		}
		return null;
	}

	/**
	 * The has check keeps an absent sub-key on the default path; a value that getBoolean cannot
	 * read as a boolean throws, is logged, and also yields the default.
	 */
	public boolean getBooleanSettingByKeyJSONObject(final String key, final String subKey, boolean defaultValue) {
		JSONObject jobj = getJSONObjectSettingByKey(key);
		if (jobj != null && jobj.has(subKey)) {
			try {
				return jobj.getBoolean(subKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}

	/**
	 * optInt coerces numeric values, so {"n":"3"} gives 3, while a non-numeric value gives
	 * defaultValue.
	 */
	public int getIntSettingByKeyJSONObject(final String key, final String subKey, int defaultValue) {
		JSONObject jobj = getJSONObjectSettingByKey(key);
		if (jobj != null && jobj.has(subKey)) {
			return jobj.optInt(subKey, defaultValue);
		}
		return defaultValue;
	}

	public String getStringSettingByKeyJSONObject(final String key, final String subKey, String defaultValue) {
		JSONObject jobj = getJSONObjectSettingByKey(key);
		if (jobj != null && jobj.has(subKey)) {
			return jobj.optString(subKey, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Same null-or-empty guard as the object getter, applied to a stored JSON array.
	 */
	public JSONArray getJSONArraySettingByKey(final String key) {
		final String json = getSettingByKey(key);
		return TextUtils.isEmpty(json) ? null : com.velvivex.itofoolibrary.network.Network.parseJSONArray(json);
	}

	/**
	 * True when the stored object has the sub-key at all, whatever its value; false when the key
	 * has no value, an empty value, or no parsed object.
	 */
	public boolean hasSettingByKey(final String key, final String subKey) {
    	boolean success = false;
		JSONObject jobj = getJSONObjectSettingByKey(key);
		if (jobj != null) {
			success = jobj.has(subKey);
		}
    	return success;
	}

	/**
	 * The cache is written before the database, so if createOrUpdate throws, readers still see the
	 * new value until onLogout clears the cache.
	 */
	public void setSettingWithKeyValue(final String key, final String value) {
		mKeyValues.put(key, value);
		CoreDataSetting.InnerDaoImpl impl = CoreDataSetting.newDaoImpl();
		try {
			CoreDataSetting setting = new CoreDataSetting();
			setting._key = key;
			setting._value = value;
			impl.createOrUpdate(setting);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the cached entry and the row together, so a later read finds neither and returns
	 * null.
	 */
	public void deleteSettingWithKey(final String key) {
		mKeyValues.remove(key);
		CoreDataSetting.InnerDaoImpl impl = CoreDataSetting.newDaoImpl();
		try {
			impl.deleteById(key);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read-modify-write of the whole object: with {"a":true} stored, setting sub-key "b" to false
	 * re-encodes and stores {"a":true,"b":false}. A missing or empty stored value starts from an
	 * empty object.
	 */
	public void setBooleanSettingByKeyJSONObject(final String key, final String subKey, boolean value) {
		JSONObject jobj = getJSONObjectSettingByKey(key);
		if (jobj == null) {
			jobj = new JSONObject();
		}
		if (jobj != null) {
			if (jobj.has(subKey)) {
				jobj.remove(subKey);
			}
			try {
				jobj.put(subKey, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setSettingWithKeyValue(key, com.velvivex.itofoolibrary.network.Network.encodeJSONObject(jobj));
		}
	}

	/**
	 * Same read-modify-write as the boolean setter, for any value that JSONObject.put accepts;
	 * with org.json, a null value leaves the sub-key removed.
	 */
	public void setSettingByKeyJSONObject(final String key, final String subKey, final Object value) {
		JSONObject jobj = getJSONObjectSettingByKey(key);
		if (jobj == null) {
			jobj = new JSONObject();
		}
		if (jobj != null) {
			if (jobj.has(subKey)) {
				jobj.remove(subKey);
			}
			try {
				jobj.put(subKey, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setSettingWithKeyValue(key, com.velvivex.itofoolibrary.network.Network.encodeJSONObject(jobj));
		}
	}

	/**
	 * Passing null deletes the key instead of storing an encoded null.
	 */
	public void setJSONObjectSettingByKey(final String key, JSONObject jobj) {
		if (jobj != null) {
			setSettingWithKeyValue(key, com.velvivex.itofoolibrary.network.Network.encodeJSONObject(jobj));
		} else {
			deleteSettingWithKey(key);
		}
	}

	/**
	 * Same null-means-delete rule as for objects.
	 */
	public void setJSONArraySettingByKey(final String key, JSONArray jarr) {
		if (jarr != null) {
			final String json = com.velvivex.itofoolibrary.network.Network.encodeJSONArray(jarr);
			setSettingWithKeyValue(key, json);
		} else {
			deleteSettingWithKey(key);
		}
	}

    //======== Settings by baby ========
	private JSONObject getSettingByBaby(final int babyId) {
		// Returns the cached instance itself, which the baby setters then modify. A missing row
		// returns null and is not cached, so each call for a baby with no record queries again.
		JSONObject jobj = mBabyKeyValues.get(babyId);
		if (jobj == null) {
			CoreDataBabySetting.InnerDaoImpl impl = CoreDataBabySetting.newDaoImpl();
			if (impl != null) {
				try {
					CoreDataBabySetting setting = impl.queryForId(babyId);
					if (setting != null) {
						final String json = setting._value;
						jobj = com.velvivex.itofoolibrary.network.Network
								.parseJSONObject(json);
						mBabyKeyValues.put(babyId, jobj);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return jobj;
	}

    /**
     * getString in org.json converts non-string values, so a stored 5 comes back as "5".
     */
    public String getStringSettingByBabyKey(final int babyId, final String key, final String defValue) {
        String value = defValue;
        JSONObject jobj = getSettingByBaby(babyId);
        if (jobj != null && jobj.has(key)) {
            try {
                value = jobj.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

	/**
	 * A value that getBoolean cannot read as a boolean throws, is logged, and leaves defValue.
	 */
	public boolean getBooleanSettingByBabyKey(final int babyId, final String key, final boolean defValue) {
		boolean value = defValue;
		JSONObject jobj = getSettingByBaby(babyId);
		if (jobj != null && jobj.has(key)) {
			try {
				value = jobj.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * optJSONObject gives null when the key holds something other than an object.
	 */
	public JSONObject getJSONObjectSettingByBabyKey(final int babyId, final String key) {
		JSONObject value = null;
		JSONObject jobj = getSettingByBaby(babyId);
		if (jobj != null && jobj.has(key)) {
			value = jobj.optJSONObject(key);
		}
		return value;
	}

	/**
	 * optLong falls back to defaultValue when the stored value cannot be read as a number.
	 */
	public long getLongSettingByBabyKey(final int babyId, final String key, long defaultValue) {
		long time = defaultValue;
		JSONObject jobj = getSettingByBaby(babyId);
		if (jobj != null && jobj.has(key)) {
			time = jobj.optLong(key, defaultValue);
		}
		return time;
	}

	/**
	 * A stored 0, a missing key or an unreadable value all give null, so 0 cannot stand for a real
	 * epoch time. Example: {"t":1000} gives a calendar set to 1000 ms.
	 */
	public GregorianCalendar getCalendarSettingByBabyKey(final int babyId, final String key) {
		GregorianCalendar cal = null;
		JSONObject jobj = getSettingByBaby(babyId);
		if (jobj != null && jobj.has(key)) {
			long time = jobj.optLong(key);
			if (time != 0) {
				cal = new GregorianCalendar();
				cal.setTimeInMillis(time);
			}
		}
		return cal;
	}

	/**
	 * The cache entry is set before the database write, so a failed createOrUpdate leaves the
	 * cache ahead of the stored row.
	 */
	private void setBabySettingWithBabyId(final int babyId, JSONObject jobj) {
		mBabyKeyValues.put(babyId, jobj);
		CoreDataBabySetting.InnerDaoImpl impl = CoreDataBabySetting.newDaoImpl();
		try {
			CoreDataBabySetting setting = new CoreDataBabySetting();
			setting._babyId = babyId;
			setting._value = com.velvivex.itofoolibrary.network.Network.encodeJSONObject(jobj);
			impl.createOrUpdate(setting);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    /**
     * A null value only removes the key, but the baby record is still re-saved.
     */
    public void setStringSettingByBabyKey(final int babyId, final String key, final String value) {
        JSONObject jobj = getSettingByBaby(babyId);
        if (jobj == null) {
            jobj = new JSONObject();
        }
        if (jobj != null) {
            if (jobj.has(key)) {
                jobj.remove(key);
            }
            if (value != null) {
                try {
                    jobj.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            setBabySettingWithBabyId(babyId, jobj);
        }
    }

	/**
	 * Replaces any existing value under key, then saves the whole baby object.
	 */
	public void setBooleanSettingByBabyKey(final int babyId, final String key, final boolean value) {
		JSONObject jobj = getSettingByBaby(babyId);
		if (jobj == null) {
			jobj = new JSONObject();
		}
		if (jobj != null) {
			if (jobj.has(key)) {
				jobj.remove(key);
			}
			try {
				jobj.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setBabySettingWithBabyId(babyId, jobj);
		}
	}

	/**
	 * With org.json, putting a null value leaves the key removed, so null clears this entry.
	 */
	public void setJSONObjectSettingByBabyKey(final int babyId, final String key, final JSONObject value) {
		JSONObject jobj = getSettingByBaby(babyId);
		if (jobj == null) {
			jobj = new JSONObject();
		}
		if (jobj != null) {
			if (jobj.has(key)) {
				jobj.remove(key);
			}
			try {
				jobj.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setBabySettingWithBabyId(babyId, jobj);
		}
	}

	/**
	 * Stored as a JSON number, which getLongSettingByBabyKey reads back with optLong.
	 */
	public void setLongSettingByBabyKey(final int babyId, final String key, final long value) {
		JSONObject jobj = getSettingByBaby(babyId);
		if (jobj == null) {
			jobj = new JSONObject();
		}
		if (jobj != null) {
			if (jobj.has(key)) {
				jobj.remove(key);
			}
			try {
				jobj.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setBabySettingWithBabyId(babyId, jobj);
		}
	}

	/**
	 * Saves epoch milliseconds; null removes the key, which the calendar getter then reads back as
	 * null.
	 */
	public void setCalendarSettingByBabyKey(final int babyId, final String key, GregorianCalendar time) {
		JSONObject jobj = getSettingByBaby(babyId);
		if (jobj == null) {
			jobj = new JSONObject();
		}
		if (jobj != null) {
			if (jobj.has(key)) {
				jobj.remove(key);
			}
			if (time != null) {
				try {
					jobj.put(key, time.getTimeInMillis());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			setBabySettingWithBabyId(babyId, jobj);
		}
	}

	public static final String SOUND_PLAY = "SOUND_PLAY";
    public static final String BABY_LIST_MODE = "BABY_LIST_MODE";
	public static final String BABY_SLEEP_RECORD_TIME = "BABY_SLEEP_RECORD_TIME";
	public static final String BABY_LIST_SORT_MODE = "BABY_LIST_SORT_MODE";
	/**
	 * Integer values for the BABY_LIST_SORT_MODE setting; only these three are defined here.
	 */
	public static final int BABY_LIST_SORT_MODE_DEFAULT = 0;
	public static final int BABY_LIST_SORT_MODE_AGE_DESC = 1;
	public static final int BABY_LIST_SORT_MODE_AGE_ASC = 2;
	public static final String BABY_EVENT_SHARE_TO_COMMUNITY_TIP = "BABY_EVENT_SHARE_TO_COMMUNITY_TIP";
	public static final String BABY_LIST_FAVORITE_TODAY_TOGGLE_FLAG = "BABY_LIST_FAVORITE_TODAY_TOGGLE_FLAG";
	public static final String BABY_LIST_FAVORITE_YESTERDAY_TOGGLE_FLAG = "BABY_LIST_FAVORITE_YESTERDAY_TOGGLE_FLAG";
	public static final String BABY_LIST_FAVORITE_EARLIER_TOGGLE_FLAG = "BABY_LIST_FAVORITE_EARLIER_TOGGLE_FLAG";
	public static final String BABY_GROWTH_DATA_PUSH = "BABY_GROWTH_DATA_PUSH";
	public static final String ALL_EVENT_LIST_FILTER = "ALL_EVENT_LIST_FILTER"; //事件列表按事件类型过滤
	public static final String ALL_TEMP_PART = "ALL_TEMP_PART"; //最后所使用的体温计类型
	public static final String TEMP_RECORDPART = "TEMP_RECORDPART";
    public static final String ALL_AUDIO_SOUND = "ALL_AUDIO_SOUND";
    public static final String ALL_BIANBIAN = "ALL_BIANBIAN";
    public static final String ALL_POTTYTRAINING = "ALL_POTTYTRAINING";

	public static final String VEHICLE_ID = "VEHICLE_ID";
	public static final String GROUP_ID = "GROUP_ID";
	public static final String ALL_VEHICLE_GROUP_RUNNING = "ALL_VEHICLE_GROUP_RUNNING";

	/*收集最后使用的牛奶的时间的精度与类型，及做为默认值*/
	public static final String BABY_MILK_RECORDTIME_PRECISION = "BABY_MILK_RECORDTIME_PRECISION";
	public static final String BABY_MILK_RECORDTIME_TYPEINDEX = "BABY_MILK_RECORDTIME_TYPEINDEX";
	public static final String BABY_MILK_RECORDTIME_VOLINDEX = "BABY_MILK_RECORDTIME_VOLINDEX";
	/*收集显示右上角提示大便的按钮是哪一个*/
	public static final String BIANBIAN_RECORDTIME = "BIANBIAN_RECORDTIME";
	public static final String POTTYTRAINING_RECORDTIME = "POTTYTRAINING_RECORDTIME";
	public static final String SLEEP_RECORDTIME = "SLEEP_RECORDTIME";
	public static final String ALL_SLEEP = "ALL_SLEEP";

	public static final String ALL_BREAST_RECORD = "ALL_BREAST_RECORD_BABY_ID";

	public static final String BABY_CLEAN_RECORDTIME_CUTNAIL = "BABY_CLEAN_RECORDTIME_CUTNAIL";//最后修剪指甲记录时间
	public static final String BABY_CLEAN_RECORDTIME_CLEANNOSE = "BABY_CLEAN_RECORDTIME_CLEANNOSE"; //最后清洁鼻腔记录时间
	public static final String BABY_CLEAN_RECORDTIME_BRUSHTEETH = "BABY_CLEAN_RECORDTIME_BRUSHTEETH";  //最后刷牙记录时间
	public static final String BABY_CLEAN_RECORDTIME_BATH = "BABY_CLEAN_RECORDTIME_BATH"; //最后洗澡记录时间
	public static final String BABY_CLEAN_RECORDTIME_WASHHAND = "BABY_CLEAN_RECORDTIME_WASHHAND";    //最后洗手记录时间

	public static final String ALL_CLEAN_RECORDTIME_CUTNAIL = "CUTNAIL";
	public static final String ALL_CLEAN_RECORDTIME_CLEANNOSE = "CLEANNOSE";
	public static final String ALL_CLEAN_RECORDTIME_BRUSHTEETH = "BRUSHTEETH";
	public static final String ALL_CLEAN_RECORDTIME_BATH = "BATH";
	public static final String ALL_CLEAN_RECORDTIME_WASHHAND = "WASHHAND";
	public static final String ALL_CLEAN_RECORDTIME_WASHFACE = "WASHFACE";
	public static final String ALL_CLEAN_RECORDTIME_CLEANHIP = "CLEANHIP";
	public static final String ALL_CLEAN_RECORDTIME = "ALL_CLEAN_RECORDTIME_BATH";

    /**
     * Further key constants, used by callers like the ones above.
     */
    public static final String TODDLER_EVENT_NEEDS_REPLY_SWITCH = "TODDLER_EVENT_NEEDS_REPLY_SWITCH";
    public static final String TODDLER_EVENT_REPORT_REPLY_SWITCH = "TODDLER_EVENT_REPORT_REPLY_SWITCH";
	
}
