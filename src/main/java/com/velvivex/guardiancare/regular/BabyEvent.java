/*
 * Keeps each baby's diary events in memory, mirrors them into a local database, syncs them with a
 * server and tells registered delegates about every change. One shared instance holds an EventList
 * per baby id, which indexes events by id and groups them by calendar day, newest first. Server
 * query handlers parse the returned events, write them to the database, merge them into the lists
 * and announce the result. Local additions and edits go through a queue of submit tasks. The front
 * task is posted, and its result callback updates state, ids and storage and then submits the next
 * one, while a ten-second main-thread timer retries until the queue is empty.
 */
package com.velvivex.guardiancare.regular;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.velvivex.guardiancare.data.BabyPushMessage;
import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.photocropper.CropFileUtils;
import com.velvivex.guardiancare.storage.CoreDataBabyEvent;
import com.velvivex.itofoo.protocol.ItofooProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All static helpers and task callbacks reach shared state through sInstance, not through any
 * other instance.
 */
public class BabyEvent {

	/**
	 * Sync state of an event: Normal matches the server, Local has changes waiting to be sent, and
	 * Posting has a request in flight. The int codes are what the database stores.
	 */
	public enum EventState {
		Normal(0), Local(1), Posting(2);

		/**
		 * Maps a stored int code back to a state; any code other than 0, 1 or 2 yields null.
		 */
		public static EventState valueOf(int state){
			switch (state) {
			case 0: return Normal;
			case 1: return Local;
			case 2: return Posting;
			}
			return null;
		}

		public int intValue() {
			return _state;
		}

		private int _state = 0;

		private EventState(int state) {
			_state = state;
		}
	};

	/**
	 * One diary event. _eventId is the key in EventList and in the database, and _event holds the
	 * type-specific JSON body. For photo events, _attachments maps form field names to image file
	 * paths, and _deletedphotos holds entries that are sent joined by semicolons as deletephoto.
	 */
	public static class EventInformation implements Cloneable {
		/**
		 * Set by checkBeforeEdit while the event is Posting; an add task that finds it set and
		 * cannot submit removes itself from the queue.
		 */
		public boolean _disableSubmmit = false;
		public int _eventId = 0;
		public int _type = 0;
		public GregorianCalendar _time = null;
		public GregorianCalendar _modifyTime = null;
		public JSONObject _event = null;
		public JSONObject _attachments = null;
		public ArrayList<String> _deletedphotos = null;

		public EventState _state = EventState.Normal;

		@Override
		public Object clone() {
			EventInformation info = new EventInformation();
			info._eventId = _eventId;
			info._type = _type;
			if (_time != null) {
				info._time = (GregorianCalendar)_time.clone();
			}
			if (_modifyTime != null) {
				info._modifyTime = (GregorianCalendar)_modifyTime.clone();
			}
			if (_event != null) {
				info._event = Network.parseJSONObject(Network.encodeJSONObject(_event));
			}
			info._state = _state;
			return info;
		}
		
		/**
		 * Returns the event's local calendar day at midnight, which is the key EventList files the
		 * event under; for example 14:35 on a day maps to 00:00 of that day. _time must be
		 * non-null.
		 */
		public GregorianCalendar getEventDate() {
			int y = _time.get(GregorianCalendar.YEAR);
			int m = _time.get(GregorianCalendar.MONTH);
			int d = _time.get(GregorianCalendar.DATE);
			return new GregorianCalendar(y,m,d);
		}

		/**
		 * Overwrites type, times and body from a server event object and marks the event Normal,
		 * since it now reflects server data. The id is left for the caller to set.
		 */
		public void updateData(JSONObject obj) {
			_type = Network.parseIntValue(obj, "type", 0);
			_time = parseDateTimeValue(Network.parseJSONObjectValue(obj, "time"));
			_modifyTime = parseDateTimeValue(Network.parseJSONObjectValue(obj, "modifytime"));
			_event = Network.parseJSONObjectValue(obj, "event");
			_state = EventState.Normal;
		}

		/**
		 * Builds the multipart form fields for posting a photo event: time, content, baby id and
		 * photo type. Events with a positive id also get eventid and, if present, a deletephoto
		 * list. Each attachment is decoded, downscaled, re-encoded as JPEG at quality 75 and added
		 * as a stream under its own key. Returns null when reading the fields throws a
		 * JSONException.
		 */
		public Map<String, Object> formPhotoFields(int babyid) {
			Map<String, Object> jsonObj = new HashMap<String, Object>();

			try {
				JSONObject timeobj = createJSONObject(_time);
				jsonObj.put("time", timeobj);

				String content = _event.optString("content", "");
				jsonObj.put("content", content);
				jsonObj.put("babyid", babyid);
				jsonObj.put("type", ItofooProtocol.BabyEvent.PHOTO.getEvent());
				if (_eventId > 0) {
					jsonObj.put("eventid", _eventId);
					if (_deletedphotos != null) {
						String delstrs = new String();
						// Joins the entries with ';' and no trailing separator, e.g. [a.jpg,
						// b.jpg] becomes "a.jpg;b.jpg".
						for (int i = 0; i < _deletedphotos.size(); ++i) {
							delstrs = delstrs.concat(_deletedphotos.get(i));
							if (i < _deletedphotos.size() - 1)
								delstrs = delstrs.concat(";");
						}
						jsonObj.put("deletephoto", delstrs);
					}
				}

				if (_attachments != null) {
					Iterator<?> fileIter = _attachments.keys();
					while (fileIter.hasNext()) {
						String key = fileIter.next().toString();
						String imageFile = (String) _attachments.get(key);

						BitmapFactory.Options opt = new BitmapFactory.Options();
						int sampleSize = 1;
						// The first pass decodes only the bounds; an attachment whose bounds come
						// back with height 0 is skipped.
						opt.inJustDecodeBounds = true;
						CropFileUtils.decodeImageFile(imageFile, opt);
						if (opt.outHeight == 0) {
							continue;
						}
						int requiredWidth = 1024;
						int requiredHeight = 1024;
						if (requiredHeight > 0 && requiredWidth > 0) {
							// The sample size is the larger of the two dimension ratios to 1024,
							// floored at 1. Example: 4000x3000 gives max(3000/1024, 4000/1024) =
							// max(2, 3) = 3, and 800x600 gives 0, raised to 1 so it decodes at
							// full size.
							sampleSize = Math.max(
									opt.outHeight / requiredHeight,
									opt.outWidth / requiredWidth);
						} else {
							sampleSize = 4;
						}
						sampleSize = Math.max(sampleSize, 1);
						opt.inSampleSize = sampleSize;
						opt.inJustDecodeBounds = false;
						Bitmap bitmap = CropFileUtils.decodeImageFile(
								imageFile, opt);

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// The compressed bytes stay in memory and are wrapped in a stream that
						// becomes the form value for this key.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
						ByteArrayInputStream inputStream = new ByteArrayInputStream(
								stream.toByteArray());
						jsonObj.put(key, inputStream);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				jsonObj = null;
			}
			return jsonObj;
		}
	}

	/**
	 * Per-baby event store with two views kept in step: mEvents by id for lookup and mGroupEvents
	 * by day for display. Every add, update and remove touches both, and a day whose list becomes
	 * empty is dropped from the map.
	 */
	public static class EventList {

		int mBabyId;
		SparseArray<EventInformation> mEvents;
		/**
		 * Day keys are ordered by sEventComparetor, newest day first, so the first key is the most
		 * recent day and the last key the oldest.
		 */
		TreeMap<GregorianCalendar, ArrayList<EventInformation>> mGroupEvents;
		/**
		 * Server time tag saved from the last query that asked for one; checkLastEvents sends it
		 * back with the next query.
		 */
		GregorianCalendar mLastTimeTag;

		public EventList(int babyId) {
			mBabyId = babyId;
			mEvents = new SparseArray<EventInformation>();
			mGroupEvents = new TreeMap<GregorianCalendar, ArrayList<EventInformation>>(
					sEventComparetor);
			mLastTimeTag = null;
		}

		public EventInformation eventWithID(int eventId) {
			return mEvents.get(eventId);
		}

		/**
		 * Indexes the event by id and appends it to its day's list unless that exact object is
		 * already there. This method does not take a previous object under the same id out of its
		 * day list, so callers look the id up first and send existing ids through updateEvent. New
		 * entries go to the end, so call sort() afterwards.
		 */
		public void addEvent(EventInformation event) {
			mEvents.put(event._eventId, event);

			GregorianCalendar date = event.getEventDate();
			ArrayList<EventInformation> list = mGroupEvents.get(date);
			if (list == null) {
				list = new ArrayList<EventInformation>();
				list.add(event);
				mGroupEvents.put(date, list);
			} else {
				if (!list.contains(event)) {
					list.add(event);
				}
			}

		}

		/**
		 * Copies type, times and body from newVal into oldVal in place, so the object already held
		 * by mEvents and by delegates stays the live one. The object leaves its old day list first
		 * and is re-filed under its new date, which covers a time change that moves it to another
		 * day. Passing the same object twice does nothing, because EventInformation compares by
		 * identity.
		 */
		public void updateEvent(EventInformation oldVal, EventInformation newVal) {
			if (oldVal.equals(newVal)) {
				return;
			}
			{
				GregorianCalendar date = oldVal.getEventDate();
				ArrayList<EventInformation> list = mGroupEvents.get(date);
				if (list != null) {
					if (list.contains(oldVal)) {
						list.remove(oldVal);
						if (list.isEmpty()) {
							mGroupEvents.remove(date);
						}
					}
				}
			}

			oldVal._type = newVal._type;
			oldVal._time = newVal._time;
			oldVal._modifyTime = newVal._modifyTime;
			oldVal._event = newVal._event;

			{

				GregorianCalendar date = oldVal.getEventDate();
				ArrayList<EventInformation> list = mGroupEvents.get(date);
				if (list == null) {
					list = new ArrayList<EventInformation>();
					list.add(oldVal);
					mGroupEvents.put(date, list);
				} else {
					if (!list.contains(oldVal)) {
						list.add(oldVal);
					}
				}
			}

			// A change back to Normal means the server copy now matches, so any queued task for
			// oldVal is dropped. cancelTaskByEventInformation sets oldVal to Local, and the next
			// line then overwrites that with the new state.
			if (oldVal._state != EventState.Normal
					&& newVal._state == EventState.Normal) {
				BabyEvent.sInstance.cancelTaskByEventInformation(oldVal);
			}
			oldVal._state = newVal._state;
		}

		/**
		 * Removes by id from both views; an unknown id is ignored.
		 */
		public void removeEvent(int eventId) {
			EventInformation event = eventWithID(eventId);
			if (event == null) {
				return;
			}
			mEvents.remove(eventId);

			GregorianCalendar date = event.getEventDate();
			ArrayList<EventInformation> list = mGroupEvents.get(date);
			if (list != null) {
				if (list.contains(event)) {
					list.remove(event);
				}
				if (list.isEmpty()) {
					mGroupEvents.remove(date);
				}
			}
		}

		/**
		 * Removes the object under its current id without checking that it is registered. Its day
		 * list is found through the object's own date, so _time must still be the value it was
		 * filed under.
		 */
		public void removeEvent(EventInformation event) {
			mEvents.remove(event._eventId);

			GregorianCalendar date = event.getEventDate();
			ArrayList<EventInformation> list = mGroupEvents.get(date);
			if (list != null) {
				if (list.contains(event)) {
					list.remove(event);
				}
				if (list.isEmpty()) {
					mGroupEvents.remove(date);
				}
			}
		}

		/**
		 * Orders each day's events by _time, newest first; the days themselves are already ordered
		 * by the map. Events with equal times keep their relative order because Collections.sort
		 * is stable.
		 */
		public void sort() {
			if (mGroupEvents.isEmpty()) {
				return;
			}
			Iterator<ArrayList<EventInformation>> valueiter = mGroupEvents
					.values().iterator();
			while (valueiter.hasNext()) {
				ArrayList<EventInformation> list = valueiter.next();
				Collections.sort(list, new Comparator<EventInformation>() {
					@Override
					public int compare(EventInformation lhs,
							EventInformation rhs) {
						return lhs._time.before(rhs._time) ? 1 : lhs._time
								.after(rhs._time) ? -1 : 0;
					}
				});
			}
		}

		public void onDeleteEvent(EventInformation info) {
			removeEvent(info._eventId);
		}

		/**
		 * Returns the day keys newest first, or null when there are no events.
		 */
		public GregorianCalendar[] getAllDates() {
			if (mGroupEvents.isEmpty()) {
				return null;
			}
			GregorianCalendar[] dates = new GregorianCalendar[mGroupEvents
					.size()];
			mGroupEvents.keySet().toArray(dates);
			return dates;
		}

		/**
		 * Returns {newest day, oldest day}; with a single day both entries are the same date.
		 * Returns null when there are no events.
		 */
		public GregorianCalendar[] getFirstLastDate() {
			if (mGroupEvents.isEmpty()) {
				return null;
			}
			GregorianCalendar[] dates = new GregorianCalendar[mGroupEvents
					.size()];
			mGroupEvents.keySet().toArray(dates);
			if (dates.length > 0) {
				return new GregorianCalendar[] { dates[0],
						dates[dates.length - 1] };
			}
			return null;
		}

		/**
		 * The oldest day held, which is used as the starting point when asking the server for
		 * earlier events.
		 */
		public GregorianCalendar getLastDate() {
			if (mGroupEvents.isEmpty()) {
				return null;
			}
			GregorianCalendar[] dates = new GregorianCalendar[mGroupEvents
					.size()];
			mGroupEvents.keySet().toArray(dates);
			if (dates.length > 0) {
				return dates[dates.length - 1];
			}
			return null;
		}

		public GregorianCalendar getLastTimeTag() {
			return mLastTimeTag;
		}

		public void setLastTimeTag(GregorianCalendar c) {
			mLastTimeTag = c;
		}

		/**
		 * Counts the rows of a flat list that has one header row per day plus one row per event;
		 * e.g. two days holding 2 and 1 events give 2 + 3 = 5.
		 */
		public int getGroupCount() {
			int size = mGroupEvents.size();

			Iterator<ArrayList<EventInformation>> valueiter = mGroupEvents
					.values().iterator();
			while (valueiter.hasNext()) {
				ArrayList<EventInformation> list = valueiter.next();
				size += list.size();
			}
			return size;
		}

		/**
		 * Finds the object by identity in each day list and returns its day position and its index
		 * within that day, or null if it is absent.
		 */
		public GroupIndex getGroupIndexByEvent(EventInformation info) {
			int hidx = 0;
			Iterator<ArrayList<EventInformation>> valueiter = mGroupEvents
					.values().iterator();
			while (valueiter.hasNext()) {
				ArrayList<EventInformation> list = valueiter.next();

				int idx = list.indexOf(info);
				if (idx != -1) {
					return new GroupIndex(hidx, idx);
				}
				++hidx;
			}
			return null;
		}

		/**
		 * Maps a flat row position to (day, index), where index -1 marks the day's header row and
		 * each day takes 1 + size rows. Example with days of 2 and 1 events: rows 0..4 are
		 * header0, (0,0), (0,1), header1, (1,0). Position 4 passes the first day (sumsize becomes
		 * 3) and yields GroupIndex(1, 0). Positions past the end return null.
		 */
		public GroupIndex getGroupIndexByIndex(int index) {

			int hidx = 0;
			int sumsize = 0;
			Iterator<ArrayList<EventInformation>> valueiter = mGroupEvents
					.values().iterator();
			while (valueiter.hasNext()) {
				ArrayList<EventInformation> list = valueiter.next();
				if (index == sumsize) {
					return new GroupIndex(hidx, -1);
				}
				int tmp = sumsize + 1 + list.size();
				if (index < tmp) {
					return new GroupIndex(hidx, index - sumsize - 1);
				}
				++hidx;
				sumsize += list.size() + 1;
			}
			return null;
		}

		/**
		 * For an event index this returns the flat position sumsize + 1 + index; GroupIndex(1, 0)
		 * in the example above gives 3 + 1 + 0 = 4. An unknown day or an out-of-range index
		 * returns -1.
		 */
		public int getPositionByGroupIndex(GroupIndex gIndex) {
			int hidx = 0;
			int sumsize = 0;
			Iterator<ArrayList<EventInformation>> valueiter = mGroupEvents
					.values().iterator();
			while (valueiter.hasNext()) {
				ArrayList<EventInformation> list = valueiter.next();
				if (gIndex.header == hidx) {
					if (gIndex.index == -1) {
						int tmp = sumsize + 1;
						return tmp;
					}
					if (gIndex.index < 0 || gIndex.index >= list.size()) {
						return -1;
					}
					int tmp = sumsize + 1 + gIndex.index;
					return tmp;
				}
				++hidx;
				sumsize += list.size() + 1;
			}

			return -1;
		}

		/**
		 * Resolves the day by its position in the newest-first key order. Returns null for a null
		 * index, when there are no events, or when the day position is out of range.
		 */
		public GregorianCalendar getDateByGroupIndex(GroupIndex gIndex) {
			if (gIndex == null) {
				return null;
			}
			if (mGroupEvents.isEmpty()) {
				return null;
			}
			GregorianCalendar[] dates = new GregorianCalendar[mGroupEvents
					.size()];
			mGroupEvents.keySet().toArray(dates);
			if (gIndex.header < 0 || gIndex.header >= dates.length) {
				return null;
			}
			return dates[gIndex.header];
		}

		/**
		 * The same lookup for the event itself; a header index of -1 is out of range and returns
		 * null.
		 */
		public EventInformation getEventByGroupIndex(GroupIndex gIndex) {
			if (gIndex == null) {
				return null;
			}
			if (mGroupEvents.isEmpty()) {
				return null;
			}
			ArrayList<EventInformation>[] array = new ArrayList[mGroupEvents
					.size()];
			mGroupEvents.values().toArray(array);
			if (gIndex.header < 0 || gIndex.header >= array.length) {
				return null;
			}
			ArrayList<EventInformation> list = array[gIndex.header];
			if (gIndex.index < 0 || gIndex.index >= list.size()) {
				return null;
			}
			return list.get(gIndex.index);
		}

		/**
		 * Returns a new list of that day's events of the given type, which is empty if none match,
		 * or null if the day holds no events at all. date must be an exact midnight key as from
		 * getEventDate, since the comparator matches keys by instant.
		 */
		public ArrayList<EventInformation> getEventsOfDay(
				GregorianCalendar date, int type) {
			ArrayList<EventInformation> list = mGroupEvents.get(date);
			if (list == null) {
				return null;
			}
			ArrayList<EventInformation> tempArray = new ArrayList<EventInformation>();
			Iterator<EventInformation> tempiter = list.iterator();
			while (tempiter.hasNext()) {
				EventInformation info = tempiter.next();
				if (info._type == type) {
					tempArray.add(info);
				}
			}
			return tempArray;
		}

		/**
		 * Returns the first matching event in current list order, which after sort() is the latest
		 * one of that day.
		 */
		public EventInformation getEventOfDay(GregorianCalendar date, int type) {
			ArrayList<EventInformation> list = mGroupEvents.get(date);
			if (list != null) {
				Iterator<EventInformation> tempiter = list.iterator();
				while (tempiter.hasNext()) {
					EventInformation info = tempiter.next();
					if (info._type == type) {
						return info;
					}
				}
			}
			return null;
		}

		/**
		 * Collects matches across all days, newest day first, keeping each day's internal order.
		 */
		public ArrayList<EventInformation> getEventsByType(int type) {
			ArrayList<EventInformation> result = new ArrayList<EventInformation>();
			if (mGroupEvents.isEmpty()) {
				return result;
			}

			Iterator<ArrayList<EventInformation>> valueiter = mGroupEvents
					.values().iterator();
			while (valueiter.hasNext()) {
				ArrayList<EventInformation> list = valueiter.next();
				Iterator<EventInformation> eiter = list.iterator();
				while (eiter.hasNext()) {
					EventInformation info = eiter.next();
					if (info._type == type) {
						result.add(info);
					}
				}
			}
			return result;
		}

		/**
		 * Copies the day grouping but keeps only days with at least one event of the type. The
		 * lists are new, but they hold the same event objects.
		 */
		public TreeMap<GregorianCalendar, ArrayList<EventInformation>> getEventsGroupByType(
				int type) {
			TreeMap<GregorianCalendar, ArrayList<EventInformation>> result = new TreeMap<GregorianCalendar, ArrayList<EventInformation>>(
					sEventComparetor);
			if (mGroupEvents.isEmpty()) {
				return result;
			}
			GregorianCalendar[] dates = new GregorianCalendar[mGroupEvents
					.size()];
			mGroupEvents.keySet().toArray(dates);

			for (GregorianCalendar c : dates) {
				ArrayList<EventInformation> tmp = new ArrayList<EventInformation>();
				ArrayList<EventInformation> events = mGroupEvents.get(c);
				if (events != null && !events.isEmpty()) {
					Iterator<EventInformation> eiter = events.iterator();
					while (eiter.hasNext()) {
						EventInformation info = eiter.next();
						if (info._type == type) {
							tmp.add(info);
						}
					}
				}
				if (!tmp.isEmpty()) {
					result.put(c, tmp);
				}
			}

			return result;
		}

		/**
		 * Reverses natural date order so the TreeMap iterates newest first: a later lhs returns -1
		 * and sorts before an earlier one.
		 */
		public static final Comparator<GregorianCalendar> sEventComparetor = new Comparator<GregorianCalendar>() {
			@Override
			public int compare(GregorianCalendar lhs, GregorianCalendar rhs) {
				return lhs.before(rhs) ? 1 : lhs.after(rhs) ? -1 : 0;
			}
		};

		/**
		 * A position in the grouped view: header is the day's position in key order, and index is
		 * the event within that day or -1 for the day's header row.
		 */
		public static class GroupIndex {
			int header;
			int index;

			public GroupIndex(int h, int i) {
				header = h;
				index = i;
			}
		}
	};

	/**
	 * Callbacks from the shared instance. The lastCount passed to onQueryRange and onQueryV2 is
	 * the number of events added, changed or deleted by that query, and 0 when the query failed.
	 */
	public interface BabyEventListContextDelegate {
		public abstract void onEventListChange(int babyid);

		public abstract void onQueryRange(int babyid, int error, int lastCount);

		public abstract void onQueryV2(int babyid, int error, int lastCount, boolean history);

		public abstract void onNewEvent(int babyid, EventInformation info);

		public abstract void onDeleteEvent(int babyid, EventInformation info,
				int error);

		public abstract void onEventStateChange(int babyid, EventInformation info);
	}

	public interface EventModifyedContextDelegate {
		public abstract void onEventModifyed(int babyId, EventInformation info);
	}

	/**
	 * Base class for queued submit tasks. Each state setter changes the event's state and
	 * immediately calls onEventStateChange on the delegates. A task matches an event by object
	 * identity, not by id.
	 */
	private static abstract class EventBaseTask implements Network.OnOpResult {

		final int mBabyId;
		final EventInformation mEventInfo;

		EventBaseTask(int babyid, EventInformation info) {
			mBabyId = babyid;
			mEventInfo = info;
		}

		/**
		 * Only Local events are sent; Posting means a request is already in flight.
		 */
		public boolean canSubmit() {
			return mEventInfo._state == EventState.Local;
		}

		public void setPosting() {
			mEventInfo._state = EventState.Posting;
			sInstance.notifyEventStateChangeDelegate(mBabyId, mEventInfo);
		}

		public void setFailed() {
			mEventInfo._state = EventState.Local;
			sInstance.notifyEventStateChangeDelegate(mBabyId, mEventInfo);
		}

		public void setSuccess() {
			mEventInfo._state = EventState.Normal;
			sInstance.notifyEventStateChangeDelegate(mBabyId, mEventInfo);
		}

		public void setLocal() {
			mEventInfo._state = EventState.Local;
			sInstance.notifyEventStateChangeDelegate(mBabyId, mEventInfo);
		}

		public boolean isEqualEvent(EventInformation info) {
			return mEventInfo == info;
		}

		public abstract JSONObject getRequest();

		public abstract void submit();
	}

	private static class AddBabyEventTask extends EventBaseTask {

		AddBabyEventTask(int babyid, EventInformation info) {
			super(babyid, info);
		}

		@Override
		public JSONObject getRequest() {
			return BabyEvent.getAddBabyEventRequest(mBabyId, mEventInfo);
		}

		/**
		 * Sends a new event. Photo events go as form data to adddiary with no eventid field,
		 * because add tasks exist only for ids below zero; other types post the ADDBABYEVENT JSON.
		 * If the event cannot be sent and checkBeforeEdit flagged it, this task removes itself so
		 * a later queued task can take over.
		 */
		@Override
		public void submit() {
			if (!canSubmit()) {
				if (mEventInfo._disableSubmmit) {
					sInstance.mEventQueuedTasks.remove(this);
				}
				return;
			}
			// Setting Posting before the request means a timer tick that calls submitEvent again
			// finds canSubmit false and does not send a second copy.
			setPosting();

			if (mEventInfo._type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
				Network.getInstance().submitFormData("adddiary",
						mEventInfo.formPhotoFields(mBabyId), this);
			} else {
				Network.getInstance().postDataTask(
						ItofooProtocol.RequestCommand.ADDBABYEVENT.getCommand(),
						"kidsrun/service", getRequest(), this);
			}

		}

		/**
		 * On success the task marks the event Normal, dequeues itself, moves the event from its
		 * local id to the server id in memory and in storage, and submits the next task. Errors
		 * below -10 keep the task queued and make sure the retry timer runs. Any other error drops
		 * the task and moves on.
		 */
		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			if (error == 0) {
				setSuccess();
				sInstance.mEventQueuedTasks.remove(this);

				int eventId = Network.parseIntValue(jsonObj, "eventid", 0);

				GregorianCalendar modifyTime = parseDateTimeValue(Network.parseJSONObjectValue(
						jsonObj, "modifytime"));
				mEventInfo._modifyTime = modifyTime;

				EventList list = sInstance.getEventListByBabyId(mBabyId);
				if (list == null) {
					list = new EventList(mBabyId);
					sInstance.mAllEventLists.put(mBabyId, list);
				}
				if (list != null) {

					// Drop the entry stored under the local id before adding it under the server id
					EventInformation info = list
							.eventWithID(mEventInfo._eventId);
					if (info != null) {
						removeFromDb(mEventInfo._eventId);
						list.removeEvent(mEventInfo._eventId);
						sInstance.notifyDeleteEventDelegate(mBabyId,
								mEventInfo, 0);
					}

					// If a query already brought in the server copy under the new id, that copy is
					// kept and announced instead of adding this object again.
					info = list.eventWithID(eventId);
					if (info != null) {
						sInstance.notifyNewEventDelegate(mBabyId, info);
					} else {
						// The id is changed only after the entry under the old id has been
						// removed; changing it earlier would make removeEvent look up the wrong
						// id.
						mEventInfo._eventId = eventId;
						if (mEventInfo._type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
							JSONArray photos = Network.parseJSONArrayValue(
									jsonObj, "photo");
							if (photos != null && photos.length() > 0) {
								try {
									mEventInfo._event.put("photo", photos);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// Attachments are cleared after a successful upload so that a later
							// edit does not resend these files through formPhotoFields.
							mEventInfo._attachments = null;

						}
						BabyEvent.addToDb(mBabyId, mEventInfo);

						list.addEvent(mEventInfo);
						list.sort();

						sInstance.notifyNewEventDelegate(mBabyId, mEventInfo);

					}
				}
				sInstance.notifyDelegate(mBabyId);

				sInstance.submitEvent();
			} else {
				setFailed();
				if (error < -10) {
					sInstance.startTaskTimer();
				} else {
					sInstance.mEventQueuedTasks.remove(this);
					// The event stays in memory but its stored row is deleted, so the next
					// database load does not queue it again.
					if (error == 999) {
						BabyEvent.removeFromDb(mEventInfo._eventId);
					}
					sInstance.submitEvent();
				}
			}
		}
	}

	private static class EditBabyEventTask extends EventBaseTask {

		EditBabyEventTask(int babyid, EventInformation info) {
			super(babyid, info);
		}

		@Override
		public JSONObject getRequest() {
			return BabyEvent.getEditBabyEventRequest(mBabyId, mEventInfo);
		}

		/**
		 * Photo edits use the same adddiary form; formPhotoFields includes eventid and any
		 * deletephoto list because the id is positive.
		 */
		@Override
		public void submit() {
			if (!canSubmit()) {
				return;
			}
			setPosting();

			if (mEventInfo._type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
				Network.getInstance().submitFormData("adddiary",
						mEventInfo.formPhotoFields(mBabyId), this);
			} else {
				Network.getInstance().postDataTask(
						ItofooProtocol.RequestCommand.EDITBABYEVENT.getCommand(),
						"kidsrun/service", getRequest(), this);
			}
		}

		/**
		 * On success the server's photo array replaces the old one and attachments are cleared.
		 * The row is stored, and the list entry is updated in place, or added if it is missing.
		 * Failure handling matches the add task, except that no error code deletes the stored row.
		 */
		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			if (error == 0) {
				setSuccess();
				sInstance.mEventQueuedTasks.remove(this);

				int eventId = Network.parseIntValue(jsonObj, "eventid", 0);

				assert (mEventInfo != null && mEventInfo._eventId == eventId);

				GregorianCalendar modifyTime = parseDateTimeValue(Network
						.parseJSONObjectValue(jsonObj, "modifytime"));
				mEventInfo._modifyTime = modifyTime;

				EventList list = sInstance.getEventListByBabyId(mBabyId);
				if (list == null) {
					list = new EventList(mBabyId);
					sInstance.mAllEventLists.put(mBabyId, list);
				}
				if (mEventInfo._type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
					mEventInfo._event.remove("photo");
					JSONArray photos = Network.parseJSONArrayValue(jsonObj,
							"photo");
					if (photos != null && photos.length() > 0) {
						try {
							mEventInfo._event.put("photo", photos);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mEventInfo._attachments = null;
				}
				// Stored before the list merge. When an entry already exists, updateEvent copies
				// the fields into that object and sets its state to Normal.
				addToDb(mBabyId, mEventInfo);
				EventInformation info = list.eventWithID(eventId);
				if (info == null) {
					list.addEvent(mEventInfo);
				} else {
					list.updateEvent(info, mEventInfo);
				}
				list.sort();

				sInstance.notifyDelegate(mBabyId);

				sInstance.submitEvent();
			} else {
				setFailed();
				if (error < -10) {
					sInstance.startTaskTimer();
				} else {
					sInstance.mEventQueuedTasks.remove(this);
					sInstance.submitEvent();
				}
			}
		}
	}

	/**
	 * Handles a single-day query. It merges returned events by id into the baby's list and the
	 * database without counting changes or processing deletions, then forwards the raw result to
	 * the caller's callback on success and on failure alike.
	 */
	public static class QueryBabyEventResult implements Network.OnOpResult {

		Network.OnOpResult mOpResult;

		QueryBabyEventResult(Network.OnOpResult opResult) {
			mOpResult = opResult;
		}

		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			if (error == 0) {
				int babyid = Network.parseIntValue(jsonObj, "babyid", 0);
				JSONArray events = Network.parseJSONArrayValue(jsonObj, "events");

				EventList list = sInstance.getEventListByBabyId(babyid);
				if (list == null) {
					list = new EventList(babyid);
					sInstance.mAllEventLists.put(babyid, list);
				}

				ArrayList<EventInformation> array = BabyEvent
						.parseEvents(events);
				addToDb(babyid, array);
				Iterator<EventInformation> eiter = array.iterator();
				while (eiter.hasNext()) {
					EventInformation o = eiter.next();
					EventInformation tmp = list.eventWithID(o._eventId);
					if (tmp == null) {
						list.addEvent(o);
					} else {
						list.updateEvent(tmp, o);
					}
				}
				list.sort();

				sInstance.notifyDelegate(babyid);
			}
			if (mOpResult != null) {
				mOpResult.onOpResult(protocol, jsonObj, error);
			}
		}
	}

	/**
	 * Handles the V2 query used for refresh and history paging. mLastUpdateCount counts new
	 * events, events whose modify time differs, and deleted events that were in the list. The list
	 * is chosen by the babyid in the response, while onQueryV2 gets the id given at construction
	 * and is sent even when the query failed.
	 */
	private static class QueryBabyEventV2OpResult implements Network.OnOpResult {

		final int mBabyId;
		final boolean mWithTimeTag;
		final boolean mHistory;
		int mLastUpdateCount = 0;

		public QueryBabyEventV2OpResult(int babyid, boolean withTimeTag, boolean history) {
			mBabyId = babyid;
			mWithTimeTag = withTimeTag;
			mHistory = history;
		}


		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			if (error == 0) {
				int babyid = Network.parseIntValue(jsonObj, "babyid", 0);
				JSONArray events = Network.parseJSONArrayValue(jsonObj,
						"events");
				JSONArray delArray = Network.parseJSONArrayValue(jsonObj,
						"deleted");
				GregorianCalendar timeTag = parseDateTimeValue(Network.parseJSONObjectValue(jsonObj, "timetag"));
				EventList list = sInstance.getEventListByBabyId(babyid);
				if (list == null) {
					list = new EventList(babyid);
					sInstance.mAllEventLists.put(babyid, list);
				}

				ArrayList<EventInformation> array = BabyEvent.parseEvents(events);
				addToDb(babyid, array);
				Iterator<EventInformation> eiter = array.iterator();
				while (eiter.hasNext()) {
					EventInformation o = eiter.next();
					EventInformation tmp = list.eventWithID(o._eventId);
					if (tmp == null) {
						++mLastUpdateCount;
						list.addEvent(o);
					} else {
						// An existing event counts as changed only when its modify time differs,
						// but updateEvent runs either way.
						if (!isModifyTimeEqual(tmp._modifyTime, o._modifyTime)) {
							++mLastUpdateCount;
						}
						list.updateEvent(tmp, o);
					}
				}
				
				// Deleted ids are removed from storage whether or not they are in memory; only ids
				// found in the list add to the count.
				int arrDelete[] = parseDeletedEvents(delArray);
				removeFromDb(arrDelete);
				if ( arrDelete != null && arrDelete.length > 0) {
					for (int i : arrDelete) {
						EventInformation event = list.eventWithID(i);
						if(event != null) {
							++mLastUpdateCount;
							list.removeEvent(event);
						}
					}
				}

				list.sort();
				// The tag is saved only for queries that asked for one, so requests without it,
				// such as the getOlderData pages, leave the saved tag alone.
				if (mWithTimeTag) {
					list.setLastTimeTag(timeTag);
				}

				sInstance.notifyDelegate(babyid);
				
				
				// After a non-history refresh the baby's push messages are cleared.
				if (!mHistory)
				{
					BabyPushMessage.sIntance.clearBabyPushMessage(babyid);
				}
			}

			sInstance.notifyQueryV2(mBabyId, error, mLastUpdateCount, mHistory);
		}
	}

	/**
	 * Performs the same merge as the V2 handler for date-range queries, then reports through
	 * onQueryRange and the optional caller callback.
	 */
	public static class QueryBabyEventRange implements Network.OnOpResult {

		final int mBabyId;
		final boolean mWithTimeTag;
		final Network.OnOpResult mOpResult;
		int mLastUpdateCount = 0;

		public QueryBabyEventRange(int babyid, boolean withTimeTag,
				Network.OnOpResult opResult) {
			mBabyId = babyid;
			mWithTimeTag = withTimeTag;
			mOpResult = opResult;
		}

		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			if (error == 0) {
				int babyid = Network.parseIntValue(jsonObj, "babyid", 0);
				JSONArray events = Network.parseJSONArrayValue(jsonObj,
						"events");
				JSONArray delArray = Network.parseJSONArrayValue(jsonObj,
						"deleted");
				GregorianCalendar timeTag = parseDateTimeValue(Network.parseJSONObjectValue(jsonObj, "timetag"));
				EventList list = sInstance.getEventListByBabyId(babyid);
				if (list == null) {
					list = new EventList(babyid);
					sInstance.mAllEventLists.put(babyid, list);
				}

				ArrayList<EventInformation> array = BabyEvent.parseEvents(events);
				addToDb(babyid, array);
				Iterator<EventInformation> eiter = array.iterator();
				while (eiter.hasNext()) {
					EventInformation o = eiter.next();
					EventInformation tmp = list.eventWithID(o._eventId);
					if (tmp == null) {
						++mLastUpdateCount;
						list.addEvent(o);
					} else {
						if (!isModifyTimeEqual(tmp._modifyTime, o._modifyTime)) {
							++mLastUpdateCount;
						}
						list.updateEvent(tmp, o);
					}
				}
				
				int arrDelete[] = parseDeletedEvents(delArray);
				removeFromDb(arrDelete);
				if ( arrDelete != null && arrDelete.length > 0) {
					for (int i : arrDelete) {
						EventInformation event = list.eventWithID(i);
						if(event != null) {
							++mLastUpdateCount;
							list.removeEvent(event);
						}
					}
				}

				list.sort();
				if (mWithTimeTag) {
					list.setLastTimeTag(timeTag);
				}

				sInstance.notifyDelegate(babyid);
			}

			sInstance.notifyQueryRange(mBabyId, error, mLastUpdateCount);

			if (mOpResult != null) {
				mOpResult.onOpResult(protocol, jsonObj, error);
			}
		}
	}

	/**
	 * On failure, delegates get the error. An event with a server id that is still Local is queued
	 * and submitted again, since deleteEvent cancelled its task, which set it Local, before
	 * sending the delete. On success the event leaves the list and the database. If the baby's
	 * list no longer exists, nothing is announced.
	 */
	private static class DeleteEventResult implements Network.OnOpResult {
		private int mBabyId;
		private EventInformation mEventInfo;

		public DeleteEventResult(int babyid, EventInformation info) {
			mBabyId = babyid;
			mEventInfo = info;
		}

		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			if (error != 0) {
				sInstance.notifyDeleteEventDelegate(mBabyId, mEventInfo, error);
				if (mEventInfo._eventId > 0) {
					if (mEventInfo._state == EventState.Local) {
						sInstance.addSubmitTask(mBabyId, mEventInfo);
						sInstance.submitEvent();
					}
				}
				return;
			}
			EventList list = sInstance.getEventListByBabyId(mBabyId);
			if (list != null) {
				list.onDeleteEvent(mEventInfo);
				removeFromDb(mEventInfo._eventId);
				sInstance.notifyDeleteEventDelegate(mBabyId, mEventInfo, 0);
				sInstance.notifyDelegate(mBabyId);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Protocols

	public static boolean isModifyTimeEqual(GregorianCalendar lhs, GregorianCalendar rhs) {
		// Two nulls count as equal and a single null as different; otherwise Calendar.equals
		// decides.
		if (lhs == null && rhs == null) {
			return true;
		}
		if ( (lhs == null && rhs != null) || (lhs != null && rhs == null)) {
			return false;
		}
		return lhs.equals(rhs);
	}

	/**
	 * Turns a server events array into EventInformation objects, skipping entries that are not
	 * objects or that have no non-zero eventid. Each result is Normal via updateData. A null or
	 * empty array gives an empty list.
	 */
	public static ArrayList<EventInformation> parseEvents(JSONArray array) {
		ArrayList<EventInformation> result = new ArrayList<EventInformation>();
		if (array == null || array.length() == 0) {
			return result;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = null;
			try {
				obj = array.getJSONObject(i);
			} catch (JSONException e2) {
				e2.printStackTrace();
				continue;
			}
			if (obj == null) {
				continue;
			}
			int eventId = Network.parseIntValue(obj, "eventid", 0);
			if (eventId == 0) {
				continue;
			}
			EventInformation info = new EventInformation();
			info._eventId = eventId;
			info.updateData(obj);
			result.add(info);
		}
		return result;
	}
	
	/**
	 * Returns the deleted ids, or null for a null or empty array; an entry that cannot be read as
	 * an int stays 0 in the result.
	 */
	public static int[] parseDeletedEvents(JSONArray array) {
		if (array == null || array.length() == 0) {
			return null;
		}
		
		int[] result = new int[array.length()];
		for (int i = 0; i < array.length(); i++) {
			try {
				result[i] = array.getInt(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
		}
		return result;
	}


	/**
	 * Range request for QUERYBABYEVENT. Each date is sent as {"utc": seconds}, and timetag is
	 * added only when one is given.
	 */
	public static JSONObject getQueryBabyEventRangeRequest(int babyid,
			GregorianCalendar date1, GregorianCalendar date2,
			boolean withTimeTag, GregorianCalendar timeTag) {
		JSONObject obj = new JSONObject();
		JSONObject range = new JSONObject();
		try {
			obj.put("babyid", babyid);
			range.put("date1", BabyEvent.createJSONObject(date1));
			range.put("date2", BabyEvent.createJSONObject(date2));
			obj.put("range", range);
			if (timeTag != null) {
				JSONObject jsonTimeTag = createJSONObject(timeTag);
				if (jsonTimeTag != null) {
					obj.put("timetag", jsonTimeTag);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static void queryBabyEventRange(int babyid, GregorianCalendar date1,
			GregorianCalendar date2, boolean withTimeTag,
			GregorianCalendar timeTag, Network.OnOpResult opResult) {
		Network.getInstance().postDataTask(
				ItofooProtocol.RequestCommand.QUERYBABYEVENT.getCommand(), "kidsrun/service",
				getQueryBabyEventRangeRequest(babyid, date1, date2, withTimeTag,
						timeTag), new QueryBabyEventRange(babyid, withTimeTag, opResult));
	}

	/**
	 * Single-day query filtered by event type.
	 */
	public static JSONObject getQueryBabyEventRequest(int babyid,
			GregorianCalendar date, int eventType) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("babyid", babyid);
			obj.put("date", BabyEvent.createJSONObject(date));
			obj.put("type", eventType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static void queryBabyEvent(int babyid, GregorianCalendar date,
			int eventType, Network.OnOpResult opResult) {
		Network.getInstance().postDataTask(
				ItofooProtocol.RequestCommand.QUERYBABYEVENT.getCommand(), "kidsrun/service",
				getQueryBabyEventRequest(babyid, date, eventType),
				new QueryBabyEventResult(opResult));
	}

	/**
	 * Builds the QUERYBABYEVENTV2 request from a start date and a day count; a negative count also
	 * adds excludedeleted=1. Returns null if JSON building throws. A date that createJSONObject
	 * cannot encode is simply left out.
	 */
	public static JSONObject getQueryBabyEventV2Request(int babyid,
			GregorianCalendar date, int days, GregorianCalendar timeTag) {
		JSONObject req = new JSONObject();
		try {
			JSONObject jsonRange = new JSONObject();
			JSONObject jsonDate = createJSONObject(date);

			req.put("babyid", babyid);
			if (jsonDate != null) {
				jsonRange.put("date", jsonDate);
			}
			jsonRange.put("days", days);
			req.put("range", jsonRange);
			if (timeTag != null) {
				JSONObject jsonTimeTag = createJSONObject(timeTag);
				if (jsonTimeTag != null) {
					req.put("timetag", jsonTimeTag);
				}
			}
			if (days < 0)
				req.put("excludedeleted", 1);
		} catch (JSONException e) {
			e.printStackTrace();
			req = null;
		}
		return req;
	}

	/**
	 * Returns the same calendar day at 00:00:00.000 when start is true, or at 23:59:59.999
	 * otherwise, in the default time zone.
	 */
	public static GregorianCalendar getIntDate(GregorianCalendar c,
			boolean start) {
		int y = c.get(GregorianCalendar.YEAR);
		int m = c.get(GregorianCalendar.MONTH);
		int d = c.get(GregorianCalendar.DATE);
		int h = start ? 0 : 23;
		int mm = start ? 0 : 59;
		int s = start ? 0 : 59;
		int millis = start ? 0 : 999;

		GregorianCalendar g = new GregorianCalendar(y, m, d, h, mm, s);
		g.set(GregorianCalendar.MILLISECOND, millis);

		return g;
	}

	/**
	 * Queries from the start of date's day. withTimeTag decides both whether the saved tag is sent
	 * and whether the reply's tag is saved.
	 */
	public static void loadEventStart(int babyid, GregorianCalendar date,
			int days, boolean withTimeTag, GregorianCalendar timeTag, boolean history) {
		GregorianCalendar intDate = getIntDate(date, true);
		Network.getInstance().postDataTask(
				ItofooProtocol.RequestCommand.QUERYBABYEVENTV2.getCommand(), "kidsrun/service",
				getQueryBabyEventV2Request(babyid, intDate, days, withTimeTag ? timeTag : null),
				new QueryBabyEventV2OpResult(babyid, withTimeTag, history));
	}

	/**
	 * Fetches newer events and clears the baby's push messages at once, without waiting for the
	 * reply.
	 */
	public static void refreshData(int babyid) {
		checkLastEvents(babyid, false);
		BabyPushMessage.sIntance.clearBabyPushMessage(babyid);
	}

	/**
	 * Pages backwards from the oldest day held, with a day count of -3 and no time tag. With no
	 * events held yet, it falls back to checkLastEvents in history mode.
	 */
	public static void getOlderData(int babyid) {

		EventList list = sInstance.getEventListByBabyId(babyid);

		GregorianCalendar lastDate = null;
		GregorianCalendar lastTimeTag = null;
		if (list != null) {
			lastDate = list.getLastDate();
			lastTimeTag = list.getLastTimeTag();
		}

		if (lastDate == null) {
			checkLastEvents(babyid, true);
		} else {
			loadEventStart(babyid, lastDate, -3, false, lastTimeTag, true);
		}
	}

	/**
	 * With events held, it queries from the oldest day held with a count of 3650 and the saved
	 * time tag. With none, it starts three days after now with a count of -7 and no tag;
	 * loadEventStart truncates that start to midnight.
	 */
	public static void checkLastEvents(int babyid, boolean history) {
		EventList list = sInstance.getEventListByBabyId(babyid);
		GregorianCalendar lastDate = null;
		GregorianCalendar lastTimeTag = null;
		if (list != null) {
			lastDate = list.getLastDate();
			lastTimeTag = list.getLastTimeTag();
		}
		boolean hasLocalEvents = lastDate != null;
		boolean withTimeTag = hasLocalEvents;
		int historyCount = 3650;
		if (!hasLocalEvents) {
			lastDate = new GregorianCalendar();
			lastDate.add(GregorianCalendar.DATE, 3);
			historyCount = -7;
		}
		loadEventStart(babyid, lastDate, historyCount, withTimeTag, lastTimeTag, history);
	}

	/**
	 * The events field carries the single id being deleted.
	 */
	private static JSONObject getDeleteBabyEventRequest(int babyid, int eventid) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("babyid", babyid);
			obj.put("events", eventid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Ids of zero or below have no server copy, so the event is removed from memory, storage and
	 * the task queue at once and announced as deleted. Otherwise any pending submit task is
	 * cancelled before the server is asked, and DeleteEventResult finishes the removal or queues
	 * the event again. Unknown babies and unknown ids are ignored.
	 */
	public static void deleteEvent(int babyid, int eventId) {
		EventList list = sInstance.getEventListByBabyId(babyid);
		if (list == null) {
			return;
		}
		EventInformation info = list.eventWithID(eventId);
		if (info == null) {
			return;
		}
		if (eventId <= 0) {
			list.onDeleteEvent(info);
			removeFromDb(eventId);
			sInstance.cancelTaskByEventInformation(info);
			sInstance.notifyDeleteEventDelegate(babyid, info, 0);
			sInstance.notifyDelegate(babyid);
			return;
		}
		
		if (info._state != EventState.Normal) {
			sInstance.cancelTaskByEventInformation(info);
		}
		Network.getInstance().postDataTask(
				ItofooProtocol.RequestCommand.DELETEBABYEVENT.getCommand(), "kidsrun/service",
				BabyEvent.getDeleteBabyEventRequest(babyid, info._eventId),
				new DeleteEventResult(babyid, info));
	}

	// JSON Helper
	public static JSONObject createJSONObject(GregorianCalendar date) {

		// Encodes a date as whole UTC seconds; the millisecond part is dropped by the integer
		// division.
		JSONObject jsonObj = new JSONObject();
		try {

			jsonObj.put("utc", date.getTimeInMillis() / 1000);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObj = null;
		}
		return jsonObj;

	}

	/**
	 * Uses a non-zero utc seconds field if there is one. Otherwise it builds a local date from y,
	 * m, d, h, mm and s, passing m straight into the constructor's zero-based month argument.
	 * Returns null only for a null object.
	 */
	public static GregorianCalendar parseDateTimeValue(JSONObject jsonObj) {
		if (jsonObj == null) {
			return null;
		}
		long utc = jsonObj.optLong("utc", 0);
		if (utc != 0) {
			GregorianCalendar c = new GregorianCalendar();
			c.setTimeInMillis(utc * 1000);
			return c;
		}

		int y = Network.parseIntValue(jsonObj, "y", 0);
		int m = Network.parseIntValue(jsonObj, "m", 0);
		int d = Network.parseIntValue(jsonObj, "d", 0);
		int h = Network.parseIntValue(jsonObj, "h", 0);
		int mm = Network.parseIntValue(jsonObj, "mm", 0);
		int s = Network.parseIntValue(jsonObj, "s", 0);
		GregorianCalendar c = new GregorianCalendar(y, m, d, h, mm, s);
		return c;
	}

	/**
	 * The add request has no eventid field; the edit request below adds one.
	 */
	private static JSONObject getAddBabyEventRequest(int babyid,
			EventInformation info) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("babyid", babyid);
			obj.put("type", info._type);
			obj.put("time", createJSONObject(info._time));
			obj.put("event", info._event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private static JSONObject getEditBabyEventRequest(int babyid,
			EventInformation info) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("babyid", babyid);
			obj.put("type", info._type);
			obj.put("eventid", info._eventId);
			obj.put("time", createJSONObject(info._time));
			obj.put("event", info._event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// Event Group Access

	private SparseArray<EventList> mAllEventLists;
	/**
	 * Notifiers iterate over a copy of this list, so a delegate may add or remove delegates during
	 * a callback.
	 */
	private ArrayList<BabyEventListContextDelegate> mDelegates;
	/**
	 * Makes checkLoadDb read the database only once per login; onLogout resets it.
	 */
	private boolean mDbLoaded;
	private boolean mIsTimerStarted;
	private Timer mTaskTimer;
	private Handler mTaskHandler;
	/**
	 * Pending submit tasks. Index 0 is the one submitEvent sends next, and addSubmitTask inserts
	 * new tasks there.
	 */
	private ArrayList<EventBaseTask> mEventQueuedTasks;

	/**
	 * Shared instance used by every static helper and task callback.
	 */
	public static final BabyEvent sInstance = new BabyEvent();

	public BabyEvent() {
		mAllEventLists = new SparseArray<EventList>();
		mDelegates = new ArrayList<BabyEvent.BabyEventListContextDelegate>();

		mDbLoaded = false;
		mIsTimerStarted = false;
		mEventQueuedTasks = new ArrayList<EventBaseTask>();
	}

	public EventList getEventListByBabyId(int babyId) {
		return mAllEventLists.get(babyId);
	}

	/**
	 * Registers a delegate once; a duplicate is ignored.
	 */
	public void addDelegate(BabyEventListContextDelegate delegate) {
		if (!mDelegates.contains(delegate)) {
			mDelegates.add(delegate);
		}
	}

	public void delDelegate(BabyEventListContextDelegate delegate) {
		if (mDelegates.contains(delegate)) {
			mDelegates.remove(delegate);
		}
	}

	private void notifyQueryV2(int babyId, int error, int lastCount, boolean history) {
		ArrayList<BabyEventListContextDelegate> delegates = new ArrayList<BabyEvent.BabyEventListContextDelegate>(
				mDelegates);
		for (BabyEventListContextDelegate delegate : delegates) {
			delegate.onQueryV2(babyId, error, lastCount, history);
		}
	}
	
	private void notifyQueryRange(int babyId, int error, int lastCount) {
		ArrayList<BabyEventListContextDelegate> delegates = new ArrayList<BabyEvent.BabyEventListContextDelegate>(
				mDelegates);
		for (BabyEventListContextDelegate delegate : delegates) {
			delegate.onQueryRange(babyId, error, lastCount);
		}
	}	

	private void notifyDelegate(int babyId) {
		ArrayList<BabyEventListContextDelegate> delegates = new ArrayList<BabyEvent.BabyEventListContextDelegate>(
				mDelegates);
		for (BabyEventListContextDelegate delegate : delegates) {
			delegate.onEventListChange(babyId);
		}
	}

	private void notifyNewEventDelegate(int babyId, EventInformation info) {
		ArrayList<BabyEventListContextDelegate> delegates = new ArrayList<BabyEvent.BabyEventListContextDelegate>(
				mDelegates);
		for (BabyEventListContextDelegate delegate : delegates) {
			delegate.onNewEvent(babyId, info);
		}

	}

	private void notifyDeleteEventDelegate(int babyId, EventInformation info,
			int error) {
		ArrayList<BabyEventListContextDelegate> delegates = new ArrayList<BabyEvent.BabyEventListContextDelegate>(
				mDelegates);
		for (BabyEventListContextDelegate delegate : delegates) {
			delegate.onDeleteEvent(babyId, info, error);
		}
	}

	private void notifyEventStateChangeDelegate(int babyId,
			EventInformation info) {
		ArrayList<BabyEventListContextDelegate> delegates = new ArrayList<BabyEvent.BabyEventListContextDelegate>(
				mDelegates);
		for (BabyEventListContextDelegate delegate : delegates) {
			delegate.onEventStateChange(babyId, info);
		}
	}

	/**
	 * Drops all delegates, lists and queued tasks and stops the timer. Stored rows are kept, and
	 * the next checkLoadDb reloads them.
	 */
	public void onLogout() {
		mDelegates.clear();
		mAllEventLists.clear();
		stopTaskTimer();
		mEventQueuedTasks.clear();

		mDbLoaded = false;
	}

	public void checkLoadDb() {
		if (!mDbLoaded) {
			// The flag is set before loading, so a load that fails is not tried again until logout
			// resets it.
			mDbLoaded = true;
			loadDb();
		}
	}

	/**
	 * Rebuilds every list from the stored rows. Events stored as Local are queued again: negative
	 * ids as additions and positive ids as edits. A SQLException from queryForAll stops the load
	 * before the existing lists are cleared. Afterwards each list is sorted, and the timer starts
	 * if anything was queued.
	 */
	private void loadDb() {
		CoreDataBabyEvent.EventDaoImpl coreDao = CoreDataBabyEvent
				.newEventDaoImpl();
		try {
			coreDao.queryForAll();
		} catch (SQLException e1) {
			e1.printStackTrace();
			return;
		}
		mAllEventLists.clear();

		Iterator<CoreDataBabyEvent> iter = coreDao.iterator();
		while (iter.hasNext()) {
			CoreDataBabyEvent event = iter.next();
			assert (event._babyId != 0);
			assert (event._eventId != 0);

			EventList list = mAllEventLists.get(event._babyId);
			if (list == null) {
				list = new EventList(event._babyId);
				mAllEventLists.put(event._babyId, list);
			}
			EventInformation info = createEventByCoreDataBabyEvent(event);
			list.addEvent(info);
			if (info._state == EventState.Local) {
				EventBaseTask task = null;
				if (info._eventId < 0) {
					// Add
					task = new AddBabyEventTask(event._babyId, info);
				} else if (info._eventId > 0) {
					// Edit
					task = new EditBabyEventTask(event._babyId, info);
				}
				if (task != null) {
					mEventQueuedTasks.add(task);
				}

			}
		}
		for (int i = 0; i < mAllEventLists.size(); ++i) {
			EventList list = mAllEventLists.valueAt(i);
			list.sort();
		}
		if (mEventQueuedTasks.size() > 0) {
			startTaskTimer();
		}
	}

	/**
	 * Rebuilds an event from its stored row. Deleted photo entries are stored as {"deletedphotos":
	 * [...]}; if that array is empty, missing or malformed, the field stays null. An unknown state
	 * code gives a null state.
	 */
	private static EventInformation createEventByCoreDataBabyEvent(
			CoreDataBabyEvent event) {
		EventInformation info = new EventInformation();
		info._eventId = event._eventId;
		info._type = event._type;
		if (event._time != null) {
			info._time = new GregorianCalendar();
			info._time.setTime(event._time);
		}
		if (event._modifyTime != null) {
			info._modifyTime = new GregorianCalendar();
			info._modifyTime.setTime(event._modifyTime);
		}
		if (event._event != null) {
			info._event = Network.parseJSONObject(event._event);
		}
		if (event._attachments != null) {
			info._attachments = Network.parseJSONObject(event._attachments);
		}
		
		if (event._deletedphotos != null) {
			JSONObject object = Network.parseJSONObject(event._deletedphotos);
			try {
				JSONArray deletedArray = object.getJSONArray("deletedphotos");
				if (deletedArray != null && deletedArray.length() > 0) {
					ArrayList<String> delList = new ArrayList<String>();
					for (int i = 0; i < deletedArray.length(); ++i) {
						delList.add(deletedArray.getString(i));
					}
					info._deletedphotos = delList;
				}
			} catch (JSONException e) {
			}
		}
		
		info._state = EventState.valueOf(event._state);
		return info;
	}

	/**
	 * Reverse of the conversion above: calendars become Dates, JSON fields become their encoded
	 * text and the state becomes its int code. Null fields are left unset.
	 */
	private static CoreDataBabyEvent createCoreDataBabyEventByEvent(int babyId,
			EventInformation info) {
		CoreDataBabyEvent event = new CoreDataBabyEvent();
		event._eventId = info._eventId;
		event._babyId = babyId;
		event._type = info._type;
		if (info._time != null) {
			event._time = info._time.getTime();
		}
		if (info._modifyTime != null) {
			event._modifyTime = info._modifyTime.getTime();
		}
		if (info._event != null) {
			event._event = Network.encodeJSONObject(info._event);
		}
		
		if (info._attachments != null) {
			event._attachments = Network.encodeJSONObject(info._attachments);
		}
		
		if (info._deletedphotos != null) {
			JSONArray array = new JSONArray(info._deletedphotos);
			
			JSONObject delobj = new JSONObject();
			try {
				delobj.put("deletedphotos", array);
			} catch (JSONException e) {
			}
			event._deletedphotos = Network.encodeJSONObject(delobj);
		}
		
		event._state = info._state.intValue();
		return event;
	}

	/**
	 * Inserts or replaces the row for this event's id; a SQLException is printed and otherwise
	 * ignored.
	 */
	private static void addToDb(int babyId, EventInformation info) {
		CoreDataBabyEvent.EventDaoImpl coreDao = CoreDataBabyEvent
				.newEventDaoImpl();
		try {
			coreDao.createOrUpdate(createCoreDataBabyEventByEvent(babyId, info));
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes all events in one DAO batch. Each row's SQLException is caught inside
	 * BatchCreateOrUpdate, so the remaining rows are still written.
	 */
	private static void addToDb(int babyId, ArrayList<EventInformation> array) {
		if (array.isEmpty()) {
			return;
		}
		CoreDataBabyEvent.EventDaoImpl coreDao = CoreDataBabyEvent
				.newEventDaoImpl();
		try {
			coreDao.callBatchTasks(new BatchCreateOrUpdate(coreDao, babyId,
					array));
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes the given ids in one call; null or empty input does nothing.
	 */
	private static void removeFromDb(int[] eventIds) {
		if (eventIds == null || eventIds.length == 0) {
			return;
		}
		ArrayList<Integer> array = new ArrayList<Integer>();
		for (int i : eventIds) {
			array.add(i);
		}
		CoreDataBabyEvent.EventDaoImpl coreDao = CoreDataBabyEvent
				.newEventDaoImpl();
		try {
			coreDao.deleteIds(array);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private static void removeFromDb(int eventId) {
		CoreDataBabyEvent.EventDaoImpl coreDao = CoreDataBabyEvent
				.newEventDaoImpl();
		try {
			coreDao.deleteById(eventId);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	private static abstract class BatchCallable implements Callable<Void> {
		final CoreDataBabyEvent.EventDaoImpl mCoreDao;
		final int mBabyId;

		public BatchCallable(CoreDataBabyEvent.EventDaoImpl coreDao, int babyId) {
			mCoreDao = coreDao;
			mBabyId = babyId;
		}

	}

	/**
	 * Batch body: converts and upserts each event, printing and skipping any row that throws
	 * SQLException.
	 */
	private static class BatchCreateOrUpdate extends BatchCallable {
		final List<EventInformation> mArray;

		public BatchCreateOrUpdate(CoreDataBabyEvent.EventDaoImpl coreDao, int babyId,
				List<EventInformation> array) {
			super(coreDao, babyId);
			mArray = array;
		}

		@Override
		public Void call() throws Exception {
			for (EventInformation info : mArray) {
				try {
					CoreDataBabyEvent coreItem = createCoreDataBabyEventByEvent(
							mBabyId, info);
					mCoreDao.createOrUpdate(coreItem);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

	}

	private void setTimerStarted(boolean isStarted) {
		mIsTimerStarted = isStarted;
	}

	private boolean isTimerStarted() {
		return mIsTimerStarted;
	}

	/**
	 * Starts the retry loop once. A daemon Timer fires after 10 seconds and then every 10 seconds,
	 * and each tick posts to a main-looper Handler so that submitEvent and the queue run on the
	 * main thread. Building the Handler needs Network's app context.
	 */
	private void startTaskTimer() {
		if (isTimerStarted()) {
			return;
		}
		setTimerStarted(true);
		Log.d("BabyEvent", "Start Task Timer......");
		if (mTaskTimer == null) {
			mTaskTimer = new Timer(true);
		}

		if (mTaskHandler == null) {
			mTaskHandler = new Handler(Network.getInstance().getAppContext()
					.getMainLooper());
		}

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				if (mTaskHandler != null) {
					mTaskHandler.post(new Runnable() {

						@Override
						public void run() {
							Log.d("BabyEvent", "Task Queue submit event......");
							submitEvent();
							// Stops polling once nothing is queued; submitEvent starts the timer
							// again when new work arrives.
							if (sInstance.mEventQueuedTasks.isEmpty()) {
								sInstance.stopTaskTimer();
							}
						}
					});
				}
			}
		};
		mTaskTimer.schedule(task, 10000, 10000);
	}

	/**
	 * Cancels the timer and clears ticks already posted to the Handler. startTaskTimer always
	 * creates mTaskHandler along with mTaskTimer, so the Handler is non-null here. When no timer
	 * exists, only the flag is reset.
	 */
	private void stopTaskTimer() {
		Log.d("BabyEvent", "Stop Task Timer......");
		setTimerStarted(false);
		if (mTaskTimer != null) {
			mTaskTimer.cancel();
			mTaskTimer.purge();
			mTaskTimer = null;
			mTaskHandler.removeCallbacksAndMessages(null);
			mTaskHandler = null;
		}
	}

	/**
	 * Gets an id from the storage layer for an event the server does not know yet.
	 */
	public int generateEventId() {
		return CoreDataBabyEvent.generateLocalId();
	}

	/**
	 * Adds a new event, which must be Local. It assigns a local id if the event has none, inserts
	 * or updates it in the list and announces the change, then queues and stores a submit task and
	 * tries to send it.
	 */
	public void addEvent(int babyid, EventInformation info) {
		if (info._eventId == 0) {
			info._eventId = generateEventId();
		}
		assert (info._state == EventState.Local);

		EventList list = getEventListByBabyId(babyid);
		if (list == null) {
			list = new EventList(babyid);
			mAllEventLists.put(babyid, list);
		}
		EventInformation temp = list.eventWithID(info._eventId);
		if (temp == null) {
			list.addEvent(info);
		} else {
			list.updateEvent(temp, info);
		}
		list.sort();

		notifyDelegate(babyid);

		addSubmitTask(babyid, info);
		submitEvent();

	}

	/**
	 * Applies an edit and sets the modify time to now. If the id is unknown, newVal itself is
	 * added; otherwise its fields are copied into oldVal. The submit task is created for newVal.
	 */
	public void editEvent(int babyid, EventInformation oldVal,
			EventInformation newVal) {
		assert (newVal._state == EventState.Local);
		newVal._modifyTime = new GregorianCalendar();
		EventList list = getEventListByBabyId(babyid);
		if (list == null) {
			list = new EventList(babyid);
			mAllEventLists.put(babyid, list);
		}
		EventInformation temp = list.eventWithID(newVal._eventId);
		if (temp == null) {
			list.addEvent(newVal);
		} else {
			list.updateEvent(oldVal, newVal);
		}
		list.sort();
		notifyDelegate(babyid);

		addSubmitTask(babyid, newVal);
		submitEvent();
	}

	/**
	 * Queues a task at the front so it is sent next: an add for negative ids, an edit for positive
	 * ids, and nothing for 0. The event is set Local and then stored, so loadDb queues it again
	 * after a restart. This method does not send anything itself.
	 */
	public void addSubmitTask(int babyid, EventInformation info) {
		EventBaseTask task = null;
		if (info._eventId < 0) {
			// Add
			task = new AddBabyEventTask(babyid, info);
		} else if (info._eventId > 0) {
			// Edit
			task = new EditBabyEventTask(babyid, info);
		} else {
			return;
		}
		mEventQueuedTasks.add(0, task);
		task.setLocal();

		addToDb(babyid, info);
	}

	public void submitEvent() {
		// The timer is started even when offline, so queued tasks are retried once login and
		// network are back.
		startTaskTimer();

		if (!Network.getInstance().isLoginOK() || !Network.isNetworkConnected())
		{
			return;
		}
		if (!mEventQueuedTasks.isEmpty()) {
			EventBaseTask task = mEventQueuedTasks.get(0);
			task.submit();
		}

	}

	/**
	 * Returns the first task whose event is this exact object.
	 */
	public EventBaseTask getTaskByEventInformation(EventInformation info) {
		Iterator<EventBaseTask> iterator = mEventQueuedTasks.iterator();
		while (iterator.hasNext()) {
			EventBaseTask task = iterator.next();
			if (task.isEqualEvent(info)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Removes the task and sets its event Local, which notifies the delegates.
	 */
	public void cancelTaskByEventInformation(EventInformation info) {
		EventBaseTask task = getTaskByEventInformation(info);
		if (task != null) {
			mEventQueuedTasks.remove(task);
			task.setLocal();
		}
	}

	/**
	 * Moves the task to index 0 so the next submitEvent sends it.
	 */
	public void bringTaskToFrontByEventInformation(EventInformation info) {
		EventBaseTask task = getTaskByEventInformation(info);
		if (task != null) {
			mEventQueuedTasks.remove(task);
			mEventQueuedTasks.add(0, task);
		}
	}

	/**
	 * Called before an edit. A Posting event is flagged, so an add task for it that is later asked
	 * to submit while it cannot removes itself. A Normal event is unflagged, and a Local event
	 * keeps its flag.
	 */
	public void checkBeforeEdit(EventInformation info) {
		if (info._state == EventState.Posting) {
			info._disableSubmmit = true;
		} else if (info._state == EventState.Normal) {
			info._disableSubmmit = false;
		}
	}

	/**
	 * Called after an edit. For a flagged event it clears the flag and queues a fresh task, which
	 * also sets the event Local and stores it.
	 */
	public void checkAfterEdit(EventInformation info, int babyid) {
		if (info._disableSubmmit) {
			info._disableSubmmit = false;
			addSubmitTask(babyid, info);
		}
	}
	
}
