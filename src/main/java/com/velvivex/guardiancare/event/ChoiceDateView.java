package com.velvivex.guardiancare.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.guardiancare.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChoiceDateView extends LinearLayout {

	TextView mTextView;
	ImageButton mImageButton;

	/**
	 * Starts at the current date and time; setDate replaces it with midnight of the chosen day.
	 */
	GregorianCalendar mCurrentDate = new GregorianCalendar();

	public ChoiceDateView(Context context) {
		super(context);
		init();
	}

	public ChoiceDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChoiceDateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.choicedateview, this, true);
		mTextView = (TextView) findViewById(R.id.title);
		mImageButton = (ImageButton) findViewById(R.id.edit);
		updateTitle();
	}

	/**
	* update the title (date)
	*/
	private void updateTitle() {
		mTextView.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mCurrentDate.getTime()));
	}

	public ImageButton getImageButton() {
		return mImageButton;
	}

	/**
	 * Returns the live instance, so a caller who changes it alters this view's date without
	 * updating the title.
	 */
	public GregorianCalendar getCalendar() {
		return mCurrentDate;
	}

	public void setDate(int year, int monthOfYear, int dayOfMonth) {
		mCurrentDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		updateTitle();
	}

	/**
	 * Compares only year, month and day; time of day and time zone are ignored.
	 */
	public static boolean isSameCalendar(GregorianCalendar lhs, GregorianCalendar rhs) {
		return (lhs.get(Calendar.YEAR) == rhs.get(Calendar.YEAR)) &&
					 (lhs.get(Calendar.MONTH) == rhs.get(Calendar.MONTH)) &&
					 (lhs.get(Calendar.DAY_OF_MONTH) == rhs.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Copies only the date fields into c, keeping c's time of day.
	 */
	public static void setCalendarWithDate(GregorianCalendar c, GregorianCalendar date) {
		c.set(Calendar.YEAR, date.get(Calendar.YEAR));
		c.set(Calendar.MONTH, date.get(Calendar.MONTH));
		c.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
	}
}
