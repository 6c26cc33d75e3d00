/*
 * Shows a platform date picker under a tip text in an alert dialog and reports the picked date to
 * a caller-set listener when OK is pressed. The tip string resource, the starting calendar and
 * optional max and min bounds travel in the fragment arguments, with the current time used when no
 * calendar is stored. The picker's child views cannot take focus, and onDateChanged only tracks
 * the picked day in mCurrentDate, with no visible title to refresh. Cancel closes the dialog
 * without calling the listener.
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

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChoiceDateTipDialog extends DialogFragment 
	implements DatePicker.OnDateChangedListener {
	
	public static final String DATE_TIP_KEY = "DATE_TIP_KEY";
	public static final String DATE_CALENDAR_KEY = "DATE_CALENDAR_KEY";
    public static final String KEY_DATE_MAX = "max_date";
    public static final String KEY_DATE_MIN = "min_date";
	

	GregorianCalendar mCurrentDate;
	GregorianCalendar mMaxDate;
	GregorianCalendar mMinDate;
	DatePicker mDatePicker;
	DatePicker.OnDateChangedListener mListener;
	TextView mTip;
		
	/**
	 * tip is a string resource id, later shown through TextView.setText(int).
	 */
	public static ChoiceDateTipDialog newInstance(int tip, Calendar calendar){
		Bundle bundle = new Bundle();
		bundle.putInt(DATE_TIP_KEY, tip);
		bundle.putSerializable(DATE_CALENDAR_KEY, calendar);
		ChoiceDateTipDialog dialog = new ChoiceDateTipDialog();
		dialog.setArguments(bundle);
		return dialog;
	}
	
	/**
	 * Bounds are added only when non-null, so missing ones read back as null and leave the picker
	 * open on that side.
	 */
	public static ChoiceDateTipDialog newInstance(int tip, Calendar calendar, GregorianCalendar maxDate, GregorianCalendar minDate){
		Bundle bundle = new Bundle();
		bundle.putInt(DATE_TIP_KEY, tip);
		bundle.putSerializable(DATE_CALENDAR_KEY, calendar);
        if(maxDate != null){
        	bundle.putSerializable(KEY_DATE_MAX, maxDate);
        }
        if(minDate != null){
        	bundle.putSerializable(KEY_DATE_MIN, minDate);
        }
		ChoiceDateTipDialog dialog = new ChoiceDateTipDialog();
		dialog.setArguments(bundle);
		return dialog;
	}
	
	/**
	 * Held only in this field and called once, from the OK button.
	 */
	public void setOnDateChangeListener(DatePicker.OnDateChangedListener l){
		mListener = l;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		mDatePicker.init(year, monthOfYear, dayOfMonth, this);
		// Rebuilds mCurrentDate at midnight of the picked day; OK reads the picker directly, not
		// this field.
		mCurrentDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View view = mInflater.inflate(R.layout.choicedatetipdialog, null);
		
		Bundle currentBundle = this.getArguments();
        mMaxDate = (GregorianCalendar)currentBundle.getSerializable(KEY_DATE_MAX);
        mMinDate = (GregorianCalendar)currentBundle.getSerializable(KEY_DATE_MIN);
		mCurrentDate = (GregorianCalendar)currentBundle.getSerializable(DATE_CALENDAR_KEY);
		if (mCurrentDate == null) {
			mCurrentDate = new GregorianCalendar();			
		}
		
		mTip = (TextView)view.findViewById(R.id.tip);
		// setText(int) resolves the id as a string resource, so the value packed by newInstance
		// must be one.
		mTip.setText(currentBundle.getInt(DATE_TIP_KEY));
		mDatePicker = (DatePicker)view.findViewById(R.id.datePicker);
		// FOCUS_BLOCK_DESCENDANTS keeps the picker's inner views from taking focus.
		mDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);		
		// Month is zero-based on both sides; passing this makes onDateChanged receive each change.
		mDatePicker.init(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH), mCurrentDate.get(Calendar.DATE), this);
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
    				// The listener gets the picker's year, zero-based month and day of month.
    				mListener.onDateChanged(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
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
