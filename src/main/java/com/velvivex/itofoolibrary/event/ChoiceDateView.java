/*
 * A compound view that shows a held date in full format beside an edit button. initDateView makes
 * the button open a date dialog seeded with the current date and bounds. A date picked there
 * updates this view first and then the optional listener. The setters return this so they can be
 * chained, and two static helpers compare or copy only the year, month and day.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChoiceDateView extends LinearLayout {

	TextView mTextView;
	ImageButton mImageButton;

	/**
	 * Starts as the current moment, time of day included; setDate replaces it with a calendar at
	 * the start of the chosen day.
	 */
	GregorianCalendar mCurrentDate = new GregorianCalendar();

	/**
	 * Bounds handed to the date dialog; null means no limit on that side.
	 */
	GregorianCalendar mMinDate, mMaxDate;

	OnDatePickerListener mListener;

	/**
	 * Told the new date after the user picks one in the dialog (month is zero-based).
	 */
	public interface OnDatePickerListener {
		void onDateChanged(int year, int monthOfYear, int dayOfMonth);
	}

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

	/**
	 * Runs from every constructor. The layout is inflated into this view before the lookups so the
	 * title and button exist.
	 */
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
	 * Returns the held instance itself, so changing it alters the date without refreshing the
	 * title.
	 */
	public GregorianCalendar getCalendar() {
		return mCurrentDate;
	}

	/**
	 * Lets the edit button open the date dialog of activity. Returns this so the date, bounds and
	 * listener can be chained on.
	 */
	public ChoiceDateView initDateView(final FragmentActivity activity) {
		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on each click from the values held at that moment, so
				// dates, bounds and listeners set later still apply.
				ChoiceDateDialog dlg = ChoiceDateDialog.newInstance(mCurrentDate, mMaxDate, mMinDate);
				dlg.setOnDateChangeListener(new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						setDate(year, monthOfYear, dayOfMonth);
						if (mListener != null) {
							mListener.onDateChanged(year, monthOfYear, dayOfMonth);
						}
					}
				});
				dlg.show(activity.getSupportFragmentManager(), "datePicker");
			}
		});
		return this;
	}

	/**
	 * Copies only the year, month and day; the time of day is dropped.
	 */
	public ChoiceDateView setDate(GregorianCalendar date) {
		setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		return this;
	}

	public ChoiceDateView setMinDate(GregorianCalendar minDate) {
		mMinDate = minDate;
		return this;
	}

	public ChoiceDateView setMaxDate(GregorianCalendar maxDate) {
		mMaxDate = maxDate;
		return this;
	}

	public ChoiceDateView setListener(OnDatePickerListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * Does not call mListener, so only picks made in the dialog notify it.
	 */
	public void setDate(int year, int monthOfYear, int dayOfMonth) {
		mCurrentDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		updateTitle();
	}

	/**
	 * Both must be non-null. It ignores time of day, so 10:00 and 23:00 on the same day compare
	 * equal.
	 */
	public static boolean isSameCalendar(GregorianCalendar lhs, GregorianCalendar rhs) {
		return (lhs.get(Calendar.YEAR) == rhs.get(Calendar.YEAR)) &&
					 (lhs.get(Calendar.MONTH) == rhs.get(Calendar.MONTH)) &&
					 (lhs.get(Calendar.DAY_OF_MONTH) == rhs.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Overwrites only the date fields of c and keeps its time of day.
	 */
	public static void setCalendarWithDate(GregorianCalendar c, GregorianCalendar date) {
		c.set(Calendar.YEAR, date.get(Calendar.YEAR));
		c.set(Calendar.MONTH, date.get(Calendar.MONTH));
		c.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
	}
}
