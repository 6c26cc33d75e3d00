/*
 * Screen for choosing a date and time. It reads the starting calendar from its arguments, or uses
 * the current time, and shows it in a NumberTimePicker under full-date and short-time headings. On
 * Done it passes the chosen calendar to the target fragment if that fragment implements
 * IDateTimePickerHandler, then pops itself. newInstance builds it with the arguments and target
 * already set.
 */
package com.velvivex.itofoolibrary.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.event.NumberTimePicker;

import java.text.DateFormat;
import java.util.GregorianCalendar;

public class DateTimePickerFragment extends ZFragment {

    /**
     * Implemented by the target fragment to receive the chosen calendar when Done is tapped.
     */
    public interface IDateTimePickerHandler {
        public void onDateTimeChanged(GregorianCalendar newDate);
    }

    private static final String ARG_KEY_DATE_TIME = "dateTime";

    TextView mTitleDate;
    TextView mTitleTime;

    NumberTimePicker mNumberTimePicker;

    /**
     * Current choice: set in onCreate, replaced on every picker change, and handed back on Done.
     */
    GregorianCalendar mCurDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // If newInstance was given a null date this stays null, so the check below falls back
            // to the current time.
            mCurDate = (GregorianCalendar) arguments.getSerializable(ARG_KEY_DATE_TIME);
        }

        if (mCurDate == null) {
            mCurDate = new GregorianCalendar();
        }

    }

    public static DateTimePickerFragment newInstance(GregorianCalendar d, Fragment targetFragment) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_KEY_DATE_TIME, d);

        DateTimePickerFragment fragment = new DateTimePickerFragment();
        fragment.setArguments(args);
        // Request code 0 is not read here; onClickDone finds the receiver again through
        // getTargetFragment.
        fragment.setTargetFragment(targetFragment, 0);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_datetimepicker, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(getString(R.string.datetime_picker_title_datetime));

        super.setRightTextButton(R.string.done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDone();
            }
        });

        mTitleDate = (TextView) view.findViewById(R.id.titleDate);
        mTitleTime = (TextView) view.findViewById(R.id.titleTime);
        // Fills the headings before the picker is wired up, so they show the starting value at
        // once.
        updateDateTime();

        mNumberTimePicker = (NumberTimePicker)view.findViewById(R.id.dateTimeNumberTimePicker);
        mNumberTimePicker.setCalendar(mCurDate);
        mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberTimePicker picker, GregorianCalendar newCalendar) {
                // The field now refers to the calendar the picker passes, and the headings are
                // redrawn from it.
                mCurDate = newCalendar;
                updateDateTime();
            }
        });
    }

    private void updateDateTime() {
        // Both formats follow the default locale; FULL spells out the date in words, and SHORT
        // gives hours and minutes without seconds.
        mTitleDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mCurDate.getTime()));
        mTitleTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(mCurDate.getTime()));
    }

    private void onClickDone() {
        Fragment target = getTargetFragment();
        // The result reaches the target only if it implements the handler, but the fragment pops
        // either way.
        if (target != null && target instanceof IDateTimePickerHandler) {
            ((IDateTimePickerHandler) target).onDateTimeChanged(mCurDate);
        }
        popSelfFragment();
    }

}
