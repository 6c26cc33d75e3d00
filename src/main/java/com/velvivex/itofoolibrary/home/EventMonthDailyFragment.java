package com.velvivex.itofoolibrary.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.CalendarUtility;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class EventMonthDailyFragment extends ZFragment {
    protected final static String ARG_KEY_COMMUNITYID = "communityId";
    protected final static String ARG_KEY_DATA = "data";

    TextView tv_center;
    TextView tv_calendar;
    TextView tv_last;
    TextView tv_next;
    CalendarView calendarView;

    DailyDetailFragment fragment;

    protected int communityId;
    protected DailyList.KindergartenDailyList mDailyList;
    protected GregorianCalendar mCalendar;
    JSONArray mOriginalData;

    private Map<String, Calendar> mSchemeDates = new HashMap<>();

    public static EventMonthDailyFragment newInstance(int communityId, JSONArray data) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_COMMUNITYID, communityId);
        args.putString(ARG_KEY_DATA, Network.encodeJSONArray(data));

        EventMonthDailyFragment fragment = new EventMonthDailyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        communityId = getArguments().getInt(ARG_KEY_COMMUNITYID, 0);
        GregorianCalendar now = new GregorianCalendar();
        mCalendar = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH), now.get(GregorianCalendar.DAY_OF_MONTH));
        mOriginalData = Network.parseJSONArray(getArguments().getString(ARG_KEY_DATA));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_event_month_daily, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setBackButton();
        super.onViewCreated(view, savedInstanceState);

        setCustomTitle(R.string.daily_calendar_month_title);

        mDailyList = new DailyList.KindergartenDailyList();

        if (fragment == null) {
            fragment = DailyDetailFragment.newInstance(communityId, "0", mCalendar, mOriginalData);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.content_layout, fragment);
            transaction.commit();
        }

        calendarView = view.findViewById(R.id.calendarView);
        calendarView.post(new Runnable() {
            @Override
            public void run() {
                calendarView.scrollToCalendar(mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH) + 1, mCalendar.get(GregorianCalendar.DAY_OF_MONTH));
            }
        });

        tv_last = view.findViewById(R.id.tv_last);
        tv_center = view.findViewById(R.id.tv_center);
        tv_next = view.findViewById(R.id.tv_next);
        tv_calendar = view.findViewById(R.id.tv_calendar);
        tv_calendar.setText(CalendarUtility.getYearMonthDay(getActivity(), mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH) + 1, mCalendar.get(GregorianCalendar.DAY_OF_MONTH)));
        tv_center.setText(CalendarUtility.getYearMonth(getActivity(), mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH) + 1));

        tv_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar last = new GregorianCalendar(mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH), mCalendar.get(GregorianCalendar.DAY_OF_MONTH));
                last.add(GregorianCalendar.MONTH, -1);
                tv_center.setText(CalendarUtility.getYearMonth(getActivity(), last.get(GregorianCalendar.YEAR), last.get(GregorianCalendar.MONTH) + 1));
                calendarView.scrollToPre();
                hideDataView();
            }
        });
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar last = new GregorianCalendar(mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH), mCalendar.get(GregorianCalendar.DAY_OF_MONTH));
                last.add(GregorianCalendar.MONTH, +1);
                tv_center.setText(CalendarUtility.getYearMonth(getActivity(), last.get(GregorianCalendar.YEAR), last.get(GregorianCalendar.MONTH) + 1));
                calendarView.scrollToNext();
                hideDataView();
            }
        });

        calendarView.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Calendar calendar, boolean isClick) {
                showDataView();
                if (isClick) {
                    mCalendar.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
                    tv_calendar.setText(CalendarUtility.getYearMonthDay(getActivity(), mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH) + 1, mCalendar.get(GregorianCalendar.DAY_OF_MONTH)));
                    fragment.queryKindergartenDailyThing(calendar.getYear(), calendar.getMonth(), calendar.getDay());
                }
            }
        });

        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                tv_center.setText(CalendarUtility.getYearMonth(getActivity(), year, month));
                queryMonthThing(calendarView, year, month);
                if (mCalendar.get(GregorianCalendar.YEAR) == year && mCalendar.get(GregorianCalendar.MONTH) + 1 == month) {
                    showDataView();
                } else {
                    hideDataView();
                }
            }
        });

        queryMonthThing(calendarView, mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH) + 1);
    }

    private Calendar getSchemeCalendar(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar;
    }

    public void queryMonthThing(final CalendarView calendarView, final int year, final int month) {
        GregorianCalendar start = new GregorianCalendar(year, month - 1, 1);
        GregorianCalendar end = new GregorianCalendar(year, month, 1);
        end.setTimeInMillis(end.getTimeInMillis() - 1);

        if (mDailyList == null) {
            return;
        }
        DailyList.KindergartenDailyList.queryCalendar(communityId, "0", start, end, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long tag, String json, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (error == 0) {
                            calendarView.clearSchemeDate();
                            mOriginalData = new JSONArray();
                            mDailyList.reset();
                            mDailyList.updateList(json);

                            final ArrayList<GregorianCalendar> calendars = mDailyList.getDailyCalendars();
                            if (calendars != null && calendars.size() > 0) {
                                mSchemeDates.clear();
                                for (GregorianCalendar item : calendars) {
                                    Calendar dateScheme = getSchemeCalendar(item.get(GregorianCalendar.YEAR), item.get(GregorianCalendar.MONTH) + 1, item.get(GregorianCalendar.DAY_OF_MONTH));

                                    mSchemeDates.put(dateScheme.toString(), dateScheme);
                                }
                                calendarView.setSchemeDate(mSchemeDates);
                            }
                        }
                    }
                });
            }
        });
    }

    public void addSchemeDate(int year, int month, int day) {
        if (calendarView != null) {
            Calendar scheme = getSchemeCalendar(year, month, day);
            if (!mSchemeDates.containsKey(scheme.toString())) {
                mSchemeDates.put(scheme.toString(), scheme);
                calendarView.setSchemeDate(mSchemeDates);
            }
        }
    }

    public void removeSchemeDate(int year, int month, int day) {
        if (calendarView != null) {
            Calendar scheme = getSchemeCalendar(year, month, day);
            mSchemeDates.remove(scheme.toString());
            calendarView.removeSchemeDate(scheme);
        }
    }

    private void showDataView() {
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                if (fragment != null && fragment.isAdded()) {
                    if (fragment.isHidden()) {
                        tv_calendar.setVisibility(View.VISIBLE);
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.show(fragment);
                        transaction.commit();
                    }
                }
            }
        });
    }

    private void hideDataView() {
        if (fragment != null && fragment.isAdded()) {
            if (!fragment.isHidden()) {
                tv_calendar.setVisibility(View.INVISIBLE);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.hide(fragment);
                transaction.commit();
            }
        }
    }

    @Override
    public void onDestroyView() {
        mDailyList = null;
        super.onDestroyView();
    }
}
