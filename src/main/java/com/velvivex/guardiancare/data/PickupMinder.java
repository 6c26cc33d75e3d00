/*
 * Keeps this app's pickup proxies (minders) and the babies they may collect. Minders are cached in
 * memory by username, mirrored into a local database through the entity's DAO, and synced with the
 * server's relation endpoint. Babies, with a per-baby vehicle flag, come from the baby endpoint
 * and decide which event types a baby's filter list holds. On every successful request the
 * database is written first, then the memory cache, then the registered delegates are notified.
 * onLogin starts both queries, and onLogout clears every cache and delegate.
 */
package com.velvivex.guardiancare.data;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.velvivex.guardiancare.storage.CoreDataPickupMinder;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupMinder {
    /**
     * Prefix shared by every request; each method joins the SSL service domain, this prefix and
     * one of the path constants below into its URL.
     */
    private static final String Protocol_PickupProxy = "/app/pickupproxy";

    private static final String PickupProxy_Path = "/relation/";

    private static final String Baby_Path = "/baby/";

    private static final String BabyInVehicle_Path = "/babyinvehicle";

    /**
     * 感興趣的事件：入園、離園、在車上
     */
    private static final int[] PICKUP_PROXY_FILTER_TYPES = {ItofooProtocol.BabyEvent.ARRIVAL.getEvent(),
            ItofooProtocol.BabyEvent.LEAVE.getEvent(),
            ItofooProtocol.BabyEvent.VEHICLE.getEvent()};

    static PickupMinder sInstance;

    /**
     * Creates the shared instance lazily on first call and returns that same object afterwards, so
     * the caches below persist until onLogout empties them.
     */
    public static PickupMinder getInstance() {
        if(sInstance == null) {
            sInstance = new PickupMinder();
        }

        return sInstance;
    }

    /**
     * Keyed by username, so a second minder with the same username replaces the first.
     */
    private final HashMap<String, CoreDataPickupMinder> mMapMinders = new HashMap<>();

    private final ArrayList<IPickupMinderDelegate> mDelegates = new ArrayList<PickupMinder.IPickupMinderDelegate>();

    /**
     * Holds babies in server response order; it is rebuilt together with the two maps below by
     * queryBabies and cleared by onLogout.
     */
    private final ArrayList<BabyInformation> mCurrentBabies = new ArrayList<>();

    private final SparseArray<BabyInformation> mMapBabyInfo = new SparseArray<>();

    /**
     * Vehicle flag per babyid; a missing id reads as false.
     */
    private final SparseBooleanArray mMapBabyVehicle = new SparseBooleanArray();

    /**
     * Set only after a database read returns a list; onLogout resets it so the next getMinders
     * reads the database again.
     */
    private boolean mLoadedFromDB = false;

    public interface IPickupMinderDelegate {
        public void onListChanged();
    }

    public void addDelegate(IPickupMinderDelegate d) {
        mDelegates.add(d);
    }

    public void delDelegate(IPickupMinderDelegate d) {
        mDelegates.remove(d);
    }

    /**
     * Returns a new HashMap, so callers cannot change the cache's keys, but the entities inside
     * are the cached objects. The first call merges every stored row into the cache. If there is
     * no DAO, or the query fails, the flag stays false and the next call tries again.
     */
    public HashMap<String, CoreDataPickupMinder> getMinders() {
        if(mLoadedFromDB) {
            return new HashMap<String, CoreDataPickupMinder>(mMapMinders);
        } else {
            try {
                CoreDataPickupMinder.DaoImpl dao = CoreDataPickupMinder.newDaoImpl();
                if(dao != null) {
                    List<CoreDataPickupMinder> entities = dao.queryForAll();
                    if(entities != null) {
                        for(CoreDataPickupMinder minder : entities) {
                            // When two rows share a username, the later row wins.
                            mMapMinders.put(minder.getUsername(), minder);
                        }
                        mLoadedFromDB = true;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return new HashMap<String, CoreDataPickupMinder>(mMapMinders);
        }
    }

    private void add(CoreDataPickupMinder minder) {
        mMapMinders.put(minder.getUsername(), minder);
    }

    private void remove(CoreDataPickupMinder minder) {
        mMapMinders.remove(minder.getUsername());
    }

    private CoreDataPickupMinder getMinderByUsername(String username) {
        return mMapMinders.get(username);
    }

    /**
     * Sends two independent requests; this code does not fix which one finishes first.
     */
    public void onLogin() {
        queryMinders();

        queryBabies(null);
    }

    /**
     * Also drops all delegates, so listeners must register again after the next login.
     */
    public void onLogout() {
        mLoadedFromDB = false;
        mMapMinders.clear();
        mDelegates.clear();
        mCurrentBabies.clear();
        mMapBabyInfo.clear();
        mMapBabyVehicle.clear();
    }

    /**
     * Fetches the full guardian list with a GET request. On errorCode 0 it replaces both the
     * stored rows and the cache with the response. If the body cannot be parsed or has no
     * guardians, the new map is empty and every stored minder is deleted. On any other errorCode
     * nothing changes and no delegate is notified.
     */
    public void queryMinders() {
        final String url = Network.getInstance().getDomainSSLService() + Protocol_PickupProxy + PickupProxy_Path;
        Network.getInstance().jsonMethodGet(url, null, new Network.OnJsonResult() {            
            @Override
            public void onJsonResult(long nTaskId, String strResult, int errorCode) {
                if(errorCode == 0) {
                    HashMap<String, CoreDataPickupMinder> newMinders = new HashMap<String, CoreDataPickupMinder>();
                    JSONObject result = Network.parseJSONObject(strResult);
                    if(result != null) {
                        JSONArray guardians = result.optJSONArray("guardians");
                        if(guardians != null && guardians.length() > 0) {
                            for(int i = 0; i < guardians.length(); i++) {
                                JSONObject jobj = guardians.optJSONObject(i);
                                if(jobj != null) {
                                    String username = jobj.optString("username");
                                    String relation = jobj.optString("relation");
                                    JSONArray babies = jobj.optJSONArray("babies");

                                    CoreDataPickupMinder entity = new CoreDataPickupMinder();
                                    entity.setUsername(username);
                                    entity.setRelation(relation);
                                    entity.setBabies(babies);

                                    // If the response has duplicate usernames, the last entry
                                    // wins.
                                    newMinders.put(entity.getUsername(), entity);
                                }
                            }
                        }
                    }

                    // 紀錄到 DB 裡
                    saveToDB(newMinders);

                    // 更新 DB 後再更新 Memory 的
                    mMapMinders.clear();
                    // Runs only after saveToDB, because saveToDB compares the new map against the
                    // old contents of this cache.
                    mMapMinders.putAll(newMinders);

                    notifyListChanged();
                }
            }
        });
    }

    /**
     * POSTs {"username","relation","settinglist"}, with one {"babyid","settings":{"vehicle"}}
     * entry per key of mapBabies. For example, keys 3 and 7 with vehicle {7:true} send babyid 3
     * with vehicle false and babyid 7 with vehicle true. On success the stored entity uses
     * convertBabiesToArray's richer format instead. cb is called in every case, so it must not be
     * null.
     */
    public void addMinder(final String username, final String relation, final SparseArray<BabyInformation> mapBabies, final SparseBooleanArray mapBabyVehicle, final Network.OnJsonResult cb) {
        final String url = Network.getInstance().getDomainSSLService() + Protocol_PickupProxy + PickupProxy_Path;

        JSONObject jobject = new JSONObject();
        try {
            jobject.put("username", username);
            jobject.put("relation", relation);

            JSONArray settings = new JSONArray();
            for(int i=0; i<mapBabies.size(); i++) {
                int babyid = mapBabies.keyAt(i);

                JSONObject baby = new JSONObject();
                baby.put("babyid", babyid);

                JSONObject bbSettings = new JSONObject();
                bbSettings.put("vehicle", mapBabyVehicle.get(babyid));

                baby.put("settings", bbSettings);

                settings.put(baby);
            }
            jobject.put("settinglist", settings);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Network.getInstance().jsonMethodPost(null, url, null, jobject, new Network.OnJsonResult() {            
            @Override
            public void onJsonResult(long nTaskId, String strResult, int errorCode) {
                if(errorCode == 0) {
                    try {
                        CoreDataPickupMinder minder = convertToCoreData(username, relation, mapBabies, mapBabyVehicle);
                        addToDB(minder);
                        add(minder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    notifyListChanged();
                }

                cb.onJsonResult(nTaskId, strResult, errorCode);
            }
        });
    }

    /**
     * Sends the same body as addMinder, but as a PUT. On success it updates the cached entity in
     * place and its database row. If no cached entity exists, it creates a new one instead.
     */
    public void editMinder(final String username, final String relation, final SparseArray<BabyInformation> mapBabies, final SparseBooleanArray mapBabyVehicle, final Network.OnJsonResult cb) {
        final String url = Network.getInstance().getDomainSSLService() + Protocol_PickupProxy + PickupProxy_Path;

        JSONObject jobject = new JSONObject();
        try {
            jobject.put("username", username);
            jobject.put("relation", relation);

            JSONArray settings = new JSONArray();
            for(int i=0; i<mapBabies.size(); i++) {
                int babyid = mapBabies.keyAt(i);

                JSONObject baby = new JSONObject();
                baby.put("babyid", babyid);

                JSONObject bbSettings = new JSONObject();
                bbSettings.put("vehicle", mapBabyVehicle.get(babyid));

                baby.put("settings", bbSettings);

                settings.put(baby);
            }
            jobject.put("settinglist", settings);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Network.getInstance().jsonMethodPut(null, url, null, jobject, new Network.OnJsonResult() {            
            @Override
            public void onJsonResult(long nTaskId, String strResult, int errorCode) {
                if(errorCode == 0) {
                    // Looks only at the memory cache, not the database.
                    CoreDataPickupMinder minder = getMinderByUsername(username);
                    if(minder == null) {
                        try {
                            minder = convertToCoreData(username, relation, mapBabies, mapBabyVehicle);
                            addToDB(minder);
                            add(minder);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            updateCoreData(minder, relation, mapBabies, mapBabyVehicle);
                            updateToDB(minder);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    notifyListChanged();
                }

                cb.onJsonResult(nTaskId, strResult, errorCode);
            }
        });
    }

    /**
     * Sends a DELETE whose body holds only the username. On success it removes the row and the
     * cache entry, then notifies delegates. cb is always called.
     */
    public void deleteMinder(final CoreDataPickupMinder minder, final Network.OnJsonResult cb) {
        final String url = Network.getInstance().getDomainSSLService() + Protocol_PickupProxy + PickupProxy_Path;

        JSONObject in = new JSONObject();
        try {
            in.put("username", minder.getUsername());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.getInstance().jsonMethodDelete(url, null, in, new Network.OnJsonResult() {            
            @Override
            public void onJsonResult(long nTaskId, String strResult, int errorCode) {
                if(errorCode == 0) {
                    deleteFromDB(minder);
                    remove(minder);
                    notifyListChanged();
                }

                cb.onJsonResult(nTaskId, strResult, errorCode);
            }
        });
    }

    /**
     * Returns the live list rather than a copy; each successful queryBabies empties and refills it
     * in place.
     */
    public final ArrayList<BabyInformation> getCurrentBabies() {
        return mCurrentBabies;
    }

    public final BabyInformation getBabyById(int babyId) {
        // Returns null for an id not loaded by the last queryBabies.
        return mMapBabyInfo.get(babyId);
    }

    public final boolean isBabyVehicleSelected(int babyId) {
        return mMapBabyVehicle.get(babyId, false);
    }

    public interface IOnQueryBabiesCallback {
        public void onQueryBabies(int errorCode, ArrayList<BabyInformation> result);
    }

    /**
     * On errorCode 0 it clears all three baby caches before parsing, so a body that cannot be
     * parsed leaves them empty yet still reports code 0. cb may be null.
     */
    public void queryBabies(final IOnQueryBabiesCallback cb) {
        final String url = Network.getInstance().getDomainSSLService() + Protocol_PickupProxy + Baby_Path;

        Network.getInstance().jsonMethodGet(url, null, new Network.OnJsonResult() {            
            @Override
            public void onJsonResult(long nTaskId, String strResult, int errorCode) {
                if(errorCode == 0) {
                    mCurrentBabies.clear();
                    mMapBabyInfo.clear();
                    mMapBabyVehicle.clear();

                    JSONObject result = Network.parseJSONObject(strResult);
                    if(result != null) {
                        JSONArray babies = result.optJSONArray("babies");
                        if(babies != null && babies.length() > 0) {
                            for(int i = 0; i < babies.length(); i++) {
                                JSONObject jobj = babies.optJSONObject(i);
                                if(jobj != null) {
                                    BabyInformation info = new BabyInformation();
                                    // optInt gives 0 when babyid or communityid is missing.
                                    info._babyid = jobj.optInt("babyid");
                                    info._name = jobj.optString("name");
                                    info._sex = jobj.optString("sex");
                                    info._photo = jobj.optString("photo");
                                    info._relation = jobj.optString("relation");
                                    info._communityId = jobj.optInt("communityid");
                                    info._communityName = jobj.optString("communityname");
                                    info._communityLogo = jobj.optString("communitylogo");
                                    info._departmentName = jobj.optString("departmentname");
                                    info._applications = jobj.optJSONArray("applications");

                                    JSONObject settings = jobj.optJSONObject("settings");
                                    // Reads the vehicle setting, with false passed as the default.
                                    boolean vehicle = Network.parseBooleanExValue(settings, "vehicle", false);

                                    mCurrentBabies.add(info);
                                    // A duplicate babyid appears twice in the list, but in the
                                    // maps the later entry wins.
                                    mMapBabyInfo.put(info._babyid, info);
                                    mMapBabyVehicle.put(info._babyid, vehicle);
                                }
                            }
                        }
                    }

                    if(cb != null) {
                        cb.onQueryBabies(0, mCurrentBabies);
                    }
                } else {
                    JSONObject result = Network.parseJSONObject(strResult);
                    // Prefers the server's own code. A parsed body {"code":12} reports 12, and a
                    // body without "code", or one that cannot be parsed, reports the request's
                    // errorCode. The caches stay untouched on this path.
                    int code = result != null ? result.optInt("code", errorCode) : errorCode;

                    if(cb != null) {
                        cb.onQueryBabies(code, null);
                    }
                }

            }
        });
    }

    /**
     * Passes the raw result straight to cb without caching anything; cb must not be null.
     */
    public void queryBabyInVehicle(final Network.OnJsonResult cb) {
        final String url = Network.getInstance().getDomainSSLService() + Protocol_PickupProxy + BabyInVehicle_Path;

        Network.getInstance().jsonMethodGet(url, null, new Network.OnJsonResult() {            
            @Override
            public void onJsonResult(long nTaskId, String strResult, int errorCode) {
                cb.onJsonResult(nTaskId, strResult, errorCode);
            }
        });
    }

    /**
     * Runs as one DAO batch. It first deletes every cached minder whose username is missing from
     * mapMinders, then creates or updates each entry of mapMinders. For example, a cache of {a,b}
     * and a new map of {b,c} delete a and write b and c. It relies on mMapMinders still holding
     * the old set.
     */
    private void saveToDB(final HashMap<String, CoreDataPickupMinder> mapMinders) {
        final CoreDataPickupMinder.DaoImpl dao = CoreDataPickupMinder.newDaoImpl();
        if(dao == null) {
            return;
        }

        // Loads the stored rows into the cache first if they have not been read yet.
        getMinders();

        try {
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Iterator<Map.Entry<String, CoreDataPickupMinder>> iterator = mMapMinders.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<String, CoreDataPickupMinder> currentEntry = iterator.next();
                        final String key = currentEntry.getKey();
                        final CoreDataPickupMinder value = currentEntry.getValue();

                        if(mapMinders.containsKey(key)) {
                            continue;
                        }

                        // Deletes using the cached entity, not a fresh database read.
                        dao.delete(value);
                    }

                    for (Iterator<Map.Entry<String, CoreDataPickupMinder>> iterator = mapMinders.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<String, CoreDataPickupMinder> currentEntry = iterator.next();
                        final CoreDataPickupMinder value = currentEntry.getValue();

                        dao.createOrUpdate(value);
                    }

                    return null;
                }
            });
        } catch (SQLException e) {
            // The error is only logged; queryMinders still replaces the memory cache afterwards.
            e.printStackTrace();
        }
    }

    /**
     * Builds the stored babies format, with babyid, name, sex, "community" (the community id) and
     * photo for each baby. The vehicle key appears only when the flag is true. For example, babyid
     * 7 flagged gives "settings":{"vehicle":true}, while an unflagged babyid 3 gives
     * "settings":{}.
     */
    public static JSONArray convertBabiesToArray(SparseArray<BabyInformation> mapBabies, SparseBooleanArray mapBabyVehicle) throws JSONException {
        JSONArray settings = new JSONArray();
        for(int i=0; i<mapBabies.size(); i++) {
            BabyInformation info = mapBabies.valueAt(i);

            JSONObject baby = new JSONObject();
            baby.put("babyid", info._babyid);
            baby.put("name", info._name);
            baby.put("sex", info._sex);
            baby.put("community", info._communityId);
            baby.put("photo", info._photo);

            JSONObject bbSettings = new JSONObject();
            // SparseBooleanArray.get returns false for absent keys, so unlisted babies get an
            // empty settings object.
            if(mapBabyVehicle.get(info._babyid)) {
                bbSettings.put("vehicle", true);
            }

            baby.put("settings", bbSettings);

            settings.put(baby);
        }
        return settings;
    }

    /**
     * Builds a new entity from the form values; the caller decides whether to create it in the
     * database.
     */
    private CoreDataPickupMinder convertToCoreData(String username, String relation, SparseArray<BabyInformation> mapBabies, SparseBooleanArray mapBabyVehicle) throws JSONException {
        CoreDataPickupMinder minder = new CoreDataPickupMinder();

        minder.setUsername(username);
        minder.setRelation(relation);

        minder.setBabies(convertBabiesToArray(mapBabies, mapBabyVehicle));
        return minder;
    }

    /**
     * Leaves the username untouched because it is the cache key.
     */
    private void updateCoreData(CoreDataPickupMinder minder, String relation, SparseArray<BabyInformation> mapBabies, SparseBooleanArray mapBabyVehicle) throws JSONException {
        minder.setRelation(relation);
        minder.setBabies(convertBabiesToArray(mapBabies, mapBabyVehicle));
    }

    /**
     * Skips silently when no DAO is available and only logs SQL errors; callers update the cache
     * either way.
     */
    private void addToDB(CoreDataPickupMinder minder) {
        CoreDataPickupMinder.DaoImpl dao = CoreDataPickupMinder.newDaoImpl();
        if(dao == null) {
            return;
        }

        try {
            dao.create(minder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Behaves like addToDB but updates an existing row.
     */
    private void updateToDB(CoreDataPickupMinder minder) {
        CoreDataPickupMinder.DaoImpl dao = CoreDataPickupMinder.newDaoImpl();
        if(dao == null) {
            return;
        }

        try {
            dao.update(minder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Behaves like addToDB but deletes the row.
     */
    private void deleteFromDB(CoreDataPickupMinder minder) {
        CoreDataPickupMinder.DaoImpl dao = CoreDataPickupMinder.newDaoImpl();
        if(dao == null) {
            return;
        }

        try {
            dao.delete(minder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void notifyListChanged() {
        // Iterating a copy lets a delegate add or remove itself inside onListChanged without
        // breaking the loop.
        ArrayList<IPickupMinderDelegate> copy = new ArrayList<PickupMinder.IPickupMinderDelegate>(mDelegates);
        for(IPickupMinderDelegate d : copy) {
            d.onListChanged();
        }
    }

    /**
     * 根據 baby id 給予 filter 清單
     */
    public int[] getFilterTypesByBabyId(int babyId) {
        // Arrival and leave are always included, and vehicle is appended only when the baby's flag
        // is true. A flagged baby gets three event codes, while an unknown or unflagged baby gets
        // two.
        List<ItofooProtocol.BabyEvent> eventTypes = new ArrayList<>();
        eventTypes.add(ItofooProtocol.BabyEvent.ARRIVAL);
        eventTypes.add(ItofooProtocol.BabyEvent.LEAVE);

        boolean isSelected = mMapBabyVehicle.get(babyId);
        if (isSelected) {
            eventTypes.add(ItofooProtocol.BabyEvent.VEHICLE);
        }

        int[] filterTypes = new int[eventTypes.size()];
        for (int i = 0 ; i < eventTypes.size() ; i++) {
            filterTypes[i] = eventTypes.get(i).getEvent();
        }

        return filterTypes;
    }

    /**
     * 透過小孩的 ID，確認該接送代理的功能是否有開啟
     */
    public boolean isEventTypeEnabledByPickupProxy(int babyId, int eventType) {
        // Searches the list built by getFilterTypesByBabyId. Arrival and leave are true for any
        // id, and vehicle is true only for flagged babies.
        boolean enabled = false;
        int[] filterTypes = getFilterTypesByBabyId(babyId);
        for (int i = 0 ; i < filterTypes.length ; i++) {
            int pickupProxy = filterTypes[i];

            if (pickupProxy == eventType) {
                enabled = true;
                break;
            }
        }

        return enabled;
    }
}
