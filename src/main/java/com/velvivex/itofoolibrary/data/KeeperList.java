/*
 * Caches the keepers of the current community and their permissions, filled by asynchronous server
 * queries. queryKeeper and queryToddlerList post the same command, one with a userid body and one
 * with a communityid body. QueryKeeperResult stores each returned keeper in the id and account
 * maps and starts a logo download when none is cached. For the community query it also records the
 * manager, rebuilds the ordered toddler id list and tells the delegates. Permissions are loaded
 * from the local database by checkLoadDb, or fetched by queryPermission, whose result is cached
 * and written back. onLogout clears all of this state.
 */
package com.velvivex.itofoolibrary.data;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataKeeperPermission;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeeperList {

    /**
     * Result handlers are static and write their data through this instance.
     */
    protected static KeeperList sInstance = new KeeperList();

    /**
     * Keyed by userId; entries are replaced on each re-query and removed only by onLogout.
     */
    public final SparseArray<Keeper> _allKeepers = new SparseArray<Keeper>();

    /**
     * Keyed by userName; a keeper parsed without one goes under the null key, so such keepers
     * overwrite each other.
     */
    public final HashMap<String, Keeper> _mapAccounts = new HashMap<String, Keeper>();

    /**
     * Ids in display order: the current user first if present, then the rest in server order, with
     * the manager put first among them when absent from the keepers list.
     */
    private final ArrayList<Integer> _toddlerList = new ArrayList<Integer>();

    /**
     * Static; set only by a successful community query and cleared on logout.
     */
    public static Keeper unitManager = null;

    private ArrayList<ToddlerCareListDelegate> mDelegates =
            new ArrayList<KeeperList.ToddlerCareListDelegate>();

    public static KeeperList getInstance() {
        return sInstance;
    }

    public Keeper getKeeperById(int i) {
        return _allKeepers.get(i);
    }

    public Keeper getKeeperByAccount(String account) {
        return _mapAccounts.get(account);
    }

    /**
     * Uses a non-community handler, so keepers are cached but the toddler list and delegates stay
     * untouched and errors go unreported.
     */
    public static void queryKeeper(int id) {
        final JSONObject jsonObject = getQueryKeeperRequest(id);
        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYKEEPER.getCommand(),
                "auth/service", jsonObject, BabyList.getInstance().getCommunityId(),
                new QueryKeeperResult(false));
    }

    private static JSONObject getQueryKeeperRequest(int id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public int getToddlerCount() {
        return _toddlerList.size();
    }

    /**
     * Returns null, not an empty array, when no ids are held.
     */
    public int[] getToddlers() {
        if (_toddlerList.isEmpty()) {
            return null;
        } else {
            int[] allToddlerIds = new int[_toddlerList.size()];
            for (int i = 0; i < _toddlerList.size(); ++i) {
                allToddlerIds[i] = _toddlerList.get(i).intValue();
            }
            return allToddlerIds;
        }
    }
    
    /**
     * An out-of-range index returns null instead of throwing.
     */
    public Keeper getToddlerByIndex(int index) {
        if (index >= 0 && index < _toddlerList.size()) {
            int toddlerId = _toddlerList.get(index).intValue();
            return _allKeepers.get(toddlerId);
        } else {
            return null;
        }
    }

    /**
     * communityId is only in the request body; the routing id passed to postCommunityTask comes
     * from BabyList, so the two may differ.
     */
    public static void queryToddlerList(int communityId) {
        final JSONObject reqObj = getQueryToddlerListRequest(communityId);
        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYKEEPER.getCommand(),
                "auth/service", reqObj, BabyList.getInstance().getCommunityId(),
                new QueryKeeperResult(true));
    }

    private static JSONObject getQueryToddlerListRequest(int communityId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("communityid", communityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns an empty list for a null or empty array; a malformed element is logged and skipped
     * on its own.
     */
    private static ArrayList<Keeper> parseKeeperArray(JSONArray jsonArray) {
        final ArrayList<Keeper> datas = new ArrayList<Keeper>();
        if (null == jsonArray || 0 == jsonArray.length()) {
            return datas;
        }

        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    datas.add(Keeper.parse(jsonObject));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return datas;
    }

    /**
     * Only when the logo is set and the disk cache has no file for its URL does this start a load,
     * with a listener that ignores every outcome.
     */
    private static void checkLoadKeeperLogo(final Keeper keeper) {
        if (!TextUtils.isEmpty(keeper.logo)) {
            final String photoUrl = BabyUtility.formatPhotoUrl(keeper.logo);
            final ImageLoader imageLoader =
                    ImageUtility.getAppStorageImageLoader(BaseApplication.sharedApplication());
            final DiskCache diskCache = imageLoader.getDiskCache();
            final File destDir = diskCache.get(photoUrl);
            if (destDir == null) {
                imageLoader.loadImage(photoUrl, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            }
        }
    }

    /**
     * Example: keepers [7, 3, 5, 9] with current user 5 gives [5, 7, 3, 9]; a duplicated id is
     * listed twice.
     */
    private void updateToddlerList(ArrayList<Keeper> keepers) {
        _toddlerList.clear();
        int myId = Network.getInstance().getUserId();
        boolean addMeFirst = false;
        for (Keeper item : keepers) {
            if (item.userId == myId) {
                addMeFirst = true;
            } else {
                _toddlerList.add(item.userId);
            }
        }
        if (addMeFirst) {
            _toddlerList.add(0, myId);
        }
    }

    private static class QueryKeeperResult implements Network.OnOpResult {

        final boolean mQueryCommunity;

        public QueryKeeperResult(boolean queryCommunity) {
            mQueryCommunity = queryCommunity;
        }

        @Override
        public void onOpResult(long reqId, String msg, JSONObject jsonObject, int flag) {
            // Only the community query reports failure to delegates; a single keeper query fails
            // silently.
            if (flag != 0) {
                if (mQueryCommunity) {
                    sInstance.notifyDelegate(flag);
                }
                return;
            }
            final ArrayList<Keeper> newKeepers =
                    parseKeeperArray(Network.parseJSONArrayValue(jsonObject, "keepers"));
            // newKeepers is never null, since parseKeeperArray always returns a list; a later
            // duplicate id overwrites the earlier one.
            if (newKeepers != null && !newKeepers.isEmpty()) {
                for (final Keeper i : newKeepers) {
                    sInstance._allKeepers.put(i.userId, i);
                    sInstance._mapAccounts.put(i.userName, i);
                    checkLoadKeeperLogo(i);
                }
            }

            if (mQueryCommunity) {
                // The manager is parsed separately and replaces any map entry the keepers list
                // made for the same id.
                JSONObject validObject = Network.parseJSONObjectValue(jsonObject, "manager");
                if (validObject != null) {
                    Keeper validKeeper = Keeper.parse(validObject);
                    sInstance._allKeepers.put(validKeeper.userId, validKeeper);
                    sInstance._mapAccounts.put(validKeeper.userName, validKeeper);

                    unitManager = validKeeper;// update manager
                    checkLoadKeeperLogo(validKeeper);

                    boolean existed = false;
                    // Matched by userId, so a manager already listed keeps its server position.
                    for (Keeper keeper : newKeepers) {// keeper is manager
                        if (keeper.userId == validKeeper.userId) {
                            existed = true;
                            break;
                        }
                    }
                    if (!existed) {// put the manager first if not already listed
                        newKeepers.add(0, validKeeper);
                    }
                }
                // Rebuilt and reported even when no manager came back; success reaches delegates
                // as flag 0 through onEndWithError.
                sInstance.updateToddlerList(newKeepers);
                sInstance.notifyDelegate(0);
            }
        }
    }

    // ------- Toddler list changed
    public static interface ToddlerCareListDelegate {
        /**
         * Called with 0 on success as well as with a nonzero failure flag.
         */
        public void onEndWithError(int flag);
    }

    public void addDelegate(ToddlerCareListDelegate watcher) {
        mDelegates.add(watcher);
    }

    public void delDelegate(ToddlerCareListDelegate watcher) {
        mDelegates.remove(watcher);
    }

    /**
     * Iterating a clone lets a delegate add or remove itself during the callback without a
     * ConcurrentModificationException.
     */
    private void notifyDelegate(int flag) {
        for (ToddlerCareListDelegate watcher : ((ArrayList<ToddlerCareListDelegate>) mDelegates
                .clone())) {
            watcher.onEndWithError(flag);
        }
    }

    /**
     * Delegates are dropped too, so screens must register again after the next login.
     */
    public void onLogout() {
        _allKeepers.clear();
        _mapAccounts.clear();
        unitManager = null;
        _allPermissions.clear();
        _toddlerList.clear();
        mDelegates.clear();
    }

    /**
     * The map is cleared first; an SQLException is only logged and leaves whatever was loaded
     * before it.
     */
    public void checkLoadDb() {
        _allPermissions.clear();
        CoreDataKeeperPermission.InnerDaoImpl dbDaoImpl = CoreDataKeeperPermission.newDaoImpl();
        try {
            dbDaoImpl.queryForAll();
            for (CoreDataKeeperPermission dbData : dbDaoImpl) {
                KeeperPermission permission = new KeeperPermission(dbData);
                _allPermissions.put(permission.userId, permission);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each nullable permission array is encoded to a string or stored as null. A failed write is
     * only logged, so the in-memory copy stays.
     */
    private static void addToDb(KeeperPermission item) {
        CoreDataKeeperPermission.InnerDaoImpl dbDaoImpl = CoreDataKeeperPermission.newDaoImpl();
        CoreDataKeeperPermission coreDataItem = new CoreDataKeeperPermission();
        coreDataItem._babyId = item.userId;
        if (item.forbidden != null) {
            coreDataItem._forbidden = Network.encodeJSONArray(item.forbidden);
        } else {
            coreDataItem._forbidden = null;
        }

        if (item.communityInvalid != null) {
            coreDataItem._communityInvalid = Network.encodeJSONArray(item.communityInvalid);
        } else {
            coreDataItem._communityInvalid = null;
        }

        if (item.permit != null) {
            coreDataItem._permit = Network.encodeJSONArray(item.permit);
        } else {
            coreDataItem._permit = null;
        }

        try {
            dbDaoImpl.createOrUpdate(coreDataItem);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyed by userId; filled from the database or by a successful permission query.
     */
    public final SparseArray<KeeperPermission> _allPermissions =
            new SparseArray<KeeperPermission>();

    public KeeperPermission getPermissionById(int i) {
        return _allPermissions.get(i);
    }

    public static void queryPermission(int id) {
        queryPermission(id, null);
    }

    /**
     * listener may be null; when given, it is called after the cache update for every result flag.
     */
    public static void queryPermission(final int id, Network.OnOpResult listener) {
        final JSONObject jsonObject = getQueryKeeperPermissionRequest(id);
        Network.getInstance().postCommunityTask(
                ItofooProtocol.RequestCommand.QUERYKEEPERPERMISSION.getCommand(),
                "auth/service", jsonObject, BabyList.getInstance().getCommunityId(),
                new QueryKeeperPermissionResult(listener));
    }

    private static JSONObject getQueryKeeperPermissionRequest(int id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private static class QueryKeeperPermissionResult implements Network.OnOpResult {

        Network.OnOpResult callBack;

        public QueryKeeperPermissionResult(Network.OnOpResult callback) {
            callBack = callback;
        }

        @Override
        public void onOpResult(long reqId, String msg, JSONObject jsonObject, int flag) {
            // On failure the cache and database are left unchanged, but the callback still gets
            // the original flag.
            if (flag == 0) {
                KeeperPermission permission = new KeeperPermission(jsonObject);
                sInstance._allPermissions.put(permission.userId, permission);
                addToDb(permission);
            }

            if (callBack != null) {
                callBack.onOpResult(reqId, msg, jsonObject, flag);
            }
        }

    }
}
