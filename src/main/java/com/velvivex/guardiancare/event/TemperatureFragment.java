/*
 * An editing screen for a temperature event: a date-time picker plus two NumberPickers for whole
 * degrees 34 to 43 and tenths .0 to .9. TempUIData holds the working date and picker indexes.
 * resetUI builds it, locks it, parses mEventInfo, binds the widgets, pushes the values into them,
 * then unlocks; the modify methods ignore changes while mReseting is set. writeTo copies the date
 * into info._time and stores the type and temperature as JSON.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.regular.BabyEvent;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureFragment extends EventModelTemplate{
	/**
	 * Set only when an existing event is parsed.
	 */
	TempEventData mOriginalData;
	
	public static class TempEventData{
		/**
		 * Default 36.5 is used for a new event and when "temp" is absent from the saved JSON.
		 */
		double temp = 36.5;
		TempEventData(){
			
		}
		TempEventData(BabyEvent.EventInformation info){
			this();
			parse(info);
		}
		protected void parse( BabyEvent.EventInformation info ){
			temp = Network.parseDoubleValue(info._event, "temp", 36.5);
		}
	};
	
	public class TempUIData extends UIData{
		NumberTimePicker mNumberTimePicker;
		NumberPicker mIntegerPicker;
		NumberPicker mFractionPicker;

		/**
		 * Computed from mEventDate when the object is built, so a new event starts on that date.
		 */
		GregorianCalendar dateTime = generateCalendarByEventDate(mEventDate);
		// picker indexes: integer part is tempIndex + 34, fraction is tenths
		int tempIndex = 2;
		/**
		 * Defaults 2 and 5 give 36.5, matching TempEventData's default.
		 */
		int fractionIndex = 5;

		@Override
		void parse(BabyEvent.EventInformation info) {
			if( info != null ){
				mOriginalData = new TempEventData(info);
				// Cloned so picker edits do not alter the saved event's calendar.
				dateTime = (GregorianCalendar) info._time.clone();
				// The cast truncates, e.g. 37.8 gives 378, so index 3 (37) and fraction 8; a
				// temperature outside 34.0 to 43.9 yields an index outside the pickers' 0 to 9
				// range.
				int num = (int) (mOriginalData.temp*10);
				tempIndex = num/10-34;
				fractionIndex = num%10;
			}
		}
		double getTemperature(){
			// Inverse of parse: index 3 and fraction 8 give (10*37+8)/10.0 = 37.8.
			return (10*(tempIndex+34)+fractionIndex)/10.0;
		}

		@Override
		void initWidget(View view) {
			mNumberTimePicker = (NumberTimePicker) view.findViewById(R.id.numberTimePicker);
			mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberTimePicker picker,
						GregorianCalendar newVal) {
					modifyDateTime(newVal);
				}
			});			
			
			mIntegerPicker = (NumberPicker) view.findViewById(R.id.integerPicker);
			// Labels "34" to "43" are shown for picker values 0 to 9, so the value is the index,
			// not the degree.
			String[] displayInteger = new String[10];
			for( int i = 0;i < displayInteger.length;++i ){
				displayInteger[i] = String.valueOf(i+34);
			}
			mIntegerPicker.setDisplayedValues(displayInteger);
			mIntegerPicker.setMaxValue(9);
			mIntegerPicker.setMinValue(0);
			mIntegerPicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal,
						int newVal) {
					modifyInteger(newVal);
				}
			});
			applyNumberPickerEditTextStyle(mIntegerPicker);

			mFractionPicker = (NumberPicker) view.findViewById(R.id.fractionPicker);
			String[] displayFraction = new String[10];
			for( int i = 0;i < displayFraction.length;++i ){
				displayFraction[i] = String.format(".%d℃", i);//detail:".0℃" ~ ".9℃"
			}
			mFractionPicker.setDisplayedValues(displayFraction);
			mFractionPicker.setMaxValue(9);
			mFractionPicker.setMinValue(0);
			mFractionPicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal,
						int newVal) {
					modifyFraction(newVal);
				}
			});
			applyNumberPickerEditTextStyle(mFractionPicker);
		}

		@Override
		void flush() {
			// Pushes the working values into the widgets; value-change callbacks this triggers are
			// dropped by the mReseting checks.
			mNumberTimePicker.setCalendar(dateTime);
			mIntegerPicker.setValue(tempIndex);
			mFractionPicker.setValue(fractionIndex);
		}
		void modifyDateTime( GregorianCalendar dateTime ){
			if( !mReseting ){
				this.dateTime = dateTime;
			}
		}
		void modifyInteger( int tempIndex ){
			if( !mReseting ){
				this.tempIndex = tempIndex;
			}
		}
		void modifyFraction( int fractionIndex ){
			if( !mReseting ){
				this.fractionIndex = fractionIndex;
			}
		}
		@Override
		void updateRelationShip() {

		}
		@Override
		void writeTo(BabyEvent.EventInformation info) {
			// The date goes into info._time and the temperature into info._event.
			NumberTimePicker.setCalendarWithDate(info._time, dateTime);
			JSONObject obj = new JSONObject();
			try {
				obj.put("type", mEventType.getEvent());
				obj.put("temp", getTemperature());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			info._event = obj;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_temperature, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		enableRightTextButton(true);
		resetUI();
	}
	
	@Override
	protected void resetUI() {
		// A fresh TempUIData per reset discards any unsaved picker changes.
		mCurrentData = new TempUIData();
		// Locking first keeps the widget listeners from overwriting parsed values while flush sets
		// the pickers.
		mCurrentData.lock();
		mCurrentData.parse( mEventInfo );
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}

}
