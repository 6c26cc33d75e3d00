/*
 * Keeps, per baby id, a JSON array of shared event codes, held in memory and mirrored to a
 * database table. Query, share and cancel each post a request to the network service with a result
 * object. When the result code is 0, that object updates the cache and the database: a query
 * replaces the stored array, a share merges codes in and a cancel removes them. Registered
 * delegates are then told the request id, baby id and result code, whether or not the request
 * succeeded. checkLoadDb fills the cache from the database the first time it is called.
 */
package com.velvivex.guardiancare.data;

import android.util.SparseArray;

import com.velvivex.guardiancare.storage.CoreDataSharedSetting;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.Network.OnOpResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedSetting {

	public interface ISharedSettingDelegate {
		
		public void onQueryShareEvent(long requestId, int babyId, int result);
		public void onShareEvent(long requestId, int babyId, int result);
		public void onCancelShareEvent(long requestId, int babyId, int result);
	}

	/**
	 * Single shared instance; the static result classes reach the cache and the delegates through
	 * it.
	 */
	public static final SharedSetting sInstance = new SharedSetting();

	/**
	 * Keyed by baby id; each value is whatever array the last query, share, cancel or database
	 * load stored for that baby.
	 */
	private final SparseArray<JSONArray> mEnableTypes = new SparseArray<JSONArray>();
	private final ArrayList<ISharedSettingDelegate> mDelegates = new ArrayList<ISharedSettingDelegate>();

	private boolean mDbLoaded = false;

	/**
	 * Returns null for a baby id with no entry, since SparseArray.get gives null when the key is
	 * absent.
	 */
	public JSONArray getSharedSettingByBabyId(int babyId) {
		return mEnableTypes.get(babyId);
	}

	public long querySharedSetting(int babyId) {
		return Network.getInstance().postDataTask(RequestCommand.QUERYSHAREEVENT.getCommand(),
				"kidsrun/service", Network.createJSONObject("babyid", babyId),
				new SharedSettingResult(babyId));
	}

	/**
	 * Builds the list by skipping entries that are not integers and codes for which
	 * BabyEvent.valueOf returns null, keeping the array's order; a null or empty array gives an
	 * empty list.
	 */
	public static ArrayList<BabyEvent> parseEvents(JSONArray array) {
		ArrayList<BabyEvent> list = new ArrayList<BabyEvent>();

		if (array != null) {
			final int count = array.length();
			if (count > 0) {
				for (int i = 0; i < count; ++i) {
					int event;
					try {
						event = array.getInt(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}

					BabyEvent eventType = BabyEvent.valueOf(event);
					if (eventType != null)
						list.add(eventType);
				}
			}
		}

		return list;
	}

	/**
	 * The list must not be null; each event's getEvent code is written in list order.
	 */
	public static JSONArray encodeToArray(ArrayList<BabyEvent> list) {
		JSONArray array = new JSONArray();

		final int count = list.size();
		for (int i = 0; i < count; ++i)
			array.put(list.get(i).getEvent());

		return array;
	}

	public long setSharedSetting(int babyId, JSONArray events) {
		return Network.getInstance().postDataTask(RequestCommand.SHAREEVENT.getCommand(),
				"kidsrun/service", getSharedEventRequest(babyId, events),
				new ShareEventResult(babyId, events));
	}

	private static JSONObject getSharedEventRequest(int babyId, JSONArray events) {
		JSONObject json = new JSONObject();
		try {
			json.put("babyid", babyId);
			json.put("events", events);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Merges the shared events into the stored ones without duplicates, with existing codes first;
	 * for example, stored [1,2] and events [2,3] give [1,2,3], provided each code maps to a
	 * BabyEvent. The database is written before the cache.
	 */
	private void shareEvents(int babyId, JSONArray events) {
		ArrayList<BabyEvent> array = parseEvents(mEnableTypes.get(babyId));
		ArrayList<BabyEvent> list = parseEvents(events);

		for (BabyEvent event : list) {
			if (!array.contains(event))
				array.add(event);
		}

		JSONArray jsonArray = encodeToArray(array);

		addToDb(babyId, jsonArray);

		mEnableTypes.put(babyId, jsonArray);
	}

	public long cancelSharedSetting(int babyId, JSONArray events) {
		return Network.getInstance().postDataTask(RequestCommand.CANCELSHAREEVENT.getCommand(),
				"kidsrun/service", getCancelSharedEventRequest(babyId, events),
				new CancelShareEventResult(babyId, events));
	}

	private static JSONObject getCancelSharedEventRequest(int babyId, JSONArray events) {
		JSONObject json = new JSONObject();
		try {
			json.put("babyid", babyId);
			json.put("events", events);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Each cancelled event drops only its first match, through ArrayList.remove(Object); for
	 * example, stored [1,2,3] and cancel [2,5] give [1,3]. Codes that are not stored are ignored.
	 */
	private void cancelShare(int babyId, JSONArray events) {
		ArrayList<BabyEvent> array = parseEvents(mEnableTypes.get(babyId));
		ArrayList<BabyEvent> list = parseEvents(events);

		for (BabyEvent event : list) {
			if (array.contains(event))
				array.remove(event);
		}

		JSONArray jsonArray = encodeToArray(array);

		addToDb(babyId, jsonArray);

		mEnableTypes.put(babyId, jsonArray);
	}

	public void addDelegate(ISharedSettingDelegate delegate) {
		if (!mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}

	public void delDelegate(ISharedSettingDelegate delegate) {
		if (mDelegates.contains(delegate))
			mDelegates.remove(delegate);
	}

	private void notifyQueryShareEvent(long requestId, int babyId, int result) {
		// Iterating over a copy lets a delegate add or remove itself during the callback without a
		// ConcurrentModificationException.
		ArrayList<ISharedSettingDelegate> set = (ArrayList<ISharedSettingDelegate>) mDelegates.clone();
		for (ISharedSettingDelegate delegate : set)
			delegate.onQueryShareEvent(requestId, babyId, result);
	}

	private void notifyShareEvent(long requestId, int babyId, int result) {
		ArrayList<ISharedSettingDelegate> set = (ArrayList<ISharedSettingDelegate>) mDelegates.clone();
		for (ISharedSettingDelegate delegate : set)
			delegate.onShareEvent(requestId, babyId, result);
	}

	private void notifyCancelShareEvent(long requestId, int babyId, int result) {
		ArrayList<ISharedSettingDelegate> set = (ArrayList<ISharedSettingDelegate>) mDelegates.clone();
		for (ISharedSettingDelegate delegate : set)
			delegate.onCancelShareEvent(requestId, babyId, result);
	}

	/**
	 * mDbLoaded is left set, so a later checkLoadDb call does not reload the table.
	 */
	public void onLogout() {
		mEnableTypes.clear();

		mDelegates.clear();
	}

	public void checkLoadDb() {
		if (mDbLoaded)
			return;

		// The flag is set before loading, so a load that fails is not retried.
		mDbLoaded = true;

		loadDb();
	}

	/**
	 * When no DAO is available, this returns and the cache keeps its contents. A failed query
	 * still clears the cache and leaves it empty.
	 */
	private void loadDb() {
		CoreDataSharedSetting.DaoImpl dao = CoreDataSharedSetting.newDaoImpl();
		if (dao == null)
			return;

		List<CoreDataSharedSetting> list = null;
		try {
			list = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		mEnableTypes.clear();
		if (list != null) {
			for (CoreDataSharedSetting data : list) {
				JSONArray array = Network.parseJSONArray(data._events);
				mEnableTypes.put(data._babyId, array);
			}
		}
	}

	private static void addToDb(int babyId, JSONArray array) {
		CoreDataSharedSetting.DaoImpl dao = CoreDataSharedSetting.newDaoImpl();

		CoreDataSharedSetting data = new CoreDataSharedSetting();

		data._babyId = babyId;
		// A null array is stored as an empty string.
		data._events = (array != null) ? Network.encodeJSONArray(array) : "";

		try {
			dao.createOrUpdate(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private static class SharedSettingResult implements OnOpResult {

		private final int _babyId;

		public SharedSettingResult(int babyId) {
			super();

			_babyId = babyId;
		}

		@Override
		public void onOpResult(long requestId, String command, JSONObject json, int result) {
			// On success the server's "events" array replaces the cached one; delegates are
			// notified for any result code.
			if (result == 0) {
				JSONArray array = Network.parseJSONArrayValue(json, "events");

				addToDb(_babyId, array);

				sInstance.mEnableTypes.put(_babyId, array);
			}

			sInstance.notifyQueryShareEvent(requestId, _babyId, result);
		}
	}

	private static class ShareEventResult implements OnOpResult {

		private final int _babyId;
		private final JSONArray _events;

		public ShareEventResult(int babyId, JSONArray events) {
			super();

			_babyId = babyId;
			_events = events;
		}

		@Override
		public void onOpResult(long requestId, String command, JSONObject json, int result) {
			// The events captured when the request was made are merged only on success.
			if (result == 0) {
				sInstance.shareEvents(_babyId, _events);
			}

			sInstance.notifyShareEvent(requestId, _babyId, result);
		}
	}

	private static class CancelShareEventResult implements OnOpResult {

		private final int _babyId;
		private final JSONArray _events;

		public CancelShareEventResult(int babyId, JSONArray array) {
			super();

			_babyId = babyId;
			_events = array;
		}

		@Override
		public void onOpResult(long requestId, String command, JSONObject json, int result) {
			if (result == 0) {
				sInstance.cancelShare(_babyId, _events);
			}

			sInstance.notifyCancelShareEvent(requestId, _babyId, result);
		}
	}
}
