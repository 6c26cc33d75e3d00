/*
 * Caches, per baby id, the notification events the server reports as subscribed, and mirrors them
 * to a local database table through CoreDataNotificationSetting. Request methods build a JSON body
 * with "babyid", plus "events" as codes where needed, and post it to "kidsrun/service" through
 * Network. Each request passes a private handler that, on error 0, updates the cache, the database
 * or both, then forwards the command and error code to every observer. The cache is filled from
 * the database on the first getEnableNotifications call. onLogout drops cache, observers and the
 * loaded flag, so the next read reloads.
 */
package com.velvivex.guardiancare.data;

import android.util.SparseArray;

import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.storage.CoreDataNotificationSetting;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettings {
	public static final NotificationSettings sInstance = new NotificationSettings();

	public interface NotificationSettingChangeObserver {
		void onResult(int babyId, RequestCommand command, int error);
	}

	private boolean mDbLoaded = false;

	/**
	 * Baby id to the events that baby is subscribed to; a missing key or a null value both mean
	 * none are known.
	 */
	private final SparseArray<ArrayList<BabyEvent>> mEnableNotifications = new SparseArray<ArrayList<BabyEvent>>();

	private final ArrayList<NotificationSettingChangeObserver> mObservers = new ArrayList<NotificationSettingChangeObserver>();

	public void addObserver(NotificationSettingChangeObserver observer) {
		mObservers.add(observer);
	}

	public void removeObserver(NotificationSettingChangeObserver observer) {
		mObservers.remove(observer);
	}

	/**
	 * Observers are called over a copy, so one can remove itself from inside onResult without
	 * disturbing the loop.
	 */
	private ArrayList<NotificationSettingChangeObserver> copyObs() {
		return new ArrayList<NotificationSettingChangeObserver>(mObservers);
	}

	private void notifyResult(int babyId, RequestCommand command, int error) {
		Iterator<NotificationSettingChangeObserver> iter = copyObs().iterator();
		while (iter.hasNext()) {
			NotificationSettingChangeObserver observer = iter.next();
			observer.onResult(babyId, command, error);
		}
	}

	/**
	 * Returns the cached list itself, not a copy, so later subscribe or cancel results change the
	 * list a caller holds; null for a baby with nothing cached.
	 */
	public ArrayList<BabyEvent> getEnableNotifications(int babyId) {
		checkLoadDb();
		return mEnableNotifications.get(babyId);
	}

	public void cancelNotification(int babyId, BabyEvent[] events) {
		// Only the numeric event codes are sent, as a flat array, unlike the stored form which
		// wraps each code in an object.
		JSONArray jsonEvents = new JSONArray();
		for (int i = 0; i < events.length; i++) {
			jsonEvents.put(events[i].getEvent());
		}

		JSONObject obj = new JSONObject();
		try {
			obj.put("babyid", babyId);
			obj.put("events", jsonEvents);
		} catch (JSONException e1) {
			e1.printStackTrace();
			// If the body cannot be built, nothing is posted and observers are never told.
			return;
		}

		// The handler keeps the events sent, so the cache can be updated once the server confirms.
		Network.getInstance().postDataTask(
				RequestCommand.CANCELSUBSCRIBENOTIFICATION.getCommand(),
				"kidsrun/service", obj,
				new CancelNotificationRes(babyId, events));
	}

	public void subscribeNotification(int babyId, BabyEvent[] events) {
		JSONArray jsonEvents = new JSONArray();
		for (int i = 0; i < events.length; i++) {
			jsonEvents.put(events[i].getEvent());
		}

		JSONObject obj = new JSONObject();
		try {
			obj.put("babyid", babyId);				
			obj.put("events", jsonEvents);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}

		Network.getInstance().postDataTask(
				RequestCommand.SUBSCRIBENOTIFICATION.getCommand(),
				"kidsrun/service", obj,
				new SubscribeNotificationRes(babyId, events));
	}

	public void queryNotificationSettings(int babyId) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("babyid", babyId);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}

		Network.getInstance().postDataTask(
				RequestCommand.GETSUBSCRIBEDNOTIFICATION.getCommand(),
				"kidsrun/service", obj, new QueryNotificationSettingsRes(
						babyId));
	}

	/**
	 * On success the handler deletes this baby's stored database row.
	 */
	public void breakGuardianRelation(int babyId) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("babyid", babyId);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}

		Network.getInstance().postDataTask(
				RequestCommand.BREAKGUARDIANRELEATION.getCommand(),
				"kidsrun/service", obj, new BreakGuardianRelationRes(babyId));
	}

	private class BreakGuardianRelationRes implements Network.OnOpResult {
		private int mBabyId;

		public BreakGuardianRelationRes(int babyId) {
			mBabyId = babyId;
		}

		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			if (error == 0) {
				removeBaby(mBabyId);
			}
			
			notifyResult(mBabyId, RequestCommand.valueOf(protocol), error);
		}

	}

	private class QueryNotificationSettingsRes implements Network.OnOpResult {
		private final int mBabyId;

		public QueryNotificationSettingsRes(int babyId) {
			mBabyId = babyId;
		}

		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			// Each entry's "evet" code is read in turn; if any entry fails to parse, neither the
			// cache nor the database is touched, though observers are still told.
			if (error == 0) {				
				try {
					ArrayList<BabyEvent> enableEvents = new ArrayList<BabyEvent>();
					
					JSONArray events = jsonObj.getJSONArray("events");
					JSONObject event = null;
					
					for (int i = 0; i < events.length(); i++) {						
						event = events.getJSONObject(i);
						int eventId = event.getInt("evet");
						int id = event.getInt("babyid");
						
						enableEvents.add(BabyEvent.valueOf(eventId));
					}
					
					// The server array is stored unchanged, so it must have the same objects with
					// "evet" that createEventsByJSONArrayString reads back; the cached list is
					// then replaced, not merged.
					updateBaby(mBabyId, events);
					mEnableNotifications.put(mBabyId, enableEvents);
				} catch (JSONException e) {					
				}
			}

			notifyResult(mBabyId, RequestCommand.valueOf(protocol), error);
		}

	}

	private class SubscribeNotificationRes implements Network.OnOpResult {
		private final int mBabyId;
		private final BabyEvent[] mEvents;

		public SubscribeNotificationRes(int babyId, BabyEvent[] events) {
			mBabyId = babyId;
			mEvents = events;
		}

		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			if (error == 0) {
				// Sent events are merged into the cached list without duplicates, comparing enum
				// identity. Example: cached [A] and subscribed [A, B] gives [A, B]. With nothing
				// cached, a new list of exactly the sent events is stored.
				ArrayList<BabyEvent> enableEvents = mEnableNotifications
						.get(mBabyId);
				if (enableEvents != null) {
					for (int i = 0; i < mEvents.length; i++) {
						boolean added = false;

						for (int j = 0; j < enableEvents.size(); j++) {
							if (enableEvents.get(j) == mEvents[i]) {
								added = true;

								break;
							}
						}

						if (!added) {
							enableEvents.add(mEvents[i]);
						}
					}
				} else {
					enableEvents = new ArrayList<BabyEvent>();

					for (int i = 0; i < mEvents.length; i++) {
						enableEvents.add(mEvents[i]);
					}

					mEnableNotifications.put(mBabyId, enableEvents);
				}

				updateBabyEvents(mBabyId, enableEvents);
			}

			notifyResult(mBabyId, RequestCommand.valueOf(protocol), error);
		}

	}

	private class CancelNotificationRes implements Network.OnOpResult {
		private final int mBabyId;
		private final BabyEvent[] mEvents;

		public CancelNotificationRes(int babyId, BabyEvent[] events) {
			mBabyId = babyId;
			mEvents = events;
		}

		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			if (error == 0) {
				// Each cancelled event removes its first matching entry. Example: cached [A, B, C]
				// with [B] cancelled gives [A, C]. Events not in the list are ignored.
				ArrayList<BabyEvent> enableEvents = mEnableNotifications
						.get(mBabyId);
				if (enableEvents != null) {

					for (int i = 0; i < mEvents.length; i++) {
						for (int j = 0; j < enableEvents.size(); j++) {
							if (enableEvents.get(j) == mEvents[i]) {
								enableEvents.remove(j);

								break;
							}
						}
					}
				}

				// With no cached list the row is written with its events left unset, since the
				// list passed is null.
				updateBabyEvents(mBabyId, enableEvents);
			}

			notifyResult(mBabyId, RequestCommand.valueOf(protocol), error);
		}

	}

	public void onLogout() {
		mEnableNotifications.clear();
		// Observers are cleared too, so listeners must register again after the next login.
		mObservers.clear();
		mDbLoaded = false;
	}

	public void checkLoadDb() {
		if (!mDbLoaded) {
			// The flag is set before loading, so the database is read at most once per login even
			// if that read throws.
			mDbLoaded = true;
			loadDb();
		}
	}

	/**
	 * Each stored row replaces the cached list for its baby id. A row whose events string yields
	 * no entries maps to null. An SQL failure keeps the rows already read.
	 */
	private void loadDb() {
		mEnableNotifications.clear();

		CoreDataNotificationSetting.DaoImpl coreDao = CoreDataNotificationSetting
				.newDaoImpl();

		try {
			coreDao.queryForAll();

			for (CoreDataNotificationSetting setting : coreDao) {
				mEnableNotifications.put(setting._babyid,
						createEventsByJSONArrayString(setting._events));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates or overwrites the one row keyed by this baby id; SQL errors are only logged.
	 */
	public static void updateBaby(int babyId, JSONArray events) {
		CoreDataNotificationSetting.DaoImpl coreDao = CoreDataNotificationSetting
				.newDaoImpl();
		try {
			coreDao.createOrUpdate(createCoreDataNotificationSetting(babyId,
					events));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void updateBabyEvents(int babyId, ArrayList<BabyEvent> events) {
		CoreDataNotificationSetting.DaoImpl coreDao = CoreDataNotificationSetting
				.newDaoImpl();
		try {
			coreDao.createOrUpdate(createCoreDataNotificationSetting(babyId,
					events));
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public static void removeBaby(int babyId) {
		CoreDataNotificationSetting.DaoImpl coreDao = CoreDataNotificationSetting
				.newDaoImpl();
		try {
			coreDao.deleteById(babyId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static CoreDataNotificationSetting createCoreDataNotificationSetting(
			int babyId, JSONArray events) {
		CoreDataNotificationSetting coreData = new CoreDataNotificationSetting();
		coreData._babyid = babyId;

		coreData._events = Network.encodeJSONArray(events);

		return coreData;
	}

	/**
	 * Builds the stored form: one object per event holding its "evet" code and "babyid". A null
	 * list leaves _events unset.
	 */
	public static CoreDataNotificationSetting createCoreDataNotificationSetting(
			int babyId, ArrayList<BabyEvent> events) {
		CoreDataNotificationSetting coreData = new CoreDataNotificationSetting();
		coreData._babyid = babyId;

		if (events != null) {
			JSONArray jsonEvents = new JSONArray();

			for (BabyEvent event : events) {

				JSONObject obj = new JSONObject();
				try {
					obj.put("evet", event.getEvent());
					obj.put("babyid", babyId);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}

				jsonEvents.put(obj);
			}

			coreData._events = Network.encodeJSONArray(jsonEvents);
		}

		return coreData;
	}
	
	/**
	 * Reads "evet" from each stored object and maps it through BabyEvent.valueOf, skipping entries
	 * that are not objects or lack that key. Returns null, not an empty list, for a null string, a
	 * null result from Network.parseJSONArray, or an empty array.
	 */
	public static ArrayList<BabyEvent> createEventsByJSONArrayString(String jsonArrayString)
	{
		ArrayList<BabyEvent> result = null;
		
		if (jsonArrayString != null) {
			JSONArray jsonEvents = Network.parseJSONArray(jsonArrayString);
			if (jsonEvents != null && jsonEvents.length() != 0) {
				result = new ArrayList<BabyEvent>();
				
				for (int i = 0; i < jsonEvents.length(); i++) {
					int event;
					
					try {
						JSONObject obj = jsonEvents.getJSONObject(i);
						if (obj == null) {
							continue;
						}
						
						event = obj.getInt("evet");
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}					
					
					result.add(BabyEvent.valueOf(event));
				}
			}
		}
		
		return result;
	}
}
