/*
 * Keeps an in-memory cache of tooth eruption dates for each baby and keeps it in step with the
 * local ORMLite table and the server. getInstance reads the whole table into the cache once,
 * through loadFromeDB. Three server calls (record one date, query all dates, delete one date) each
 * post a JSON body through Network. Each reply goes to an inner OnOpResult handler, which changes
 * the cache and database only when the error code is 0 and then tells the observers of its own
 * observable. ToothGrowthRecord wraps a persisted CoreDataToothGrowth row with a calendar date and
 * a cached age string.
 */
package com.velvivex.itofoolibrary.data;

import android.content.Context;
import android.database.Observable;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.BaseDBHelper;
import com.velvivex.itofoolibrary.storage.CoreDataToothGrowth;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToothGrowth {
	private static final String LOG_TAG = "ToothGrowth";
	/**
	 * Created eagerly. getInstance calls loadFromeDB every time, but mLoaded means only the first
	 * successful load reads the table; a load that throws leaves mLoaded false, so the next call
	 * tries again.
	 */
	final private static ToothGrowth sInstance = new ToothGrowth();
	public static ToothGrowth getInstance(){
		sInstance.loadFromeDB();
		return sInstance;
	}
	
	/**
	 * Keyed by baby id; each list keeps insertion order and is created lazily. The same list
	 * objects are handed out by getBabyToothGrowthDate, so callers see later changes to them.
	 */
	SparseArray<ArrayList<ToothGrowthRecord>> mBabyToothGrowthRecords = new SparseArray<ArrayList<ToothGrowthRecord>>();
	
	boolean mLoaded = false;
	
	/**
	 * Replaces every database row for one baby with the cached list: a raw DELETE first, then
	 * createOrUpdate for each non-null record in one batch. The query reply handler calls it right
	 * after building that baby's list.
	 */
	private void saveRecordsToDB(int iBabyId){
		try{
			RuntimeExceptionDao<CoreDataToothGrowth,String> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataToothGrowth.class);
			// Deleting first removes rows for teeth the server no longer returns, which
			// createOrUpdate alone would leave behind.
			dao.executeRaw(String.format("DELETE FROM ToothGrowth where babyId=%d" , iBabyId));
			final ArrayList<ToothGrowthRecord> records = mBabyToothGrowthRecords.get(iBabyId);
			
	        dao.callBatchTasks(
	        	new Callable<Void>(){
					public Void call() throws Exception {
						for (ToothGrowthRecord record : records){
							if (record != null)
								dao.createOrUpdate(record.getCoreData());
						}
						return null;
					}
	        	}
	        ); 
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Appends with no check for an existing tooth id. It is used only while loading rows from the
	 * database.
	 */
	private void addRecord(ToothGrowthRecord record){
		
		ArrayList<ToothGrowthRecord> records = mBabyToothGrowthRecords.get(record.getBabyId());
		if (records == null){
			records = new ArrayList<ToothGrowthRecord>();
			mBabyToothGrowthRecords.put(record.getBabyId(), records);
		}
		records.add(record);
	}
	
	/**
	 * Upserts by tooth id. If the baby already has a record for that tooth, the new date is copied
	 * into the cached object, which is saved, and the passed record is not kept. Otherwise the
	 * passed record is appended and saved. Example: baby 3 holds tooth 12 dated January; updating
	 * tooth 12 to March changes that cached object, while tooth 14 would be appended.
	 */
	private void updateRecord(ToothGrowthRecord record){
		ArrayList<ToothGrowthRecord> records = mBabyToothGrowthRecords.get(record.getBabyId());
		
		if (records == null){
			records = new ArrayList<ToothGrowthRecord>();
			mBabyToothGrowthRecords.put(record.getBabyId(), records);
			
			records.add(record);
			record.save();
			return;
		}
		
		for (ToothGrowthRecord r:records){
			if (r.getToothId() == record.getToothId()){
				r.setDate(record.getDate());
				r.save();
				return;
			}
		}

		records.add(record);
		record.save();
	}
	
	public void loadFromeDB(){
		if (mLoaded)
			return;
		try{
			RuntimeExceptionDao<CoreDataToothGrowth,String> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataToothGrowth.class);
			// Reads the rows of every baby in one query; addRecord groups them by baby id.
			final List<CoreDataToothGrowth> records = dao.queryForAll();
			
			for(CoreDataToothGrowth dbRecord : records){
				addRecord(new ToothGrowthRecord(dbRecord));
			} 
			mLoaded = true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the live cached list, or null when the cache has no list for this baby.
	 */
	public ArrayList<ToothGrowthRecord> getBabyToothGrowthDate(int iBabyId){
		return mBabyToothGrowthRecords.get(iBabyId);
	}
	
	/**
	 * Linear scan that returns the first record with a matching tooth id, or null.
	 */
	public ToothGrowthRecord getToothGrowthRecord(int iBabyId,int iToothId){
		ArrayList<ToothGrowthRecord> records = getBabyToothGrowthDate(iBabyId);
		if (records == null)
			return null;
		
		for (ToothGrowthRecord r:records){
			if (r.getToothId() == iToothId){
				return r;
			}
		}
		return null;
	}
	
	/**
	 * update tooth growth date to server 
	 */
	public static interface UpdateToothGrowthDateObserver {
		public void onUpdateToothGrowthDateRes(ToothGrowthRecord record,int iErrorCode);
	}
	
	private class UpdateToothGrowthDateObservable extends Observable<UpdateToothGrowthDateObserver> {

		public void notifyUpdateToothGrowthDateRes(ToothGrowthRecord record,int iErrorCode){
			synchronized(mObservers){
				// Walks from the last observer to the first. If an observer unregisters itself
				// during its callback, only indices that were already visited shift, so no other
				// observer is skipped.
				for (int i=mObservers.size()-1;i>=0;i--){
					mObservers.get(i).onUpdateToothGrowthDateRes(record,iErrorCode);
				}
			}
		}
	}
	
	private final UpdateToothGrowthDateObservable mUpdateToothGrowthDateObservable = new UpdateToothGrowthDateObservable();
	
	public void registerUpdateToothGrowthDateObserver(UpdateToothGrowthDateObserver o){
		mUpdateToothGrowthDateObservable.registerObserver(o);
	}
	
	public void unregisterUpdateToothGrowthDateObserver(UpdateToothGrowthDateObserver o){
		mUpdateToothGrowthDateObservable.unregisterObserver(o);
	}
	
	protected void notifyUpdateToothGrowthDateRes(ToothGrowthRecord record,int iErrorCode) {
		mUpdateToothGrowthDateObservable.notifyUpdateToothGrowthDateRes(record,iErrorCode);
	}
	
	/**
	 * Handles the reply to updateToothGrowthDate. On success the record is merged through
	 * updateRecord. Observers get the sent record and the error code whether or not the call
	 * succeeded.
	 */
	protected class EditBabyVaccineRes implements Network.OnOpResult {
		private final ToothGrowthRecord mRecord;
		public EditBabyVaccineRes(ToothGrowthRecord record){
			mRecord = record;
		}
		
		public void onOpResult(long taskId, String requestCommand, JSONObject jsonResult, int iErrorCode) {
			Log.d(LOG_TAG, "edit baby vaccine return: " + iErrorCode);
		
			if (iErrorCode == 0) {
				updateRecord(mRecord);
			}
			
			notifyUpdateToothGrowthDateRes(mRecord,iErrorCode);
		}
		
	}
	
	/**
	 * The cache and database are left alone here and change only when the server confirms.
	 */
	public void updateToothGrowthDate(ToothGrowthRecord record) {
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("babyid", record.getBabyId());
			jsonObj.put("toothid", record.getToothId());
			// BabyEvent.createJSONObject writes the date; the query reply reads the same shape
			// back with BabyEvent.parseDateTimeValue.
			jsonObj.put("date", BabyEvent.createJSONObject(record.getDate()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// make request to server
		Network.getInstance().postDataTask("", "app/teething/record/", jsonObj, new EditBabyVaccineRes(record));
	}
	
	/**
	 * query tooth growth date from server 
	 */
	public static interface QueryToothGrowthDateObserver {
		public void onQueryToothGrowthDateRes(int iBabyId,int iErrorCode);
	}
	
	private class QueryToothGrowthDateObservable extends Observable<QueryToothGrowthDateObserver> {

		public void onQueryToothGrowthDateRes(int iBabyId,int iErrorCode) {
			synchronized (mObservers) {
				for (int i=mObservers.size()-1;i>=0;i--){
					mObservers.get(i).onQueryToothGrowthDateRes(iBabyId,iErrorCode);
				}
			}
		}
	}
	
	private final QueryToothGrowthDateObservable mQueryToothGrowthDateObservable = new QueryToothGrowthDateObservable();
	
	public void registerQueryToothGrowthDateObserver(QueryToothGrowthDateObserver o) {
		mQueryToothGrowthDateObservable.registerObserver(o);
	}
	
	public void unregisterQueryToothGrowthDateObserver(QueryToothGrowthDateObserver o) {
		mQueryToothGrowthDateObservable.unregisterObserver(o);
	}
	
	protected void notifyQueryToothGrowthDateRes(int iBabyId,int iErrorCode) {
		mQueryToothGrowthDateObservable.onQueryToothGrowthDateRes(iBabyId,iErrorCode);
	}
	
	/**
	 * Replaces one baby's cached records with the server's "teeth" array and then rewrites that
	 * baby's database rows. The list is chosen by the "babyid" in the response, while observers
	 * get the id that was requested.
	 */
	protected class QueryToothGrowthDateRes implements Network.OnOpResult {
		private final int mBabyId;
		
		public QueryToothGrowthDateRes(int iBabyId) {
			mBabyId = iBabyId;
		}
		
		public void onOpResult(long taskId, String requestCommand, JSONObject jsonResult, int iErrorCode) {
			Log.d(LOG_TAG, "query tooth growth date return: " + iErrorCode);
		
			if (iErrorCode == 0) {
				try {
					int babyId = jsonResult.getInt("babyid");
					
					ArrayList<ToothGrowthRecord> records = mBabyToothGrowthRecords.get(babyId);
					if (records == null){
						records = new ArrayList<ToothGrowthRecord>();
						mBabyToothGrowthRecords.put(babyId, records);
					}
					else{
						// Clearing in place keeps the same list object, so references already
						// returned by getBabyToothGrowthDate see the new contents.
						records.clear();
					}
					
					JSONArray array = jsonResult.getJSONArray("teeth");
					// Example: a "teeth" array with tooth ids 5 and 7 yields a two-record list,
					// and the baby's rows become those two. A JSONException part-way through keeps
					// the entries parsed so far and skips saveRecordsToDB.
					for (int i=0;i<array.length();i++){
						JSONObject json = array.getJSONObject(i);
						int toothId = json.getInt("toothid");
						GregorianCalendar g = BabyEvent.parseDateTimeValue(json.getJSONObject("date"));
						records.add(new ToothGrowthRecord(babyId,toothId,g));
					}
					
					saveRecordsToDB(babyId);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Runs for success, server error and parse failure alike.
			notifyQueryToothGrowthDateRes(mBabyId,iErrorCode);
		}
		
	}
	
	public void queryToothGrowthDate(int iBabyId) {
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("babyid", iBabyId);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// make request to server
		Network.getInstance().postDataTask("", "app/teething/all/", jsonObj, new QueryToothGrowthDateRes(iBabyId));
	}
	
	/**
	 * delete tooth growth date from server 
	 */
	public static interface DeleteToothGrowthDateObserver {
		public void onDeleteToothGrowthDateRes(int iErrorCode);
	}
	
	private class DeleteToothGrowthDateObservable extends Observable<DeleteToothGrowthDateObserver> {

		public void onDeleteToothGrowthDateRes(int iErrorCode) {
			synchronized (mObservers) {
				for (int i=mObservers.size()-1;i>=0;i--){
					mObservers.get(i).onDeleteToothGrowthDateRes(iErrorCode);
				}
			}
		}
	}
	
	private final DeleteToothGrowthDateObservable mDeleteToothGrowthDateObservable = new DeleteToothGrowthDateObservable();
	
	public void registerDeleteToothGrowthDateObserver(DeleteToothGrowthDateObserver o) {
		mDeleteToothGrowthDateObservable.registerObserver(o);
	}
	
	public void unregisterDeleteToothGrowthDateObserver(DeleteToothGrowthDateObserver o) {
		mDeleteToothGrowthDateObservable.unregisterObserver(o);
	}
	
	protected void notifyDeleteToothGrowthDateRes(int iErrorCode) {
		mDeleteToothGrowthDateObservable.onDeleteToothGrowthDateRes(iErrorCode);
	}
	
	/**
	 * Handles the delete reply. On success it shows a toast, removes the first cached record with
	 * the same tooth id and deletes the record's row; on failure it only shows a toast.
	 */
	protected class DeleteToothGrowthDate implements Network.OnOpResult {
		private final ToothGrowthRecord mRecord;
		
		public DeleteToothGrowthDate(ToothGrowthRecord record) {
			mRecord = record;
		}
		
		public void onOpResult(long taskId, String requestCommand, JSONObject jsonResult, int iErrorCode) {
			if (iErrorCode == 0) {
				Toast.makeText(BaseApplication.sharedApplication().getApplicationContext(), R.string.delete_success, Toast.LENGTH_SHORT).show();
				ArrayList<ToothGrowthRecord> records = mBabyToothGrowthRecords.get(mRecord.getBabyId());
				for (ToothGrowthRecord r:records){
					if (r.getToothId() == mRecord.getToothId()){
						// Calling break right after remove stops the for-each before its iterator
						// runs again, which avoids a ConcurrentModificationException.
						records.remove(r);
						break;
					}
				}
				
				try{
					RuntimeExceptionDao<CoreDataToothGrowth, String> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataToothGrowth.class);
					dao.delete(mRecord.getCoreData());
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
			else{
				Toast.makeText(BaseApplication.sharedApplication().getApplicationContext(), R.string.delete_fail, Toast.LENGTH_SHORT).show();
			}
			
			notifyDeleteToothGrowthDateRes(iErrorCode);
		}
		
	}
	
	public void deleteToothGrowthDate(ToothGrowthRecord record) {
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("babyid", record.getBabyId());
			jsonObj.put("toothid", record.getToothId());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// make request to server
		Network.getInstance().postDataTask("", "app/teething/delete/", jsonObj, new DeleteToothGrowthDate(record));
	}
	
	/**
	 * mDate and mCoreData.growthDate hold the same instant, and setDate keeps them in step.
	 */
	public static class ToothGrowthRecord{
		CoreDataToothGrowth mCoreData;
		GregorianCalendar mDate;
		/**
		 * Cached age text. It is null until getAge works it out and is reset whenever the date
		 * changes.
		 */
		String mAge;
		
		public ToothGrowthRecord(CoreDataToothGrowth coreData){
			mCoreData = coreData;
			
			mDate = new GregorianCalendar();
			mDate.setTimeInMillis(mCoreData.growthDate.getTime());
			mAge = null;
		}
		
		/**
		 * The given calendar is stored by reference, while the row gets a Date taken from it now.
		 */
		public ToothGrowthRecord(int iBabyId,int iToothId,GregorianCalendar date){
			mCoreData = new CoreDataToothGrowth(iBabyId,iToothId,date.getTime());
			mDate = date;
			mAge = null;
		}
		
		public int getBabyId(){
			return mCoreData.babyId;
		}
		
		public int getToothId(){
			return mCoreData.toothId;
		}
		
		public GregorianCalendar getDate(){
			return mDate;
		}
		
		public void setDate(GregorianCalendar d){
			mDate = d;
			mCoreData.growthDate = d.getTime();
			mAge = null;
		}
		
		public String getDateString(Context context){
			return DateFormat.getLongDateFormat(context).format(mDate.getTime());
		}
		
		/**
		 * Works out the age lazily from the baby's information. If the baby is not found it
		 * returns null and tries again on the next call.
		 */
		public String getAge(Context context){
			if (mAge == null){
				BabyInformation baby = BabyList.getInstance().getBabyById(getBabyId());
				if (baby != null){
					mAge = baby.getAgeByTime(context.getResources(), mDate);
				}
			}
			return mAge;
		}
		
		public CoreDataToothGrowth getCoreData(){
			return mCoreData;
		}
		
		/**
		 * Private, but the outer class can still call it. Database errors are printed and not
		 * passed on.
		 */
		private void save(){
			try{
		         RuntimeExceptionDao<CoreDataToothGrowth, String> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataToothGrowth.class);
		         dao.createOrUpdate(mCoreData);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
}
