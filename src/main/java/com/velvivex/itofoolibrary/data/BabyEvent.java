/*
 * Keeps a local database of per-baby events in step with the server and uploads events created or
 * edited on the device. Query methods build JSON requests and post them through the Network
 * singleton. Their OnOpResult callbacks write the returned events into the ORMLite table, delete
 * the ids the server reports as deleted, and then notify every registered
 * BabyEventListContextDelegate. A local change is saved with state Local, wrapped in an
 * EventBaseTask and put at the head of mEventQueuedTasks. submitEvent posts only that head task,
 * and a 10-second timer on the main looper keeps retrying the head until the queue is empty.
 * Static callbacks reach the queue, the delegates and the lists through sInstance, and onLogout
 * resets all of it so checkLoadDb can rebuild the queue from stored Local rows.
 */
package com.velvivex.itofoolibrary.data;

import android.database.Observable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.data.EventInformation.EventState;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.Network.OnOpResult;
import com.velvivex.itofoolibrary.storage.CoreDataBabyEvent;
import com.velvivex.itofoolibrary.storage.CoreDataBabyEvent.EventDaoImpl;
import com.velvivex.itofoolibrary.storage.CoreDataBabyEvent.INeedTopEventHandler;
import com.velvivex.itofoolibrary.util.StorageUtility;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.velvivex.itofoolibrary.network.Network.encodeJSONObject;

public class BabyEvent {
    /**
     * The shared instance. Every static callback and task class in this file reaches the queue,
     * the delegates and the per-baby lists through it.
     */
    public static final BabyEvent sInstance = new BabyEvent();
    /**
     * When an event's JSON has this flag set to true, AddBabyEventTask posts it with the
     * volume-add command instead of the form upload. getBatchAddBabyEventRequest strips the flag
     * before sending.
     */
    public static final String sBatchEventKey = "batch_event";    //批量事件的特殊key
    /**
     * One EventList per baby id, reference counted through mRef by createEventList and
     * destroyEventList. destroyEventList only uninitialises a list and leaves it in the map;
     * onLogout clears the whole map.
     */
    private final SparseArray<EventList> mAllLists = new SparseArray<EventList>();
    /**
     * Listeners for every baby's events, where the babyid argument tells them apart. Each notify
     * method iterates over a clone, so a delegate may add or remove itself inside a callback
     * without a ConcurrentModificationException.
     */
    private final ArrayList<BabyEventListContextDelegate> mDelegates = new ArrayList<BabyEventListContextDelegate>();
    private final QueryReceiptListObservable mQueryReceiptListObservable = new QueryReceiptListObservable();
    /**
     * Makes checkLoadDb rebuild the upload queue from the database once per login. onLogout sets
     * it back to false.
     */
    private boolean mDbLoaded = false;
    /**
     * Lets startTaskTimer be called on every submitEvent without scheduling a second repeating
     * task while one is running.
     */
    private boolean mIsTimerStarted = false;
    private Timer mTaskTimer;
    private Handler mTaskHandler;
    /**
     * Upload queue of pending adds and edits. New work is inserted at index 0, and submitEvent
     * only ever posts the element at index 0, so the newest change is tried first and uploads run
     * one at a time.
     */
    private ArrayList<EventBaseTask> mEventQueuedTasks = new ArrayList<EventBaseTask>();

    /**
     * Encodes the instant as whole seconds since the epoch under "utc". The integer division drops
     * milliseconds, so 1700000000999 ms becomes 1700000000. Returns null only if the put throws.
     */
    public static JSONObject createJSONObject(GregorianCalendar time) {
        try {
            JSONObject o = new JSONObject();
            o.put("utc", time.getTimeInMillis() / 1000);
            return o;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null object yields null. The "utc" form is multiplied back to milliseconds.
     */
    public static GregorianCalendar parseDateTimeValue(JSONObject o) {
        if (o == null) {
            return null;
        }
        if (o.has("utc")) {
            long utc = o.optLong("utc", 0);
            GregorianCalendar time = new GregorianCalendar();
            time.setTimeInMillis(utc * 1000);
            return time;
        } else {
            // Without "utc", the separate fields go unchanged into the lenient GregorianCalendar
            // constructor in the default time zone, with missing fields read as 0. That
            // constructor counts months from 0, so "m":0 is January.
            int year = Network.parseIntValue(o, "y", 0);
            int month = Network.parseIntValue(o, "m", 0);
            int day = Network.parseIntValue(o, "d", 0);
            int hour = Network.parseIntValue(o, "h", 0);
            int minute = Network.parseIntValue(o, "mm", 0);
            int second = Network.parseIntValue(o, "s", 0);
            GregorianCalendar time = new GregorianCalendar(year, month, day, hour, minute, second);
            return time;
        }
    }

    /**
     * Builds {"babyid", "types"?, "range":{"date","days"}, "first"?, "timetag"?}. types is added
     * only when non-null, "first":1 only when first is true, and timetag only when non-null. rd is
     * read directly, so it must not be null. Returns null if any put throws.
     */
    public static JSONObject getQueryBabyEventV2Request(int babyid, RangeDate rd, GregorianCalendar timetag, boolean first, int[] types) {
        JSONObject request = new JSONObject();
        JSONObject rangedate = new JSONObject();
        try {
            request.put("babyid", babyid);
            if (types != null) {
                JSONArray a = new JSONArray();
                for (int v : types) {
                    a.put(v);
                }
                request.put("types", a);
            }
            // The range anchor is encoded the same way as every other time, as seconds under
            // "utc". It is left out only if encoding fails.
            JSONObject d = createJSONObject(rd.date);
            if (d != null) {
                rangedate.put("date", d);
            }
            // days is signed: a negative value means the server should read date as the end of the
            // range. See RangeDate.
            rangedate.put("days", rd.days);
            request.put("range", rangedate);
            if (first) {
                request.put("first", 1);
            }
            if (timetag != null) {
                JSONObject t = createJSONObject(timetag);
                if (t != null) {
                    request.put("timetag", t);
                }
            }
            return request;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the start (00:00:00.000) or the end (23:59:59.999) of the input's day.
     */
    public static GregorianCalendar getIntDate(GregorianCalendar input, boolean start) {
        int year = input.get(Calendar.YEAR);
        int month = input.get(Calendar.MONTH);
        int day = input.get(Calendar.DAY_OF_MONTH);
        int hours = start ? 0 : 23;
        int minutes = start ? 0 : 59;
        int seconds = start ? 0 : 59;
        int ms = start ? 0 : 999;

        // The constructor has no millisecond argument, so the 999 ms is added afterwards. A start
        // result is 00:00:00.000 and an end result is 23:59:59.999 of the same day, both in the
        // default time zone.
        GregorianCalendar calendar = new GregorianCalendar(year, month, day, hours, minutes, seconds);
        calendar.setTimeInMillis(calendar.getTimeInMillis() + ms);

        return calendar;
    }

    /**
     * Works on a clone, so the caller's calendar is unchanged. It sets the given zone and then
     * zeroes the hour, minute, second and millisecond fields.
     */
    public static GregorianCalendar getTimezoneDate(GregorianCalendar input, TimeZone tz) {
        GregorianCalendar c = (GregorianCalendar) input.clone();
        c.setTimeZone(tz);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        return c;
    }

    /**
     * Returns midnight at the start of the input's day in the input's own zone. getIntDate, by
     * contrast, builds a fresh calendar in the default zone.
     */
    public static GregorianCalendar getDateByCalendar(GregorianCalendar input) {
        GregorianCalendar c = (GregorianCalendar) input.clone();
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        return c;
    }

    /**
     * Returns the last millisecond of the input's day, 23:59:59.999, in the input's own zone,
     * without changing the input.
     */
    public static GregorianCalendar getDateEndByCalendar(GregorianCalendar input) {
        GregorianCalendar c = (GregorianCalendar) input.clone();
        c.set(Calendar.MILLISECOND, 999);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.HOUR_OF_DAY, 23);
        return c;
    }

    /**
     * The stored timetag is sent only when withtimetag is true. QueryBabyEventV2OpResult receives
     * withtimetag and includeHistory only so it can pass them back to delegates in
     * onBabyEventQueryV2. No caller callback is taken: results reach delegates only.
     */
    public static void queryEventByRangeDate(int babyid, RangeDate rd, boolean withtimetag, GregorianCalendar timetag, boolean includeHistory, boolean first, int[] types) {
        Network.getInstance().postCommunityTask(RequestCommand.QUERYBABYEVENTV2.getCommand(), "kidsrun/service", getQueryBabyEventV2Request(babyid, rd, withtimetag ? timetag : null, first, types), BabyList.getInstance().getCommunityId(), new QueryBabyEventV2OpResult(babyid, rd, withtimetag, includeHistory));
    }

    /**
     * 判断两个修改时间是否相同，两个都为null时视为相同
     */
    public static boolean isModifyTimeEqual(GregorianCalendar d1, GregorianCalendar d2) {
        if (d1 == null && d2 == null) {
            return true;
        } else if (d1 == null && d2 != null) {
            return false;
        } else if (d1 != null && d2 == null) {
            return false;
        } else {
            return d1.equals(d2);
        }
    }

    /**
     * Never returns null; null or empty input gives an empty list. Entries that are not JSON
     * objects, or whose "eventid" is missing or 0, are skipped. updateData fills in the rest of
     * each event from its JSON object.
     */
    public static ArrayList<EventInformation> parseEvents(JSONArray events) {
        ArrayList<EventInformation> array = new ArrayList<EventInformation>();
        if (events != null && events.length() != 0) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject o;
                try {
                    o = events.getJSONObject(i);
                    if (o == null) {
                        continue;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                int id = Network.parseIntValue(o, "eventid", 0);
                if (id != 0) {
                    EventInformation event = new EventInformation();
                    event._eventId = id;
                    event.updateData(o);
                    array.add(event);
                }
            }
        }
        return array;
    }

    /**
     * Returns null rather than an empty array for null or empty input, and callers test for null
     * before deleting. An entry that getInt cannot read leaves 0 at its index.
     */
    public static int[] parseDeletedEvents(JSONArray deletedevents) {
        if (deletedevents != null && deletedevents.length() != 0) {
            int[] ids = new int[deletedevents.length()];
            for (int i = 0; i < deletedevents.length(); i++) {
                try {
                    int id = deletedevents.getInt(i);
                    ids[i] = id;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return ids;
        }
        return null;
    }

    /**
     * "key" is sent only when non-empty. "events" carries a single event id, not an array.
     */
    private static JSONObject getDeleteBabyEventRequest(int babyid, String key, int eventid) {
        JSONObject request = new JSONObject();
        try {
            request.put("babyid", babyid);
            if(!TextUtils.isEmpty(key)) {
                request.put("key", key);
            }
            request.put("events", eventid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * An id of zero or less means the server never assigned one, so deletion is purely local: the
     * row and any queued task are dropped, and delegates are told synchronously with errcode 0.
     */
    public static void deleteEvent(int babyId, EventInformation evt) {
        if (evt._eventId <= 0) {
            //local event
            sInstance.removeFromDb(evt._eventId);
            sInstance.cancelTaskByEventInformation(evt);
            sInstance.notifyDeleteEventDelegate(babyId, 0, evt);
            sInstance.notifyEventDataChanged(babyId);
        } else {
            // A synced event whose state is not Normal still has an add or edit queued. The task
            // is cancelled first so that it is not posted after the delete. DeleteEventResult
            // handles both outcomes of the request.
            if (evt._state != EventInformation.EventState.Normal) {
                //Local, Submit
                sInstance.cancelTaskByEventInformation(evt);
            }
            new DeleteEventResult(babyId, evt).submit();
        }
    }

    /**
     * Applies a date-and-type query response to the local store, then passes the raw response to
     * the caller's callback. The caller's callback runs for every errCode, and on success only
     * after the database and delegates have been updated.
     */
    public static class QueryBabyEventResult implements OnOpResult {
        OnOpResult mOpResult;

        QueryBabyEventResult(OnOpResult opResult) {
            mOpResult = opResult;
        }

        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            if (errCode == 0) {
                int babyid = Network.parseIntValue(response, "babyid", 0);
                JSONArray events = Network.parseJSONArrayValue(response, "events");
                JSONArray deletedevents = Network.parseJSONArrayValue(response, "deleted");
                ArrayList<EventInformation> eventarray = BabyEvent.parseEvents(events);
                if (!eventarray.isEmpty()) {
                    sInstance.addToDb(babyid, eventarray);
                }
                // parseDeletedEvents gives null for an empty "deleted" array, so nothing is
                // removed in that case.
                int[] deletedids = BabyEvent.parseDeletedEvents(deletedevents);
                if (deletedids != null) {
                    sInstance.removeFromDb(deletedids);
                }
                // Delegates get onBabyEventUpdates even when the list is empty, followed by
                // onBabyEventDataChanged.
                sInstance.notifyEventUpdates(babyid, eventarray);
                sInstance.notifyEventDataChanged(babyid);
            }

            if (mOpResult != null) {
                mOpResult.onOpResult(arg0, command, response, errCode);
            }
        }
    }

    /**
     * Posts the query under the community id currently held by BabyList. QueryBabyEventResult
     * stores the result before forwarding it to opResult.
     */
    public static void queryBabyEvent(int babyid, GregorianCalendar date, int type, OnOpResult opResult) {
        Network.getInstance().postCommunityTask(RequestCommand.QUERYBABYEVENT.getCommand(), "kidsrun/service", getQueryBabyEventRequest(babyid, date, type), BabyList.getInstance().getCommunityId(), new QueryBabyEventResult(opResult));
    }

    public static JSONObject getQueryBabyEventRequest(int babyid, GregorianCalendar date, int type) {
        JSONObject request = new JSONObject();
        try {
            request.put("babyid", babyid);
            request.put("date", createJSONObject(date));
            request.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Handles a single-event lookup. The database is changed only when the response holds exactly
     * one event. That event's baby id comes from its nested "baby" object, because the request
     * carried only the event id.
     */
    public static class QueryEventResult implements OnOpResult {
        OnOpResult mOpResult;

        QueryEventResult(OnOpResult opResult) {
            mOpResult = opResult;
        }

        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            if (errCode == 0) {
                JSONArray events = Network.parseJSONArrayValue(response, "events");
                if (events != null && events.length() == 1) {
                    JSONObject o = events.optJSONObject(0);
                    JSONObject baby = o.optJSONObject("baby");
                    int babyid = baby.optInt("babyid");
                    ArrayList<EventInformation> eventarray = BabyEvent.parseEvents(events);
                    sInstance.addToDb(babyid, eventarray);
                    sInstance.notifyEventUpdates(babyid, eventarray);
                    sInstance.notifyEventDataChanged(babyid);
                }
            }
            if (mOpResult != null) {
                mOpResult.onOpResult(arg0, command, response, errCode);
            }
        }
    }

    /**
     * Uses the same QUERYBABYEVENT command as queryBabyEvent. Only the request body differs: it
     * carries "eventid" instead of babyid, date and type.
     */
    public static void queryEvent(int eventid, OnOpResult opResult) {
        Network.getInstance().postCommunityTask(RequestCommand.QUERYBABYEVENT.getCommand(), "kidsrun/service", getQueryBabyEventRequest(eventid), BabyList.getInstance().getCommunityId(), new QueryEventResult(opResult));
    }

    public static JSONObject getQueryBabyEventRequest(int eventid) {
        JSONObject request = new JSONObject();
        try {
            request.put("eventid", eventid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Forwards the response as is. Nothing is written to the database and no delegate is notified.
     */
    private static class QueryLatestBabyEventResult implements OnOpResult {
        OnOpResult mOpResult;

        QueryLatestBabyEventResult(OnOpResult opResult) {
            mOpResult = opResult;
        }

        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            if (mOpResult != null) {
                mOpResult.onOpResult(arg0, command, response, errCode);
            }
        }
    }

    /**
     * Sent with postDataTask rather than postCommunityTask, so no community id goes with it.
     */
    public static void queryLatestBabyEvent(int babyid, int eventcode, OnOpResult opResult) {
        Network.getInstance().postDataTask(RequestCommand.QUERYLATESTBABYEVENT.getCommand(), "kidsrun/service", getQueryLatestBabyEventRequest(babyid, eventcode), new QueryLatestBabyEventResult(opResult));
    }

    private static JSONObject getQueryLatestBabyEventRequest(int babyid, int eventcode) {
        JSONObject request = new JSONObject();
        try {
            request.put("babyid", babyid);
            request.put("type", eventcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Applies a date-range query response. The date bounds the caller passed are kept so that
     * delegates can match the callback to their own request.
     */
    public static class QueryBabyEventRange implements OnOpResult {
        final int mBabyId;
        final GregorianCalendar mDate1;
        final GregorianCalendar mDate2;
        final boolean mWithTimeTag;
        final OnOpResult mOpResult;

        public QueryBabyEventRange(int babyId, GregorianCalendar date1, GregorianCalendar date2, boolean withTimeTag, OnOpResult opResult) {
            mBabyId = babyId;
            mDate1 = date1;
            mDate2 = date2;
            mWithTimeTag = withTimeTag;
            mOpResult = opResult;
        }

        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            if (errCode == 0) {
                // Database writes use the baby id from the response, while delegate notifications
                // use mBabyId from the request.
                int babyid = Network.parseIntValue(response, "babyid", 0);
                JSONArray events = Network.parseJSONArrayValue(response, "events");
                JSONArray deletedevents = Network.parseJSONArrayValue(response, "deleted");
                JSONObject timetagjson = Network.parseJSONObjectValue(response, "timetag");
                GregorianCalendar timeTag = BabyEvent.parseDateTimeValue(timetagjson);
                ArrayList<EventInformation> eventarray = BabyEvent.parseEvents(events);
                if (!eventarray.isEmpty()) {
                    sInstance.addToDb(babyid, eventarray);
                }
                int[] deletedids = BabyEvent.parseDeletedEvents(deletedevents);
                if (deletedids != null) {
                    sInstance.removeFromDb(deletedids);
                }
                sInstance.notifyQueryRange(mBabyId, mDate1, mDate2, errCode, eventarray, deletedids);
                sInstance.notifyEventDataChanged(mBabyId);
            } else {
                // On failure delegates still receive onBabyEventQueryRange, with errCode and null
                // lists, so a pending range request can finish.
                sInstance.notifyQueryRange(mBabyId, mDate1, mDate2, errCode, null, null);
            }
            if (mOpResult != null) {
                mOpResult.onOpResult(arg0, command, response, errCode);
            }
        }
    }

    /**
     * Unlike queryEventByRangeDate, withTimeTag does not gate the timetag here: any non-null
     * timetag is sent. withTimeTag is only kept on the result handler.
     */
    public static void queryBabyEventRange(int babyid, GregorianCalendar date1, GregorianCalendar date2, boolean withTimeTag, GregorianCalendar timetag, JSONArray types,
                                           boolean excludeShared, OnOpResult opResult) {
        Network.getInstance().postCommunityTask(RequestCommand.QUERYBABYEVENT.getCommand(), "kidsrun/service", getQueryBabyEventRangeRequest(babyid, date1, date2, withTimeTag, timetag, types, excludeShared), BabyList.getInstance().getCommunityId(), new QueryBabyEventRange(babyid, date1, date2, withTimeTag, opResult));
    }

    /**
     * Builds {"babyid", "range":{"date1","date2"}, "types", "exludeshared"?, "timetag"?}. The
     * shared-exclusion flag is written as 1 only when excludeShared is true, and "timetag" only
     * when timetag is non-null.
     */
    public static JSONObject getQueryBabyEventRangeRequest(int babyid, GregorianCalendar date1, GregorianCalendar date2, boolean withTimeTag, GregorianCalendar timetag, JSONArray types,
                                                           boolean excludeShared) {
        JSONObject request = new JSONObject();
        JSONObject rangedate = new JSONObject();
        try {
            request.put("babyid", babyid);
            rangedate.put("date1", createJSONObject(date1));
            rangedate.put("date2", createJSONObject(date2));
            request.put("range", rangedate);
            request.put("types", types);
            if (excludeShared) {
                request.put("exludeshared", 1);
            }
            if (timetag != null) {
                JSONObject t = createJSONObject(timetag);
                if (t != null) {
                    request.put("timetag", t);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Reference-counted access to a baby's shared list. Only the call that finds mRef at 0 runs
     * initializeList. Each call adds one reference, which must be matched by one destroyEventList.
     */
    public EventList createEventList(int babyid) {
        EventList list = mAllLists.get(babyid);
        if (list == null) {
            list = new EventList(babyid);
            mAllLists.put(babyid, list);
        }
        if (list.mRef == 0) {
            initializeList(list);
        }
        list.mRef++;
        return list;
    }

    /**
     * Loads rows from the database first, then overlays queue states, then registers for delegate
     * and time callbacks, so the first callbacks find the events already in place.
     */
    public static void initializeList(EventList list) {
        list.reloadEvents();
        list.updateEventStatus();
        list.registerBabyEventDelegate();
        list.registerTimeBroadcast();
    }

    /**
     * Reverses initializeList in the opposite order: it stops the callbacks before the events are
     * cleared.
     */
    public static void unInitializeList(EventList list) {
        list.unregisterTimeBroadcast();
        list.unregisterBabyEventDelegate();
        list.clearEvents();
    }

    /**
     * Drops one reference. At zero or below the list is uninitialised but stays in mAllLists, so a
     * later createEventList reuses the same object and initialises it again.
     */
    public void destroyEventList(int babyid) {
        EventList list = mAllLists.get(babyid);
        if (list != null) {
            list.mRef--;
            if (list.mRef <= 0) {
                unInitializeList(list);
            }
        }
    }

    /**
     * Builds a standalone list over every stored event of the baby. It is not placed in mAllLists
     * and not reference counted, so it must be released with destroyEventListLoadAllData.
     */
    public static EventList createEventListLoadAllData(int babyid) {
        return createEventList(babyid, loadAllEvents(babyid));
    }

    public static void destroyEventListLoadAllData(EventList list) {
        destroyEventList(list);
    }

    /**
     * Builds a standalone list from the stored events with time in [startDate, endDate). Like
     * createEventListLoadAllData, it bypasses mAllLists and is released through
     * destroyEventListWithQueryRange.
     */
    public EventList createEventListWithQueryRange(int babyid, GregorianCalendar startDate, GregorianCalendar endDate) {
        return createEventList(babyid, loadRangeDateEvents(babyid, startDate, endDate));
    }

    public static void destroyEventListWithQueryRange(EventList list) {
        destroyEventList(list);
    }

    /**
     * Creates an independent list seeded with the given events. It registers only the delegate,
     * not the time broadcast, which is why destroyEventList(EventList) only unregisters the
     * delegate.
     */
    public static EventList createEventList(int babyid, ArrayList<EventInformation> events) {
        EventList list = new EventList(babyid);
        list.initEvents(events);
        list.updateEventStatus();
        list.registerBabyEventDelegate();
        return list;
    }

    public static void destroyEventList(EventList list) {
        //use case createEventList(babyid, loadAllEvents(babyid));
        list.unregisterBabyEventDelegate();
    }

    /**
     * A day range given by an anchor date and a signed day count. A negative days puts the anchor
     * at the end of the range; zero or positive puts it at the start.
     */
    public static class RangeDate {
        public GregorianCalendar date;
        public int days;

        public static RangeDate make7Days() {
            return make7Days(new GregorianCalendar());
        }

        /**
         * For any moment on day D, date becomes 00:00 of D+1 and days is -7. getStartTime then
         * gives 00:00 of D-6, so the range covers D-6 through D as seven whole days.
         */
        public static RangeDate make7Days(GregorianCalendar time) {
            RangeDate rd = new RangeDate();
            GregorianCalendar intDate = getIntDate(time, true);
            intDate.add(Calendar.DAY_OF_MONTH, 1);
            rd.date = intDate;
            rd.days = -7;
            return rd;
        }

        /**
         * Starts at the input's earliest moment and runs 3650 days forward. For a make7Days range
         * ending after day D, that means from 00:00 of D-6 onward.
         */
        public static RangeDate makeNewest(RangeDate input) {
            RangeDate rd = new RangeDate();
            rd.date = input.getStartTime();
            rd.days = 10 * 365;
            return rd;
        }

        /**
         * Uses timetagrange when one is given, otherwise the input range. Either way the result is
         * a forward range built by makeNewest.
         */
        public static RangeDate makeTimeTag(RangeDate input, RangeDate timetagrange) {
            return timetagrange != null ? makeNewest(timetagrange) : makeNewest(input);
        }

        /**
         * Moves the anchor by input.days and then looks back the given number of days. With input
         * date 00:00 of D+1, days -7 and n = 7, the new anchor is 00:00 of D-6 with days -7, which
         * covers D-13 through D-7, the week just before the input.
         */
        public static RangeDate makeOldNDays(RangeDate input, int days) {
            RangeDate rd = new RangeDate();
            rd.date = (GregorianCalendar) input.date.clone();
            rd.date.add(Calendar.DAY_OF_MONTH, input.days);
            rd.days = -days;
            return rd;
        }

        /**
         * A missing "date" leaves date null, and a missing "days" reads as 0.
         */
        public static RangeDate parse(JSONObject obj) {
            RangeDate rd = new RangeDate();
            rd.date = parseDateTimeValue(Network.parseJSONObjectValue(obj, "date"));
            rd.days = Network.parseIntValue(obj, "days", 0);
            return rd;
        }

        /**
         * Matches on equal anchor and day count, and otherwise falls back to Object identity. It
         * overloads rather than overrides equals(Object), so only calls with a RangeDate-typed
         * argument, such as the one in QueryBabyEventV2OpResult, reach it.
         */
        public boolean equals(RangeDate o) {
            if (date.equals(o.date) && days == o.days) {
                return true;
            } else {
                return super.equals(o);
            }
        }

        /**
         * 如果天数为负数，date为endTime, 否则就是startTime
         * @return
         */
        public GregorianCalendar getStartTime() {
            GregorianCalendar c = (GregorianCalendar) date.clone();
            // With days of 0 or more, the start is the anchor itself. For date 00:00 of D+1 and
            // days -7, the start is 00:00 of D-6.
            if (days < 0) {
                c.add(Calendar.DAY_OF_MONTH, days);
            }
            return c;
        }

        /**
         * 如果天数为负数，date为endTime, 否则就是startTime
         * @return
         */
        public GregorianCalendar getEndTime() {
            GregorianCalendar c = (GregorianCalendar) date.clone();
            // With days of 0 or less, the end is the anchor itself. For date 00:00 of D and days
            // 3650, the end is 3650 days later.
            if (days > 0) {
                c.add(Calendar.DAY_OF_MONTH, days);
            }
            return c;
        }

    }

    /**
     * Callbacks from the shared instance. Each notify method in this class calls exactly one of
     * these methods on every registered delegate.
     */
    public static interface BabyEventListContextDelegate {
        void onBabyEventUpdates(int babyid, ArrayList<EventInformation> eventUpdates);

        void onBabyEventNewed(int babyid, int oldId, EventInformation event);

        void onBabyEventModified(int babyid, EventInformation event);

        void onBabyEventStateChange(int babyid, EventInformation event, int errcode);

        void onBabyEventAdd(int babyid, EventInformation event);

        void onBabyEventDelete(int babyid, int errcode, EventInformation event);

        void onBabyEventEdit(int babyId, EventInformation oldData, EventInformation newData);

        void onBabyEventQueryV2(int babyid, RangeDate rangedate, boolean history, boolean withtimeTag, int errcode, ArrayList<EventInformation> eventUpdates, int[] deletedIds, GregorianCalendar timetag, RangeDate returnrangedate);

        void onBabyEventQueryRange(int babyid, GregorianCalendar date1, GregorianCalendar date2, int errcode, ArrayList<EventInformation> eventUpdates, int[] deletedIds);

        void onBabyEventDataChanged(int babyid);
    }

    public interface EventModifyedContextDelegate {
        void onEventModifyed(int babyid, EventInformation event);

        void onEventSuccess();
    }

    /**
     * contains compares with equals, so registering the same delegate twice still gives it one
     * call per notification.
     */
    public void addDelegate(BabyEventListContextDelegate delegate) {
        if (!mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    public void delDelegate(BabyEventListContextDelegate delegate) {
        if (mDelegates.contains(delegate)) {
            mDelegates.remove(delegate);
        }
    }

    private void notifyQueryV2(int babyid, RangeDate rangedate, boolean history, boolean withtimeTag, int errCode, ArrayList<EventInformation> eventUpdates, int[] deletedIds, GregorianCalendar timetag, RangeDate returnrangedate) {
        // Iterating over a clone keeps the loop valid if a delegate adds or removes delegates
        // during its callback. The same pattern is used by every notify method below.
        ArrayList<BabyEventListContextDelegate> array = (ArrayList<BabyEventListContextDelegate>) mDelegates.clone();
        for (BabyEventListContextDelegate delegate : array) {
            delegate.onBabyEventQueryV2(babyid, rangedate, history, withtimeTag, errCode, eventUpdates, deletedIds, timetag, returnrangedate);
        }
    }

    private void notifyQueryRange(int babyid, GregorianCalendar date1, GregorianCalendar date2, int errCode, ArrayList<EventInformation> eventUpdates, int[] deletedIds) {
        ArrayList<BabyEventListContextDelegate> array = (ArrayList<BabyEventListContextDelegate>) mDelegates.clone();
        for (BabyEventListContextDelegate delegate : array) {
            delegate.onBabyEventQueryRange(babyid, date1, date2, errCode, eventUpdates, deletedIds);
        }
    }

    private void notifyEventDataChanged(int babyid) {
        ArrayList<BabyEventListContextDelegate> array = (ArrayList<BabyEventListContextDelegate>) mDelegates.clone();
        for (BabyEventListContextDelegate delegate : array) {
            delegate.onBabyEventDataChanged(babyid);
        }
    }

    private void notifyDeleteEventDelegate(int babyid, int errCode, EventInformation event) {
        ArrayList<BabyEventListContextDelegate> array = (ArrayList<BabyEventListContextDelegate>) mDelegates.clone();
        for (BabyEventListContextDelegate delegate : array) {
            delegate.onBabyEventDelete(babyid, errCode, event);
        }
    }

    private void notifyEventUpdates(int babyid, ArrayList<EventInformation> eventUpdates) {
        ArrayList<BabyEventListContextDelegate> array = (ArrayList<BabyEventListContextDelegate>) mDelegates.clone();
        for (BabyEventListContextDelegate delegate : array) {
            delegate.onBabyEventUpdates(babyid, eventUpdates);
        }
    }

    private void notifyAddEventDelegate(int babyid, EventInformation event) {
        ArrayList<BabyEventListContextDelegate> array = (ArrayList<BabyEventListContextDelegate>) mDelegates.clone();
        for (BabyEventListContextDelegate delegate : array) {
            delegate.onBabyEventAdd(babyid, event);
        }
    }

    private void notifyEditEventDelegate(int babyId, EventInformation oldData, EventInformation newData) {
        ArrayList<BabyEventListContextDelegate> array = (ArrayList<BabyEventListContextDelegate>) mDelegates.clone();
        for (BabyEventListContextDelegate delegate : array) {
            delegate.onBabyEventEdit(babyId, oldData, newData);
        }
    }

    private void notifyEventStateChangeDelegate(int babyid, EventInformation event, int errcode) {
        ArrayList<BabyEventListContextDelegate> array = (ArrayList<BabyEventListContextDelegate>) mDelegates.clone();
        for (BabyEventListContextDelegate delegate : array) {
            delegate.onBabyEventStateChange(babyid, event, errcode);
        }
    }

    private void notifyNewedEventDelegate(int babyid, int oldId, EventInformation event) {
        ArrayList<BabyEventListContextDelegate> array = (ArrayList<BabyEventListContextDelegate>) mDelegates.clone();
        for (BabyEventListContextDelegate delegate : array) {
            delegate.onBabyEventNewed(babyid, oldId, event);
        }
    }

    private void notifyModifiedEventDelegate(int babyid, EventInformation event) {
        ArrayList<BabyEventListContextDelegate> array = (ArrayList<BabyEventListContextDelegate>) mDelegates.clone();
        for (BabyEventListContextDelegate delegate : array) {
            delegate.onBabyEventModified(babyid, event);
        }
    }

    /**
     * Uploads one event that has not yet been stored on the server. mIsBatchEvent is read once
     * from the batch flag in the event JSON at construction and selects between two posting paths.
     */
    private static class AddBabyEventTask extends EventSingleTask {
        private final String subUrl = "event/add";
        private final boolean mIsBatchEvent;

        AddBabyEventTask(int babyid, EventInformation event) {
            super(babyid, event);
            mIsBatchEvent = Network.parseBooleanValue(event._event, sBatchEventKey, false);
        }

        /**
         * Only the batch path sends this JSON. The form path builds its parameters from
         * generateCommitFormData instead.
         */
        public JSONObject getRequest() {
            if (mIsBatchEvent) {
                return getBatchAddBabyEventRequest(mBabyId, mEventInfo);
            } else {
                return getAddBabyEventRequest(mBabyId, mEventInfo);
            }
        }

        /**
         * Does nothing unless the event is Local. setPosting runs before the post, so a timer tick
         * or another submitEvent that reaches this head task while the request is in flight finds
         * it Posting and returns.
         */
        public void submit() {
            if (!canSubmit()) {
                return;
            }
            setPosting();
            if (mIsBatchEvent) {
                // The batch path posts JSON with the event's community id and uuid.
                Network.getInstance().postEventTask(RequestCommand.VOLUMEADDBABYEVENT.getCommand(), "kidsrun/webservices", getRequest(), mEventInfo._communityId, mEventInfo._uuid, this);
            } else {
                // The form path sends parameters and attachments from generateCommitFormData, with
                // the uuid and without a modify time.
                EventInformation.CommitFormData formData = mEventInfo.generateCommitFormData(mBabyId);
                Network.getInstance().submitBabyEvent(subUrl, mEventInfo._communityId, mEventInfo._uuid, null, null, formData.parameters, formData.attachments, this);
            }
        }

        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            // On success the event becomes Normal and the task leaves the queue before the next
            // submitEvent, so that call moves on to the next task.
            if (errCode == 0) {
                setSuccess(errCode);
                sInstance.mEventQueuedTasks.remove(AddBabyEventTask.this);

                // A batch add gets no single server id back, so the local placeholder row is
                // deleted and reported to delegates as deleted instead of being renamed.
                if (command.equals(RequestCommand.VOLUMEADDBABYEVENT.getCommand())) {
                    sInstance.removeFromDb(mEventInfo._eventId);
                    sInstance.notifyDeleteEventDelegate(mBabyId, 0, mEventInfo);
                    sInstance.notifyEventDataChanged(mBabyId);
                    sInstance.submitEvent();
                } else {
                    // Server-assigned fields are copied onto the same EventInformation object, so
                    // any list that holds it sees the new values.
                    int eventid = Network.parseIntValue(response, "eventid", 0);
                    mEventInfo._modifyTime = parseDateTimeValue(Network.parseJSONObjectValue(response, "modifytime"));
                    mEventInfo._createTime = parseDateTimeValue(Network.parseJSONObjectValue(response, "modifytime"));
                    mEventInfo._userId = Network.parseIntValue(response, "userid", 0);
                    mEventInfo._communityId = Network.parseIntValue(response, "communityid", 0);
                    mEventInfo._tag = Network.parseIntValue(response, "tag", 0);
                    mEventInfo._shared = Network.parseBooleanExValue(response, "shared", false);
                    mEventInfo.onFormResponse(response);
                    // Rows are keyed by event id, so the row under the local id is deleted while
                    // mEventInfo still holds that id. The event is then saved again under the
                    // server id. Delegates get oldid to find and replace their entry.
                    sInstance.removeFromDb(mEventInfo._eventId);
                    int oldid = mEventInfo._eventId;
                    mEventInfo._eventId = eventid;
                    sInstance.addToDb(mBabyId, mEventInfo);
                    sInstance.notifyNewedEventDelegate(mBabyId, oldid, mEventInfo);
                    sInstance.notifyEventDataChanged(mBabyId);
                    sInstance.submitEvent();
                }
            } else {
                // setFailed puts the event back to Local and records errCode. For 1079 that state
                // is also written to the database.
                setFailed(errCode);
                if (errCode == 1079) {
                    sInstance.addToDb(mBabyId, mEventInfo);
                }
                // Codes below -10 keep the task queued for the timer to retry, except -9998, which
                // drops the task and moves on to the next one.
                if (errCode < -10) {
                    if (errCode == -9998) {
                        sInstance.mEventQueuedTasks.remove(AddBabyEventTask.this);
                        sInstance.submitEvent();
                    } else {
                        sInstance.startTaskTimer();
                    }
                } else {
                    // Any other failure drops the task. For 999 and 1089 the local row is also
                    // deleted. Otherwise the row stays as Local, so the next loadDb will queue it
                    // again.
                    sInstance.mEventQueuedTasks.remove(AddBabyEventTask.this);
                    if (errCode == 999 || 1089 == errCode) {
                        //delete
                        sInstance.removeFromDb(mEventInfo._eventId);
                        sInstance.notifyDeleteEventDelegate(mBabyId, 0, mEventInfo);
                        sInstance.notifyEventDataChanged(mBabyId);
                    } else if (errCode == 1072) {
                        //delete
                        sInstance.removeFromDb(mEventInfo._eventId);
                        sInstance.notifyDeleteEventDelegate(mBabyId, 0, mEventInfo);
                        sInstance.notifyEventDataChanged(mBabyId);
                        // For 1072, besides deleting the row, the baby's shared list, if one
                        // exists, gets checkLastEvents(false).
                        EventList list = sInstance.mAllLists.get(mBabyId);
                        if (list != null) {
                            list.checkLastEvents(false);
                        }
                    }
                    sInstance.submitEvent();
                }
            }
        }
    }

    /**
     * Uploads changes to an event that already has a server id. removekey, when set, strips "key"
     * from the form parameters before the post.
     */
    private static class EditBabyEventTask extends EventSingleTask {
        private final String subUrl = "event/edit";
        boolean removekey = false;

        EditBabyEventTask(int babyid, EventInformation event) {
            super(babyid, event);
        }

        EditBabyEventTask(int babyid, EventInformation event, boolean removekey) {
            super(babyid, event);
            this.removekey = removekey;
        }

        public JSONObject getRequest() {
            return getEditBabyEventRequest(mBabyId, mEventInfo);
        }

        /**
         * Same Local guard and setPosting order as AddBabyEventTask. The edit sends the event's
         * current modify time, and no uuid.
         */
        public void submit() {
            if (!canSubmit()) {
                return;
            }
            setPosting();
            EventInformation.CommitFormData formData = mEventInfo.generateCommitFormData(mBabyId);
            if (removekey) {
                formData.parameters.remove("key");
            }
            Network.getInstance().submitBabyEvent(subUrl, mEventInfo._communityId, null, mEventInfo._modifyTime, null, formData.parameters, formData.attachments, this);
        }

        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            // Codes 1070, 1074 and 1075 are treated as success: the task leaves the queue and the
            // event becomes Normal, as with 0.
            if (errCode == 0 || errCode == 1070
                    || errCode == 1074 || errCode == 1075) {
                setSuccess(errCode);
                sInstance.mEventQueuedTasks.remove(EditBabyEventTask.this);

                int eventid = Network.parseIntValue(response, "eventid", 0);
                mEventInfo._modifyTime = parseDateTimeValue(Network.parseJSONObjectValue(response, "modifytime"));
                mEventInfo._createTime = parseDateTimeValue(Network.parseJSONObjectValue(response, "createtime"));
                mEventInfo._userId = Network.parseIntValue(response, "userid", 0);
                mEventInfo._communityId = Network.parseIntValue(response, "communityid", 0);
                mEventInfo._tag = Network.parseIntValue(response, "tag", 0);
                mEventInfo._shared = Network.parseBooleanExValue(response, "shared", false);
                // Only code 0 applies the form response. The other three replace the event JSON
                // with the server's "event" object, after the special handling for the two
                // medicine-authorization types.
                if (errCode == 0) {
                    mEventInfo.onFormResponse(response);
                } else if (errCode == 1070
                        || errCode == 1074 || errCode == 1075) {
                    if (mEventInfo._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION.getEvent()) {
                        mEventInfo.formMedicineAuthResponseSpecialError();
                    } else if (mEventInfo._type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()) {
                        mEventInfo.formMedicineAuthV2ResponseSpecialError();
                    }
                    mEventInfo._event = Network.parseJSONObjectValue(response, "event");
                }
                // The id does not change on an edit, so createOrUpdate overwrites the existing row
                // in place.
                sInstance.addToDb(mBabyId, mEventInfo);
                sInstance.notifyModifiedEventDelegate(mBabyId, mEventInfo);
                sInstance.notifyEventDataChanged(mBabyId);
                sInstance.submitEvent();
            } else {
                setFailed(errCode);
                if (errCode == 1079) {
                    sInstance.addToDb(mBabyId, mEventInfo);
                }
                // Same retry rules as AddBabyEventTask: below -10 the task stays queued, except
                // -9998, which drops it.
                if (errCode < -10) {
                    if (errCode == -9998) {
                        sInstance.mEventQueuedTasks.remove(EditBabyEventTask.this);
                        sInstance.submitEvent();
                    } else {
                        sInstance.startTaskTimer();
                    }
                } else {
                    sInstance.mEventQueuedTasks.remove(EditBabyEventTask.this);
                    // 999 deletes the row and reports errcode 999 to delegates, where the add path
                    // reports 0. 1071 deletes the row and refreshes the baby's shared list, as
                    // 1072 does for adds.
                    if (errCode == 999) {
                        //delete
                        sInstance.removeFromDb(mEventInfo._eventId);
                        sInstance.notifyDeleteEventDelegate(mBabyId, 999, mEventInfo);
                        sInstance.notifyEventDataChanged(mBabyId);
                    } else if (errCode == 1071) {
                        //delete
                        sInstance.removeFromDb(mEventInfo._eventId);
                        sInstance.notifyDeleteEventDelegate(mBabyId, 0, mEventInfo);
                        sInstance.notifyEventDataChanged(mBabyId);
                        EventList list = sInstance.mAllLists.get(mBabyId);
                        if (list != null) {
                            list.checkLastEvents(false);
                        }
                    }
                    sInstance.submitEvent();
                }
            }
        }
    }

    /**
     * event._event must be non-null. Its "key" is also copied to the top level unless
     * isApplicationGuardianCare() is true.
     */
    public static JSONObject getAddBabyEventRequest(int babyid, EventInformation event) {
        JSONObject request = new JSONObject();
        try {
            request.put("babyid", babyid);
            request.put("type", event._type);
            JSONObject time = createJSONObject(event._time);
            request.put("time", time);
            request.put("event", event._event);
            if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && event._event.has("key")) {
                request.put("key", event._event.get("key"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * "babyid" is sent as a one-element array. The event JSON is copied through encode and parse
     * before the batch flag is removed, so the stored event keeps its flag.
     */
    private static JSONObject getBatchAddBabyEventRequest(int babyid, EventInformation event) {
        JSONObject request = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            array.put(babyid);
            request.put("babyid", array);
            request.put("type", event._type);
            JSONObject time = createJSONObject(event._time);
            request.put("time", time);
            if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && event._event.has("key")) {
                request.put("key", event._event.get("key"));
            }
            JSONObject data = Network.parseJSONObject(encodeJSONObject(event._event));
            data.remove(sBatchEventKey);
            request.put("event", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * The same fields as an add, plus "eventid", which names the server event to change.
     */
    private static JSONObject getEditBabyEventRequest(int babyid, EventInformation event) {
        JSONObject request = new JSONObject();
        try {
            request.put("babyid", babyid);
            request.put("type", event._type);
            request.put("eventid", event._eventId);
            JSONObject time = createJSONObject(event._time);
            request.put("time", time);
            request.put("event", event._event);
            if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && event._event.has("key")) {
                request.put("key", event._event.get("key"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Posts right away, outside mEventQueuedTasks. The event must already be Local, or canSubmit
     * stops the post and opResult is never called. opResult must be non-null, because it runs
     * after the shared add handling.
     */
    public void submitAddEvent(int babyid, EventInformation evtInfo, OnOpResult opResult) {
        new SubmitAddEventResult(babyid, evtInfo, opResult).submit();
    }

    /**
     * The task's constructor sets the event to Local, so the post goes ahead whatever state the
     * event was in.
     */
    public void submitEditEvent(int babyid, EventInformation evtInfo, OnOpResult opResult) {
        new SubmitEditEventResult(babyid, evtInfo, opResult).submit();
    }

    /**
     * Same as the other overload, but removekey drops "key" from the posted form.
     */
    public void submitEditEvent(int babyid, EventInformation evtInfo, boolean removekey, OnOpResult opResult) {
        new SubmitEditEventResult(babyid, evtInfo, removekey, opResult).submit();
    }

    public static boolean isEventCommunity(EventInformation evt) {
        // True only for a synced event, in state Normal, that belongs to a community with a
        // positive id.
        return evt != null && evt._communityId > 0 && evt._state == EventInformation.EventState.Normal;
    }

    public static boolean isEventSelf(EventInformation evt) {
        // Events with no server id, and null, count as the current user's own. Otherwise the
        // stored user id must equal the logged-in user's id.
        if (evt != null && evt._eventId > 0) {
            return Network.getInstance().getUserId() == evt._userId;
        }
        return true;
    }
    
    /**
     * Clears lists, delegates and queue. The timer is stopped before the queue is cleared, so no
     * pending tick submits a task. Resetting mDbLoaded lets the next login reload the queue.
     */
    public void onLogout() {
        mAllLists.clear();
        mDelegates.clear();
        stopTaskTimer();
        mEventQueuedTasks.clear();
        mDbLoaded = false;
    }

    public void checkLoadDb(int communityId) {
        if (mDbLoaded) {
            return;
        }
        // The flag is set before loading, so a failed load is not retried until onLogout resets
        // it.
        mDbLoaded = true;
        loadDb(communityId);
    }

    /**
     * Rebuilds the upload queue from rows still in state Local, restricted to one community unless
     * communityId is 0. Rows no longer usable are deleted. Commit-form files not needed by a
     * queued event are cleared from storage.
     */
    private void loadDb(int communityId) {
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        if (imp == null) {
            return;
        }
        List<CoreDataBabyEvent> datas = null;
        try {
            if (communityId == 0) {
                datas = imp.queryForEq("state", EventState.Local.intValue());
            } else {
                datas = imp.queryBuilder()
                                .where()
                                .eq("communityId", communityId)
                                .and()
                                .eq("state", EventState.Local.intValue())
                                .query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        ArrayList<Integer> removeIds = new ArrayList<Integer>();

        ArrayList<String> exceptFiles = new ArrayList<String>();
        HashMap<String, ArrayList<Pair<Integer, EventInformation>>> batchMap = new HashMap<String, ArrayList<Pair<Integer, EventInformation>>>();
        if (datas != null) {
            Iterator<CoreDataBabyEvent> it = datas.iterator();
            while (it.hasNext()) {
                CoreDataBabyEvent item = it.next();
                // A row without a baby id or event id cannot be queued. It is deleted only when it
                // has an event id to delete by.
                if (item._babyId == 0 || item._eventId == 0) {
                    if (item._eventId != 0) {
                        removeIds.add(item._eventId);
                    }
                    continue;
                }
                // If the baby is no longer in BabyList, synced rows (id above 0) are deleted.
                // Unsent rows are skipped but stay in the database.
                BabyInformation baby = BabyList.getInstance().getBabyById(item._babyId);
                if (baby == null) {
                    if (item._eventId > 0) {
                        removeIds.add(item._eventId);
                    }
                    continue;
                }
                EventInformation evtInfo = createEventByCoreDataBabyEvent(item);
                if (evtInfo._state != EventState.Local) {
                    continue;
                }
                // Unsent events that share a "key" are grouped so that they are uploaded as one
                // AddBabiesEventTask per key, not as separate adds.
                if (evtInfo._eventId < 0 && evtInfo._event.has("key")) {
                    String key = evtInfo._event.optString("key");
                    ArrayList<Pair<Integer, EventInformation>> array = batchMap.get(key);
                    if (array == null) {
                        array = new ArrayList<Pair<Integer, EventInformation>>();
                        array.add(new Pair<Integer, EventInformation>(item._babyId, evtInfo));
                        batchMap.put(key, array);
                    } else {
                        array.add(new Pair<Integer, EventInformation>(item._babyId, evtInfo));
                    }
                    continue;
                }
                EventSingleTask task = null;
                // Sign of the id decides the task: below 0 means it was never on the server and
                // gets an add, above 0 gets an edit.
                if (evtInfo._eventId < 0) {
                    task = new AddBabyEventTask(item._babyId, evtInfo);
                } else if (evtInfo._eventId > 0) {
                    task = new EditBabyEventTask(item._babyId, evtInfo);
                }
                if (task != null) {
                    mEventQueuedTasks.add(task);
                }
                // Every file a queued event will upload is collected here.
                // clearCommitFormFilesExcept at the end removes all other commit-form files.
                ArrayList<String> filenames = evtInfo.getCommitFormFiles();
                if (filenames != null && !filenames.isEmpty()) {
                    exceptFiles.addAll(filenames);
                }
            }
        }

        if (!batchMap.isEmpty()) {
            Set<String> keyset = batchMap.keySet();
            Iterator<String> it = keyset.iterator();
            while (it.hasNext()) {
                String key = it.next();
                ArrayList<Pair<Integer, EventInformation>> array = batchMap.get(key);
                int[] babies = new int[array.size()];
                EventInformation[] evts = new EventInformation[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    babies[i] = array.get(i).first;
                    evts[i] = array.get(i).second;
                }
                AddBabiesEventTask task = new AddBabiesEventTask(babies, evts);
                mEventQueuedTasks.add(task);
                // AddBabiesEventTask uploads only element 0's form data, so only that event's
                // files need to be kept.
                ArrayList<String> filenames = array.get(0).second.getCommitFormFiles();
                if (filenames != null && !filenames.isEmpty()) {
                    exceptFiles.addAll(filenames);
                }
            }
        }
        // Nothing is posted now. The first timer tick, 10 seconds later, calls submitEvent.
        if (mEventQueuedTasks.size() > 0) {
            startTaskTimer();
        }
        if (!removeIds.isEmpty()) {
            int[] array = new int[removeIds.size()];
            for (int i = 0; i < removeIds.size(); i++) {
                array[i] = removeIds.get(i);
            }
            removeFromDb(array);
        }
        StorageUtility.clearCommitFormFilesExcept(exceptFiles);
    }

    /**
     * Returns null when no DAO is available or the query fails, and an empty list when the baby
     * has no rows. Unlike loadRangeDateEvents, states are not overlaid from the queue.
     */
    public static ArrayList<EventInformation> loadAllEvents(int babyId) {
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        if (imp == null) {
            return null;
        }
        List<CoreDataBabyEvent> datas = null;
        try {
            QueryBuilder<CoreDataBabyEvent, Integer> builder = imp.queryBuilder();
            builder.where().eq("babyId", babyId);
            datas = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;

        }
        ArrayList<EventInformation> array = new ArrayList<EventInformation>();
        if (datas != null) {
            Iterator<CoreDataBabyEvent> it = datas.iterator();
            while (it.hasNext()) {
                CoreDataBabyEvent item = it.next();
                EventInformation evtInfo = createEventByCoreDataBabyEvent(item);
                array.add(evtInfo);
            }
        }
        return array;
    }

    /**
     * Restricts rows to the baby and to types in the given list, with an SQL IN. Any exception
     * from building or running the query gives null.
     */
    public static ArrayList<EventInformation> loadAllEventsByType(int babyId, List<?> types) {
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        if (imp == null) {
            return null;
        }
        List<CoreDataBabyEvent> datas = null;
        try {
            QueryBuilder<CoreDataBabyEvent, Integer> builder = imp.queryBuilder();
            builder.where().eq("babyId", babyId).and().in("type", types);
            datas = builder.query();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        ArrayList<EventInformation> array = new ArrayList<EventInformation>();
        if (datas != null) {
            Iterator<CoreDataBabyEvent> it = datas.iterator();
            while (it.hasNext()) {
                CoreDataBabyEvent item = it.next();
                EventInformation evtInfo = createEventByCoreDataBabyEvent(item);
                array.add(evtInfo);
            }
        }
        return array;
    }

    /**
     * Turns the signed range into absolute bounds and logs them as dates before querying.
     */
    public static ArrayList<EventInformation> loadRangeDateEvents(int babyId, RangeDate rd) {
        GregorianCalendar date1 = rd.getStartTime();
        GregorianCalendar date2 = rd.getEndTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Log.i("BabyEvent", "loadRangeDateEvents endTime: " + format.format(date2.getTime()));
        Log.i("BabyEvent", "loadRangeDateEvents startTime: " + format.format(date1.getTime()));
        return loadRangeDateEvents(babyId, date1, date2);
    }

    /**
     * The window is start-inclusive and end-exclusive. Each event's state is overlaid from its
     * queued task, so an upload in flight shows Posting although its row says Local.
     */
    public static ArrayList<EventInformation> loadRangeDateEvents(int babyId, GregorianCalendar start, GregorianCalendar end) {
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        if (imp == null) {
            return null;
        }
        List<CoreDataBabyEvent> datas = null;
        try {
            QueryBuilder<CoreDataBabyEvent, Integer> builder = imp.queryBuilder();
            builder.where().eq("babyId", babyId).and().ge("time", start.getTime()).and().lt("time", end.getTime());
            datas = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        ArrayList<EventInformation> array = new ArrayList<EventInformation>();
        if (datas != null) {
            Iterator<CoreDataBabyEvent> it = datas.iterator();
            while (it.hasNext()) {
                CoreDataBabyEvent item = it.next();
                EventInformation evtInfo = createEventByCoreDataBabyEvent(item);
                sInstance.checkAndUpdateEventStatus(evtInfo);
                array.add(evtInfo);
            }
        }
        return array;
    }

    /**
     * Keeps events whose type is in filters, and shared events only when loadShared is true.
     * filters must be non-null. Returns null if the database load fails.
     */
    public static ArrayList<EventInformation> loadRangeDateEventsWithFilterAndShared(int babyId, GregorianCalendar start, GregorianCalendar end, ArrayList<Integer> filters, boolean loadShared) {
        ArrayList<EventInformation> evts = loadRangeDateEvents(babyId, start, end);
        if (evts == null) {
            return null;
        }
        ArrayList<EventInformation> array = new ArrayList<EventInformation>();
        for (EventInformation evt : evts) {
            if (filters.contains(evt._type) && (loadShared || !evt._shared)) {
                array.add(evt);
            }
        }
        return array;
    }

    /**
     * Converts the latest stored date for the baby into a calendar in the default zone, or returns
     * null when none exists.
     */
    public static GregorianCalendar loadLastDate(int babyId) {
        Date date = CoreDataBabyEvent.getLastDate(babyId);
        if (date != null) {
            GregorianCalendar c = new GregorianCalendar();
            c.setTime(date);
            return c;
        }
        return null;
    }

    /**
     * The choice of rows is left to CoreDataBabyEvent.getNeedTopEvents with the given handler.
     * This only converts them, and passes on null.
     */
    public static ArrayList<EventInformation> loadNeedTopEvents(int selectedId, INeedTopEventHandler hander) {
        GregorianCalendar today = new GregorianCalendar();
        List<CoreDataBabyEvent> list = CoreDataBabyEvent.getNeedTopEvents(selectedId, hander);
        if (list == null) {
            return null;
        }
        ArrayList<EventInformation> array = new ArrayList<EventInformation>();
        for (CoreDataBabyEvent item : list) {
            array.add(createEventByCoreDataBabyEvent(item));
        }
        return array;
    }

    /**
     * Inverse of createCoreDataBabyEventByEvent. Null timestamp and JSON columns stay null on the
     * event.
     */
    private static EventInformation createEventByCoreDataBabyEvent(CoreDataBabyEvent data) {
        EventInformation evtInfo = new EventInformation();
        evtInfo._eventId = data._eventId;
        evtInfo._type = data._type;
        if (data._time != null) {
            evtInfo._time = new GregorianCalendar();
            evtInfo._time.setTime(data._time);
        }
        if (data._modifyTime != null) {
            evtInfo._modifyTime = new GregorianCalendar();
            evtInfo._modifyTime.setTime(data._modifyTime);
        }
        if (data._createTime != null) {
            evtInfo._createTime = new GregorianCalendar();
            evtInfo._createTime.setTime(data._createTime);
        }
        if (data._event != null) {
            evtInfo._event = Network.parseJSONObject(data._event);
        }
        if (data._charge != null) {
            evtInfo._charge = Network.parseJSONObject(data._charge);
        }
        if (data._attachments != null) {
            evtInfo._attachments = Network.parseJSONObject(data._attachments);
        }
        // Deleted photos are stored wrapped as {"deletedphotos":[...]}. An empty array leaves the
        // field null, and a parse error is ignored.
        if (data._deletedphotos != null) {
            JSONObject obj = Network.parseJSONObject(data._deletedphotos);
            try {
                JSONArray array = obj.getJSONArray("deletedphotos");
                if (array != null && array.length() > 0) {
                    ArrayList<String> deletedphotos = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        deletedphotos.add(array.getString(i));
                    }
                    evtInfo._deletedphotos = deletedphotos;
                }
            } catch (JSONException e) {
            }
        }
        // The stored integer is mapped back to its EventState.
        evtInfo._state = EventState.valueOf(data._state);
        evtInfo._userId = data._userId;
        evtInfo._username = data._username;
        evtInfo._userlogo = data._userlogo;
        evtInfo._userreleation = data._userreleation;
        evtInfo._communityId = data._communityId;
        evtInfo._shared = data._shared;
        evtInfo._tag = data._tag;
        evtInfo._uuid = data._uuid;
        evtInfo._errorCode = data._errorCode;
        return evtInfo;
    }

    /**
     * Converts an event into a row for the given baby.
     */
    private static CoreDataBabyEvent createCoreDataBabyEventByEvent(int babyId, EventInformation evtInfo) {
        CoreDataBabyEvent data = new CoreDataBabyEvent();
        data._eventId = evtInfo._eventId;
        data._babyId = babyId;
        data._type = evtInfo._type;
        if (evtInfo._time != null) {
            data._time = evtInfo._time.getTime();
        }
        if (evtInfo._modifyTime != null) {
            data._modifyTime = evtInfo._modifyTime.getTime();
        }
        if (evtInfo._createTime != null) {
            data._createTime = evtInfo._createTime.getTime();
        }
        if (evtInfo._event != null) {
            data._event = encodeJSONObject(evtInfo._event);
            // The event's "key" is also copied to its own column, which lets loadKeyEvents find
            // every row of a grouped upload.
            if(evtInfo._event.has("key")) {
                data._key = Network.parseStringValue(evtInfo._event,"key",null);
            }
        }
        if (evtInfo._charge != null) {
            data._charge = encodeJSONObject(evtInfo._charge);
        }
        if (evtInfo._attachments != null) {
            data._attachments = encodeJSONObject(evtInfo._attachments);
        }
        if (evtInfo._deletedphotos != null) {
            // The list is wrapped in an object so it can be stored through the same JSON encoder
            // as the other columns.
            JSONArray deletedphotos = new JSONArray(evtInfo._deletedphotos);

            JSONObject obj = new JSONObject();
            try {
                obj.put("deletedphotos", deletedphotos);
            } catch (JSONException e) {
            }

            data._deletedphotos = encodeJSONObject(obj);
        }
        data._state = evtInfo._state.intValue();
        data._userId = evtInfo._userId;
        data._username = evtInfo._username;
        data._userlogo = evtInfo._userlogo;
        data._userreleation = evtInfo._userreleation;
        data._communityId = evtInfo._communityId;
        data._shared = evtInfo._shared;
        data._tag = evtInfo._tag;
        data._uuid = evtInfo._uuid;
        data._errorCode = evtInfo._errorCode;
        return data;
    }

    /**
     * createOrUpdate replaces any row with the same event id. An SQL error is printed and not
     * rethrown.
     */
    private static void addToDb(int babyId, EventInformation evtInfo) {
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        try {
            CoreDataBabyEvent data = createCoreDataBabyEventByEvent(babyId, evtInfo);
            imp.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the paired arrays in one callBatchTasks call. Each row's SQLException is caught
     * inside the batch, so one bad row does not stop the others.
     */
    private static void addToDb(int[] babyIds, EventInformation[] evtInfos) {
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        try {
            imp.callBatchTasks(new BatchMultiCreateOrUpdate(imp, babyIds, evtInfos));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty list returns before a DAO is created.
     */
    private static void addToDb(int babyId, ArrayList<EventInformation> array) {
        if (array.isEmpty()) {
            return;
        }
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        try {
            imp.callBatchTasks(new BatchCreateOrUpdate(imp, babyId, array));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every event under one baby id. A row that fails is printed and skipped.
     */
    private static class BatchCreateOrUpdate extends BatchCallable {
        final List<EventInformation> mArray;

        public BatchCreateOrUpdate(EventDaoImpl imp, int babyId, List<EventInformation> array) {
            super(imp, babyId);
            mArray = array;
        }

        @Override
        public Void call() throws Exception {
            for (EventInformation evtInfo : mArray) {
                try {
                    CoreDataBabyEvent data = createCoreDataBabyEventByEvent(mBabyId, evtInfo);
                    mCoreDao.createOrUpdate(data);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Pairs mBabies[i] with mEventInfoArray[i]. The loop runs over mBabies.length, so the event
     * array must be at least that long.
     */
    private static class BatchMultiCreateOrUpdate implements Callable<Void> {
        final EventDaoImpl mCoreDao;
        final int[] mBabies;
        final EventInformation[] mEventInfoArray;

        public BatchMultiCreateOrUpdate(EventDaoImpl dao, int[] babies, EventInformation[] events) {
            mCoreDao = dao;
            mBabies = babies;
            mEventInfoArray = events;
        }
        
        @Override
        public Void call() throws Exception {
            for (int i = 0; i < mBabies.length; i++) {
                EventInformation evtInfo = mEventInfoArray[i];
                try {
                    CoreDataBabyEvent data = createCoreDataBabyEventByEvent(mBabies[i], evtInfo);
                    mCoreDao.createOrUpdate(data);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
    
    /**
     * Holds the DAO and baby id for batch writers that store every event under a single baby.
     */
    private static abstract class BatchCallable implements Callable<Void> {
        final int mBabyId;
        final EventDaoImpl mCoreDao;

        public BatchCallable(EventDaoImpl imp, int babyId) {
            mCoreDao = imp;
            mBabyId = babyId;
        }
    }

    /**
     * Null or empty input does nothing. Ids are boxed into a list for deleteIds in one call.
     */
    private static void removeFromDb(int[] eventIds) {
        if (eventIds == null || eventIds.length == 0) {
            return;
        }
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int id : eventIds) {
            ids.add(id);
        }
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        try {
            imp.deleteIds(ids);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the row whose id equals eventId, if there is one.
     */
    private static void removeFromDb(int eventId) {
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        try {
            imp.deleteById(eventId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearDbData() {
        CoreDataBabyEvent.clearTable();
    }

    private void setTimerStarted(boolean isStarted) {
        mIsTimerStarted = isStarted;
    }

    private boolean isTimerStarted() {
        return mIsTimerStarted;
    }

    /**
     * The first tick comes 10 seconds after the call, then every 10 seconds. The Timer is a
     * daemon. Each tick hands its work to a main-looper Handler, so queue and delegate callbacks
     * run on the main thread.
     */
    private void startTaskTimer() {
        if (isTimerStarted())
            return;

        setTimerStarted(true);
        Log.d("BabyEvent", "Start Task Timer......");

        if (mTaskTimer == null) {
            mTaskTimer = new Timer(true);
        }
        if (mTaskHandler == null) {
            mTaskHandler = new Handler(Network.getInstance().getAppContext().getMainLooper());
        }
        mTaskTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // stopTaskTimer may clear the handler between a tick firing and this check. The
                // tick then does nothing.
                if (mTaskHandler == null) {
                    return;
                }

                mTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("BabyEvent", "Task Queue submit event......");
                        submitEvent();
                        // The timer stops once the queue is empty. The next submitEvent starts it
                        // again.
                        if (sInstance.mEventQueuedTasks.isEmpty()) {
                            sInstance.stopTaskTimer();
                        }
                    }
                });
            }
        }, 10 * 1000, 10 * 1000);
    }

    /**
     * The flag is cleared first, so startTaskTimer can run again even if no timer existed.
     * removeCallbacksAndMessages drops a tick that was already posted and has not run yet.
     */
    private void stopTaskTimer() {
        Log.d("BabyEvent", "Stop Task Timer......");
        setTimerStarted(false);

        if (mTaskTimer == null) {
            return;
        }
        mTaskTimer.cancel();
        mTaskTimer.purge();
        mTaskTimer = null;
        mTaskHandler.removeCallbacksAndMessages(null);
        mTaskHandler = null;
    }

    public int generateEventId() {
        return CoreDataBabyEvent.generateLocalId();
    }

    public String generateEventUUID() {
        return CoreDataBabyEvent.generateLocalUUID();
    }

    /**
     * An id of 0 marks a new event. It gets a local id, a uuid and, if missing, the baby's
     * community id. The event is then saved and queued, an upload is tried, and delegates are
     * told.
     */
    public void addEvent(int babyid, EventInformation event) {
        if (event._eventId == 0) {
            event._eventId = generateEventId();
            event._uuid = generateEventUUID();
            if (event._communityId == 0) {
                BabyInformation baby = BabyList.getInstance().getBabyById(babyid);
                if (baby != null) {
                    event._communityId = baby._communityId;
                }
            }
        }
        addSubmitTask(babyid, event);
        submitEvent();
        notifyAddEventDelegate(babyid, event);
        notifyEventDataChanged(babyid);
    }

    /**
     * All events share one uuid and get consecutive ids counting down from the generated one. If
     * generateEventId returns N, three babies get N, N-1 and N-2. Delegates are notified per baby
     * after the group task is queued.
     */
    public void addMultiEvent(int[] babies, EventInformation[] eventInfos) {
        int id = generateEventId();
        String uuid = generateEventUUID();
        for (int i = 0; i < babies.length; i++) {
            eventInfos[i]._eventId = id - i;
            eventInfos[i]._uuid = uuid;
            if (eventInfos[i]._communityId == 0) {
                BabyInformation baby = BabyList.getInstance().getBabyById(babies[i]);
                if (baby != null) {
                    eventInfos[i]._communityId = baby._communityId;
                }
            }
        }

        addMultiSubmitTask(babies, eventInfos);
        submitEvent();
        for (int i = 0; i < babies.length; i++) {
            notifyAddEventDelegate(babies[i], eventInfos[i]);
            notifyEventDataChanged(babies[i]);
        }
    }

    /**
     * Only newData is queued and saved. oldData is passed to delegates only so they can find what
     * to replace.
     */
    public void editEvent(int babyid, EventInformation oldData, EventInformation newData) {
        addSubmitTask(babyid, newData);
        submitEvent();
        notifyEditEventDelegate(babyid, oldData, newData);
        notifyEventDataChanged(babyid);
    }

    /**
     * An id of 0 is ignored. The task goes to the head of the queue, setLocal notifies delegates,
     * and the row is saved so loadDb can queue it again after a restart.
     */
    public void addSubmitTask(int babyid, EventInformation event) {
        EventBaseTask task = null;
        if (event._eventId < 0) {
            task = new AddBabyEventTask(babyid, event);
        } else if (event._eventId > 0) {
            task = new EditBabyEventTask(babyid, event);
        } else {
            return;
        }
        mEventQueuedTasks.add(0, task);
        task.setLocal();
        addToDb(babyid, event);
    }

    /**
     * Same as addSubmitTask for a group: one AddBabiesEventTask at the head, and every row saved
     * in one batch.
     */
    public void addMultiSubmitTask(int[] babies, EventInformation[] eventInfos) {
        EventMultiTask task = new AddBabiesEventTask(babies, eventInfos);
        mEventQueuedTasks.add(0, task);
        task.setLocal();
        addToDb(babies, eventInfos);
    }

    public void submitEvent() {
        // The timer starts even when offline or logged out, so a queued task keeps being retried
        // until conditions allow a post.
        startTaskTimer();
        if (!Network.getInstance().isLoginOK() || !Network.isNetworkConnected() || mEventQueuedTasks.isEmpty()) {
            return;
        }
        // Only the head is posted. While it is Posting, its canSubmit guard makes repeated calls
        // do nothing.
        EventBaseTask task = mEventQueuedTasks.get(0);
        task.submit();
    }

    /**
     * Matches by object identity or by event id, so a copy reloaded from the database still finds
     * its task. Returns the first match in queue order.
     */
    public EventBaseTask getTaskByEventInformation(EventInformation evtInfo) {
        for (EventBaseTask task : mEventQueuedTasks) {
            boolean found = false;
            if (task instanceof EventSingleTask) {
                found = ((EventSingleTask)task).isEqualEvent(evtInfo);
            } else if (task instanceof EventMultiTask) {
                found = ((EventMultiTask)task).isEventInMulti(evtInfo);
            }
            if (found) {
                return task;
            }
        }
        return null;
    }

    /**
     * The task is dropped and its events are set back to Local, which notifies delegates.
     */
    public void cancelTaskByEventInformation(EventInformation evtInfo) {
        EventBaseTask task = getTaskByEventInformation(evtInfo);
        if (task != null) {
            mEventQueuedTasks.remove(task);
            task.setLocal();
        }
    }

    /**
     * Retries the upload of one event. A task already Posting is only reported to delegates as
     * Posting. An idle task is moved to the head and posted.
     */
    public void checkAndSubmitEvent(int babyId, EventInformation evt) {
        EventBaseTask task = getTaskByEventInformation(evt);
        if (task != null) {
            if (task.isPosting()) {
                evt._state = EventState.Posting;
                sInstance.notifyEventStateChangeDelegate(babyId, evt, 0);
            } else {
                mEventQueuedTasks.remove(task);
                mEventQueuedTasks.add(0, task);
                submitEvent();
            }
        } else if (evt._eventId < 0 && evt._event.has("key")) {
            ArrayList<CoreDataBabyEvent> array = loadKeyEvents(evt._event.optString("key"));
            if (array != null && !array.isEmpty()) {
                int[] babies = new int[array.size()];
                EventInformation[] evts = new EventInformation[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    babies[i] = array.get(i)._babyId;
                    if (babyId == babies[i]) {
                        evts[i] = evt;
                    } else {
                        evts[i] = createEventByCoreDataBabyEvent(array.get(i));
                    }
                }
                AddBabiesEventTask addtask = new AddBabiesEventTask(babies, evts);
                mEventQueuedTasks.add(0, addtask);
                submitEvent();
            }
        } else {
            // Any other event gets a new single task, which also writes its row.
            addSubmitTask(babyId, evt);
            submitEvent();
        }
    }

    /**
     * Leaves the event unchanged when no task matches it.
     */
    public void checkAndUpdateEventStatus(EventInformation evtInfo) {
        EventBaseTask task = getTaskByEventInformation(evtInfo);
        if (task != null) {
            evtInfo._state = task.getStatus();
        }
    }

    /**
     * Drops only single-event tasks for the baby and sets their events back to Local. Group tasks
     * stay queued. The iterator's remove keeps the loop valid while the list shrinks.
     */
    public void removeTasksByBabyId(int babyid) {
        if (!mEventQueuedTasks.isEmpty()) {
            Iterator<EventBaseTask> it = mEventQueuedTasks.iterator();
            while (it.hasNext()) {
                EventBaseTask task = it.next();
                if (task instanceof EventSingleTask) {
                    EventSingleTask single = (EventSingleTask)task;
                    if (single.mBabyId == babyid) {
                        single.setLocal();
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * A task moves its events from Local to Posting, then to Normal on success or back to Local on
     * failure. Each step notifies delegates.
     */
    private abstract static class EventBaseTask implements OnOpResult {
        public abstract void submit();

        public abstract boolean canSubmit();

        public abstract boolean isPosting();

        public abstract void setLocal();

        public abstract void setPosting();

        public abstract void setSuccess(int errCode);

        public abstract void setFailed(int errCode);

        public abstract EventState getStatus();
    };

    /**
     * State is kept on the EventInformation itself, so any list holding the same object sees state
     * changes at once.
     */
    private static abstract class EventSingleTask extends EventBaseTask {
        final int mBabyId;
        final EventInformation mEventInfo;

        EventSingleTask(int babyId, EventInformation evtInfo) {
            mBabyId = babyId;
            mEventInfo = evtInfo;
        }

        public boolean canSubmit() {
            return EventState.Local == mEventInfo._state;
        }

        public boolean isPosting() {
            return EventState.Posting == mEventInfo._state;
        }

        public void setPosting() {
            mEventInfo._state = EventState.Posting;
            sInstance.notifyEventStateChangeDelegate(mBabyId, mEventInfo, 0);
        }

        public void setFailed(int errCode) {
            mEventInfo._errorCode = errCode;
            mEventInfo._state = EventState.Local;
            sInstance.notifyEventStateChangeDelegate(mBabyId, mEventInfo, errCode);
        }

        public void setSuccess(int errCode) {
            mEventInfo._state = EventState.Normal;
            sInstance.notifyEventStateChangeDelegate(mBabyId, mEventInfo, errCode);
        }

        public void setLocal() {
            mEventInfo._state = EventState.Local;
            sInstance.notifyEventStateChangeDelegate(mBabyId, mEventInfo, 0);
        }

        public EventState getStatus() {
            return mEventInfo._state;
        }

        /**
         * Comparing ids as well as references lets a database copy of the event find this task.
         */
        public boolean isEqualEvent(EventInformation evt) {
            return mEventInfo == evt || mEventInfo._eventId == evt._eventId;
        }

        public abstract JSONObject getRequest();
    };

    /**
     * Element 0 stands for the whole group in canSubmit, isPosting and getStatus. The setters
     * update every element and notify delegates once per baby.
     */
    private static abstract class EventMultiTask extends EventBaseTask {
        final int[] mBabies;
        final EventInformation[] mEventInfoArray;

        EventMultiTask(int[] babies, EventInformation[] eventInfos) {
            mBabies = babies;
            mEventInfoArray = eventInfos;
        }

        public boolean canSubmit() {
            return EventState.Local == mEventInfoArray[0]._state;
        }

        public boolean isPosting() {
            return EventState.Posting == mEventInfoArray[0]._state;
        }

        public void setPosting() {
            for (int i = 0; i < mBabies.length; i++) {
                EventInformation evtInfo = mEventInfoArray[i];
                evtInfo._state = EventState.Posting;
                sInstance.notifyEventStateChangeDelegate(mBabies[i], evtInfo, 0);
            }
        }

        @Override
        public void setFailed(int errCode) {
            for (int i = 0; i < mBabies.length; i++) {
                EventInformation evtInfo = mEventInfoArray[i];
                evtInfo._errorCode = errCode;
                evtInfo._state = EventState.Local;
                sInstance.notifyEventStateChangeDelegate(mBabies[i], evtInfo, errCode);
            }
        }

        @Override
        public void setSuccess(int errCode) {
            for (int i = 0; i < mBabies.length; i++) {
                EventInformation evtInfo = mEventInfoArray[i];
                evtInfo._state = EventState.Normal;
                sInstance.notifyEventStateChangeDelegate(mBabies[i], evtInfo, errCode);
            }
        }

        @Override
        public void setLocal() {
            for (int i = 0; i < mBabies.length; i++) {
                EventInformation evtInfo = mEventInfoArray[i];
                evtInfo._state = EventState.Local;
                sInstance.notifyEventStateChangeDelegate(mBabies[i], evtInfo, 0);
            }
        }

        public EventState getStatus() {
            return mEventInfoArray[0]._state;
        }

        public boolean isEventInMulti(EventInformation evt) {
            for (EventInformation item : mEventInfoArray) {
                if (item == evt || item._eventId == evt._eventId) {
                    return true;
                }
            }
            return false;
        }

        public abstract void submit();
    };

    /**
     * Uploads one event to several babies in a single form post: element 0's form data plus the
     * full list of baby ids.
     */
    private static class AddBabiesEventTask extends EventMultiTask {
        private final String subUrl = "event/add";

        AddBabiesEventTask(int[] babies, EventInformation[] eventInfos) {
            super(babies, eventInfos);
        }

        public void submit() {
            if (!canSubmit()) {
                return;
            }
            setPosting();
            EventInformation.CommitFormData formData = mEventInfoArray[0].generateCommitFormData(mBabies[0]);
            Network.getInstance().submitBabyEvent(subUrl, mEventInfoArray[0]._communityId, mEventInfoArray[0]._uuid, null, mBabies, formData.parameters, formData.attachments, this);
        }

        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            if (errCode == 0) {
                setSuccess(errCode);
                sInstance.mEventQueuedTasks.remove(AddBabiesEventTask.this);

                // "babyid", "eventid" and "eventtag" are parallel arrays. They are indexed by baby
                // id so each local event can find its server id and tag. "eventtag" may be
                // missing.
                JSONArray babyArray = Network.parseJSONArrayValue(response, "babyid");
                JSONArray eventidArray = Network.parseJSONArrayValue(response, "eventid");
                JSONArray tagArray = Network.parseJSONArrayValue(response, "eventtag");
                SparseArray<Integer> babyIdArray = new SparseArray<Integer>();
                SparseArray<Integer> tagArray2 = new SparseArray<Integer>();
                for (int i = 0; i < babyArray.length(); i++) {
                    babyIdArray.put(babyArray.optInt(i), eventidArray.optInt(i));
                }
                if (tagArray != null) {
                    for (int i = 0; i < babyArray.length(); i++) {
                        tagArray2.put(babyArray.optInt(i), tagArray.optInt(i));
                    }
                }

                // Server fields are applied to element 0 first. The other elements copy them from
                // it, so every baby ends up with the same times, user, community and shared flag.
                EventInformation temp = mEventInfoArray[0];
                temp._modifyTime = parseDateTimeValue(Network.parseJSONObjectValue(response, "modifytime"));
                temp._createTime = parseDateTimeValue(Network.parseJSONObjectValue(response, "modifytime"));
                temp._userId = Network.parseIntValue(response, "userid", 0);
                temp._communityId = Network.parseIntValue(response, "communityid", 0);
                temp._tag = Network.parseIntValue(response, "tag", 0);
                temp._shared = Network.parseBooleanExValue(response, "shared", false);
                temp.onFormResponse(response);

                for (int i = 0; i < mBabies.length; i++) {
                    int babyid = mBabies[i];
                    EventInformation evtInfo = mEventInfoArray[i];
                    int eventid = babyIdArray.get(babyid);
                    // A baby with no entry in "eventtag" falls back to the tag from the top-level
                    // "tag".
                    int tag = tagArray2.get(babyid, temp._tag);

                    if (i > 0) {
                        evtInfo._modifyTime = (GregorianCalendar)temp._modifyTime.clone();
                        evtInfo._createTime = (GregorianCalendar)temp._createTime.clone();
                        evtInfo._userId = temp._userId;
                        evtInfo._communityId = temp._communityId;
                        evtInfo._tag = temp._tag;
                        evtInfo._shared = temp._shared;

                        // The event JSON is deep-copied through encode and parse so babies do not
                        // share one JSONObject. Attachments and deleted photos are shared by
                        // reference.
                        evtInfo._event = Network.parseJSONObject(encodeJSONObject(temp._event));
                        evtInfo._attachments = temp._attachments;
                        evtInfo._deletedphotos = temp._deletedphotos;
                    }

                    // Same id swap as a single add: the row under the local id is deleted before
                    // the id changes, then the event is saved under the server id.
                    sInstance.removeFromDb(evtInfo._eventId);
                    int oldid = evtInfo._eventId;
                    evtInfo._eventId = eventid;
                    evtInfo._tag = tag;
                    sInstance.addToDb(babyid, evtInfo);
                    sInstance.notifyNewedEventDelegate(babyid, oldid, evtInfo);
                    sInstance.notifyEventDataChanged(babyid);
                }
                sInstance.submitEvent();
            } else {
                // Same retry rules as single tasks. 999 and 1089 delete every baby's row. There is
                // no 1072 branch here.
                setFailed(errCode);
                if (errCode == 1079) {
                    sInstance.addToDb(mBabies, mEventInfoArray);
                }
                if (errCode < -10) {
                    if (errCode == -9998) {
                        sInstance.mEventQueuedTasks.remove(AddBabiesEventTask.this);
                        sInstance.submitEvent();
                    } else {
                        sInstance.startTaskTimer();
                    }
                } else {
                    sInstance.mEventQueuedTasks.remove(AddBabiesEventTask.this);
                    if (errCode == 999 || errCode == 1089) {
                        for (int i = 0; i < mBabies.length; i++) {
                            int babyid = mBabies[i];
                            EventInformation evtInfo = mEventInfoArray[i];
                            sInstance.removeFromDb(evtInfo._eventId);
                            sInstance.notifyDeleteEventDelegate(babyid, 0, evtInfo);
                            sInstance.notifyEventDataChanged(babyid);
                        }
                    }
                    sInstance.submitEvent();
                }
            }
        }
    }

    /**
     * Runs the shared add handling first, so the database and delegates are updated before the
     * caller's callback sees the response.
     */
    private class SubmitAddEventResult extends AddBabyEventTask {
        private final OnOpResult onOpResult;

        SubmitAddEventResult(int babyId, EventInformation evtInfo, OnOpResult opResult) {
            super(babyId, evtInfo);
            onOpResult = opResult;
        }

        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            super.onOpResult(arg0, command, response, errCode);
            onOpResult.onOpResult(arg0, command, response, errCode);
        }
    }

    /**
     * Direct edit with a caller callback. Its constructors set the event to Local so that submit
     * passes the canSubmit check.
     */
    private class SubmitEditEventResult extends EditBabyEventTask {
        private final OnOpResult onOpResult;

        SubmitEditEventResult(int babyId, EventInformation evtInfo, OnOpResult opResult) {
            super(babyId, evtInfo);
            onOpResult = opResult;
            setLocal();
        }

        SubmitEditEventResult(int babyId, EventInformation evtInfo, boolean removekey, OnOpResult opResult) {
            super(babyId, evtInfo, removekey);
            onOpResult = opResult;
            setLocal();
        }

        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            super.onOpResult(arg0, command, response, errCode);
            // resetStatus runs after the shared handling, so even after a failure the event ends
            // up Normal before opResult is called.
            resetStatus();
            onOpResult.onOpResult(arg0, command, response, errCode);
        }

        protected void resetStatus() {
            mEventInfo._state = EventState.Normal;
            sInstance.notifyEventStateChangeDelegate(mBabyId, mEventInfo, 0);
        }
    }

    /**
     * Applies a range query with timetag. It saves the returned timetag through EventUnRead, then
     * reports both the requested and the returned range to delegates.
     */
    private static class QueryBabyEventV2OpResult implements OnOpResult {
        final int mBabyId;
        final RangeDate mRangeDate;
        final boolean mWithTimeTag;
        final boolean mHistory;
        int mLastUpdateCount = 0;

        public QueryBabyEventV2OpResult(int babyId, RangeDate rd, boolean withtimetag, boolean includesHistory) {
            mBabyId = babyId;
            mRangeDate = rd;
            mWithTimeTag = withtimetag;
            mHistory = includesHistory;
        }

        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            if (errCode == 0) {
                int babyid = Network.parseIntValue(response, "babyid", 0);
                JSONArray events = Network.parseJSONArrayValue(response, "events");
                JSONArray deletedevents = Network.parseJSONArrayValue(response, "deleted");
                JSONObject timetagjson = Network.parseJSONObjectValue(response, "timetag");
                GregorianCalendar timeTag = parseDateTimeValue(timetagjson);
                JSONObject rangedatejson = Network.parseJSONObjectValue(response, "range");
                RangeDate rd = RangeDate.parse(rangedatejson);
                // The server may return a different range than requested. The difference is only
                // logged here; delegates receive both ranges.
                if (!rd.equals(mRangeDate)) {
                    GregorianCalendar d1 = rd.getStartTime();
                    GregorianCalendar d2 = rd.getEndTime();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Log.i("BabyEvent", "QueryBabyEventV2OpResult days: " + rd.days);
                    Log.i("BabyEvent", "QueryBabyEventV2OpResult endTime: " + format.format(d2.getTime()));
                    Log.i("BabyEvent", "QueryBabyEventV2OpResult startTime: " + format.format(d1.getTime()));
                }
                ArrayList<EventInformation> eventarray = parseEvents(events);
                // Rows are written under the response's baby id, while notifications use the
                // requested mBabyId.
                addToDb(babyid, eventarray);
                int[] deletedids = parseDeletedEvents(deletedevents);
                if (deletedids != null) {
                    removeFromDb(deletedids);
                }
                EventUnRead.INSTANCE.saveTimetag(mBabyId, timeTag);
                sInstance.notifyQueryV2(mBabyId, mRangeDate, mHistory, mWithTimeTag, errCode, eventarray, deletedids, timeTag, rd);
                sInstance.notifyEventDataChanged(mBabyId);
            } else {
                // On failure every data argument is null. Only the request parameters and errCode
                // reach delegates.
                sInstance.notifyQueryV2(mBabyId, mRangeDate, mHistory, mWithTimeTag, errCode, null, null, null, null);
            }
        }
    }

    /**
     * Deletes one event on the server without queueing. On success a keyed event removes every row
     * that shares its key.
     */
    private static class DeleteEventResult implements OnOpResult {
        private final static String subUrl = "event/delete";
        private int mBabyId;
        private EventInformation mEventInfo;

        public DeleteEventResult(int babyId, EventInformation evtInfo) {
            mBabyId = babyId;
            mEventInfo = evtInfo;
        }

        public JSONObject getRequest() {
            // optString with a null fallback yields null when there is no key, so the request
            // carries only the event id.
            String key = mEventInfo._event.optString("key", null);
            return getDeleteBabyEventRequest(mBabyId, key, mEventInfo._eventId);
        }

        public void submit() {
            Network.getInstance().submitBabyEvent(subUrl, mEventInfo._communityId, null, null, null, getRequest(), null, this);
        }

        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            if (errCode == 0) {
                String key = mEventInfo._event.optString("key");
                // Every row sharing the key is deleted, and each one is reported with an event
                // rebuilt from its row, under that row's baby id.
                if (!TextUtils.isEmpty(key)) {
                    ArrayList<CoreDataBabyEvent> array = loadKeyEvents(key);
                    if (array != null) {
                        int[] ids = new int[array.size()];
                        for (int i = 0; i < array.size(); i++) {
                            ids[i] = array.get(i)._eventId;
                        }
                        sInstance.removeFromDb(ids);

                        for (CoreDataBabyEvent coredata : array) {
                            EventInformation item = createEventByCoreDataBabyEvent(coredata);
                            sInstance.notifyDeleteEventDelegate(coredata._babyId, errCode, item);
                            sInstance.notifyEventDataChanged(coredata._babyId);
                        }
                        return;
                    }
                }
                // Reached for events without a key, or when the keyed lookup fails and returns
                // null.
                sInstance.removeFromDb(mEventInfo._eventId);
                sInstance.notifyDeleteEventDelegate(mBabyId, errCode, mEventInfo);
                sInstance.notifyEventDataChanged(mBabyId);
            } else {
                sInstance.notifyDeleteEventDelegate(mBabyId, errCode, mEventInfo);
                // deleteEvent cancelled any queued edit before sending, which left the event
                // Local. If the delete fails, that edit is queued again so the local change is not
                // lost.
                if (mEventInfo._eventId > 0 && mEventInfo._state == EventState.Local) {
                    sInstance.addSubmitTask(mBabyId, mEventInfo);
                    sInstance.submitEvent();
                }
            }
        }
    }

    /**
     * Calls observers from last to first while holding the observers lock that
     * android.database.Observable uses for registration.
     */
    private class QueryReceiptListObservable extends Observable<QueryReceiptListObserver> {
        public void onQueryReceiptListRes(ArrayList<ReceiptInfo> array, int errCode) {
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onQueryReceiptListRes(array, errCode);
                }
            }
        }
    }

    public interface QueryReceiptListObserver {
        public void onQueryReceiptListRes(ArrayList<ReceiptInfo> array, int errCode);
    }

    /**
     * info is set only when the entry carries a non-zero "eventid", and then also points to the
     * event saved in the database.
     */
    public static class ReceiptInfo {
        public int babyId;
        public String babyName;
        public JSONObject event;
        public EventInformation info;

        public ReceiptInfo(int babyId, String babyName, JSONObject event) {
            this.babyId = babyId;
            this.babyName = babyName;
            this.event = event;
        }
    }

    public void registerReceiptListObserver(QueryReceiptListObserver obs) {
        mQueryReceiptListObservable.registerObserver(obs);
    }

    public void unregisterReceiptListObserver(QueryReceiptListObserver obs) {
        mQueryReceiptListObservable.unregisterObserver(obs);
    }

    protected void notifyQueryReceiptListRes(ArrayList<ReceiptInfo> array, int errCode) {
        mQueryReceiptListObservable.onQueryReceiptListRes(array, errCode);
    }

    private class QueryReceiptListRes implements OnOpResult {
        @Override
        public void onOpResult(long arg0, String command, JSONObject response, int errCode) {
            // Observers always get a list: it is empty on failure, and otherwise holds one entry
            // per JSON object in "events".
            ArrayList<ReceiptInfo> array = new ArrayList<ReceiptInfo>();
            if (errCode == 0) {
                String key = Network.parseStringValue(response, "key", "");
                JSONArray events = Network.parseJSONArrayValue(response, "events");
                ArrayList<BatchCreateOrUpdateReceipts.ReceiptEventInfo> allarray = new ArrayList<BatchCreateOrUpdateReceipts.ReceiptEventInfo>();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject o = events.optJSONObject(i);
                    if (o != null) {
                        int babyid = Network.parseIntValue(o, "babyid", 0);
                        String babyname = Network.parseStringValue(o, "babyname", "");
                        JSONObject event = Network.parseJSONObjectValue(o, "event");

                        ReceiptInfo item = new ReceiptInfo(babyid, babyname, event);
                        array.add(item);

                        int eventid = Network.parseIntValue(o, "eventid", 0);
                        if (eventid != 0) {
                            EventInformation evt = new EventInformation();
                            evt._eventId = eventid;
                            evt.updateData(o);
                            allarray.add(new BatchCreateOrUpdateReceipts.ReceiptEventInfo(babyid, evt));
                            item.info = evt;
                        }

                    }
                }

                // Only entries with an event id are saved, each under its own baby id, in one
                // batch.
                if (!allarray.isEmpty()) {
                    addToDb(allarray);
                }
            }
            notifyQueryReceiptListRes(array, errCode);
        }
    }

    /**
     * Queries every event carrying the given key. Results go to observers registered with
     * registerReceiptListObserver, not to BabyEventListContextDelegate.
     */
    public void queryReceiptList(String key) {
        JSONObject request = new JSONObject();
        try {
            request.put("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Network.getInstance().postCommunityTask(RequestCommand.QUERYBABYEVENTWITHKEY.getCommand(), "kidsrun/service", request, BabyList.getInstance().getCommunityId(), new QueryReceiptListRes());
    }

    /**
     * Unlike BatchCreateOrUpdate, each entry carries its own baby id, so one batch can write rows
     * for several babies.
     */
    private static class BatchCreateOrUpdateReceipts implements Callable<Void> {
        final List<ReceiptEventInfo> mArray;
        final EventDaoImpl mCoreDao;

        public static class ReceiptEventInfo {
            public int babyId;
            public EventInformation eventInformation;
            public ReceiptEventInfo(int id, EventInformation info) {
                babyId = id;
                eventInformation = info;
            }
        }
        public BatchCreateOrUpdateReceipts(EventDaoImpl imp, List<ReceiptEventInfo> array) {
            mCoreDao = imp;
            mArray = array;
        }

        @Override
        public Void call() throws Exception {
            for (ReceiptEventInfo evtInfo : mArray) {
                try {
                    CoreDataBabyEvent data = createCoreDataBabyEventByEvent(evtInfo.babyId, evtInfo.eventInformation);
                    mCoreDao.createOrUpdate(data);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Looks up the row whose id equals eventId. Returns null when no DAO is available.
     */
    public static EventInformation loadEventWithId(int eventId) {
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        if (imp == null) {
            return null;
        }
        CoreDataBabyEvent data = null;
        try {
            data = imp.queryForId(eventId);
            // Returns null on SQL failure or when no row has this id.
            if (data == null) {
                return null;
            }
            return createEventByCoreDataBabyEvent(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The window runs from 00:00:00.000 of the date's day, inclusive, to 23:59:59.999, exclusive.
     * The query has no ordering, so the result is whichever matching row the database returns
     * first.
     */
    public static EventInformation loadEventWithDateType(int babyId, GregorianCalendar date, int eventCode) {
        GregorianCalendar date1 = getIntDate(date, true);
        GregorianCalendar date2 = getIntDate(date, false);
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        if (imp == null) {
            return null;
        }
        List<CoreDataBabyEvent> datas = null;
        try {
            QueryBuilder<CoreDataBabyEvent, Integer> builder = imp.queryBuilder();
            builder.where().eq("babyId", babyId).and().eq("type", eventCode).and().ge("time", date1.getTime()).and().lt("time", date2.getTime());
            datas = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        if (datas != null && datas.size() >= 1) {
            return createEventByCoreDataBabyEvent(datas.get(0));
        }
        return null;
    }

    /**
     * Searches across all babies and groups the results by baby id. eventStates must hold the
     * stored integer form of the states. Any exception gives null.
     */
    public static Map<Integer, List<EventInformation>> loadRangeDateEventsByTypeAndState(GregorianCalendar start, GregorianCalendar end, List<?> eventTypes, List<?> eventStates) {

        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        if (imp == null) {
            return null;
        }
        List<CoreDataBabyEvent> datas = null;
        try {
            QueryBuilder<CoreDataBabyEvent, Integer> builder = imp.queryBuilder();
            builder.where().in("type", eventTypes).and().in("state", eventStates).and().ge("time", start.getTime()).and().lt("time", end.getTime());
            datas = builder.query();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Map<Integer, List<EventInformation>> infos = new HashMap<Integer, List<EventInformation>>();
        if (datas != null) {
            Iterator<CoreDataBabyEvent> it = datas.iterator();
            while (it.hasNext()) {
                CoreDataBabyEvent item = it.next();
                EventInformation evtInfo = createEventByCoreDataBabyEvent(item);
                List<EventInformation> list = infos.get(item._babyId);
                if (list == null) {
                    list = new ArrayList<EventInformation>();
                    infos.put(item._babyId, list);
                }
                list.add(evtInfo);
            }
        }
        return infos;
    }

    /**
     * Empty input returns before a DAO is created. Otherwise every entry is written in one
     * callBatchTasks call.
     */
    private static void addToDb(ArrayList<BatchCreateOrUpdateReceipts.ReceiptEventInfo> array) {
        if (array.isEmpty()) {
            return;
        }
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        try {
            imp.callBatchTasks(new BatchCreateOrUpdateReceipts(imp, array));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the babies' queued single tasks. Their rows stay in the database, and
     * removeFromDbByBabies deletes those.
     */
    public static void clearEventsByBabies(ArrayList<BabyInformation> babies) {
        if (!babies.isEmpty()) {
            for (BabyInformation babyinfo : babies) {
                sInstance.removeTasksByBabyId(babyinfo._babyid);
            }
        }
    }

    public static void clearEventsByBabyIds(ArrayList<Integer> babies) {
        if (!babies.isEmpty()) {
            for (Integer babyid : babies) {
                sInstance.removeTasksByBabyId(babyid);
            }
        }
    }

    /**
     * Runs one delete per baby inside the batch. A failed delete is printed and the loop
     * continues.
     */
    private static class BatchRemoveByBabies implements Callable<Void> {
        final int[] mBabyIds;
        final EventDaoImpl mCoreDao;

        public BatchRemoveByBabies(EventDaoImpl imp, int[] array) {
            mCoreDao = imp;
            mBabyIds = array;
        }

        @Override
        public Void call() throws Exception {
            for (int babyid : mBabyIds) {
                try {
                    DeleteBuilder<CoreDataBabyEvent, Integer> builder = mCoreDao.deleteBuilder();
                    builder.where().eq("babyId", babyid);
                    builder.delete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Collects baby ids and deletes all their rows in one batch. Queued tasks are not touched.
     */
    public static void removeFromDbByBabies(ArrayList<BabyInformation> babies) {
        if (babies.isEmpty()) {
            return;
        }
        int[] ids = new int[babies.size()];
        for (int i = 0; i < babies.size(); i++) {
            ids[i] = babies.get(i)._babyid;
        }
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        try {
            imp.callBatchTasks(new BatchRemoveByBabies(imp, ids));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as removeFromDbByBabies but takes the ids directly.
     */
    public static void removeFromDbByBabyIds(ArrayList<Integer> bids) {
        if (bids.isEmpty()) {
            return;
        }
        int[] ids = new int[bids.size()];
        for (int i = 0; i < bids.size(); i++) {
            ids[i] = bids.get(i);
        }
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        try {
            imp.callBatchTasks(new BatchRemoveByBabies(imp, ids));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw rows whose key column equals key. Gives null when no DAO is available or the
     * query fails, and an empty list when nothing matches.
     */
    private static ArrayList<CoreDataBabyEvent> loadKeyEvents(String key) {
        EventDaoImpl imp = CoreDataBabyEvent.newEventDaoImpl();
        if (imp == null) {
            return null;
        }
        List<CoreDataBabyEvent> datas = null;
        try {
            QueryBuilder<CoreDataBabyEvent, Integer> builder = imp.queryBuilder();
            builder.where().eq("key", key);
            datas = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;

        }
        ArrayList<CoreDataBabyEvent> array = new ArrayList<CoreDataBabyEvent>();
        if (datas != null) {
            Iterator<CoreDataBabyEvent> it = datas.iterator();
            while (it.hasNext()) {
                CoreDataBabyEvent item = it.next();
                array.add(item);
            }
        }
        return array;
    }

    /**
     * Stores the given events under selectedId and then notifies delegates, as a successful query
     * does.
     */
    public static void onReviewEvents(int selectedId, ArrayList<EventInformation> array) {
        addToDb(selectedId, array);
        BabyEvent.sInstance.notifyEventUpdates(selectedId, array);
        BabyEvent.sInstance.notifyEventDataChanged(selectedId);
    }
}
