package com.velvivex.itofoolibrary.home;

import android.util.Pair;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ProxyBabyUnReadCalendarDialog extends ProxyCalendarShowDialog {

    private final int mBabyId;

    public ProxyBabyUnReadCalendarDialog(int babyId, BaseFragment fragment) {
        super(fragment);
        mBabyId = babyId;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_show_calendar_star;
    }

    @Override
    protected void queryMonthThing(final CalendarView calendarView, final int year, final int month) {
        final GregorianCalendar start = new GregorianCalendar(year, month - 1, 1);
        start.add(GregorianCalendar.DAY_OF_MONTH, -7);
        final GregorianCalendar end = new GregorianCalendar(year, month - 1, 1);
        end.add(GregorianCalendar.MONTH, 1);
        end.add(GregorianCalendar.DAY_OF_MONTH, 7);

        final String url = Network.getInstance().getDomainSSLService() + "/v1" +
                "/baby/{babyid}/stat/event/calendar/".replace("{babyid}", String.valueOf(mBabyId));
        ArrayList<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<String, Object>("start", (start.getTimeInMillis() / 1000)));
        params.add(new Pair<String, Object>("end", (end.getTimeInMillis() / 1000 - 1)));
        params.add(new Pair<String, Object>("type", "unread"));
        Network.getInstance().jsonMethodGet(url, params, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long tag, final String json, final int error) {
                mFragment.runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (error == 0) {
                            calendarView.clearSchemeDate();
                            JSONObject events = Network.parseJSONObjectValue(Network.parseJSONObject(json), "events");
                            if (events != null && events.length() > 0) {
                                Map<String, Calendar> dates = new HashMap<>();

                                Iterator<String> keys = events.keys();
                                while (keys.hasNext()) {
                                    String dateStr = keys.next();
                                    int dateCount = Network.parseIntValue(events, dateStr, 0);
                                    if (dateCount <= 0) {
                                        continue;
                                    }
                                    String[] ymd = dateStr.split("-");
                                    if (ymd.length != 3) {
                                        continue;
                                    }
                                    int year = Integer.parseInt(ymd[0]);
                                    int month = Integer.parseInt(ymd[1]);
                                    int day = Integer.parseInt(ymd[2]);
                                    Calendar date = new Calendar();
                                    date.setYear(year);
                                    date.setMonth(month);
                                    date.setDay(day);
                                    dates.put(date.toString(), date);
                                }

                                calendarView.setSchemeDate(dates);
                            }
                        }
                    }
                });
            }
        });
    }
}
