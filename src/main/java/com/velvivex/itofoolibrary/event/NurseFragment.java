/*
 * Edits a nursing event made of a side (left or right), a start and an end time, and an optional
 * preset duration in minutes. resetUI builds a UIAggregate and runs parse, initWidget, flush and
 * updateRelationShip, in that order, between lock and unlock. parse turns the stored JSON duration
 * (seconds under "left" or "right") and the event time into end and start times, with start set to
 * end minus duration; writeTo turns them back into an end time and a whole-minute duration under
 * the selected side. Picking a minute preset moves the start back from the end, editing either
 * picker clears the preset, and the right text button is enabled only while start is not after
 * end. The shared mReseting flag makes the change callbacks return early while the code itself
 * sets widgets.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NurseFragment extends EventModelTemplate {

	/**
	 * Puts the baby id, event type and optional date into the arguments under "babyid",
	 * "eventtype" and "date"; "date" is left out when null, and the target fragment is set with
	 * request code 0.
	 */
	public static NurseFragment newInstance(int babyId, int eventType, GregorianCalendar date, Fragment targetFragment)
	{
		Bundle args = new Bundle();
		args.putInt("babyid", babyId);
		args.putInt("eventtype", eventType);
		if(date != null)
		{
			args.putSerializable("date", date);
		}
		NurseFragment f = new NurseFragment();
		f.setArguments(args);
		f.setTargetFragment(targetFragment, 0);
		return f;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.event_nurse, null);
		return v;
	}
	
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The button starts disabled, and updateRelationShip in resetUI then decides whether to
		// enable it.
		super.enableRightTextButton(false);	// disabled onCreate
		
		resetUI();
	}
	
	
	protected void resetUI()
	{
		// A new aggregate is built on each reset, so earlier unit state is dropped; parse must run
		// before flush so the parsed values reach the widgets, and updateRelationShip runs last so
		// the button matches them.
		mCurrentData = new UIAggregate();
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}

	
	
	public class UIAggregate extends EventModelBaseTemplate.UIData
	{
		public UIAggregate()
		{
			super();
		}
		
		/**
		 * Preset durations in minutes; entry i belongs to the i-th RadioButton in the minute_tag
		 * group.
		 */
		final int[] _timeSegments = new int[]{5, 10, 15, 20, 30};
		/**
		 * Duration in seconds read from the event; it stays 0 when the JSON has no usable
		 * duration.
		 */
		long _seconds;
		
		@Override
		public void parse(EventInformation info)
		{
			if(info != null && info._event != null)
			{
				JSONObject json = info._event;
				
				if(json.has("duration"))
				{
					JSONObject jsonDuration = Network.parseJSONObjectValue(json, "duration");
					if(jsonDuration != null)
					{
						// "left" is checked first, so it wins if both keys are present; side index
						// 0 means left and 1 means right.
						if(jsonDuration.has("left"))
						{
							// left side
							unitSeg_SideNote.index = 0;
							_seconds = Network.parseLongValue(jsonDuration, "left", 0L);
						}
						else if(jsonDuration.has("right"))
						{
							// right side
							unitSeg_SideNote.index = 1;
							_seconds = Network.parseLongValue(jsonDuration, "right", 0L);
						}
					}
				}
				
				// For example, 600 s gives index 1 (the 10-minute preset), and 0 s gives -1, so no
				// preset is selected.
				unitSeg_Minute.index = getMinuteSegIndexByTimeSeconds(_seconds);
				
				// A clone is used so that picker edits don't change info._time itself.
				unitPickerEnd.dateTime = (GregorianCalendar) info._time.clone();

				GregorianCalendar datetime = new GregorianCalendar();
				// For example, an end time of 10:30:00 with 900 s gives a start time of 10:15:00.
				datetime.setTimeInMillis( unitPickerEnd.dateTime.getTimeInMillis() - _seconds * 1000 );
				unitPickerStart.dateTime = datetime;
				
			}
			else
			{
				// A new event has no preset selected.
				unitSeg_Minute.index = -1;
				
				if(mEventDate != null)
				{
					int year = mEventDate.get(Calendar.YEAR);
					int month = mEventDate.get(Calendar.MONTH);
					int day = mEventDate.get(Calendar.DATE);
					
					// A new GregorianCalendar holds the current time; only year, month and day are
					// replaced, so the pickers show the event's date at the current time of day.
					GregorianCalendar datetime = new GregorianCalendar();
					datetime.set(Calendar.YEAR, year);
					datetime.set(Calendar.MONTH, month);
					datetime.set(Calendar.DATE, day);
					
					unitPickerEnd.dateTime = datetime;
					unitPickerStart.dateTime = datetime;
				}
			}
		}

		
		
		EventModelBaseTemplate.Unit_Segment unitSeg_SideNote = new EventModelBaseTemplate.Unit_Segment()
		{
			@Override
			public void initDataFromInformation(EventInformation info) {}
			
			@Override
			public void modifyIndex(int index)
			{
				// Returns early while the code itself is setting widgets, so only user changes are
				// recorded.
				if(mReseting)	return;
				this.index = index;
			}
		};
		
		EventModelBaseTemplate.Unit_Segment unitSeg_Minute = new EventModelBaseTemplate.Unit_Segment()
		{
			@Override
			public void initDataFromInformation(EventInformation info) {}
			
			@Override
			public void initWidget(View root, int id_segmentGroup)
			{
				super.initWidget(root, id_segmentGroup);

				// Puts each preset's minute count in front of the radio button's existing text,
				// matching buttons to presets by child order.
				for (int i = 0; i < UIAggregate.this._timeSegments.length; i++)
				{
					RadioButton rdb = (RadioButton) segment.getChildAt(i);
					rdb.setText(String.valueOf(UIAggregate.this._timeSegments[i]) + rdb.getText());
				}
			}
			
			@Override
			public void modifyIndex(int index)
			{
				if(mReseting)	return;
				this.index = index;
				
				// Moves the start time back from the end by the chosen preset, then re-checks the
				// button state.
				updateRelationShipByMinuteSegChange(index);
				updateRelationShip();
			}
		};

		
		EventModelBaseTemplate.Unit_NumberTimePicker unitPickerStart = new EventModelBaseTemplate.Unit_NumberTimePicker()
		{
			@Override
			public void modifyDateTime(GregorianCalendar datetime)
			{
				if(mReseting)	return;
				this.dateTime = datetime;
				
				// Drops the seconds and milliseconds of the end time, so a time left over from
				// parsing or from now doesn't shift the millisecond start/end comparison.
				unitPickerEnd.dateTime.set(Calendar.SECOND, 0);
				unitPickerEnd.dateTime.set(Calendar.MILLISECOND, 0);
				
				// A manual time edit no longer matches a preset, so the preset selection is
				// cleared.
				updateRelationShipByNumberTimePicker();
				updateRelationShip();
			}
		};
		
		EventModelBaseTemplate.Unit_NumberTimePicker unitPickerEnd = new EventModelBaseTemplate.Unit_NumberTimePicker()
		{
			@Override
			public void modifyDateTime(GregorianCalendar datetime)
			{
				if(mReseting)	return;
				this.dateTime = datetime;
				
				unitPickerStart.dateTime.set(Calendar.SECOND, 0);
				unitPickerStart.dateTime.set(Calendar.MILLISECOND, 0);
				
				updateRelationShipByNumberTimePicker();
				updateRelationShip();
			}
		};
		
		
		@Override
		public void initWidget(View root)
		{
			unitSeg_SideNote.initWidget(root, R.id.side_note);
			unitSeg_Minute.initWidget(root, R.id.minute_tag);
			unitPickerStart.initWidget(root, R.id.startNumberTimePicker);
			unitPickerEnd.initWidget(root, R.id.finishNumberTimePicker);
		}
		
		@Override
		public void flush()
		{
			unitSeg_SideNote.flush();
			unitSeg_Minute.flush();
			unitPickerStart.flush();
			unitPickerEnd.flush();
		}
		
		
		@Override
		public void updateRelationShip()
		{
			if(mEventEditable)
			{
				GregorianCalendar mSelectedStartCalendar = unitPickerStart.dateTime;
				GregorianCalendar mSelectedEndCalendar = unitPickerEnd.dateTime;
				
				// startTime <= endTime
				final boolean startLate_pref = (mSelectedEndCalendar.getTimeInMillis() - mSelectedStartCalendar.getTimeInMillis()) >= 0;
				
				boolean rightTextEnabled_pref = startLate_pref;
				enableRightTextButton(rightTextEnabled_pref);
			}
			else	// not editable
			{
				// In read-only mode the button and all four widgets are disabled.
				enableRightTextButton(false);	// disable this button
				
				unitSeg_SideNote.segment.setEnabled(false);
				unitSeg_Minute.segment.setEnabled(false);
				unitPickerStart.picker.setEnabled(false);
				unitPickerEnd.picker.setEnabled(false);
			}
		}

		@Override
		public void writeTo(EventInformation info)
		{
			// The event's time is the end of nursing.
			info._time = (GregorianCalendar) unitPickerEnd.dateTime.clone();
			
			JSONObject photoJson = new JSONObject();
			try
			{
				photoJson.put("type", mEventType.getEvent());
				photoJson.put("time", BabyEvent.createJSONObject(unitPickerEnd.dateTime));
				// If no side is selected (index other than 0 or 1), no "duration" key is written.
				if(unitSeg_SideNote.index == 0)
				{
					JSONObject duration = new JSONObject();
					duration.put("left", getTimeSecondsByDuration());
					photoJson.put("duration", duration);
				}
				else
				if(unitSeg_SideNote.index == 1)
				{
					JSONObject duration = new JSONObject();
					duration.put("right", getTimeSecondsByDuration());
					photoJson.put("duration", duration);
				}
			}
			catch (JSONException e)
			{
				// A failed put is only logged, and info._event is still replaced with the object
				// built so far.
				e.printStackTrace();
			}
			
			info._event = photoJson;
		}
		
		
		
		/**
		 * Floors both times to whole minutes since the epoch and returns the difference in
		 * seconds; for example, start 10:15:40 and end 10:30:10 give 630 - 615 = 15 minutes, which
		 * is 900 s.
		 */
		private long getTimeSecondsByDuration()
		{
			/**
			 * startTime <= endTime
			 */
			long startLong = unitPickerStart.dateTime.getTimeInMillis();
			long endLong = unitPickerEnd.dateTime.getTimeInMillis();

			// 			round to minutes
			startLong /= 1000 * 60;
			endLong /= 1000 * 60;
			
			return (endLong - startLong) * 60;
		}
		
		
		private long getTimeMillisByIndex(int modelIndex)
		{
			// Expects an index from 0 to 4; for example, index 2 gives 15 * 60000 = 900000 ms.
			return _timeSegments[modelIndex] * 1000 * 60;
		}
		
		private int getMinuteSegIndexByTimeSeconds(long timeSecs)
		{
			for (int i = 0; i < _timeSegments.length; i++)
			{
				int minutes = _timeSegments[i];
				// A preset matches when the seconds are above (m - 1) * 60 and at most m * 60; for
				// example, 300 s matches 5 minutes, while 605 s matches no preset and gives -1.
				if(timeSecs > ((minutes - 1) * 60) && timeSecs <= (minutes * 60))	return i;
			}
			return -1;
		}
		
		
		/**
		 * relationship between SegmentedModel and start DateTime Picker
		 * @param newSegIndex
		 */
		private void updateRelationShipByMinuteSegChange(int newSegIndex)
		{
			// Set so that, if moving the picker fires modifyDateTime, that call returns early
			// instead of clearing the preset that was just chosen.
			mReseting = true;
			
			// recalculate startTime
			long totalMillis = unitPickerEnd.dateTime.getTimeInMillis();
			long minuteMillis = getTimeMillisByIndex(newSegIndex);

			GregorianCalendar datetime = new GregorianCalendar();
			datetime.setTimeInMillis(totalMillis - minuteMillis);

			// start datetime
			unitPickerStart.picker.setCalendar(datetime);
			unitPickerStart.dateTime = datetime;

			mReseting = false;
		}
		
		private	void updateRelationShipByNumberTimePicker()
		{
			mReseting = true;
			
			// unselect segmentedMinutes
			unitSeg_Minute.segment.clearCheck();
			unitSeg_Minute.index = -1;

			mReseting = false;
		}
	}
	
}
