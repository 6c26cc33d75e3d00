/*
 * Keeps one calendar month in mCalendar, lets the user step it back and forth with two tab views,
 * and shows it in the centre label. The month survives recreation through the saved-state Bundle.
 * Subclasses fill fl_content_layout and can read the month's first and last day. The views are
 * looked up in onViewCreated, so the move and show methods need the view to exist.
 */
package com.velvivex.itofoolibrary.common;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.util.CalendarUtility;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ZMonthlyTabsFragment extends ZFragment {
    /**
     * Bundle key under which mCalendar is saved and restored.
     */
    protected final static String ARG_KEY_CALENDAR = "arg_key_calendar";

    TextView tv_last;
    TextView tv_center;
    TextView tv_next;
    protected FrameLayout fl_content_layout;
    protected GregorianCalendar mCalendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start uses today's date with the time of day cleared to midnight.
        if ( savedInstanceState == null ) {
            GregorianCalendar calendar = new GregorianCalendar();
            mCalendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        else {
            // Android 13 and later use the typed getSerializable; older versions check the type by
            // hand, and a missing or wrongly typed value leaves mCalendar null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                mCalendar = savedInstanceState.getSerializable(ARG_KEY_CALENDAR, GregorianCalendar.class);
            else {
                Object obj = savedInstanceState.getSerializable(ARG_KEY_CALENDAR);
                if ( obj instanceof GregorianCalendar )
                    mCalendar = (GregorianCalendar)obj;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_monthly_tabs, null);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tv_last = view.findViewById(R.id.tv_last);
        tv_center = view.findViewById(R.id.tv_center);
        tv_next = view.findViewById(R.id.tv_next);
        fl_content_layout = view.findViewById(R.id.content_layout);

        tv_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                movePrevMonth();
            }
        });
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveNextMonth();
            }
        });
    }

    public void movePrevMonth() {
        // Calendar.add rolls over the year and clamps the day, so 31 March minus one month gives
        // the last day of February.
        mCalendar.add(Calendar.MONTH, -1);
        showCenterMonth();
    }

    public void moveNextMonth() {
        mCalendar.add(Calendar.MONTH, +1);
        showCenterMonth();
    }

    public void showCenterMonth() {
        // Calendar months count from 0, so 1 is added to pass a 1-based month.
        tv_center.setText(CalendarUtility.getYearMonth(requireContext(), mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the same month after recreation.
        outState.putSerializable(ARG_KEY_CALENDAR, mCalendar);
    }

    /**
     * Returns a new calendar at midnight on day 1 of the shown month, leaving mCalendar unchanged.
     */
    protected GregorianCalendar getCalendarMonthStart() {
        return new GregorianCalendar(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), 1);
    }
    /**
     * Adds a month to the first day and then steps back one day, so months of 28 to 31 days all
     * work; April 1 becomes May 1 and then April 30.
     */
    protected GregorianCalendar getCalendarMonthEnd() {
        GregorianCalendar calendar = getCalendarMonthStart();
        calendar.add(Calendar.MONTH, +1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar;
    }
}
