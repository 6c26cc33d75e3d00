/*
 * Builds a one-week summary for one baby: per-day averages for drinking water, milk, sleep,
 * diaper, bianbian and potty training, plus a temperature chart. show() opens an event list
 * covering the seven days from the given Monday and stores the baby, date, week and mode.
 * initEventArray() then fills one list per category from the days whose buttons are checked,
 * filtered by mode and community id. refreshUI() turns those lists into text and chart points, and
 * toggling any day button reruns both steps. The views must already exist when show() runs,
 * because initEventArray reads the day buttons once a query list is open.
 */
package com.velvivex.itofoolibrary.summaryui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.CheckButton;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class SummaryWeekContentFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    // UI
    TextView mChooseDateText;
    /**
     * Index 0 is Monday through 6 for Sunday, matching the day offsets built in initEventArray and
     * currentDayIndex in refreshUI.
     */
    CheckButton[] mCheckWeekDates;
    LinearLayout mWeekStatisticLayout;
    /**
     * Child fragments found by tag in onViewCreated; refreshUI gives each one formatted per-day
     * line through show().
     */
    WeekStatisticItemFragment mItemDrinkWater;
    WeekStatisticItemFragment mItemMilk;
    WeekStatisticItemFragment mItemSleep;
    WeekStatisticItemFragment mItemDiaper;
    WeekStatisticItemFragment mItemBianbian;
    WeekStatisticItemFragment mItemPottyTraining;
    WeekStatisticItemFragment mItemTemp;
    WeekTemperatureChart mTempChart;

    // Data
    private ArrayList<EventInformation> mArrayDrinkWater = new ArrayList<EventInformation>();
    private ArrayList<EventInformation> mArrayMilk = new ArrayList<EventInformation>();
    private ArrayList<EventInformation> mArraySleep = new ArrayList<EventInformation>();
    private ArrayList<EventInformation> mArrayDiaper = new ArrayList<EventInformation>();
    /**
     * Receives both DEFECATE and DEFECATEV2 events.
     */
    private ArrayList<EventInformation> mArrayBianbian = new ArrayList<EventInformation>();
    private ArrayList<EventInformation> mArrayPottyTraining = new ArrayList<EventInformation>();
    /**
     * Receives TEMPERATURE events and HEALTH events that contain "fever".
     */
    private ArrayList<EventInformation> mArrayTemp = new ArrayList<EventInformation>();
    /**
     * Owned by this fragment: released through destroyEventListWithQueryRange before a new one is
     * created in show() and again in onDestroy.
     */
    private EventList mEventList;

    /**
     * Zero until show() runs; initEventArray then leaves every list empty.
     */
    private int mBabyId;
    private GregorianCalendar mDate;
    private GregorianCalendar mMonday;
    /**
     * Meaning depends on the app flavor. Under guardian care, 0 keeps entries with _communityId 0,
     * 1 keeps nonzero ones, and 2 keeps all. Otherwise only 0 fills the lists, with community
     * entries.
     */
    private int mMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (mEventList != null) {
            BabyEvent.sInstance.destroyEventListWithQueryRange(mEventList);
            mEventList = null;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.summary_week_content, null);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mChooseDateText = (TextView) view.findViewById(R.id.chooseDateText);
        mCheckWeekDates = new CheckButton[7];
        mCheckWeekDates[0] = (CheckButton) view.findViewById(R.id.checkedTextViewWeekMonday);
        mCheckWeekDates[1] = (CheckButton) view.findViewById(R.id.checkedTextViewWeekTuesday);
        mCheckWeekDates[2] = (CheckButton) view.findViewById(R.id.checkedTextViewWeekWednesday);
        mCheckWeekDates[3] = (CheckButton) view.findViewById(R.id.checkedTextViewWeekThursday);
        mCheckWeekDates[4] = (CheckButton) view.findViewById(R.id.checkedTextViewWeekFriday);
        mCheckWeekDates[5] = (CheckButton) view.findViewById(R.id.checkedTextViewWeekSaturday);
        mCheckWeekDates[6] = (CheckButton) view.findViewById(R.id.checkedTextViewWeekSunday);

        mWeekStatisticLayout = (LinearLayout) view.findViewById(R.id.weekStatisticLayout);

        // The summary_week_content layout must supply child fragments under these tags, since
        // refreshUI calls show on every one of them.
        mItemDrinkWater = (WeekStatisticItemFragment) getChildFragmentManager().findFragmentByTag("drinkWater");
        mItemMilk = (WeekStatisticItemFragment) getChildFragmentManager().findFragmentByTag("milk");
        mItemSleep = (WeekStatisticItemFragment) getChildFragmentManager().findFragmentByTag("sleep");
        mItemDiaper = (WeekStatisticItemFragment) getChildFragmentManager().findFragmentByTag("diaper");
        mItemBianbian = (WeekStatisticItemFragment) getChildFragmentManager().findFragmentByTag("bianbian");
        mItemPottyTraining = (WeekStatisticItemFragment) getChildFragmentManager().findFragmentByTag("potty");
        mItemTemp = (WeekStatisticItemFragment) getChildFragmentManager().findFragmentByTag("temp");

        mTempChart = (WeekTemperatureChart) view.findViewById(R.id.weekTemperatureChart);

        // Every toggle goes through onCheckedChanged, which rebuilds the lists and the UI from the
        // already loaded week.
        for (int i = 0; i < mCheckWeekDates.length; ++i) {
            mCheckWeekDates[i].setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        // initEventArray, refreshUI and getCheckedDays all read mCheckWeekDates, so they must not
        // run between here and the next onViewCreated.
        mCheckWeekDates = null;
        mWeekStatisticLayout = null;

        super.onDestroyView();
    }

    /**
     * No new query is needed, because mEventList already spans the whole week; only the day filter
     * changes.
     */
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        initEventArray();

        refreshUI();
    }

    /**
     * The query range runs from monday up to monday plus 7 calendar days, for example Monday 00:00
     * to the next Monday 00:00 when monday is at midnight. The same monday object is stored in
     * mMonday, so it is cloned and not modified here.
     */
    public void show(int babyId, GregorianCalendar date, GregorianCalendar monday, int mode) {
        if (mEventList != null) {
            BabyEvent.sInstance.destroyEventListWithQueryRange(mEventList);
            mEventList = null;
        }

        GregorianCalendar stopTime = (GregorianCalendar) monday.clone();
        stopTime.add(Calendar.DATE, 7);
        mEventList = BabyEvent.sInstance.createEventListWithQueryRange(babyId, monday, stopTime);
        // These fields are set after the list is created, so initEventArray and refreshUI see the
        // new week together with its data.
        mBabyId = babyId;
        mDate = date;
        mMonday = monday;
        mMode = mode;

        initEventArray();
        refreshUI();
    }

    /**
     * Called by SummaryWeekFragment.onTabChanged; the empty body leaves the current lists and
     * views as they are.
     */
    public void reset() {
    }

    /**
     * Clears the seven lists, maps each event type to its list, then, for each type and each
     * checked day, fetches that day's events, filters them by mode and sorts each list by event
     * time.
     */
    private void initEventArray() {
        mArrayDrinkWater.clear();
        mArrayMilk.clear();
        mArraySleep.clear();
        mArrayDiaper.clear();
        mArrayBianbian.clear();
        mArrayPottyTraining.clear();
        mArrayTemp.clear();

        // Two types share a list in two cases, so those lists take events from both keys before
        // the last sort.
        HashMap<ItofooProtocol.BabyEvent, ArrayList<EventInformation>> eventArrays = new HashMap<ItofooProtocol.BabyEvent, ArrayList<EventInformation>>();
        eventArrays.put(ItofooProtocol.BabyEvent.DRINKWATER, mArrayDrinkWater);
        eventArrays.put(ItofooProtocol.BabyEvent.DRINKMILK, mArrayMilk);
        eventArrays.put(ItofooProtocol.BabyEvent.SLEEP, mArraySleep);
        eventArrays.put(ItofooProtocol.BabyEvent.DIAPER, mArrayDiaper);
        eventArrays.put(ItofooProtocol.BabyEvent.DEFECATE, mArrayBianbian);
        eventArrays.put(ItofooProtocol.BabyEvent.DEFECATEV2, mArrayBianbian);
        eventArrays.put(ItofooProtocol.BabyEvent.POTTYTRAINING, mArrayPottyTraining);
        eventArrays.put(ItofooProtocol.BabyEvent.TEMPERATURE, mArrayTemp);
        eventArrays.put(ItofooProtocol.BabyEvent.HEALTH, mArrayTemp);

        // Clearing happens before this check, so with no baby or week the summary shows zeros
        // instead of stale values.
        if (mBabyId == 0 || mMonday == null) {
            return;
        }

        // Day starts for Monday (index 0) through Sunday (index 6), used as day keys for
        // getEventsOfDay.
        GregorianCalendar[] timeRangeInfos = new GregorianCalendar[7];
        for (int i = 0; i < timeRangeInfos.length; ++i) {
            GregorianCalendar start = (GregorianCalendar) mMonday.clone();
            // Each day start is Monday plus i calendar days, so it stays at local midnight even
            // across a daylight-saving change.
            start.add(Calendar.DATE, i);
            timeRangeInfos[i] = start;
        }

        if (mEventList != null) {
            Set<ItofooProtocol.BabyEvent> keySet = eventArrays.keySet();
            for (ItofooProtocol.BabyEvent key : keySet) {
                ArrayList<EventInformation> events = eventArrays.get(key);
                for (int i = 0; i < timeRangeInfos.length; ++i) {
                    // Unchecked days add nothing; with no day checked, every list stays empty and
                    // refreshUI divides by nothing.
                    if (mCheckWeekDates[i].isChecked()) {
                        GregorianCalendar startTime = timeRangeInfos[i];

                        // key.getEvent() gives the numeric event type that the list is queried
                        // with.
                        ArrayList<EventInformation> array = mEventList.getEventsOfDay(startTime, key.getEvent());
                        if (array != null && !array.isEmpty()) {
                            // HEALTH entries are kept only when isHealthHasTemperature accepts
                            // them, so other health records never reach the temperature chart.
                            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                                switch (mMode) {
                                    case 0: // GUARDIAN
                                        for (EventInformation ei : array) {
                                            if (key == ItofooProtocol.BabyEvent.HEALTH && !isHealthHasTemperature(ei)) {
                                                continue;
                                            }
                                            // _communityId 0 marks an entry that did not come from
                                            // a community.
                                            if (ei._communityId == 0) {
                                                events.add(ei);
                                            }
                                        }
                                        break;
                                    case 1: // COMMUNITY
                                        for (EventInformation ei : array) {
                                            if (key == ItofooProtocol.BabyEvent.HEALTH && !isHealthHasTemperature(ei)) {
                                                continue;
                                            }
                                            if (ei._communityId != 0) {
                                                events.add(ei);
                                            }
                                        }
                                        break;
                                    case 2: // ALL
                                        for (EventInformation ei : array) {
                                            if (key == ItofooProtocol.BabyEvent.HEALTH && !isHealthHasTemperature(ei)) {
                                                continue;
                                            }
                                            events.add(ei);
                                        }
                                        break;
                                }
                            } else {
                                // Outside guardian care only mode 0 fills the lists, keeping
                                // entries with a nonzero _communityId; any other mode leaves them
                                // empty.
                                if (mMode == 0) { // COMMUNITY
                                    for (EventInformation ei : array) {
                                        if (key == ItofooProtocol.BabyEvent.HEALTH && !isHealthHasTemperature(ei)) {
                                            continue;
                                        }
                                        if (ei._communityId != 0) { // communityId is nonzero
                                            events.add(ei);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs once per key, so a shared list is sorted again after its second type is
                // added and ends fully ordered.
                Collections.sort(events, EventList.sEventTimeComp);
            }
        }
    }

    /**
     * Returns before the first show(). Every average divides by the number of checked days, not by
     * seven.
     */
    private void refreshUI() {
        if (mMonday == null || mDate == null) {
            return;
        }
        {
            // Header text runs from Monday to Sunday of the shown week.
            GregorianCalendar sunday = (GregorianCalendar) mMonday.clone();
            // Sunday is 6 calendar days after Monday, so a daylight-saving change in the week does
            // not move it onto Saturday.
            sunday.add(Calendar.DATE, 6);
            mChooseDateText.setText(String.format(getString(R.string.event_summary_week_choose_date),
                    Utility.getStanderDateFormatString(mMonday), Utility.getStanderDateFormatString(sunday)));
        }

        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7; MONDAY (2) maps to 0 and SATURDAY (7)
        // maps to 5, while SUNDAY is special-cased to 6.
        int weekDay = mDate.get(mDate.DAY_OF_WEEK);
        int currentDayIndex;
        if (weekDay == mDate.SUNDAY) {
            currentDayIndex = 6;
        } else {
            currentDayIndex = weekDay - 2;
        }

        for (int i = 0; i < mCheckWeekDates.length; ++i) {
            CheckButton cb = mCheckWeekDates[i];
            Typeface tf = cb.getTypeface();
            if (i == currentDayIndex) {
                // Adds bold to the button's existing style for the selected date's weekday; every
                // other button is reset to a plain default typeface.
                cb.setTypeface(tf, (tf != null ? tf.getStyle() : Typeface.NORMAL) | Typeface.BOLD);
            } else {
                cb.setTypeface(null, Typeface.NORMAL);
            }
        }

        // Shared divisor for all per-day figures below, from 0 to 7.
        int dayCount = getCheckedDays();

        // Drink water
        {
            // Index 0 is ml, 1 is pot and 2 is cup. A missing "unit" counts as drink_ml, and
            // unknown units are skipped.
            boolean hasUnits[] = new boolean[3]; // ml, 壺, 杯
            double sum[] = new double[3];
            for (EventInformation ei : mArrayDrinkWater) {
                if (ei._event == null) {
                    continue;
                }
                String unit = Network.parseStringValue(ei._event, "unit", "drink_ml");
                if (unit.equalsIgnoreCase("drink_ml")) {
                    hasUnits[0] = true;
                    sum[0] += Network.parseIntValue(ei._event, "vol", 0);
                } else if (unit.equalsIgnoreCase("drink_pot")) {
                    hasUnits[1] = true;
                    sum[1] += Network.parseDoubleValue(ei._event, "quantity", 0);
                } else if (unit.equalsIgnoreCase("drink_cup")) {
                    hasUnits[2] = true;
                    sum[2] += Network.parseDoubleValue(ei._event, "quantity", 0);
                }
            }

            // Any ml entry selects ml. Pot or cup is chosen only when it is the sole non-ml unit,
            // so pot and cup together, or no entries, show the ml line. Example: 500 ml, 1 pot and
            // 2 cups over 2 checked days gives index 0 and 500 / 2 = 250 ml per day, and the pot
            // and cup amounts are not shown.
            int finalIndex = 0;
            if (hasUnits[0]) {
                finalIndex = 0;
            } else if (hasUnits[1] && !hasUnits[2]) {
                finalIndex = 1;
            } else if (!hasUnits[1] && hasUnits[2]) {
                finalIndex = 2;
            }

            double drinkPerDay;
            if (dayCount != 0) {
                drinkPerDay = sum[finalIndex] / dayCount;
            } else {
                drinkPerDay = 0;
            }

            int[] strIndex = {R.string.event_summary_week_unit_ml_per_day,
                    R.string.event_summary_week_unit_pot_per_day, R.string.event_summary_week_unit_cup_per_day};
            mItemDrinkWater.show(String.format(getString(strIndex[finalIndex]), drinkPerDay));
        }

        // Drink milk
        {
            int sum = 0;
            for (EventInformation ei : mArrayMilk) {
                if (ei._event == null) {
                    continue;
                }
                // "vol" is summed as an int, and entries without it add 0.
                sum += Network.parseIntValue(ei._event, "vol", 0);
            }
            double milkPerDay;
            if (dayCount != 0) {
                milkPerDay = ((double) sum) / dayCount;
            } else {
                milkPerDay = 0;
            }
            mItemMilk.show(String.format(getString(R.string.event_summary_week_unit_ml_per_day), milkPerDay));
        }

        // Sleep
        {
            // Holds milliseconds despite its name; it is turned into seconds only when the average
            // is taken.
            long sec = 0;
            for (EventInformation ei : mArraySleep) {
                if (ei._event == null) {
                    continue;
                }
                GregorianCalendar start = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(ei._event, "time1"));
                GregorianCalendar ended = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(ei._event, "time2"));
                if (start == null || ended == null) {
                    continue;
                }

                // Only intervals whose start is before their end count. Seconds and milliseconds
                // are zeroed, so 21:10:45 to 23:40:10 counts as 21:10 to 23:40, which is 150
                // minutes.
                if (start.before(ended)) {
                    start.set(Calendar.SECOND, 0);
                    start.set(Calendar.MILLISECOND, 0);

                    ended.set(Calendar.SECOND, 0);
                    ended.set(Calendar.MILLISECOND, 0);

                    long a = ended.getTimeInMillis() - start.getTimeInMillis();
                    sec += a;
                }
            }

            double secondsPerDay;
            if (dayCount != 0) {
                // Whole seconds are taken before averaging. Example: 9,000,000 ms over 2 days
                // gives 9000 s / 2 = 4500 s per day, shown as 1 h 15 min.
                secondsPerDay = ((double) (sec / 1000)) / dayCount;
            } else {
                secondsPerDay = 0;
            }
            mItemSleep.show(getTimeString(secondsPerDay));
        }

        // Diaper
        {
            // The format gets the per-day rate to one decimal and the raw total, so 5 events over
            // 2 days give "2.5" and 5.
            int count = mArrayDiaper.size();

            double countPerDay;
            if (dayCount != 0) {
                countPerDay = ((double) count) / dayCount;
            } else {
                countPerDay = 0;
            }
            mItemDiaper.show(String.format(getString(R.string.event_summary_week_unit_times_per_day),
                    String.format("%.1f", countPerDay), count));
        }

        // Bianbian
        {
            int count = mArrayBianbian.size();

            double countPerDay;
            if (dayCount != 0) {
                countPerDay = ((double) count) / dayCount;
            } else {
                countPerDay = 0;
            }
            mItemBianbian.show(String.format(getString(R.string.event_summary_week_unit_times_per_day),
                    String.format("%.1f", countPerDay), count));
        }

        // Potty training
        {
            int count = mArrayPottyTraining.size();

            double countPerDay;
            if (dayCount != 0) {
                countPerDay = ((double) count) / dayCount;
            } else {
                countPerDay = 0;
            }
            mItemPottyTraining.show(String.format(getString(R.string.event_summary_week_unit_times_per_day),
                    String.format("%.1f", countPerDay), count));
        }

        // Temperature
        {
            // Each point's x value is seconds since mMonday; a missing temperature value becomes
            // 0.
            ArrayList<WeekTemperatureGraph.TemperatureData> temperatureDataList = new ArrayList<WeekTemperatureGraph.TemperatureData>();
            for (EventInformation ei : mArrayTemp) {
                if (ei._event == null) {
                    continue;
                }
                if (ei._type == ItofooProtocol.BabyEvent.TEMPERATURE.getEvent()) {
                    WeekTemperatureGraph.TemperatureData data = new WeekTemperatureGraph.TemperatureData();
                    data.temp = Network.parseDoubleValue(ei._event, "temp", 0);
                    // Example: an event at Tuesday 06:00 with mMonday at Monday 00:00 gives 30 ×
                    // 3600 = 108000 s.
                    data.seconds = (ei._time.getTimeInMillis() - mMonday.getTimeInMillis()) / 1000;
                    temperatureDataList.add(data);
                } else if (ei._type == ItofooProtocol.BabyEvent.HEALTH.getEvent()) {
                    // HEALTH events carry the reading inside a nested "fever" object, and those
                    // without one add no point.
                    JSONObject fever = Network.parseJSONObjectValue(ei._event, "fever");
                    if (fever != null) {
                        WeekTemperatureGraph.TemperatureData data = new WeekTemperatureGraph.TemperatureData();
                        data.temp = Network.parseDoubleValue(fever, "temp", 0);
                        data.seconds = (ei._time.getTimeInMillis() - mMonday.getTimeInMillis()) / 1000;
                        temperatureDataList.add(data);
                    }
                }
            }

            // The points arrive in time order, because initEventArray sorted mArrayTemp.
            mTempChart.setTemperaturePoints(temperatureDataList);
        }
    }

    /**
     * Counts the checked day buttons, from 0 to 7; refreshUI uses the result as its divisor.
     */
    private int getCheckedDays() {
        int count = 0;

        for (int i = 0; i < mCheckWeekDates.length; ++i) {
            if (mCheckWeekDates[i].isChecked()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Truncates rather than rounds. For 4500.9, hour is 1 and min is (4500 − 3600) / 60 = 15, and
     * the leftover seconds are dropped.
     */
    private String getTimeString(double secondsPerDay) {
        int hour = (int) (secondsPerDay / 3600);
        int min = ((int) secondsPerDay - hour * 3600) / 60;
        return String.format(getString(R.string.event_summary_week_unit_hour_minute_per_day), hour, min);
    }

    /**
     * Only whether the "fever" key exists is checked, not what its value holds.
     */
    private static boolean isHealthHasTemperature(EventInformation ei) {
        // An event whose _event is null has no temperature.
        return ei._event != null && ei._event.has("fever");
    }
}
