/*
 * Edits a sleep event with a start and a finish time picker, a duration label and a state radio
 * group. The screen keeps its live values in a SleepUIData held as mCurrentData. resetUI parses
 * the stored event into it and pushes the values into the widgets. Widget listeners then feed each
 * user change back through the modify methods. writeTo turns the current values back into the
 * event's JSON, and SleepEventData reads that JSON.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepFragment extends EventModelTemplate {
	
	NumberTimePicker mStartNumberTimePicker;
	NumberTimePicker mFinishNumberTimePicker;
	TextView mLabelSleepDuration;
	RadioGroup mSegmentState; 
	SleepEventData mOriginalData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_sleep, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        mStartNumberTimePicker = (NumberTimePicker) view.findViewById(R.id.startNumberTimePicker);
        // The listeners call into mCurrentData, so resetUI must have created it before any widget
        // reports a change.
        mStartNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar newVal) {
				((SleepUIData)mCurrentData).modifyStartTime(newVal);
			}
		});
        mFinishNumberTimePicker = (NumberTimePicker) view.findViewById(R.id.finishNumberTimePicker);
        mFinishNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar newVal) {
				((SleepUIData)mCurrentData).modifyFinishTime(newVal);
			}
		});
        
        mLabelSleepDuration = (TextView) view.findViewById(R.id.sleepDuration);
        
        mSegmentState = (RadioGroup) view.findViewById(R.id.states);
        mSegmentState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The state is stored as the checked button's position among the group's children,
				// not as its view id.
				int index = group.indexOfChild (group.findViewById (checkedId));
				((SleepUIData)mCurrentData).modifyState (index);
			}
		});
        
        resetUI();
	}
	
	@Override
	protected void resetUI() {
		// While locked, the modify methods ignore widget callbacks. The values being pushed in by
		// flush therefore cannot overwrite themselves or re-run updateRelationShip half-way
		// through the reset.
		mCurrentData = new SleepUIData();
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}
	public class SleepUIData extends EventModelBaseTemplate.UIData {
		/**
		 * These defaults stay in place only when parse gets a null info.
		 */
		GregorianCalendar startTime =  generateCalendarByEventDate(mEventDate);
		GregorianCalendar finishTime =  generateCalendarByEventDate(mEventDate);
		int state = 0;
		/**
		 * Whether the time span is shown and counted in summaries; kept as it was parsed.
		 */
		boolean showtime = true;
		
		boolean mReseting;

		SleepUIData() {
			super();
		}

		@Override
		public void parse (EventInformation info) {
			if (info != null) {
				mOriginalData = new SleepEventData (info);
				parse (mOriginalData);
			}
		}
		public void parse(SleepEventData original){
			assert original != null;
			// Both times are cloned, so later edits leave mOriginalData unchanged.
			startTime = (GregorianCalendar) original.time1.clone();
			finishTime = (GregorianCalendar) original.time2.clone();
			state = original.index;
			showtime = original.showtime;
		}

		@Override
		public void initWidget(View view) {
			
		}

		@Override
		public void flush() {
			mStartNumberTimePicker.setCalendar(startTime);
			mFinishNumberTimePicker.setCalendar(finishTime);
			mLabelSleepDuration.setText(formatSleepDurationBetween(getActivity(), startTime, finishTime));
			segmentSelectItem(mSegmentState, state);
		}
		
		@Override
		public void updateRelationShip(){
			if(mEventEditable){
				// The right button is enabled only when start is strictly before finish. Equal
				// times disable it.
				enableRightTextButton (startTime.before (finishTime));
			}else{
				enableRightTextButton (false);
				mStartNumberTimePicker.setEnabled (false);
				mFinishNumberTimePicker.setEnabled (false);
				mSegmentState.setEnabled (false);
			}
			// Runs in both branches, so a read-only event still shows its duration.
			mLabelSleepDuration.setText(formatSleepDurationBetween(getActivity(), startTime, finishTime));
		}

		@Override
		public void writeTo(EventInformation info) {
			// The event's own time is a copy of the start time.
			info._time = (GregorianCalendar) startTime.clone();
			JSONObject obj = new JSONObject();
			try {
				obj.put("type", mEventType.getEvent());
				obj.put("time1", BabyEvent.createJSONObject (startTime));
				obj.put("time2", BabyEvent.createJSONObject (finishTime));
				// Both the selected button's text and its position are written. parse reads back
				// only "index".
				obj.put("state", EventBaseFragment.getSegmentSelectedItemText (mSegmentState));
				obj.put("index", state);
				obj.put("showtime", showtime);
			} catch (JSONException e) {
				// After a JSONException the object is still stored, keeping whatever keys were put
				// before the failure.
				e.printStackTrace();
			}
			info._event = obj;
		}
		
		void modifyStartTime (GregorianCalendar newVal) {
			if (!mReseting) {
				startTime = newVal;
				updateRelationShip();
			}
		}

		void modifyFinishTime (GregorianCalendar newVal) {
			if (!mReseting) {
				finishTime = newVal;
				updateRelationShip();
			}
		}
		
		/**
		 * Unlike the time changes, a state change does not re-run updateRelationShip.
		 */
		void modifyState (int newVal) {
			if (!mReseting) {
				state = newVal;
			}
		}

		@Override
		public void lock() {
			mReseting = true;
		}

		@Override
		public void unlock() {
			mReseting = false;
		}
	}
	
	public static class SleepEventData extends EventModelBaseTemplate.EventData{
		GregorianCalendar time1;
		GregorianCalendar time2;
		int index;
		boolean showtime;
		SleepEventData(){
			
		}
		SleepEventData(EventInformation info){
			this();
			parse(info);
		}
		@Override
		protected void parse(EventInformation info) {
			JSONObject event = info._event;
			time1 = BabyEvent.parseDateTimeValue (Network.parseJSONObjectValue(event, "time1"));
			time2 = BabyEvent.parseDateTimeValue (Network.parseJSONObjectValue(event, "time2"));
			// A missing index falls back to 0, the first state.
			index = Network.parseIntValue (event, "index", 0);
			// Events recorded before the flag existed always showed their time span.
			showtime = Network.parseBooleanExValue(event, "showtime", true);
		}
	}

	/**
	 * Whole minutes from start to finish; 0 when either time is missing.
	 */
	public static long getSleepMinutesBetween(GregorianCalendar start, GregorianCalendar finish) {
		if (start == null || finish == null) {
			return 0;
		}
		// 23:00 to 01:30 the next day gives 150. The division truncates, so 90 seconds gives 1 and
		// a finish before the start gives a negative count.
		return (finish.getTimeInMillis() - start.getTimeInMillis()) / (60 * 1000);
	}

	/**
	 * Minutes as hours and minutes, e.g. 135 gives "2" + hour label + "15" + minute label; the
	 * hour part is left out below one hour.
	 */
	public static String getSleepDurationString(Context context, long minutes) {
		// A negative count keeps hour at or below zero, so only the minute part is shown.
		long hour = minutes / 60;
		long min = minutes % 60;
		String s = "";
		if (hour > 0) {
			s += String.format("%d", hour) + context.getString(R.string.event_nurse_hour);
		}
		s += String.format("%d", min) + context.getString(R.string.event_nurse_min);
		return s;
	}

	public static String formatSleepDurationBetween(Activity activity, GregorianCalendar start, GregorianCalendar finish) {
		return getSleepDurationString(activity, getSleepMinutesBetween(start, finish));
	}
}
