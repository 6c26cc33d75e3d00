/*
 * Compound view that inflates its own layout and shows one calendar as a full-format date line and
 * a short-format time line next to an edit image button. Callers reach the button through
 * getImageButton to attach their own handling and push a new calendar with setCalendar, which
 * redraws both lines. Two static helpers compare and copy calendars down to the minute.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChoiceDateTimeView extends LinearLayout {
	TextView mTitleDate;
	TextView mTitleTime;
	ImageButton mImageButton;
	/**
	 * Starts at the current time so the lines have something to show right after construction.
	 */
	GregorianCalendar mCurrentDate = new GregorianCalendar();
		
	public ChoiceDateTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ChoiceDateTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChoiceDateTimeView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this LinearLayout makes the layout's views its children, which is why
		// findViewById works on the next lines.
		inflater.inflate(R.layout.choicedatetimeview, this, true);
		
		mTitleDate = (TextView) findViewById(R.id.titleDate);
		mTitleTime = (TextView) findViewById(R.id.titleTime);
		mImageButton = (ImageButton) findViewById(R.id.edit);
		
		updateDateTime();
	};

	private void updateDateTime(){
		mTitleDate.setText(DateFormat.getDateInstance(java.text.DateFormat.FULL).format(mCurrentDate.getTime()));
		mTitleTime.setText(DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(mCurrentDate.getTime()));
    	
	}

	public ImageButton getImageButton(){
		return mImageButton;
	}
	
	/**
	 * Returns the held object, so edits made through it do not show until setCalendar is called
	 * again.
	 */
	public GregorianCalendar getCalendar(){
		return mCurrentDate;
	}
	
	/**
	 * Stores the reference without copying; a null calendar would fail in updateDateTime.
	 */
	public void setCalendar(GregorianCalendar calendar) {
		mCurrentDate = calendar;
		updateDateTime();
	}
	
	/**
	 * Matches year, month, day, hour and minute only, so two calendars differing just in seconds
	 * or milliseconds count as the same.
	 */
	static public boolean isSameCalendar(GregorianCalendar cal1, GregorianCalendar cal2) {
		return cal1.get(Calendar.YEAR)==cal2.get(Calendar.YEAR) 
				&& cal1.get(Calendar.MONTH)==cal2.get(Calendar.MONTH)
				&& cal1.get(Calendar.DATE)==cal2.get(Calendar.DATE)
				&& cal1.get(Calendar.HOUR_OF_DAY)==cal2.get(Calendar.HOUR_OF_DAY)
				&& cal1.get(Calendar.MINUTE)==cal2.get(Calendar.MINUTE);
	}

	/**
	 * Copies those five fields onto target; its seconds and milliseconds keep their old values.
	 */
	static public void setCalendarWithDate(GregorianCalendar target, GregorianCalendar date) {
		target.set(Calendar.YEAR, date.get(Calendar.YEAR));
		target.set(Calendar.MONTH, date.get(Calendar.MONTH));
		target.set(Calendar.DATE, date.get(Calendar.DATE));
		target.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY));
		target.set(Calendar.MINUTE, date.get(Calendar.MINUTE));
	}
}
