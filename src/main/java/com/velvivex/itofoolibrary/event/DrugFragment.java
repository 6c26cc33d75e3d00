/*
 * Edits a drug event through UIAggregate, which pairs a time picker with a note field. resetUI
 * builds a fresh aggregate, parses the event, binds the widgets, pushes the values into them, and
 * then applies the editable or read-only state. writeTo serializes the type, time and note. mDrug
 * is parsed from the event on first creation. onPause keeps it in the arguments as an encoded
 * string, and onCreate decodes it when the fragment is recreated.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.Drug;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DrugFragment extends EventModelTemplate {
	private static final String ARG_KEY_DRUG_SIGNATURE = "drug_signature";
	protected Drug mDrug;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// First creation builds mDrug from the event JSON, or makes a new one; recreation decodes
		// the string that onPause stored.
		if(savedInstanceState == null){
			if(mEventInfo != null && mEventInfo._event != null){
				mDrug = Drug.parseByJSONObject(mEventInfo._event);
			}else{
				mDrug = new Drug();
			}
		}else{
			Bundle args = getArguments();
			if(args != null){
				mDrug = Drug.decodeByString(args.getString(ARG_KEY_DRUG_SIGNATURE));
			}
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		
		// Relies on the fragment having arguments; the string is what onCreate decodes after
		// recreation.
		getArguments().putString(ARG_KEY_DRUG_SIGNATURE, mDrug.encodeToString());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.event_drug, null);
		return view;
	}
	
	@Override
	protected void resetUI() {
		// Steps run in this order: parse needs no views, initWidget needs getView() to be
		// non-null, flush shows the parsed values, and updateRelationShip then applies
		// editability.
		mCurrentData = new UIAggregate();

		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}
	
	
	public class UIAggregate extends EventModelBaseTemplate.UIData{
		public EventModelBaseTemplate.Unit_NumberTimePicker unitNumberTimePicker = new EventModelBaseTemplate.Unit_NumberTimePicker() {
			@Override
			public void modifyDateTime(GregorianCalendar calendar) {
				// Picker changes are ignored while mReseting is set, so the value parsed during
				// reset is kept.
				if(UIAggregate.this.mReseting){return;}

				this.dateTime = calendar;
			}
		};
		public EventModelBaseTemplate.Unit_EditText unitEditText = new EventModelBaseTemplate.Unit_EditText() {
			@Override
			public void initDataFromInformation(EventInformation event){
				if (event != null && event._event != null) {
					// A missing "note" key sets the text to null, which writeTo later treats as
					// empty.
					textContent = Network.parseStringValue(event._event, "note", null);
				}
			}
			
			@Override
			public void modifyText(String text) {
				if(UIAggregate.this.mReseting){return;}
				this.textContent = text;
			}
		};
		
		public LinearLayout mDrugLayer;
		public TextView mDoubleTapTip;
		
		@Override
		public void parse(EventInformation event) {
			if(event == null){
				// New event: the time comes from the event date and the note stays unset.
				unitNumberTimePicker.initDateTimeFromEventDate();
				return;
			}

			unitNumberTimePicker.initDateTimeFromEventInformation(event);
			unitEditText.initDataFromInformation(event);

		}
		
		@Override
		public void initWidget(View root) {
			unitNumberTimePicker.initWidget(root,R.id.numberTimePicker);
			unitEditText.initWidget(root, R.id.detail);
			
			EventBaseFragment.applyTextViewInScrollViewStyle(unitEditText.editText);
    		
    		mDoubleTapTip = (TextView) root.findViewById(R.id.doubleTapTip);
    		mDrugLayer = (LinearLayout) root.findViewById(R.id.drugLayer);
		}
		
		@Override
		public void flush() {
			unitNumberTimePicker.flush();
			unitEditText.flush();
		}

		@Override
		public void updateRelationShip() {
			// Editable events hide the double-tap tip; read-only events disable the picker and the
			// note and turn save off.
			if (DrugFragment.this.mEventEditable) {
				mDoubleTapTip.setVisibility(View.GONE);
				DrugFragment.this.enableRightTextButton(true);
			} else {
				unitNumberTimePicker.picker.setEnabled(false);
				EventBaseFragment.applyEditTextReadOnly(unitEditText.editText, DrugFragment.this.mBabyId);
				DrugFragment.this.enableRightTextButton(false);
			}
		}
		
		@Override
		public void writeTo(EventInformation event) {
			// The picker time is copied into event._time first, and that same calendar is then
			// serialized under "time".
			NumberTimePicker.setCalendarWithDate(event._time,unitNumberTimePicker.dateTime);
			JSONObject data = new JSONObject();
			try {
				data.put("type", DrugFragment.this.mEventType.getEvent());
				
				JSONObject time = BabyEvent.createJSONObject(event._time);
				
				data.put("time", time);
				
				if (!TextUtils.isEmpty(unitEditText.textContent)) {
					data.put("note", unitEditText.textContent);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			event._event = data;
		}
		
		@Override
		public void unInitWidget() {
			// Only the note field is released here; the picker gets no matching call.
			unitEditText.unInitWidget();
		}
		
	}

}
