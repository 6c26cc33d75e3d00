/*
 * An event-editing screen where the user picks a day, ticks any number of named options and can
 * type free text for a trailing "else" row. On view creation resetUI seeds the date, ticked names
 * and text from mEventInfo when editing; then the MySingleton helper is registered and asked to
 * load options, and each options callback resets the UI and rebuilds mCheckList. The adapter reads
 * mCheckList, mCurrentChecked and mCurrentTextElse directly, and row clicks change those fields
 * and re-evaluate the save button. Picking a different day stores it in mEventDate and requests
 * options again. getEventInformation serializes the ticked names and text into the event's JSON.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.ZDialogFragment;
import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.regular.BabyEvent;
import com.velvivex.guardiancare.storage.CoreDataOption;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingletonFragment extends EventBaseFragment implements DatePicker.OnDateChangedListener{
	ChoiceDateView mChoiceDateView;
	ListView mListView;
	
	/**
	 * Names the user has ticked, kept free of duplicates by the click handler; their order is the
	 * order written to the "content" array.
	 */
	ArrayList<String> mCurrentChecked = new ArrayList<String>();
	/**
	 * Final because the adapter holds onto it; innerUpdateEvent clears and refills it in place.
	 */
	final ArrayList<String> mCheckList = new ArrayList<String>();
	String mCurrentTextElse;
	EventData mOriginalData;
	GregorianCalendar mCurrentDateTime;
	SubFoodAdapter mAdapter;
	MySingleton mSingleton = new MySingleton();
	
	/**
	 * Snapshot of the saved event's "content" names and "else" text, so saved names stay listed
	 * even when the current options lack them.
	 */
	private static final class EventData{
		ArrayList<String> arrSub;
		String strElse;
	}
	private class SubFoodAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// One extra row follows the options for the free-text entry, e.g. 3 options give a
			// count of 4 and position 3 is the "else" row.
			return mCheckList.size()+1;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public int getItemViewType(int position) {
			// The last row gets type 1 and option rows type 0, matching the two types reported by
			// getViewTypeCount.
			if( position == getCount()-1 )
			{
				return 1;
			}
			return 0;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			
			if( position == getCount()-1 ){//other item.
				view = getActivity().getLayoutInflater().inflate(R.layout.listitem_singleline, null);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The dialog opens with the current text; a positive click hands the
						// edited text to modifyTextElse, and a negative click changes nothing.
						ZDialogFragment.ZEditTextDialogFragment dlg = ZDialogFragment.ZEditTextDialogFragment.newInstance(mTitleId, mCurrentTextElse);
						dlg.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
							
							@Override
							public void doPositiveClick(String text) {
								modifyTextElse(text);
							}
							
							@Override
							public void doNegativeClick() {
								
							}
						});
						dlg.show(getFragmentManager(), "singleton");
					}
				});
				TextView title = (TextView)view.findViewById(R.id.title);
				TextView detail = (TextView)view.findViewById(R.id.detail);
				title.setText(R.string.event_title_else);
				detail.setText(mCurrentTextElse);
			}
			else{
				view = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_checked, null);
				CheckedTextView tv = (CheckedTextView)view;
				tv.setText(mCheckList.get(position));
				// The tick state comes from mCurrentChecked by name, so it survives list
				// refreshes.
				tv.setChecked(mCurrentChecked.contains(mCheckList.get(position)));
				tv.setOnClickListener(new View.OnClickListener() {
					 
					@Override
					public void onClick(View v) {
						CheckedTextView tv = (CheckedTextView)v;
						// The view and mCurrentChecked are toggled together; the contains checks
						// keep a name from being added twice or removed when absent.
						if( tv.isChecked() ){
							tv.setChecked(false);
							if( mCurrentChecked.contains(tv.getText().toString()) ){
								mCurrentChecked.remove(tv.getText().toString());
							}
						}
						else{
							tv.setChecked(true);
							if( !mCurrentChecked.contains(tv.getText().toString()) ){
								mCurrentChecked.add(tv.getText().toString());
							}
						}
						updateSaveButtonStatus();
					}
				});
			}
			
			return view;
		}
		
	}
	private void modifyDateTime( GregorianCalendar newVal ){
		// The old value is compared before it is overwritten, so options reload only when
		// isSameCalendar reports a different day.
		boolean bSame = ChoiceDateView.isSameCalendar(mCurrentDateTime, newVal);
		mCurrentDateTime = newVal;

		if( !bSame ){
			// a new date reloads the options for that day
			mEventDate = mCurrentDateTime;
			mSingleton.updateContent(false, true);
		}
	}
	
	/**
	 * The notify call redraws the "else" row so its detail shows the new text, and the save button
	 * is re-evaluated for it.
	 */
	private void modifyTextElse( String newVal ){
		mCurrentTextElse = newVal;
		mAdapter.notifyDataSetChanged();
		updateSaveButtonStatus();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_singleton, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		enableRightTextButton(true);
		mChoiceDateView = (ChoiceDateView)view.findViewById(R.id.choiceDateView);
		mChoiceDateView.getImageButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog starts from the date currently shown, and onDateChanged on this
				// fragment receives the picked date.
				ChoiceDateDialog dlg = ChoiceDateDialog.newInstance(mChoiceDateView.getCalendar());
				dlg.setOnDateChangeListener(SingletonFragment.this);
				dlg.show(getActivity().getSupportFragmentManager(), "datePicker");
			}
		});
		
		mListView = (ListView)view.findViewById(R.id.listView);
		mAdapter = new SubFoodAdapter();
		mListView.setAdapter(mAdapter);
		// resetUI needs mChoiceDateView and mAdapter already assigned; registration here is paired
		// with unregistration in onDestroyView.
		resetUI();
		mSingleton.getEventOptions().registerOptionEvent();
		mSingleton.updateContent(true, true);
	}
	@Override
	public void onDestroyView() {
		mSingleton.getEventOptions().unregisterOptionEvent();
		super.onDestroyView();
	}
	public void resetUI( ){
		
		// Default date for a new event; it is replaced by the saved event's date when mEventInfo
		// is set.
		mCurrentDateTime = BabyEvent.getIntDate(mEventDate, true);
		mCurrentChecked.clear();
		mCurrentTextElse = "";
		// When editing, the parsed snapshot is copied into the working fields, so later ticks and
		// edits leave mOriginalData unchanged; a missing "else" key gives "".
		if( mEventInfo != null ){
			mOriginalData = new EventData();
			mOriginalData.arrSub = parseStringArrayValue( mEventInfo._event, "content");
			mOriginalData.strElse = Network.parseStringValue( mEventInfo._event, "else", "");
			mCurrentDateTime = mEventInfo.getEventDate();
			mCurrentChecked.addAll(mOriginalData.arrSub);
			mCurrentTextElse = new String( mOriginalData.strElse );
		}
		mChoiceDateView.setDate(mCurrentDateTime.get(GregorianCalendar.YEAR), mCurrentDateTime.get(GregorianCalendar.MONTH), mCurrentDateTime.get(GregorianCalendar.DATE));
		updateSaveButtonStatus();
	}
	
	/**
	 * Rebuilds the list as the option names in their given order, then any saved names not already
	 * present; e.g. options [A, B] with saved [B, C] give [A, B, C]. Null or empty options leave
	 * only the saved names.
	 */
	public void innerUpdateEvent( ArrayList<CoreDataOption> options ){
		mCheckList.clear();
		if( options != null && !options.isEmpty() ){
			for( CoreDataOption o : options ){
				mCheckList.add(o.getName());
			}
		}
		// keep previously saved choices that are no longer among the options
		if( mOriginalData != null && !mOriginalData.arrSub.isEmpty() ){
			for( String o : mOriginalData.arrSub ){
				if( !mCheckList.contains(o) ){
					mCheckList.add(o);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The picked date is shown first, then read back from the view as a calendar for
		// modifyDateTime.
		mChoiceDateView.setDate(year,monthOfYear,dayOfMonth);
		modifyDateTime( mChoiceDateView.getCalendar() );
	}

	public void updateSaveButtonStatus(){
		// Saving is allowed when at least one name is ticked or the text is non-empty; nothing
		// ticked with "" disables it.
		enableRightTextButton(!mCurrentChecked.isEmpty()||mCurrentTextElse.length()>0);
	}
	
	@Override
	public BabyEvent.EventInformation getEventInformation() {
		BabyEvent.EventInformation info = super.getEventInformation();
		ChoiceDateView.setCalendarWithDate(info._time, mCurrentDateTime);
		
		// Builds {"type", "content": ticked names, "else": text}; on JSONException the trace is
		// printed and the object may hold only the keys put so far.
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", mEventType.getEvent());
			JSONArray content = new JSONArray();
			for( String o : mCurrentChecked ){
				content.put(o);
			}
			obj.put("content", content);
			obj.put("else", mCurrentTextElse);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		info._event = obj;
		return info;
	}

	/**
	 * resetUI runs before the list is rebuilt, so each options update replaces the ticked names
	 * and text with the saved event's values, or clears them for a new event.
	 */
	private class MySingleton extends EventOptionsWithSingleton{
		
		@Override
		public void onEventUpdatedWithOptions(
				ArrayList<CoreDataOption> options) {
			resetUI();
			innerUpdateEvent(options);
		}
		
	}
}
