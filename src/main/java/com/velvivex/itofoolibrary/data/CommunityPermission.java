/*
 * Caches each community's permission reply from the server and answers feature questions from it.
 * queryCommunityPermit, or queryBabysCommunityPermit for a set of babies, posts one request per
 * community. A successful reply is stored whole under its community id, and registered delegates
 * are told which community changed. Every lookup goes through getRulesByCategory, which picks the
 * "permit" or "invalid" list in the cached reply, finds the entry with a given category number and
 * returns its "rules" value, an array or an object depending on the category. Until a reply is
 * cached, lookups see null and each method falls back to its own default. onLogout empties both
 * the cache and the delegate list.
 */
package com.velvivex.itofoolibrary.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.CalendarUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityPermission {
    private static final String PERMISSION_TYPE_PERMIT = "permit";
    private static final String PERMISSION_TYPE_INVALID = "invalid";

    /**
     * Created when the class loads; getInstance returns this one object.
     */
    private static CommunityPermission sInstance = new CommunityPermission();

    /**
     * Sleep reminder settings read from the object under rule category 29. It holds a reminder
     * interval in minutes, a start and an end time as {hour, minute}, which users get reminders,
     * and whether weekends are included.
     */
    public static class SleepAlarm {
        public static final int RANGE_NONE = 0;
        public static final int RANGE_ALL = 1;
        public static final int RANGE_SET = 2;

        final int step;
        final int[] start;
        final int[] end;
        final int rangeType;   // 0（不提醒）  1（全部）  2（另设）
        final int[] rangeUserIds;
        final int isWeekendRemind;

        public SleepAlarm(int step, int[] start, int[] end, int rangeType, int[] rangeUserIds, int isWeekendRemind) {
            this.step = step;
            this.start = start;
            this.end = end;
            this.rangeType = rangeType;
            this.rangeUserIds = rangeUserIds;
            this.isWeekendRemind = isWeekendRemind;
        }

        /**
         * Returns null when remind_range is RANGE_NONE or any value other than RANGE_ALL and
         * RANGE_SET, so a non-null result always has one of those two range types. A missing
         * "start" or "end" gives an empty string, which parseTime turns into null, and
         * getAlarmTimeList then returns null.
         */
        public static SleepAlarm parse(JSONObject json) {
            int step = json.optInt("step");
            String startStr = json.optString("start");
            String endStr = json.optString("end");
            int remindRange = json.optInt("remind_range");
            JSONArray remindUserOja = json.optJSONArray("remind_user");
            int isWeekendRemind = json.optInt("weekend_remind");
            int[] start = parseTime(startStr);
            int[] end = parseTime(endStr);

            switch (remindRange) {
                case RANGE_ALL:
                    return new SleepAlarm(step, start, end, remindRange, null, isWeekendRemind);
                case RANGE_SET: {
                    // For RANGE_SET, an absent or empty remind_user array leaves rangeUserIds
                    // null, and isUserAlarmEnabled then returns false for every user.
                    int[] remindUserIds = null;
                    if (remindUserOja != null && remindUserOja.length() > 0) {
                        remindUserIds = new int[remindUserOja.length()];
                        for (int i = 0; i < remindUserOja.length(); ++i) {
                            remindUserIds[i] = remindUserOja.optInt(i);
                        }
                    }
                    return new SleepAlarm(step, start, end, remindRange, remindUserIds, isWeekendRemind);
                }
                default:
                    return null;
            }
        }

        /**
         * Linear scan of the id array; a null array counts as having no members.
         */
        private boolean isUserInSet(int userId) {
            if (rangeUserIds != null) {
                for (int rangeUserId : rangeUserIds) {
                    if (userId == rangeUserId) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean isUserAlarmEnabled(int userId) {
            return rangeType == RANGE_ALL || (rangeType == RANGE_SET && isUserInSet(userId));
        }

        public boolean isWeekendRemindEnabled() {
            return isWeekendRemind != 0;
        }

        /**
         * On weekdays this is always true; only weekend days depend on weekend_remind. Which days
         * count as weekend is decided by CalendarUtility.isDayWeekend.
         */
        public boolean isTodayRemindEnabled() {
            GregorianCalendar now = new GregorianCalendar();
            if (CalendarUtility.isDayWeekend(now)) {
                return isWeekendRemindEnabled();
            } else {
                return true;
            }
        }

        /**
         * Builds one calendar per reminder, from start to end inclusive and step minutes apart, by
         * adding minute offsets to the calendar that BabyEvent.getIntDate returns for today.
         * Example: start {8, 0}, end {9, 0} and step 30 give offsets of 480, 510 and 540 minutes,
         * so three entries. Returns null when step is outside 1..60 or either time is missing or
         * not two parts. An end earlier than the start gives an empty list.
         */
        public ArrayList<GregorianCalendar> getAlarmTimeList() {
            if (step <= 0 || step > 60 || start == null || start.length != 2 || end == null || end.length != 2) {
                return null;
            }
            GregorianCalendar todayDate = new GregorianCalendar();
            ArrayList<GregorianCalendar> alarmTimeList = new ArrayList<GregorianCalendar>();
            int startTime = start[0] * 60 + start[1];
            int endTime = end[0] * 60 + end[1];
            for (int time = startTime; time <= endTime; time += step) {
                GregorianCalendar timeCalendar = BabyEvent.getIntDate(todayDate, true);
                timeCalendar.add(Calendar.MINUTE, time);
                alarmTimeList.add(timeCalendar);
            }
            return alarmTimeList;
        }

    }

    /**
     * Fee rule read from the object under rule category 30. check defaults to false, and
     * underTaker is an empty string when "undertaker" is missing.
     */
    public static class ChargeRule {
        public boolean check;
        public String underTaker;

        public static ChargeRule parse(JSONObject json) {
            ChargeRule r = new ChargeRule();
            r.check = Network.parseBooleanExValue(json, "check", false);
            r.underTaker = json.optString("undertaker");
            return r;
        }
    }

    /**
     * Server replies keyed by community id; each successful query replaces that community's entry.
     */
    private final SparseArray<JSONObject> _allCommunity = new SparseArray<JSONObject>();

    /**
     * Listeners told when a community's reply has been stored; onLogout removes them all.
     */
    private final ArrayList<ICommunityPermitDelegate> mDelegates = new ArrayList<ICommunityPermitDelegate>();

    public interface ICommunityPermitDelegate {
        void onPermitChanged(final int communityid);
    }

    public static CommunityPermission getInstance() {
        return sInstance;
    }

    public void addDelegate(ICommunityPermitDelegate delegate) {
        mDelegates.add(delegate);
    }

    public void delDelegate(ICommunityPermitDelegate delegate) {
        mDelegates.remove(delegate);
    }

    private void notifyCommunityPermitChanged(final int communityid) {
        // Loops over a copy, so a delegate may add or remove delegates inside onPermitChanged
        // without disturbing the loop.
        final List<ICommunityPermitDelegate> delegates = new ArrayList<ICommunityPermitDelegate>(mDelegates);
        for (ICommunityPermitDelegate delegate : delegates) {
            delegate.onPermitChanged(communityid);
        }
    }

    /**
     * After this call every lookup falls back to its default until communities are queried again,
     * and delegates must register again.
     */
    public void onLogout() {
        _allCommunity.clear();
        mDelegates.clear();
    }

    public void queryCommunityPermit(final int communityid) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("communityid", communityid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only a zero result code stores the reply and notifies delegates. Any other code keeps
        // whatever was cached before and notifies no one.
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYCOMMUNITYPERMISSION.getCommand(),
                "auth/service", postData, new Network.OnOpResult() {

                    @Override
                    public void onOpResult(long unhandledResultId, String requestName, JSONObject result, int code) {
                        if (code == 0) {
                            _allCommunity.put(communityid, result);
                            notifyCommunityPermitChanged(communityid);
                        }
                    }
                });
    }

    /**
     * Sends one request per distinct positive community id. Example: babies in communities 3, 3, 0
     * and 7 lead to requests for 3 and 7 only. Null babies and ids of 0 or below are skipped.
     */
    public void queryBabysCommunityPermit(ArrayList<BabyInformation> allBaby) {
        // 查询所有宝贝所在社区的权限
        ArrayList<Integer> communityids = new ArrayList<Integer>();
        for (BabyInformation baby : allBaby) {
            if (baby != null && baby._communityId > 0) {
                if (!communityids.contains(baby._communityId)) {
                    communityids.add(baby._communityId);
                }
            }
        }
        for (Integer communityid : communityids) {
            queryCommunityPermit(communityid);
        }
    }

    /**
     * Returns the "rules" value of the first entry in the permissionType array whose "category"
     * equals categoryno. Returns null when the community has no cached reply, the array is missing
     * or empty, or no entry matches. The value's type depends on the category, so callers cast it
     * to JSONArray or JSONObject.
     */
    public Object getRulesByCategory(final int communityid, final String permissionType, final int categoryno) {
        JSONObject realCommunity = _allCommunity.get(communityid);
        if (realCommunity != null) {
            JSONArray rules = realCommunity.optJSONArray(permissionType);
            if (rules != null && rules.length() > 0) {
                for (int index = 0; index < rules.length(); ++index) {
                    JSONObject rule = (JSONObject) rules.opt(index);
                    if (rule != null) {
                        int category = rule.optInt("category");
                        if (category == categoryno) {
                            return rule.opt("rules");
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only when category 6 under "permit" has 40000 as its first value; no cached reply gives
     * false.
     */
    public boolean isRollCallPermit(final int communityid) {
        JSONArray rules = (JSONArray) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 6);
        if (rules != null && rules.length() > 0) {
            int rollCall = rules.optInt(0);
            if (rollCall == 40000) {
                return true;
            }
        }
        return false;
    }

    /**
     * For category 11, a missing rules array, including the case with no cached reply yet, gives
     * true. An array that is empty, or whose first value is not 60000, gives false.
     */
    public boolean isReportCommentPermit(final int communityid) {
        JSONArray rules = (JSONArray) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 11);
        if (rules != null) {
            if (rules.length() > 0) {
                int reportComment = rules.optInt(0);
                if (reportComment == 60000) {
                    return true;
                }
            }
            return false;
        }
        // 目前还没有查询到权限，先默认是可写的
        return true;
    }

    /**
     * Category 14 holds one object per event type; the event is permitted when any object's typeid
     * equals eventid.
     */
    public boolean isGuardianEventPermit(final int communityid, final int eventid) {
        JSONArray rules = (JSONArray) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 14);
        if (rules != null && rules.length() > 0) {
            for (int idx = 0; idx < rules.length(); ++idx) {
                JSONObject item = rules.optJSONObject(idx);
                int typeid = item.optInt("typeid");
                if (typeid == eventid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the "settings" array of the first category 14 object whose typeid is
     * MEDICINE_AUTHORIZATION_V2, or null when there is none.
     */
    public JSONArray getMedicineAuthSettings(final int communityid) {
        JSONArray rules = (JSONArray) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 14);
        if (rules != null && rules.length() > 0) {
            for (int idx = 0; idx < rules.length(); ++idx) {
                JSONObject item = rules.optJSONObject(idx);
                int typeid = item.optInt("typeid");
                if (typeid == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()) {
                    return item.optJSONArray("settings");
                }
            }
        }
        return null;
    }

    /**
     * For the ASK_FOR_LEAVE entry, "detail" is read from the first object in its "settings" array
     * when that exists, and otherwise from the entry itself. No such entry gives false.
     */
    public boolean isAskForLeaveReason(final int communityid) {
        JSONArray rules = (JSONArray) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 14);
        if (rules != null && rules.length() > 0) {
            for (int idx = 0; idx < rules.length(); ++idx) {
                JSONObject item = rules.optJSONObject(idx);
                int typeid = item.optInt("typeid");
                if (typeid == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()) {
                    if (item.has("settings")) {
                        JSONArray settings = item.optJSONArray("settings");
                        if (settings != null && settings.length() > 0) {
                            JSONObject settingsItem = settings.optJSONObject(0);
                            if (settingsItem != null) {
                                item = settingsItem;
                            }
                        }
                    }
                    return Network.parseBooleanExValue(item, "detail", false);
                }
            }
        }
        return false;
    }

    /**
     * Unlike isAskForLeaveReason, an ASK_FOR_LEAVE entry that is not marked wholeday does not end
     * the search; later entries are still tried.
     */
    public GregorianCalendar[] getAskForLeaveWholeDayTime(GregorianCalendar startDate, GregorianCalendar endDate, final int communityid) {
        JSONArray rules = (JSONArray) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 14);
        if (rules != null && rules.length() > 0) {
            for (int idx = 0; idx < rules.length(); ++idx) {
                JSONObject item = rules.optJSONObject(idx);
                int typeid = item.optInt("typeid");
                if (typeid == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()) {
                    if (item.has("settings")) {
                        JSONArray settings = item.optJSONArray("settings");
                        if (settings != null && settings.length() > 0) {
                            JSONObject settingsItem = settings.optJSONObject(0);
                            if (settingsItem != null) {
                                item = settingsItem;
                            }
                        }
                    }
                    boolean isWholeDay = Network.parseBooleanExValue(item, "wholeday", false);
                    if (!isWholeDay) {
                        continue;
                    }

                    String start = Network.parseStringValue(item, "start", null);
                    String end = Network.parseStringValue(item, "end", null);
                    if (start != null && end != null) {
                        // The start time is applied to startDate's day and the end time to
                        // endDate's day. Example: start "08:30" and end "17:00" give startDate's
                        // day plus 8 h 30 min and endDate's day plus 17 h.
                        GregorianCalendar wholeDayStart = parseDateTime(startDate, start);
                        GregorianCalendar wholeDayEnd = parseDateTime(endDate, end);
                        if (wholeDayStart != null && wholeDayEnd != null) {
                            return new GregorianCalendar[]{wholeDayStart, wholeDayEnd};
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads can_reply from the first category 14 entry whose typeid is GENERAL_AUTHORIZATION,
     * defaulting to false.
     */
    public boolean isGeneralAuthCanReply(final int communityid) {
        JSONArray rules = (JSONArray) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 14);
        if (rules != null && rules.length() > 0) {
            for (int idx = 0; idx < rules.length(); ++idx) {
                JSONObject item = rules.optJSONObject(idx);
                int typeid = item.optInt("typeid");
                if (typeid == ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION.getEvent()) {
                    return Network.parseBooleanExValue(item, "can_reply", false);
                }
            }
        }
        return false;
    }

    /**
     * True when category 16 has a non-empty rules array.
     */
    public boolean isCreateInterlocution(final int communityid) {
        JSONArray rules = (JSONArray) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 16);
        return rules != null && rules.length() > 0 && rules.length() > 0;
    }

    /**
     * Category 17 holds auto-reply rules, each with weekday numbers in "days", a start and an end
     * time, and a noteindex. A rule matches when today's weekday from CalendarUtility.getWeekDay
     * is in its days and the current time lies in its window. A noteindex of 0 or 1 picks a
     * built-in string, and any other value uses the rule's own "note". Returns null when nothing
     * matches.
     */
    public String getInterlocutionAutoNote(Context context, final int communityid) {
        JSONArray rules = (JSONArray) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 17);
        String note = null;
        if (rules != null && rules.length() > 0) {
            GregorianCalendar now = new GregorianCalendar();
            int weekday = CalendarUtility.getWeekDay(now);
            SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Today's date as year-month-day. Each rule's HH:mm is appended to it, and the whole
            // string is parsed with dtFmt to get today's window bounds.
            String nowdate = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH);
            // 所有匹配的规则中，最后一条生效
            for (int ai = 0; ai < rules.length(); ++ai) {
                JSONObject jo = rules.optJSONObject(ai);
                JSONArray days = jo.optJSONArray("days");
                for (int di = 0; di < days.length(); ++di) {
                    if (weekday == days.optInt(di)) {
                        String start = jo.optString("start");
                        String end = jo.optString("end");
                        try {
                            Date startDate = dtFmt.parse(nowdate + " " + start);
                            Date endDate = dtFmt.parse(nowdate + " " + end);
                            // The end bound is extended by one minute so the whole end minute
                            // counts: an end of "18:00" still matches until 18:01:00.
                            if (now.getTime().getTime() >= startDate.getTime() && now.getTime().getTime() <= endDate.getTime() + 1000 * 60) {
                                int noteindex = jo.optInt("noteindex");
                                if (noteindex == 0) {
                                    note = context.getString(R.string.interlocution_autonote_rest);
                                } else if (noteindex == 1) {
                                    note = context.getString(R.string.interlocution_autonote_busy);
                                } else if (noteindex == 999) {
                                    note = jo.optString("note");
                                } else {
                                    note = jo.optString("note");
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return note;
    }

    /**
     * Reads the "invalid" list. Attendance is enabled unless category 22 there has a non-empty
     * rules array, so no cached reply means enabled.
     */
    public boolean isAssistantAttendanceEnabled(final int communityid) {
        JSONArray rules = (JSONArray) getRulesByCategory(communityid, PERMISSION_TYPE_INVALID, 22);
        return rules == null || rules.length() <= 0;
    }

    /**
     * Category 28 is an object of "HH:mm" strings keyed by meal. BREAKFAST, LUNCH and SUPPER map
     * to "breakfast", "lunch" and "dinner", and any other event gives null.
     */
    public int[] getCommunityFeedDefaultTime(final int communityid, ItofooProtocol.BabyEvent event) {
        JSONObject rules = (JSONObject)getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 28);
        if (rules != null && rules.length() > 0) {
            String timeFourKey = null;
            switch (event) {
                case BREAKFAST:
                    timeFourKey = "breakfast";
                    break;
                case LUNCH:
                    timeFourKey = "lunch";
                    break;
                case SUPPER:
                    timeFourKey = "dinner";
                    break;
            }
            if (timeFourKey != null && rules.has(timeFourKey)) {
                String timeString = rules.optString(timeFourKey);
                if (!TextUtils.isEmpty(timeString)) {
                    int[] time = null;
                    // A value that parseTime cannot read, such as one with non-numeric parts,
                    // becomes null here instead of throwing.
                    try {
                        time = parseTime(timeString);
                    } catch (Exception e) {
                    }
                    return time;
                }
            }
        }
        return null;
    }

    /**
     * Splits "H:M" at the first colon into {hour, minute}; for example, "07:45" gives {7, 45}.
     * Null, empty or colon-less input gives null. Non-numeric parts make Integer.parseInt throw
     * NumberFormatException to the caller.
     */
    private static int[] parseTime(String time) {
        if (time == null || time.isEmpty()) {
            return null;
        }

        int colonIndex = time.indexOf(':');
        if (colonIndex != -1) {
            int[] result = new int[2];
            result[0] = Integer.parseInt(time.substring(0, colonIndex));
            result[1] = Integer.parseInt(time.substring(colonIndex + 1));
            return result;
        } else {
            return null;
        }
    }

    /**
     * Adds the parsed hours and minutes to the calendar that BabyEvent.getIntDate returns for cal.
     * Returns null when the time cannot be split.
     */
    private static GregorianCalendar parseDateTime(GregorianCalendar cal, String time) {
        int[] timeIntArray = parseTime(time);
        if (timeIntArray != null) {
            GregorianCalendar result = BabyEvent.getIntDate(cal, true);
            result.add(Calendar.HOUR_OF_DAY, timeIntArray[0]);
            result.add(Calendar.MINUTE, timeIntArray[1]);
            return result;
        }
        return null;
    }

    /**
     * Returns null when category 29 is absent or empty, or when its remind_range does not turn
     * reminders on.
     */
    public SleepAlarm getCommunitySleepAlarmSettings(final int communityid) {
        JSONObject jsonObject = (JSONObject) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 29);
        if (jsonObject != null && jsonObject.length() > 0) {
            return SleepAlarm.parse(jsonObject);
        }
        return null;
    }

    public ChargeRule getCommunityChargeRule(final int communityid) {
        JSONObject jsonObject = (JSONObject) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 30);
        if (jsonObject != null && jsonObject.length() > 0) {
            return ChargeRule.parse(jsonObject);
        }
        return null;
    }

    /**
     * Group chat is allowed when category 5 under "permit" is a non-empty object.
     */
    public boolean canCommunityGroupChat(final int communityid) {
        JSONObject jsonObject = (JSONObject) getRulesByCategory(communityid, PERMISSION_TYPE_PERMIT, 5);
        return jsonObject != null && jsonObject.length() > 0;
    }
}
