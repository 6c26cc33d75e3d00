package com.velvivex.itofoolibrary.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.velvivex.itofoo.eventparse.Questionnaire;
import com.velvivex.itofoo.eventparse.Survey;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupTree;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataBabyEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The events of one child's timeline, grouped by day (newest day first). The list loads the
 * cached events (CoreDataBabyEvent) and follows BabyEvent: every change BabyEvent reports for this
 * child (server queries, adds, edits, deletes, state changes) is merged here and passed on to the
 * list's own delegates. New and older days are fetched from the server with QUERYBABYEVENTV2
 * (checkLastEvents, getOlderData), a single day with QUERYBABYEVENT (getDataByDate).
 */
public class EventList implements BabyEvent.BabyEventListContextDelegate {

    /**
     * Day keys newest first, as the timeline shows them.
     */
    public static final Comparator<GregorianCalendar> sDateComparator = new Comparator<GregorianCalendar>() {
        @Override
        public int compare(GregorianCalendar lhs, GregorianCalendar rhs) {
            // An earlier day returns 1 and sorts after a later one, so maps using this comparator
            // run newest day first. The TreeMap treats calendars for the same instant as one key,
            // so keys must be normalised with dayOf to give one entry per day.
            return lhs.before(rhs) ? 1 : lhs.after(rhs) ? -1 : 0;
        }
    };

    /**
     * Events in time order, oldest first; events without a time come first.
     */
    public static final Comparator<EventInformation> sEventTimeComp = new Comparator<EventInformation>() {
        @Override
        public int compare(EventInformation lhs, EventInformation rhs) {
            if (lhs._time == null || rhs._time == null) {
                // Example: lhs without a time and rhs with one gives 0 - 1 = -1, so lhs comes
                // first. Both without a time gives 0.
                return (lhs._time == null ? 0 : 1) - (rhs._time == null ? 0 : 1);
            }
            return lhs._time.before(rhs._time) ? -1 : lhs._time.after(rhs._time) ? 1 : 0;
        }
    };

    /**
     * Order of the events inside one day of the timeline: newest first.
     */
    private static final Comparator<EventInformation> sEventTimeDescComp = new Comparator<EventInformation>() {
        @Override
        public int compare(EventInformation lhs, EventInformation rhs) {
            // Reversing the arguments also puts events without a time last in a day.
            return sEventTimeComp.compare(rhs, lhs);
        }
    };

    /**
     * Days loaded by one history step of getOlderData.
     */
    private static final int OLDER_DAYS = 7;

    public interface EventEnumerator {
        /**
         * Return true to stop the enumeration.
         */
        boolean onEnumerate(EventInformation event);
    }

    public interface EventFilter {
        /**
         * Return true to keep the event.
         */
        boolean onFilter(EventInformation event);
    }

    public interface IEventFilter {
        /**
         * Return true to drop the event.
         */
        boolean isFilter(EventInformation event);
    }

    public interface EventListContextDelegate {
        void onListChanged();

        void onEventAdd(EventInformation event);

        void onEventDelete(int error, EventInformation event);

        void onEventNewed(int babyId, EventInformation event);

        void onEventModified(EventInformation event);

        void onEventEdit(EventInformation from, EventInformation to);

        void onEventStateChange(int error, EventInformation event);

        /**
         * count: events the query returned; updateCount: events added, changed or deleted by it;
         * historyUpdate: a first load found nothing, so older days should be loaded next.
         */
        void onQueryV2(int error, int count, int updateCount, boolean history, boolean historyUpdate, BabyEvent.RangeDate range);

        void onQueryRange(int error, ArrayList<EventInformation> events, int[] deletedIds);
    }

    /**
     * Rows of the timeline: day keys newest first, each with its events newest first.
     */
    public static class EventGroup extends GroupTree<GregorianCalendar, EventInformation> {

        public EventGroup() {
            super(sDateComparator);
        }

        public ArrayList<EventInformation> getEventsByDay(GregorianCalendar day) {
            if (day == null) {
                return null;
            }
            return mFilterTree.get(day);
        }

        public GroupIndex getGroupIndexByEvent(int eventId) {
            // header is the position of the day among the group's days, and i is the event's
            // position within that day.
            int header = 0;
            for (ArrayList<EventInformation> list : mFilterTree.values()) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i)._eventId == eventId) {
                        return new GroupIndex(header, i);
                    }
                }
                ++header;
            }
            return null;
        }
    }

    /**
     * Only BabyEvent callbacks for this child id are applied; all others are ignored.
     */
    final int mBabyId;
    /**
     * Number of holders of the shared list (BabyEvent.createEventList / destroyEventList).
     */
    int mRef = 0;

    /**
     * Keyed by event id. Local events added by the app have negative ids until the server assigns
     * one. Every event here is also in exactly one day list of mDayEvents; addEvent and
     * removeEvent keep the two maps in step.
     */
    private final SparseArray<EventInformation> mEvents = new SparseArray<EventInformation>();
    /**
     * Keys are dayOf(event._time); a day with no events left is removed.
     */
    private final TreeMap<GregorianCalendar, ArrayList<EventInformation>> mDayEvents = new TreeMap<GregorianCalendar, ArrayList<EventInformation>>(sDateComparator);
    private final ArrayList<EventListContextDelegate> mDelegates = new ArrayList<EventListContextDelegate>();
    /**
     * Local (negative) id of an added event to the id the server gave it.
     */
    private final SparseIntArray mAddedIds = new SparseIntArray();
    /**
     * Events that the last makeNeedTopToday moved to today.
     */
    private final SparseBooleanArray mTopEvents = new SparseBooleanArray();
    /**
     * Days covered by the loaded events (date = end, negative days back to the start); null until
     * something was loaded.
     */
    private BabyEvent.RangeDate mRangeDate;
    /**
     * The server time tag from the last non-history query. Together with mRangeDate it makes
     * checkLastEvents ask only for changes.
     */
    private GregorianCalendar mTimeTag;
    /**
     * Null keeps every event type.
     */
    private int[] mFilterTypes;
    private boolean mDelegateRegistered = false;
    private BroadcastReceiver mTimeReceiver;

    public EventList(int babyId) {
        mBabyId = babyId;
    }

    //======== contents ========

    /**
     * Only event types of setFilterTypes are kept, when it was called.
     */
    private boolean isAccepted(EventInformation event) {
        // Events without a time cannot be placed on a day, so they are never stored.
        if (event == null || event._time == null) {
            return false;
        }
        if (mFilterTypes == null) {
            return true;
        }
        for (int type : mFilterTypes) {
            if (type == event._type) {
                return true;
            }
        }
        return false;
    }

    private static GregorianCalendar dayOf(GregorianCalendar time) {
        return BabyEvent.getIntDate(time, true);
    }

    public EventInformation eventWithID(int eventId) {
        return mEvents.get(eventId);
    }

    public boolean hasEvent(EventInformation event) {
        return event != null && mEvents.get(event._eventId) != null;
    }

    /**
     * Adds the event, or replaces the one with the same id.
     */
    public void addEvent(EventInformation event) {
        if (!isAccepted(event)) {
            return;
        }
        EventInformation old = mEvents.get(event._eventId);
        if (old != null) {
            // The old version is taken out of its day first, because the new time may fall on
            // another day.
            removeFromDays(old);
        }
        mEvents.put(event._eventId, event);
        GregorianCalendar day = dayOf(event._time);
        ArrayList<EventInformation> list = mDayEvents.get(day);
        if (list == null) {
            list = new ArrayList<EventInformation>();
            mDayEvents.put(day, list);
        }
        list.add(event);
        // Re-sorted on every add, so the first match in a day list is always the newest.
        Collections.sort(list, sEventTimeDescComp);
    }

    private void removeFromDays(EventInformation event) {
        for (Map.Entry<GregorianCalendar, ArrayList<EventInformation>> entry : mDayEvents.entrySet()) {
            ArrayList<EventInformation> list = entry.getValue();
            // Every day is searched, not only dayOf(event._time). Removing the emptied day during
            // iteration works only because the loop returns straight after.
            if (list.remove(event)) {
                if (list.isEmpty()) {
                    mDayEvents.remove(entry.getKey());
                }
                return;
            }
        }
    }

    private EventInformation removeEvent(int eventId) {
        EventInformation old = mEvents.get(eventId);
        if (old != null) {
            mEvents.remove(eventId);
            removeFromDays(old);
        }
        return old;
    }

    /**
     * Merges the events into the list (added, or replacing the same id).
     */
    public void initEvents(ArrayList<EventInformation> events) {
        if (events == null) {
            return;
        }
        for (EventInformation event : events) {
            addEvent(event);
        }
    }

    /**
     * Also forgets local-to-server ids and top events, so getAddedEventByLocalId returns 0
     * afterwards.
     */
    public void clearEvents() {
        mEvents.clear();
        mDayEvents.clear();
        mAddedIds.clear();
        mTopEvents.clear();
        mRangeDate = null;
        mTimeTag = null;
    }

    /**
     * Reloads the cached events of the last loaded week (the 7 days up to the newest cached day)
     * and takes the saved time tag, so checkLastEvents asks the server only for changes.
     */
    public void reloadEvents() {
        clearEvents();
        GregorianCalendar lastDate = BabyEvent.loadLastDate(mBabyId);
        if (lastDate == null) {
            return;
        }
        BabyEvent.RangeDate range = BabyEvent.RangeDate.make7Days(lastDate);
        initEvents(BabyEvent.loadRangeDateEvents(mBabyId, range));
        // The range and time tag are kept only if the cache held events. Otherwise checkLastEvents
        // does a full 7-day load.
        if (mEvents.size() > 0) {
            mRangeDate = range;
            mTimeTag = EventUnRead.INSTANCE.getTimetag(mBabyId);
        }
    }

    /**
     * Takes the submit state (local / posting) of queued events.
     */
    public void updateEventStatus() {
        for (int i = 0; i < mEvents.size(); i++) {
            BabyEvent.sInstance.checkAndUpdateEventStatus(mEvents.valueAt(i));
        }
    }

    public void setFilterTypes(int[] types) {
        mFilterTypes = types;
        if (types != null) {
            // The loop counts down because removeEvent shifts later positions of the SparseArray.
            // Passing null does not bring back events that were already dropped.
            for (int i = mEvents.size() - 1; i >= 0; i--) {
                EventInformation event = mEvents.valueAt(i);
                if (!isAccepted(event)) {
                    removeEvent(event._eventId);
                }
            }
        }
    }

    /**
     * The server id of an event added under a local id, or 0.
     */
    public int getAddedEventByLocalId(int localId) {
        // Filled only by onBabyEventNewed.
        return mAddedIds.get(localId, 0);
    }

    //======== reading ========

    /**
     * Events of the day in timeline order (newest first), as a new list; empty days give null.
     */
    private ArrayList<EventInformation> getDay(GregorianCalendar date) {
        if (date == null) {
            return null;
        }
        // Any time on a day finds that day's key once normalised by dayOf.
        return mDayEvents.get(dayOf(date));
    }

    public ArrayList<EventInformation> getEventsOfDay(GregorianCalendar date, int type) {
        ArrayList<EventInformation> list = getDay(date);
        if (list == null) {
            // A day with no events gives null; a day with events but none of this type gives an
            // empty list.
            return null;
        }
        ArrayList<EventInformation> result = new ArrayList<EventInformation>();
        for (EventInformation event : list) {
            if (event._type == type) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * The newest event of the type on that day, or null.
     */
    public EventInformation getEventOfDay(GregorianCalendar date, int type) {
        ArrayList<EventInformation> list = getDay(date);
        if (list != null) {
            for (EventInformation event : list) {
                if (event._type == type) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Like getEventsOfDay, but only events of a community (kindergarten).
     */
    public ArrayList<EventInformation> getEventsOfDayInCommunity(GregorianCalendar date, int type) {
        ArrayList<EventInformation> list = getDay(date);
        if (list == null) {
            return null;
        }
        ArrayList<EventInformation> result = new ArrayList<EventInformation>();
        for (EventInformation event : list) {
            if (event._type == type && event._communityId > 0) {
                result.add(event);
            }
        }
        return result;
    }

    public boolean hasEventsOfDayInCommunity(GregorianCalendar date) {
        ArrayList<EventInformation> list = getDay(date);
        if (list != null) {
            for (EventInformation event : list) {
                if (event._communityId > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Events of the day that the filter does not drop.
     */
    public ArrayList<EventInformation> filterEventsOfDay(GregorianCalendar date, IEventFilter filter) {
        // Unlike getEventsOfDay, this never returns null. A null filter keeps every event.
        ArrayList<EventInformation> result = new ArrayList<EventInformation>();
        ArrayList<EventInformation> list = getDay(date);
        if (list != null) {
            for (EventInformation event : list) {
                if (filter == null || !filter.isFilter(event)) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    /**
     * All events of the type, newest first.
     */
    public ArrayList<EventInformation> getEventsByType(int type) {
        ArrayList<EventInformation> result = new ArrayList<EventInformation>();
        for (ArrayList<EventInformation> list : mDayEvents.values()) {
            for (EventInformation event : list) {
                if (event._type == type) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    /**
     * Walks the events in timeline order until the enumerator returns true.
     */
    public void EnumerateEvents(EventEnumerator enumerator) {
        // The day map and each day list are copied, so the enumerator may add or remove events
        // without breaking the walk.
        for (ArrayList<EventInformation> list : new ArrayList<ArrayList<EventInformation>>(mDayEvents.values())) {
            for (EventInformation event : new ArrayList<EventInformation>(list)) {
                if (enumerator.onEnumerate(event)) {
                    return;
                }
            }
        }
    }

    /**
     * Events the filter keeps, by day (keys in sDateComparator order).
     */
    public TreeMap<GregorianCalendar, ArrayList<EventInformation>> getEventsGroup(EventFilter filter) {
        TreeMap<GregorianCalendar, ArrayList<EventInformation>> result = new TreeMap<GregorianCalendar, ArrayList<EventInformation>>(sDateComparator);
        for (Map.Entry<GregorianCalendar, ArrayList<EventInformation>> entry : mDayEvents.entrySet()) {
            ArrayList<EventInformation> day = new ArrayList<EventInformation>();
            for (EventInformation event : entry.getValue()) {
                if (filter == null || filter.onFilter(event)) {
                    day.add(event);
                }
            }
            // Days the filter leaves empty are left out. A null filter keeps every event.
            if (!day.isEmpty()) {
                result.put(entry.getKey(), day);
            }
        }
        return result;
    }

    /**
     * The newest own medicine authorisation (v2) created within the last minutes, or null.
     */
    public EventInformation getMedicineAuthInHour(int minutes) {
        GregorianCalendar from = new GregorianCalendar();
        from.add(Calendar.MINUTE, -minutes);
        EventInformation found = null;
        for (int i = 0; i < mEvents.size(); i++) {
            EventInformation event = mEvents.valueAt(i);
            // Only the caller's own events of the v2 authorisation type count.
            if (event._type != ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent() || !BabyEvent.isEventSelf(event)) {
                continue;
            }
            // The window is checked on the creation time (falling back to _time), but the newest
            // is picked by _time. Example: minutes = 60 looks back one hour from now.
            GregorianCalendar created = event._createTime != null ? event._createTime : event._time;
            if (created == null || created.before(from)) {
                continue;
            }
            if (found == null || sEventTimeComp.compare(found, event) < 0) {
                found = event;
            }
        }
        return found;
    }

    //======== timeline groups ========

    /**
     * The timeline rows: events whose type the filter does not switch off (no filter or no entry
     * means shown), plus the days of the daily plans within the loaded days, even without events.
     * The daily-report sign (PARENTS_DIARY_SIGN) is no row: its day's header shows it.
     */
    public EventGroup generateFilterGroup(DailyList.BabyDailyList dailyList, SparseArray<Boolean> filterArray) {
        EventGroup group = new EventGroup();
        for (Map.Entry<GregorianCalendar, ArrayList<EventInformation>> entry : mDayEvents.entrySet()) {
            for (EventInformation event : entry.getValue()) {
                // The daily-report sign never becomes a row, even when its type is shown.
                if (isTypeShown(filterArray, event._type) && event._type != ItofooProtocol.BabyEvent.PARENTS_DIARY_SIGN.getEvent()) {
                    group.put(entry.getKey(), event);
                }
            }
        }
        if (dailyList != null && mRangeDate != null) {
            // end is the current moment, so plan days after today are left out; plan days before
            // the first loaded day are left out too.
            GregorianCalendar start = dayOf(mRangeDate.getStartTime());
            GregorianCalendar end = new GregorianCalendar();
            for (GregorianCalendar day : dailyList.getDailyCalendars()) {
                // Only days without rows get an empty entry, so existing rows are never replaced.
                if (!day.before(start) && !day.after(end) && group.getEventsByDay(day) == null) {
                    group.put(day, new ArrayList<EventInformation>());
                }
            }
        }
        return group;
    }

    /**
     * The timeline rows of the types given to setFilterTypes (all, when none were given).
     */
    public EventGroup generateFilterTypeGroup() {
        EventGroup group = new EventGroup();
        for (Map.Entry<GregorianCalendar, ArrayList<EventInformation>> entry : mDayEvents.entrySet()) {
            for (EventInformation event : entry.getValue()) {
                if (isAccepted(event)) {
                    group.put(entry.getKey(), event);
                }
            }
        }
        return group;
    }

    private static boolean isTypeShown(SparseArray<Boolean> filterArray, int type) {
        if (filterArray == null) {
            return true;
        }
        Boolean shown = filterArray.get(type);
        // Only an explicit false hides a type; a missing entry counts as shown.
        return shown == null || shown;
    }

    /**
     * Adds the age reminders (monthly birthdays, ReminderEvent) from the oldest shown day up to
     * today to the group, each on its own day.
     */
    public void generateReminderEvent(EventGroup group) {
        if (group == null) {
            return;
        }
        ArrayList<GregorianCalendar> days = group.getAllKeys();
        if (days == null || days.isEmpty()) {
            return;
        }
        // Keys run newest first, so the last key is taken as the oldest shown day.
        GregorianCalendar from = days.get(days.size() - 1);
        GregorianCalendar to = BabyEvent.getIntDate(new GregorianCalendar(), false);
        ArrayList<EventInformation> reminders = ReminderEvent.getRangeReminderEvent(mBabyId, from, to);
        for (EventInformation reminder : reminders) {
            // Reminders outside from..to are skipped even if the helper returns them.
            if (reminder._time.before(from) || reminder._time.after(to)) {
                continue;
            }
            GregorianCalendar day = dayOf(reminder._time);
            group.put(day, reminder);
            // Re-sorted so the reminder takes its place by time within the day.
            Collections.sort(group.getEventsByDay(day), sEventTimeDescComp);
        }
    }

    /**
     * Puts the events still waiting for the guardian at the top of today: questionnaires not yet
     * answered and broadcasts asking for a reply that has not been given, while their end time
     * has not passed. They are read from the whole cache of the child, so older ones are found
     * too; isTopEvent tells them apart.
     */
    public void makeNeedTopToday(EventGroup group, final SparseArray<Boolean> filterArray) {
        // Cleared before anything else so isTopEvent reflects only this call, even when it returns
        // early.
        mTopEvents.clear();
        if (group == null) {
            return;
        }
        final GregorianCalendar now = new GregorianCalendar();
        ArrayList<EventInformation> tops = BabyEvent.loadNeedTopEvents(mBabyId, new CoreDataBabyEvent.INeedTopEventHandler() {
            @Override
            public boolean filter(CoreDataBabyEvent event) {
                // Returning true leaves the cached event out: its type is hidden, it has no JSON,
                // or it does not need the top.
                if (!isTypeShown(filterArray, event._type) || TextUtils.isEmpty(event._event)) {
                    return true;
                }
                return !isNeedTop(event._type, Network.parseJSONObject(event._event), now);
            }
        });
        if (tops == null || tops.isEmpty()) {
            return;
        }
        GregorianCalendar today = dayOf(now);
        ArrayList<EventInformation> topList = new ArrayList<EventInformation>();
        for (EventInformation top : tops) {
            // The loaded instance is preferred, because the rows built from this list hold it and
            // it is the newest version. The cached copy is used for events that are not loaded.
            EventInformation event = mEvents.get(top._eventId);
            if (event == null) {
                event = top;
            }
            // An event on another day, or with no time, is taken out of its row wherever that is.
            // Today's event is taken out of today's list so it is not shown twice.
            if (event._time == null || !dayOf(event._time).equals(today)) {
                GroupIndex index = group.getGroupIndexByEvent(event._eventId);
                if (index != null) {
                    group.remove(group.getKeyByGroupIndex(index), group.getValueByGroupIndex(index));
                }
            } else {
                ArrayList<EventInformation> list = group.getEventsByDay(today);
                if (list != null) {
                    list.remove(event);
                }
            }
            topList.add(event);
            mTopEvents.put(event._eventId, true);
        }
        Collections.sort(topList, sEventTimeDescComp);
        ArrayList<EventInformation> list = group.getEventsByDay(today);
        if (list == null) {
            group.put(today, topList);
        } else {
            // Top events go before today's other events; both parts stay newest first.
            list.addAll(0, topList);
        }
    }

    private static boolean isNeedTop(int type, JSONObject event, GregorianCalendar now) {
        if (event == null) {
            return false;
        }
        if (type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()) {
            Survey survey = Survey.parse(event);
            if (survey == null || survey.qModel == null || Questionnaire.isVoted(survey.qModel)) {
                return false;
            }
            // No end time means no deadline. An end time equal to now still counts.
            return survey.qModel.endTime == null || !survey.qModel.endTime.before(now);
        } else if (type == ItofooProtocol.BabyEvent.BROADCAST.getEvent()) {
            // A broadcast needs the top only while it asks for a reply and replyrelation is still
            // empty.
            if (!Network.parseBooleanExValue(event, "needreply", false)
                    || !TextUtils.isEmpty(Network.parseStringValue(event, "replyrelation", null))) {
                return false;
            }
            GregorianCalendar endTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(event, "endtime"));
            return endTime == null || !endTime.before(now);
        }
        return false;
    }

    public boolean isTopEvent(EventInformation event) {
        return event != null && mTopEvents.get(event._eventId, false);
    }

    //======== server ========

    private JSONArray getFilterTypesJSON() {
        // Null sends no type filter to the server.
        if (mFilterTypes == null) {
            return null;
        }
        JSONArray types = new JSONArray();
        for (int type : mFilterTypes) {
            types.put(type);
        }
        return types;
    }

    /**
     * Fetches the newest events. With loaded days and a time tag only the changes since the tag
     * are asked for (from the first loaded day onward); otherwise the last 7 days are loaded.
     * The answer comes to the delegates as onQueryV2 (history false).
     */
    public void checkLastEvents(boolean first) {
        if (mRangeDate != null && mTimeTag != null) {
            BabyEvent.queryEventByRangeDate(mBabyId, BabyEvent.RangeDate.makeTimeTag(mRangeDate, null), true, mTimeTag, false, first, mFilterTypes);
        } else {
            BabyEvent.queryEventByRangeDate(mBabyId, BabyEvent.RangeDate.make7Days(), false, null, false, first, mFilterTypes);
        }
    }

    /**
     * Fetches the 7 days before the oldest loaded day (onQueryV2 with history true).
     */
    public void getOlderData() {
        if (mRangeDate == null) {
            // With nothing loaded there is no oldest day to go back from, so the newest week is
            // loaded instead and onQueryV2 arrives with history false.
            checkLastEvents(false);
            return;
        }
        BabyEvent.queryEventByRangeDate(mBabyId, BabyEvent.RangeDate.makeOldNDays(mRangeDate, OLDER_DAYS), false, null, true, false, mFilterTypes);
    }

    /**
     * Fetches the events of one day (onQueryRange).
     */
    public void getDataByDate(GregorianCalendar date) {
        GregorianCalendar start = BabyEvent.getIntDate(date, true);
        // The clone leaves start unchanged. DAY_OF_MONTH rolls over months, so 31 January gives 1
        // February.
        GregorianCalendar end = (GregorianCalendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        BabyEvent.queryBabyEventRange(mBabyId, start, end, false, null, getFilterTypesJSON(), false, null);
    }

    /**
     * Widens the loaded days by a queried range that reaches back (negative days).
     */
    private void extendRange(BabyEvent.RangeDate range) {
        // Only ranges that reach back (days below 0) widen the loaded days.
        if (range == null || range.date == null || range.days >= 0) {
            return;
        }
        if (mRangeDate == null) {
            mRangeDate = new BabyEvent.RangeDate();
            // Copied so that later changes to the queried range do not move the loaded days.
            mRangeDate.date = (GregorianCalendar) range.date.clone();
            mRangeDate.days = range.days;
            return;
        }
        GregorianCalendar start = mRangeDate.getStartTime();
        GregorianCalendar end = mRangeDate.getEndTime();
        if (range.getStartTime().before(start)) {
            start = range.getStartTime();
        }
        if (range.getEndTime().after(end)) {
            end = range.getEndTime();
        }
        BabyEvent.RangeDate merged = new BabyEvent.RangeDate();
        merged.date = end;
        // Example: start 3 March and end 10 March gives -7. Rounding the float day count absorbs a
        // 23- or 25-hour day at a clock change (6.96 becomes 7).
        merged.days = -Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / (24f * 60 * 60 * 1000));
        mRangeDate = merged;
    }

    /**
     * Merges server events; returns how many were added or changed.
     */
    private int mergeEvents(ArrayList<EventInformation> events) {
        int count = 0;
        if (events == null) {
            return count;
        }
        for (EventInformation event : events) {
            // Events the type filter rejects are neither stored nor counted.
            if (!isAccepted(event)) {
                continue;
            }
            EventInformation old = mEvents.get(event._eventId);
            // An event with an unchanged modify time is still replaced but is not counted.
            if (old == null || !BabyEvent.isModifyTimeEqual(old._modifyTime, event._modifyTime)) {
                ++count;
            }
            addEvent(event);
        }
        return count;
    }

    private int removeEvents(int[] ids) {
        int count = 0;
        if (ids != null) {
            for (int id : ids) {
                // Ids that are not loaded are not counted.
                if (removeEvent(id) != null) {
                    ++count;
                }
            }
        }
        return count;
    }

    //======== BabyEvent ========

    public void registerBabyEventDelegate() {
        // Guards against adding the list to BabyEvent twice. Unregistering always calls
        // delDelegate.
        if (!mDelegateRegistered) {
            BabyEvent.sInstance.addDelegate(this);
            mDelegateRegistered = true;
        }
    }

    public void unregisterBabyEventDelegate() {
        BabyEvent.sInstance.delDelegate(this);
        mDelegateRegistered = false;
    }

    @Override
    public void onBabyEventUpdates(int babyid, ArrayList<EventInformation> eventUpdates) {
        if (babyid != mBabyId) {
            return;
        }
        // The list's delegates are not told here.
        mergeEvents(eventUpdates);
    }

    @Override
    public void onBabyEventNewed(int babyid, int oldId, EventInformation event) {
        if (babyid != mBabyId) {
            return;
        }
        // The local id is replaced by the server id, and the pair is kept for
        // getAddedEventByLocalId.
        removeEvent(oldId);
        mAddedIds.put(oldId, event._eventId);
        addEvent(event);
        for (EventListContextDelegate delegate : copyDelegates()) {
            delegate.onEventNewed(babyid, event);
        }
    }

    @Override
    public void onBabyEventModified(int babyid, EventInformation event) {
        if (babyid != mBabyId) {
            return;
        }
        addEvent(event);
        for (EventListContextDelegate delegate : copyDelegates()) {
            delegate.onEventModified(event);
        }
    }

    @Override
    public void onBabyEventStateChange(int babyid, EventInformation event, int errcode) {
        if (babyid != mBabyId) {
            return;
        }
        EventInformation old = mEvents.get(event._eventId);
        // The state is copied onto the list's own instance so rows holding it show the change. An
        // event that is not loaded is not added here.
        if (old != null && old != event) {
            old._state = event._state;
            old._errorCode = event._errorCode;
        }
        for (EventListContextDelegate delegate : copyDelegates()) {
            delegate.onEventStateChange(errcode, event);
        }
    }

    @Override
    public void onBabyEventAdd(int babyid, EventInformation event) {
        if (babyid != mBabyId) {
            return;
        }
        addEvent(event);
        for (EventListContextDelegate delegate : copyDelegates()) {
            delegate.onEventAdd(event);
        }
    }

    @Override
    public void onBabyEventDelete(int babyid, int errcode, EventInformation event) {
        if (babyid != mBabyId) {
            return;
        }
        // A failed delete keeps the event. Delegates get the error code either way.
        if (errcode == 0) {
            removeEvent(event._eventId);
        }
        for (EventListContextDelegate delegate : copyDelegates()) {
            delegate.onEventDelete(errcode, event);
        }
    }

    @Override
    public void onBabyEventEdit(int babyId, EventInformation oldData, EventInformation newData) {
        if (babyId != mBabyId) {
            return;
        }
        // A changed id drops the old entry. With the same id, addEvent replaces it.
        if (oldData != null && oldData._eventId != newData._eventId) {
            removeEvent(oldData._eventId);
        }
        addEvent(newData);
        for (EventListContextDelegate delegate : copyDelegates()) {
            delegate.onEventEdit(oldData, newData);
        }
    }

    @Override
    public void onBabyEventQueryV2(int babyid, BabyEvent.RangeDate rangedate, boolean history, boolean withtimeTag, int errcode,
                                   ArrayList<EventInformation> eventUpdates, int[] deletedIds, GregorianCalendar timetag, BabyEvent.RangeDate returnrangedate) {
        if (babyid != mBabyId) {
            return;
        }
        int count = 0;
        int updateCount = 0;
        boolean historyUpdate = false;
        if (errcode == 0) {
            // count is what the server returned before the type filter. updateCount is only what
            // actually changed.
            count = eventUpdates != null ? eventUpdates.size() : 0;
            updateCount = mergeEvents(eventUpdates) + removeEvents(deletedIds);
            // The asked range widens the loaded days, not returnrangedate.
            extendRange(rangedate);
            // History queries leave the time tag alone, since it marks the newest changes.
            if (!history && timetag != null) {
                mTimeTag = timetag;
            }
            // A first load (no time tag) that found no events goes on with older days.
            historyUpdate = !history && !withtimeTag && mEvents.size() == 0;
        }
        for (EventListContextDelegate delegate : copyDelegates()) {
            delegate.onQueryV2(errcode, count, updateCount, history, historyUpdate, rangedate);
        }
    }

    @Override
    public void onBabyEventQueryRange(int babyid, GregorianCalendar date1, GregorianCalendar date2, int errcode,
                                      ArrayList<EventInformation> eventUpdates, int[] deletedIds) {
        if (babyid != mBabyId) {
            return;
        }
        // On an error the list stays unchanged, but delegates still get the call with the lists as
        // received.
        if (errcode == 0) {
            mergeEvents(eventUpdates);
            removeEvents(deletedIds);
        }
        for (EventListContextDelegate delegate : copyDelegates()) {
            delegate.onQueryRange(errcode, eventUpdates, deletedIds);
        }
    }

    @Override
    public void onBabyEventDataChanged(int babyid) {
        if (babyid != mBabyId) {
            return;
        }
        notifyListChanged();
    }

    //======== delegates ========

    public void addDelegate(EventListContextDelegate delegate) {
        if (!mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    public void delDelegate(EventListContextDelegate delegate) {
        mDelegates.remove(delegate);
    }

    private ArrayList<EventListContextDelegate> copyDelegates() {
        // Delegates are called on a copy, so one may add or remove delegates during its callback.
        return new ArrayList<EventListContextDelegate>(mDelegates);
    }

    private void notifyListChanged() {
        for (EventListContextDelegate delegate : copyDelegates()) {
            delegate.onListChanged();
        }
    }

    /**
     * When the day changes (midnight, clock or time zone set) "today" of the timeline moves, so the
     * delegates rebuild their rows.
     */
    public void registerTimeBroadcast() {
        if (mTimeReceiver != null) {
            return;
        }
        Context context = BaseApplication.sharedApplication();
        if (context == null) {
            // With no application context nothing is registered and mTimeReceiver stays null, so a
            // later call can try again.
            return;
        }
        mTimeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                notifyListChanged();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(mTimeReceiver, filter);
    }

    public void unregisterTimeBroadcast() {
        if (mTimeReceiver == null) {
            return;
        }
        Context context = BaseApplication.sharedApplication();
        if (context != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. The reference is cleared either way.
                context.unregisterReceiver(mTimeReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        mTimeReceiver = null;
    }
}
