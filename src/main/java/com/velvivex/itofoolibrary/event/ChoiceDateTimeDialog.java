/*
 * Shows a NumberTimePicker for date and time in an alert dialog and hands the chosen calendar to a
 * caller-set listener when OK is pressed. The starting calendar and optional max and min bounds
 * travel in the fragment arguments, with the current time used when no calendar is stored. The
 * picker reports each change through onValueChange, which stores the reported calendar and
 * rewrites a full-format date line and a short-format time line. OK forwards whatever calendar was
 * stored last; Cancel just closes the dialog.
 */
package com.velvivex.itofoolibrary.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChoiceDateTimeDialog extends DialogFragment 
	implements NumberTimePicker.OnValueChangeListener {
	
	public static final String DATEPICKERFRAGMENT_CALENDAR_KEY = "DATEPICKERFRAGMENT_CALENDAR_KEY";
    public static final String KEY_DATE_MAX = "max_date";
    public static final String KEY_DATE_MIN = "min_date";
	

	GregorianCalendar mCurrentDate;
	GregorianCalendar mMaxDate;
	GregorianCalendar mMinDate;
	NumberTimePicker mDateTimePicker;
	NumberTimePicker.OnValueChangeListener mListener;
	TextView mTitle;
	TextView mDetail;
		
	public static ChoiceDateTimeDialog newInstance(Calendar calendar){
		Bundle bundle = new Bundle();
        bundle.putSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY, calendar);
		ChoiceDateTimeDialog dialog = new ChoiceDateTimeDialog();
		dialog.setArguments(bundle);
		return dialog;
	}
	
	/**
	 * Null bounds are left out of the bundle, so onCreateDialog reads them as null and skips
	 * setting that limit.
	 */
	public static ChoiceDateTimeDialog newInstance(Calendar calendar, GregorianCalendar maxDate, GregorianCalendar minDate){
		Bundle bundle = new Bundle();
		bundle.putSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY, calendar);
        if(maxDate != null){
        	bundle.putSerializable(KEY_DATE_MAX, maxDate);
        }
        if(minDate != null){
        	bundle.putSerializable(KEY_DATE_MIN, minDate);
        }
		ChoiceDateTimeDialog dialog = new ChoiceDateTimeDialog();
		dialog.setArguments(bundle);
		return dialog;
	}
	
	public void setOnDateTimeChangeListener(NumberTimePicker.OnValueChangeListener l){
		mListener = l;
	}

	@Override
	public void onValueChange(NumberTimePicker numberTimePicker,
			GregorianCalendar gregorianCalendar) {
		// Keeps the very object the picker passes in, which is what OK later forwards.
		mCurrentDate = gregorianCalendar;
		updateDateTimeTitle();
	}
	
	/**
	 * Both lines use the default locale's formats, e.g. a full weekday-and-month date above a
	 * short hour-and-minute time.
	 */
	private void updateDateTimeTitle(){
		mTitle.setText(DateFormat.getDateInstance(java.text.DateFormat.FULL).format(mCurrentDate.getTime()));
		mDetail.setText(DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(mCurrentDate.getTime()));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View view = mInflater.inflate(R.layout.choicedatetimedialog, null);
		
		Bundle currentBundle = this.getArguments();
        mMaxDate = (GregorianCalendar)currentBundle.getSerializable(KEY_DATE_MAX);
        mMinDate = (GregorianCalendar)currentBundle.getSerializable(KEY_DATE_MIN);
		mCurrentDate = (GregorianCalendar)currentBundle.getSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY);
		if (mCurrentDate == null) {
			mCurrentDate = new GregorianCalendar();			
		}
		
		mTitle = (TextView)view.findViewById(R.id.title);
		mDetail = (TextView)view.findViewById(R.id.detail);
		// Must run after both text views are found and mCurrentDate is set, or the formatting
		// calls hit null.
		updateDateTimeTitle();

		mDateTimePicker = (NumberTimePicker)view.findViewById(R.id.dateTimePicker);
		// The picker receives mCurrentDate itself, and bounds are passed as calendars, not
		// milliseconds.
		mDateTimePicker.setCalendar(mCurrentDate);
		if(mMaxDate != null){
			mDateTimePicker.setMaxDate(mMaxDate);
		}
		if(mMinDate != null){
			mDateTimePicker.setMinDate(mMinDate);
		}
		
		mDateTimePicker.setOnValueChangeListener(this);
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
		mBuilder.setTitle(R.string.datetime_picker_title_datetime)
		.setView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
             @Override
			public void onClick(DialogInterface dialog, int id) {
    			if (mListener != null) {
    				// Passes mCurrentDate: the last calendar the picker reported, or the starting
    				// one if the user changed nothing.
    				mListener.onValueChange(mDateTimePicker, mCurrentDate);
    			}		
             	dialog.dismiss();
             }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
		return mBuilder.create();
	}
}
