/*
 * Keeps each baby's growth measurements in memory, mirrors them in a local ORMLite table, and
 * syncs them with the server through Network.postDataTask. getBabyGrowthHistory lazily builds and
 * caches one BabyGrowthHistory per baby id, loading its rows from the database and starting an
 * upload if any are pending. Adds and edits write memory and database first, then refresh the
 * baby's latest measurements in BabyList, notify delegates and queue an upload. Server responses
 * rewrite growth ids and replace database rows. Uploads run one at a time per baby, retried on the
 * main looper after 100 ms on success or 60 s on failure. onLogout drops the cache, pending
 * retries and delegates.
 */
package com.velvivex.itofoolibrary.data;

import android.os.Handler;
import android.util.SparseArray;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataGrowthHistory;
import com.velvivex.itofoolibrary.util.CalendarUtility;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowthHistory {

    /**
     * Singleton that owns the delegate list; the static paths reach delegates through it.
     */
    public static final GrowthHistory sInstance = new GrowthHistory();

    /**
     * Per-baby cache filled lazily by getBabyGrowthHistory and emptied by onLogout, so the next
     * lookup reloads from the database.
     */
    private static final SparseArray<BabyGrowthHistory> mAllGrowthHistory = new SparseArray<BabyGrowthHistory>();

    /**
     * Listeners told after any change to a baby's records; addDelegate keeps each one in the list
     * at most once.
     */
    private final ArrayList<IGrowthHistoryDelegate> mDelegates = new ArrayList<IGrowthHistoryDelegate>();

    //region Public Static
    public interface IGrowthHistoryDelegate {
        void onGrowthDataChanged(int babyId);
    }

    /**
     * The new history loads its database rows, and may start an upload, before it is put in the
     * cache; later calls return the same instance.
     */
    public static BabyGrowthHistory getBabyGrowthHistory(int babyId) {
        BabyGrowthHistory historys = mAllGrowthHistory.get(babyId);

        if (historys != null)
            return historys;

        historys = new BabyGrowthHistory(babyId);
        historys.loadData();
        mAllGrowthHistory.put(babyId, historys);

        return historys;
    }

    /**
     * Cancels each history's scheduled retry and clears its list before the cache is emptied, so
     * no retry keeps running for a dropped history.
     */
    public void onLogout() {
        for (int i = 0; i < mAllGrowthHistory.size(); i++) {
            BabyGrowthHistory history = mAllGrowthHistory.valueAt(i);
            history.onLogout();
        }
        mAllGrowthHistory.clear();
        mDelegates.clear();
    }

    /**
     * Skips the request while a query for this baby is still outstanding; QueryGrowthDataResult
     * clears the flag when the response arrives.
     */
    public static void updateGrowthHistory(int babyId) {
        BabyGrowthHistory historys = getBabyGrowthHistory(babyId);
        if (historys.isUpdating()) {
            return;
        }
        historys.update();
    }

    /**
     * Sends the query without setting the updating flag; update() sets it first, and the response
     * is merged by QueryGrowthDataResult.
     */
    public static void queryGrowthData(int babyId) {
        JSONObject requestPara = getQueryGrowthDataRequest(babyId);
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYGROWTHDATA.getCommand(), "kidsrun/service",
                requestPara, new QueryGrowthDataResult(babyId));
    }

    public static JSONObject getQueryGrowthDataRequest(int babyId) {
        JSONObject requestPara = Network.createJSONObject("babyid", babyId);
        return requestPara;
    }

    /**
     * Returns an empty list for a null or empty array. Entries that cannot be read as objects are
     * skipped, and missing numeric fields default to 0.
     */
    private static ArrayList<CoreDataGrowthHistory> parseGrowthHistory(int babyId, JSONArray data) {
        ArrayList<CoreDataGrowthHistory> torrent = new ArrayList<CoreDataGrowthHistory>();
        if (data == null || data.length() == 0) {
            return torrent;
        }

        for (int i = 0; i < data.length(); i++) {
            JSONObject growthObj = null;
            try {
                growthObj = data.getJSONObject(i);
                if (growthObj == null) {
                    continue;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            CoreDataGrowthHistory growth = new CoreDataGrowthHistory();
            growth._babyId = babyId;
            growth._growthId = Network.parseIntValue(growthObj, "growthid", 0);
            growth._tall = Network.parseDoubleValue(growthObj, "tall", 0.0);
            growth._weight = Network.parseDoubleValue(growthObj, "weight", 0.0);
            growth._headPerimeter = Network.parseDoubleValue(growthObj, "headperimeter", 0.0);
            growth._isguardian = Network.parseIntValue(growthObj, "isguardian", 0);
            growth._userid = Network.parseIntValue(growthObj, "userid", 0);
            // When growthdate cannot be parsed, _date keeps whatever value the new record was
            // created with.
            GregorianCalendar date = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(growthObj, "growthdate"));
            if (date != null) {
                growth._date = date.getTime();
            }

            torrent.add(growth);
        }
        return torrent;
    }

    /**
     * Wraps the date as whole seconds since the epoch under "utc", e.g. 1500000000123 ms gives
     * 1500000000. Returns null if the put fails, and a null date throws NullPointerException.
     */
    public static JSONObject createJSONObject(Date date) {
        JSONObject activity = new JSONObject();
        try {
            activity.put("utc", date.getTime() / 1000);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return activity;
    }

    /**
     * growthid is sent only when positive, so a record with id 0 or below goes up without one.
     * Measurements are sent only when above zero, e.g. tall 75.5 with weight 0 gives tall but no
     * weight key.
     */
    public static JSONObject getAddGrowthDataRequest(CoreDataGrowthHistory data) {
        JSONObject application = new JSONObject();
        try {
            application.put("babyid", data._babyId);
            if (data._growthId > 0) {
                application.put("growthid", data._growthId);
            }
            if (data._tall > 0) {
                application.put("tall", data._tall);
            }
            if (data._headPerimeter > 0) {
                application.put("headperimeter", data._headPerimeter);
            }
            if (data._weight > 0) {
                application.put("weight", data._weight);
            }
            application.put("growthdate", createJSONObject(data._date));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return application;
    }

    /**
     * Local-first add: the record is stored and sorted before notifyResetBabyInformation, which
     * needs ascending order. submitGrowth then sends the first record with a negative id or state
     * 1, so data is uploaded only if it carries one of these.
     */
    public void addGrowthData(CoreDataGrowthHistory data) {
        BabyGrowthHistory growthHistory = getBabyGrowthHistory(data._babyId);
        growthHistory.add(data);
        growthHistory.sort();
        saveDb(data);
        notifyResetBabyInformation(growthHistory);
        notifyDelegate(data._babyId);
        growthHistory.submitGrowth();
    }

    /**
     * Only the database row keyed by the record's current id is replaced. The in-memory list is
     * neither changed nor re-sorted here, so the edit shows in memory only if data is the instance
     * held in _arrGrowth.
     */
    public void editGrowthData(CoreDataGrowthHistory data) {
        BabyGrowthHistory growthHistory = getBabyGrowthHistory(data._babyId);
        updateDb(data._babyId, data._growthId, data);
        notifyResetBabyInformation(growthHistory);
        notifyDelegate(data._babyId);
        growthHistory.submitGrowth();
    }

    /**
     * Sends the record directly instead of through the pending-upload queue. A null record returns
     * at once without calling the callback. The callback is forwarded on success and failure
     * alike.
     */
    public void saveGrowthData(CoreDataGrowthHistory data, final Network.OnOpResult callback) {
        if (data == null) {
            return;
        }
        JSONObject requestPara = getAddGrowthDataRequest(data);
        final CoreDataGrowthHistory growth = data;
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.ADDGROWTHDATA.getCommand(), "kidsrun/service",
                requestPara, new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long uniqueId, String command, JSONObject result, int ret) {
                        BabyGrowthHistory growthHistory = getBabyGrowthHistory(growth._babyId);
                        if (ret == 0) {
                            int babybuddyId = growth._babyId;
                            int backupGrowthId = growth._growthId;
                            // The server's id replaces the local one; a missing growthid becomes
                            // 0. State 0 takes the record out of the pending set once its id is
                            // not negative.
                            growth._growthId = Network.parseIntValue(result, "growthid", 0);
                            growth._state = 0;
                            // A negative previous id adds the record as a new list entry and row.
                            // Otherwise the old row and list entry, found by the previous id, are
                            // replaced with the server's version.
                            if (backupGrowthId < 0) {
                                growthHistory.add(growth);
                                growthHistory.sort();
                                saveDb(growth);
                            } else {
                                updateDb(babybuddyId, backupGrowthId, growth);
                                growthHistory.updateGrowth(babybuddyId, backupGrowthId, growth);
                            }
                            notifyResetBabyInformation(growthHistory);
                            notifyDelegate(growth._babyId);
                        }
                        if (callback != null) {
                            callback.onOpResult(uniqueId, command, result, ret);
                        }
                    }
                });
    }

    /**
     * A negative id has no server counterpart, so the record is removed from memory and database
     * at once and 0 is returned with no request. Otherwise the request id from postDataTask is
     * returned, and local removal waits for a successful DelGrowthDataResult.
     */
    public static long deleteGrowthData(CoreDataGrowthHistory activity, Network.OnOpResult result) {
        if (activity._growthId < 0) {
            BabyGrowthHistory historys = getBabyGrowthHistory(activity._babyId);
            historys._arrGrowth.remove(activity);
            deleteDb(activity._babyId, activity._growthId);
            notifyResetBabyInformation(historys);
            sInstance.notifyDelegate(activity._babyId);
            return 0;
        }

        JSONObject request = getDelGrowthDataRequest(activity._babyId, activity._growthId);
        return Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.DELGROWTHDATA.getCommand(),
                "kidsrun/service", request, new DelGrowthDataResult(activity, result));
    }

    /**
     * Puts the single id in an array, e.g. baby 7 and id 42 give {"babyid":7,"growthids":[42]}.
     */
    private static JSONObject getDelGrowthDataRequest(int babyId, int growthId) {
        JSONObject requestPara = new JSONObject();
        try {
            requestPara.put("babyid", babyId);
            JSONArray growthIds = new JSONArray();
            growthIds.put(growthId);
            requestPara.put("growthids", growthIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestPara;
    }

    /**
     * Adapts the OnOpResult response to OnHttpResult, dropping the command argument; type is
     * passed through unchanged.
     */
    public static long exportGrowthData(int babyId, int type, final Network.OnHttpResult callback) {
        JSONObject request = getExportGrowthDataRequest(babyId, type);
        return Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.EXPORTGROWTHDATA.getCommand(),
                "kidsrun/service", request, new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long uniqueId, String command, JSONObject result, int ret) {
                        if (callback != null) {
                            callback.onHttpResult(uniqueId, result, ret);
                        }
                    }
                });
    }

    private static JSONObject getExportGrowthDataRequest(int babyId, int type) {
        JSONObject requestPara = new JSONObject();
        try {
            requestPara.put("babyid", babyId);
            requestPara.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestPara;
    }

    /**
     * Returns every row for the baby, or null when no DAO is available or the query fails;
     * loadData treats null like an empty result.
     */
    private static List<CoreDataGrowthHistory> loadDb(final int babyId) {
        CoreDataGrowthHistory.DaoImpl coreDao = CoreDataGrowthHistory.newDaoImpl();
        if (coreDao == null)
            return null;

        try {
            QueryBuilder<CoreDataGrowthHistory, Void> queryBuilder = coreDao.queryBuilder();
            queryBuilder.where().eq("babyId", babyId);
            List<CoreDataGrowthHistory> arrPrepared = queryBuilder.query();
            return arrPrepared;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Insert only; a failure is logged and ignored, so memory can hold a record the table lacks.
     */
    private static void saveDb(final CoreDataGrowthHistory activity) {
        CoreDataGrowthHistory.DaoImpl coreDao = CoreDataGrowthHistory.newDaoImpl();
        if (coreDao == null)
            return;

        try {
            coreDao.create(activity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete-then-insert keyed on the old id, because an upload can change the id, e.g. -3 becomes
     * 1201. Running both steps inside callBatchTasks applies them together.
     */
    private static void updateDb(final int babyId, final int oldGrowthId, final CoreDataGrowthHistory growth) {
        final CoreDataGrowthHistory.DaoImpl coreDao = CoreDataGrowthHistory.newDaoImpl();
        if (coreDao == null)
            return;

        try {
            coreDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DeleteBuilder<CoreDataGrowthHistory, Void> deleteBuilder = coreDao.deleteBuilder();
                    Where<CoreDataGrowthHistory, Void> where = deleteBuilder.where();
                    where.eq("babyId", babyId).and().eq("growthId", oldGrowthId);
                    deleteBuilder.delete();
                    coreDao.create(growth);
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only rows matching both the baby and the growth id.
     */
    private static void deleteDb(int babyId, int growthId) {
        CoreDataGrowthHistory.DaoImpl coreDao = CoreDataGrowthHistory.newDaoImpl();
        if (coreDao == null)
            return;

        try {
            DeleteBuilder<CoreDataGrowthHistory, Void> deleteBuilder = coreDao.deleteBuilder();
            Where<CoreDataGrowthHistory, Void> where = deleteBuilder.where();
            where.eq("babyId", babyId).and().eq("growthId", growthId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the baby's whole row set with the given list.
     */
    private static void saveAllToDb(final int babyId, final ArrayList<CoreDataGrowthHistory> arrGrowth) {
        final CoreDataGrowthHistory.DaoImpl coreDao = CoreDataGrowthHistory.newDaoImpl();
        if (coreDao == null)
            return;

        try {
            coreDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    {
                        // Runs inside callBatchTasks, so the delete and the inserts are applied as
                        // one batch.
                        DeleteBuilder<CoreDataGrowthHistory, Void> deleteBuilder = coreDao.deleteBuilder();
                        deleteBuilder.where().eq("babyId", babyId);
                        deleteBuilder.delete();
                        for (int i = 0; i < arrGrowth.size(); i++) {
                            CoreDataGrowthHistory data = arrGrowth.get(i);
                            coreDao.create(data);
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the list from its end, which is the newest record when sorted by sCompare. The
     * measured time comes from that last record, and each measurement from the most recent nonzero
     * value. The loop stops once all three are found. Example: last record tall 80 weight 0,
     * previous weight 10.2 head 45, gives 80, 10.2 and 45 with the last record's time. An empty
     * list gives a null time and zeros. Nothing is written when BabyList has no such baby.
     */
    private static void notifyResetBabyInformation(BabyGrowthHistory growthHistory) {
        GregorianCalendar lastMeasuredTime = null;
        double tall = 0;
        double weight = 0;
        double headPerimeter = 0;
        for (int j = growthHistory._arrGrowth.size() - 1; j >= 0; j--) {
            CoreDataGrowthHistory data = growthHistory._arrGrowth.get(j);
            if (lastMeasuredTime == null) {
                lastMeasuredTime = new GregorianCalendar();
                lastMeasuredTime.setTime(data._date);
            }
            if (tall == 0 && data._tall != 0) {
                tall = data._tall;
            }
            if (weight == 0 && data._weight != 0) {
                weight = data._weight;
            }
            if (headPerimeter == 0 && data._headPerimeter != 0) {
                headPerimeter = data._headPerimeter;
            }
            if (tall != 0 && weight != 0 && headPerimeter != 0) {
                break;
            }
        }
        BabyInformation information = BabyList.getInstance().getBabyById(growthHistory._babyId);
        if (information != null) {
            information._measuredTime = lastMeasuredTime;
            information._height = tall;
            information._weight = weight;
            information._head = headPerimeter;
            BabyList.getInstance().updateDb(information);
        }
    }
    //endregion

    public void addDelegate(IGrowthHistoryDelegate delegate) {
        // Adding a delegate that is already registered does nothing.
        if (mDelegates.contains(delegate) == false)
            mDelegates.add(delegate);
    }

    public void delDelegate(IGrowthHistoryDelegate delegate) {
        if (mDelegates.contains(delegate))
            mDelegates.remove(delegate);
    }

    /**
     * Iterates a copy so a delegate may add or remove delegates inside its callback without
     * breaking the loop.
     */
    private void notifyDelegate(int babyId) {
        for (IGrowthHistoryDelegate delegate : new ArrayList<IGrowthHistoryDelegate>(mDelegates)) {
            delegate.onGrowthDataChanged(babyId);
        }
    }

    /**
     * Merges a query response into the baby's list and table; on failure both stay as they were.
     */
    private static class QueryGrowthDataResult implements Network.OnOpResult {
        private final int mBabyId;

        QueryGrowthDataResult(int babyId) {
            mBabyId = babyId;
        }

        @Override
        public void onOpResult(long uniqueId, String command, JSONObject result, int ret) {
            BabyGrowthHistory historys = getBabyGrowthHistory(mBabyId);
            // Cleared before the result is checked, so a failed query does not block later
            // updateGrowthHistory calls.
            historys._bUpdating = false;

            if (ret == 0) {
                JSONArray arrGrowth = Network.parseJSONArrayValue(result, "growthrec");
                final ArrayList<CoreDataGrowthHistory> torrent = parseGrowthHistory(mBabyId, arrGrowth);
                // Pending local records, meaning a negative id or state 1, win over server records
                // with the same id. Example: local id 55 with state 1 and server id 55 leaves only
                // the local copy. A local id -2 with no server match is simply appended.
                for (CoreDataGrowthHistory data : historys._arrGrowth) {
                    if (data._growthId >= 0 && data._state != 1) {
                        continue;
                    }
                    for (int i = torrent.size() - 1; i >= 0; i--) {
                        if (torrent.get(i)._growthId == data._growthId) {
                            torrent.remove(i);
                        }
                    }
                    torrent.add(data);
                }
                // A successful query replaces the in-memory list, keeping records not yet
                // uploaded.
                historys._arrGrowth.clear();
                historys._arrGrowth.addAll(torrent);
                historys.sort();
                // Clears this baby's rows from the growth table before writing its records.
                saveAllToDb(mBabyId, torrent);
                sInstance.notifyDelegate(mBabyId);
            }
        }
    }

    /**
     * Finishes a server-side delete by removing the record locally once the server reports
     * success.
     */
    private static class DelGrowthDataResult implements Network.OnOpResult {
        final CoreDataGrowthHistory _growthHistory;
        final Network.OnOpResult _onOpResult;

        DelGrowthDataResult(CoreDataGrowthHistory growthHistory, Network.OnOpResult onOpResult) {
            _growthHistory = growthHistory;
            _onOpResult = onOpResult;
        }

        @Override
        public void onOpResult(long uniqueId, String command, JSONObject result, int ret) {
            if (ret == 0) {
                BabyGrowthHistory historys = getBabyGrowthHistory(_growthHistory._babyId);
                // Removes by the record passed to deleteGrowthData, so it must be an entry of the
                // baby's list to be found.
                historys._arrGrowth.remove(_growthHistory);
                deleteDb(_growthHistory._babyId, _growthHistory._growthId);
                notifyResetBabyInformation(historys);
                sInstance.notifyDelegate(_growthHistory._babyId);
            }
            // The forwarded callback is invoked without a null check on both success and failure,
            // so a null one throws.
            _onOpResult.onOpResult(uniqueId, command, result, ret);
        }
    }

    /**
     * Response to the background upload started by submitGrowth.
     */
    private static class AddGrowthDataRes implements Network.OnOpResult {
        private CoreDataGrowthHistory mData;

        public AddGrowthDataRes(CoreDataGrowthHistory data) {
            mData = data;
        }

        @Override
        public void onOpResult(long uniqueId, String command, JSONObject result, int ret) {
            BabyGrowthHistory growthHistory = getBabyGrowthHistory(mData._babyId);
            // Cleared before anything else so the next submitGrowth, success or not, can send
            // again.
            growthHistory._bSubmitting = false;

            if (ret == 0) {
                int babybuddyId = mData._babyId;
                int backupGrowthId = mData._growthId;
                // State 0 with the server's id, 0 when absent, leaves the record out of hasLocal
                // and submitGrowth.
                mData._growthId = Network.parseIntValue(result, "growthid", 0);
                mData._state = 0;

                updateDb(babybuddyId, backupGrowthId, mData);
                growthHistory.updateGrowth(babybuddyId, backupGrowthId, mData);
            }
            // Success schedules the next pending record after 100 ms. Failure retries after 60 s,
            // and the same record is still pending then. The chain ends when submitGrowth finds
            // nothing to send.
            growthHistory.retrySubmit((ret == 0) ? 100L : 60000L);
        }
    }

    /**
     * Per-baby state: the record list kept ascending by sCompare, the query and upload flags, and
     * the lazily created retry handler.
     */
    public static class BabyGrowthHistory {
        public final ArrayList<CoreDataGrowthHistory> _arrGrowth = new ArrayList<CoreDataGrowthHistory>();
        private final int _babyId;
        private boolean _bUpdating;
        private boolean _bSubmitting;
        private Handler mHandler;
        private Runnable mRunnable;

        /**
         * Ascending by date, then by growth id; returns 0 only when both match.
         */
        public static final Comparator<CoreDataGrowthHistory> sCompare = new Comparator<CoreDataGrowthHistory>() {
            @Override
            public int compare(CoreDataGrowthHistory lhs, CoreDataGrowthHistory rhs) {
                if (lhs._date.before(rhs._date)) {
                    return -1;
                } else if (lhs._date.after(rhs._date)) {
                    return 1;
                } else {
                    if (lhs._growthId < rhs._growthId) {
                        return -1;
                    } else if (lhs._growthId > rhs._growthId) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        };
        /**
         * Descending by date, then by growth id. In guardian-care mode, records on the same
         * calendar day put isguardian 1 ahead of isguardian 0 whatever their times. Example: a
         * guardian record at 08:00 and a non-guardian one at 20:00 that day give the guardian
         * record first.
         */
        public static final Comparator<CoreDataGrowthHistory> sCompareDesc = new Comparator<CoreDataGrowthHistory>() {
            @Override
            public int compare(CoreDataGrowthHistory lhs, CoreDataGrowthHistory rhs) {
                if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    GregorianCalendar lhsData = new GregorianCalendar();
                    lhsData.setTime(lhs._date);

                    GregorianCalendar rhsData = new GregorianCalendar();
                    rhsData.setTime(rhs._date);

                    if (CalendarUtility.isSameDay(lhsData, rhsData)) {
                        if (lhs._isguardian == 0 && rhs._isguardian == 1) {
                            return 1;
                        } else if (lhs._isguardian == 1 && rhs._isguardian == 0) {
                            return -1;
                        }
                    }

                    if (lhs._date.before(rhs._date)) {
                        return 1;
                    } else if (lhs._date.after(rhs._date)) {
                        return -1;
                    }
                } else {
                    if (lhs._date.before(rhs._date)) {
                        return 1;
                    } else if (lhs._date.after(rhs._date)) {
                        return -1;
                    }
                }

                if (lhs._growthId < rhs._growthId) {
                    return 1;
                } else if (lhs._growthId > rhs._growthId) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
        /**
         * Oldest calendar first; used as the default key order in generateDaySplit.
         */
        public static final Comparator<GregorianCalendar> sCmpCalendarAsce = new Comparator<GregorianCalendar>() {
            @Override
            public int compare(GregorianCalendar lhs, GregorianCalendar rhs) {
                if (lhs.before(rhs)) {
                    return -1;
                } else if (lhs.after(rhs)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        /**
         * Newest calendar first, for callers that want day keys in reverse order.
         */
        public static final Comparator<GregorianCalendar> sCmpCalendarDesc = new Comparator<GregorianCalendar>() {
            @Override
            public int compare(GregorianCalendar lhs, GregorianCalendar rhs) {
                if (lhs.before(rhs)) {
                    return 1;
                } else if (lhs.after(rhs)) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };

        public BabyGrowthHistory(int babyId) {
            _babyId = babyId;
        }

        /**
         * Must follow any add so notifyResetBabyInformation, submitGrowth and removeSameDay see
         * records in date order.
         */
        public void sort() {
            Collections.sort(_arrGrowth, sCompare);
        }

        /**
         * Runs once when the history is created; pending rows left from an earlier session start
         * an upload.
         */
        public void loadData() {
            List<CoreDataGrowthHistory> arrPrepared = GrowthHistory.loadDb(_babyId);
            if (arrPrepared != null && !arrPrepared.isEmpty()) {
                _arrGrowth.addAll(arrPrepared);
            }
            sort();

            if (hasLocal()) {
                submitGrowth();
            }
        }

        /**
         * Uses the same pending test as submitGrowth: a negative id or state 1.
         */
        public boolean hasLocal() {
            for (CoreDataGrowthHistory data : _arrGrowth) {
                if (data._growthId >= 0 && data._state != 1) {
                    continue;
                }
                return true;
            }
            return false;
        }

        /**
         * Returns a shallow copy with same-day duplicates thinned; the records themselves are
         * shared and _arrGrowth is untouched. Each adjacent pair in the ascending list is judged,
         * and removals are collected and applied only at the end. Measure 0, 1 or 2 first keeps
         * whichever record alone has tall, weight or head perimeter. Otherwise a non-guardian
         * record is dropped, cur before next. Example: same day, cur tall 0 and next tall 76 with
         * measure 0 drops cur.
         */
        public ArrayList<CoreDataGrowthHistory> removeSameDay(int measure) {
            ArrayList<CoreDataGrowthHistory> tmp = (ArrayList<CoreDataGrowthHistory>) _arrGrowth.clone();
            ArrayList<CoreDataGrowthHistory> delete = new ArrayList<CoreDataGrowthHistory>();
            for (int index = 0; index < tmp.size() - 1; ++index) {
                CoreDataGrowthHistory cur = tmp.get(index);
                CoreDataGrowthHistory next = tmp.get(index + 1);
                GregorianCalendar curCalendar = new GregorianCalendar();
                curCalendar.setTime(cur._date);
                GregorianCalendar nextCalendar = new GregorianCalendar();
                nextCalendar.setTime(next._date);
                if (CalendarUtility.isSameDay(curCalendar, nextCalendar)) {
                    if (measure == 0) {
                        if (cur._tall > 0 && next._tall <= 0) {
                            delete.add(next);
                            continue;
                        } else if (next._tall > 0 && cur._tall <= 0) {
                            delete.add(cur);
                            continue;
                        }
                    } else if (measure == 1) {
                        if (cur._weight > 0 && next._weight <= 0) {
                            delete.add(next);
                            continue;
                        } else if (next._weight > 0 && cur._weight <= 0) {
                            delete.add(cur);
                            continue;
                        }
                    } else if (measure == 2) {
                        if (cur._headPerimeter > 0 && next._headPerimeter <= 0) {
                            delete.add(next);
                            continue;
                        } else if (next._headPerimeter > 0 && cur._headPerimeter <= 0) {
                            delete.add(cur);
                            continue;
                        }
                    }

                    // Reached when both or neither of the pair has the chosen measure, or when
                    // measure is not 0, 1 or 2.
                    if (cur._isguardian == 0) {
                        delete.add(cur);
                    } else if (next._isguardian == 0) {
                        delete.add(next);
                    } else {
                        // Both are guardian records: the earlier one is dropped, and equal times
                        // drop next.
                        if (curCalendar.before(nextCalendar)) {
                            delete.add(cur);
                        } else {
                            delete.add(next);
                        }
                    }
                }
            }
            tmp.removeAll(delete);
            return tmp;
        }

        /**
         * Nulls the handler after cancelling its callback so retrySubmit creates a fresh one for a
         * later session.
         */
        public void onLogout() {
            _arrGrowth.clear();
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
                mRunnable = null;
            }
        }

        /**
         * Groups with days and each day's records in ascending order.
         */
        public static TreeMap<GregorianCalendar, ArrayList<CoreDataGrowthHistory>> generateDaySplit(ArrayList<CoreDataGrowthHistory> arrGrowth) {
            return generateDaySplit(arrGrowth, sCmpCalendarAsce, sCompare);
        }

        /**
         * Keys come from BabyEvent.getIntDate, and keys equal under cmpCalendar share one bucket.
         * Each day's list is sorted with cmpGrowthData after every record is placed.
         */
        public static TreeMap<GregorianCalendar, ArrayList<CoreDataGrowthHistory>> generateDaySplit(ArrayList<CoreDataGrowthHistory> arrGrowth,
                                                                                                    final Comparator<GregorianCalendar> cmpCalendar, final Comparator<CoreDataGrowthHistory> cmpGrowthData) {
            TreeMap<GregorianCalendar, ArrayList<CoreDataGrowthHistory>> activityByDayMap = new TreeMap<GregorianCalendar, ArrayList<CoreDataGrowthHistory>>(cmpCalendar);
            for (CoreDataGrowthHistory data : arrGrowth) {
                GregorianCalendar createCalendar = new GregorianCalendar();
                createCalendar.setTime(data._date);
                GregorianCalendar dateIndexCalendar = BabyEvent.getIntDate(createCalendar, true);
                ArrayList<CoreDataGrowthHistory> dayDats = activityByDayMap.get(dateIndexCalendar);
                if (dayDats == null) {
                    dayDats = new ArrayList<CoreDataGrowthHistory>();
                    dayDats.add(data);
                    activityByDayMap.put(dateIndexCalendar, dayDats);
                } else {
                    dayDats.add(data);
                }
            }

            for (ArrayList<CoreDataGrowthHistory> dayDatas : activityByDayMap.values()) {
                Collections.sort(dayDatas, cmpGrowthData);
            }

            return activityByDayMap;
        }

        public boolean isUpdating() {
            return _bUpdating;
        }

        /**
         * Sets the flag before sending so updateGrowthHistory will not send a second query
         * meanwhile.
         */
        public void update() {
            _bUpdating = true;
            GrowthHistory.queryGrowthData(_babyId);
        }

        /**
         * Returns the first match in list order, or null; when several records share an id, e.g.
         * 0, the earliest is returned.
         */
        public CoreDataGrowthHistory getGrowthHistoryByGrowthId(int growthId) {
            for (CoreDataGrowthHistory torrent : _arrGrowth) {
                if (torrent._growthId == growthId) {
                    return torrent;
                }
            }
            return null;
        }

        public void add(CoreDataGrowthHistory data) {
            _arrGrowth.add(data);
        }

        /**
         * Picks the first pending record in list order, the oldest when sorted, and sends it.
         * _bSubmitting keeps one upload in flight per baby until AddGrowthDataRes clears it.
         */
        public void submitGrowth() {
            CoreDataGrowthHistory growth = null;
            for (CoreDataGrowthHistory data : _arrGrowth) {
                if (data._growthId >= 0 && data._state != 1) {
                    continue;
                }
                growth = data;
                break;
            }

            if (growth == null || _bSubmitting) {
                return;
            }

            _bSubmitting = true;
            JSONObject requestPara = getAddGrowthDataRequest(growth);
            Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.ADDGROWTHDATA.getCommand(), "kidsrun/service",
                    requestPara, new AddGrowthDataRes(growth));
        }

        /**
         * Creates the handler on the app's main looper on first use. Removing the runnable before
         * posting keeps at most one retry scheduled, so a later call moves the time rather than
         * adding another.
         */
        public void retrySubmit(long delay) {
            if (mHandler == null) {
                mHandler = new Handler(Network.getInstance().getAppContext().getMainLooper());
                mRunnable = new Runnable() {
                    public void run() {
                        submitGrowth();
                    }
                };
            }

            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, delay);
        }

        /**
         * Overwrites the fields of the list entry found by the previous id, in place so existing
         * references see the new values. Nothing changes when no entry has that id.
         */
        public void updateGrowth(int babybuddyId, int backupGrowthId, CoreDataGrowthHistory data) {
            CoreDataGrowthHistory growth = getGrowthHistoryByGrowthId(backupGrowthId);
            if (growth != null) {
                growth._growthId = data._growthId;
                growth._tall = data._tall;
                growth._weight = data._weight;
                growth._headPerimeter = data._headPerimeter;
                growth._isguardian = data._isguardian;
                growth._userid = data._userid;
                growth._date = data._date;
                growth._state = data._state;
            }
        }
    }
}
