/*
 * Hosts the weekly summary screen. Under guardian care it has three tabs (guardian, community,
 * all), each backed by a SummaryWeekContentFragment; otherwise it has a single community content
 * fragment. Baby id, community id, selected date and tab index all live in the arguments Bundle
 * and are read back through small getters and setters. showContentFragments finds the Monday of
 * the selected date's week and calls show on each content fragment, using its array index as the
 * mode. The calendar button opens a date picker, and a picked day is stored and the week is
 * rebuilt.
 */
package com.velvivex.itofoolibrary.summaryui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.home.ProxyEventCalendarDialog;

import java.util.GregorianCalendar;

public class SummaryWeekFragment extends ZFragment implements TabHost.OnTabChangeListener {

    /**
     * Tab tags that onTabChanged maps back to indices.
     */
    private static final String TAB_TAG_GUARDIAN = "tab_guardian";

    private static final String TAB_TAG_COMMUNITY = "tab_community";

    private static final String TAB_TAG_ALL = "tab_all";

    /**
     * These keys live in the arguments Bundle, which Android keeps when the fragment is
     * re-created, so the selected date and tab survive.
     */
    private static final String ARG_KEY_BABY_ID = "baby_id";

    private static final String ARG_KEY_COMMUNITY_ID = "community_id";

    private static final String ARG_KEY_EVENT_DATE = "event_date";

    private static final String ARG_KEY_TAB_INDEX = "tab_index";

    // UI members
    TabHost mTabHost;
    SummaryWeekContentFragment[] mContentFragments;

    /**
     * The tab index is not set here, so getTabIndex returns 0 and the first tab opens.
     */
    public static SummaryWeekFragment newInstance(int babyId, int communityId, GregorianCalendar date) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABY_ID, babyId);
        args.putInt(ARG_KEY_COMMUNITY_ID, communityId);
        args.putSerializable(ARG_KEY_EVENT_DATE, date);

        SummaryWeekFragment fragment = new SummaryWeekFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private int getBabyId() {
        return getArguments().getInt(ARG_KEY_BABY_ID);
    }

    private int getCommunityId() {
        return getArguments().getInt(ARG_KEY_COMMUNITY_ID);
    }

    private GregorianCalendar getEventDate() {
        return (GregorianCalendar) getArguments().getSerializable(ARG_KEY_EVENT_DATE);
    }

    private void setEventDate(GregorianCalendar date) {
        // The picked date is passed through BabyEvent.getIntDate before storing; dates given to
        // newInstance are stored as passed.
        date = BabyEvent.getIntDate(date, true);
        getArguments().putSerializable(ARG_KEY_EVENT_DATE, date);
    }

    private int getTabIndex() {
        return getArguments().getInt(ARG_KEY_TAB_INDEX);
    }

    private void setTabIndex(int tabIndex) {
        getArguments().putInt(ARG_KEY_TAB_INDEX, tabIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Each layout must contain the child content fragments under the tags looked up in
        // onViewCreated.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            v = inflater.inflate(R.layout.summary_week_fragment_guardian, null);
        } else {
            v = inflater.inflate(R.layout.summary_week_fragment_toddler, null);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();

        // Set title
        super.setCustomTitle(R.string.event_summary_week);

        // Set the calendar button
        super.setImageButton(R.layout.btn_calendar, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickCalendar();
            }
        });

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            mTabHost = (TabHost) view.findViewById(R.id.tabHost);
            // setup() is required before addTab on a TabHost that is not hosted by a TabActivity.
            mTabHost.setup();
            mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_GUARDIAN)
                    .setIndicator(getResources().getString(R.string.event_summary_week_tab_guardian))
                    .setContent(R.id.guardian));
            mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_COMMUNITY)
                    .setIndicator(getResources().getString(R.string.event_summary_week_tab_community))
                    .setContent(R.id.community));

            mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_ALL)
                    .setIndicator(getResources().getString(R.string.event_summary_week_tab_all)).setContent(R.id.all));
            // Set current tab
            mTabHost.setCurrentTab(getTabIndex());
            mTabHost.setOnTabChangedListener(this);

            // The array index becomes the mode in show(): 0 guardian, 1 community, 2 all, matching
            // the filters in SummaryWeekContentFragment.
            mContentFragments = new SummaryWeekContentFragment[3];
            mContentFragments[0] = (SummaryWeekContentFragment) getChildFragmentManager().findFragmentByTag(
                    "guardian");
            mContentFragments[1] = (SummaryWeekContentFragment) getChildFragmentManager().findFragmentByTag(
                    "community");
            mContentFragments[2] = (SummaryWeekContentFragment) getChildFragmentManager().findFragmentByTag(
                    "all");
        } else {
            // The single fragment gets mode 0, which outside guardian care keeps community
            // entries.
            mContentFragments = new SummaryWeekContentFragment[1];
            mContentFragments[0] = (SummaryWeekContentFragment) getChildFragmentManager().findFragmentByTag(
                    "community");
        }

        showContentFragments();
    }

    @Override
    public void onDestroyView() {
        mTabHost = null;
        mContentFragments = null;

        super.onDestroyView();
    }

    @Override
    public void onTabChanged(String tabId) {
        // Unknown tags fall back to index 0.
        int tabIndex;
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if (tabId.equals(TAB_TAG_GUARDIAN)) {
                tabIndex = 0;
            } else if (tabId.equals(TAB_TAG_COMMUNITY)) {
                tabIndex = 1;
            } else if (tabId.equals(TAB_TAG_ALL)) {
                tabIndex = 2;
            } else {
                tabIndex = 0;
            }
        } else {
            if (tabId.equals(TAB_TAG_COMMUNITY)) {
                tabIndex = 0;
            } else if (tabId.equals(TAB_TAG_GUARDIAN)) {
                tabIndex = 1;
            } else if (tabId.equals(TAB_TAG_ALL)) {
                tabIndex = 2;
            } else {
                tabIndex = 0;
            }
        }

        // The index is saved before the null check, so the choice is kept even while the views are
        // torn down.
        setTabIndex(tabIndex);

        if (mContentFragments == null) {
            return;
        }
        mContentFragments[tabIndex].reset();
    }

    private void showContentFragments() {
        GregorianCalendar currentDate = getEventDate();
        // SUNDAY moves back 6 days, and other days move back weekDay − 2; for example, Thursday
        // (5) moves back 3 to reach Monday. The time of day of currentDate is kept.
        int weekDay = currentDate.get(currentDate.DAY_OF_WEEK);

        GregorianCalendar monday = (GregorianCalendar) currentDate.clone();
        if (weekDay == currentDate.SUNDAY) {
            monday.add(GregorianCalendar.DATE, -6);
        } else {
            int distance = weekDay - 2;
            monday.add(GregorianCalendar.DATE, -distance);
        }

        for (int i = 0; i < mContentFragments.length; ++i) {
            // Every fragment receives the same currentDate and monday instances;
            // SummaryWeekContentFragment clones monday before adding days to it.
            mContentFragments[i].show(getBabyId(), currentDate, monday, i);
        }
    }

    private void onClickCalendar() {
        String babyListMode;
        // The list mode string given to the dialog depends on the app flavor.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            babyListMode = "all";
        } else {
            babyListMode = "teacher";
        }
        ProxyEventCalendarDialog calendarDialog = new ProxyEventCalendarDialog(getBabyId(), this, getCommunityId(),
                "weekly", babyListMode);
        calendarDialog.showCalendar(
                getEventDate(), new CalendarView.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(Calendar pickedDay, boolean isClick) {
                        // Only acts when isClick is true.
                        if (isClick) {
                            // The picker's months start at 1 while GregorianCalendar months start
                            // at 0, hence the − 1.
                            GregorianCalendar androidDate = new GregorianCalendar(pickedDay.getYear(),
                                    pickedDay.getMonth() - 1, pickedDay.getDay());
                            setEventDate(androidDate);

                            // Update info view
                            showContentFragments();
                        }
                    }
                });
    }
}
