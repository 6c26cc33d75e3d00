/*
 * Edits a school arrival or leave event as a date, a 24-hour time and a guardian picked from a
 * list that the user can extend. onViewCreated loads the guardian array, builds the UI through
 * resetUI, and starts an event query through MySingleton, whose update callback rebuilds the UI
 * again. Changing the date to a different day also re-queries. writeTo replaces the event JSON
 * with the event type and the chosen guardian.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolFragment extends com.velvivex.itofoolibrary.event.SchoolFragment
{
	/**
	 * Fragment tag for the dialog that asks for a custom guardian name.
	 */
	private static final String DIALOG_NAME_CHOOSEOTHER = "guardian";
	
	MySingleton mSingleton = new MySingleton();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.event_school, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The right text button starts disabled, and updateRelationShip enables it only when the
		// event is editable.
		super.enableRightTextButton(false);
			
		// initGuardianArray must run before resetUI, because Unit_GuardianChoose copies
		// mGuardianResourceArr when it is constructed.
		initGuardianArray();
			
		resetUI();
		
		mSingleton.updateSingleton();
	}

	@Override
	public void onDestroyView()
	{
		// Hides any pending query progress before the view is torn down.
		mSingleton.dismissQueryProgress();
		super.onDestroyView();
	}
	
	@Override
	protected void resetUI()
	{
		mCurrentData = new UIAggregate();
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}
	
	private class MySingleton extends EventBaseFragment.EventSingleton
	{
		@Override
		public void onEventUpdated()
		{
			// Each completed event query replaces the whole UI aggregate with one rebuilt from
			// mEventInfo.
			dismissQueryProgress();
			resetUI();
		}
	}
	
 	public class UIAggregate extends EventModelBaseTemplate.UIData
 	{
 		EventModelBaseTemplate.Unit_ChoiceDateView unitChoiceDateView = new EventModelBaseTemplate.Unit_ChoiceDateView()
 		{
 			@Override
			public void modifyDateTime(GregorianCalendar tmCalendar)
 			{
				// Changes fired while the UI is being reset are ignored, so programmatic updates
				// do not re-query.
				if ( mReseting ) return;
				
				// reload events only when the day actually changes
				boolean bSameDate = ChoiceDateView.isSameCalendar(unitChoiceDateView.dateTime, tmCalendar);
				unitChoiceDateView.dateTime = tmCalendar;
				if ( !bSameDate )
				{
					mEventDate = tmCalendar;
					mSingleton.updateSingleton();
				}
			}
 		};
 		
 		EventModelBaseTemplate.Unit_Time24Picker unitTime24Picker = new EventModelBaseTemplate.Unit_Time24Picker()
 		{
			@Override
			public void modifyTime(int nHourOfDay, int nMinute)
			{
				if ( mReseting ) return;
				
				setTime(nHourOfDay, nMinute);
			}
 		};
 		
 		TextView unitLabelPicker;
 		
 		Unit_GuardianChoose unitGuardianChoose = new Unit_GuardianChoose();
 		
 		public UIAggregate()
 		{
 			super();
 		}
 			
		@Override
		public void parse(EventInformation info)
		{
			// A new event gets only its date set, and the time and guardian keep their defaults.
			if ( info == null )
			{
				unitChoiceDateView.initDateFromEventDate();
			}
			else
			{
				unitChoiceDateView.initDateFromInformation(info);
				unitTime24Picker.initTimeFromInformation(info);
				unitGuardianChoose.initDataFromInformation(info);
			}
		}
		
		@Override
		public void initWidget(View rootView)
		{
	 		unitChoiceDateView.initWidget(rootView, R.id.choiceDateView);
	 		unitTime24Picker.initWidget(rootView, R.id.timePicker);
	 		unitGuardianChoose.initWidget(rootView, R.id.guardianPicker);
	 		
	 		unitLabelPicker = (TextView)rootView.findViewById(R.id.labelPicker);
	 		// The picker label depends on the event type, and other types leave the layout's
	 		// default text.
	 		switch (mEventType)
	 		{
	 		case ARRIVAL:
	 			unitLabelPicker.setText(R.string.event_arrival_picker);
	 			break;
	 		case LEAVE:
	 			unitLabelPicker.setText(R.string.event_leave_picker);
	 			break;
	 		default:
	 			break;
	 		}
	 		
		}
		
		@Override
		public void flush()
		{
			unitChoiceDateView.flush();
			unitTime24Picker.flush();
			unitGuardianChoose.flush();
		}

		@Override
		public void updateRelationShip()
		{
			if ( mEventEditable )
			{
				enableRightTextButton(true);
			}
			else
			{
				// A read-only event hides the date button and disables both pickers.
				unitChoiceDateView.choiceDateView.getImageButton().setClickable(false);
				unitChoiceDateView.choiceDateView.getImageButton().setVisibility(View.INVISIBLE);
				unitTime24Picker.picker.setEnabled(false);
				unitGuardianChoose.picker.setEnabled(false);
				enableRightTextButton(false);
			}
		}
		
		@Override
		public void writeTo(EventInformation info)
		{
			ChoiceDateView.setCalendarWithDate(info._time, unitChoiceDateView.dateTime);
			EventBaseFragment.setCalendarWithTime(info._time, unitTime24Picker.hourOfDay, unitTime24Picker.minute);
			
			JSONObject value = new JSONObject();
			
			try
			{
				value.put("type", mEventType.getEvent());
				value.put("guardian", unitGuardianChoose.getGuardian());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// The event JSON is replaced rather than merged, so only type and guardian survive a
			// save.
			info._event = value;
		}

		class Unit_GuardianChoose extends EventModelBaseTemplate.Unit_MutableNumberPicker
	 	{
			String strGuardian;
			
			Unit_GuardianChoose()
			{
				super();
				initDisplayedValues();
			}
			
			@Override
			public void initDisplayedValues()
			{
				// The list is refilled from mGuardianResourceArr, and its last entry is treated as
				// the "other" choice that opens the name dialog.
				mutableDisplayArray.clear();
				mutableDisplayArray.addAll(mGuardianResourceArr);
			}
			
			@Override
			public void initDataFromInformation(EventInformation info)
			{
				if ( info != null && info._event != null )
				{
					strGuardian = Network.parseStringValue(info._event, "guardian", null);
					// A stored literal "guardian" is mapped to the localised label, so that it
					// matches a display entry.
					if ( !TextUtils.isEmpty(strGuardian) && strGuardian.equals("guardian"))
						strGuardian = getString(R.string.baby_guardian);
				}
			}
			
			@Override
			public void flush()
			{
				if ( !TextUtils.isEmpty(strGuardian) )
				{
					int nIndex = -1;
					// A key in mRelationMap resolves to the index of its mapped display string,
					// while a key in mGuardianResourceMap is looked up directly. Example: with
					// [Mom, Dad, Other], an unknown "Aunt" gives [Mom, Dad, Aunt, Other] and index
					// 2.
					if ( mRelationMap.containsKey(strGuardian) )
					{
						String strRelation = mRelationMap.get(strGuardian);
						nIndex = mutableDisplayArray.indexOf(strRelation);
					}
					else if ( mGuardianResourceMap.containsKey(strGuardian) )
					{
						nIndex = mutableDisplayArray.indexOf(strGuardian);
					}
					
					// unknown guardian: insert it just before the trailing "other" entry
					if ( nIndex == -1 )
					{
						nIndex = mutableDisplayArray.size()-1;
						mutableDisplayArray.add(nIndex, strGuardian);
					}
					
					index = nIndex;
				}

				super.flush();
			}
			
			@Override
			public void modifyIndex(int index)
			{
				if ( mReseting ) return;
				
				this.index = index;
				// Selecting the last entry opens the custom name dialog instead of keeping "other"
				// as the answer.
				if ( index == mutableDisplayArray.size()-1 )
					chooseOther();
			}
			
			private void chooseOther()
			{
				ZDialogFragment.ZTextDialogFragment.newInstance(R.string.app_name, 
                        R.string.setting_guardian, 
                        "", 
                        false, 
                        new ZDialogFragment.OnTextDialogButtonClickListener() 
                        {
							@Override
							public void doPositiveClick(String value)
							{
								addOther(value);
							}
							
							@Override
							public void doNegativeClick() 
							{
								backToFont();
							}
						}).show(getFragmentManager(), DIALOG_NAME_CHOOSEOTHER);
			}
			
			void addOther(String value)
			{
				// Inserts the typed name before the "other" entry, resets the picker's values and
				// range, then selects the new name. Example: with [Mom, Dad, Other], adding "Aunt"
				// sets the maximum to 3 and selects 2.
				mutableDisplayArray.add(mutableDisplayArray.size()-1, value);
				EventBaseFragment.applyNumberPickerEditTextStyle(picker, getDisplayValues()[mutableDisplayArray.size()-2]);
				picker.setDisplayedValues(getDisplayValues());
				picker.setMaxValue(mutableDisplayArray.size()-1);
				picker.setMinValue(0);
				picker.setValue(mutableDisplayArray.size()-2);
				modifyIndex(mutableDisplayArray.size()-2);
			}
			
			void backToFont()
			{
				// Cancelling the dialog moves the selection back to the first entry, so "other"
				// does not stay selected.
				picker.setValue(0);
				modifyIndex(0);
			}
			
	    	String getGuardian()
	    	{
	    		// Maps a display label back through mGuardianResourceMap when it is a known key,
	    		// and custom names pass through unchanged. An empty result becomes null.
	    		String result = getResult();
	    		if ( !TextUtils.isEmpty(result) )
	    		{
		    		if ( mGuardianResourceMap.containsKey(result) )
		    			result = mGuardianResourceMap.get(result);
	    		}
	    		else
	    		{
	    			result = null;
	    		}

	    		return result;
	    	}
	 	}
 	}
}
