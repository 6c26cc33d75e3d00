package com.velvivex.itofoolibrary.home;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class ProxyDailyCalendarDialog extends ProxyCalendarShowDialog {

    protected final int mCommunityId;
    protected final int mDepartmentId;

    public ProxyDailyCalendarDialog(BaseFragment fragment, int communityId, int departmentId) {
        super(fragment);
        mCommunityId = communityId;
        mDepartmentId = departmentId;
    }

    @Override
    protected void queryMonthThing(final CalendarView calendarView, int year, int month) {
        GregorianCalendar start = new GregorianCalendar(year, month - 1, 1);
        GregorianCalendar end = new GregorianCalendar(year, month, 1);
        end.setTimeInMillis(end.getTimeInMillis() - 1);
        DailyList.KindergartenDailyList.queryCalendar(mCommunityId, "" + mDepartmentId, start, end, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long tag, final String json, final int error) {
                mFragment.runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (error == 0) {
                            calendarView.clearSchemeDate();
                            DailyList.KindergartenDailyList dailyList = new DailyList.KindergartenDailyList();
                            dailyList.updateList(json);
                            final ArrayList<GregorianCalendar> calendars = dailyList.getDailyCalendars();
                            if (calendars != null && calendars.size() > 0) {
                                Map<String, Calendar> __mSchemeDates = new HashMap<>();
                                for (GregorianCalendar gcItem : calendars) {
                                    Calendar dateScheme = new Calendar();
                                    dateScheme.setYear(gcItem.get(GregorianCalendar.YEAR));
                                    dateScheme.setMonth(gcItem.get(GregorianCalendar.MONTH) + 1);
                                    dateScheme.setDay(gcItem.get(GregorianCalendar.DAY_OF_MONTH));

                                    __mSchemeDates.put(dateScheme.toString(), dateScheme);
                                }
                                calendarView.setSchemeDate(__mSchemeDates);
                            }
                        }
                    }
                });
            }
        });
    }
}
