/*
 * Keeps the signed-in user's push-notification subscriptions for each baby and for account-wide
 * message types, and syncs them with the server. Subscribe, cancel and query calls each post a
 * JSON request through Network with a result callback object. On return code 0, that callback
 * updates the in-memory flags and per-baby event lists, the database table or the Setting store.
 * It then tells the registered observers, whatever the return code. The per-baby event lists are
 * loaded lazily from the database on first read, and onLogout clears them together with all
 * observers.
 */
package com.velvivex.itofoolibrary.data;

import android.database.Observable;
import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.Network.OnOpResult;
import com.velvivex.itofoolibrary.storage.CoreDataNotificationSetting;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach this class through the shared sInstance. Every field is instance state, and the
 * callbacks write to it directly.
 */
public class NotificationSettings {
    /**
     * These values go out as the "type" field of each request, and each result callback switches
     * on them to decide which piece of state to change.
     */
    public static final int NOTIFICATION_TYPE_EVENT = 0;
    public static final int NOTIFICATION_TYPE_INTERLOCUTION = 1;
    public static final int NOTIFICATION_TYPE_GROWTHDATA = 4;
    public static final int NOTIFICATION_TYPE_GUARDIAN_SHARED = 5;
    public static final int NOTIFICATION_TYPE_GUARDIAN_ENTRUST = 6;

    public static final NotificationSettings sInstance = new NotificationSettings();

    /** 系统消息是否开启 **/
    private boolean mEnableInterlocutionNotification = true;
    /** 自动共享数据更新通知是否开启  */
    private boolean mEnableGuardianSharedNotification = true;
    /** 委托数据更新通知是否开启  */
    private boolean mEnableGuardianEntrustNotification = true;
    /** 记录baby事件通知是否已经查询过 **/
    private SparseArray<Boolean> mEventNotificationQueried = new SparseArray<>();

    /**
     * Both observables live for as long as the singleton does. onLogout empties them, so screens
     * must register again after a new login.
     */
    private final NotificationSettingChangeObservable mNotificationSettingObservable = new NotificationSettingChangeObservable();
    private final GuardianRelationObservable mGuardianRelationObservable = new GuardianRelationObservable();

    /** baby事件通知集合<babyid, events> */
    private final SparseArray<ArrayList<BabyEvent>> mEnableNotifications = new SparseArray<>();


    /**
     * A missing key counts as false. The flag is set only after an event query for that baby has
     * been parsed in full.
     */
    public boolean isEventNotificationQueried(int babyid) {
        Boolean queried = mEventNotificationQueried.get(babyid);
        return queried == null ? false : queried.booleanValue();
    }

    public void registerNotificationSettingObserver(NotificationSettingObserver o) {
        mNotificationSettingObservable.registerObserver(o);
    }

    public void unregisterNotificationSettingObserver(NotificationSettingObserver o) {
        mNotificationSettingObservable.unregisterObserver(o);
    }

    /**
     * This runs from the subscribe and cancel callbacks once local state has been updated, so
     * observers read the new values.
     */
    protected void notifySetRes(int type, int babyid, int result) {
        mNotificationSettingObservable.onSetRes(type, babyid, result);
    }

    protected void notifyQueryRes(int type, int babyid, int result) {
        mNotificationSettingObservable.onQueryRes(type, babyid, result);
    }


    /*
        获取当前已开启的baby事件通知
     */
    public ArrayList<BabyEvent> getEnableNotifications(int babyid){
        // The first call loads every stored row, and later calls use only memory. The result is
        // null for a baby with no row, or whose stored array was empty or missing.
        checkLoadDb();
        return mEnableNotifications.get(babyid);
    }

    /*
        是否开启官方消息通知
     */
    public boolean isEnableInterlocutionNotification() {
        return mEnableInterlocutionNotification;
    }

    /*
        是否开启自动共享数据更新通知
     */
    public boolean isEnableGuardianSharedNotification() {
        return mEnableGuardianSharedNotification;
    }

    /*
        是否开启委托数据更新通知
     */
    public boolean isEnableGuardianEntrustNotification() {
        return mEnableGuardianEntrustNotification;
    }

    /*
       是否开启宝宝成长数据通知
    */
    public boolean isEnableGROWTHNotification(int babyid) {
        // Growth-data state is not cached in this class. It is read from Setting under a per-baby
        // key, with true when nothing has been stored.
        return Setting.sInstance.getBooleanSettingByBabyKey(babyid, "BABY_GROWTH_DATA_PUSH", true);
    }

    /*
        取消消息推送
     */
    public void cancelNotification(final int type, final int babyid, final BabyEvent[] events) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("babyid", babyid);
            // An events array is sent only for the event type. For every other type, the events
            // argument is ignored in the request but still passed to the callback.
            if(type == NOTIFICATION_TYPE_EVENT && events != null){
                JSONArray jsonArray = new JSONArray();
                for(int i = 0; i < events.length; i++){
                    jsonArray.put(events[i].getEvent());
                }
                jsonObject.put("events", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // When building the JSON fails, no request is sent and no observer hears anything.
            return;
        }

        // The callback keeps type, babyid and events, so it can change exactly those entries once
        // the server confirms.
        Network.getInstance().postDataTask(RequestCommand.CANCELSUBSCRIBENOTIFICATIONV2.getCommand(),
                "notification", jsonObject, new CancelNotificationRes(type, babyid, events));
    }

    /*
        取消官方消息通知
     */
    public void cancelInterlocutionNotification() {
        innerCancelNotificationType(NOTIFICATION_TYPE_INTERLOCUTION);
    }

    /*
        取消自动共享数据更新通知
     */
    public void cancelGuardianSharedNotification() {
        innerCancelNotificationType(NOTIFICATION_TYPE_GUARDIAN_SHARED);
    }

    /*
        取消委托数据更新通知
     */
    public void cancelGuardianEntrustNotification() {
        innerCancelNotificationType(NOTIFICATION_TYPE_GUARDIAN_ENTRUST);
    }

    /**
     * Account-wide types send only "type". The callback gets babyid 0, which the INTERLOCUTION and
     * GUARDIAN branches never read.
     */
    private void innerCancelNotificationType(final int type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Network.getInstance().postDataTask(RequestCommand.CANCELSUBSCRIBENOTIFICATIONV2.getCommand(),
                "notification", jsonObject, new CancelNotificationRes(type, 0, null));
    }


    /*
        开启添加通知
     */
    public void subscribeNotification(final int type, final int babyid, final BabyEvent[] events) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("babyid", babyid);
            // The request is built the same way as in cancelNotification. Only the command and the
            // callback class differ.
            if(type == NOTIFICATION_TYPE_EVENT && events != null){
                JSONArray jsonArray = new JSONArray();
                for(int i = 0; i < events.length; i++){
                    jsonArray.put(events[i].getEvent());
                }
                jsonObject.put("events", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Network.getInstance().postDataTask(RequestCommand.SUBSCRIBENOTIFICATIONV2.getCommand(),
                "notification", jsonObject, new SubscribeNotificationRes(type, babyid, events));
    }

    /*
       开启官方消息通知
    */
    public void subscribeInterlocutionNotification() {
        innerSubscribeNotificationType(NOTIFICATION_TYPE_INTERLOCUTION);
    }

    /*
        开启自动共享数据更新通知
     */
    public void subscribeGuardianSharedNotification() {
        innerSubscribeNotificationType(NOTIFICATION_TYPE_GUARDIAN_SHARED);
    }

    /*
        开启委托数据更新通知
     */
    public void subscribeGuardianEntrustNotification() {
        innerSubscribeNotificationType(NOTIFICATION_TYPE_GUARDIAN_ENTRUST);
    }

    private void innerSubscribeNotificationType(final int type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Network.getInstance().postDataTask(RequestCommand.SUBSCRIBENOTIFICATIONV2.getCommand(),
                "notification", jsonObject, new SubscribeNotificationRes(type, 0, null));
    }

    /*
        查询通知设置
     */
    public void queryNotificationSettings(final int type, final int babyid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            // A babyid of 0 is left out of the request, so account-wide queries send only the
            // type.
            if(babyid != 0) {
                jsonObject.put("babyid", babyid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Queries go through postCommunityTask with the current community id, unlike the subscribe
        // and cancel calls, which use postDataTask.
        Network.getInstance().postCommunityTask(RequestCommand.GETSUBSCRIBEDNOTIFICATIONV2.getCommand(),
                "notification", jsonObject, BabyList.getInstance().getCommunityId(),
                new QueryNotificationSettingsRes(type, babyid));
    }

    /**
     * 注册监护关系观察者
     */
    public void registerGuardianRelationObserver(GuardianRelationObserver o) {
        mGuardianRelationObservable.registerObserver(o);
    }

    public void unregisterGuardianRelationObserver(GuardianRelationObserver o) {
        mGuardianRelationObservable.unregisterObserver(o);
    }

    /**
     * This is called from BreakGuardianRelationRes after the stored row has been removed on
     * success.
     */
    protected void notifyBreakRelationshipRes(int babyid, int result) {
        mGuardianRelationObservable.onBreakRelationshipRes(babyid, result);
    }

    /**
     * 解除关系地位
     */
    public void breakGuardianRelation(final int babyid) {
        // The command is posted to the "kidsrun/service" path rather than "notification".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("babyid", babyid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Network.getInstance().postDataTask(RequestCommand.BREAKGUARDIANRELEATION.getCommand(),
                "kidsrun/service", jsonObject, new BreakGuardianRelationRes(babyid));
    }



    /**
     * This clears the cached event lists, every observer and the load flag, so the next read
     * reloads from the database. The three boolean flags and mEventNotificationQueried are left as
     * they are.
     */
    public void onLogout() {
        mEnableNotifications.clear();
        mNotificationSettingObservable.unregisterAll();
        mGuardianRelationObservable.unregisterAll();
        mDbLoaded = false;
    }


    /**
     * This is true once a load has been started for the current session. Only onLogout resets it.
     */
    private boolean mDbLoaded = false;

    public void checkLoadDb() {
        if(mDbLoaded)
            return;
        // The flag is set before loading, so a load that throws SQLException is not tried again
        // until onLogout.
        mDbLoaded = true;
        loadDb();
    }

    private void loadDb() {
        // Clearing first makes the map match the table exactly, with no entries left over from
        // earlier puts.
        mEnableNotifications.clear();
        CoreDataNotificationSetting.DaoImpl dao = CoreDataNotificationSetting.newDaoImpl();

        try {
            // The rows are then walked through the DAO's iterator. A failure at any point leaves
            // whatever rows were put before it.
            dao.queryForAll();
            Iterator<CoreDataNotificationSetting> iterator = dao.iterator();
            while(iterator.hasNext()) {
                CoreDataNotificationSetting setting = iterator.next();
                // There is one map entry per row, keyed by _babyid. The value may be null when
                // _events is null or decodes to an empty array.
                mEnableNotifications.put(setting._babyid, createEventsByJSONArrayString(setting._events));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This stores the server's events array as received. The query callback has already checked
     * that each entry has "evet" and "babyid", so loadDb can read it back.
     */
    public static void updateBaby(int babyid, JSONArray events) {
        CoreDataNotificationSetting.DaoImpl dao = CoreDataNotificationSetting.newDaoImpl();
        try {
            dao.createOrUpdate(createCoreDataNotificationSetting(babyid, events));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This persists an in-memory list after a local change. It writes the same {"evet", "babyid"}
     * shape that updateBaby stores.
     */
    public static void updateBabyEvents(int babyid, ArrayList<BabyEvent> events) {
        CoreDataNotificationSetting.DaoImpl dao = CoreDataNotificationSetting.newDaoImpl();
        try {
            dao.createOrUpdate(createCoreDataNotificationSetting(babyid, events));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This deletes only the database row. Any cached list in mEnableNotifications stays until the
     * next loadDb.
     */
    public static void removeBaby(int babyid) {
        CoreDataNotificationSetting.DaoImpl dao = CoreDataNotificationSetting.newDaoImpl();
        try {
            dao.deleteById(babyid);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static CoreDataNotificationSetting createCoreDataNotificationSetting(int babyid, JSONArray events) {
        CoreDataNotificationSetting setting = new CoreDataNotificationSetting();
        setting._babyid = babyid;
        // The array is stored as a string in _events, and createEventsByJSONArrayString reverses
        // it through Network.parseJSONArray.
        setting._events = Network.encodeJSONArray(events);
        return setting;
    }

    public static CoreDataNotificationSetting createCoreDataNotificationSetting(int babyid, ArrayList<BabyEvent> events) {
        CoreDataNotificationSetting setting = new CoreDataNotificationSetting();
        setting._babyid = babyid;
        // With a null list, _events is left unset, and the row reads back as null.
        if(events != null) {
            JSONArray array = new JSONArray();
            for(BabyEvent event : events) {
                JSONObject obj = new JSONObject();
                try {
                    // The "evet" key must match the key read in createEventsByJSONArrayString and
                    // in the query callback. Otherwise stored events would be skipped on reload.
                    obj.put("evet", event.getEvent());
                    obj.put("babyid", babyid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An event that cannot be written is skipped, so the stored array may be
                    // shorter than the list.
                    continue;
                }
                array.put(obj);
            }
            setting._events = Network.encodeJSONArray(array);
        }
        return setting;
    }

    public static ArrayList<BabyEvent> createEventsByJSONArrayString(String events) {
        if (events == null)
            return null;

        JSONArray array = Network.parseJSONArray(events);
        // An empty array gives null, not an empty list. So a baby whose events were all cancelled
        // reads back as null after a reload.
        if(array == null || array.length() == 0)
            return null;

        ArrayList<BabyEvent> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                // Entries without "evet" are skipped quietly. An entry that is not an object
                // throws and is only logged. For example, [{"evet":3},{"x":1}] yields a single
                // event.
                if(obj != null &&obj.has("evet")) {
                    list.add(BabyEvent.valueOf(obj.getInt("evet")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * This holds the type and babyid of one query, because a single callback instance serves just
     * one request.
     */
    private class QueryNotificationSettingsRes implements OnOpResult {
        private final int mType;
        private final int mBabyId;

        public QueryNotificationSettingsRes(int type, int babyid) {
            mType = type;
            mBabyId = babyid;
        }

        @Override
        public void onOpResult(long cmdId, String url, JSONObject retObj, int retCode) {
            // Only return code 0 changes state. Any other code leaves every flag and list as it
            // was, and observers see the code.
            if (retCode == 0) {
                switch(mType) {
                    case NOTIFICATION_TYPE_INTERLOCUTION:
                        mEnableInterlocutionNotification = Network.parseBooleanValue(retObj, "subscribed", true);
                        break;
                    case NOTIFICATION_TYPE_GUARDIAN_SHARED:
                        mEnableGuardianSharedNotification = Network.parseBooleanValue(retObj, "subscribed", true);
                        break;
                    case NOTIFICATION_TYPE_GUARDIAN_ENTRUST:
                        mEnableGuardianEntrustNotification = Network.parseBooleanValue(retObj, "subscribed", true);
                        break;
                    // For growth data, the server's answer is written into Setting under the same
                    // per-baby key that isEnableGROWTHNotification reads.
                    case NOTIFICATION_TYPE_GROWTHDATA:
                        boolean subscribed = Network.parseBooleanValue(retObj, "subscribed", true);
                        Setting.sInstance.setBooleanSettingByBabyKey(mBabyId, "BABY_GROWTH_DATA_PUSH", subscribed);
                        break;
                    // If any entry lacks "evet" or "babyid", or "events" is missing, the
                    // JSONException is swallowed. Nothing is stored and the queried flag stays
                    // unset, yet observers still get return code 0.
                    case NOTIFICATION_TYPE_EVENT:
                        try {
                            ArrayList<BabyEvent> events = new ArrayList<>();
                            JSONArray array = retObj.getJSONArray("events");
                            for(int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                int event;
                                event = obj.getInt("evet");
                                // each entry must carry a babyid field
                                obj.getInt("babyid");
                                events.add(BabyEvent.valueOf(event));
                            }
                            // These three writes come after the loop succeeds, so a half-parsed
                            // response never reaches the database, the cache or the queried flag.
                            updateBaby(mBabyId, array);
                            mEnableNotifications.put(mBabyId, events);
                            mEventNotificationQueried.put(mBabyId, true);
                        } catch (JSONException e) {
                        }
                        break;
                }
            }
            // Observers are told on every path, including failures, so they can stop waiting.
            notifyQueryRes(mType, mBabyId, retCode);
        }
    }

    /**
     * On success, this merges the subscribed types into local state. Account-wide types become
     * true, and event subscriptions are added to the cached list.
     */
    private class SubscribeNotificationRes implements OnOpResult {
        private final int mType;
        private final int mBabyId;
        private final BabyEvent[] mEvents;

        public SubscribeNotificationRes(int type, int babyid, BabyEvent[] events) {
            mType = type;
            mBabyId = babyid;
            mEvents = events;
        }

        @Override
        public void onOpResult(long cmdId, String url, JSONObject retObj, int retCode) {
            if (retCode == 0) {
                switch(mType) {
                    case NOTIFICATION_TYPE_INTERLOCUTION:
                        mEnableInterlocutionNotification = true;
                        break;
                    case NOTIFICATION_TYPE_GUARDIAN_SHARED:
                        mEnableGuardianSharedNotification = true;
                        break;
                    case NOTIFICATION_TYPE_GUARDIAN_ENTRUST:
                        mEnableGuardianEntrustNotification = true;
                        break;
                    case NOTIFICATION_TYPE_GROWTHDATA:
                        Setting.sInstance.setBooleanSettingByBabyKey(mBabyId, "BABY_GROWTH_DATA_PUSH", true);
                        break;
                    case NOTIFICATION_TYPE_EVENT:
                        // The list is merged without duplicates. If the cache holds [A, B] and [B,
                        // C] is subscribed, the list becomes [A, B, C]. With no cached list, a new
                        // one holds exactly the requested events.
                        ArrayList<BabyEvent> notificationEvents = mEnableNotifications.get(mBabyId);
                        if(notificationEvents == null) {
                            notificationEvents = new ArrayList<>();
                            for(int i = 0; i < mEvents.length; i++) {
                                notificationEvents.add(mEvents[i]);
                            }
                            mEnableNotifications.put(mBabyId, notificationEvents);
                        } else {
                            for(int i = 0; i < mEvents.length; i++) {
                                boolean contains = false;
                                for(int j = 0; j < notificationEvents.size(); j++) {
                                    // Events are compared by reference, not with equals.
                                    if(notificationEvents.get(j) == mEvents[i]) {
                                        contains = true;
                                        break;
                                    }
                                }
                                if(!contains) {
                                    notificationEvents.add(mEvents[i]);
                                }
                            }
                        }
                        // The merged list is written back to the database, so a later loadDb
                        // restores it.
                        updateBabyEvents(mBabyId, notificationEvents);
                        break;
                }
            }

            // Observers are told with the original type and babyid, whether or not the request
            // succeeded.
            notifySetRes(mType, mBabyId, retCode);
        }
    }

    /**
     * This is the reverse of SubscribeNotificationRes. Account-wide flags become false, and event
     * subscriptions are taken out of the cached list.
     */
    private class CancelNotificationRes implements OnOpResult {
        private final int mType;
        private final int mBabyId;
        private final BabyEvent[] mEvents;

        public CancelNotificationRes(int type, int babyid, BabyEvent[] events) {
            mType = type;
            mBabyId = babyid;
            mEvents = events;
        }

        @Override
        public void onOpResult(long cmdId, String url, JSONObject retObj, int retCode) {
            if (retCode == 0) {
                switch(mType) {
                    case NOTIFICATION_TYPE_INTERLOCUTION:
                        mEnableInterlocutionNotification = false;
                        break;
                    case NOTIFICATION_TYPE_GUARDIAN_SHARED:
                        mEnableGuardianSharedNotification = false;
                        break;
                    case NOTIFICATION_TYPE_GUARDIAN_ENTRUST:
                        mEnableGuardianEntrustNotification = false;
                        break;
                    case NOTIFICATION_TYPE_GROWTHDATA:
                        Setting.sInstance.setBooleanSettingByBabyKey(mBabyId, "BABY_GROWTH_DATA_PUSH", false);
                        break;
                    case NOTIFICATION_TYPE_EVENT:
                        // If the cache holds [A, B, C] and [B] is cancelled, it becomes [A, C].
                        // Events that were not cached are ignored.
                        ArrayList<BabyEvent> notificationEvents = mEnableNotifications.get(mBabyId);
                        if (notificationEvents != null) {
                            for(int i = 0; i < mEvents.length; i++) {
                                for(int j = 0; j < notificationEvents.size(); j++) {
                                    if(notificationEvents.get(j) == mEvents[i]) {
                                        // Only the first match is removed. The break also keeps
                                        // the index loop from running over the shrunken list.
                                        notificationEvents.remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                        // The list is written back even when it is now empty. It then stores as an
                        // empty array, which reads back as null.
                        updateBabyEvents(mBabyId, notificationEvents);
                        break;
                }
            }

            notifySetRes(mType, mBabyId, retCode);
        }
    }

    /**
     * On success, this drops the baby's stored notification row. Observers get the result either
     * way.
     */
    private class BreakGuardianRelationRes implements Network.OnOpResult {
        private int mBabyId;

        public BreakGuardianRelationRes(int babyid) {
            mBabyId = babyid;
        }

        @Override
        public void onOpResult(long id, String url, JSONObject jsonObject, int result) {
            if (result == 0) {
                removeBaby(mBabyId);
            }

            notifyBreakRelationshipRes(mBabyId, result);
        }
    }

    /**
     * This fans results out to every NotificationSettingObserver while holding the observer list's
     * lock.
     */
    private class NotificationSettingChangeObservable extends Observable<NotificationSettingObserver> {
        public void onSetRes(int type, int babyid, int result) {
            synchronized(mObservers) {
                // The loop walks from last to first, so an observer that unregisters itself during
                // its callback does not shift the observers still to be called.
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onSetRes(type, babyid, result);
                }
            }
        }

        public void onQueryRes(int type, int babyid, int result) {
            synchronized(mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onQueryRes(type, babyid, result);
                }
            }
        }
    }

    /**
     * onSetRes answers both subscribe and cancel calls, and onQueryRes answers
     * queryNotificationSettings. A result of 0 means the server accepted the request.
     */
    public static interface NotificationSettingObserver {
        public void onSetRes(int type, int babyid, int result);

        public void onQueryRes(int type, int babyid, int result);
    }

    /**
     * This delivers break-relationship results from the same reverse loop under the same lock.
     */
    private class GuardianRelationObservable extends Observable<GuardianRelationObserver> {
        public void onBreakRelationshipRes(int babyid, int result) {
            synchronized(mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onBreakRelationshipRes(babyid, result);
                }
            }
        }
    }

    /**
     * This is called once per breakGuardianRelation request that gets a response, with the babyid
     * that was sent and the server's return code.
     */
    public static interface GuardianRelationObserver {
        public void onBreakRelationshipRes(int babyid, int result);
    }
}
