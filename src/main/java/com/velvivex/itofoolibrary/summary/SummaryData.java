/*
 * Counts a day's events per summary category and collects the categories worth showing. generate
 * walks the filtered Summary built at construction and asks the EventList for each category's
 * event codes on the given day. It appends a category when that category has events or is not
 * auto-hidden.
 */
package com.velvivex.itofoolibrary.summary;

import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class SummaryData {

    private final Summary mSummary;

    public final ArrayList<DataItem> itemArray = new ArrayList<DataItem>();

    public static class DataItem {

        public final Summary.SummaryItemObject summaryItemObject;

        public DataItem(Summary.SummaryItemObject sio) {
            this.summaryItemObject = sio;
        }
    }

    public SummaryData() {
        mSummary = Summary.createSummary();
    }

    public static int getSummaryCount(EventList eventList, GregorianCalendar calendar, Summary.SummaryItemObject item) {
        final int count = getSummaryTypeEventCount(eventList, calendar, item.getEvents());
        return count;
    }

    /**
     * A null eventList counts as zero events.
     */
    public static int getSummaryTypeEventCount(EventList eventList, GregorianCalendar calendar, int[] eventTypeArray) {
        int count = 0;
        if (eventList != null) {
            count = getEventTypeArrayCount(eventList, calendar, eventTypeArray);
        }
        return count;
    }

    private static int getEventTypeArrayCount(EventList eventList, GregorianCalendar calendar, int[] eventTypeArray) {
        int count = 0;
        for (int n = 0; n < eventTypeArray.length; ++n) {
            final int eventType = eventTypeArray[n];
            final ArrayList<EventInformation> ei_list = eventList.getEventsOfDay(calendar, eventType);
            if (ei_list != null && !ei_list.isEmpty()) {
                count += ei_list.size();
            }
        }
        return count;
    }

	public void generate(EventList eventList, GregorianCalendar calendar) {
		for (final Summary.SummaryItemObject sio : mSummary.sioArrayList) {
			int value_tmp = getSummaryCount(eventList, calendar, sio);

			// Only the category flag is checked here, so a hidden category still appears when it
			// has at least one event that day. Each call appends again, because itemArray is never
			// cleared.
			if (value_tmp > 0 || !sio.getAutoHide()) {
				itemArray.add(new DataItem(sio));
			}
		}
	}
}
