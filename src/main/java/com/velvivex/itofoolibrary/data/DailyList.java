/*
 * Builds calendar queries for a baby or a kindergarten and caches the returned calendar entries by
 * id and by day, so callers can ask whether a day has entries and fetch them. The query methods
 * only build the URL and the start and end parameters, then hand the raw response to the caller's
 * callback. The caller must pass that response string to updateList, which merges it into the two
 * maps; reset empties them. Static Pair tables map JSON keys to string resource ids for section
 * titles and row labels, and getTitleByIndexkey and getKeyByIndexkey look those ids up.
 */
package com.velvivex.itofoolibrary.data;

import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyList {
    /**
     * Goes between the SSL service domain and each path below, e.g. domain + "/v1" +
     * "/baby/42/calendar".
     */
    public static final String kBaseUrlVersion = "/v1";
    public static final String kSubBabyCalendar = "/baby/{baby}/calendar";
    /**
     * Replaced by the decimal baby id inside kSubBabyCalendar.
     */
    public static final String URL_BABY_REPLACE_HOLDER = "{baby}";
    public static final String URL_PARAMETER_KEY_baby = "baby";
    public static final String URL_PARAMETER_KEY_start = "start";
    public static final String URL_PARAMETER_KEY_end = "end";
    public static final String URL_PARAMETER_KEY_department = "department";

    /**
     * Lookups use HashMap equality on GregorianCalendar, so the calendar passed to hasDaily must
     * equal a stored key exactly. Keys are the dates produced by BabyEvent.getIntDate(..., true),
     * and a calendar that differs in time of day or in other calendar fields will not match.
     */
    public interface BaseDailyList {
        boolean hasDaily(GregorianCalendar gc);
        ArrayList<GregorianCalendar> getDailyCalendars();
    }

    public static class BabyDailyList implements BaseDailyList {
        /**
         * Latest object seen for each server id. When an update arrives, this map locates the day
         * the previous copy was filed under.
         */
        private final SparseArray<JSONObject> _mapIdCalendar = new SparseArray<>();
        /**
         * Day to entries. A day key is removed as soon as its list becomes empty, and a new list
         * always receives an entry, so a present key always means at least one entry.
         */
        private final HashMap<GregorianCalendar, ArrayList<JSONObject>> _mapTimeCalendar = new HashMap<>();

        /**
         * start and end are sent as Unix seconds using integer division, e.g. 1700000000123 ms
         * becomes "1700000000". The response is not parsed here. A null callback means the result
         * is dropped.
         */
        public void queryCalendar(int babyId, GregorianCalendar start, GregorianCalendar end, final Network.OnJsonResult callback) {
            // For babyId 42 the URL is domain + "/v1/baby/42/calendar".
            String url = Network.getInstance().getDomainSSLService() + kBaseUrlVersion + kSubBabyCalendar.replace(URL_BABY_REPLACE_HOLDER, String.valueOf(babyId));
            ArrayList<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>(URL_PARAMETER_KEY_start, String.valueOf(start.getTimeInMillis() / 1000)));
            params.add(new Pair<>(URL_PARAMETER_KEY_end, String.valueOf(end.getTimeInMillis() / 1000)));
            Network.getInstance().jsonMethodGet(url, params, new Network.OnJsonResult() {
                @Override
                public void onJsonResult(long methodId, String result, int rawCode) {
                    if (callback != null)
                        callback.onJsonResult(methodId, result, rawCode);
                }
            });
        }

        /**
         * Merges rather than replaces, so entries missing from the response stay cached. A
         * response that cannot be parsed, or has no "calendars" array or an empty one, leaves the
         * cache untouched.
         */
        public void updateList(String response) {
            JSONObject jsonObjectResponse = Network.parseJSONObject(response);
            if (null == jsonObjectResponse)
                return;
            JSONArray calendarArray = jsonObjectResponse.optJSONArray("calendars");
            if (null == calendarArray || 0 == calendarArray.length())
                return;
            for (int i = 0; i < calendarArray.length(); i++) {
                JSONObject calendarObject = calendarArray.optJSONObject(i);
                int calendarId = calendarObject.optInt("id");
                // An id seen before is first taken out of the day it was filed under, so an entry
                // whose time moved does not appear on both days.
                JSONObject orgObject = _mapIdCalendar.get(calendarId);
                if (orgObject != null) {
                    JSONObject timeObject = Network.parseJSONObjectValue(orgObject, "time");
                    // Uses the same normalization as the storing step below, so the key matches
                    // the one the old copy was put under.
                    GregorianCalendar date = BabyEvent.getIntDate(BabyEvent.parseDateTimeValue(timeObject), true);
                    ArrayList<JSONObject> newCalendarList = _mapTimeCalendar.get(date);
                    if (newCalendarList != null) {
                        // This remove matches the exact instance kept in _mapIdCalendar, which is
                        // the instance that was added to this list.
                        newCalendarList.remove(orgObject);
                        // Dropping the emptied day stops hasDaily and getDailyCalendars from
                        // reporting it.
                        if (newCalendarList.size() == 0) {
                            _mapTimeCalendar.remove(date);
                        }
                    }
                }
                JSONObject timeObject = Network.parseJSONObjectValue(calendarObject, "time");
                GregorianCalendar date = BabyEvent.getIntDate(BabyEvent.parseDateTimeValue(timeObject), true);
                // Replaces the id's previous object, so the next update removes this newer copy.
                _mapIdCalendar.put(calendarId, calendarObject);
                ArrayList<JSONObject> newCalendarList = _mapTimeCalendar.get(date);
                if (newCalendarList == null) {
                    newCalendarList = new ArrayList<>();
                    _mapTimeCalendar.put(date, newCalendarList);
                }
                newCalendarList.add(calendarObject);
            }
        }

        @Override
        public boolean hasDaily(GregorianCalendar gc) {
            // gc must equal a normalized day key; any other calendar on the same day returns
            // false.
            return _mapTimeCalendar.get(gc) != null;
        }

        @Override
        public ArrayList<GregorianCalendar> getDailyCalendars() {
            // Copies the keys in HashMap iteration order, which is not chronological.
            return new ArrayList<>(_mapTimeCalendar.keySet());
        }

        /**
         * Returns the cached list itself, not a copy, so changes made by the caller alter the
         * cache. Returns null when the day has no entries.
         */
        public ArrayList<JSONObject> getDailyObject(GregorianCalendar gc) {
            ArrayList<JSONObject> calendarList = _mapTimeCalendar.get(gc);
            if (calendarList != null) {
                return calendarList;
            }

            return null;
        }

        /**
         * Both maps are cleared together so the id index never points at a day that no longer
         * exists.
         */
        public void reset() {
            _mapIdCalendar.clear();
            _mapTimeCalendar.clear();
        }
    }

    public static final String kSubKindergartenCalendar = "/kindergarten/{kindergarten}/calendar/";
    public static final String URL_KINDERGARTEN_REPLACE_HOLDER = "{kindergarten}";
    /**
     * Same caching scheme as BabyDailyList, except each day holds at most one object per
     * department.
     */
    public static class KindergartenDailyList implements BaseDailyList {
        private final SparseArray<JSONObject> _mapIdCalendar = new SparseArray<>();
        // per day: calendar objects keyed by department
        private final HashMap<GregorianCalendar, SparseArray<JSONObject>> _mapTimeCalendar = new HashMap<>();

        /**
         * Static, unlike the baby query. The department parameter is omitted when it is null or
         * ""; start and end are again sent as seconds.
         */
        public static void queryCalendar(int kindergarten
                , String department
                , GregorianCalendar start
                , GregorianCalendar end
                , final Network.OnJsonResult callback) {
            // For kindergarten 5 the URL is domain + "/v1/kindergarten/5/calendar/".
            String url = Network.getInstance().getDomainSSLService() + kBaseUrlVersion + kSubKindergartenCalendar.replace(URL_KINDERGARTEN_REPLACE_HOLDER, String.valueOf(kindergarten));
            ArrayList<Pair<String, String>> params = new ArrayList<>();
            if (!TextUtils.isEmpty(department)) {
                params.add(new Pair<>(URL_PARAMETER_KEY_department, department));
            }
            params.add(new Pair<>(URL_PARAMETER_KEY_start, String.valueOf(start.getTimeInMillis() / 1000)));
            params.add(new Pair<>(URL_PARAMETER_KEY_end, String.valueOf(end.getTimeInMillis() / 1000)));
            Network.getInstance().jsonMethodGet(url, params, new Network.OnJsonResult() {
                @Override
                public void onJsonResult(long methodId, String result, int rawCode) {
                    if (callback != null)
                        callback.onJsonResult(methodId, result, rawCode);
                }
            });
        }

        /**
         * A response with a zero or missing "community" is ignored, as is one with no "calendars"
         * array. An empty array passes the check and changes nothing.
         */
        public void updateList(String response) {
            JSONObject jsonObjectResponse = Network.parseJSONObject(response);
            if (null == jsonObjectResponse)
                return;
            int kindergarten = jsonObjectResponse.optInt("community");
            JSONArray calendarArray = jsonObjectResponse.optJSONArray("calendars");
            if (0 == kindergarten || null == calendarArray)
                return;
            for (int i = 0; i < calendarArray.length(); i++) {
                JSONObject calendarObject = calendarArray.optJSONObject(i);
                int calendarId = calendarObject.optInt("id");
                // A missing department reads as 0, so all such entries share slot 0 of their day.
                int department = calendarObject.optInt("department");
                JSONObject orgObject = _mapIdCalendar.get(calendarId);
                if (orgObject != null) {
                    JSONObject timeObject = Network.parseJSONObjectValue(orgObject, "time");
                    GregorianCalendar date = BabyEvent.getIntDate(BabyEvent.parseDateTimeValue(timeObject), true);
                    SparseArray<JSONObject> newCalendarList = _mapTimeCalendar.get(date);
                    if (newCalendarList != null) {
                        // The slot removed is keyed by the incoming entry's department value.
                        newCalendarList.remove(department);
                        if (newCalendarList.size() == 0) {
                            _mapTimeCalendar.remove(date);
                        }
                    }
                }
                JSONObject timeObject = Network.parseJSONObjectValue(calendarObject, "time");
                GregorianCalendar date = BabyEvent.getIntDate(BabyEvent.parseDateTimeValue(timeObject), true);
                _mapIdCalendar.put(calendarId, calendarObject);
                SparseArray<JSONObject> newCalendarList = _mapTimeCalendar.get(date);
                if (newCalendarList == null) {
                    newCalendarList = new SparseArray<>();
                    _mapTimeCalendar.put(date, newCalendarList);
                }
                // put replaces any object already filed for this department on this day, e.g. two
                // entries for department 3 on the same day leave only the later one.
                newCalendarList.put(department, calendarObject);
            }
        }

        @Override
        public boolean hasDaily(GregorianCalendar gc) {
            return _mapTimeCalendar.get(gc) != null;
        }

        @Override
        public ArrayList<GregorianCalendar> getDailyCalendars() {
            return new ArrayList<>(_mapTimeCalendar.keySet());
        }

        /**
         * Returns whichever day's map HashMap iteration yields first, so it identifies a
         * particular day only when the cache holds a single day. Returns null when the cache is
         * empty.
         */
        public SparseArray<JSONObject> getTodaysDaily() {
            for (SparseArray<JSONObject> dailyList : _mapTimeCalendar.values()) {
                return dailyList;
            }
            return null;
        }

        /**
         * Returns the cached SparseArray itself, keyed by department, or null for a day with no
         * entries.
         */
        public SparseArray<JSONObject> getDailyObject(GregorianCalendar gc) {
            SparseArray<JSONObject> calendarList = _mapTimeCalendar.get(gc);
            if (calendarList != null) {
                return calendarList;
            }
            return null;
        }

        /**
         * Clears both indexes together, as in the baby list.
         */
        public void reset() {
            _mapIdCalendar.clear();
            _mapTimeCalendar.clear();
        }
    }

    public static final String kSubKindergartenInfo = "/kindergarten/info/";

    /**
     * ids is sent verbatim as the "ids" parameter, and the raw response is passed to the callback
     * if one is given.
     */
    public static void queryKindergartenInfo(String ids, final Network.OnJsonResult callback) {
        String url = Network.getInstance().getDomainSSLService() + kBaseUrlVersion + kSubKindergartenInfo;
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("ids", ids));
        Network.getInstance().jsonMethodGet(url, params, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long methodId, String result, int rawCode) {
                if (callback != null)
                    callback.onJsonResult(methodId, result, rawCode);
            }
        });
    }

    /**
     * Section key to title resource, listed in the same order as the row arrays in mCommunityRows:
     * "activePlan" with activeRowArray, then "workPlan" with workRowArray.
     */
    public static Pair<String, Integer>[] communitySectionArray = new Pair[] {
            new Pair<>("activePlan", R.string.community_daily_activeplan)
            , new Pair<>("workPlan", R.string.community_daily_workplan)
    };

    public static Pair<String, Integer>[] activeRowArray = new Pair[] {
            new Pair<>("holidays", R.string.community_daily_holidays)
            , new Pair<>("parentEdu", R.string.community_daily_parentedu)
            , new Pair<>("devReview", R.string.community_daily_devreview)
            , new Pair<>("eduActivities", R.string.community_daily_eduactivities)
            , new Pair<>("healthCare", R.string.community_daily_healthcare)
            , new Pair<>("administration", R.string.community_daily_administration)
            , new Pair<>("others", R.string.community_daily_others)
    };

    public static Pair<String, Integer>[] workRowArray = new Pair[] {
            new Pair<>("workPlan", R.string.community_daily_workplan)
    };

    /**
     * Each element is the row array for the community section at the same position.
     */
    public static Pair<String, Integer>[][] mCommunityRows = new Pair[][] {
            activeRowArray
            , workRowArray
    };

    /**
     * Five sections in the same order as the five row arrays in mDepartmentRows. "other" and
     * "remark" reuse string resources from other screens.
     */
    public static Pair<String, Integer>[] departmentSectionArray = new Pair[] {
            new Pair<>("meal", R.string.department_daily_meal)
            , new Pair<>("study", R.string.department_daily_study)
            , new Pair<>("other", R.string.community_daily_others)
            , new Pair<>("lesson", R.string.department_daily_lesson)
            , new Pair<>("remark", R.string.event_health_detail)
    };

    /**
     * Keys that getTitleByIndexkey resolves but that have no row array in mDepartmentRows.
     */
    public static Pair<String, Integer>[] departmentHiddenArray = new Pair[] {
            new Pair<>("teacher", R.string.department_daily_teacher)
    };

    public static Pair<String, Integer>[] mealRowArray = new Pair[] {
            new Pair<>("breakfast", R.string.event_title_breakfast)
            , new Pair<>("lunch", R.string.event_title_lunch)
            , new Pair<>("dinner", R.string.event_title_supper)
            , new Pair<>("fruit", R.string.event_title_fruit)
            , new Pair<>("supplement", R.string.event_title_extrameal)
            , new Pair<>("snacks", R.string.event_snack)
    };

    public static Pair<String, Integer>[] studyRowArray = new Pair[] {
            new Pair<>("picturebook", R.string.department_daily_picturebook)
            , new Pair<>("song", R.string.department_daily_song)
            , new Pair<>("activity", R.string.event_title_activity)
    };

    public static Pair<String, Integer>[] otherRowArray = new Pair[] {
            new Pair<>("other", R.string.community_daily_others)
    };

    public static Pair<String, Integer>[] lessonRowArray = new Pair[] {
            new Pair<>("lesson", R.string.department_daily_lesson)
    };

    public static Pair<String, Integer>[] remarkRowArray = new Pair[] {
            new Pair<>("remark", R.string.event_health_detail)
    };

    public static Pair<String, Integer>[][] mDepartmentRows = new Pair[][] {
            mealRowArray
            , studyRowArray
            , otherRowArray
            , lessonRowArray
            , remarkRowArray
    };

    /**
     * Searches the community sections, then the department sections, then the hidden ones, and
     * returns the first match. "teacher" resolves through the hidden table. Unknown keys and null
     * give 0, which is never a valid Android resource id. For "workPlan", the community table
     * answers first.
     */
    public static int getTitleByIndexkey(String key) {
        for (Pair<String, Integer> community : communitySectionArray) {
            if (community.first.equals(key)) {
                return community.second;
            }
        }

        for (Pair<String, Integer> department : departmentSectionArray) {
            if (department.first.equals(key)) {
                return department.second;
            }
        }

        for (Pair<String, Integer> department : departmentHiddenArray) {
            if (department.first.equals(key)) {
                return department.second;
            }
        }

        return 0;
    }

    /**
     * Returns a row's label resource id, searching the community rows before the department rows.
     * For example, "breakfast" returns event_title_breakfast from mealRowArray. Unknown keys
     * return 0.
     */
    public static int getKeyByIndexkey(String key) {
        for (Pair<String, Integer>[] section : mCommunityRows) {
            for (Pair<String, Integer> row : section) {
                if (row.first.equals(key)) {
                    return row.second;
                }
            }
        }

        for (Pair<String, Integer>[] section : mDepartmentRows) {
            for (Pair<String, Integer> row : section) {
                if (row.first.equals(key)) {
                    return row.second;
                }
            }
        }

        return 0;
    }
}
