/*
 * Renders a fragment's events as one flat list grouped by day, with a header row for each day
 * followed by a row for each of that day's events. The adapter reads everything from the fragment
 * returned by getReference and checks it for null before use. getCount and getItemViewType take
 * their answers from the fragment's EventGroup. getView turns the flat position into a GroupIndex
 * and then builds either a day header through BabyEventListHeader, backed by an ISummaryHeader
 * bound to that day, or an event cell through BabyEventListCell.
 */
package com.velvivex.guardiancare.regular;

import android.view.View;
import android.view.ViewGroup;

import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class BabyEventListAdapter extends WeakReferenceBaseAdapter<BabyEventListFragment> {

    /**
     * The fragment goes to the base class, and getReference can later return null, which every
     * method below checks for.
     */
    public BabyEventListAdapter(BabyEventListFragment reference) {
        super(reference);
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is an event cell and type 1 is a day header, so a recycled convertView handed to
        // either builder was made by that same builder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With no fragment the row type falls back to 0; getCount also returns 0 in that case, so
        // no rows are asked for.
        BabyEventListFragment reference = getReference();
        if (reference == null) {
            return 0;
        }

        EventList.EventGroup eventGroup = reference.getGroupData();
        if (eventGroup != null) {
            GroupIndex groupIndex = eventGroup.getGroupIndexByIndex(position);
            // index -1 marks a day header row
            if (groupIndex != null && groupIndex.index == -1) {
                return 1;
            }

        }
        return 0;
    }


    @Override
    public int getCount() {
        BabyEventListFragment reference = getReference();
        // The count also needs baby info, matching the null check on the baby in getView, so a row
        // is never requested that getView could not build.
        if (reference == null || reference.getBabyInfo() == null) {
            return 0;
        }

        EventList.EventGroup eventGroup = reference.getGroupData();
        if (eventGroup != null) {
            // Taken as the number of flat rows: every position below it is passed to
            // getGroupIndexByIndex, which yields header and event rows alike.
            return eventGroup.getGroupCount();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are not used; getView resolves each row from its position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BabyEventListFragment fragment = getReference();
        if (fragment == null) {
            return null;
        }

        BabyInformation baby = fragment.getBabyInfo();

        if (baby == null ) {

            return null;

        }

        final EventList eventList = fragment.getEventList();
        final DailyList.BabyDailyList dailyList = fragment.getDailyList();
        EventList.EventGroup eventGroup = fragment.getGroupData();
        if (eventGroup != null ) {
            GroupIndex groupIndex = eventGroup.getGroupIndexByIndex(position);
            if (groupIndex != null) {
                // The day key of the row's group, captured by the header callbacks below.
                final GregorianCalendar day = eventGroup.getKeyByGroupIndex(groupIndex);
                // All events of that day; only the cell branch passes them on.
                ArrayList<EventInformation> eventInformationArrayList = eventGroup.getEventsByDay(day);

                if (groupIndex.index == -1) {
                    // The anonymous ISummaryHeader closes over day, eventList and dailyList, so
                    // the header computes its flags for this day on each bind and forwards clicks
                    // to the fragment along with the day.
                    return BabyEventListHeader.createHeaderView(convertView, fragment.getActivity(), new BabyEventListHeader.ISummaryHeader() {
                        @Override
                        public GregorianCalendar getSummaryCalendar() {
                            return day;
                        }

                        @Override
                        public EventInformation getDailyReadEvent() {

                            return BabyEventListFragment.getDailyReadEvent(eventList, day);
                        }

                        @Override
                        public boolean hasEvaluation() {
                            return BabyEventListFragment.hasEvaluation(eventList, day);
                        }

                        @Override
                        public boolean isAlertVisible() {
                            return BabyEventListFragment.getAlertVisible(eventList, day);

                        }

                        @Override
                        public boolean isSeeVisible() {
                            return fragment.getSeeVisible(dailyList, day);
                        }

                        @Override
                        public boolean isSummaryVisible() {
                            // The summary icon is shown for every day.
                            return true;
                        }

                        @Override
                        public void onClickAlert(GregorianCalendar day) {
                            fragment.onClickAlert(day);
                        }

                        @Override
                        public void onClickSummary(GregorianCalendar day) {
                            fragment.onClickSummary(day);
                        }

                        @Override
                        public void onClickDailyReadEvent(GregorianCalendar day, EventInformation ei) {
                            // Both the detail text and the evaluation icon in the header call
                            // this, and the fragment handles it as an evaluation click.
                            fragment.onClickEvaluation(day,ei);
                        }

                        @Override
                        public void onClickSee(GregorianCalendar day) {
                            fragment.onClickSee(day);
                        }
                    });
                } else {
                    // An event row: the event stored at this index, shown with the flag false,
                    // with whether eventList reports it as a top event, and with the full list for
                    // its day.
                    EventInformation eventInformation = eventGroup.getValueByGroupIndex(groupIndex);
                    return BabyEventListCell.createCellView(convertView, fragment.getActivity(), baby,
                            eventInformation, false, eventList.isTopEvent(eventInformation), eventInformationArrayList);
                }
            }
        }



        // Reached when there is no group data or no index for the position; convertView comes back
        // unchanged.
        return convertView;
    }


}
