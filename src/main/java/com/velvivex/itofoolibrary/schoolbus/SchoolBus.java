/*
 * Keeps the app's school-bus state: a cached list of bus entries, two maps of buses currently
 * running (one keyed by vehicle id, one by group id), and the device's location tracking. Static
 * helpers read fields from vehicle and child JSON and build GET and PUT requests against the
 * vehicle endpoints; a successful group reply from queryBusVehicle is passed to startBusGroup.
 * Location tracking is reference-counted: each start registers gps and network listeners once, and
 * both feed one shared listener that stores the fix, sends it as a chat message to each tracked
 * group and notifies location delegates. Group close, kick and vehicle open/close events reach the
 * inner GroupDelegate once registerGroupDelegate is called, and update the running maps and
 * vehicle delegates; onLogout clears all of this state.
 */
package com.velvivex.itofoolibrary.schoolbus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMService;
import com.velvivex.itofoolibrary.im.IMUtility;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PermissionUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract holder of the school-bus state; getInstance returns whatever instance has been stored
 * in sInstance and is null until one is stored.
 */
abstract public class SchoolBus {
    /**
     * The path pieces are joined after the SSL service domain, and Vehicle_Variable is replaced by
     * the vehicle id; for example, id 12 turns Protocol_Vehicle + Vehicle_Info into
     * "/app/vehicle/path/12/".
     */
    protected static final String Protocol_Vehicle = "/app/vehicle";
    protected static final String Vehicle_Variable = "{vehicleid}";

    protected static final String Vehicle_Info = "/path/{vehicleid}/";
    protected static final String Vehicle_List = "/path/list/";
    protected static final String Vehicle_Group = "/path/group/{vehicleid}/";
    protected static final String Vehicle_OtherBus = "/path/group/baby/list/";

    protected static SchoolBus sInstance;
    public static SchoolBus getInstance() { return sInstance; }

    /**
     * Each entry is an object with a "vehicle" object and optionally a "group" object; this is how
     * getVehicleById, updateVehicle and checkRemoveGroup read it. onBusList replaces the whole
     * array.
     */
    public JSONArray mVehicleList;
    /**
     * Maps a vehicle id to the whole reply object holding "vehicle" and "group". mMapGroupRunning
     * stores the same object under its group id, and startBusGroup and stopBusGroup update both
     * maps together.
     */
    protected final SparseArray<JSONObject> mMapVehicleRunning = new SparseArray<JSONObject>();
    protected final HashMap<String, JSONObject> mMapGroupRunning = new HashMap<String, JSONObject>();

    /**
     * Group ids whose location this device broadcasts; only the keys are read, and every stored
     * value is true.
     */
    public final HashMap<String, Boolean> mCurrentGroupIdArr = new HashMap<String, Boolean>();
    private Location mCurrentLocation;
    /**
     * Number of startLocationService calls not yet matched by stopLocationService; the listeners
     * exist only while it is above zero.
     */
    private long mLocationRef = 0;
    /**
     * Set when tracking starts; in test status the listener uses it to shift latitude by the time
     * elapsed. mLocationTime2 holds the arrival time of the latest fix.
     */
    private long mLocationTime = 0;
    private long mLocationTime2 = 0;
    private static Location sDefaultLocation;

    /**
     * Wall-clock arrival times of the last gps fix and the last network fix, both set by the
     * forwarding listeners, used to drop network fixes that follow a gps fix too closely.
     */
    private long mLocationGpsLastTime = 0;
    private long mLocationNetworkLastTime = 0;

    protected final ArrayList<ISchoolBusDelegate> mDelegates = new ArrayList<ISchoolBusDelegate>();
    /**
     * One instance, so registerGroupDelegate and unregisterGroupDelegate add and remove the same
     * object.
     */
    private final GroupDelegate _groupDelegate = new GroupDelegate();

    /**
     * Marker type; all delegates are stored as this, and each notify method picks its targets with
     * instanceof.
     */
    public interface ISchoolBusDelegate {}
    public interface IVehicleDelegate extends ISchoolBusDelegate {
        void onVehicleOpen(JSONObject vehicle);
        void onVehicleClose(JSONObject vehicle);

        void onVehicleRemove(JSONObject jsonObject);
    }
    public interface ILocationDelegate extends ISchoolBusDelegate {
        void onLocationChanged(Location location);
    }

    public void onBusList(JSONArray jarr) {
        mVehicleList = jarr;
    }

    public int getVehicleCount() {
        if (mVehicleList != null) {
            return mVehicleList.length();
        }
        return 0;
    }

    /**
     * optJSONObject yields null for an index out of range or an entry that is not an object, so
     * callers must handle null.
     */
    public JSONObject getVehicleByIndex(int index) {
        if (mVehicleList != null) {
            return mVehicleList.optJSONObject(index);
        }
        return null;
    }

    /**
     * Scans the entries in order and returns the inner "vehicle" object of the first whose "id"
     * equals id, or null when the list is missing, empty or has no match.
     */
    public JSONObject getVehicleById(int id) {
        if (mVehicleList != null && mVehicleList.length() > 0) {
            for (int i = 0; i < mVehicleList.length(); ++i) {
                JSONObject busObj = mVehicleList.optJSONObject(i);
                JSONObject vehicleObj = (JSONObject)busObj.opt("vehicle");
                if (vehicleObj != null && getVehicleId(vehicleObj) == id) {
                    return vehicleObj;
                }
            }
        }
        return null;
    }

    /**
     * Does not stop at the first match, so every entry whose vehicle id equals the new vehicle's
     * id gets its "vehicle" replaced by this same object.
     */
    public void updateVehicle(JSONObject vehicle) {
        if (mVehicleList != null && mVehicleList.length() > 0) {
            for (int i = 0; i < mVehicleList.length(); ++i) {
                JSONObject busObj = mVehicleList.optJSONObject(i);
                JSONObject vehicleObj = (JSONObject)busObj.opt("vehicle");
                if (vehicleObj != null && getVehicleId(vehicleObj) == getVehicleId(vehicle)) {
                    try {
                        busObj.put("vehicle", vehicle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * optString gives an empty string for a missing key, so null is returned only when vehicle
     * itself is null.
     */
    public static String getVehicleName(JSONObject vehicle) {
        String ret = null;
        if (vehicle != null) {
            ret = vehicle.optString("name");
        }
        return ret;
    }

    /**
     * Returns 0 for a null vehicle or a missing "id"; checkVehicleGroupRunningSetting treats 0 as
     * "no vehicle".
     */
    public static int getVehicleId(JSONObject vehicle) {
        int ret = 0;
        if (vehicle != null) {
            ret = vehicle.optInt("id");
        }
        return ret;
    }

    public static String getVehicleLogo(JSONObject vehicle) {
        String ret = null;
        if (vehicle != null) {
            ret = vehicle.optString("logo");
        }
        return ret;
    }

    /**
     * Teachers and children are read from the nested "data" object, so a vehicle without "data"
     * yields null rather than an empty array.
     */
    public static JSONArray getVehicleTeachers(JSONObject vehicle) {
        JSONArray ret = null;
        if (vehicle != null) {
            JSONObject data = vehicle.optJSONObject("data");
            if (data != null) {
                ret = data.optJSONArray("teachers");
            }
        }
        return ret;
    }

    public static JSONArray getVehicleChildren(JSONObject vehicle) {
        JSONArray ret = null;
        if (vehicle != null) {
            JSONObject data = vehicle.optJSONObject("data");
            if (data != null) {
                ret = data.optJSONArray("children");
            }
        }
        return ret;
    }

    public static String getChildName(JSONObject babyInfo) {
        String ret = null;
        if (babyInfo != null) {
            ret = babyInfo.optString("name");
        }
        return ret;
    }

    public static String getChildSex(JSONObject babyInfo) {
        String ret = null;
        if (babyInfo != null) {
            ret = babyInfo.optString("sex");
        }
        return ret;
    }

    public static String getChildLogo(JSONObject babyInfo) {
        String ret = null;
        if (babyInfo != null) {
            ret = babyInfo.optString("logo");
        }
        return ret;
    }

    /**
     * The child's id is stored under the "baby" key, not "id".
     */
    public static int getChildId(JSONObject babyInfo) {
        int ret = 0;
        if (babyInfo != null) {
            ret = babyInfo.optInt("baby");
        }
        return ret;
    }

    /**
     * A non-empty nickname wins over the name: ("name", "nick") gives "nick", while ("name", "")
     * or ("name", null) gives "name".
     */
    public static String formatTeacherShowName(Context context, String teacherName, String teacherNickname) {
        String ret = teacherName;
        if (!TextUtils.isEmpty(teacherNickname)) {
            ret = teacherNickname;
        }
        return ret;
    }

    /**
     * Sends a GET to the group endpoint for this vehicle and returns the request reference from
     * Network. When the reply has no error, code 0 or 1080, and a "group" key, it is stored as a
     * running bus before the callback runs; the callback always receives the raw result, errors
     * included.
     */
    public static long queryBusVehicle(int communityId, int vehicleId, String ownGroup, final Network.OnJsonResult callback) {
        String serviceUrl = Network.getInstance().getDomainSSLService() + Protocol_Vehicle + Vehicle_Group;
        String url = serviceUrl.replace(Vehicle_Variable, String.valueOf(vehicleId));

        ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("vehicleid", vehicleId));
        // The groupid parameter is sent only when a group id is given.
        if (ownGroup != null) {
            params.add(new Pair<String, Object>("groupid", ownGroup));
        }

        return Network.getInstance().jsonCommunityAppGet(communityId, url, params, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long ref, String result, int iShowError) {
                if (iShowError == 0) {
                    JSONObject jobj = Network.parseJSONObject(result);
                    int code = jobj.optInt("code");
                    if (code == 0 || code == 1080) {
                        if (jobj.has("group")) {
                            SchoolBus.getInstance().startBusGroup(jobj);
                        }
                    }
                }

                if (callback != null) {
                    callback.onJsonResult(ref, result, iShowError);
                }
            }
        });
    }

    /**
     * Plain GET of one vehicle's info; the result goes to the callback without any change to local
     * state.
     */
    public static long queryBusInfo(int communityId, int vehicleId, final Network.OnJsonResult callback) {
        String serviceUrl = Network.getInstance().getDomainSSLService() + Protocol_Vehicle + Vehicle_Info;
        String url = serviceUrl.replace(Vehicle_Variable, String.valueOf(vehicleId));

        ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("vehicleid", vehicleId));

        return Network.getInstance().jsonCommunityAppGet(communityId, url, params, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long ref, String result, int iShowError) {
                if (callback != null) {
                    callback.onJsonResult(ref, result, iShowError);
                }
            }
        });
    }

    /**
     * Sends a PUT whose body holds only "name", "community" and "data" copied from vehicleInfo. A
     * field that vehicleInfo lacks gives null from opt, and JSONObject.put with null leaves that
     * key out of the body.
     */
    public static long modifyBusInfo(int communityId, int vehicleId, String token, JSONObject vehicleInfo, final Network.OnJsonResult callback) {
        String serviceUrl = Network.getInstance().getDomainSSLService() + Protocol_Vehicle + Vehicle_Info;
        String url = serviceUrl.replace(Vehicle_Variable, String.valueOf(vehicleId));

        ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("vehicleid", vehicleId));

        JSONObject entity = new JSONObject();
        try {
            entity.put("name", vehicleInfo.opt("name"));
            entity.put("community", vehicleInfo.opt("community"));
            entity.put("data", vehicleInfo.opt("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Network.getInstance().jsonCommunityAppPut(communityId, null, url, params, entity, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long ref, String result, int iShowError) {
                if (callback != null) {
                    callback.onJsonResult(ref, result, iShowError);
                }
            }
        });
    }

    /**
     * Unlike the vehicle helpers, the group helpers do not check for null, so callers must pass a
     * non-null group.
     */
    public static String getGroupId(JSONObject group) {
        return group.optString("groupid");
    }

    public static String getGroupName(JSONObject group) {
        return group.optString("name");
    }

    /**
     * SparseArray.get returns null for an id that is absent, so this is true only after
     * startBusGroup stored that vehicle and before stopBusGroup removed it.
     */
    public boolean isVehicleRunning(int vehicleId) {
        return mMapVehicleRunning.get(vehicleId) != null;
    }

    public JSONObject getRunningVehicle(int vehicleId) {
        return mMapVehicleRunning.get(vehicleId);
    }

    public JSONObject getRunningVehicleByGroup(String groupId) {
        return mMapGroupRunning.get(groupId);
    }

    /**
     * Both branches store jobj under the vehicle id and the group id and replace any earlier reply
     * there; the running check only chooses the log message.
     */
    protected void startBusGroup(JSONObject jobj) {
        JSONObject vehicle = jobj.optJSONObject("vehicle");
        int vehicleId = getVehicleId(vehicle);
        JSONObject group = jobj.optJSONObject("group");
        String groupId = getGroupId(group);
        if (isVehicleRunning(vehicleId)) {
            // same bus refresh
            Log.d("SchoolBus", "startBusGroup already running: " + groupId + ", vehicle = " + getVehicleName(vehicle));
            mMapVehicleRunning.put(vehicleId, jobj);
            mMapGroupRunning.put(groupId, jobj);
            return;
        }

        // new ownGroup
        Log.d("SchoolBus", "startBusGroup: " + groupId + ", vehicle = " + getVehicleName(vehicle));
        mMapVehicleRunning.put(vehicleId, jobj);
        mMapGroupRunning.put(groupId, jobj);
    }

    /**
     * Removes both map entries only when the vehicle is running. The group key removed is the
     * ownGroup argument, not the group id held in the stored reply.
     */
    protected void stopBusGroup(int vehicleId, String ownGroup) {
        JSONObject bus = mMapVehicleRunning.get(vehicleId);
        if (bus != null) {
            mMapVehicleRunning.remove(vehicleId);
            mMapGroupRunning.remove(ownGroup);
            JSONObject vehicle = bus.optJSONObject("vehicle");
            Log.d("SchoolBus", "stopBusGroup: " + ownGroup + ", vehicle = " + getVehicleName(vehicle));
        } else {
            Log.e("SchoolBus", "stopBusGroup: " + ownGroup);
        }
    }

    /**
     * Marks the group before starting location so that it is already in the broadcast set when the
     * listeners are registered, then persists the vehicle and group so
     * checkVehicleGroupRunningSetting can resume it, and starts the IM service.
     */
    public void startGroupBackgroundLocation(Context context, int vehicleId, String ownGroup) {
        mCurrentGroupIdArr.put(ownGroup, true);
        startLocationService(context);
        setVehicleGroupRunningSetting(vehicleId, ownGroup);
        IMService.startIMService();
    }

    /**
     * Each call lowers the location reference count by one, so it must pair with a single start.
     * It clears the single persisted running setting whatever other groups remain.
     */
    public void stopGroupBackgroundLocation(Context context, int vehicleId, String ownGroup) {
        mCurrentGroupIdArr.remove(ownGroup);
        stopLocationService(context);
        clearVehicleGroupRunningSetting();
        IMService.stopIMService();
    }

    public boolean isGroupBackgroundLocationListening(String ownGroup) {
        return mCurrentGroupIdArr.containsKey(ownGroup);
    }

    /**
     * Returns the first key in HashMap iteration order; when several groups are tracked, which one
     * comes back is not defined. Returns null when none are tracked.
     */
    public String getSelfRunningGroupId() {
        if (!mCurrentGroupIdArr.isEmpty()) {
            Set<String> keys = mCurrentGroupIdArr.keySet();
            Iterator<String> iter = keys.iterator();
            return iter.next();
        }
        return null;
    }

    public boolean isLocationServiceRunning() {
        return mLocationRef > 0;
    }

    /**
     * Reference-counted start. A negative count is reset to 0 first. Only the call that finds the
     * count at 0 resets the timestamps, builds the shared listener and seeds the location; later
     * calls only let checkLocationListener add a provider enabled since. Example: the first call
     * moves 0 to 1 with startCallCount 0 and does the full setup; the second moves 1 to 2 with
     * startCallCount 1.
     */
    public void startLocationService(final Context context) {
        if (mLocationRef < 0) {
            mLocationRef = 0;
        }
        long startCallCount = mLocationRef++;
        if (startCallCount == 0) {
            Log.d("SchoolBus", "startLocationService");
            mLocationTime = System.currentTimeMillis();
            mLocationTime2 = 0;
            mLocationGpsLastTime = 0;
            mLocationNetworkLastTime = 0;
            // This shared listener is never registered with LocationManager itself; the gps and
            // network listeners built in checkLocationListener record their arrival times and
            // forward to it.
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLocationTime2 = System.currentTimeMillis();
                    if (GroupList.getTestStatus()) {
                        // In test status the latitude moves 0.0001 degrees per second since start;
                        // for example, 30 s after start it is 0.0001 * 30000 / 1000 = 0.003
                        // degrees higher.
                        double diffLat = 0.0001 * (mLocationTime2 - mLocationTime) / 1000.0;
                        location.setLatitude(location.getLatitude() + diffLat);
                    }
                    IMUtility.traceLocation("onLocationChanged " + location.getProvider(), location);

                    // skip network fixes that arrive shortly after a gps fix
                    if ("network".equalsIgnoreCase(location.getProvider())) {
                        // mLocationNetworkLastTime was just set for this same fix, so the
                        // difference is from the last gps fix to now. With gps at 100 s and
                        // network at 120 s, 20 s < 30 s and the fix is dropped; at 135 s it is
                        // kept. Before any gps fix the time is 0 and every network fix is kept.
                        if (mLocationGpsLastTime != 0 && mLocationNetworkLastTime != 0 && mLocationNetworkLastTime - mLocationGpsLastTime < 30 * 1000) {
                            return;
                        }
                    }

                    // The fix is stored before broadcasting, so getCurrentLocation already returns
                    // it when groups and delegates are notified.
                    setLocation(location);

                    Log.d("SchoolBus", "broadcast current group array = " + mCurrentGroupIdArr.toString());
                    if (!mCurrentGroupIdArr.isEmpty()) {
                        // notify GroupList
                        final ChatMessage chat = new ChatMessage(Network.getInstance().getUserId(), IMUtility.formatLocation(location), "application/location");
                        for(String ownGroup : mCurrentGroupIdArr.keySet()) {
                            GroupList.sInstance.sendGroupLocation(ownGroup, chat);
                        }
                    }

                    // update UI
                    notifyLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.d("Location", "onStatusChanged " + provider + " " + status);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.d("Location", "onProviderEnabled " + provider);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.d("Location", "onProviderDisabled " + provider);
                }
            };

            // The best provider from these criteria is used only to seed the last known location;
            // updates are requested from the gps and network providers directly in
            // checkLocationListener.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            Criteria c = new Criteria();
            c.setAccuracy(Criteria.ACCURACY_FINE);
            c.setAltitudeRequired(true);
            c.setBearingRequired(true);
            c.setCostAllowed(true);
            c.setPowerRequirement(Criteria.POWER_HIGH);
            c.setSpeedRequired(true);
            String currentProvider = locationManager.getBestProvider(c, true);
            Log.d("Location", "getBestProvider = " + currentProvider);

            List<String> providers = locationManager.getAllProviders();
            Log.d("Location", "providers = " + (providers != null ? providers.toString() : ""));

            Log.d("Location", "currentProvider: " + currentProvider);

            // Without location permission nothing is registered, but the reference count has
            // already been raised.
            if (PermissionUtility.canAccessLocation(context)) {
                if (currentProvider != null) {
                    Location currentLocation = locationManager.getLastKnownLocation(currentProvider);
                    if (currentLocation != null) {
                        // A last known fix at exactly 0,0 latitude and longitude is replaced by
                        // the default location before being stored.
                        if (currentLocation.getLatitude() == 0 && currentLocation.getLongitude() == 0) {
                            currentLocation = getDefaultLocation();
                        }
                        setLocation(currentLocation);
                    }
                    IMUtility.traceLocation("getLastKnownLocation", currentLocation);
                }

                boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // If either provider is off, an Activity context opens the system location
                // settings, and the method returns without registering listeners. The count stays
                // raised, so a later start call goes to the second branch and registers through
                // checkLocationListener.
                if (!gps_enabled || !network_enabled) {
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivityForResult(myIntent, 0);
                    }
                    return;
                }

                checkLocationListener(context);
            }
        } else if (startCallCount > 0 && PermissionUtility.canAccessLocation(context)) {
            checkLocationListener(context);
        }
    }

    private LocationListener mLocationListener;
    private LocationListener mGpsListener;
    private LocationListener mNetworkListener;
    /**
     * Can be called repeatedly: each provider gets a listener only if it has none yet and the
     * provider is enabled. Updates are requested every 1000 ms with a 0 m minimum distance. The
     * forwarders check mLocationListener for null because stopLocationService clears it.
     */
    public void checkLocationListener(Context context) {
        Log.d("SchoolBus", "checkLocationListener");
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (mNetworkListener == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mNetworkListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLocationNetworkLastTime = System.currentTimeMillis();
                    if (mLocationListener != null) {
                        mLocationListener.onLocationChanged(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    if (mLocationListener != null) {
                        mLocationListener.onStatusChanged(provider, status, extras);
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    if (mLocationListener != null) {
                        mLocationListener.onProviderEnabled(provider);
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                    if (mLocationListener != null) {
                        mLocationListener.onProviderDisabled(provider);
                    }
                }
            };

            Log.d("SchoolBus", "checkLocationListener request network provider");
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mNetworkListener);
        }

        if (mGpsListener == null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mGpsListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLocationGpsLastTime = System.currentTimeMillis();
                    if (mLocationListener != null) {
                        mLocationListener.onLocationChanged(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    if (mLocationListener != null) {
                        mLocationListener.onStatusChanged(provider, status, extras);
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    if (mLocationListener != null) {
                        mLocationListener.onProviderEnabled(provider);
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                    if (mLocationListener != null) {
                        mLocationListener.onProviderDisabled(provider);
                    }
                }
            };

            Log.d("SchoolBus", "checkLocationListener request gps provider");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mGpsListener);
        }
    }

    /**
     * Tears down only when the count reaches exactly zero. Example: after two starts the count is
     * 2; the first stop leaves 1 and keeps the listeners, the second removes them. Nulling the
     * listeners lets the next start register new ones.
     */
    public void stopLocationService(Context context) {
        --mLocationRef;
        if (mLocationRef == 0) {
            Log.d("SchoolBus", "stopLocationService");
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (mNetworkListener != null) {
                locationManager.removeUpdates(mNetworkListener);
            }
            if (mGpsListener != null) {
                locationManager.removeUpdates(mGpsListener);
            }
            mNetworkListener = null;
            mGpsListener = null;
            mLocationListener = null;
        }
    }

    /**
     * Ignores the count: removes both provider listeners and sets the count to 0. It uses the
     * application context because no context is passed in, and onLogout calls it.
     */
    private void forceStopLocationListener() {
        // for logout;
        if (mLocationRef != 0) {
            Log.d("SchoolBus", "forceStopLocationListener");
            Context context = BaseApplication.sharedApplication();
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (mNetworkListener != null) {
                locationManager.removeUpdates(mNetworkListener);
            }
            if (mGpsListener != null) {
                locationManager.removeUpdates(mGpsListener);
            }
            mNetworkListener = null;
            mGpsListener = null;
            mLocationListener = null;
            mLocationRef = 0;
        }
    }

    /**
     * The first fix is copied into a new Location, and later fixes are copied into that same
     * object with set, so getCurrentLocation keeps returning one object and never the provider's
     * instance.
     */
    private void setLocation(Location location) {
        if (mCurrentLocation == null) {
            Log.d("Location", "SchoolBus - setLocation first at : " + location.getTime());
            mCurrentLocation = new Location(location);
        } else {
            Log.d("Location", "SchoolBus - setLocation between last: " + (location.getTime() - mCurrentLocation.getTime()));
            mCurrentLocation.set(location);
        }
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Built once on first use and then shared by every caller; setLocation copies it, so the
     * stored current location is a separate object.
     */
    public static Location getDefaultLocation() {
        if (sDefaultLocation == null) {
            sDefaultLocation = new Location("");
            sDefaultLocation.setLatitude(25.106019973754883);
            sDefaultLocation.setLongitude(121.52139282226562);
        }
        return sDefaultLocation;
    }

    /**
     * ArrayList allows duplicates, so a delegate added twice is notified twice; delDelegate
     * removes only one occurrence.
     */
    public void addDelegate(ISchoolBusDelegate delegate) {
        mDelegates.add(delegate);
    }
    public void delDelegate(ISchoolBusDelegate delegate) {
        mDelegates.remove(delegate);
    }

    /**
     * Iterates over a copy so a delegate can add or remove delegates during its callback without a
     * ConcurrentModificationException; only ILocationDelegate instances are called.
     */
    public void notifyLocation(Location location) {
        ArrayList<ISchoolBusDelegate> temp = new ArrayList<>(mDelegates);
        Iterator<ISchoolBusDelegate> i = temp.iterator();
        while (i.hasNext()) {
            ISchoolBusDelegate delegate = i.next();
            if (delegate instanceof ILocationDelegate) {
                ((ILocationDelegate)delegate).onLocationChanged(location);
            }
        }
    }

    /**
     * Same copy-then-dispatch pattern; only IVehicleDelegate instances receive the event.
     */
    protected void notifyVehicleOpen(JSONObject vehicle) {
        ArrayList<ISchoolBusDelegate> temp = new ArrayList<>(mDelegates);
        Iterator<ISchoolBusDelegate> i = temp.iterator();
        while (i.hasNext()) {
            ISchoolBusDelegate delegate = i.next();
            if (delegate instanceof IVehicleDelegate) {
                ((IVehicleDelegate)delegate).onVehicleOpen(vehicle);
            }
        }
    }

    protected void notifyVehicleClose(JSONObject vehicle) {
        ArrayList<ISchoolBusDelegate> temp = new ArrayList<>(mDelegates);
        Iterator<ISchoolBusDelegate> i = temp.iterator();
        while (i.hasNext()) {
            ISchoolBusDelegate delegate = i.next();
            if (delegate instanceof IVehicleDelegate) {
                ((IVehicleDelegate)delegate).onVehicleClose(vehicle);
            }
        }
    }

    protected void notifyVehicleRemove(JSONObject vehicle) {
        ArrayList<ISchoolBusDelegate> temp = new ArrayList<>(mDelegates);
        Iterator<ISchoolBusDelegate> i = temp.iterator();
        while (i.hasNext()) {
            ISchoolBusDelegate delegate = i.next();
            if (delegate instanceof IVehicleDelegate) {
                ((IVehicleDelegate)delegate).onVehicleRemove(vehicle);
            }
        }
    }

    /**
     * Both values go under one setting key, so a second group started later overwrites the first.
     */
    public void setVehicleGroupRunningSetting(int vehicleId, String groupId) {
        Setting.sInstance.setSettingByKeyJSONObject("ALL_VEHICLE_GROUP_RUNNING", "VEHICLE_ID", vehicleId);
        Setting.sInstance.setSettingByKeyJSONObject("ALL_VEHICLE_GROUP_RUNNING", "GROUP_ID", groupId);
    }

    public void clearVehicleGroupRunningSetting() {
        Setting.sInstance.deleteSettingWithKey("ALL_VEHICLE_GROUP_RUNNING");
    }

    /**
     * Resumes background location for the persisted vehicle and group only if the server reply has
     * no error, code 0 or 1080, contains a "group", names the current user as keeperid, and the
     * group is not already being listened to. queryBusVehicle also stores the reply as a running
     * bus. In every other case the stored setting is left as it is.
     */
    public void checkVehicleGroupRunningSetting() {
        final int vehicleId = Setting.sInstance.getIntSettingByKeyJSONObject("ALL_VEHICLE_GROUP_RUNNING", "VEHICLE_ID", 0);
        final String ownGroup = Setting.sInstance.getStringSettingByKeyJSONObject("ALL_VEHICLE_GROUP_RUNNING", "GROUP_ID", null);
        if (vehicleId != 0 && ownGroup != null) {
            queryBusVehicle(BabyList.getInstance().getCommunityId(), vehicleId, ownGroup, new Network.OnJsonResult() {
                @Override
                public void onJsonResult(long ref, String result, int iShowError) {
                    if (iShowError == 0) {
                        JSONObject jobj = Network.parseJSONObject(result);
                        int code = jobj.optInt("code");
                        if (code == 0 || code == 1080) {
                            // true if a vehicle ownGroup started.
                            if (jobj.has("group") && jobj.optInt("keeperid") == Network.getInstance().getUserId()  && !isGroupBackgroundLocationListening(ownGroup)) {
                                startGroupBackgroundLocation(BaseApplication.sharedApplication().getApplicationContext(), vehicleId, ownGroup);
                            }
                        }
                    }
                }
            });
        }
    }

    public void onLogin() {

    }

    /**
     * Listeners are removed before the group set and maps are cleared; delegates are dropped too,
     * so observers must add themselves again after the next login.
     */
    public void onLogout() {
        forceStopLocationListener();
        clearVehicleGroupRunningSetting();
        mDelegates.clear();
        mCurrentGroupIdArr.clear();
        mMapVehicleRunning.clear();
        mMapGroupRunning.clear();
    }

    /**
     * GroupDelegate receives group events only after this call.
     */
    public void registerGroupDelegate() {
        GroupList.sInstance.addDelegate(_groupDelegate);
    }

    public void unregisterGroupDelegate() {
        GroupList.sInstance.delDelegate(_groupDelegate);
    }

    /**
     * Reacts only to group close, self-kick and vehicle open or close; the member callbacks do
     * nothing.
     */
    private final class GroupDelegate implements GroupList.IGroupCloseDelegate,
            GroupList.IGroupMemberDelegate, GroupList.IGroupVehicleDelegate {
        @Override
        public void onGroupAddMember(String ownGroup, JSONArray members) {
        }

        @Override
        public void onGroupJoinSelf(String ownGroup, JSONArray members) {
        }

        @Override
        public void onGroupRemoveMember(String ownGroup, JSONArray members) {
        }

        @Override
        public void onGroupClose(String ownGroup) {
            checkRemoveGroup(ownGroup);
        }

        @Override
        public void onGroupKickSelf(String ownGroup) {
            checkRemoveGroup(ownGroup);
        }

        /**
         * First stops the running bus recorded for the group, if any. Then it sends a remove event
         * for each list entry whose "group" id matches, without changing mVehicleList itself.
         */
        private void checkRemoveGroup(String ownGroup) {
            // stop tracking the running bus of this group
            JSONObject bus = mMapGroupRunning.get(ownGroup);
            if (bus != null) {
                JSONObject vehicle = bus.optJSONObject("vehicle");
                int vehicleId = getVehicleId(vehicle);
                stopBusGroup(vehicleId, ownGroup);
            }

            // if any group closed, update school bus list
            if (mVehicleList != null && mVehicleList.length() > 0) {
                for (int i = 0; i < mVehicleList.length(); ++i) {
                    JSONObject busObj = mVehicleList.optJSONObject(i);
                    JSONObject groupObj = busObj.optJSONObject("group");
                    if (groupObj != null) {
                        String groupid = groupObj.optString("groupid");
                        if (ownGroup.equals(groupid)) {
                            JSONObject vehicleObj = busObj.optJSONObject("vehicle");
                            notifyVehicleRemove(vehicleObj);
                        }
                    }
                }
            }
        }

        @Override
        public void onGroupVehicleOpen(String ownGroup, JSONObject bus) {
            startBusGroup(bus);
            notifyVehicleOpen(bus);
        }

        @Override
        public void onGroupVehicleClose(String ownGroup, JSONObject bus) {
            JSONObject vehicle = bus.optJSONObject("vehicle");
            int vehicleId = SchoolBus.getVehicleId(vehicle);
            stopBusGroup(vehicleId, ownGroup);
            notifyVehicleClose(bus);
        }
    }
}
