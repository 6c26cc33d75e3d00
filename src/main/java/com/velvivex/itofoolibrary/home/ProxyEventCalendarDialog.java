/*
 * Fetches per-day event counts for a window around the displayed month and marks each day with
 * events on the calendar view. queryMonthThing builds that window and sends it with the baby id,
 * optional community id, type and subtype. On a successful reply, run once the fragment is
 * resumed, it clears the view's marks and sets one mark per dated key with a positive count.
 */
package com.velvivex.itofoolibrary.home;

import android.util.Pair;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ProxyEventCalendarDialog extends ProxyCalendarShowDialog {

    public static final String TYPE_WEEKLY = "weekly";
    public static final String TYPE_DAILY = "daily";

    public static final String SUB_TYPE_ALL = "all";
    public static final String SUB_TYPE_TEACHER = "teacher";
    public static final String SUB_TYPE_GUARDIAN = "guardian";

    private final int mBabyId;
    private final int mCommunityId;
    private final String mType;
    private final String mSubType;

    public ProxyEventCalendarDialog(int babyId, BaseFragment fragment, int cid, String type, String subType) {
        super(fragment);

        mBabyId = babyId;
        mCommunityId = cid;
        mType = type;
        mSubType = subType;
    }

    @Override
    protected void queryMonthThing(final CalendarView calendarView, int year, int month) {
        // The incoming month is one-based, so one is subtracted for GregorianCalendar. The window
        // starts seven days before the first of the month so neighbouring days in the grid are
        // covered too.
        final GregorianCalendar startCalendar = new GregorianCalendar(year, month - 1, 1);
        startCalendar.add(GregorianCalendar.DAY_OF_MONTH, -7);

        final GregorianCalendar endCalendar = new GregorianCalendar(year, month - 1, 1);
        // The end is the first day of the next month plus seven days, so a 30-day month gives a 7
        // + 30 + 7 = 44 day window.
        endCalendar.add(GregorianCalendar.MONTH, 1);
        endCalendar.add(GregorianCalendar.DAY_OF_MONTH, 7);

        String url = Network.getInstance().getDomainSSLService() + "/v1" + "/baby/{babyid}/stat/event/calendar/".replace("{babyid}", String.valueOf(mBabyId));

        ArrayList<Pair<String, Object>> param = new ArrayList<>();
        // Both bounds are sent in whole seconds. One second is taken off the end so the last
        // second belongs to the window and the next day's midnight does not.
        param.add(new Pair<String, Object>("start", startCalendar.getTimeInMillis() / 1000));
        param.add(new Pair<String, Object>("end", endCalendar.getTimeInMillis() / 1000 - 1));
        // The community filter is sent only for a positive id; zero or a negative id leaves it
        // out.
        if (mCommunityId > 0) {
            param.add(new Pair<String, Object>("cid", String.valueOf(mCommunityId)));
        }
        param.add(new Pair<String, Object>("type", mType));
        param.add(new Pair<String, Object>("subtype", mSubType));

        Network.getInstance().jsonMethodGet(url, param, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestTime, final String o, final int error) {
                // The UI work is deferred until the fragment is resumed, so the view is not
                // touched while the fragment is paused.
                mFragment.runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (error == 0) {
                            // Old marks are cleared on every successful reply, so a month with no
                            // events ends up with no marks at all.
                            calendarView.clearSchemeDate();

                            JSONObject obj = Network.parseJSONObject(o);
                            JSONObject eventObj = Network.parseJSONObjectValue(obj, "events");
                            if (eventObj != null && eventObj.length() > 0) {
                                Map<String, Calendar> map = new HashMap<>();
                                Iterator<String> keyIterator = eventObj.keys();
                                while (keyIterator.hasNext()) {
                                    String key = keyIterator.next();
                                    // Keys are expected to be dates written as year-month-day.
                                    // Counts of zero or less are skipped, and keys that do not
                                    // split into three parts are ignored; a non-numeric part makes
                                    // Integer.parseInt throw.
                                    int count = Network.parseIntValue(eventObj, key, 0);
                                    if (count > 0) {
                                        String[] array = key.split("-");
                                        if (array.length == 3) {
                                            int year = Integer.parseInt(array[0]);
                                            int month = Integer.parseInt(array[1]);
                                            int day = Integer.parseInt(array[2]);

                                            Calendar calendar = new Calendar();
                                            calendar.setYear(year);
                                            calendar.setMonth(month);
                                            calendar.setDay(day);
                                            // The map is keyed by the Calendar's string form, so
                                            // two keys for the same day collapse into one mark.
                                            map.put(calendar.toString(), calendar);
                                        }
                                    }
                                }
                                // Marks are set only when the events object has entries; an empty
                                // or missing object leaves the view cleared.
                                calendarView.setSchemeDate(map);
                            }
                        }
                    }
                });
            }
        });
    }
}
