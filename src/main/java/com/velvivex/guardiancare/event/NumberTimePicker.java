/*
 * A combined date-and-time input: a NumberPicker whose integer values are local day counts since 1
 * January 1970, shown as short date text, sits beside a TimePicker for hour and minute. init
 * inflates the layout, finds both children, limits the day range to 365 days either side of today
 * and starts both at the current time. getCalendar rebuilds a GregorianCalendar from the day value
 * and the chosen hour and minute, and setCalendar splits one back into them. Changes in either
 * child are reported through one callback that carries the combined calendar.
 */
package com.velvivex.guardiancare.event;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.velvivex.guardiancare.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class NumberTimePicker extends LinearLayout{

    NumberPicker mDatePicker;
    TimePicker mTimePicker;
    
    OnValueChangeListener mOnValueChangeListener;
    
    public interface OnValueChangeListener {
        
        public void onValueChange(NumberTimePicker picker, GregorianCalendar newVal);
    }
    
    public NumberTimePicker(Context context) {
        super(context);
        init();
    }

    public NumberTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.numbertime_picker, this, true);
        mDatePicker = (NumberPicker)findViewById(R.id.numberPicker);
        mTimePicker = (TimePicker)findViewById(R.id.timePicker);

        mDatePicker.setFormatter(mFormatter);
        
        GregorianCalendar c = new GregorianCalendar();
        int currentDays = getDaySince1970(c);
        // The maximum is raised before setValue so that today's count lies inside the picker's
        // range when the value is set. For a day count of 20000 the range becomes 19635 to 20365.
        mDatePicker.setMaxValue(currentDays+365);
        mDatePicker.setValue(currentDays);
        mDatePicker.setMinValue(currentDays-365);
        
        // Find the picker's inner EditText so it shows the formatted date and can't be edited
        EditText editText = null;
        for (int i=0; i<mDatePicker.getChildCount(); ++i) {
            View child = mDatePicker.getChildAt(i); 
            if (child instanceof EditText) {
                editText = (EditText)child;
                break;
            }
        }
        
        if (editText != null) {
            editText.setFocusable(false);
            // An empty filter array removes the picker's input filters, and with focus off the
            // field cannot be typed into.
            editText.setFilters(new InputFilter[]{});
            editText.setText(mFormatter.format(currentDays));
        }
        
        mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mDatePicker.setEnabled(enabled);
        mTimePicker.setEnabled(enabled);
    }
    
    /**
     * Shared by every instance: it turns a day count back into a calendar and formats it as
     * weekday, month and day-of-month in the default locale.
     */
    private final static NumberPicker.Formatter mFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            GregorianCalendar c = getCalendarByDaySince1970(value);
            return new SimpleDateFormat("EEE MMM d").format(c.getTime());
        }
    };
    
    /**
     * The result is a whole number of local days. For example, a time 2 days and 5 hours after
     * local midnight on 1 January 1970 differs by 190800000 ms, and integer division by 86400000
     * gives 2.
     */
    private static int getDaySince1970(GregorianCalendar c) {
        GregorianCalendar s = new GregorianCalendar(1970, 0, 1);
        // Both times are shifted by their own zone and summer-time offsets, so the difference is
        // counted in local wall-clock time.
        long cLocal = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        long sLocal = s.getTimeInMillis() + s.get(Calendar.ZONE_OFFSET) + s.get(Calendar.DST_OFFSET);
        return (int)((cLocal-sLocal) / (1000l*3600*24));
    }
    
    /**
     * Whole days of 86400000 ms are added to local midnight of 1 January 1970, so the result keeps
     * that midnight's time fields until callers overwrite hour and minute.
     */
    private static GregorianCalendar getCalendarByDaySince1970(int days) {
        GregorianCalendar s = new GregorianCalendar(1970, 0, 1);
        long mills = s.getTimeInMillis() + days*(1000l*3600*24);
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(mills);
        return c;
    }
    
    /**
     * Only the day, hour and minute of c are used; its seconds are dropped.
     */
    public void setCalendar(GregorianCalendar c) {
        int currentDays = getDaySince1970(c);
        mDatePicker.setValue(currentDays);
        mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
    }
    
    public GregorianCalendar getCalendar() {
        return getCalendar(mDatePicker.getValue(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
    }
    
    /**
     * The result's seconds and milliseconds come from the 1970 start calendar.
     */
    private GregorianCalendar getCalendar(int val, int hourOfDay, int minute) {
        GregorianCalendar c = getCalendarByDaySince1970(val);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        return c;
    }
    
    public void setOnValueChangeListener(OnValueChangeListener listener) {
        // Child listeners are registered whenever no listener is stored, which includes the first
        // call. They read the field on every event, so a later replacement takes effect without
        // registering again, and passing null silences callbacks.
        if (mOnValueChangeListener == null) {
            mDatePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (mOnValueChangeListener != null) {
                        // The new day value is joined with the time currently shown.
                        mOnValueChangeListener.onValueChange(NumberTimePicker.this, getCalendar(newVal, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute()));
                    }
                }
            });
            mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    if (mOnValueChangeListener != null) {
                        mOnValueChangeListener.onValueChange(NumberTimePicker.this, getCalendar(mDatePicker.getValue(), hourOfDay, minute));
                    }
                }
            });
        }
        mOnValueChangeListener = listener;
    }
    
    /**
     * Seconds and milliseconds are ignored, so two times within the same minute count as equal.
     */
    public static boolean isSameCalendar(GregorianCalendar lhs, GregorianCalendar rhs) {
        return lhs.get(Calendar.YEAR) == rhs.get(Calendar.YEAR) &&
                lhs.get(Calendar.MONTH) == rhs.get(Calendar.MONTH) &&
                lhs.get(Calendar.DAY_OF_MONTH) == rhs.get(Calendar.DAY_OF_MONTH) &&
                lhs.get(Calendar.HOUR_OF_DAY) == rhs.get(Calendar.HOUR_OF_DAY) &&
                lhs.get(Calendar.MINUTE) == rhs.get(Calendar.MINUTE);
    }
    
    /**
     * Only the date, hour and minute are copied; c keeps its own seconds, milliseconds and time
     * zone.
     */
    public static void setCalendarWithDate(GregorianCalendar c, GregorianCalendar date) {
        c.set(Calendar.YEAR, date.get(Calendar.YEAR));
        c.set(Calendar.MONTH, date.get(Calendar.MONTH));
        c.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, date.get(Calendar.MINUTE));
    }
}
