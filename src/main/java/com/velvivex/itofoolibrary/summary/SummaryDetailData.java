/*
 * Builds the per-day detail sections for one summary category. The constructor gets a summary item
 * for the given type. generate then walks that item's event descriptors and collects, from the
 * event list, every event of the given day that matches the descriptor's current event type or any
 * of its lower-version event types. Each section's events are sorted by ascending time. A section
 * with no events is dropped when its descriptor has auto-hide set. Sections build up in
 * sectionArray, and nothing clears it, so a second call to generate appends more sections after
 * the existing ones.
 */
package com.velvivex.itofoolibrary.summary;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

public class SummaryDetailData {
	/**
	 * Pairs one summary event descriptor with the events of the day gathered for it, already
	 * sorted by ascending time.
	 */
	public static class SectionSum {
		public final Summary.SummaryEventObject summaryEventObject;
		public final ArrayList<EventInformation> eventArrayList;
		
		public SectionSum(Summary.SummaryEventObject summaryEventObject, ArrayList<EventInformation> eventArrayList) {
			this.summaryEventObject = summaryEventObject;
			this.eventArrayList = eventArrayList;
		}
	}
	
	public final Summary.SummaryItemObject summaryItemObject;
	
	public final ArrayList<SectionSum> sectionArray = new ArrayList<SectionSum>();
	
	public SummaryDetailData(Summary.Summary_Type summaryType) {
		summaryItemObject = Summary.createSummaryItem(summaryType);
	}
	
	/**
	 * A null eventList adds no sections. Otherwise one section is added per descriptor, in the
	 * order getEventArray returns them, minus those for which generateSectionSum returns null.
	 */
	public void generate(EventList eventList, GregorianCalendar date) {
		if ( eventList == null ) {
			return;
		}
		
		ArrayList<Summary.SummaryEventObject> summaryEventArray = summaryItemObject.getEventArray();
		
		for (Summary.SummaryEventObject summaryEventObject : summaryEventArray) {
			SectionSum sectionSum = generateSectionSum(summaryEventObject, eventList, date);
			if ( sectionSum != null ) {
				sectionArray.add(sectionSum);
			}
		}
	}
	
	/**
	 * Compares events by their _time field only: earlier first, and equal times give 0.
	 * Collections.sort is stable, so equal-time events keep the order they were gathered in, with
	 * current-version events before lower-version ones.
	 */
	public final static Comparator eventComp = new Comparator<EventInformation>() {
		@Override
		public int compare(EventInformation lhs, EventInformation rhs) {
			if ( lhs._time.before(rhs._time) ) {
				return -1;
			} else if ( lhs._time.after(rhs._time) ) {
				return 1;
			} else {
				return 0;
			}
		}
	};
	
	/**
	 * The unchecked suppression covers the cast of the raw-typed eventComp to a typed comparator
	 * in the sort call below.
	 */
	@SuppressWarnings("unchecked")
	private static SectionSum generateSectionSum(Summary.SummaryEventObject summaryEventObject, 
			EventList eventList, GregorianCalendar date ) {
		ArrayList<EventInformation> eventArray = new ArrayList<EventInformation>();
		
		if ( eventList != null ) {
			// current version
			ArrayList<EventInformation> currentEventArray = eventList.getEventsOfDay(date, summaryEventObject.getEventType().getEvent());
			if ( currentEventArray != null && !currentEventArray.isEmpty() ) {
				eventArray.addAll(currentEventArray);
			}
			
			// lower version
			if ( summaryEventObject.getLowVersionEvents() != null ) {
				ItofooProtocol.BabyEvent[] babyEventArray = summaryEventObject.getLowVersionEvents();
				for (ItofooProtocol.BabyEvent babyEvent : babyEventArray) {
					ArrayList<EventInformation> lowerEventArray = eventList.getEventsOfDay(date, babyEvent.getEvent());
					if ( lowerEventArray != null && !lowerEventArray.isEmpty() ) {
						eventArray.addAll(lowerEventArray);
					}
				}
			}
		}
		
		// Events from the current and lower-version types are merged, so one time sort is needed
		// here to interleave them.
		Collections.sort(eventArray, (Comparator<? super EventInformation>) eventComp);
		
		// Example: with auto-hide set and no matching events that day, the result is null and
		// generate leaves the section out. Without auto-hide, the section is kept with an empty
		// list.
		if ( eventArray.isEmpty() && summaryEventObject.getAutoHide() ) {
			return null;
		}
		
		return new SectionSum(summaryEventObject, eventArray);
	}
}
