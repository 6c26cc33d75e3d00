/*
 * Edits a diet event as a list of checkable food names followed by an "else" row and a "note" row,
 * each row opening a text dialog. The checked names and both texts live in fragment fields that
 * SubFoodAdapter reads and writes through getReference(). resetUI loads these fields from the
 * saved event's JSON, and innerUpdateEvent rebuilds the row labels from the option list.
 * onViewCreated runs resetUI before innerUpdateEvent, and the option-change callback does the
 * same. getEventInformation turns the current fields back into JSON.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DietEventFragment extends EventBaseFragment
		implements NumberTimePicker.OnValueChangeListener{
	
	/**
	 * Starts from mEventDate, or from a copy of the saved event's time when editing an existing
	 * event.
	 */
	GregorianCalendar mCurrentDateTime;
	String mCurrentTextNote;
	String mCurrentTextElse;
	ChoiceDateTimeView mChoiceDateTimeView;
	/**
	 * Checked food names, matched against row text by string equality; their order becomes the
	 * order of the "content" array.
	 */
	ArrayList<String> mCurrentChecked = new ArrayList<String>();
	/**
	 * Row labels for the checkable rows; final so the adapter always reads the same list instance.
	 */
	final ArrayList<String> mCheckList = new ArrayList<String>();

	/**
	 * Snapshot of the saved event, or null when no mEventInfo exists; innerUpdateEvent reads it to
	 * keep saved items visible.
	 */
	EventData mOriginalData;
	
	ListView mListView;
	SubFoodAdapter mAdapter;
	
	EventHasOptions mEvtOptionsImpl = new EventHasOptions(){

		@Override
		public void onOptionChanged(ArrayList<CoreDataOption> options) {
			// resetUI runs before the rows are rebuilt, so unsaved checks and texts are discarded
			// whenever the options change.
			DietEventFragment.this.resetUI();
			DietEventFragment.this.innerUpdateEvent(options);
		}
		
	};
	
	private static final class EventData{
		ArrayList<String> arrSub;
		String strElse;
		String strNote;
	}
	
	private static class SubFoodAdapter extends WeakReferenceBaseAdapter<DietEventFragment>{

		public SubFoodAdapter(DietEventFragment reference) {
			super(reference);
		}

		@Override
		public int getCount() {
			// option rows plus the "else" and "note" rows
			return getReference().mCheckList.size() + 2;
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		/**
		 * The last row is type 1 (note), the second-to-last is type 2 (else), and the rest are
		 * type 0; with 3 options the count is 5, so position 4 is note, 3 is else and 0-2 are
		 * checkable.
		 */
		@Override
		public int getItemViewType(int position) {
			if(position == getCount() - 1){
				return 1;
			}else if(position == getCount() - 2){
				return 2;
			}else{
				return 0;
			}
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a new view on every call and ignores convertView; rows are chosen by position
		 * exactly as in getItemViewType.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position == getCount() - 1){
				View recycleView = getReference().getActivity().getLayoutInflater().inflate(R.layout.listitem_multiline, null);
				
				recycleView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Read-only events ignore taps, so the stored text cannot change.
						if(!getReference().mEventEditable){
							return;
						}
						ZDialogFragment.ZEditTextMultiDialogFragment dialog = 
								ZDialogFragment.ZEditTextMultiDialogFragment.newInstance(
										getReference().mTitleId, getReference().mCurrentTextNote);
						
						dialog.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
							
							@Override
							public void doPositiveClick(String text) {
								// The new text goes through the fragment so the list and the save
								// button refresh together.
								getReference().modifyTextNote(text);
							}
							
							@Override
							public void doNegativeClick() {
							}
						});
						
						dialog.show(getReference().getFragmentManager(), "singleton");
					}
				});
				
				TextView title = (TextView) recycleView.findViewById(R.id.title);
				TextView detail = (TextView) recycleView.findViewById(R.id.detail);
				
				title.setText(R.string.event_shit_detail);
				detail.setText(getReference().mCurrentTextNote);
				
				return recycleView;
			}else if(position == getCount() - 2){
				// The "else" row uses the single-line dialog, while the note row uses the
				// multiline one.
				View recycleView = getReference().getActivity().getLayoutInflater().inflate(R.layout.listitem_multiline, null);
				
				recycleView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(!getReference().mEventEditable){
							return;
						}
						ZDialogFragment.ZEditTextDialogFragment dialog = 
								ZDialogFragment.ZEditTextDialogFragment.newInstance(
										getReference().mTitleId, getReference().mCurrentTextElse);
						
						dialog.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
							
							@Override
							public void doPositiveClick(String text) {
								getReference().modifyTextElse(text);
							}
							
							@Override
							public void doNegativeClick() {
							}
						});
						
						dialog.show(getReference().getFragmentManager(), "singleton");
					}
				});
				
				TextView title = (TextView) recycleView.findViewById(R.id.title);
				TextView detail = (TextView) recycleView.findViewById(R.id.detail);
				
				title.setText(R.string.event_title_else);
				detail.setText(getReference().mCurrentTextElse);
				
				return recycleView;
			}
			
			View recycleView = getReference().getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_checked, null);
			
			CheckedTextView checkedTextView = (CheckedTextView) recycleView;
			
			// Here position is below mCheckList.size(), because the last two positions returned
			// earlier.
			checkedTextView.setText(getReference().mCheckList.get(position));
			checkedTextView.setChecked(
					getReference().mCurrentChecked.contains(getReference().mCheckList.get(position)));
			checkedTextView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(!getReference().mEventEditable){
						return;
					}
					// Toggles the visual check and keeps mCurrentChecked in step by text; the
					// contains checks stop duplicate or missing-entry edits.
					CheckedTextView checkedTextView = (CheckedTextView) v;
					if(checkedTextView.isChecked()){
						checkedTextView.setChecked(false);
						if(getReference().mCurrentChecked.contains(checkedTextView.getText().toString())){
							getReference().mCurrentChecked.remove(checkedTextView.getText().toString());
						}
						
					}else{
						checkedTextView.setChecked(true);
						if(!getReference().mCurrentChecked.contains(checkedTextView.getText().toString())){
							getReference().mCurrentChecked.add(checkedTextView.getText().toString());
						}
					}
					getReference().updateSaveButtonStatus();
				}
			});
			
			return recycleView;
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.event_diet, null);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Enabled at first; resetUI then recomputes it through updateSaveButtonStatus.
		super.enableRightTextButton(true);
		
		mChoiceDateTimeView = (ChoiceDateTimeView)view.findViewById(R.id.choiceDateTimeView);
		mChoiceDateTimeView.getImageButton().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ChoiceDateTimeDialog dialog = ChoiceDateTimeDialog.newInstance(mChoiceDateTimeView.getCalendar());
				dialog.setOnDateTimeChangeListener(DietEventFragment.this);
				dialog.show(getActivity().getSupportFragmentManager(), "datePicker");
			}
		});
		
		mListView = (ListView) view.findViewById(R.id.listView);
		mAdapter = new SubFoodAdapter(this);
		mListView.setAdapter(mAdapter);
		// Needs mChoiceDateTimeView and mAdapter set, and must precede innerUpdateEvent so
		// mOriginalData exists for merging saved items.
		resetUI();
		
		mEvtOptionsImpl.registerOptionEvent();
		// If options are already cached they are applied now; otherwise the registered callback
		// applies them when they arrive.
		mEvtOptionsImpl.queryOptions();
		ArrayList<CoreDataOption> options = mEvtOptionsImpl.getOptions();
		if(options != null && !options.isEmpty()){
			innerUpdateEvent(options);
		}
	}

	@Override
	public void onDestroyView() {
		//unregister option event
		mEvtOptionsImpl.dismissQueryProgress();
		// Pairs with registerOptionEvent in onViewCreated, so callbacks stop once the views are
		// gone.
		mEvtOptionsImpl.unregisterOptionEvent();
		
		super.onDestroyView();
	}
	
	public void resetUI() {

		mCurrentDateTime = generateCalendarByEventDate(this.mEventDate);
		
		mCurrentChecked.clear();
		mCurrentTextElse = "";
		mCurrentTextNote = "";
		
		if(mEventInfo != null){
			mOriginalData = new EventData();

			mOriginalData.arrSub = parseStringArrayValue(mEventInfo._event, "content");
			mOriginalData.strElse = Network.parseStringValue(mEventInfo._event, "else", "");
			mOriginalData.strNote = Network.parseStringValue(mEventInfo._event, "note", "");
			
			// Cloned so that date edits do not change the saved event's calendar object.
			mCurrentDateTime = (GregorianCalendar) mEventInfo._time.clone();
			
			// Seeds the checks from the saved "content" array; the texts default to "" when the
			// keys are absent.
			mCurrentChecked.addAll(mOriginalData.arrSub);
			mCurrentTextElse = new String(mOriginalData.strElse);
			mCurrentTextNote = new String(mOriginalData.strNote);
		}
		
		mChoiceDateTimeView.setCalendar(mCurrentDateTime);
		updateSaveButtonStatus();
		
	}
	
	/**
	 * Example: options [A, B] with saved content [B, C] give rows A, B, C, so a saved item missing
	 * from the options still shows checked.
	 */
	public void innerUpdateEvent(ArrayList<CoreDataOption> options){
		mCheckList.clear();
		
		if(options != null && !options.isEmpty()){
			for(CoreDataOption option : options){
				mCheckList.add(option.getName());
			}
		}
		
		// keep previously saved items that are no longer among the options
		if(mOriginalData != null && !mOriginalData.arrSub.isEmpty()){
			for(String optionTitle : mOriginalData.arrSub){
				if(!mCheckList.contains(optionTitle)){
					mCheckList.add(optionTitle);
				}
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onValueChange(NumberTimePicker picker, GregorianCalendar time) {
		mChoiceDateTimeView.setCalendar(time);
		modifyDateTime(mChoiceDateTimeView.getCalendar());
	}

	/**
	 * mCurrentDateTime always takes the new value, but mEventDate changes only when
	 * ChoiceDateTimeView.isSameCalendar reports the two calendars as different.
	 */
	private void modifyDateTime(GregorianCalendar calendar) {
		boolean isSameCalendar = ChoiceDateTimeView.isSameCalendar(mCurrentDateTime,calendar);
		mCurrentDateTime = calendar;
		if(!isSameCalendar){
			mEventDate = calendar;
		}
	}
	
	private void modifyTextElse(String content) {
		mCurrentTextElse = content;
		mAdapter.notifyDataSetChanged();
		updateSaveButtonStatus();
	}
	
	private void modifyTextNote(String content) {
		mCurrentTextNote = content;
		mAdapter.notifyDataSetChanged();
		updateSaveButtonStatus();
	}
	
	public void updateSaveButtonStatus(){
		if(mEventEditable){
			// Save needs at least one checked item or non-empty "else" text; a note alone leaves
			// it disabled.
			boolean enableDone = !mCurrentChecked.isEmpty() || mCurrentTextElse.length() > 0;
			enableRightTextButton(enableDone);
		}else{
			// Read-only mode also disables the date picker button.
			mChoiceDateTimeView.getImageButton().setEnabled(false);
			enableRightTextButton(false);
		}
	}
	
	@Override
	public EventInformation getEventInformation(){
		EventInformation event = super.getEventInformation();
		
		// Copies the chosen date and time into the event's own calendar.
		ChoiceDateTimeView.setCalendarWithDate(event._time,mCurrentDateTime);
		JSONObject data = new JSONObject();
		try {
			data.put("type", mEventType.getEvent());

			JSONArray subItems = new JSONArray();
			for(String item : mCurrentChecked){
				subItems.put(item);
			}
			// "content" is always written, as an empty array when nothing is checked, while "else"
			// and "note" are left out when empty.
			data.put("content", subItems);
			
			if(!TextUtils.isEmpty(mCurrentTextElse)){
				data.put("else", mCurrentTextElse);
			}
			
			if(!TextUtils.isEmpty(mCurrentTextNote)){
				data.put("note", mCurrentTextNote);
			}
			
		} catch (JSONException e) {
			// On a JSON error the event still receives whatever keys were put before the failure.
			e.printStackTrace();
		}
		event._event = data;
		
		return event;
	}

}
