/*
 * Lets the user record or edit a stool event: a date-time picker, a consistency group, a color
 * group and a free-text detail. Widget listeners feed changes into the mCurrent* fields through
 * the modify* setters. resetUI fills those fields, from defaults or from the stored event in
 * mEventInfo, and then pushes them into the widgets. While it does this, mReseting makes the
 * setters ignore the listener callbacks that the widget updates fire. getEventInformation turns
 * the current values into the event's JSON payload.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.regular.BabyEvent;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DefecateFragment extends EventBaseFragment {

	/**
	 * True only while resetUI writes into the widgets, so the listener callbacks fired by those
	 * writes cannot overwrite the values being loaded.
	 */
	boolean mReseting;
	
	/**
	 * Fields parsed from the stored event; set only when mEventInfo is present, that is, when an
	 * existing event is being edited.
	 */
	EventData mOriginalData;
	
	RadioGroup	mSegmentState;
	RadioGroup	mSegmentColor;
	NumberTimePicker mNumberTimePicker;
	EditText	mEditText;
	
	GregorianCalendar mCurrentDateTime;
	/**
	 * Index of the checked consistency button: normal 0, hard 1, runny 2, else 3; saved as
	 * "stateindex".
	 */
	int		mCurrentState;
	/**
	 * Index of the checked color button: normal 0, green 1, black 2, else 3; saved as
	 * "colorindex".
	 */
	int		mCurrentColor;
	String	mCurrentDetail;
	
	private static class EventData {
		String	state;
		String	color;
		int		stateIndex;
		int		colorIndex;
		String	detail;
	}
	
	public DefecateFragment() {
	}
	
	/**
	 * Each modify* setter is the only path by which the widget listeners change the current
	 * values, and each one does nothing while mReseting is set.
	 */
	private void modifyDateTime(GregorianCalendar newVal) {
		if (!mReseting) {
			mCurrentDateTime = newVal;
		}
	}
	
	private void modifyState(int newVal) {
		if (!mReseting) {
			mCurrentState = newVal;
		}
	}
	
	private void modifyColor(int newVal) {
		if (!mReseting) {
			mCurrentColor = newVal;
		}
	}
	
	private void modifyDetail(String newVal) {
		if (!mReseting) {
			mCurrentDetail = newVal;
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_defecate, null);
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.enableRightTextButton(true);

		mNumberTimePicker = (NumberTimePicker)view.findViewById(R.id.numberTimePicker);
		mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar newVal) {
				modifyDateTime(newVal);
			}
		});
		
		mSegmentState = (RadioGroup)view.findViewById(R.id.states);
		mSegmentState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other id, such as -1 when the group has no checked button, falls back to
				// index 0.
				int state = 0;
				switch (checkedId) {
				case R.id.state_normal:
					state = 0;
					break;
				case R.id.state_hard:
					state = 1;
					break;
				case R.id.state_runny:
					state = 2;
					break;
				case R.id.state_else:
					state = 3;
					break;
				}
				modifyState(state);
			}
		});
		
		mSegmentColor = (RadioGroup)view.findViewById(R.id.color);
		mSegmentColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int color = 0;
				switch (checkedId) {
				case R.id.color_normal:
					color = 0;
					break;
				case R.id.color_green:
					color = 1;
					break;
				case R.id.color_black:
					color = 2;
					break;
				case R.id.color_else:
					color = 3;
					break;
				}
				modifyColor(color);
			}
		});
		
		mEditText = (EditText)view.findViewById(R.id.detail);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				modifyDetail(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// Runs only after every listener is attached, so the widgets and the mCurrent* fields
		// start out matching.
		resetUI();
    }

	@Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void resetUI() {
    	mReseting = true;
    	
    	// Default time comes from the base class's mEventDate; it is replaced below by the stored
    	// event's time when editing.
    	mCurrentDateTime = generateCalendarByEventDate(mEventDate);

    	mCurrentState = 0;
    	mCurrentDetail = "";
    	
    	if (mEventInfo != null) {
    		mOriginalData = new EventData();
			mOriginalData.state = Network.parseStringValue(mEventInfo._event, "state", null);
			mOriginalData.color = Network.parseStringValue(mEventInfo._event, "color", null);
			mOriginalData.stateIndex = Network.parseIntValue(mEventInfo._event, "stateindex", 0);
			mOriginalData.colorIndex = Network.parseIntValue(mEventInfo._event, "colorindex", 0);
			mOriginalData.detail = Network.parseStringValue(mEventInfo._event, "detail", "");

			// Cloned so mCurrentDateTime is a separate object from the stored event's calendar.
			mCurrentDateTime = (GregorianCalendar)mEventInfo._time.clone();
			mCurrentState = mOriginalData.stateIndex;
			mCurrentColor = mOriginalData.colorIndex;
			mCurrentDetail = new String(mOriginalData.detail);
    	}
    	
    	mNumberTimePicker.setCalendar(mCurrentDateTime);
    	
        // The index selects a button by child position, so the order of buttons in the layout must
        // match the 0..3 mapping used by the listeners; an index with no child leaves the
        // selection unchanged.
        RadioButton btnState = (RadioButton)mSegmentState.getChildAt(mCurrentState);
        if (btnState != null) {
        	btnState.setChecked(true);
        }
        RadioButton btnColor = (RadioButton)mSegmentColor.getChildAt(mCurrentColor);
        if (btnColor != null) {
        	btnColor.setChecked(true);
        }
        
        mEditText.setText(mCurrentDetail);
        
        // Cleared only after every widget update, so later user changes reach the fields again.
        mReseting = false;
    }

	@Override
	public BabyEvent.EventInformation getEventInformation() {
		BabyEvent.EventInformation info = super.getEventInformation();
		// The base info is kept, but its time is overwritten from the picker's current value.
		NumberTimePicker.setCalendarWithDate(info._time, mCurrentDateTime);
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", mEventType.getEvent());
			// "state" and "color" hold the visible label of the checked button, and the index
			// fields hold its position; resetUI restores the selection from the indices alone.
			obj.put("state", ((RadioButton)mSegmentState.findViewById(mSegmentState.getCheckedRadioButtonId())).getText().toString());
			obj.put("stateindex", mCurrentState);
			obj.put("color", ((RadioButton)mSegmentColor.findViewById(mSegmentColor.getCheckedRadioButtonId())).getText().toString());
			obj.put("colorindex", mCurrentColor);
			obj.put("detail", mCurrentDetail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		info._event = obj;
		return info;
	}

}
