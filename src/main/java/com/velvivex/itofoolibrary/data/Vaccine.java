/*
 * Keeps per-baby vaccine state in memory, copies it to ORMLite tables and syncs it with the
 * server. A single instance, made lazily, reloads three maps from the database on first access:
 * the vaccine ids chosen for each baby, each baby's current vaccine id and each baby's vaccine
 * records. Each public request method builds a JSON body, posts it through Network with a callback
 * object and returns a command id. The callback changes the maps and tables only when the error
 * code is 0. It then notifies the observers registered for that kind of request with the same id
 * and the error code.
 */
package com.velvivex.itofoolibrary.data;

import android.database.Observable;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.BaseDBHelper;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineBaby;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineBabyCurrent;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineRecord;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtain the object through getInstance rather than the implicit constructor, because only
 * getInstance fills the maps from the database.
 */
public class Vaccine
{
	private static final String		LOG_TAG				= "Vaccine";

    /**
     * Created on the first getInstance call; nothing in this class resets it, onLogout included.
     */
    private static Vaccine			sInstance;
    
    /**
     * Maps a baby id to its list of distinct vaccine ids; updateBabyVaccine keeps each id at most
     * once per list. A baby with no entry maps to null, not to an empty list.
     */
    private SparseArray<ArrayList<Integer>> mBabyVaccine = new SparseArray<ArrayList<Integer>>();
	/**
	 * Maps a baby id to its current vaccine id; a lookup for an unknown baby yields 0, the
	 * SparseIntArray default.
	 */
	private SparseIntArray			mBabyVaccineCurrent	= new SparseIntArray();
    /**
     * Maps a baby id to that baby's records, holding at most one record per record id as long as
     * entries are added through addVaccineRecord.
     */
    SparseArray<ArrayList<VaccineRecord>> allVaccineRecords = new SparseArray<ArrayList<VaccineRecord>>();

    /**
     * One observable per request kind, so an observer hears only about the kind it registered for.
     */
    private final SetBabyVaccineObservable mSetBabyVaccineObservable = new SetBabyVaccineObservable();
    private final QueryBabyVaccineObservable mQueryBabyVaccineObservable = new QueryBabyVaccineObservable();

    /**
     * Set to true for a baby once a vaccine query for it succeeds, and cleared as a whole by
     * onLogout; it is package-private, so other classes in the package can read it.
     */
    SparseBooleanArray          synchronizedBabyVaccine = new SparseBooleanArray();
    
    private final EditBabyVaccineObservable mEditBabyVaccineObservable = new EditBabyVaccineObservable();
    private final DelBabyVaccineRecordObservable mDelBabyVaccineRecordObservable = new DelBabyVaccineRecordObservable();
    private final QueryBabyVaccineRecordObservable mQueryBabyVaccineRecordObservable = new QueryBabyVaccineRecordObservable();
    
    /**
     * Loads from the database only when the instance is first created; after that, memory changes
     * only through this class's own updates.
     */
    public static Vaccine getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new Vaccine();
            sInstance.loadFromeDB();
        }

        return sInstance;
    }
	
	/**
	 * Forgets which babies were synced, so the next successful queryBabyVaccine marks them again;
	 * the vaccine maps and records stay as they are.
	 */
	public void onLogout()
	{
		synchronizedBabyVaccine.clear();
	}
 	
	/**
	 * Fills the maps from three tables in order: vaccine ids per baby, current vaccine per baby,
	 * then records. One try block covers all three, so an exception from one table stops the later
	 * tables from loading while data already added stays. It adds to the maps without clearing
	 * them first.
	 */
	public void loadFromeDB()
	{
		try 
		{
			RuntimeExceptionDao<CoreDataVaccineBaby, String> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccineBaby.class);
			
			List<CoreDataVaccineBaby> allData = dao.queryForAll();
			
			for (CoreDataVaccineBaby vaccineData : allData) 
			{
				// Goes through updateBabyVaccine, so duplicate rows for the same baby and vaccine
				// appear only once in the list.
				updateBabyVaccine(vaccineData.babyId, vaccineData.vaccineId);
			}
			
			RuntimeExceptionDao<CoreDataVaccineBabyCurrent, String> dao1 = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccineBabyCurrent.class);
			
			List<CoreDataVaccineBabyCurrent> allData1 = dao1.queryForAll();
			
			for (CoreDataVaccineBabyCurrent vaccineData : allData1) 
			{
				// put overwrites, so when several rows share a babyId the last one returned wins.
				mBabyVaccineCurrent.put(vaccineData.babyId, vaccineData.vaccineId);
			}
			
			RuntimeExceptionDao<CoreDataVaccineRecord, String> dao2 = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccineRecord.class);
			
			List<CoreDataVaccineRecord> allData2 = dao2.queryForAll();
			
			for (CoreDataVaccineRecord vaccineData : allData2) 
			{
				// addVaccineRecord replaces a held record with the same record id, so duplicate
				// rows collapse to the last one read.
				addVaccineRecord(new VaccineRecord(vaccineData));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
    /**
     * Returns the stored list itself or null, so a caller that changes it changes the cache.
     */
    public ArrayList<Integer> getBabyVaccine(int BabyId) 
    { 	
    	return mBabyVaccine.get(BabyId);
    }
    
    /**
     * Yields 0 when no current vaccine is known for the baby.
     */
    public int getBabyCurrentVaccine(int BabyId) 
    { 	
    	return mBabyVaccineCurrent.get(BabyId);
    }
    
    /**
     * Adds vaccineid to the baby's list unless it is already there, and returns whether it was
     * added; callers use that to decide whether to write a row. Example: with the list [3, 5],
     * adding 5 returns false and leaves the list as is, while adding 7 gives [3, 5, 7] and returns
     * true.
     */
    private boolean updateBabyVaccine(int babyid, int vaccineid)
    {
    	ArrayList<Integer> vaccinelist = getBabyVaccine(babyid);
    	
    	if (vaccinelist == null)
    	{
    		vaccinelist = new ArrayList<Integer>();
    		vaccinelist.add(vaccineid);
    		mBabyVaccine.put(babyid, vaccinelist);
			return true;
    	}
    	else
    	{
	    	for (Integer vaccine : vaccinelist)
			{		
	    		// vaccine is unboxed here, so values are compared rather than Integer identities.
	    		if (vaccine == vaccineid)
	    		{
	    			return false;
	    		}				
			}
	    	
	    	vaccinelist.add(vaccineid);
			return true;
    	}    	
    }

	/**
	 * Inserts or replaces by record id within the baby's list. A match is replaced at its index,
	 * which keeps the list order; otherwise the record is appended. Example: with records 4 and 9
	 * held, adding a record with id 9 replaces the second entry, while id 12 is appended as a
	 * third.
	 */
	public void addVaccineRecord(VaccineRecord vaccineRecord)
	{
		int babyId = vaccineRecord.getBabyId();
		ArrayList<VaccineRecord> vaccineRecords = allVaccineRecords.get(babyId);
    	
    	if (vaccineRecords == null)
    	{
    		vaccineRecords = new ArrayList<VaccineRecord>();
    		// The new empty list is stored in the map before control falls through to the add
    		// below.
    		allVaccineRecords.put(babyId, vaccineRecords);
    	}
    	else
    	{
    		for (int i = 0; i < vaccineRecords.size(); i++) 
			{
				if (vaccineRecords.get(i).getRecordId() == vaccineRecord.getRecordId())
				{
					vaccineRecords.set(i, vaccineRecord);
					return;
				}
			}
    	}    	
    	
    	vaccineRecords.add(vaccineRecord);
	}

	/**
	 * Returns the stored list or null; holders of the list see later additions, removals and
	 * clears.
	 */
	public ArrayList<VaccineRecord> getBabyVaccineRecords(int babyId)
	{
		return allVaccineRecords.get(babyId);
	}

	/**
	 * Searches the baby's list in order and returns null when the baby has no list or no record
	 * has that id.
	 */
	public VaccineRecord getBabyVaccineRecord(int babyId, int recordId)
	{
		ArrayList<VaccineRecord> vaccineRecords = getBabyVaccineRecords(babyId);
		
		if (vaccineRecords != null)
		{
			for (VaccineRecord vaccineRecord : vaccineRecords) 
			{
				if (vaccineRecord.getRecordId() == recordId)
				{
					return vaccineRecord;
				}				
			}
		}
		
		return null;
    }
    
    /**
     * Android's Observable throws for a null observer and for one that is already registered.
     */
    public void registerSetBabyVaccineObserver(SetBabyVaccineObserver observer) 
    {
    	mSetBabyVaccineObservable.registerObserver(observer);
        return;
    }
 
    public void unregisterSetBabyVaccineObserver(SetBabyVaccineObserver observer) 
    {
    	mSetBabyVaccineObservable.unregisterObserver(observer);
        return;
    }
        
    public interface SetBabyVaccineObserver
    {
        void onSetBabyVaccineRes(int inCommand, int inError);
    }
    
    /**
     * Calls the observers from the last registered to the first while holding the observer list
     * lock, so a register or unregister from another thread waits until the dispatch ends.
     */
    private class SetBabyVaccineObservable extends Observable<SetBabyVaccineObserver> 
    {      
        public void onSetBabyVaccineRes(int inCommand, int inError)
        {
    		synchronized(mObservers)
    		{
	            for (int i = mObservers.size() - 1; i >= 0; i--)
	            {
	                mObservers.get(i).onSetBabyVaccineRes(inCommand, inError);
	            }		  
    		}
        }    	
    }
	
	protected void notifySetBabyVaccineRes(int inCommand, int inError)
	{
		mSetBabyVaccineObservable.onSetBabyVaccineRes(inCommand, inError);
	}

    /**
     * Callback for SetBabyVaccine. It keeps the requested schedule because the request body
     * carries only the country and region codes, and on success the schedule's vaccineId is what
     * gets stored locally.
     */
    protected class SetBabyVaccineRes implements Network.OnOpResult 
    {
        private final int	mCmdId;
        private final int   mBabyId;
        private final VaccineSchedules mVaccine;
        
        public SetBabyVaccineRes(int inCmdId, int babyId, VaccineSchedules vaccine) 
        {
            mCmdId = inCmdId;
            mBabyId = babyId;          
            mVaccine = vaccine;
        }

        @Override
        public void onOpResult(long inId, String inOp, JSONObject inResult, int errorCode) 
        {
        	Log.d(LOG_TAG, "query vaccine schedules return: " + errorCode);

            if (errorCode == 0) 
        	{   
        		// A row is written only when the id was new to the baby's list, so a vaccine
        		// already held causes no write.
        		if (updateBabyVaccine(mBabyId, mVaccine.vaccineId))
        		{
    				try 
    				{   				
						CoreDataVaccineBaby vaccineBaby = new CoreDataVaccineBaby();

						vaccineBaby.babyId = mBabyId;
						vaccineBaby.vaccineId = mVaccine.vaccineId;

						RuntimeExceptionDao<CoreDataVaccineBaby, String> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccineBaby.class);
	    				dao.createOrUpdate(vaccineBaby);				
    				}
    				catch (Exception e) 
    				{
    					e.printStackTrace();
    				}
        		}
        		
    			// Runs on every successful call, even when the vaccine was already listed, so a
    			// schedule chosen again becomes current again.
    			updateBabyVaccineCurrent(mBabyId, mVaccine.vaccineId);
        	}

            // Observers are told on failure too and must check inError to tell the cases apart.
            notifySetBabyVaccineRes(mCmdId, errorCode);
        }      
    }
    
	/**
	 * Updates memory first and then the table. A database failure is only printed, so memory can
	 * hold a value the table lacks until a later write succeeds.
	 */
	private void updateBabyVaccineCurrent(int babyid, int vaccineid)
	{
		mBabyVaccineCurrent.put(babyid, vaccineid);
        
        try 
        {   				
			CoreDataVaccineBabyCurrent vaccineBaby = new CoreDataVaccineBabyCurrent();

			vaccineBaby.babyId = babyid;
			vaccineBaby.vaccineId = vaccineid;

			RuntimeExceptionDao<CoreDataVaccineBabyCurrent, String> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccineBabyCurrent.class);
			dao.createOrUpdate(vaccineBaby);				
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}				
	}
	
	/**
	 * One counter shared by all five request kinds, so ids from different kinds do not repeat. The
	 * pre-increment makes the first id 1, which leaves 0 to mean that no request was sent.
	 */
	private static int mCmdId = 0;
	
    /**
     * Returns the command id that SetBabyVaccine observers will later receive, or 0 when the body
     * could not be built.
     */
    public int SetBabyVaccine(int babyId, VaccineSchedules vaccine) 
    {
        JSONObject body = new JSONObject();
        
        try
        {
            body.put("babyid", babyId);
            body.put("countrycode", vaccine.countryCode);
            body.put("regioncode", vaccine.regionCode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return 0;
        }       

        final String command = ItofooProtocol.RequestCommand.SETBABYVACCINE.getCommand();
        final String ver = "toolbox/service";
        // Example: after two earlier requests, this call gives the callback id 3 and returns 3.
        Network.getInstance().postDataTask(command, ver, body, new SetBabyVaccineRes(++mCmdId, babyId, vaccine));
        return mCmdId;
    }	
	
    public void registerQueryBabyVaccineObserver(QueryBabyVaccineObserver observer) 
    {
    	mQueryBabyVaccineObservable.registerObserver(observer);
        return;
    }
 
    public void unregisterQueryBabyVaccineObserver(QueryBabyVaccineObserver observer) 
    {
    	mQueryBabyVaccineObservable.unregisterObserver(observer);
        return;
    }

    public interface QueryBabyVaccineObserver 
    {
        void onQueryBabyVaccineRes(int inCommand, int inError);
    }
    
    private class QueryBabyVaccineObservable extends Observable<QueryBabyVaccineObserver> 
    {      
        public void onQueryBabyVaccineRes(int inCommand, int inError)
        {
    		synchronized(mObservers) 
    		{
	            for (int i = mObservers.size() - 1; i >= 0; i--) 
	            {
	                mObservers.get(i).onQueryBabyVaccineRes(inCommand, inError);
	            }		  
    		}
        }    	
    }
	
	protected void notifyQueryBabyVaccineRes(int inCommand, int inError)
	{
		mQueryBabyVaccineObservable.onQueryBabyVaccineRes(inCommand, inError);
	}

    /**
     * Callback for queryBabyVaccine. It marks the baby as synced, reads the vaccines array,
     * updates the current vaccine, the per-baby list and the shared schedule list, and then saves
     * newly added ids in one batch.
     */
    protected class QueryBabyVaccineRes implements Network.OnOpResult 
    {
        private final int	mCmdId;
        private final int   mBabyId;

        public QueryBabyVaccineRes(int inCmdId, int babyId) 
        {
            mCmdId = inCmdId;
            mBabyId = babyId;
        }

        @Override
        public void onOpResult(long inId, String inOp, JSONObject inResult, int errorCode) 
        {
        	Log.d(LOG_TAG, "query vaccine schedules return: " + errorCode);

            if (errorCode == 0) 
        	{            		
        		// Marked before parsing, so the baby counts as synced even when the vaccines array
        		// is missing or malformed.
        		synchronizedBabyVaccine.put(mBabyId, true);
        		
        		final ArrayList<Integer> waitingForSaveInfos = new ArrayList<Integer>();
        		 
        		try 
        		{
					// A JSONException here or in any entry ends the loop; entries handled before
					// it keep their changes and are still saved below.
					JSONArray jsonArray = inResult.getJSONArray("vaccines");
					
	    			for (int i = 0; i < jsonArray.length(); i++) 
	    			{
	    				JSONObject obj = jsonArray.getJSONObject(i);

	    				int babyId = obj.getInt("babyid");
	    				int vaccineId = obj.getInt("vaccineid");
	    				String countryCode = obj.getString("countrycode");
	    				// Descriptions are optional and default to an empty string, while the ids
	    				// and codes are required and throw when absent.
	    				String countryDesc = obj.has("countrycodedesc") ? obj.getString("countrycodedesc") : "";
	    				String regionCode = obj.getString("regioncode");
	    				String regionDesc = obj.has("regioncodedesc") ? obj.getString("regioncodedesc") : "";
	    				
	    				// the first entry is the baby's current schedule
	    				if (i == 0)
	    				{
	    					updateBabyVaccineCurrent(babyId, vaccineId);
	    				}

	    				// Only ids that are new to the list are queued for saving.
	    				if (updateBabyVaccine(babyId, vaccineId))
	    				{
							waitingForSaveInfos.add(vaccineId);
	    				}
						
						// Adds a schedule to the shared list only when none with this id exists,
						// so the response never replaces a schedule that is already known.
						VaccineSchedules vaccineSchedules = VaccineSchedulesList.getInstance().getVaccineSchedules(vaccineId);
	    						
						if (vaccineSchedules == null)
						{
							vaccineSchedules = new VaccineSchedules(vaccineId,
									countryCode, countryDesc,
									regionCode, regionDesc);

							VaccineSchedulesList.getInstance().addVaccineSchedules(vaccineSchedules);
						}
	    			}
				} 
        		catch (JSONException e) 
        		{
					e.printStackTrace();
				}
        		
        		if (!waitingForSaveInfos.isEmpty())
        		{
    				try 
    				{   				
		    			final RuntimeExceptionDao<CoreDataVaccineBaby, String> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccineBaby.class);
		    			// callBatchTasks runs all the createOrUpdate calls as one ORMLite batch;
		    			// each row is keyed to mBabyId, the baby the query was sent for.
		    			dao.callBatchTasks(new Callable<Void>() 
						{
							@Override
							public Void call() throws Exception 
							{
				    			for (Integer vaccineId : waitingForSaveInfos) 
								{
									CoreDataVaccineBaby vaccineBaby = new CoreDataVaccineBaby();

									vaccineBaby.babyId = mBabyId;
									vaccineBaby.vaccineId = vaccineId;

				    				dao.createOrUpdate(vaccineBaby);				
								}
								
								return null;
							}
						});				
    				}
    				catch (Exception e) 
    				{
    					e.printStackTrace();
    				}
        		}
        	}

            // Sent whether or not parsing and saving succeeded.
            notifyQueryBabyVaccineRes(mCmdId, errorCode);
        }      
    }
    
    /**
     * Sends the baby id as a one-element babyids array; QueryBabyVaccineRes handles the reply for
     * this same babyId.
     */
    public int queryBabyVaccine(int babyId) 
    {
        JSONObject body = new JSONObject();
        
        try
        {
            JSONArray jsonarray = new JSONArray();
            jsonarray.put(babyId);
            
            body.put("babyids", jsonarray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return 0;
        }       

        final String command = ItofooProtocol.RequestCommand.QUERYBABYVACCINE.getCommand();
        final String ver = "toolbox/service";
        Network.getInstance().postDataTask(command, ver, body, new QueryBabyVaccineRes(++mCmdId, babyId));
        return mCmdId;
    }	
    
    public void registerEditBabyVaccineObserver(EditBabyVaccineObserver observer) 
    {
    	mEditBabyVaccineObservable.registerObserver(observer);
        return;
    }
 
    public void unregisterEditBabyVaccineObserver(EditBabyVaccineObserver observer) 
    {
    	mEditBabyVaccineObservable.unregisterObserver(observer);
        return;
    }

    public interface EditBabyVaccineObserver 
    {
        void onEditBabyVaccineRes(int inCommand, int inError);
    }
    
    private class EditBabyVaccineObservable extends Observable<EditBabyVaccineObserver> 
    {      
        public void onEditBabyVaccineRes(int inCommand, int inError)
        {
    		synchronized(mObservers) 
    		{
	            for (int i = mObservers.size() - 1; i >= 0; i--) 
	            {
	                mObservers.get(i).onEditBabyVaccineRes(inCommand, inError);
	            }		  
    		}
        }    	
    }
	
	protected void notifyEditBabyVaccineRes(int inCommand, int inError)
	{
		mEditBabyVaccineObservable.onEditBabyVaccineRes(inCommand, inError);
	}

    /**
     * On success the record first updates itself from the response, so addVaccineRecord matches it
     * and saveVaccineRecordToDB writes it with the values it holds after that update.
     */
    protected class EditBabyVaccineRes implements Network.OnOpResult 
    {
        private final int	mCmdId;
        private final VaccineRecord   mRecord;

        public EditBabyVaccineRes(int inCmdId, VaccineRecord record) 
        {
            mCmdId = inCmdId;
            mRecord = record;
        }

        @Override
        public void onOpResult(long inId, String inOp, JSONObject inResult, int errorCode) 
        {
        	Log.d(LOG_TAG, "edit baby vaccine return: " + errorCode);

            if (errorCode == 0) 
        	{            		
            	mRecord.updated(inResult);
        		addVaccineRecord(mRecord);
    			saveVaccineRecordToDB(mRecord.getCoreData());
        	}

            notifyEditBabyVaccineRes(mCmdId, errorCode);
        }      
    }
    
    /**
     * Creates or edits a record. recordid is sent only when it is nonzero, so a record whose id is
     * 0 goes out without one. serialize receives the files table, and that same table is passed to
     * submitBabyEvent along with the body. Returns 0 when the body could not be built.
     */
    public int editBabyVaccine(VaccineRecord record) 
    {
        JSONObject body = new JSONObject();
        Hashtable<String, Object> files = new Hashtable<String, Object>();
        
        try
        {
        	if (record.getRecordId() != 0)
        	{
                body.put("recordid", record.getRecordId());
        	}
        	
            body.put("babyid", record.getBabyId());
            body.put("vaccinecontentid", record.getVaccineContentId());
            body.put("record", record.serialize(files));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return 0;
        }       

        final String command = "toolbox/vaccinerecord/edit";
        // The record object itself is handed to the callback, which changes it in place on
        // success.
        Network.getInstance().submitBabyEvent(command, 0, null, null, null, body, files, new EditBabyVaccineRes(++mCmdId, record));
        return mCmdId;
    }
    
    public void registerDelBabyVaccineRecordObserver(DelBabyVaccineRecordObserver observer) 
    {
    	mDelBabyVaccineRecordObservable.registerObserver(observer);
        return;
    }
 
    public void unregisterDelBabyVaccineRecordObserver(DelBabyVaccineRecordObserver observer) 
    {
    	mDelBabyVaccineRecordObservable.unregisterObserver(observer);
        return;
    }

    public interface DelBabyVaccineRecordObserver 
    {
        void onDelBabyVaccineRecordRes(int inCommand, int inError);
    }
    
    private class DelBabyVaccineRecordObservable extends Observable<DelBabyVaccineRecordObserver> 
    {      
        public void onDelBabyVaccineRecordRes(int inCommand, int inError)
        {
    		synchronized(mObservers) 
    		{
	            for (int i = mObservers.size() - 1; i >= 0; i--) 
	            {
	                mObservers.get(i).onDelBabyVaccineRecordRes(inCommand, inError);
	            }		  
    		}
        }    	
    }
	
	protected void notifyDelBabyVaccineRecordRes(int inCommand, int inError)
	{
		mDelBabyVaccineRecordObservable.onDelBabyVaccineRecordRes(inCommand, inError);
	}

    /**
     * On success, removes the record from memory first and deletes its row only when memory held
     * it, using the core data of the removed object.
     */
    protected class DelBabyVaccineRecordRes implements Network.OnOpResult 
    {
        private final int	mCmdId;
        private final int   mBabyId;
        private final int	mRecId;

        public DelBabyVaccineRecordRes(int inCmdId, int babyId, int recId) 
        {
            mCmdId = inCmdId;
            mBabyId = babyId;
            mRecId = recId;
        }

        @Override
        public void onOpResult(long inId, String inOp, JSONObject inResult, int errorCode) 
        {
        	Log.d(LOG_TAG, "delete baby vaccine record return: " + errorCode);

            if (errorCode == 0) 
        	{            		
            	 VaccineRecord vaccineRecord = removeVaccineRecord(mBabyId, mRecId);
            	 
            	 if (vaccineRecord != null)
            	 {
            		 delVaccineRecordFromDB(vaccineRecord);
            	 }
        	}

            notifyDelBabyVaccineRecordRes(mCmdId, errorCode);
        }      
    }
    
    /**
     * Sends one record id wrapped in a recordids array, together with the baby id.
     */
    public int delBabyVaccineRecord(int babyId, int recordId) 
    {
        JSONObject body = new JSONObject();
        
        try
        {
            body.put("babyid", babyId);
            
            JSONArray jsonarray = new JSONArray();
            jsonarray.put(recordId);
            
            body.put("recordids", jsonarray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return 0;
        }       

        final String command = ItofooProtocol.RequestCommand.DELBABYVACCINERECORD.getCommand();
        final String ver = "toolbox/service";
        Network.getInstance().postDataTask(command, ver, body, new DelBabyVaccineRecordRes(++mCmdId, babyId, recordId));
        return mCmdId;
    }	
    
	/**
	 * Removes the first record with this id from the baby's list and returns it, or returns null
	 * when there is none.
	 */
	private VaccineRecord removeVaccineRecord(int babyId, int recordId)
	{
		ArrayList<VaccineRecord> vaccineRecords = allVaccineRecords.get(babyId);
		
		if (vaccineRecords != null)
		{
			for (int i = 0; i < vaccineRecords.size(); i++) 
			{
				VaccineRecord vaccineRecord = vaccineRecords.get(i);
				
				if (vaccineRecord.getRecordId() == recordId)
				{
					vaccineRecords.remove(i);
					
					return vaccineRecord;
				}				
			}
		}
		
		return null;
    }
	
	/**
	 * Failures are only printed; the observers still receive error code 0 afterwards.
	 */
	private void delVaccineRecordFromDB(VaccineRecord vaccineRecord)
	{
		try 
		{
			RuntimeExceptionDao<CoreDataVaccineRecord, String> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccineRecord.class);
			
			dao.delete(vaccineRecord.getCoreData());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    public void registerQueryBabyVaccineRecordObserver(QueryBabyVaccineRecordObserver observer) 
    {
    	mQueryBabyVaccineRecordObservable.registerObserver(observer);
        return;
    }
 
    public void unregisterQueryBabyVaccineRecordObserver(QueryBabyVaccineRecordObserver observer) 
    {
    	mQueryBabyVaccineRecordObservable.unregisterObserver(observer);
        return;
    }

    public interface QueryBabyVaccineRecordObserver 
    {
        void onQueryBabyVaccineRecordRes(int inCommand, int inError);
    }
    
    private class QueryBabyVaccineRecordObservable extends Observable<QueryBabyVaccineRecordObserver> 
    {      
        public void onQueryBabyVaccineRecordRes(int inCommand, int inError)
        {
    		synchronized(mObservers) 
    		{
	            for (int i = mObservers.size() - 1; i >= 0; i--) 
	            {
	                mObservers.get(i).onQueryBabyVaccineRecordRes(inCommand, inError);
	            }		  
    		}
        }    	
    }
	
	protected void notifyQueryBabyVaccineRecordRes(int inCommand, int inError)
	{
		mQueryBabyVaccineRecordObservable.onQueryBabyVaccineRecordRes(inCommand, inError);
	}

    /**
     * Replaces the baby's cached records with the ones in the response, then rewrites the whole
     * record table from memory.
     */
    protected class QueryBabyVaccineRecordRes implements Network.OnOpResult 
    {
        private final int	mCmdId;
        private final int   mBabyId;

        public QueryBabyVaccineRecordRes(int inCmdId, int babyId) 
        {
            mCmdId = inCmdId;
            mBabyId = babyId;
        }

        @Override
        public void onOpResult(long inId, String inOp, JSONObject inResult, int errorCode) 
        {
        	Log.d(LOG_TAG, "query baby vaccine record return: " + errorCode);

            if (errorCode == 0) 
        	{            		
        		ArrayList<VaccineRecord> vaccineRecords = getBabyVaccineRecords(mBabyId);
        		
        		if (vaccineRecords != null)
        		{
        			// Clears the stored list in place instead of removing it, so lists handed out
        			// by getBabyVaccineRecords also show the reset.
        			vaccineRecords.clear();
        		}
        		
        		try 
        		{
					JSONArray jsonArray = inResult.getJSONArray("records");
					
	    			for (int i = 0; i < jsonArray.length(); i++) 
	    			{
	    				JSONObject obj = jsonArray.getJSONObject(i);

	    				// Each record is built for mBabyId, the baby the query was sent for.
	    				VaccineRecord vaccineRecord = new VaccineRecord(mBabyId, obj);

	    				addVaccineRecord(vaccineRecord);
	    			}
				} 
        		catch (JSONException e) 
        		{
					e.printStackTrace();
				}        		
    			
    			// Runs even after a parse error, so the table then matches whatever memory holds,
    			// records of other babies included.
    			saveVaccineRecordsToDB();
        	}

            notifyQueryBabyVaccineRecordRes(mCmdId, errorCode);
        }      
    }
    
    /**
     * Returns the id that QueryBabyVaccineRecord observers will receive, or 0 when the body could
     * not be built.
     */
    public int queryBabyVaccineRecord(int babyId) 
    {
        JSONObject body = new JSONObject();
        
        try
        {
            body.put("babyid", babyId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return 0;
        }       

        final String command = ItofooProtocol.RequestCommand.QUERYBABYVACCINERECORD.getCommand();
        final String ver = "toolbox/service";
        Network.getInstance().postDataTask(command, ver, body, new QueryBabyVaccineRecordRes(++mCmdId, babyId));
        return mCmdId;
    }	
    
	// replaces all stored records with the ones held in memory
	private void saveVaccineRecordsToDB()
	{
		try 
		{			
			// The raw DELETE runs before the batch; the batch then writes back every list in
			// allVaccineRecords, so records of all babies return to the table, not only the
			// queried one.
			final RuntimeExceptionDao<CoreDataVaccineRecord, String> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccineRecord.class);
			
			dao.executeRaw("DELETE FROM CoreDataVaccineRecord");
			
			dao.callBatchTasks(new Callable<Void>() 
			{
				@Override
				public Void call() throws Exception 
				{
					// Walks the SparseArray by index with valueAt, which visits every baby key.
					for (int i = 0; i < allVaccineRecords.size(); i++) 
					{
						ArrayList<VaccineRecord> vaccineRecords = allVaccineRecords.valueAt(i);
						
						if (vaccineRecords != null)
						{
							for (VaccineRecord vaccineRecord : vaccineRecords) 
							{
								dao.createOrUpdate(vaccineRecord.getCoreData());
							}
						}						
					}
					
					return null;
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes a single record with createOrUpdate, which inserts it or updates the existing row
	 * with the same id; failures are only printed.
	 */
	private void saveVaccineRecordToDB(CoreDataVaccineRecord vaccineData) 
	{
		try 
		{
			RuntimeExceptionDao<CoreDataVaccineRecord, String> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataVaccineRecord.class);
			
			dao.createOrUpdate(vaccineData);
		} 
		catch (Exception e1) 
		{
			try 
			{
				e1.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
}
