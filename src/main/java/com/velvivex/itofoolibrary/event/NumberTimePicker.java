/*
 * A date-and-time picker built from three NumberPicker widgets: one for the day, counted as whole
 * local days since 1970-01-01, one for the hour and one for the minute. Every user change, whether
 * scrolled or typed into the hour and minute fields, is merged into a GregorianCalendar. That
 * calendar is checked against the optional min and max bounds, which may push picker values back,
 * and then reported to the listener. The accepted result is kept in mLastModified, which later
 * checks use as the place to revert to.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.velvivex.itofoolibrary.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class NumberTimePicker extends LinearLayout {

    /**
     * Receives the calendar after bound checking; it is the same instance that becomes
     * mLastModified, so changing it also moves the point later checks revert to.
     */
    public interface OnValueChangeListener {
        void onValueChange(NumberTimePicker picker, GregorianCalendar calendar);
    }

    /**
     * Holds day numbers as returned by getDaySince1970, shown as dates through a formatter rather
     * than as raw integers.
     */
    NumberPicker mDatePicker;
    NumberPicker mHourPicker;
    NumberPicker mMinutePicker;
    OnValueChangeListener mOnValueChangeListener;

    GregorianCalendar mMinDate;
    GregorianCalendar mMaxDate;
    /**
     * Last accepted value. It is assigned only non-null calendars and is first set at the end of
     * init, so it is null only while setup is still running.
     */
    GregorianCalendar mLastModified;

    String[] mHourDisplayArray;
    String[] mMinuteDisplayArray;

    public NumberTimePicker(Context context) {
        super(context);
        init();
    }

    public NumberTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The two- and three-argument constructors let LinearLayout read the orientation from the
     * attributes before this runs, so the vertical layout can be chosen; the one-argument
     * constructor leaves the default horizontal orientation.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(getOrientation() == LinearLayout.VERTICAL) {
            inflater.inflate(R.layout.numbertime_picker_vertical, this, true);
        }
        else {
            inflater.inflate(R.layout.numbertime_picker, this, true);
        }
        mDatePicker = (NumberPicker) findViewById(R.id.numberPicker);
        mHourPicker = (NumberPicker) findViewById(R.id.hourPicker);
        mMinutePicker = (NumberPicker) findViewById(R.id.minutePicker);

        GregorianCalendar calendar = new GregorianCalendar();
        final int dayNow = getDaySince1970(calendar);
        // Turns a day number back into a local date, such as a short weekday, month and day,
        // formatted in the default locale.
        NumberPicker.Formatter dateFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int index) {
                GregorianCalendar calendar = getCalendarByDaySince1970(index);
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d");
                return dateFormat.format(calendar.getTime());
            }
        };

        // Writes the formatted date into the inner text field before the formatter is installed,
        // so the first frame already shows a date instead of a number.
        applyNumberPickerEditStyle(mDatePicker, dateFormatter.format(dayNow), false);

        mDatePicker.setFormatter(dateFormatter);
        // Range is 1095 days either side of today. The maximum is set before setValue because
        // NumberPicker clamps values to the current range, and the default maximum is below
        // today's day number.
        mDatePicker.setMaxValue(dayNow + 365 * 3); // +3 years
        mDatePicker.setValue(dayNow);
        mDatePicker.setMinValue(dayNow - 365 * 3); // -3 years

        // Labels for hours 0 to 23; the array index equals the picker value.
        mHourDisplayArray = new String[24];
        for(int i = 0; i < mHourDisplayArray.length; i++) {
            mHourDisplayArray[i] = "" + i;
        }

        final int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
        applyNumberPickerEditStyle(mHourPicker, mHourDisplayArray[hourNow], true);

        mHourPicker.setMaxValue(mHourDisplayArray.length - 1);
        mHourPicker.setMinValue(0);
        mHourPicker.setValue(hourNow);

        mMinuteDisplayArray = new String[60];
        for(int i = 0; i < mMinuteDisplayArray.length; i++) {
            mMinuteDisplayArray[i] = "" + i;
        }

        final int minuteNow = calendar.get(Calendar.MINUTE);
        applyNumberPickerEditStyle(mMinutePicker, mMinuteDisplayArray[minuteNow], true);

        mMinutePicker.setMaxValue(mMinuteDisplayArray.length - 1);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setValue(minuteNow);

        // The three scroll listeners differ only in which argument comes from newVal and which
        // check runs; the other two values are read from the sibling pickers.
        mDatePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                GregorianCalendar calendar = getCalendar(newVal, mHourPicker.getValue(),
                                                         mMinutePicker.getValue());

                calendar = checkDayValue(calendar);
                if(mOnValueChangeListener != null) {
                    mOnValueChangeListener.onValueChange(NumberTimePicker.this, calendar);
                }
                mLastModified = calendar;
            }
        });

        mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                GregorianCalendar calendar = getCalendar(mDatePicker.getValue(), newVal,
                                                         mMinutePicker.getValue());

                calendar = checkHourValue(calendar);
                if(mOnValueChangeListener != null) {
                    mOnValueChangeListener.onValueChange(NumberTimePicker.this, calendar);
                }
                mLastModified = calendar;
            }
        });

        mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                GregorianCalendar calendar = getCalendar(mDatePicker.getValue(), mHourPicker.getValue(), newVal);

                calendar = checkMinuteValue(calendar);
                if(mOnValueChangeListener != null) {
                    mOnValueChangeListener.onValueChange(NumberTimePicker.this, calendar);
                }
                mLastModified = calendar;
            }
        });

        // Seeds the revert point from the initial picker values, so the fallback-to-bound branches
        // in the check methods apply only to changes made before this line.
        mLastModified = getCalendar();
    }

    /**
     * With control false, the field is made unfocusable and its input filters are cleared, so the
     * formatted, non-numeric date text set at the end is not rejected. With control true, a
     * watcher makes typed hour and minute text go through the same check-and-notify path as
     * scrolling.
     */
    private void applyNumberPickerEditStyle(final NumberPicker picker, final String text,
                                            boolean control) {
        EditText editText = getPickerEdit(picker);
        if(editText != null) {
            if(!control) {
                editText.setFocusable(false);
                editText.setFilters(new InputFilter[0]);
            }
            else {
                final NumberPicker p = picker;
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Empty text, for example while the user deletes before typing, is ignored
                        // rather than parsed.
                        if(!TextUtils.isEmpty(s)) {

                            try {
                                EditText hourEdit = getPickerEdit(mHourPicker);
                                EditText minuteEdit = getPickerEdit(mMinutePicker);
                                // Both fields are parsed from their text rather than from
                                // getValue, because a typed number may not be committed to the
                                // picker yet.
                                int hour = Integer.valueOf(hourEdit.getText().toString());
                                int min = Integer.valueOf(minuteEdit.getText().toString());

                                GregorianCalendar calendar = getCalendar(mDatePicker.getValue(), hour, min);

                                if(p.equals(mDatePicker)) {
                                    calendar = checkDayValue(calendar);
                                }
                                else if(p.equals(mHourPicker)) {
                                    calendar = checkHourValue(calendar);
                                }
                                else {
                                    calendar = checkMinuteValue(calendar);
                                }

                                if(mOnValueChangeListener != null) {
                                    mOnValueChangeListener.onValueChange(NumberTimePicker.this, calendar);
                                }
                                mLastModified = calendar;
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            editText.setText(text);
        }
    }

    /**
     * Returns the first EditText child, which is the text field NumberPicker uses internally, or
     * null if the picker has none.
     */
    private EditText getPickerEdit(NumberPicker picker) {
        for(int i = 0; i < picker.getChildCount(); i++) {
            View view = picker.getChildAt(i);
            if(view instanceof EditText) {
                return (EditText) view;
            }
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enableSet) {
        super.setEnabled(enableSet);
        mDatePicker.setEnabled(enableSet);
        mHourPicker.setEnabled(enableSet);
        mMinutePicker.setEnabled(enableSet);
    }

    /**
     * GONE also removes the space the pickers take up; their values still feed getCalendar.
     */
    public void hideTime() {
        mHourPicker.setVisibility(View.GONE);
        mMinutePicker.setVisibility(View.GONE);
    }

    public void showTime() {
        mHourPicker.setVisibility(View.VISIBLE);
        mMinutePicker.setVisibility(View.VISIBLE);
    }

    private static int getDaySince1970(GregorianCalendar calendar) {
        GregorianCalendar calendar1970 = new GregorianCalendar(1970, 0, 1);
        long ms = calendar.getTimeInMillis() - calendar1970.getTimeInMillis();
        ms += (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET))
                - (calendar1970.get(Calendar.ZONE_OFFSET) + calendar1970.get(Calendar.DST_OFFSET));
        long msInDay = 1000 * 60 * 60 * 24;
        // Integer division truncates toward zero, so a time before local midnight on 1970-01-01
        // rounds up toward day 0 rather than down. The zone and daylight-saving offsets of both
        // instants are added so the count follows local days of exactly 86,400,000 ms.
        int day = (int) (ms / msInDay);
        return day;
    }

    /**
     * Inverse of getDaySince1970: local midnight of 1970-01-01 plus day times 86,400,000 ms. The
     * long msInDay makes the multiplication long, so day 1095 gives 94,608,000,000 without int
     * overflow. No offset correction is made here; getCalendar then overwrites the hour and
     * minute, and seconds stay zero from the midnight base.
     */
    private static GregorianCalendar getCalendarByDaySince1970(int day) {
        GregorianCalendar calendar1970 = new GregorianCalendar(1970, 0, 1);
        long ms = calendar1970.getTimeInMillis();
        long msInDay = 1000 * 60 * 60 * 24;
        ms += day * msInDay;
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(ms);
        return calendar;
    }

    /**
     * Only moves the pickers, which clamp to their own ranges. It neither calls the listener,
     * checks the bounds nor updates mLastModified.
     */
    public void setCalendar(GregorianCalendar calendar) {
        int day = getDaySince1970(calendar);
        mDatePicker.setValue(day);
        mHourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        mMinutePicker.setValue(calendar.get(Calendar.MINUTE));
    }

    public GregorianCalendar getCalendar() {
        return getCalendar(mDatePicker.getValue(), mHourPicker.getValue(), mMinutePicker.getValue());
    }

    /**
     * Fields set this way are resolved leniently when the calendar is next read.
     */
    private GregorianCalendar getCalendar(int day, int hour, int min) {
        GregorianCalendar calendar = getCalendarByDaySince1970(day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        return calendar;
    }

    /**
     * The caller's instance is stored, not copied. The bound takes effect only on the next user
     * change; the pickers' ranges and current values are left as they are.
     */
    public void setMaxDate(GregorianCalendar calendar) {
        mMaxDate = calendar;
    }

    public void setMinDate(GregorianCalendar calendar) {
        mMinDate = calendar;
    }

    /**
     * Works on the calendar passed in, in place, and returns it. If a new day falls before the
     * minimum and it is the minimum's own day, the hour and minute pickers snap to the minimum.
     * Otherwise the day picker returns to the last accepted day. Example: the minimum is 09:30 on
     * day D, the time shown is 08:00, and the user scrolls to day D; the hour becomes 9, the
     * minute becomes 30, and the result equals the minimum.
     */
    private GregorianCalendar checkDayValue(GregorianCalendar calendar) {
        if(mMinDate != null && calendar.before(mMinDate)) {
            if(mLastModified != null) {
                if(calendar.get(Calendar.YEAR) == mMinDate.get(Calendar.YEAR) &&
                        calendar.get(Calendar.DAY_OF_YEAR) == mMinDate.get(Calendar.DAY_OF_YEAR)) {
                    mHourPicker.setValue(mMinDate.get(Calendar.HOUR_OF_DAY));
                    mMinutePicker.setValue(mMinDate.get(Calendar.MINUTE));
                    calendar.setTimeInMillis(mMinDate.getTimeInMillis());
                }
                else {
                    mDatePicker.setValue(getDaySince1970(mLastModified));
                    calendar.setTimeInMillis(mLastModified.getTimeInMillis());
                }
            }
            else {
                // Reached only before mLastModified exists; the result is clamped to the bound
                // itself.
                calendar.setTimeInMillis(mMinDate.getTimeInMillis());
            }
        }
        if(mMaxDate != null && calendar.after(mMaxDate)) {
            if(mLastModified != null) {
                if(calendar.get(Calendar.YEAR) == mMaxDate.get(Calendar.YEAR) &&
                        calendar.get(Calendar.DAY_OF_YEAR) == mMaxDate.get(Calendar.DAY_OF_YEAR)) {
                    mHourPicker.setValue(mMaxDate.get(Calendar.HOUR_OF_DAY));
                    mMinutePicker.setValue(mMaxDate.get(Calendar.MINUTE));
                    calendar.setTimeInMillis(mMaxDate.getTimeInMillis());
                }
                else {
                    mDatePicker.setValue(getDaySince1970(mLastModified));
                    calendar.setTimeInMillis(mLastModified.getTimeInMillis());
                }
            }
            else {
                // Unlike the minimum case, the fallback lands 1 ms before the maximum rather than
                // on it.
                calendar.setTimeInMillis(mMaxDate.getTimeInMillis() - 1);
            }
        }
        return calendar;
    }

    /**
     * Same scheme at hour level. Snapping happens only when the new value shares the bound's day
     * and hour. Example: with a minimum of 09:30, choosing hour 9 while the minute is 10 sets the
     * minute to 30. Choosing hour 8 instead puts the hour picker back to the last accepted hour
     * and returns the last accepted time.
     */
    private GregorianCalendar checkHourValue(GregorianCalendar calendar) {
        if(mMinDate != null) {
            if(calendar.before(mMinDate)) {
                if(mLastModified != null) {
                    if(calendar.get(Calendar.YEAR) == mMinDate.get(Calendar.YEAR) &&
                            calendar.get(Calendar.DAY_OF_YEAR) == mMinDate.get(Calendar.DAY_OF_YEAR) &&
                            calendar.get(Calendar.HOUR_OF_DAY) == mMinDate.get(Calendar.HOUR_OF_DAY)) {
                        mMinutePicker.setValue(mMinDate.get(Calendar.MINUTE));
                        calendar.setTimeInMillis(mMinDate.getTimeInMillis());
                    }
                    else {
                        mHourPicker.setValue(mLastModified.get(Calendar.HOUR_OF_DAY));
                        calendar.setTimeInMillis(mLastModified.getTimeInMillis());
                    }
                }
                else {
                    calendar.setTimeInMillis(mMinDate.getTimeInMillis());
                }
            }
        }
        if(mMaxDate != null) {
            if(calendar.after(mMaxDate)) {
                if(mLastModified != null) {
                    if(calendar.get(Calendar.YEAR) == mMaxDate.get(Calendar.YEAR) &&
                            calendar.get(Calendar.DAY_OF_YEAR) == mMaxDate.get(Calendar.DAY_OF_YEAR) &&
                            calendar.get(Calendar.HOUR_OF_DAY) == mMaxDate.get(Calendar.HOUR_OF_DAY)) {
                        mMinutePicker.setValue(mMaxDate.get(Calendar.MINUTE));
                        calendar.setTimeInMillis(mMaxDate.getTimeInMillis());
                    }
                    else {
                        mHourPicker.setValue(mLastModified.get(Calendar.HOUR_OF_DAY));
                        calendar.setTimeInMillis(mLastModified.getTimeInMillis());
                    }
                }
                else {
                    calendar.setTimeInMillis(mMaxDate.getTimeInMillis() - 1);
                }
            }
        }
        return calendar;
    }

    /**
     * A minute out of bounds is never snapped to the bound. The minute picker goes back to the
     * last accepted minute and the whole last accepted time is returned.
     */
    private GregorianCalendar checkMinuteValue(GregorianCalendar calendar) {
        if(mMinDate != null) {
            if(calendar.before(mMinDate)) {
                if(mLastModified != null) {
                    mMinutePicker.setValue(mLastModified.get(Calendar.MINUTE));
                    calendar.setTimeInMillis(mLastModified.getTimeInMillis());
                }
                else {
                    calendar.setTimeInMillis(mMinDate.getTimeInMillis());
                }
            }
        }
        if(mMaxDate != null) {
            if(calendar.after(mMaxDate)) {
                if(mLastModified != null) {
                    mMinutePicker.setValue(mLastModified.get(Calendar.MINUTE));
                    calendar.setTimeInMillis(mLastModified.getTimeInMillis());
                }
                else {
                    calendar.setTimeInMillis(mMaxDate.getTimeInMillis() - 1);
                }
            }
        }
        return calendar;
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        mOnValueChangeListener = onValueChangeListener;
    }

    public OnValueChangeListener getOnValueChangeListener() {
        return mOnValueChangeListener;
    }

    /**
     * Compares calendar fields from year down to minute, each in its own calendar's time zone.
     * Seconds and milliseconds are ignored, so 10:15:59 and 10:15:00 on the same day count as the
     * same.
     */
    public static boolean isSameCalendar(GregorianCalendar calendar1, GregorianCalendar calendar2) {
        boolean isSame = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH) &&
                calendar1.get(Calendar.HOUR_OF_DAY) == calendar2.get(Calendar.HOUR_OF_DAY) &&
                calendar1.get(Calendar.MINUTE) == calendar2.get(Calendar.MINUTE);

        return isSame;
    }

    /**
     * Copies the fields from year to minute. The destination keeps its own seconds, milliseconds
     * and time zone.
     */
    public static void setCalendarWithDate(GregorianCalendar calendarDst, GregorianCalendar calendarSrc) {
        calendarDst.set(Calendar.YEAR, calendarSrc.get(Calendar.YEAR));
        calendarDst.set(Calendar.MONTH, calendarSrc.get(Calendar.MONTH));
        calendarDst.set(Calendar.DAY_OF_MONTH, calendarSrc.get(Calendar.DAY_OF_MONTH));
        calendarDst.set(Calendar.HOUR_OF_DAY, calendarSrc.get(Calendar.HOUR_OF_DAY));
        calendarDst.set(Calendar.MINUTE, calendarSrc.get(Calendar.MINUTE));
    }
}
