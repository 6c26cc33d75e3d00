/*
 * Shows a date picker in an alert dialog, with the picked date written out in full as its title.
 * The start date comes from the arguments, or today when none is given. The listener hears the
 * date only when OK is pressed; Cancel reports nothing.
 */
package com.velvivex.guardiancare.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.velvivex.guardiancare.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChoiceDateDialog extends DialogFragment implements DatePicker.OnDateChangedListener {

	public static final String DATEPICKERFRAGMENT_CALENDAR_KEY = "DATEPICKERFRAGMENT_CALENDAR_KEY";

	public static ChoiceDateDialog newInstance(Calendar c) {
		final Bundle bundle = new Bundle();
		// The value must be a GregorianCalendar, because onCreateDialog casts it back to one.
		bundle.putSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY, c);
		final ChoiceDateDialog fragment = new ChoiceDateDialog();
		fragment.setArguments(bundle);
		return fragment;
	}

	DatePicker mDatePicker;
	TextView mTitle;
	GregorianCalendar mCurrentDate;
	/**
	 * Should be set before the dialog is shown. If it is null, OK only dismisses.
	 */
	DatePicker.OnDateChangedListener mListener;

	public void setOnDateChangeListener(DatePicker.OnDateChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Called by the picker on every change. It registers this object again through init and
	 * refreshes the full-format title; the month is zero-based, as in Calendar.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		mDatePicker.init(year, monthOfYear, dayOfMonth, this);
		mCurrentDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		mTitle.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mCurrentDate.getTime()));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View datetimeLayout = LayoutInflater.from(getActivity()).inflate(R.layout.choicedatedialog, null);
		mCurrentDate = (GregorianCalendar) getArguments().getSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY);
		if (mCurrentDate == null) {
			mCurrentDate = new GregorianCalendar();
		}
		mTitle = (TextView) datetimeLayout.findViewById(R.id.title);
		mTitle.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mCurrentDate.getTime()));

		mDatePicker = (DatePicker) datetimeLayout.findViewById(R.id.datePicker);
		mDatePicker.init(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH), mCurrentDate.get(Calendar.DAY_OF_MONTH), this);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.datetime_picker_title_date)
			   .setView(datetimeLayout)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mListener != null) {
							// Reads the picker's own fields rather than mCurrentDate, so the
							// listener gets exactly what is on screen.
							mListener.onDateChanged(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
						}
						dialog.dismiss();
					}
				}
			   ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.cancel();
					}
				}
			   );
		return builder.create();
	}

}
