/*
 * Builds an hour wheel and a minute wheel in code; init runs from each of the three constructors
 * and adds the hour wheel first, so it sits on the left. One listener is shared by both wheels and
 * reports the current hour and minute together to the single OnValueChangeListener whenever either
 * wheel moves. setTime moves the wheels without reporting, and setEnabled reaches both wheels.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Hour (0 to 23) and minute (0 to 59) wheels side by side, always in 24-hour form whatever the
 * system setting. Starts at the current time.
 */
public class Time24Picker extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(Time24Picker picker, int hourOfDay, int minute);
    }

    NumberPicker mHourPicker;
    NumberPicker mMinutePicker;
    OnValueChangeListener mOnValueChangeListener;

    public Time24Picker(Context context) {
        super(context);
        init();
    }

    public Time24Picker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Time24Picker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        GregorianCalendar now = new GregorianCalendar();
        // With min 0 and max 23, NumberPicker itself keeps the value in the 24-hour range.
        mHourPicker = createPicker(23, now.get(Calendar.HOUR_OF_DAY));
        mMinutePicker = createPicker(59, now.get(Calendar.MINUTE));

        NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mOnValueChangeListener != null) {
                    // Reads both wheels instead of using newVal, so a minute change still reports
                    // the current hour, for example 14 and 30.
                    mOnValueChangeListener.onValueChange(Time24Picker.this, mHourPicker.getValue(), mMinutePicker.getValue());
                }
            }
        };
        mHourPicker.setOnValueChangedListener(listener);
        mMinutePicker.setOnValueChangedListener(listener);
    }

    private NumberPicker createPicker(int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        // Two digits, so 9:05 reads "09" "05".
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads to two digits, e.g. 7 becomes "07".
                return String.format("%02d", value);
            }
        });
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return picker;
    }

    /**
     * Shows the time without calling the listener.
     */
    public void setTime(int hourOfDay, int minute) {
        mHourPicker.setValue(hourOfDay);
        mMinutePicker.setValue(minute);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling a LinearLayout does not disable its children, so each wheel is set as well.
        super.setEnabled(enabled);
        mHourPicker.setEnabled(enabled);
        mMinutePicker.setEnabled(enabled);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }
}
