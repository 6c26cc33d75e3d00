/*
 * Groups event types into titled filter categories and keeps the user's choice of which types are
 * shown in the event list. On first use, the single instance pairs each title with its types by
 * index and skips the vehicle group unless the app strategy enables it. It also builds one flat
 * list of every kept type. That flat list drives both directions of the filter: reading the saved
 * JSON setting into a per-type on/off map, and writing such a map back to JSON.
 */
package com.velvivex.itofoo.event;

import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.IStrategy;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.Setting;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventGrouping {

    private static EventGrouping sInstance;

    /**
     * String resource ids for the category titles; entry i is the title of group i in
     * sFilterEventTypes, so both arrays must keep the same length and order (26 entries each).
     */
    private static final int[] sFilterTitles = new int[] {
            R.string.message_sign,
            R.string.message_temp,
            R.string.message_fooddrink,
            R.string.message_defecate,
            R.string.message_clean,
            R.string.message_health,
            R.string.message_needs,
            R.string.message_remark,
            R.string.message_diaper,
            R.string.message_photo,
            R.string.message_sleep,
            R.string.message_activity,
            R.string.message_emotion,
            R.string.message_newfound,
            R.string.message_accident,
            R.string.message_development,
            R.string.message_broadcast,
            R.string.message_changedresses,
            R.string.message_pottytraining,
            R.string.event_absence,
            R.string.event_report,
            R.string.event_charge,
            R.string.event_table,
            R.string.roll_call_title,
            R.string.message_course,
            R.string.event_vehicle,
    };

    /**
     * Event types per category, matched by index with sFilterTitles, so group 22 (USERDEFINE) is
     * shown under the event_table title.
     */
    private static final BabyEvent[][] sFilterEventTypes = new BabyEvent[][] {
            new BabyEvent[] {
                    BabyEvent.ARRIVAL,
                    BabyEvent.LEAVE,
            },
            new BabyEvent[] {
                    BabyEvent.TEMPERATURE,
            },
            new BabyEvent[] {
                    BabyEvent.DRINKMILK,
                    BabyEvent.DRINKWATER,
                    BabyEvent.SUBFOOD,
                    BabyEvent.BREAKFAST,
                    BabyEvent.LUNCH,
                    BabyEvent.SUPPER,
                    BabyEvent.EXTRAMEAL,
                    BabyEvent.SNACK,
                    BabyEvent.APPETITE,
                    BabyEvent.BREAST,
            },
            new BabyEvent[] {
                    BabyEvent.DEFECATE,
                    BabyEvent.DEFECATEV2,
            },
            new BabyEvent[] {
                    BabyEvent.BATH,
                    BabyEvent.BRUSHTEETH,
                    BabyEvent.CUTNAIL,
                    BabyEvent.CLEANNOSE,
                    BabyEvent.WASHHAND,
                    BabyEvent.WASHFACE,
                    BabyEvent.CLEANHIP,
            },
            new BabyEvent[] {
                    BabyEvent.DRUG,
                    BabyEvent.HEALTH,
            },
            new BabyEvent[] {
                    BabyEvent.NEEDS,
            },
            new BabyEvent[] {
                    BabyEvent.REMARK,
            },
            new BabyEvent[] {
                    BabyEvent.DIAPER,
            },
            new BabyEvent[] {
                    BabyEvent.PHOTO,
                    BabyEvent.VIDEO,
            },
            new BabyEvent[] {
                    BabyEvent.SLEEP,
            },
            new BabyEvent[] {
                    BabyEvent.ACTIVITY,
            },
            new BabyEvent[] {
                    BabyEvent.EMOTION,
            },
            new BabyEvent[] {
                    BabyEvent.NEWFOUND,
            },
            new BabyEvent[] {
                    BabyEvent.ACCIDENT,
            },
            new BabyEvent[] {
                    BabyEvent.INDIVIDUAL_DEVELOPMENT,
            },
            new BabyEvent[] {
                    BabyEvent.BROADCAST,
                    BabyEvent.QUESTIONNAIRE,
            },
            new BabyEvent[] {
                    BabyEvent.CHANGEDRESSES,
            },
            new BabyEvent[] {
                    BabyEvent.POTTYTRAINING,
            },
            new BabyEvent[] {
                    BabyEvent.ABSENCE,
            },
            new BabyEvent[] {
                    BabyEvent.REPORT,
            },
            new BabyEvent[] {
                    BabyEvent.CHARGE,
            },
            new BabyEvent[] {
                    BabyEvent.USERDEFINE,
            },
            new BabyEvent[] {
                    BabyEvent.ROLLCALL,
            },
            new BabyEvent[] {
                    BabyEvent.COURSE,
                    BabyEvent.LEARNINGZONE,
            },
            new BabyEvent[] {
                    BabyEvent.VEHICLE,
            },
    };

    /**
     * One filter category: a title resource id and the event types it covers; the types array is
     * the shared static group, not a copy.
     */
    public static class ItemData {

        public final int titleId;
        public final BabyEvent[] types;

        public ItemData(int titleId, BabyEvent[] types) {
            this.titleId = titleId;
            this.types = types;
        }
    }

    /**
     * Categories in table order, minus the vehicle group when it is disabled; filled once in the
     * constructor.
     */
    private final ArrayList<ItemData> mItemDataArr = new ArrayList<>();
    /**
     * Every type of every kept category, flattened in table order; both filter conversions iterate
     * this list.
     */
    private final ArrayList<BabyEvent> mAllTypeArr = new ArrayList<>();

    private EventGrouping() {
        IStrategy strategy = BaseApplication.sharedApplication().getStrategy();
        for (int i = 0; i < sFilterTitles.length; i++) {
            // The vehicle group is recognised by its first element only, so it must stay first in
            // its array for this check to work.
            if (sFilterEventTypes[i][0] == BabyEvent.VEHICLE &&
                    !strategy.isMapFavorEnabled()) {
                continue;
            }
            mItemDataArr.add(new ItemData(sFilterTitles[i], sFilterEventTypes[i]));
            // Skipping the group here also keeps VEHICLE out of the flat list, so its filter entry
            // is never read or written.
            Collections.addAll(mAllTypeArr, sFilterEventTypes[i]);
        }
    }

    /**
     * Returns the singleton's live list, so any change a caller makes is seen by every later
     * caller.
     */
    public ArrayList<ItemData> getItemArray() {
        return mItemDataArr;
    }

    public ArrayList<BabyEvent> getAllTypeArray() {
        return mAllTypeArr;
    }

    /**
     * Created lazily on the first call and kept afterwards, so the strategy flag is read only once
     * per process.
     */
    public static EventGrouping getInstance() {
        if (sInstance == null) {
            sInstance = new EventGrouping();
        }
        return sInstance;
    }

    /**
     * Returns null when no filter has been saved, so callers can tell "never set" from "all
     * enabled". Otherwise every known type starts enabled and each saved entry then overrides its
     * own code, with "enabled" defaulting to true; for example, a saved
     * [{"evet":E,"enabled":false}] turns off only E. Saved codes that are not in the flat list are
     * still added to the result.
     */
    public SparseArray<Boolean> getEventListFilterArray() {
        JSONArray jsonArray = Setting.sInstance.getJSONArraySettingByKey("ALL_EVENT_LIST_FILTER");
        if (jsonArray == null) return null;

        SparseArray<Boolean> result = new SparseArray<>();
        for (BabyEvent type : mAllTypeArr) {
            result.put(type.getEvent(), true);
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject eventJson = jsonArray.optJSONObject(i);
            result.put(eventJson.optInt("evet"),
                    eventJson.optBoolean("enabled", true));
        }
        return result;
    }

    /**
     * Inverse of getEventListFilterArray: writes one entry per known type, in flat-list order. A
     * type missing from typeArray is written as enabled, and keys of typeArray for unknown types
     * are dropped.
     */
    public JSONArray createEventListFilterArray(SparseArray<Boolean> typeArray) {
        JSONArray result = new JSONArray();
        for (BabyEvent type : mAllTypeArr) {
            Boolean filtered = typeArray.get(type.getEvent());
            JSONObject eventJson = new JSONObject();
            try {
                eventJson.put("evet", type.getEvent());
                eventJson.put("enabled", filtered == null || filtered);
                result.put(eventJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
