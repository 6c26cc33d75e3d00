/*
 * Builds the editor screens for recording a baby's events and hosts the logic they share. The
 * static factory picks a per-type subclass and packs the baby id, event type, optional event id
 * and date into its arguments. onCreate restores these and looks up an existing event in the
 * shared BabyEvent store. The save button turns getEventInformation's result into an add or an
 * edit, notifies the target list fragment and pops the screen. Inner helper classes load per-type
 * options and the event for the day from the stores, querying the network behind a progress dialog
 * when data is missing.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.BaseFragment;
import com.velvivex.guardiancare.common.ZDialogFragment;
import com.velvivex.guardiancare.common.ZFragment;
import com.velvivex.guardiancare.data.Options;
import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.regular.BabyEvent;
import com.velvivex.guardiancare.regular.BabyEventListFragment;
import com.velvivex.guardiancare.regular.BabyProfileFragment;
import com.velvivex.guardiancare.storage.CoreDataOption;
import com.velvivex.itofoo.protocol.ItofooProtocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base editor that every event screen extends; a default instance is also produced for event types
 * that have no dedicated subclass.
 */
public class EventBaseFragment extends ZFragment {
	private static final String EVENTBASEFRAGMENT_ARG_KEY_BABYID = "babyid";
	private static final String EVENTBASEFRAGMENT_ARG_KEY_EVENTTYPE = "eventtype";
	private static final String EVENTBASEFRAGMENT_ARG_KEY_EVENTID = "eventid";
	private static final String EVENTBASEFRAGMENT_ARG_KEY_EVENTDATE = "date";
	
	/**
	 * Several event types share one subclass, so each subclass must read mEventType to know which
	 * type it edits. For example, BREAKFAST, LUNCH and SUPPER all yield a SingletonFragment. Any
	 * type that is not listed falls back to a plain EventBaseFragment.
	 */
	public static EventBaseFragment newInstance(int babyid, ItofooProtocol.BabyEvent eventType, BabyEvent.EventInformation info, GregorianCalendar c, BabyEventListFragment eventListFragment) {
		Bundle bundle = new Bundle();
		bundle.putInt(EVENTBASEFRAGMENT_ARG_KEY_BABYID, babyid);
		bundle.putInt(EVENTBASEFRAGMENT_ARG_KEY_EVENTTYPE, eventType.getEvent());
		// When no info is given the id key is absent, so onCreate reads the id as 0 and edits a
		// new event.
		if (info != null) {
			bundle.putInt(EVENTBASEFRAGMENT_ARG_KEY_EVENTID, info._eventId);
		}
		if (c != null) {
			bundle.putSerializable(EVENTBASEFRAGMENT_ARG_KEY_EVENTDATE, c);
		}
		EventBaseFragment fragment = null;
		switch (eventType) {
		case DRINKMILK:
			fragment = new MilkFragment();
			break;
			
		case DRINKWATER: 
			fragment = new DrinkWaterFragment();
			break;
			
		case SUBFOOD:
		case BREAKFAST:
		case LUNCH:
		case SUPPER:
			fragment = new SingletonFragment();
			break;
			
		case APPETITE:
			fragment = new AppetiteFragment();
			break;
			
		case DEFECATE:
			fragment = new DefecateFragment();
			break;
			
		case DIAPER: 
			fragment = new DiaperFragment();
			break;
			
		case SLEEP:
			fragment = new SleepFragment();
			break;
			
		case DRUG:
			fragment = new DrugFragment();
			break;
			
		case CLEANNOSE:
		case CUTNAIL:
		case BRUSHTEETH:
		case BATH: 
			fragment = new CleanFragment();
			break;
			
		case TEMPERATURE:
			fragment = new TemperatureFragment();
			break;
			
		case ACCIDENT:
		case NEWFOUND:
		case REMARK:
			fragment = new AccidentFragment();
			break;
			
		case ARRIVAL:
		case LEAVE:
			fragment = new SchoolFragment();
			break;
			
		case ACTIVITY:
		case EMOTION:
		case NEEDS:
			fragment = new Singleton2Fragment();
			break;
			
		case ABSENCE: 
			fragment = new AbsenceFragment();
			break;
			
		default:
			fragment = new EventBaseFragment();
			break;
		}
		
		fragment.setArguments(bundle);
		// The list fragment is stored as the target so that onEventModifyed can report saved
		// changes back to it.
		fragment.setTargetFragment(eventListFragment, 0);
		return fragment; 
	}
	
	/**
	 * A value of 0 means no baby, which skips the store lookup and the baby title.
	 */
	int mBabyId;
	ItofooProtocol.BabyEvent mEventType;
	/**
	 * Null while a new event is being created; otherwise it is the stored event being edited.
	 */
	BabyEvent.EventInformation mEventInfo;
	GregorianCalendar mEventDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mBabyId = args.getInt(EVENTBASEFRAGMENT_ARG_KEY_BABYID, 0);
			int iType = args.getInt(EVENTBASEFRAGMENT_ARG_KEY_EVENTTYPE);
			mEventType = ItofooProtocol.BabyEvent.valueOf(iType);
			int iID = args.getInt(EVENTBASEFRAGMENT_ARG_KEY_EVENTID);
			// If the list does not contain this id, mEventInfo stays null and the screen behaves
			// as a new-event editor.
			if (iID != 0 && mBabyId != 0) {
				BabyEvent.EventList list = BabyEvent.sInstance.getEventListByBabyId(mBabyId);
				if (list != null) {
					mEventInfo = list.eventWithID(iID);
				}
			}
			mEventDate = (GregorianCalendar)args.getSerializable(EVENTBASEFRAGMENT_ARG_KEY_EVENTDATE);
		}
		// An existing event must be opened for its own date. Java assert statements run only when
		// assertions are enabled, but the explicit AssertionError is thrown in every case.
		if (mEventInfo != null) {
			assert(mEventInfo._time != null);
			assert(mEventDate != null);
			if (!mEventInfo.getEventDate().equals(mEventDate)) {
				throw new AssertionError();
			}
		} else {
			// A new event opened without a date defaults to a value that BabyEvent.getIntDate
			// derives from the current time.
			if (mEventDate == null) {
				mEventDate = BabyEvent.getIntDate(new GregorianCalendar(), true); 
			}
		}
		assert(mEventDate != null);
	}

	/**
	 * There is no default branch, so any type not listed returns 0.
	 */
	public static int getTitleResByType(ItofooProtocol.BabyEvent eventType) {
		int titleID = 0;
		switch (eventType) {
		case DRINKMILK: titleID = R.string.event_list_milk;							break;	
		case DRINKWATER: titleID = R.string.event_list_water;						break;
		case SUBFOOD: titleID = R.string.event_list_subfood;						break;
		case BREAKFAST: titleID = R.string.event_list_breakfast;					break;
		case LUNCH: titleID = R.string.event_list_lunch;							break;
		case SUPPER: titleID = R.string.event_list_dinner;							break;
		case APPETITE: titleID = R.string.event_list_appetite;						break;
		case DEFECATE: titleID = R.string.event_list_defecate;						break;
		case DIAPER: titleID = R.string.event_list_diaper;							break;
		case SLEEP: titleID = R.string.event_list_sleep;							break;
		case DRUG: titleID = R.string.event_list_drug;								break;
		case BATH: titleID = R.string.event_clean_bath;								break;
		case CUTNAIL: titleID = R.string.event_clean_cutnail;						break;
		case CLEANNOSE: titleID = R.string.event_clean_nose;						break;
		case BRUSHTEETH: titleID = R.string.event_clean_brushteeth;					break;
		case TEMPERATURE: titleID = R.string.event_temp;							break;
		case ACCIDENT: titleID = R.string.event_list_accident;						break;
		case NEWFOUND: titleID = R.string.event_title_newfound;						break;
		case REMARK: titleID = R.string.event_title_remark;							break;
		case ARRIVAL: titleID = R.string.event_list_arrival;						break;
		case LEAVE: titleID = R.string.event_list_leave;							break;
		case ACTIVITY: titleID = R.string.event_title_activity;						break;
		case EMOTION: titleID = R.string.event_title_motion;						break;
		case NEEDS: titleID = R.string.event_title_needs;							break;
		case ABSENCE: titleID = R.string.event_absence;								break;
		}
		return titleID;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setRightTextButton(R.string.save, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickSave();
			}
		});
		// The type title is set first and is then replaced by the baby's title whenever that baby
		// is found.
		int iTitleID = getTitleResByType(mEventType);
		super.setCustomTitle(iTitleID);
		if (mBabyId != 0) {
			BabyData.BabyInformation babyInfo = BabyData.sInstance.getBabyById(mBabyId);
			if (babyInfo != null) {
				super.setCustomTitle(babyInfo.getTitle(getActivity()), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BabyProfileFragment fragment = BabyProfileFragment.newInstance(mBabyId);
						pushZFragment(fragment);
					}
				
				});
			}
		}
	}
	
	@Override
	public void resetCustomTitle() {
		if (mBabyId != 0) {
			BabyData.BabyInformation babyInfo = BabyData.sInstance.getBabyById(mBabyId);
			if (babyInfo != null) {
				super.setCustomTitle(babyInfo.getTitle(getActivity()), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BabyProfileFragment fragment = BabyProfileFragment.newInstance(mBabyId);
						pushZFragment(fragment);
					}
				
				});
			}
		}
	}
	
	/**
	 * Does nothing when the user is not logged in or when getEventInformation returns null. An
	 * event id of 0 means the event is added. Otherwise the edit replaces the stored mEventInfo,
	 * and the listener is given that old object rather than the newly built one. The screen is
	 * popped only after a save.
	 */
	public void onClickSave() {
		if (Network.getInstance().isLoginOK()) {
			BabyEvent.EventInformation eventInfo = getEventInformation();
			if (eventInfo != null) {
				if (eventInfo._eventId == 0) {
					BabyEvent.sInstance.addEvent(mBabyId, eventInfo);
					onEventModifyed(mBabyId, eventInfo);
				} else {
					BabyEvent.sInstance.editEvent(mBabyId, mEventInfo, eventInfo);
					onEventModifyed(mBabyId, mEventInfo);
				}
				popSelfFragment();
			}
		}
	}
	
	void onEventModifyed(int babyid, BabyEvent.EventInformation info) {
		Fragment fragment = getTargetFragment();
		if (fragment != null && (fragment instanceof BabyEventListFragment) ) {
			BabyEventListFragment eventListFragment = (BabyEventListFragment)fragment;
			eventListFragment.onEventModifyed(babyid, info);
		}
	}
	
	/**
	 * Fills in only the fields every event shares. A new event takes the current time rather than
	 * mEventDate. An existing event's time is cloned so that later changes to info do not alter
	 * the stored event before editEvent runs.
	 */
	public BabyEvent.EventInformation getEventInformation() {
		BabyEvent.EventInformation info = new BabyEvent.EventInformation();
		info._eventId = mEventInfo != null ? mEventInfo._eventId : 0;
		info._type = mEventType.getEvent();
		info._time = mEventInfo != null ? (GregorianCalendar)mEventInfo._time.clone() : new GregorianCalendar();
		// The modify time is the moment the event information is built, independent of _time.
		info._modifyTime = new GregorianCalendar();
		// Marked Local because it has not yet been synced to the server.
		info._state = BabyEvent.EventState.Local;
		return info;
	}
	
	/**
	 * Positive closes the editor; negative leaves the user on it.
	 */
	public void showSyncAlert() {
		ZDialogFragment.ZAlertDialogFragment dlg = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.event_sync_fail, new ZDialogFragment.OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
				popSelfFragment();
			}

			@Override
			public void doNegativeClick() {
			}
			
		});
		dlg.show(getFragmentManager(), "syncfail");
	}
	
	/**
	 * Returns an empty list when the array is missing or empty. Entries whose getString throws are
	 * logged and skipped, so the result can be shorter than the array.
	 */
	public static ArrayList<String> parseStringArrayValue(JSONObject obj, String name) {
		ArrayList<String> result = new ArrayList<String>();
		JSONArray array = Network.parseJSONArrayValue(obj, name);
		if(array != null && array.length() > 0) {
    		for (int i = 0; i < array.length(); i++) {
    			String temp = null;
    			try {
					temp = array.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			if (temp != null) {
    				result.add(temp);
    			}
    		}
    	}
		return result;
	}
	
	/**
	 * Takes the year, month and day from date and keeps the current time of day. For example, a
	 * date at midnight yields that day at the current clock time.
	 */
	public static GregorianCalendar generateCalendarByEventDate(GregorianCalendar date) {
		GregorianCalendar c = new GregorianCalendar();
		c.set(Calendar.YEAR, date.get(Calendar.YEAR));
		c.set(Calendar.MONTH, date.get(Calendar.MONTH));
		c.set(Calendar.DATE, date.get(Calendar.DATE));
		return c;
	}
	
	/**
	 * Copies only the hour and minute; the seconds and milliseconds of c stay as they were.
	 */
	public static void setCalendarWithTime(GregorianCalendar c, GregorianCalendar time) {
		c.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
	}
	
	/**
	 * The group must have a checked button, and the checked view must be a RadioButton.
	 */
	public static String getSegmentSelectedItemText(RadioGroup segment) {
		RadioButton btnState = (RadioButton)segment.findViewById(segment.getCheckedRadioButtonId());
		return btnState.getText().toString();
	}
	
	/**
	 * An out-of-range index makes getChildAt return null, so the call is ignored. Every child is
	 * assumed to be a RadioButton.
	 */
	public static void segmentSelectItem(RadioGroup segment, int index) {
		RadioButton btnItem = (RadioButton)segment.getChildAt(index);
		if (btnItem != null) {
			btnItem.setChecked(true);
		}
	}
	
	/**
	 * Returns -1 when the view is not a direct child of the group, for example a button nested
	 * inside a row.
	 */
	public static int getSegmentCheckedIdIndex(RadioGroup segment, int checkedId) {
		View item = segment.findViewById(checkedId);
		return segment.indexOfChild(item);
	}
	
	/**
	 * Searches the picker's internal children for the first EditText. It then stops that field
	 * taking focus, so it cannot be typed into, and clears its input filters. If the picker has no
	 * EditText child, nothing happens.
	 */
	public static void applyNumberPickerEditTextStyle(NumberPicker picker) {
		EditText editText = null;
		for (int i = 0; i < picker.getChildCount(); i++) {
			View child = picker.getChildAt(i);
			if (child instanceof EditText) {
				editText = (EditText)child;
				break;
			}
		}
		if (editText != null) {
			editText.setFocusable(false); 
			editText.setFilters(new InputFilter[0]);
		}
	}
	
	/**
	 * Keeps a multi-line EditText scrollable inside a scroll view. Every touch except ACTION_UP
	 * asks the ancestors not to intercept, so the gesture scrolls the text. ACTION_UP releases
	 * that request. The listener returns false so the EditText still handles the touch normally.
	 */
	public static void applyEditTextInScrollViewStyle(final EditText editText) {
		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(v.equals(editText)) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					   switch (event.getAction()&MotionEvent.ACTION_MASK){
				        case MotionEvent.ACTION_UP:
				            v.getParent().requestDisallowInterceptTouchEvent(false);
				            break;
					   }
			    }

				return false;
			}
			
		});
	}
	
	/**
	 * Returns blank padding for every value, so a picker using this formatter shows no digits.
	 */
	public static final NumberPicker.Formatter emptyFormatter = new NumberPicker.Formatter() {
		
		@Override
		public String format(int value) {
			return "        ";
		}
	}; 
	
	/**
	 * Non-static, so it reads mEventType from the outer fragment. registerOptionEvent must run
	 * before queryOptions, or the result never reaches onOptionChanged. Call unregisterOptionEvent
	 * to stop receiving updates.
	 */
	public abstract class EventHasOptions {
		public abstract void onOptionChanged(ArrayList<CoreDataOption> options);
		
		public void registerOptionEvent() {
			mSubOptionEvent = new SubOptionEvent();
			Options.sInstance.addObserver(mEventType, mSubOptionEvent);
		}
		
		public void unregisterOptionEvent() {
			Options.sInstance.removeObserver(mEventType, mSubOptionEvent);
			mSubOptionEvent = null;
		}
		
		/**
		 * Holds the callback's arguments so they can be replayed through the same observer once
		 * the fragment resumes.
		 */
		class ResOptionEvent implements BaseFragment.DoItOnResume {
			private ItofooProtocol.BabyEvent type;
			private ArrayList<CoreDataOption> options;
			private SubOptionEvent self;
			
			@Override
			public void doIt() {
				self.onOptionsChanged(type, options);
			}
		}
		
		class ResErrorEvent implements BaseFragment.DoItOnResume {
			private ItofooProtocol.BabyEvent type;
			ItofooProtocol.RequestCommand command;
			int errorCode;
			
			private SubOptionEvent self;
			
			@Override
			public void doIt() {
				self.onError(type, command, errorCode);
			}
		}

		SubOptionEvent mSubOptionEvent;
		private class SubOptionEvent implements Options.OptionsChangeObserver {
			@Override
			public void onOptionsChanged(ItofooProtocol.BabyEvent type, ArrayList<CoreDataOption> options) {
				// While the fragment is not resumed, the callback is queued unchanged. The type
				// filter and the hiding of the progress dialog happen when doIt replays it,
				// because the replay passes through this check again.
				if (!isResumed()) {
					ResOptionEvent res = new ResOptionEvent();
					res.type = type;
					res.options = options;
					res.self = this;
					addDoItOnResumeJob(res);
				} else {
					// Results for other event types are ignored.
					if (type != mEventType) {
						return;
					}
					ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "queryOptions");
					onOptionChanged(options);
				}
			}

			@Override
			public void onError(ItofooProtocol.BabyEvent type, ItofooProtocol.RequestCommand command, int errorCode) {
				if (!isResumed()) {
					ResErrorEvent res = new ResErrorEvent();
					res.type = type;
					res.command = command;
					res.errorCode = errorCode;
					res.self = this;
					addDoItOnResumeJob(res);
				} else {
					if (type != mEventType) {
						return;
					}
					ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "queryOptions");
					// Error codes -1 and 999 are ignored silently. Any other error shows the sync
					// alert, but only if no cached options exist for this type.
					if ((errorCode == -1) || (errorCode == 999)) {
					} else {
						checkAlert();
					}
				}
			}
		}
		
		ArrayList<CoreDataOption> getOptions() {
			return Options.sInstance.getEventTypeOptions(mEventType);
		}
		
		//if options are null or empty, queryOptions will be called
		public void checkOptions() {
			ArrayList<CoreDataOption> options = Options.sInstance.getEventTypeOptions(mEventType);
			if (options == null || options.isEmpty()) {
				queryOptions();
			} 
		}
		
		public void checkAlert() {
			ArrayList<CoreDataOption> options = Options.sInstance.getEventTypeOptions(mEventType);
			if (options == null || options.isEmpty()) {
				showSyncAlert();
			} 
		}
		
		/**
		 * The progress tag matches the hideProgress calls in SubOptionEvent. Cancelling the dialog
		 * pops this screen through mOnProgressCancelListener.
		 */
		public void queryOptions() {
			ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "queryOptions", mOnProgressCancelListener);
			Options.sInstance.queryOptions(mEventType);
		}
	}
	
	/**
	 * Loads the single stored event for mEventType on mEventDate. When none is stored, it queries
	 * the server instead, and onEventUpdated runs once that query's result is handled.
	 */
	public abstract class EventSingleton {
		public abstract void onEventUpdated();
		
		public void updateSingleton() {
			BabyEvent.EventInformation info = getSingletonEvent();
			if (info == null) {
				queryBabyEvent();
			} else {
				mEventInfo = info;
				onEventUpdated();
			}
		}
		
		public BabyEvent.EventInformation getSingletonEvent() {
			BabyEvent.EventList list = BabyEvent.sInstance.getEventListByBabyId(mBabyId);
			// Returns null when the baby has no event list.
			BabyEvent.EventInformation info = list != null ? list.getEventOfDay(mEventDate, mEventType.getEvent()) : null;
			return info;
		}
		
		public void queryBabyEvent() {
			ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "querybabyevent", mOnProgressCancelListener);
			// The calendar starts at the current time and is then adjusted through
			// ChoiceDateView.setCalendarWithDate using mEventDate.
			GregorianCalendar c = new GregorianCalendar();
			ChoiceDateView.setCalendarWithDate(c, mEventDate);
			BabyEvent.queryBabyEvent(mBabyId, c, mEventType.getEvent(), new QueryBabyEventTask());
		}
		
		class ResQueryBabyEvent implements BaseFragment.DoItOnResume {
			private QueryBabyEventTask self;
			String protocol;
			JSONObject jsonObj;
			int error;
			
			@Override
			public void doIt() {
				self.onOpResult(protocol, jsonObj, error);
			}
		}
		
		/**
		 * Callbacks that arrive while the fragment is not resumed are queued as ResQueryBabyEvent
		 * jobs and replayed through this same method.
		 */
		public class QueryBabyEventTask implements Network.OnOpResult {
	
			@Override
			public void onOpResult(String protocol, JSONObject jsonObj, int error) {
				if (!isResumed()) {
					ResQueryBabyEvent res = new ResQueryBabyEvent();
					res.self = this;
					res.protocol = protocol;
					res.jsonObj = jsonObj;
					res.error = error;
					addDoItOnResumeJob(res);
				}  else {
					ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "querybabyevent");
					// On success the store is read again rather than jsonObj. mEventInfo is
					// replaced when the stored event is missing or differs. Both branches call
					// onEventUpdated.
					if (error == 0) {
						BabyEvent.EventInformation info = getSingletonEvent();
						if (info == null || !info.equals(mEventInfo)) {
							mEventInfo = info;
							onEventUpdated();
						} else {
							onEventUpdated();
						}
					} else if ((error == -1) || (error == 999)) {
						
					} else {
						showSyncAlert();
					}
				}
			}
		}
	}
	
	/**
	 * Combines the two helpers. An options change calls updateEvent with a baby-event query
	 * allowed, and a finished event query reports the currently cached options.
	 */
	public abstract class EventOptionsWithSingleton {
		public EventHasOptions getEventOptions() {
			return mEventHasOptions;
		}
		
		EventHasOptions mEventHasOptions = new EventHasOptions() {

			@Override
			public void onOptionChanged(ArrayList<CoreDataOption> options) {
				updateEvent(options, true);
			}
		};
		
		public abstract void onEventUpdatedWithOptions(ArrayList<CoreDataOption> options);
		
		EventSingleton mEventSingleton = new EventSingleton() {

			@Override
			public void onEventUpdated() {
				ArrayList<CoreDataOption> options = Options.sInstance.getEventTypeOptions(mEventType);
				onEventUpdatedWithOptions(options);
			}
		};
		
		/**
		 * With bQueryOptions false, the cached options are used even if they are null. With it
		 * true and the cache empty, only the options query is sent. The event update then waits
		 * for onOptionChanged, which needs getEventOptions().registerOptionEvent() to have been
		 * called.
		 */
		public void updateContent(boolean bQueryOptions, boolean bQueryBabyEvent) {
			ArrayList<CoreDataOption> options = Options.sInstance.getEventTypeOptions(mEventType);
			if (!bQueryOptions || (options != null && !options.isEmpty())) {
				updateEvent(options, bQueryBabyEvent);
			} else {
				mEventHasOptions.queryOptions();
			} 
		}
		
		/**
		 * onEventUpdatedWithOptions is called once right away, even when no event is stored. The
		 * server is queried only if there is still no event and bQueryBabyEvent is true. In that
		 * case the query's result calls it a second time.
		 */
		public void updateEvent(ArrayList<CoreDataOption> options, boolean bQueryBabyEvent) {
			BabyEvent.EventInformation info = mEventSingleton.getSingletonEvent();
			if (info != null && info.equals(mEventInfo)) {
				onEventUpdatedWithOptions(options);
			} else {
				mEventInfo = info;
				onEventUpdatedWithOptions(options);
				if (mEventInfo == null) {
					if (bQueryBabyEvent) {
						mEventSingleton.queryBabyEvent();
					}
				}
			}
		}
	}
	
	/**
	 * Shared by both query dialogs: cancelling either one closes the editor.
	 */
	private ZDialogFragment.OnProgressCancelListener mOnProgressCancelListener = new ZDialogFragment.OnProgressCancelListener() {

		@Override
		public void onCancel() {
			popSelfFragment();
		}
		
	};
}
