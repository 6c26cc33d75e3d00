/*
 * Shows one day of a baby's daily entries in a child DailyDetailFragment, with previous and next
 * day buttons and a calendar dialog for jumping to another date. The shown day lives in mCalendar.
 * Each way of changing it updates mCalendar and the tv_center label, then calls
 * queryBabyDailyThing on the child fragment to reload. The dialog marks days that have entries:
 * queryMonthThing asks mDailyList for a window around the displayed month and turns the returned
 * days into scheme dates. mDailyList exists only between onViewCreated and onDestroyView.
 */
package com.velvivex.itofoolibrary.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.CalendarUtility;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class EventDayDailyFragment extends ZFragment {
    private final static String BABYEVENTLIST_ARG_KEY = "babyid";
    private static final String ARG_KEY_CALENDAR = "mCalendar";
    private static final String ARG_KEY_DATA = "data";

    /**
     * The JSON data is stored in the arguments as a string from Network.encodeJSONArray, and
     * onCreate turns it back into an array with Network.parseJSONArray.
     */
    public static EventDayDailyFragment newInstance(int babyId, GregorianCalendar calendar, JSONArray data) {

        Bundle args = new Bundle();
        args.putInt(BABYEVENTLIST_ARG_KEY, babyId);
        args.putSerializable(ARG_KEY_CALENDAR, calendar);
        args.putString(ARG_KEY_DATA, Network.encodeJSONArray(data));
        EventDayDailyFragment fragment = new EventDayDailyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    int babyid;
    GregorianCalendar mCalendar;
    JSONArray mOriginalData;
    TextView tv_last, tv_center, tv_next;
    private DailyList.BabyDailyList mDailyList;
    DailyDetailFragment fragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no baby id was stored, this falls back to 0.
        babyid = getArguments().getInt(BABYEVENTLIST_ARG_KEY, 0);
        mCalendar = (GregorianCalendar) getArguments().getSerializable(ARG_KEY_CALENDAR);
        mOriginalData = Network.parseJSONArray(getArguments().getString(ARG_KEY_DATA));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_event_daily, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.setBackButton();
        super.onViewCreated(view, savedInstanceState);
        super.setCustomTitle(R.string.daily_calendar_title);
        super.setImageButton(R.layout.btn_calendar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnCalendar();
            }
        });

        // The list is created fresh for each view and set to null in onDestroyView, so
        // queryMonthThing can only use it while the view exists.
        mDailyList = new DailyList.BabyDailyList();
        // The child fragment gets the starting date and the data passed in at creation, and it is
        // placed in content_layout.
        fragment = DailyDetailFragment.newInstance(babyid, mCalendar, mOriginalData);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_layout, fragment);
        ft.commit();

        tv_last = (TextView) view.findViewById(R.id.tv_last);
        tv_center = (TextView) view.findViewById(R.id.tv_center);
        tv_next = (TextView) view.findViewById(R.id.tv_next);
        // GregorianCalendar months count from 0, so 1 is added before formatting; for example,
        // March has MONTH 2 and is shown as month 3.
        tv_center.setText(CalendarUtility.getYearMonthDay(getActivity(),
                mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH) + 1, mCalendar.get(GregorianCalendar.DAY_OF_MONTH)));
        tv_last.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adding to DATE rolls over month and year boundaries, so going back one day from
                // 1 Jan 2020 gives 31 Dec 2019.
                mCalendar.add(GregorianCalendar.DATE, -1);
                tv_center.setText(CalendarUtility.getYearMonthDay(getActivity(),
                        mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH) + 1, mCalendar.get(GregorianCalendar.DAY_OF_MONTH)));
                // The label is updated before the child is asked to reload for the new day.
                fragment.queryBabyDailyThing();
            }
        });
        tv_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moves forward one day, with the same month and year rollover as the previous-day
                // button.
                mCalendar.add(GregorianCalendar.DATE, 1);
                tv_center.setText(CalendarUtility.getYearMonthDay(getActivity(),
                        mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH) + 1, mCalendar.get(GregorianCalendar.DAY_OF_MONTH)));
                fragment.queryBabyDailyThing();
            }
        });
    }

    private void onBtnCalendar() {
        final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_show_calendar);
        dlg.setOnGetView(new ZDialogFragment.CustomViewDialog.OnGetView() {
            @Override
            public void onGetView(View view) {
                final CalendarView calendarView = (CalendarView) view.findViewById(R.id.calendarView);
                final TextView tv_calendar = (TextView) view.findViewById(R.id.tv_calendar);
                ImageView previewView = (ImageView) view.findViewById(R.id.img_preview);
                ImageView nextView = (ImageView) view.findViewById(R.id.img_next);
                previewView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        calendarView.scrollToPre();
                    }
                });
                nextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        calendarView.scrollToNext();
                    }
                });
                calendarView.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(Calendar calendar, boolean isClick) {
                        // The dialog header follows the month of the selected date, whether or not
                        // the user tapped it.
                        tv_calendar.setText(CalendarUtility.getYearMonth(getActivity(), calendar.getYear(), calendar.getMonth()));
                        // A date selection that does not come from a user tap only updates the
                        // header; a tap changes the shown day and closes the dialog.
                        if (isClick) {
                            tv_center.setText(CalendarUtility.getYearMonthDay(getActivity(), calendar.getYear(), calendar.getMonth(), calendar.getDay()));
                            // The calendar library counts months from 1 (see the +1 used
                            // elsewhere), so 1 is subtracted for GregorianCalendar. set(y, m, d)
                            // leaves the time-of-day fields unchanged.
                            mCalendar.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
                            fragment.queryBabyDailyThing();
                            dlg.dismiss();
                        }
                    }
                });

                calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
                    @Override
                    public void onMonthChange(int year, int month) {
                        tv_calendar.setText(CalendarUtility.getYearMonth(getActivity(), year, month));
                        // Each month the user scrolls to gets its own query, so the marks follow
                        // the visible month.
                        queryMonthThing(calendarView, year, month);
                    }
                });
                // The first query, when the dialog opens, is for the month of the currently shown
                // day, converted to a month that counts from 1.
                queryMonthThing(calendarView, mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH) + 1);
            }
        });
        dlg.show(getFragmentManager(), "dialog_calendar");
    }

    /**
     * Builds a library Calendar from a year, a month counting from 1, and a day. Its toString() is
     * used as the map key in queryMonthThing.
     */
    private Calendar getSchemeCalendar(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar;
    }

    public void queryMonthThing(final CalendarView calendarView, int year, int month) {
        // The window runs from 7 days before the first of the month to 7 days after the first of
        // the next month. For year 2024 and month 3, the start is 1 Mar minus 7 days, which is 23
        // Feb, and the end is 1 Apr plus 7 days, which is 8 Apr.
        GregorianCalendar startCalendar = new GregorianCalendar(year, month - 1, 1);
        startCalendar.add(GregorianCalendar.DAY_OF_MONTH, -7);
        GregorianCalendar endCalendar = new GregorianCalendar(year, month - 1, 1);
        endCalendar.add(GregorianCalendar.MONTH, 1);
        endCalendar.add(GregorianCalendar.DAY_OF_MONTH, 7);
        mDailyList.queryCalendar(babyid, startCalendar, endCalendar, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(final long localRequestId, final String data, final int error) {
                // The response is not handled in the network callback itself; it is passed through
                // runOnResume.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // If the request fails, the existing marks and list contents are kept as
                        // they are.
                        if (error != 0) {
                            return;
                        }
                        // Old marks are cleared first, so a month with no entries ends up with no
                        // marks instead of keeping the previous month's.
                        calendarView.clearSchemeDate();
                        mOriginalData = new JSONArray();
                        // The list is reset before the new response is loaded, so days from
                        // earlier queries do not build up.
                        mDailyList.reset();
                        mDailyList.updateList(data);
                        ArrayList<GregorianCalendar> calendars = mDailyList.getDailyCalendars();
                        if (calendars != null && calendars.size() > 0) {
                            Map<String, Calendar> map = new HashMap<>();
                            for (GregorianCalendar calendar : calendars) {
                                Calendar schemeCalendar = getSchemeCalendar(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH) + 1, calendar.get(GregorianCalendar.DAY_OF_MONTH));
                                // Days are keyed by the scheme calendar's string form, so a day
                                // that appears more than once becomes a single mark.
                                map.put(schemeCalendar.toString(), schemeCalendar);
                            }
                            calendarView.setSchemeDate(map);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The list is released along with the view. onViewCreated creates a new one.
        mDailyList = null;
        super.onDestroyView();
    }
}
