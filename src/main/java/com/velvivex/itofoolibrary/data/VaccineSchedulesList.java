/*
 * A shared cache of vaccine programs keyed by vaccineId. The first getInstance call fills it from
 * the ORMLite tables. The query methods post a QUERYVACCINE request whose handler carries a new
 * command id. On success the handler merges each returned program into the cache, writes the whole
 * cache back to the database and tells registered observers. Observers get that command id, the
 * programs from that reply and the error code, so callers can match replies to their own requests.
 */
package com.velvivex.itofoolibrary.data;

import android.database.Observable;
import android.util.Log;
import android.util.SparseArray;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.BaseDBHelper;
import com.velvivex.itofoolibrary.storage.CoreDataVaccine;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaccineSchedulesList {

    private static final String LOG_TAG = "VaccineSchedulesList";

    /**
     * Keyed by vaccineId, so putting a program with an id that is already present replaces the old
     * one.
     */
    SparseArray<VaccineSchedules> mAllVaccineSchedules;
    /**
     * Shared counter for command ids. The first query returns 1, and 0 is returned only when
     * building the query fails.
     */
    private static int mCmdId;

    private static VaccineSchedulesList sInstance;

    /**
     * The first call builds the instance and loads it from the database before returning.
     */
    public static VaccineSchedulesList getInstance() {
        if(sInstance == null) {
            sInstance = new VaccineSchedulesList();
            sInstance.loadFromDB();
        }
        return sInstance;
    }
    
    public VaccineSchedulesList() {
        mAllVaccineSchedules = new SparseArray<VaccineSchedules>();
    }

    public ArrayList<VaccineSchedules> getVaccineSchedules(String countryCode) {
        // A null country returns every cached program in key order.
        if(countryCode == null) {
            ArrayList<VaccineSchedules> list = new ArrayList<VaccineSchedules>();
            for(int i=0; i<mAllVaccineSchedules.size(); ++i) {
                list.add(mAllVaccineSchedules.valueAt(i));
            }
            return list;
        }
        else {
            ArrayList<VaccineSchedules> list = new ArrayList<VaccineSchedules>();
            for(int i=0; i<mAllVaccineSchedules.size(); ++i) {
                VaccineSchedules schedules = mAllVaccineSchedules.valueAt(i);
                // An exact, case-sensitive match. Every cached entry needs a non-null countryCode
                // when a country is given.
                if(schedules.countryCode.compareTo(countryCode) == 0) {
                    list.add(schedules);
                }
            }
            return list;
        }
    }

    public void addVaccineSchedules(VaccineSchedules schedules) {
        mAllVaccineSchedules.put(schedules.vaccineId, schedules);
    }

    public VaccineSchedules getVaccineSchedules(int vaccineId) {
        return mAllVaccineSchedules.get(vaccineId);
    }

    /**
     * With a null country the request body is an empty object. The returned id is the cmdId the
     * observer callback will later carry.
     */
    public int queryVaccineSchedulesList(String country) {
        JSONObject query = new JSONObject();
        if(country != null) {
            try {
                query.put("countrycode", country);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYVACCINE.getCommand(), "toolbox/service", query,
                new QueryVaccineSchedulesListRes(++mCmdId));
        return mCmdId;
    }

    public int queryVaccineSchedules(int vaccineid) {
        JSONObject query = new JSONObject();
        try {
            query.put("vaccineid", vaccineid);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYVACCINE.getCommand(), "toolbox/service", query,
                new QueryVaccineSchedulesListRes(++mCmdId));
        return mCmdId;
    }

    /**
     * result is the error code passed to the response handler; the list is filled only when it is
     * 0.
     */
    public interface QueryVaccineSchedulesListObserver {
        void onQueryVaccineSchedulesListRes(int cmdId, ArrayList<VaccineSchedules> schedulesList, int result);
    }

    private final QueryVaccineSchedulesListObservable mQueryVaccineSchedulesListObservable = new QueryVaccineSchedulesListObservable();

    private class QueryVaccineSchedulesListObservable
            extends Observable<QueryVaccineSchedulesListObserver> {
        public void onQueryVaccineSchedulesListRes(int cmdId, ArrayList<VaccineSchedules> schedulesList, int result) {
            synchronized (mObservers) {
                // Walks observers from last to first while holding the observer list lock.
                for (int i = mObservers.size() - 1; i >= 0; --i) {
                    mObservers.get(i).onQueryVaccineSchedulesListRes(cmdId, schedulesList, result);
                }
            }
        }
    }

    public void registerVaccineSchedulesListObserver(QueryVaccineSchedulesListObserver observer) {
        mQueryVaccineSchedulesListObservable.registerObserver(observer);
    }

    public void unregisterVaccineSchedulesListObserver(QueryVaccineSchedulesListObserver observer) {
        mQueryVaccineSchedulesListObservable.unregisterObserver(observer);
    }

    protected void notifyQueryVaccineSchedulesListRes(int cmdId,  ArrayList<VaccineSchedules> schedulesList, int result) {
        mQueryVaccineSchedulesListObservable.onQueryVaccineSchedulesListRes(cmdId, schedulesList, result);
    }

    /*
     * {
     *     "vaccines":
     *     [
     *       { "vaccineid": xxxx,
     *         "countrycode": "TW",
     *         "countrycodedesc": "this is Taiwan.",
     *         "regioncode": "TW_TP",
     *         "regioncodedesc": "這是台北。",
     *         "contents": [
     *                      {
     *                        "vaccinecontentid": 111,
     *                        "vaccinetimespan": "剛出生",
     *                        "vaccinecontent": "卡介苗",
     *                        "vaccineintro": "介紹卡介苗",
     *                        "vaccineintrourl": "www.vaccine.example"
     *                        "note": "注意事項"
     *                      },
     *                      {
     *                        "vaccinecontentid": 112,
     *                        ...
     *                      },
     *                     ]
     *       },
     *     ]
     * }
     */
    protected class QueryVaccineSchedulesListRes implements Network.OnOpResult {
        private final int mCmdId;

        public QueryVaccineSchedulesListRes(int cmdid) {
            mCmdId = cmdid;
        }

        @Override
        public void onOpResult(long opId, String opToken, JSONObject resp, int error) {
            Log.d(LOG_TAG, "query vaccine schedules return: " + error);
            ArrayList<VaccineSchedules> list = new ArrayList<VaccineSchedules>();

            // On error the observers still get a call, with an empty list.
            if (error == 0) {
                try {
                    JSONArray vaccinesList = resp.getJSONArray("vaccines");
                    for(int i=0; i<vaccinesList.length(); ++i) {
                        JSONObject obj = vaccinesList.getJSONObject(i);
                        int vaccineId = Network.parseIntValue(obj, "vaccineid", 0);
                        // An existing program is updated in place, so code already holding it sees
                        // the new data. A new program is added to the cache.
                        VaccineSchedules vaccineSchedules = getVaccineSchedules(vaccineId);
                        if (vaccineSchedules != null) {
                            vaccineSchedules.update(obj);
                        } else {
                            vaccineSchedules = new VaccineSchedules(obj);
                            addVaccineSchedules(vaccineSchedules);
                        }
                        list.add(vaccineSchedules);
                    }
                } catch (JSONException e) {
                    // A parse failure part way through still keeps, saves and reports the programs
                    // handled before it.
                    e.printStackTrace();
                }

                // Writes the whole cache, not just the programs in this reply.
                saveSchedulesListToDB();
            }              
            notifyQueryVaccineSchedulesListRes(mCmdId, list, error);
        }
    }

    /**
     * Headers load first so that content rows can attach to their program. A content row whose
     * vaccineId has no header row is dropped.
     */
    public void loadFromDB() {
        try {
            List<CoreDataVaccine> cVaccines = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccine.class).queryForAll();
            for(CoreDataVaccine cVaccine : cVaccines) {
                //key: vaccineId
                addVaccineSchedules(new VaccineSchedules(cVaccine.vaccineId, cVaccine.countryCode, cVaccine.countryCodeDesc, cVaccine.regionCode, cVaccine.regionCodeDesc));
            }           
            List<CoreDataVaccineContent> cVisitsList = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccineContent.class).queryForAll();
            for(CoreDataVaccineContent cVisits : cVisitsList) {
                VaccineSchedule schedule = new VaccineSchedule(cVisits);
                VaccineSchedules vaccineSchedules = getVaccineSchedules(schedule.getVaccineId());
                if(vaccineSchedules != null) {
                    vaccineSchedules.addSchedule(schedule);
                }
            }           
        } catch (Exception e) {
            // Any exception stops loading and leaves whatever was already added in the cache.
            e.printStackTrace();
        }
    }

    private void saveSchedulesListToDB() {
        try {
            final RuntimeExceptionDao<CoreDataVaccine, Integer> vaccineDao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccine.class);
            // callBatchTasks runs the loop as one ORMLite batch, so rows are written together
            // rather than one call at a time.
            vaccineDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for(int j=0; j<mAllVaccineSchedules.size(); ++j) {
                        VaccineSchedules vaccineSchedules = mAllVaccineSchedules.valueAt(j);
                        CoreDataVaccine coreData = new CoreDataVaccine();
                        coreData.vaccineId = vaccineSchedules.vaccineId;
                        coreData.countryCode = vaccineSchedules.countryCode;
                        coreData.countryCodeDesc = vaccineSchedules.countryCodeDesc;
                        coreData.regionCode = vaccineSchedules.regionCode;
                        coreData.regionCodeDesc = vaccineSchedules.regionCodeDesc;
                        vaccineDao.createOrUpdate(coreData);
                    }
                    return null;
                }
            });
            final RuntimeExceptionDao<CoreDataVaccineContent, Integer> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccineContent.class);
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for(int j=0; j<mAllVaccineSchedules.size(); ++j) {
                        VaccineSchedules vaccineSchedules = mAllVaccineSchedules.valueAt(j);
                        //clear all exist vaccine contents from database before.
                        dao.executeRaw("DELETE FROM CoreDataVaccineContent WHERE vaccineId=" + vaccineSchedules.vaccineId);
                        Iterator<VaccineSchedule> iterator = vaccineSchedules.getSchedulesIterator();
                        while(iterator.hasNext()) {
                            VaccineSchedule schedule = iterator.next();
                            dao.createOrUpdate(schedule.getCoreData());
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
