/*
 * Holds the diary timeline in memory, mirrors it in a local database and keeps it in step with the
 * server. Server query results are turned into DiaryEvent objects, written to the database, then
 * merged into DiaryList. DiaryList indexes diaries by id, by month for a sectioned list view, and
 * by whether they carry photos. Diaries created or edited on the device go into a queue that
 * uploads one at a time, each response starting the next upload. All of this state hangs off the
 * shared sInstance. Listeners registered as delegates hear about list reloads, deletions and
 * upload state changes.
 */
package com.velvivex.guardiancare.diary;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.velvivex.guardiancare.storage.CoreDataDiaryEvent;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryData {
	/**
	 * Built when the class loads; DiaryEvent state changes and every static helper below reach the
	 * delegates and the list through this one instance.
	 */
	public static final DiaryData sInstance = new DiaryData();
	public DiaryList mDiaryList = new DiaryList();

	/**
	 * Registered listeners; the notify methods loop over a clone of this list, so a delegate may
	 * add or remove itself inside a callback without disturbing the loop.
	 */
	private ArrayList<ToddlerCareDiaryDelegate> mDelegates = new ArrayList<ToddlerCareDiaryDelegate>();
	
	/**
	 * onLogout sets this back to false, so the next checkLoadDb reloads from the database.
	 */
	private boolean mDbLoaded = false;      // 是否已调用过 loadDB
	/**
	 * Static so it survives a logout; set by checkDiaries and cleared by DiaryList.clear, so a
	 * fresh query runs after every clear.
	 */
	private static boolean mFirstChecked;

	/**
	 * The int values are what the database stores, through intValue when saving and valueOf(int)
	 * when loading, so they must not change.
	 */
	public static enum DiaryState {
		StateNormal(0),
		StateLocal(1),
		StatePosting(2);
		private int _state;
		private DiaryState(int state) {
			_state = state;
		}
		public int intValue() {
			return _state;
		}
		/**
		 * Any value other than 0, 1 or 2 gives null, and createEventByCoreDataDiaryEvent stores
		 * that result as is.
		 */
		public static DiaryState valueOf(int state) {
			switch (state) {
			case 0: return StateNormal;
			case 1: return StateLocal;
			case 2: return StatePosting;
			}
			return null;
		}
	}

	/**
	 * An id above zero is a server id, zero marks a new diary, and a negative id is a temporary id
	 * that addEvent gives until the upload returns the server id.
	 */
	public static class DiaryEvent {
		public int      _diaryid;

		// System Key Value
		public GregorianCalendar _time;
		/**
		 * _time decides the month group and every sort order, so it must be set before the event
		 * is added to a DiaryList.
		 */
		public GregorianCalendar _modifyTime;
		/**
		 * Holds the editable fields: content, shared, userid, sizeinfo, address, longitude and
		 * latitude, plus the server's photo array under "photo".
		 */
		public JSONObject        _event;
		/**
		 * Only set from server photos; photos waiting to upload in attachments are checked apart
		 * from this in addEvent and editEvent.
		 */
		public boolean           _hasphoto;
		public DiaryState        _state;

		// Local Value
		public ArrayList<String> attachments;
		/**
		 * deletedPhoto names server photos to drop on the next edit upload, sent joined with ';';
		 * _AttachmentObjects is built from attachments only when formFields runs.
		 */
		public ArrayList<String> deletedPhoto;
		public Network.FormPhotoObject[] _AttachmentObjects;

		// Control Logic
		public boolean disableSubmmit;

		/**
		 * A new diary (id 0) starts as StateLocal because it was never uploaded; any other id
		 * starts StateNormal. Times and _event stay null until updateDiaryData or the database
		 * loader fills them.
		 */
		public DiaryEvent(int diaryid) {
			_diaryid    = diaryid;
			_time       = null;
			_modifyTime = null;
			_event      = null;
			if (diaryid == 0) {
				_state = DiaryState.StateLocal;
			} else {
				_state = DiaryState.StateNormal;
			}
		}

		/**
		 * posting, posted and postFail are the upload state moves; each one tells the delegates at
		 * once. postFail puts the diary back to StateLocal, the state that addEvent re-queues when
		 * it loads from the database.
		 */
		public void posting() {
			_state = DiaryState.StatePosting;
			sInstance.notifyDelegateDiaryStateChanged(this);
		}

		public void posted() {
			_state = DiaryState.StateNormal;
			sInstance.notifyDelegateDiaryStateChanged(this);
		}
		
		public void postFail() {
			_state = DiaryState.StateLocal;
			sInstance.notifyDelegateDiaryStateChanged(this);
		}

		/**
		 * Rebuilds _event from one server diary object and leaves out empty values: an object with
		 * empty content, userid 0 and no coordinates gives {"shared":false}. _hasphoto comes from
		 * the array at files.photo.
		 */
		public void updateDiaryData(JSONObject iodata) {
			_time       = parseDateTimeValue(Network.parseJSONObjectValue(iodata, "time"));
			_modifyTime = parseDateTimeValue(Network.parseJSONObjectValue(iodata, "modifytime"));
			JSONArray arrPhotos = null;
			JSONObject fileinfo = Network.parseJSONObjectValue(iodata, "files");
			if (fileinfo != null) arrPhotos = Network.parseJSONArrayValue(fileinfo, "photo");
			_hasphoto = (arrPhotos != null && arrPhotos.length() > 0);

			// 1024 is the default these calls return when a key is missing, and coordinates are
			// kept only when both differ from it: a longitude of 120.5 with no latitude stores
			// neither.
			double longitude  = Network.parseDoubleValue(iodata, "longitude", 1024);
			double latitude   = Network.parseDoubleValue(iodata, "latitude" , 1024);

			String content    = Network.parseStringValue(iodata, "content"       ,"");
			boolean shared    = Network.parseBooleanExValue(iodata, "shared"  ,false);
			int userid        = Network.parseIntValue(iodata, "userid"        ,0);
			String sizeinfo   = Network.parseStringValue(iodata, "sizeinfo"    ,"");
			String address    = Network.parseStringValue(iodata, "address"       ,"");

			JSONObject event = new JSONObject();
			try {
				if (content.length() > 0) event.put("content", content);
				event.put("shared", shared);
				if (userid != 0) event.put("userid", userid);

				if (sizeinfo.length() > 0) event.put("sizeinfo", sizeinfo);
				if (address.length() > 0) event.put("address", address);

				if (longitude != 1024 && latitude != 1024) {
					event.put("longitude", longitude);
					event.put("latitude", latitude);
				}
				if (arrPhotos != null && arrPhotos.length() > 0) {
					event.put("photo", arrPhotos);
				}
			} catch (JSONException e1) {
			}
			// A JSONException partway through is ignored, so _event keeps whatever fields were put
			// before it.
			_event = event;
		}

		/**
		 * Midnight on the first day of _time's month in the default time zone. Every month key is
		 * built this way, so equal months give equal calendars for the TreeMap and for the indexOf
		 * and remove calls on mMonsKeys.
		 */
		public GregorianCalendar getEventMonDate() {
			int y = _time.get(GregorianCalendar.YEAR);
			int m = _time.get(GregorianCalendar.MONTH);
			return new GregorianCalendar(y, m, 1);
		}

		/**
		 * Builds the multipart fields for diary/editdiary. time is sent as {"utc": seconds}.
		 * diaryid is sent only for a server id (above zero), so a new diary goes without one. Any
		 * JSONException, for example from a missing content key, makes the whole method return
		 * null.
		 */
		public Map<String, Object> formFields() {
			Map<String, Object> params = new HashMap<String, Object>();
			try {
				params.put("time", createJSONObject(_time));
				String content = _event.getString("content");
				if (content == null) content = "";
				params.put("content", content);
				Object shared = _event.get("shared");
				// shared may be a Boolean (as updateDiaryData puts it) or a number; a Boolean is
				// sent as 1 or 0.
				params.put("shared", shared instanceof Boolean ? (((Boolean) shared) ? 1 : 0) : _event.getInt("shared"));
				if (_diaryid > 0) {
					params.put("diaryid", _diaryid);
					if (deletedPhoto != null) {
						// Joins the deleted names with ';' between them: ["a","b"] gives "a;b",
						// and an empty list gives "".
						String deleteStr = new String();
						for (int i = 0; i < deletedPhoto.size(); i++) {
							deleteStr = deleteStr.concat(deletedPhoto.get(i));
							if (i < deletedPhoto.size() - 1)
								deleteStr = deleteStr.concat(";");
						}
						params.put("deletephoto", deleteStr);
					}
				}
				
				String sizeinfo = Network.parseStringValue(_event, "sizeinfo",  "");
				if (sizeinfo.length() > 0) params.put("sizeinfo", sizeinfo);
				
				String address = Network.parseStringValue(_event, "address",  "");
				if (address.length() > 0) params.put("address", address);
				
				
				double longitude   = Network.parseDoubleValue(_event, "longitude" , 1024);
				double latitude    = Network.parseDoubleValue(_event, "latitude", 1024);
				
				if (longitude != 1024 && latitude != 1024) {
					params.put("longitude", longitude);
					params.put("latitude", latitude);
				}
				
				// An existing _AttachmentObjects array is reused, so a retried upload sends the
				// same part objects until releaseFormPhotoObjects clears them.
				createFormPhotoObjects();
				if (_AttachmentObjects != null) {
					if (_AttachmentObjects.length > 0) {
						for (int i = 0; i < _AttachmentObjects.length; i++) {
							params.put(String.format("$.files[%d]", i), _AttachmentObjects[i]);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return params;
		}

		/**
		 * Builds nothing when the array already exists or attachments is null or empty. Each
		 * attachment becomes a JPEG part; with two attachments the parts are
		 * "$.files[0]"/"filename0.jpg" and "$.files[1]"/"filename1.jpg", and the part names match
		 * the field keys formFields adds.
		 */
		public void createFormPhotoObjects() {
			if (_AttachmentObjects == null) {
				if (attachments != null) {
					int atcount = attachments.size();
					if (atcount > 0) {
						_AttachmentObjects = new Network.FormPhotoObject[atcount];
						for (int i = 0; i < attachments.size(); i++) {
							final String jsonPath  = String.format("$.files[%d]", i);
							final String photoName = String.format("filename%d", i);
							final String fileName  = String.format("%s.jpg", photoName);
							String AttachmentPath  = attachments.get(i);
							Network.FormPhotoObject photoParam = new Network.FormPhotoObject(AttachmentPath) {
								@Override
								public String getName() {
									return jsonPath;
								}
								@Override
								public String getFileName() {
									return fileName;
								}
								@Override
								public String getMimeType() {
									return Mime.MIME_IMAGE_JPEG.getMimeType();
								}								
							};
							_AttachmentObjects[i] = photoParam;
						}
					}
				}
			}
		}
		
		/**
		 * Called after a successful upload, so the next formFields call rebuilds the parts from
		 * whatever attachments then holds.
		 */
		public void releaseFormPhotoObjects() {
			if (_AttachmentObjects != null) {
				_AttachmentObjects = null;
			}
		}
		
		/**
		 * Pairs each uploaded part with the last N entries of the returned photo list: with 5
		 * photos and 2 parts, offset is 3, so part 0 gets photos[3] and part 1 gets photos[4].
		 * Nothing is copied when there are more parts than photos.
		 */
		public void copyFormPhotoTo(JSONArray photos) {
			if (_AttachmentObjects != null) {
				if (_AttachmentObjects.length <= photos.length()) {
					int offset = photos.length() - _AttachmentObjects.length;
					for (int i = 0; i < _AttachmentObjects.length; i++) {
						Network.FormPhotoObject photoParam = _AttachmentObjects[i];
						try {
							String path = photos.getString(i + offset);
							// Empty paths are skipped, and a bad entry is logged while the loop
							// carries on with the rest.
							if(!TextUtils.isEmpty(path)){
								photoParam.copyTo(BabyUtility.formatPhotoUrl(path));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps several indexes of the same DiaryEvent objects: mEvents by id, mPhotoEvents for photo
	 * diaries, mGroupEvents by month, and mMonsKeys as the sorted section order. It also holds the
	 * upload queue and its retry timer.
	 */
	public static class DiaryList {
		/**
		 * Newest first. Because the TreeMap uses it, iterating mGroupEvents visits months in the
		 * same order as mMonsKeys after sortKeys, and getPositionByGroupIndex depends on that
		 * match.
		 */
		public static final Comparator<GregorianCalendar> sEventComparetor = new Comparator<GregorianCalendar>() {
			@Override
			public int compare(GregorianCalendar c1, GregorianCalendar c2) {
				if (c1.before(c2)) return 1;
				else if (c1.after(c2)) return -1;
				else return 0;
			}
		};

		/**
		 * Counts of diaries added, changed or removed since the last loadDiaries reset them; the
		 * merge in UpdateOpResult and removeEvent increase them.
		 */
		public int mlastUpdateCount;
		public int mlastUpdatePhotoCount;

		/**
		 * Keyed by diaryid, including negative temporary ids.
		 */
		SparseArray<DiaryEvent>   mEvents = new SparseArray<DiaryEvent>();
		ArrayList<DiaryEvent>     mPhotoEvents = new ArrayList<DiaryEvent>();
		ArrayList<GregorianCalendar> mMonsKeys = new ArrayList<GregorianCalendar>();
		TreeMap<GregorianCalendar, ArrayList<DiaryEvent>> mGroupEvents = new TreeMap<GregorianCalendar, ArrayList<DiaryEvent>>(sEventComparetor);
		/**
		 * Upload queue. The head stays in the list while it is being posted and is removed only
		 * when its response is handled, so the head is always the upload in progress.
		 */
		ArrayList<DiaryEvent>     mQueuedTasks = new ArrayList<DiaryEvent>();
		/**
		 * The server's time tag from the last timetag query, sent back on the next
		 * checkLastDiaries.
		 */
		GregorianCalendar         mLastTimeTag = null;

		/**
		 * Maps a temporary id to the server id the upload returned; getAddedEventByLocalId gives 0
		 * when no id is mapped.
		 */
		SparseArray<Integer> mMapAdded = new SparseArray<Integer>();

		/**
		 * A Handler built this way binds to the Looper of the thread that first loads DiaryData,
		 * and delayed retries run there.
		 */
		private Handler handler = new Handler();
		private Runnable runnable = new Runnable() {
			@Override
			public void run() {
				sumbitEvent();
			}
		};

		/**
		 * mLock is a nesting count for lockSort. mContext is the lowest id seen so far, so a new
		 * temporary id is always below every existing one.
		 */
		int mLock    = 0;
		int mContext = 0;

		/**
		 * Empties every index and resets the counters, time tag and first-check flag, then tells
		 * delegates with result 0. mQueuedTasks and mContext are left as they are.
		 */
		public void clear() {
			mlastUpdateCount = 0;
			mlastUpdatePhotoCount = 0;
			mPhotoEvents.clear();
			mGroupEvents.clear();
			mEvents.clear();
			mMonsKeys.clear();
			mFirstChecked = false;
			mLastTimeTag = null;
			mMapAdded.clear();
			DiaryData.sInstance.notifyDelegateDeleted(0);
		}

		/**
		 * Drops the pending delayed retry and every queued upload. An upload already in flight
		 * still gets its callback.
		 */
		public void cancelAllTask() {
			handler.removeCallbacks(runnable);
			mQueuedTasks.clear();
		}

		public DiaryEvent eventWithID(int diaryid) {
			return mEvents.get(diaryid);
		}

		/**
		 * Calls nest: sorting in addEvent and editEvent is skipped while mLock > 0. Only the
		 * unlockSort that brings the count back to zero runs one full sortall, so every lockSort
		 * needs a matching unlockSort.
		 */
		public void lockSort() {
			mLock++;
		}

		public void unlockSort() {
			if (--mLock == 0) {
				sortall();
			}
		}

		public boolean isLocked() {
			return mLock > 0;
		}

		/**
		 * Newest _time first; every event in mPhotoEvents must have a non-null _time.
		 */
		public void sortPhotos() {
			Collections.sort(mPhotoEvents, new Comparator<DiaryEvent>() {
				@Override
				public int compare(DiaryEvent d1, DiaryEvent d2) {
					if (d1._time.before(d2._time)) return 1;
					else if (d1._time.after(d2._time)) return -1;
					else return 0;
				}
			});			
		}

		/**
		 * Rebuilds the section order from the map keys so months added or dropped are picked up;
		 * the sort gives the same newest-first order as the TreeMap.
		 */
		public void sortKeys() {
			mMonsKeys.clear();
			for (GregorianCalendar key : mGroupEvents.keySet()) {
				mMonsKeys.add(key);
			}
			Collections.sort(mMonsKeys, new Comparator<GregorianCalendar>() {
				@Override
				public int compare(GregorianCalendar c1, GregorianCalendar c2) {
					if (c1.before(c2)) return 1;
					else if (c1.after(c2)) return -1;
					else return 0;
				}
			});
		}

		// if date is null, sort all groups and the month keys, or else sort only the group of this month
		public void sortDiaries(GregorianCalendar date) {
			if (!mGroupEvents.isEmpty()) {
				if (date == null) {
					for (ArrayList<DiaryEvent> diaryList : mGroupEvents.values()) {
						Collections.sort(diaryList, new Comparator<DiaryEvent>() {
							@Override
							public int compare(DiaryEvent d1, DiaryEvent d2) {
								if (d1._time.before(d2._time)) return 1;
								else if (d1._time.after(d2._time)) return -1;
								else return 0;
							}
						});
					}
					sortKeys();
				} else {
					// Callers pass a month they have just put into the map, so the list exists
					// here.
					ArrayList<DiaryEvent> list = mGroupEvents.get(date);
					if (list.size() > 0) {
						Collections.sort(list, new Comparator<DiaryEvent>() {
							@Override
							public int compare(DiaryEvent d1, DiaryEvent d2) {
								if (d1._time.before(d2._time)) return 1;
								else if (d1._time.after(d2._time)) return -1;
								else return 0;
							}
						});							
					}
				}
			}
		}

		public void sortall() {
			sortDiaries(null);
			sortPhotos();
		}

		/**
		 * Marks a diary that is still waiting to upload (StateLocal) so sumbitEvent drops it from
		 * the queue while it is being edited. A StateNormal diary is cleared, and a StatePosting
		 * one is left unchanged.
		 */
		public void checkBeforeEdit(DiaryEvent event) {
			if (event._state == DiaryState.StateLocal) {
				event.disableSubmmit = true;
			} else if (event._state == DiaryState.StateNormal) {
				event.disableSubmmit = false;
			}
		}

		/**
		 * Puts a diary that checkBeforeEdit had marked back into the queue once editing ends.
		 */
		public void checkAfterEdit(DiaryEvent event) {
			if (event.disableSubmmit) {
				event.disableSubmmit = false;
				AddSubmitTask(event);
			}
		}

		/**
		 * Id 0 gets the next temporary id: with mContext at 0 the first new diary becomes -1 and
		 * the next -2. Loading a stored -5 moves mContext to -5, so the next new one gets -6 and
		 * ids do not clash.
		 */
		public void addEvent(DiaryEvent event) {
			boolean newStage = false;
			if (event._diaryid == 0) {
				event._diaryid = --mContext;
			} else if (event._diaryid < mContext) {
				mContext = event._diaryid;
			}

			// Add To EventMap
			mEvents.put(event._diaryid, event);

			boolean dates_sort = false;
			// Add to PhotoEvents
			if (event._hasphoto || (event.attachments != null && event.attachments.size() > 0)) {
				// The contains checks here and for the month list let the same event be added
				// again without being listed twice.
				if (!mPhotoEvents.contains(event)) {
					mPhotoEvents.add(event);
					dates_sort = true;
				}
			}

			GregorianCalendar dateMonth = event.getEventMonDate();

			// Add to group
			ArrayList<DiaryEvent> dayList = mGroupEvents.get(dateMonth);
			if (dayList == null) {
				dayList = new ArrayList<DiaryEvent>();
				dayList.add(event);
				mGroupEvents.put(dateMonth, dayList);
				newStage = true;
			} else {
				if (!dayList.contains(event)) dayList.add(event);
			}

			if (!isLocked()) {
				if (dates_sort) sortPhotos();
				sortDiaries(newStage ? null : dateMonth);
			}
			// Temporary ids and unsent local edits, including those loaded from the database, go
			// back into the upload queue.
			if (event._diaryid < 0 || event._state == DiaryState.StateLocal) {
				AddSubmitTask(event);
			}
		}

		/**
		 * An edit always makes the diary StateLocal and queues it. Photo membership is worked out
		 * again, and if the new _time falls in another month the event moves to that group. A
		 * month left empty is dropped, and the move forces a full sort so mMonsKeys is rebuilt.
		 */
		public void editEvent(DiaryEvent event) {
			event._state = DiaryState.StateLocal;
			sInstance.notifyDelegateDiaryStateChanged(event);
		
			
			event.disableSubmmit = false;
			boolean dates_sort = false;

			if (mPhotoEvents.contains(event))
				mPhotoEvents.remove(event);

			if (event._hasphoto || (event.attachments != null && event.attachments.size() > 0)) {
				mPhotoEvents.add(event);
				dates_sort = true;
			}
			GregorianCalendar dateMonth = event.getEventMonDate();
			ArrayList<DiaryEvent> dayList = mGroupEvents.get(dateMonth);
			boolean newStage = false;

			// Not being in the list for its current month means _time moved to another month, so
			// the old group is found through mMonsKeys.
			if (dayList == null || dayList.contains(event) == false) {
				for (int i = 0; i < mMonsKeys.size(); i++) {
					GregorianCalendar oldmon = mMonsKeys.get(i);
					ArrayList<DiaryEvent> e = mGroupEvents.get(oldmon);
					if (e.contains(event)) {
						e.remove(event);
						if (e.size() == 0) {
							mGroupEvents.remove(oldmon);
						}
						break;
					}
				}
				if (dayList == null) {
					dayList = new ArrayList<DiaryEvent>();
					mGroupEvents.put(dateMonth, dayList);
				}
				dayList.add(event);
				newStage = true;
			}

			if (!isLocked()) {
				if (dates_sort) sortPhotos();
				sortDiaries(newStage ? null : dateMonth);
			}

			AddSubmitTask(event);
		}

		/**
		 * Copies server values onto the existing object instead of swapping it, so the queue, the
		 * lists and any delegate holding it keep pointing at live data. Calendars are cloned so
		 * the two events share none. When this runs inside UpdateOpResult, the final unlockSort
		 * re-sorts everything.
		 */
		public void updateEvent(DiaryEvent old, DiaryEvent event) {
			old._time = event._time;
			if (event._time != null) old._time = (GregorianCalendar) event._time.clone();
			old._modifyTime = event._modifyTime;
			if (event._modifyTime != null) old._modifyTime = (GregorianCalendar) event._modifyTime.clone();
			old._event = event._event;
			if (old._hasphoto != event._hasphoto) {
				if (event._hasphoto) {
					old._hasphoto = true;
					mPhotoEvents.add(old);
				} else {
					old._hasphoto = false;
					mPhotoEvents.remove(old);
				}
			}
		}

		/**
		 * An unknown id does nothing. Each index that held the event adds one to the matching
		 * counter.
		 */
		public void removeEvent(int diaryid) {
			DiaryEvent event = eventWithID(diaryid);
			if (event != null) {
				mEvents.remove(diaryid);
				
				if (mPhotoEvents.contains(event)) {
					mlastUpdatePhotoCount++;
					mPhotoEvents.remove(event);
				}

				GregorianCalendar dateMonth = event.getEventMonDate();
				ArrayList<DiaryEvent> dayList = mGroupEvents.get(dateMonth);
				if (dayList != null) {
					if (dayList.contains(event)) {
						mlastUpdateCount++;
						dayList.remove(event);
					}
					// A month with no diaries left is dropped from both the map and the key list,
					// so the section count stays right.
					if (dayList.isEmpty()) {
						mGroupEvents.remove(dateMonth);
						mMonsKeys.remove(dateMonth);
					}
				}
			}
		}

		/**
		 * First section and first entry, which after sorting is the newest diary; a clone is
		 * returned so callers can change it freely.
		 */
		public GregorianCalendar getFirstDate() {
			if (mMonsKeys.isEmpty()) {
				return null;
			} else {
				if (mMonsKeys.size() == 0) return null;
				GregorianCalendar firstMonKey = mMonsKeys.get(0);
				ArrayList<DiaryEvent> list = mGroupEvents.get(firstMonKey);
				DiaryEvent firstEvent = list.get(0);
				if (firstEvent._time == null) return null;
				return (GregorianCalendar)firstEvent._time.clone();
			}
		}

		/**
		 * Last section and last entry, which after sorting is the oldest diary. With months
		 * [March, February], this is the earliest diary in February.
		 */
		public GregorianCalendar getLastDate() {
			if (mMonsKeys.isEmpty()) {
				return null;
			} else {
				if (mMonsKeys.size() == 0) return null;
				GregorianCalendar lastMonKey = mMonsKeys.get(mMonsKeys.size()-1);
				ArrayList<DiaryEvent> list = mGroupEvents.get(lastMonKey);
				DiaryEvent lastEvent = list.get(list.size()-1);
				if (lastEvent._time == null) return null;
				return (GregorianCalendar)lastEvent._time.clone();
			}
		}

		public GregorianCalendar getLastTimeTag() {
			return mLastTimeTag;
		}

		public void setLastTimeTag(GregorianCalendar timetag) {
			mLastTimeTag = timetag;
		}

		/**
		 * Row count of the flattened list: one header per month plus one row per diary. Months
		 * holding 3 and 1 diaries give 2 + 4 = 6.
		 */
		public int getGroupCount() {
			int count = mMonsKeys.size();
			Iterator<ArrayList<DiaryEvent>> iter = mGroupEvents.values().iterator();
			while (iter.hasNext()) {
				count += iter.next().size();
			}
			return count;
		}

		public int getGroupSectionCount() {
			return mMonsKeys.size();
		}

		/**
		 * Walks the map in section order. A header (index -1) gives the same value as its
		 * section's first diary; with months of 3 and 1 diaries, GroupIndex(1,-1) and
		 * GroupIndex(1,0) both give 5. An out-of-range header or index gives -1.
		 */
		public int getPositionByGroupIndex(GroupIndex index) {

			int i = 0;
			int totalCount = 0;
			Iterator<ArrayList<DiaryEvent>> iter = mGroupEvents.values().iterator();

			while (iter.hasNext()) {
				ArrayList<DiaryEvent> list = iter.next();
				if (index.header == i) {
					if (index.index == -1) {
						totalCount++;
						return totalCount;
					}
					if (index.index >= 0 && index.index < list.size()) {
						totalCount++;
						totalCount += index.index;
						return totalCount;
					}
				}
				i++;
				totalCount += list.size() + 1;
			}

			return -1;
		}

		/**
		 * Maps a flat row back to a section and item. With months of 3 and 1 diaries: 0 is (0,-1),
		 * 1 to 3 are (0,0) to (0,2), 4 is (1,-1), 5 is (1,0), and 6 or above gives null.
		 */
		public GroupIndex getGroupIndexByIndex(int position) {
			int i = 0;
			int totalCount = 0;
			while (i < mMonsKeys.size()) {
				if (position == totalCount) {
					return new GroupIndex(i, -1);
				}
				GregorianCalendar date = mMonsKeys.get(i);
				ArrayList<DiaryEvent> list = mGroupEvents.get(date);
				if (position < totalCount + 1 + list.size()) {
					return new GroupIndex(i, position - totalCount - 1);
				}
				totalCount += list.size() + 1;

				i++;
			}

			return null;
		}

		/**
		 * header is -1 when the diary's month is not a section, and index is -1 when the diary is
		 * not in that month's list.
		 */
		public GroupIndex getGroupIndexByData(DiaryEvent data) {
			GregorianCalendar monDate = data.getEventMonDate();
			int header = mMonsKeys.indexOf(monDate);
			int index = -1;
			ArrayList<DiaryEvent> list = mGroupEvents.get(monDate);
			if (list != null) {
				index = list.indexOf(data);
			}

			return new GroupIndex(header, index);
		}

		/**
		 * Returns null for an empty list or an index outside 0..size-1, so callers can pass an
		 * unchecked section number.
		 */
		public GregorianCalendar getDateByGroupIndex(int sectionIndex) {
			if (mMonsKeys.isEmpty()) {
				return null;
			}
			if (sectionIndex < 0 || sectionIndex >= mMonsKeys.size()) {
				return null;
			}
			Log.i("DiaryData", "getDateBySection :" + sectionIndex + " " + mMonsKeys.get(sectionIndex).toString());
			return mMonsKeys.get(sectionIndex);
		}

		public ArrayList<DiaryEvent> getDiariesBySetion(int sectionIndex) {

			GregorianCalendar key = getDateByGroupIndex(sectionIndex);
			if (key != null) {
				return mGroupEvents.get(key);
			} else {
				return null;
			}
		}

		/**
		 * groupIndex.index must be a valid item position in the section; a header index (-1) is
		 * not turned into a diary here.
		 */
		public DiaryEvent getDiaryByGroupIndex(GroupIndex groupIndex) {
			if (groupIndex == null) {
				return null;
			}
			if (mGroupEvents.isEmpty()) {
				return null;
			}
			GregorianCalendar key = getDateByGroupIndex(groupIndex.header);
			if (key != null) {
				ArrayList<DiaryEvent> list = mGroupEvents.get(key);
				return list.get(groupIndex.index);
			} else {
				return null;
			}
		}

		/**
		 * Filled when an upload returns, pairing the temporary id with the server id.
		 */
		public void setAddedEvent(int context,int server) {
			mMapAdded.put(context, server);
		}

		public int getAddedEventByLocalId(int context) {
			Integer value = mMapAdded.get(context);
			if (value != null)
				return value;
			return 0;
		}

		public int getPhotoDiariesNum() {
			return mPhotoEvents.size();
		}

		public DiaryEvent getPhotoDiary(int index) {
			return mPhotoEvents.get(index);
		}

		// Network
		public void AddSubmitTask(DiaryEvent event) {
			// Starts uploading only when this call made the queue go from empty to one item;
			// otherwise the running chain reaches the event when earlier items finish.
			mQueuedTasks.add(event);
			if (mQueuedTasks.size() == 1) {
				sumbitEvent();
			}
		}

		/**
		 * Clearing first keeps at most one delayed retry pending; the retry calls sumbitEvent
		 * again after 10 seconds.
		 */
		public void ReSubmitOnFail() {
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 10000);
		}

		/**
		 * Cancels any pending retry, moves the event to the head of the queue if others are
		 * waiting, and submits at once.
		 */
		public void onReSubmit(DiaryEvent event) {
			handler.removeCallbacks(runnable);
			if (mQueuedTasks.contains(event) && mQueuedTasks.size() > 1) {
				mQueuedTasks.remove(event);
				mQueuedTasks.add(0, event);
			}
			sumbitEvent();
		}

		/**
		 * The diary goes back to StateLocal first. A diary being edited leaves the queue. For
		 * result -6 or anything below -10 it is saved and retried after the delay, still at the
		 * head; any other nonzero result drops it and moves on. For example, -12 retries and -3
		 * drops it.
		 */
		private void onSumbitFail(DiaryEvent event, int result) {

			event.postFail();

			if (event.disableSubmmit) {
				mQueuedTasks.remove(event);
			}

			 if (result < -10 || result == -6) {
				DiaryData.addToDb(event);
				ReSubmitOnFail();
			 } else {
				mQueuedTasks.remove(event);
				sumbitEvent();
			}
		}

		/**
		 * Does nothing while not logged in or with an empty queue; otherwise it posts the head.
		 * Disabled entries are removed and skipped recursively. Each success callback calls this
		 * again, so the queue drains one request at a time.
		 */
		private void sumbitEvent() {

			if (!Network.getInstance().isLoginOK() || mQueuedTasks.size() == 0) return;

			// The head stays in the queue while posting, so AddSubmitTask sees a size above one
			// and does not start a second upload.
			final DiaryEvent subDiary = mQueuedTasks.get(0);

			if (subDiary.disableSubmmit) {
				mQueuedTasks.remove(subDiary);
				sumbitEvent();
				return;
			}
			
			subDiary.posting();

			long reid = 0;
			// An id of zero or below has never been uploaded, so it goes out without diaryid and
			// needs the new server id back.
			if (subDiary._diaryid <= 0) {
				reid = Network.getInstance().submitFormData(
					"diary/editdiary", subDiary.formFields(),
					new Network.OnOpResult() {
						@Override
						public void onOpResult(long reid, String caller, JSONObject response, int result) {
							if (result != 0) {
								onSumbitFail(subDiary, result);
								return;
							}

							// Leaving the queue before any other step lets the sumbitEvent calls
							// below pick up the next item.
							mQueuedTasks.remove(subDiary);
							if (subDiary.disableSubmmit) subDiary.disableSubmmit = false;

							// -1 is the default when the response has no diaryid.
							int diaryid = Network.parseIntValue(response,"diaryid",-1);
							setAddedEvent(subDiary._diaryid, diaryid);

							// When the server id is already in mEvents, that entry is kept, and
							// the temporary copy is removed and reported to delegates as a
							// deletion.
							DiaryEvent reuslt = eventWithID(diaryid);
							if (reuslt != null) {
								subDiary.posted();
								subDiary.releaseFormPhotoObjects();
								removeEvent(subDiary._diaryid);
								sInstance.notifyDelegateDeleted(0);
								sumbitEvent();
							} else {
								// The temporary entry leaves mEvents and the database under its
								// old id before _diaryid changes, then goes back in under the
								// server id; doing this out of order would leave a stale key.
								mEvents.remove(subDiary._diaryid);
								removeFromDb(subDiary._diaryid);
								subDiary._diaryid = diaryid;
								mEvents.put(subDiary._diaryid, subDiary);

								JSONObject diaryobj = Network.parseJSONObjectValue(response, "modifytime");
								GregorianCalendar modtime = parseDateTimeValue(diaryobj);
								if (modtime != null) subDiary._modifyTime = modtime;

								JSONObject event = subDiary._event;
								JSONArray arrPhotos = Network.parseJSONArrayValue(response, "files");
								if (arrPhotos != null && arrPhotos.length() > 0) {
									try {
										event.put("photo", arrPhotos);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									subDiary.copyFormPhotoTo(arrPhotos);
								}
								subDiary._hasphoto = (arrPhotos != null && arrPhotos.length() > 0);
								subDiary.releaseFormPhotoObjects();

								// Clearing attachments before addToDb keeps the saved row from
								// listing photos that were already uploaded.
								subDiary.attachments = null;
								subDiary.posted();

								addToDb(subDiary);
								sumbitEvent();
							}
						}
					}
				);
			} else {
				// An existing diary is sent with its diaryid and any deletephoto list, and the
				// response gives its new photo set and modify time.
				reid = Network.getInstance().submitFormData(
					"diary/editdiary", subDiary.formFields(),
					new Network.OnOpResult() {
						@Override
						public void onOpResult(long reid, String caller, JSONObject response, int result) {
							if (result != 0) {
								onSumbitFail(subDiary, result);
								return;
							}
							mQueuedTasks.remove(subDiary);
							if (subDiary.disableSubmmit) subDiary.disableSubmmit = false;
							// update modify time
							JSONObject diaryobj = Network.parseJSONObjectValue(response, "modifytime");
							GregorianCalendar modtime = parseDateTimeValue(diaryobj);
							if (modtime != null) subDiary._modifyTime = modtime;

							JSONObject event = subDiary._event;
							// The old photo list is removed first, so a response without files
							// leaves the diary with no photos.
							event.remove("photo");
							JSONArray arrPhotos = Network.parseJSONArrayValue(response, "files");
							if (arrPhotos != null && arrPhotos.length() > 0) {
								try {
									event.put("photo", arrPhotos);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								subDiary.copyFormPhotoTo(arrPhotos);
							}
							subDiary._hasphoto = (arrPhotos != null && arrPhotos.length() > 0);
							subDiary.releaseFormPhotoObjects();
							
							subDiary.attachments = null;
							subDiary.deletedPhoto = null;
							subDiary.posted();
							addToDb(subDiary);
							sumbitEvent();
						}
					}
				);
			}

			// A request id of zero or below counts as a failed send and schedules the delayed
			// retry; the diary stays at the head in StatePosting.
			if (reid <= 0) {
				ReSubmitOnFail();
			}
		}
	}

	/**
	 * Whole seconds since the epoch under "utc": 90500 ms becomes 90. date must not be null. A
	 * JSONException gives null, and getQueryDiaryRequest then leaves the date out.
	 */
	public static JSONObject createJSONObject(GregorianCalendar date) {
		JSONObject retv = new JSONObject();

		try {
			long time = date.getTimeInMillis() / 1000;
			retv.put("utc", time);
		} catch (JSONException e) {
			e.printStackTrace();
			retv = null;
		}

		return retv;
	}

	/**
	 * "utc" in seconds wins when it is not zero. Otherwise the date is built from y, m, d, h, mm
	 * and s, each 0 when missing, and m goes to GregorianCalendar unchanged, so it counts months
	 * from zero. A null object gives null.
	 */
	public static GregorianCalendar parseDateTimeValue(JSONObject jsonvalue) {
		if (jsonvalue == null) return null;
		long utc = jsonvalue.optLong("utc", 0);
		if (utc != 0) {
			GregorianCalendar ret = new GregorianCalendar();
			ret.setTimeInMillis(utc * 1000);
			return ret;
		}
		// Fields are read only when utc is missing or 0, so a utc of exactly 0 is never used as a
		// time.
		int y  = Network.parseIntValue(jsonvalue, "y"  , 0);
		int m  = Network.parseIntValue(jsonvalue, "m"  , 0);
		int d  = Network.parseIntValue(jsonvalue, "d"  , 0);
		int h  = Network.parseIntValue(jsonvalue, "h"  , 0);
		int mm = Network.parseIntValue(jsonvalue, "mm" , 0);
		int s  = Network.parseIntValue(jsonvalue, "s"  , 0);
		return new GregorianCalendar(y, m, d, h, mm, s);
	}

	/**
	 * A delegate added twice is kept only once.
	 */
	public void addDelegate(ToddlerCareDiaryDelegate delegate) {
		if (!mDelegates.contains(delegate)) {
			mDelegates.add(delegate);
		}
	}

	public void delDelegate(ToddlerCareDiaryDelegate delegate) {
		if (mDelegates.contains(delegate)) {
			mDelegates.remove(delegate);
		}
	}

	/**
	 * This and the two notify methods below call delegates on the caller's thread, in the order
	 * they were registered.
	 */
	private void notifyDelegateDeleted(int result) {
		// iterate over a copy of the delegate list
		ArrayList<ToddlerCareDiaryDelegate> copy = (ArrayList<ToddlerCareDiaryDelegate>) mDelegates.clone();
		for (int i = 0; i < copy.size(); i++) {
			copy.get(i).onDeleteDiary(result);
		}

	}

	private void notifyDelegateListChanged(int result, boolean older) {
		// iterate over a copy of the delegate list
		ArrayList<ToddlerCareDiaryDelegate> copy = (ArrayList<ToddlerCareDiaryDelegate>) mDelegates.clone();
		for (int i = 0; i < copy.size(); i++) {
			copy.get(i).onDiaryListChanged(result, older);
		}
	}
	private void notifyDelegateDiaryStateChanged(DiaryEvent event) {
		// iterate over a copy of the delegate list
		ArrayList<ToddlerCareDiaryDelegate> copy = (ArrayList<ToddlerCareDiaryDelegate>) mDelegates.clone();
		for (int i = 0; i < copy.size(); i++) {
			copy.get(i).OnDiaryStateChanged(event);
		}
	}

	/**
	 * Runs the first query only once between clears and returns true only when it started one.
	 */
	public static boolean checkDiaries() {
		if (mFirstChecked) return false;
		mFirstChecked = true;
		checkLastDiaries();
		return true;
	}

	// check diaries for first check
	public static void checkLastDiaries() {
		// With no local diaries it asks for -33 days from a start three days ahead of now.
		// Otherwise it asks for 3650 days from the oldest local diary, with the saved time tag.
		DiaryList list = sInstance.mDiaryList;
		GregorianCalendar dateStart = null;
		GregorianCalendar timeTag = null;
		int days = 0;
		boolean withTimetag = false;
		if (list != null) {
			dateStart = list.getLastDate();
			timeTag = list.getLastTimeTag();
			if (dateStart != null){
				DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
				Log.i("Diary", "check last diaries:" + format.format(dateStart.getTime()));
			}
		}

		if (dateStart == null) {
			dateStart = new GregorianCalendar();
			dateStart.add(GregorianCalendar.DATE, 3);
			days = -33;
		} else {
			days = 3650;
			withTimetag = true;
		}
		loadDiaries(dateStart, days, withTimetag, timeTag, false);
	}
	
	/**
	 * Falls back to the first check when nothing is loaded; otherwise it asks for -33 days from
	 * the oldest local diary, as a history load.
	 */
	public static void getOlderDiaries() {
		DiaryList list = sInstance.mDiaryList;
		GregorianCalendar dateStart = null;
		if (list != null) {
			dateStart = list.getLastDate();
		}
		if(dateStart == null){
			checkLastDiaries();
		}else{
			// Cuts the time to a whole UTC day: 90061000 ms (one day, 1 h 1 min 1 s) becomes
			// 86400000. getLastDate returns a clone, so the stored diary is not changed.
			dateStart.setTimeInMillis(dateStart.getTimeInMillis() / 86400000 * 86400000);
			loadDiaries(dateStart, -33, false, null, true);
		}
	}

	/**
	 * Asks for the range between what is loaded and dstDateTime. dateStart is the newest local
	 * diary and dateEnd the oldest; with nothing loaded both are now.
	 */
	public static void getDiaryEndWith(GregorianCalendar dstDateTime) {
		DiaryList list = sInstance.mDiaryList;
		GregorianCalendar dateStart = null, dateEnd = null;
		if (list != null) {
			dateStart = list.getFirstDate();
			dateEnd = list.getLastDate();
		}
		if (dateStart == null) {
			dateEnd = dateStart = new GregorianCalendar();
		}
		int days;

		// Day counts are whole days rounded down, plus one. A target 2.5 days after the newest
		// diary gives days 2 and a request for 3 days from the newest. A target before the oldest
		// asks from the target up to the oldest, and a target in between asks from the oldest.
		if (dateStart.compareTo(dstDateTime) < 0) {
			days = (int) ((dstDateTime.getTimeInMillis() - dateStart.getTimeInMillis()) / 86400000);
			loadDiaries(dateStart, days + 1, false, null, false);
		} else if (dstDateTime.compareTo(dateEnd) < 0) {
			days = (int) ((dateEnd.getTimeInMillis() - dstDateTime.getTimeInMillis()) / 86400000);
			loadDiaries(dstDateTime, days + 1, false, null, false);
		} else {
			days = (int) ((dstDateTime.getTimeInMillis() - dateEnd.getTimeInMillis()) / 86400000);
			loadDiaries(dateEnd, days + 1, false, null, false);
		}
	}

	/**
	 * These four methods pass straight through to the shared DiaryList.
	 */
	public static void addDiary(DiaryEvent event) {
		sInstance.mDiaryList.addEvent(event);
	}

	public static void editDiary(DiaryEvent event) {
		sInstance.mDiaryList.editEvent(event);
	}

	public static void CheckBeforeEdit(DiaryEvent event) {
		sInstance.mDiaryList.checkBeforeEdit(event);
	}

	public static void CheckAfterEdit(DiaryEvent event) {
		sInstance.mDiaryList.checkAfterEdit(event);
	}

	private static JSONObject getDeleteDiaryRequest(int diaryid) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("diaryid", diaryid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static void deleteDiary(DiaryEvent event) {

		// A diary never uploaded is removed only locally; the server is not contacted.
		if (event._diaryid <= 0 && event._state == DiaryState.StateLocal) {
			// Removes every queued copy of the event, so no upload is sent for a diary that no
			// longer exists.
			sInstance.mDiaryList.mQueuedTasks.removeAll(Collections.singleton(event));
			removeFromDb(event._diaryid);
			sInstance.mDiaryList.removeEvent(event._diaryid);
			sInstance.notifyDelegateDeleted(0);
		} else {
			// A server diary is removed from memory and the database only when DeleteOpResult gets
			// result 0.
			Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.DELETEDIARY
					.getCommand(), "diary/service", getDeleteDiaryRequest(event._diaryid), new DeleteOpResult(event._diaryid));
		}
	}

	/**
	 * On failure delegates get the nonzero result and the diary stays; on success it is removed
	 * from the database, then from memory, then delegates get 0.
	 */
	private static class DeleteOpResult implements Network.OnOpResult {
		int mdiaryid;
		public DeleteOpResult(int diaryid) {
			mdiaryid = diaryid;
		}
		@Override
		public void onOpResult(long reid, String caller, JSONObject response, int result) {
			if (result != 0) {
				sInstance.notifyDelegateDeleted(result);
			} else {
				removeFromDb(mdiaryid);
				sInstance.mDiaryList.removeEvent(mdiaryid);
				sInstance.notifyDelegateDeleted(0);
			}
		}
	}

	/**
	 * Builds {"range":{"date":{"utc":s},"days":n}}, adds "timetag" when given, and adds
	 * "excludedeleted":1 only when days is negative. A JSONException gives null.
	 */
	private static JSONObject getQueryDiaryRequest(GregorianCalendar dateStart, int days, GregorianCalendar timetag) {
		JSONObject ret = new JSONObject();
		JSONObject range = new JSONObject();
		JSONObject date_utc = createJSONObject(dateStart);

		try {
			if (date_utc != null) {
				range.put("date", date_utc);
			}
			range.put("days", days);
			ret.put("range", range);

			if (timetag != null) {
				JSONObject timetag_obj = createJSONObject(timetag);
				if (timetag_obj != null) {
					ret.put("timetag", timetag_obj);
				}
			}

			if (days < 0) ret.put("excludedeleted", 1);

		} catch (JSONException e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * Counters are reset before the request so that, once the response is merged, they hold only
	 * that response's changes. The time tag is sent only when withTimetag is true.
	 */
	private static void loadDiaries(GregorianCalendar dateStart, int days,
			boolean withTimetag, GregorianCalendar timetag, final boolean history) {
		sInstance.mDiaryList.mlastUpdateCount = 0;
		sInstance.mDiaryList.mlastUpdatePhotoCount = 0;
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYDIARY
				.getCommand(), "diary/service", getQueryDiaryRequest(dateStart,
				days, (withTimetag ? timetag : null)), new UpdateOpResult(withTimetag, history));
	}

	/**
	 * Entries that are not objects, or that have a missing or zero diaryid, are skipped, so the
	 * result may be shorter than the array.
	 */
	private static ArrayList<DiaryEvent> parseDiaryEvents(JSONArray array) {
		ArrayList<DiaryEvent> ret = new ArrayList<DiaryEvent>();

		if (array == null || array.length() == 0) return ret;

		for (int i = 0; i < array.length(); i++) {
			JSONObject diaryobj = null;
			try {
				diaryobj = array.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				diaryobj = null;
			}
			// An entry that fails to parse becomes null here and is skipped rather than ending the
			// loop.
			if (diaryobj == null) continue;

			int diaryid = Network.parseIntValue(diaryobj, "diaryid", 0);
			if (diaryid == 0) continue;

			DiaryEvent event = new DiaryEvent(diaryid);

			event._diaryid = diaryid;
			event.updateDiaryData(diaryobj);
			ret.add(event);
		}

		return ret;
	}

	/**
	 * Also reads the "notshared" list. It returns null for a missing or empty array.
	 */
	private static int[] parseDeletedDiaryEvents(JSONArray array) {
		if(array == null || array.length() == 0){
			return null;
		}else{
			int[] deletedList = new int[array.length()];
			for (int i = 0; i < array.length(); i++) {
				int tmp;
				try {
					// An entry that is not an int is logged and leaves 0 in its slot, and removing
					// id 0 later does nothing.
					tmp = array.getInt(i);
					deletedList[i] = tmp;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return deletedList;
		}
	}

	/**
	 * Merges one query response into the list. mWithTimeTag decides whether the returned time tag
	 * is stored, and mHistory is passed to delegates as the older flag.
	 */
	private static class UpdateOpResult implements Network.OnOpResult {

		boolean		mWithTimeTag;
		boolean		mHistory;

		public UpdateOpResult(boolean withTimetag, boolean history) {
			mWithTimeTag = withTimetag;
			mHistory = history;
		}

		@Override
		public void onOpResult(long reid, String caller, JSONObject response,
				int result) {
			if (result == 0) {
				DiaryList mDiaryList = sInstance.mDiaryList;
				// The lock makes each addEvent below skip its own sort; the unlockSort at the end
				// sorts everything once.
				mDiaryList.lockSort();

				ArrayList<DiaryEvent> diaries =
					parseDiaryEvents(Network.parseJSONArrayValue(response,"diaries"));
				
				// Returned diaries are written to the database before the merge, including ones
				// that already exist locally, except ones with unsent local edits.
				for (Iterator<DiaryEvent> it = diaries.iterator(); it.hasNext();) {
					// Diaries that are being uploaded or have unsent edits are dropped from this
					// response, so server data neither overwrites them in the database nor in
					// memory.
					DiaryEvent local = mDiaryList.eventWithID(it.next()._diaryid);
					if (local != null && local._state != DiaryState.StateNormal) it.remove();
				}
				addToDb(diaries);
				ArrayList<Integer> diaryIDs = new ArrayList<Integer>();
				
				for (int i = 0; i < diaries.size(); i++) {
					DiaryEvent event = diaries.get(i);
					diaryIDs.add(event._diaryid);
					// First check same ID
					DiaryEvent old = mDiaryList.eventWithID(event._diaryid);

					// A diary not in memory counts as new. A known one counts as changed only when
					// its modify time differs, and its fields are copied onto the existing object
					// either way.
					if (old == null) {
						mDiaryList.mlastUpdateCount++;
						if (event._hasphoto) mDiaryList.mlastUpdatePhotoCount++;
						mDiaryList.addEvent(event);
					} else {
						// count as updated if the diary was modified
						if (old._modifyTime.compareTo(event._modifyTime) != 0){
							mDiaryList.mlastUpdateCount++;
							if (event._hasphoto || old._hasphoto)mDiaryList.mlastUpdatePhotoCount++;
						}
						mDiaryList.updateEvent(old, event);
					}
				}
				// Server deletions are applied after the merge, so a diary both returned and
				// deleted in one response ends up removed.
				int[] deletedDiaryList = parseDeletedDiaryEvents(Network.parseJSONArrayValue(response,"deleted"));
				if(deletedDiaryList != null && deletedDiaryList.length > 0){
					removeFromDb(deletedDiaryList);
					for(int i = 0; i < deletedDiaryList.length; i++)
						mDiaryList.removeEvent(deletedDiaryList[i]);
				}
				int[] notSharedDiaryList = parseDeletedDiaryEvents(Network.parseJSONArrayValue(response,"notshared"));
				if(notSharedDiaryList != null && notSharedDiaryList.length > 0){
					removeFromDb(notSharedDiaryList);
					for(int i = 0; i < notSharedDiaryList.length; i++)
						mDiaryList.removeEvent(notSharedDiaryList[i]);
				}
				GregorianCalendar timetag = parseDateTimeValue(
						Network.parseJSONObjectValue(response, "timetag"));

				// Only a time tag query stores the tag, so history and range loads do not move the
				// point the next check starts from.
				if (mWithTimeTag && timetag != null) {
					mDiaryList.setLastTimeTag(timetag);
				}

				mDiaryList.unlockSort();
			}
			// Delegates hear about failed queries too, with the nonzero result and nothing merged.
			sInstance.notifyDelegateListChanged(result, mHistory);
		}
	}

	/**
	 * Loads from the database only once until onLogout resets the flag.
	 */
	public void checkLoadDb() {
		if (!mDbLoaded) {
			mDbLoaded = true;
			loadDb();
		}
	}

	/**
	 * When the query throws, the in-memory list is left untouched. Otherwise the list is cleared,
	 * which tells delegates, and each row is added back through addEvent, so unsent rows go back
	 * into the upload queue.
	 */
	private void loadDb() {
		CoreDataDiaryEvent.EventDaoImpl daoImpl = CoreDataDiaryEvent.newEventDaoImpl();
		if (daoImpl != null) {
			try {
				daoImpl.queryForAll();
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
			// No sort lock is held here, so each addEvent sorts as it goes.
			mDiaryList.clear();
			Iterator<CoreDataDiaryEvent> iter = daoImpl.iterator();
			while (iter.hasNext()) {
				CoreDataDiaryEvent dbDiary = iter.next();
				DiaryEvent pmtDiary = createEventByCoreDataDiaryEvent(dbDiary);
				mDiaryList.addEvent(pmtDiary);
			}
		}
	}

	/**
	 * Rebuilds a diary from a database row. Attachments come from {"localphotos":[...]} and
	 * deleted names from {"deletedphotos":[...]}; a missing key throws, is ignored, and leaves the
	 * field null. _hasphoto is worked out again from the stored photo array.
	 */
	private static DiaryEvent createEventByCoreDataDiaryEvent(CoreDataDiaryEvent dbDiary) {
		DiaryEvent pmtDiary = new DiaryEvent(dbDiary._diaryId);

		if (dbDiary._time != null) {
			pmtDiary._time = new GregorianCalendar();
			pmtDiary._time.setTime(dbDiary._time);
		}
		if (dbDiary._modifyTime != null) {
			pmtDiary._modifyTime = new GregorianCalendar();
			pmtDiary._modifyTime.setTime(dbDiary._modifyTime);
		}
		if (dbDiary._event != null) {
			pmtDiary._event = Network.parseJSONObject(dbDiary._event);

			JSONArray arrPhotos = Network.parseJSONArrayValue(pmtDiary._event, "photo");
			pmtDiary._hasphoto = arrPhotos != null && arrPhotos.length() > 0;
		}
		if (dbDiary._attachments != null) {
			JSONObject ats = Network.parseJSONObject(dbDiary._attachments);
			try {
				JSONArray array = ats.getJSONArray("localphotos");
				if (array != null && array.length() > 0) {
					ArrayList<String> local = new ArrayList<String>();
					for (int i = 0; i < array.length(); i++)
						local.add(array.getString(i));
					pmtDiary.attachments = local;
				}
			} catch (JSONException e) {}
		}
		if (dbDiary._deletedphotos != null) {
			JSONObject jo = Network.parseJSONObject(dbDiary._deletedphotos);
			try {
				JSONArray array = jo.getJSONArray("deletedphotos");
				if (array != null && array.length() > 0) {
					ArrayList<String> deletedPhotos = new ArrayList<String>();
					for (int i = 0; i < array.length(); i++)
						deletedPhotos.add(array.getString(i));
					pmtDiary.deletedPhoto = deletedPhotos;
				}
			} catch (JSONException e) {}
		}
		// The stored state replaces the one the constructor picked from the id.
		pmtDiary._state = DiaryState.valueOf(dbDiary._state);
		
		return pmtDiary;
	}

	/**
	 * The reverse of the loader: lists are wrapped in the same one-key JSON objects, and null
	 * fields are left unset on the row. _state must not be null here.
	 */
	private static CoreDataDiaryEvent createCoreDataDiaryEventByEvent(DiaryEvent pmtDiary) {
		CoreDataDiaryEvent dbDiary = new CoreDataDiaryEvent();

		dbDiary._diaryId = pmtDiary._diaryid;
		if (pmtDiary._time != null) dbDiary._time = pmtDiary._time.getTime();
		if (pmtDiary._modifyTime != null) dbDiary._modifyTime = pmtDiary._modifyTime.getTime();
		if (pmtDiary._event != null) dbDiary._event = Network.encodeJSONObject(pmtDiary._event);
		if (pmtDiary.attachments != null)
		{
			JSONArray array = new JSONArray(pmtDiary.attachments);
			JSONObject jo = new JSONObject();
			try {
				jo.put("localphotos", array);
			} catch (JSONException e) {}
			dbDiary._attachments = Network.encodeJSONObject(jo);
		}
		if (pmtDiary.deletedPhoto != null)
		{
			JSONArray array = new JSONArray(pmtDiary.deletedPhoto);
			JSONObject jo = new JSONObject();
			try {
				jo.put("deletedphotos", array);
			} catch (JSONException e) {}
			dbDiary._deletedphotos = Network.encodeJSONObject(jo);
		}
		dbDiary._state = pmtDiary._state.intValue();
		return dbDiary;
	}

	private static abstract class BatchCallable implements Callable<Void> {
		final CoreDataDiaryEvent.EventDaoImpl mCoreDao;
		public BatchCallable(CoreDataDiaryEvent.EventDaoImpl coreDao) {
			mCoreDao = coreDao;
		}
	}

	/**
	 * Writes each diary with createOrUpdate. A row that fails is logged and the rest are still
	 * written.
	 */
	private static class BatchCreateOrUpdate extends BatchCallable {
		final List<DiaryEvent> mArray;
		public BatchCreateOrUpdate(CoreDataDiaryEvent.EventDaoImpl coreDao, List<DiaryEvent> array) {
			super(coreDao);
			mArray = array;
		}
		@Override
		public Void call() throws Exception {
			Iterator<DiaryEvent> iter = mArray.iterator();
			while (iter.hasNext()) {
				DiaryEvent pmtDiary = iter.next();
				try {
					CoreDataDiaryEvent dbDiary = createCoreDataDiaryEventByEvent(pmtDiary);
					mCoreDao.createOrUpdate(dbDiary);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * createOrUpdate keyed by diary id, so saving again overwrites the earlier row.
	 */
	private static void addToDb(DiaryEvent diary) {
		CoreDataDiaryEvent.EventDaoImpl daoImpl = CoreDataDiaryEvent.newEventDaoImpl();
		try {
			CoreDataDiaryEvent dbDiary = createCoreDataDiaryEventByEvent(diary);
			daoImpl.createOrUpdate(dbDiary);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs every write as one batch through the DAO; an empty list returns before the DAO is
	 * created.
	 */
	private static void addToDb(ArrayList<DiaryEvent> diaries) {
		if (diaries.isEmpty()) return;
		CoreDataDiaryEvent.EventDaoImpl daoImpl = CoreDataDiaryEvent.newEventDaoImpl();

		try {
			daoImpl.callBatchTasks(new BatchCreateOrUpdate(daoImpl, diaries));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the array into a list and leaves null or empty input to return without touching the
	 * database.
	 */
	private static void removeFromDb(int[] diaryIds) {
		if(diaryIds == null || diaryIds.length ==0){
			return;
		}else{
			ArrayList<Integer> list = new ArrayList<Integer>();
			for(int i = 0;i < diaryIds.length; i++){
				list.add(diaryIds[i]);
			}
			removeFromDb(list);
		}
	}

	private static void removeFromDb(ArrayList<Integer> diaryIdList) {
		if (diaryIdList == null || diaryIdList.size() == 0) return;
		CoreDataDiaryEvent.EventDaoImpl daoImpl = CoreDataDiaryEvent.newEventDaoImpl();
		try {
			daoImpl.deleteIds(diaryIdList);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	private static void removeFromDb(int diaryId) {
		CoreDataDiaryEvent.EventDaoImpl daoImpl = CoreDataDiaryEvent.newEventDaoImpl();
		try {
			daoImpl.deleteById(diaryId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void loadLocalDiaries() {}
	public void saveData() {}
	/**
	 * Drops every listener and all queued uploads, and allows the next checkLoadDb to reload. The
	 * in-memory diaries stay until that reload clears them.
	 */
	public void onLogout() {
		mDelegates.clear();
		mDiaryList.cancelAllTask();
		mDbLoaded = false;
	}
	/**
	 * onDiaryListChanged follows each query with its result and history flag. onDeleteDiary
	 * follows deletions, clears and dropped temporary copies. OnDiaryStateChanged follows each
	 * upload state change.
	 */
	public interface ToddlerCareDiaryDelegate {
		void onDiaryListChanged(int result, boolean older);

		void onDeleteDiary(int result);

		void OnDiaryStateChanged(DiaryEvent event);
	}
}
