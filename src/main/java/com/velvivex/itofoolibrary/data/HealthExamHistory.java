/*
 * Keeps health-exam records for each baby in three places: the server, a local ORMLite table, and
 * an in-memory map that groups records by day. Query, add, edit and delete requests go to the
 * server through Network. Each success callback then writes the local table and patches
 * historyMap, and query and delete also notify registered delegates. historyMap is a single shared
 * field that each query or local load replaces, so it holds whichever baby was loaded last.
 * generateHealthExamHistory turns server JSON into CoreDataHealthExamHistory rows and passes each
 * record time through BabyEvent.getIntDate, the same step used for the map's day keys.
 */
package com.velvivex.itofoolibrary.data;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.Network.OnOpResult;
import com.velvivex.itofoolibrary.storage.CoreDataHealthExamHistory;
import com.velvivex.itofoolibrary.storage.CoreDataHealthExamHistory.DaoImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthExamHistory {
	public static final HealthExamHistory sInstance = new HealthExamHistory();
	
	/**
	 * Registered listeners. The list never holds the same delegate twice, because addDelegate
	 * checks for it first.
	 */
	private final ArrayList<IHealthExamHistoryDelegate> mDelegates = new ArrayList<IHealthExamHistoryDelegate>();
	public interface IHealthExamHistoryDelegate {
		void onHealthExamDataChanged(final int babyid);
		void onHealthExamDelete(final int babyid, final int result);
	}

	/**
	 * Orders calendars newest first, since an earlier lhs returns 1. For example, Mar 1 against
	 * Mar 2 gives 1, so Mar 2 sorts ahead. Equal instants return 0, so a TreeMap using this
	 * comparator treats them as one key.
	 */
	public static final Comparator<GregorianCalendar> sCmpCalendarDesc = new Comparator<GregorianCalendar>() {
		@Override
		public int compare(GregorianCalendar lhs, GregorianCalendar rhs) {
			if (lhs.before(rhs)) {
				return 1;
			} else if (lhs.after(rhs)) {
				return -1;
			}

			return 0;
		}
	};

	/**
	 * Orders records by _modifytime, newest first, using the same before/after rule as
	 * sCmpCalendarDesc.
	 */
	public static final Comparator<CoreDataHealthExamHistory> sCompareDesc = new Comparator<CoreDataHealthExamHistory>() {
		@Override
		public int compare(CoreDataHealthExamHistory lhs, CoreDataHealthExamHistory rhs) {
			GregorianCalendar lhsTime = new GregorianCalendar();
			lhsTime.setTime(lhs._modifytime);

			GregorianCalendar rhsTime = new GregorianCalendar();
			rhsTime.setTime(rhs._modifytime);
			
			if (lhsTime.before(rhsTime))
				return 1;
			if (lhsTime.after(rhsTime))
				return -1;

			return 0;
		}
	};

	public void addDelegate(IHealthExamHistoryDelegate delegate) {
		if (!mDelegates.contains(delegate)) {
			mDelegates.add(delegate);
		}
	}

	public void delDelegate(IHealthExamHistoryDelegate delegate) {
		if (mDelegates.contains(delegate)) {
			mDelegates.remove(delegate);
		}
	}
	
	private void notifyDelegate(final int babyid) {
		// Iterates over a copy, so a delegate can add or remove itself inside the callback without
		// disturbing this loop.
		ArrayList<IHealthExamHistoryDelegate> delegates = new ArrayList<IHealthExamHistoryDelegate>(mDelegates);
		for (IHealthExamHistoryDelegate delegate : delegates) {
			delegate.onHealthExamDataChanged(babyid);
		}
	}
	
	private void notifyDeleteHistory(final int babyid, final int result) {
		// Copies the list for the same reason as notifyDelegate: listeners may unregister while
		// the loop is running.
		ArrayList<IHealthExamHistoryDelegate> delegates = new ArrayList<IHealthExamHistoryDelegate>(mDelegates);
		for (IHealthExamHistoryDelegate delegate : delegates) {
			delegate.onHealthExamDelete(babyid, result);
		}
	}
	

	/**
	 * Groups records under the calendar that BabyEvent.getIntDate returns for each record's _time.
	 * Records within one key keep their input order, and keys follow cmp. Two records whose
	 * converted times compare equal end up in one list.
	 */
	public static TreeMap<GregorianCalendar, ArrayList<CoreDataHealthExamHistory>> generateDaySplitMap(List<CoreDataHealthExamHistory> histories, Comparator<GregorianCalendar> cmp) {
		final TreeMap<GregorianCalendar, ArrayList<CoreDataHealthExamHistory>> results = new TreeMap<GregorianCalendar, ArrayList<CoreDataHealthExamHistory>>(cmp);
		for (int i = 0; i < histories.size(); i++) {
			CoreDataHealthExamHistory history = histories.get(i);
			GregorianCalendar time = new GregorianCalendar();
			time.setTime(history._time);

			final GregorianCalendar intCalendar = BabyEvent.getIntDate(time, true);
			ArrayList<CoreDataHealthExamHistory> records = results.get(intCalendar);
			if (records == null) {
				records = new ArrayList<CoreDataHealthExamHistory>();
				records.add(history);
				results.put(intCalendar, records);
			} else {
				records.add(history);
			}

		}

		return results;
	}

	public TreeMap<GregorianCalendar, ArrayList<CoreDataHealthExamHistory>> historyMap = new TreeMap<GregorianCalendar, ArrayList<CoreDataHealthExamHistory>>();
	/**
	 * The local variable shadows the field. The return statement stores the new map into the field
	 * and returns that same object, so a later clearHistoryMap also empties the map the caller
	 * holds.
	 */
	public TreeMap<GregorianCalendar, ArrayList<CoreDataHealthExamHistory>> loadLocalByBabyid(final int babyid) {
		final List<CoreDataHealthExamHistory> histories = HealthExamHistory.loadDb(babyid);
		final TreeMap<GregorianCalendar, ArrayList<CoreDataHealthExamHistory>> historyMap = HealthExamHistory.generateDaySplitMap((ArrayList<CoreDataHealthExamHistory>) histories, HealthExamHistory.sCmpCalendarDesc);
		return this.historyMap = historyMap;
	}
	
	/**
	 * Asks the server for every record of the baby. On result 0 it replaces all of that baby's
	 * local rows, rebuilds historyMap and notifies delegates. On any other result nothing changes
	 * and no delegate is called.
	 */
	public void updateHealthExamHistory(final int babyid) {
		JSONObject jso = new JSONObject();
		try {
			jso.put("babyid", babyid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Network.getInstance().postDataTask(RequestCommand.QUERYBABYHEALTHEXAMRECORD.getCommand(), "toolbox/service", jso,  new OnOpResult() {
			@Override
			public void onOpResult(long id, String command,
					JSONObject jsonData, int result) {
				// A response without "records" produces an empty list, which still wipes the
				// baby's stored rows and leaves historyMap empty.
				if (result == 0) {
					ArrayList<CoreDataHealthExamHistory> histories = generateHealthExamList(babyid, jsonData);
					HealthExamHistory.saveAllToDb(babyid, histories);
					final TreeMap<GregorianCalendar, ArrayList<CoreDataHealthExamHistory>> daySplitmap = HealthExamHistory.generateDaySplitMap(histories, HealthExamHistory.sCmpCalendarDesc);
					
					HealthExamHistory.this.historyMap = daySplitmap;
					HealthExamHistory.sInstance.notifyDelegate(babyid);
				}
				
			}
		});
	}
	
	/**
	 * photos holds URLs that already exist and savedPhoto holds local file paths to upload. The
	 * caller's record object is changed in place, because its "photo" key is overwritten with the
	 * combined list.
	 */
	public void addHealthExamHistory(final int babyid, JSONObject record, JSONArray photos, JSONArray savedPhoto, final OnOpResult onOpResult) {
		final Hashtable<String, Object> objParams = new Hashtable<String, Object>();
		JSONObject commandData = new JSONObject();
		try {
			commandData.put("babyid", babyid);
			final JSONArray jsonaryPhotoParams = generatePhotoData(photos, savedPhoto, objParams);
			record.put("photo", jsonaryPhotoParams);
			commandData.put("record", record);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Network.getInstance().submitBabyEvent("toolbox/healthexam/add", 0, null, null, null, commandData, objParams, new OnOpResult() {
			@Override
			public void onOpResult(long id, String command, JSONObject jsonData, int result) {
				// On success the returned record is stored and filed into historyMap, but no
				// delegate is notified. The caller's callback runs for every result, including
				// failures.
				if (result == 0) {
					CoreDataHealthExamHistory history = generateHealthExamHistory(babyid, jsonData);
					if (history != null) {
						HealthExamHistory.saveDb(history);
						addToDayMap(history);
					}
				}
				if (onOpResult != null) {
					onOpResult.onOpResult(id, command, jsonData, result);
				}
			}
		});
	}
	
	/**
	 * Files the record under its _time as it is. Lookup goes through historyMap's comparator, so a
	 * time equal to an existing key joins that day's list instead of creating a new entry.
	 */
	private void addToDayMap(CoreDataHealthExamHistory history) {
		GregorianCalendar time = new GregorianCalendar();
		time.setTime(history._time);
		ArrayList<CoreDataHealthExamHistory> histories = historyMap.get(time);
		if (histories == null) {
			histories = new ArrayList<CoreDataHealthExamHistory>();
			historyMap.put(time, histories);
		}
		histories.add(history);
	}
	
	/**
	 * Same request shape as addHealthExamHistory, plus recordid to choose the record being
	 * replaced.
	 */
	public void editHealthExamHistory(final int babyid, final int recordid, JSONObject record, JSONArray photos, JSONArray savedPhoto, final OnOpResult onOpResult) {
		final Hashtable<String, Object> objParams = new Hashtable<String, Object>();
		JSONObject commandData = new JSONObject();
		try {
			commandData.put("babyid", babyid);
			commandData.put("recordid", recordid);
			final JSONArray jsonaryPhotoParams = generatePhotoData(photos, savedPhoto, objParams);
			record.put("photo", jsonaryPhotoParams);
			commandData.put("record", record);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Network.getInstance().submitBabyEvent("toolbox/healthexam/edit", 0, null, null, null, commandData, objParams, new OnOpResult() {
			@Override
			public void onOpResult(long id, String command, JSONObject jsonData, int result) {
				if (result == 0) {
					CoreDataHealthExamHistory history = generateHealthExamHistory(babyid, jsonData);
					if (history != null) {
						// The row is replaced using the _recordId parsed from the response, while
						// the in-memory scan below matches on the recordid parameter.
						HealthExamHistory.updateDb(babyid, history._recordId, history);
						// The record's date may have changed, so every day list is scanned rather
						// than only its old day. Days left empty are removed through the iterator,
						// which avoids a concurrent-modification error.
						Iterator<ArrayList<CoreDataHealthExamHistory>> it = historyMap.values().iterator();
						while (it.hasNext()) {
							ArrayList<CoreDataHealthExamHistory> records = it.next();
							// The loop runs backwards so that removing index i does not shift
							// entries it has not yet checked.
							for (int i = records.size() - 1; i >= 0; i--) {
								if (records.get(i)._recordId == recordid) {
									records.remove(i);
								}
							}
							if (records.isEmpty()) {
								it.remove();
							}
						}
						// A response record without a time is dropped from the map entirely rather
						// than filed under a null key.
						if (history._time != null) {
							addToDayMap(history);
						}
					}
				}
				if (onOpResult != null) {
					onOpResult.onOpResult(id, command, jsonData, result);
				}
			}
		});
	}
	
	/**
	 * Builds the record's "photo" array. Each local path at index i becomes the placeholder
	 * "PHOTOi" plus a multipart part named "$.record.photo[i]" with file name "PHOTOi.jpg".
	 * Existing URLs are then appended after the placeholders. For example, two paths and one URL
	 * give ["PHOTO0", "PHOTO1", url], with two file parts in objParams.
	 */
	private JSONArray generatePhotoData(JSONArray imgurls, JSONArray pathurls, final Map<String, Object> objParams) {
		final JSONArray jsPhotoArray = new JSONArray();
		if (pathurls != null && pathurls.length() > 0) {
			for (int i = 0; i < pathurls.length(); i++) {
				final String id = String.format("PHOTO%d", i);
				final String jsonName = String.format("$.record.photo[%d]", i);
				final String photoPath = pathurls.optString(i);
				// The local class captures the final id and jsonName of the current iteration, so
				// each upload part reports its own name.
				class UserPhotoObject extends Network.FormPhotoObject {
					public UserPhotoObject(String path) {
						super(path);
					}

					@Override
					public String getName() {
						return jsonName;
					}

					@Override
					public String getFileName() {
						return id + ".jpg";
					}

					@Override
					public String getMimeType() {
						return Mime.MIME_IMAGE_JPEG.getMimeType();
					}
				}

				jsPhotoArray.put(id);
				objParams.put(jsonName, new UserPhotoObject(photoPath));
			}
		}
		if (imgurls != null && imgurls.length() > 0) {
			for (int i = 0; i < imgurls.length(); i++) {
				jsPhotoArray.put(imgurls.optString(i));
			}
		}
		return jsPhotoArray;
	}
	
	/**
	 * calendar must compare equal to the day key under which the record sits in historyMap. If it
	 * does not, the map is left unchanged, although the local row is still deleted.
	 */
	public void deleteHealthExamHistory(final int babyid, final int recordid, final GregorianCalendar calendar) {
		JSONObject jso = new JSONObject();
		JSONArray jsa = new JSONArray();
		try {
			jso.put("babyid", babyid);
			jsa.put(recordid);
			// The server takes a list of ids; here it always contains exactly one.
			jso.put("recordids", jsa);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Network.getInstance().postDataTask(RequestCommand.DELETEBABYHEALTHEXAMRECORD.getCommand(), "toolbox/healthexam/delete", jso,  new OnOpResult() {
			@Override
			public void onOpResult(long id, String command,
					JSONObject jsonData, int result) {
				if (result == 0) {
					
					ArrayList<CoreDataHealthExamHistory> histories = historyMap.get(calendar);
					if (histories != null) {
						for (CoreDataHealthExamHistory history : histories) {
							if (history._recordId == recordid) {
								// The break right after the remove keeps the for-each from
								// advancing over a list it has just changed.
								histories.remove(history);
								if (histories.size() == 0) {
									historyMap.remove(calendar);
								}
								break;
							}
						}
					}
					HealthExamHistory.deleteDb(babyid, recordid);
					
					// Called only on success, so delegates always receive result 0 here.
					HealthExamHistory.this.notifyDeleteHistory(babyid, result);
				}	
			}
		});
	}
	
	/**
	 * Reads the "records" array in order. If it is absent or empty, the result is an empty list.
	 */
	private ArrayList<CoreDataHealthExamHistory> generateHealthExamList(final int babyid, final JSONObject data) {
		ArrayList<CoreDataHealthExamHistory> historyList = new ArrayList<CoreDataHealthExamHistory>();
		JSONArray histories = data.optJSONArray("records");
		if (histories != null && histories.length() > 0) {
			for (int i = 0; i < histories.length(); i++) {
				JSONObject json = histories.optJSONObject(i);
				CoreDataHealthExamHistory history = generateHealthExamHistory(babyid, json);
				historyList.add(history);
			}
		}
		return historyList;
	}
	
	/**
	 * Keys missing from data leave their fields at default values. The whole "record" object is
	 * kept as a JSON string in _record, and _time is set only when record.time is present.
	 */
	private CoreDataHealthExamHistory generateHealthExamHistory(final int babyid, final JSONObject data) {
		CoreDataHealthExamHistory history = new CoreDataHealthExamHistory();
		history._babyId = babyid;
		history._recordId = data.optInt("recordid");
		
		JSONObject jsonModifytime = data.optJSONObject("createtime");
		if (jsonModifytime != null) {
			GregorianCalendar calModifytime = BabyEvent.parseDateTimeValue(jsonModifytime);
			history._createtime = calModifytime.getTime();
		}
		JSONObject jsonModify = data.optJSONObject("modifytime");
		if (jsonModify != null) {
			GregorianCalendar modifytime = BabyEvent.parseDateTimeValue(jsonModify);
			history._modifytime = modifytime.getTime();
		}
		JSONObject record = data.optJSONObject("record");
		if (record != null) {
			history._record = record.toString();
			JSONObject time = record.optJSONObject("time");
			if (time != null) {
				// date
				GregorianCalendar datetime = BabyEvent.parseDateTimeValue(time);
				history._time = BabyEvent.getIntDate(datetime, true).getTime();
			}
		}
	
		return history;
	}

	/**
	 * Returns null when no DAO is available or the query fails, and otherwise returns the baby's
	 * rows in the order the database gives them.
	 */
	private static List<CoreDataHealthExamHistory> loadDb(int babyid) {
		DaoImpl dao = CoreDataHealthExamHistory.newDaoImpl();
		if (dao == null) return null;
		try {
			return dao.queryBuilder().where().eq("babyId", babyid).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void saveDb(final CoreDataHealthExamHistory history) {
		DaoImpl dao = CoreDataHealthExamHistory.newDaoImpl();
		if (dao == null) return;
		try {
			dao.create(history);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private static void updateDb(final int babyid, final int recordid, final CoreDataHealthExamHistory history) {
		final DaoImpl dao = CoreDataHealthExamHistory.newDaoImpl();
		if (dao == null) return;
		try {
			// The delete and the re-insert run as one batch, so the record is replaced rather than
			// duplicated.
			dao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					DeleteBuilder<CoreDataHealthExamHistory, Void> query = dao.deleteBuilder();
					query.where().eq("babyId", babyid).and().eq("recordId", recordid);
					query.delete();
					dao.create(history);
					return null;
				}
				
			});
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private static void deleteDb(final int babyid, final int recordid) {
		DaoImpl dao = CoreDataHealthExamHistory.newDaoImpl();
		if (dao == null) return;
		try {
			DeleteBuilder<CoreDataHealthExamHistory, Void> query = dao.deleteBuilder();
			query.where().eq("babyId", babyid).and().eq("recordId", recordid);
			query.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private static void deleteDbByBabyid(final int babyid) {
		DaoImpl dao = CoreDataHealthExamHistory.newDaoImpl();
		if (dao == null) return;
		try {
			DeleteBuilder<CoreDataHealthExamHistory, Void> query = dao.deleteBuilder();
			query.where().eq("babyId", babyid);
			query.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears all of the baby's rows before the batch insert. An empty list therefore leaves the
	 * baby with no stored records.
	 */
	private static void saveAllToDb(final int babyid, final ArrayList<CoreDataHealthExamHistory> histories) {
		HealthExamHistory.deleteDbByBabyid(babyid);
		final DaoImpl dao = CoreDataHealthExamHistory.newDaoImpl();
		if (dao != null) {
			try {
				dao.callBatchTasks(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (int i = 0; i < histories.size(); i++) {
							CoreDataHealthExamHistory history = histories.get(i);
							dao.create(history);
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
	}

	/**
	 * Empties the current map object in place. It does not replace it, so every holder of that
	 * reference sees it empty.
	 */
	public void clearHistoryMap() {
		this.historyMap.clear();
	}
}
