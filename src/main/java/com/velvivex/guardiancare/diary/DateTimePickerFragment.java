/*
 * Lets the user pick a date and time with a NumberTimePicker and shows the choice as a two-line
 * title. mCurDate follows every change in the picker. Pressing Done copies it into mSelectedDate
 * and pops this fragment. A caller reads getSelectedTime afterwards, and the value stays null
 * unless Done was pressed.
 */
package com.velvivex.guardiancare.diary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.event.NumberTimePicker;

import java.text.DateFormat;
import java.util.GregorianCalendar;

public class DateTimePickerFragment extends ZFragment {
	public static final String TIMEPICKERFRAGMENT_CALENDAR_KEY = "TIMEPICKERFRAGMENT_CALENDAR_KEY";
	
	/**
	 * Stays null until Done is pressed, so backing out yields null from getSelectedTime.
	 */
	private GregorianCalendar mSelectedDate;
	private GregorianCalendar mCurDate;
	NumberTimePicker mNumberTimePicker;
	private TextView mTextView;
	
	public static DateTimePickerFragment newInstance(GregorianCalendar curDate) {
		DateTimePickerFragment fragment = new DateTimePickerFragment();
		fragment.mCurDate = curDate;
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View thisView = inflater.inflate(R.layout.datetimepicker, null);

		return thisView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton(); 
		setRightTextButton(R.string.done, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onClickDone();
			}
		});
		setCustomTitle(getString(R.string.datetime_picker_title_datetime));
		
		mTextView = (TextView) view.findViewById(R.id.DateTime_title);
		mTextView.setTextColor(getResources().getColor(R.color.actionbar_bg));
		mTextView.setTextSize(20);
		// With no starting calendar, the picker opens at the current moment.
		if (mCurDate == null)
			mCurDate = new GregorianCalendar();
		// Must run after mTextView is found and mCurDate is non-null, because updateTile reads
		// both.
		updateTile();
		
		mNumberTimePicker = (NumberTimePicker) view.findViewById(R.id.dateTimeNumberTimePicker);
        mNumberTimePicker.setCalendar(mCurDate);
        mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar date) {
				// Each change replaces mCurDate with the picker's calendar and redraws the title.
				mCurDate = date;
				updateTile();
				return;
			}
        });
	}
	
	private void updateTile() {
		// The first line is the full date and the second is the short time, both in the default
		// locale's formats.
		String title = DateFormat.getDateInstance(DateFormat.FULL).format(mCurDate.getTime()) + "\n" + DateFormat.getTimeInstance(DateFormat.SHORT).format(mCurDate.getTime());
		mTextView.setText(title);
	}
	
	public GregorianCalendar getSelectedTime() {
		return mSelectedDate;
	}
	
	private void onClickDone() {
		// Stores the same calendar object as mCurDate, not a copy.
		mSelectedDate = mCurDate;
		popSelfFragment();
	}
	
}
