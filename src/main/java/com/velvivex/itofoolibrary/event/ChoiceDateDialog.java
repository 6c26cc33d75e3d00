/*
 * Shows a platform date picker in an alert dialog and reports the picked date to a caller-set
 * listener only when OK is pressed. newInstance packs the starting calendar and optional max and
 * min bounds into the fragment arguments. onCreateDialog reads them back, falls back to the
 * current time when no starting calendar is stored, shows it as a full-format date in the title
 * view and initialises the picker with this fragment as its change listener. onDateChanged then
 * keeps mCurrentDate and the title in step with the picker, and Cancel closes the dialog without
 * calling the listener.
 */
package com.velvivex.itofoolibrary.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChoiceDateDialog extends DialogFragment 
	implements DatePicker.OnDateChangedListener {
	
	public static final String DATEPICKERFRAGMENT_CALENDAR_KEY = "DATEPICKERFRAGMENT_CALENDAR_KEY";
    public static final String KEY_DATE_MAX = "max_date";
    public static final String KEY_DATE_MIN = "min_date";
	

	GregorianCalendar mCurrentDate;
	GregorianCalendar mMaxDate;
	GregorianCalendar mMinDate;
	DatePicker mDatePicker;
	DatePicker.OnDateChangedListener mListener;
	TextView mTitle;
		
	public static ChoiceDateDialog newInstance(Calendar calendar){
		Bundle bundle = new Bundle();
        bundle.putSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY, calendar);
		ChoiceDateDialog dialog = new ChoiceDateDialog();
		dialog.setArguments(bundle);
		return dialog;
	}
	
	/**
	 * Each bound is stored only when non-null, so an absent key reads back as null in
	 * onCreateDialog and leaves that side of the picker unbounded.
	 */
	public static ChoiceDateDialog newInstance(Calendar calendar, GregorianCalendar maxDate, GregorianCalendar minDate){
		Bundle bundle = new Bundle();
		bundle.putSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY, calendar);
        if(maxDate != null){
        	bundle.putSerializable(KEY_DATE_MAX, maxDate);
        }
        if(minDate != null){
        	bundle.putSerializable(KEY_DATE_MIN, minDate);
        }
		ChoiceDateDialog dialog = new ChoiceDateDialog();
		dialog.setArguments(bundle);
		return dialog;
	}
	
	/**
	 * The listener lives only in this field, not in the arguments bundle, and is called once, from
	 * the OK button.
	 */
	public void setOnDateChangeListener(DatePicker.OnDateChangedListener l){
		mListener = l;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Re-applies the picked day with this fragment kept as listener, then rebuilds
		// mCurrentDate at midnight of that day in the default time zone and refreshes the title.
		mDatePicker.init(year, monthOfYear, dayOfMonth, this);
		mCurrentDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		mTitle.setText(DateFormat.getDateInstance(java.text.DateFormat.FULL).format(mCurrentDate.getTime()));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View view = mInflater.inflate(R.layout.choicedatedialog, null);
		
		// getArguments is expected to be non-null, as it is when the dialog comes from either
		// newInstance.
		Bundle currentBundle = this.getArguments();
        mMaxDate = (GregorianCalendar)currentBundle.getSerializable(KEY_DATE_MAX);
        mMinDate = (GregorianCalendar)currentBundle.getSerializable(KEY_DATE_MIN);
		mCurrentDate = (GregorianCalendar)currentBundle.getSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY);
		if (mCurrentDate == null) {
			mCurrentDate = new GregorianCalendar();			
		}
		
		mTitle = (TextView)view.findViewById(R.id.title);
		mTitle.setText(DateFormat.getDateInstance(java.text.DateFormat.FULL).format(mCurrentDate.getTime()));
		mDatePicker = (DatePicker)view.findViewById(R.id.datePicker);
		// Calendar.MONTH is zero-based like the picker's month, so it passes through unchanged;
		// Calendar.DATE is the day of the month.
		mDatePicker.init(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH), mCurrentDate.get(Calendar.DATE), this);
		// Bounds reach the picker as epoch milliseconds taken from each calendar.
		if(mMaxDate != null){
			mDatePicker.setMaxDate(mMaxDate.getTimeInMillis());
		}
		if(mMinDate != null){
			mDatePicker.setMinDate(mMinDate.getTimeInMillis());
		}
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
		mBuilder.setTitle(R.string.datetime_picker_title_date)
		.setView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
             @Override
			public void onClick(DialogInterface dialog, int id) {
    			if (mListener != null) {
    				// Reads the picker's own fields rather than mCurrentDate, so the listener gets
    				// a zero-based month and no time of day.
    				mListener.onDateChanged(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
    			}		
             	dialog.dismiss();
             }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int id) {
                // Cancel goes through the dialog's cancel path; the listener is never told.
                dialog.cancel();
            }
        });
		return mBuilder.create();
	}
}
