/*
 * Defines the featured summary categories and builds the set of them shown for the running
 * application. Featured_Type numbers nine categories. Each FeaturedItem pairs a type with icon and
 * title resources, a set of event types it filters on, and the events gathered for it, held both
 * as one flat list and grouped by event type. The Featured constructor creates all nine items, but
 * sets filters on and adds to allItems only the items for the current application mode: the
 * food/drink and diaper items when isApplicationGuardianCare is true, otherwise all nine in enum
 * order. Items left out keep a null filter.
 */
package com.velvivex.itofoolibrary.summary.featured;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Featured {
    /**
     * Each constant's int code equals its ordinal, from 0 for Temperature to 8 for Report.
     */
    public enum Featured_Type {
        Temperature(0),
        FoodDrink(1),
        Diaper(2),
        Activity(3),
        Learning(4),
        Course(5),
        Photo(6),
        Development(7),
        Report(8),;

        private final int _type;

        private Featured_Type(int type) {
            _type = type;
        }

        public int getType() {
            return _type;
        }

        /**
         * Example: valueOf(6) returns Photo, while valueOf(9) or valueOf(-1) returns null, so
         * callers must handle null.
         */
        public static Featured_Type valueOf(int type) {
            switch (type) {
                case 0:
                    return Temperature;
                case 1:
                    return FoodDrink;
                case 2:
                    return Diaper;
                case 3:
                    return Activity;
                case 4:
                    return Learning;
                case 5:
                    return Course;
                case 6:
                    return Photo;
                case 7:
                    return Development;
                case 8:
                    return Report;
            }
            return null;
        }
    }

    /**
     * Holds one category's display resources, its event-type filter and the events collected for
     * it.
     */
    public static class FeaturedItem {
        private final Featured_Type mType;
        private final int mIcon;
        private final int mTitle;

        /**
         * Null until setFilterTypes is called. The Featured constructor calls it only for items it
         * adds to allItems.
         */
        protected ItofooProtocol.BabyEvent[] mFilterTypes;

        /**
         * mEvents holds every event added, across types, in the order added. mMapEventList keeps
         * the per-type lists passed to addEventTypeList.
         */
        protected final ArrayList<EventInformation> mEvents = new ArrayList<EventInformation>();
        protected final HashMap<ItofooProtocol.BabyEvent, ArrayList<EventInformation>> mMapEventList = new HashMap<ItofooProtocol.BabyEvent, ArrayList<EventInformation>>();

        FeaturedItem(Featured_Type type, int icon, int title) {
            mType = type;
            mIcon = icon;
            mTitle = title;
        }

        public final Featured_Type getType() {
            return mType;
        }
        public final int getIcon() {
            return mIcon;
        }
        public final int getTitle() {
            return mTitle;
        }

        public ItofooProtocol.BabyEvent[] getFilterTypes() {
            return mFilterTypes;
        }
        public void setFilterTypes(ItofooProtocol.BabyEvent[] filterTypes) {
            mFilterTypes = filterTypes;
        }

        public final ArrayList<EventInformation> getEvents() {
            return mEvents;
        }
        public boolean hasEvents() {
            return !mEvents.isEmpty();
        }
        /**
         * Sorts with EventList.sEventTimeComp and then reverses, which leaves the flat list in the
         * reverse of that comparator's order, with ties also reversed.
         */
        public void sortEvents() {
            Collections.sort(mEvents, EventList.sEventTimeComp);
            Collections.reverse(mEvents);
        }
        /**
         * Appends to the flat list before sorting, so mEvents keeps the caller's order until
         * sortEvents runs. The caller's list itself is then sorted and reversed in place and
         * stored as that same object. Later changes by the caller therefore show through
         * getEventsByType. A second call for the same type replaces the map entry, while the flat
         * list keeps both batches.
         */
        public void addEventTypeList(ItofooProtocol.BabyEvent eventType, ArrayList<EventInformation> eventList) {
            mEvents.addAll(eventList);

            Collections.sort(eventList, EventList.sEventTimeComp);
            Collections.reverse(eventList);

            mMapEventList.put(eventType, eventList);
        }
        /**
         * Returns null for an event type never passed to addEventTypeList.
         */
        public ArrayList<EventInformation> getEventsByType(ItofooProtocol.BabyEvent eventType) {
            return mMapEventList.get(eventType);
        }
    }

    /**
     * Every item is created here, even those the constructor does not add to allItems.
     */
    public final FeaturedItem fbiTemperature = new FeaturedItem(Featured_Type.Temperature, R.drawable.temp_s, R.string.event_temp);
    public final FeaturedItem fbiFoodDrink = new FeaturedItem(Featured_Type.FoodDrink, R.drawable.dinner_s, R.string.event_summary_fooddrink);
    public final FeaturedItem fbiDiaper = new FeaturedItem(Featured_Type.Diaper, R.drawable.diaper_s, R.string.event_summary_featured_diaper);
    public final FeaturedItem fbiActivity = new FeaturedItem(Featured_Type.Activity, R.drawable.activity_s, R.string.event_summary_activity);
    public final FeaturedItem fbiLearning = new FeaturedItem(Featured_Type.Learning, R.drawable.learningarea_s, R.string.event_summary_learning);
    public final FeaturedItem fbiCourse = new FeaturedItem(Featured_Type.Course, R.drawable.curriculum_s, R.string.event_summary_course);
    public final FeaturedItem fbiPhoto = new FeaturedItem(Featured_Type.Photo, R.drawable.photo_s, R.string.event_summary_featured_photo);
    public final FeaturedItem fbiGrow = new FeaturedItem(Featured_Type.Development, R.drawable.grow_s, R.string.event_title_development);
    public final FeaturedItem fbiReport = new FeaturedItem(Featured_Type.Report, R.drawable.report_s, R.string.event_report);

    /**
     * Filled by the constructor in display order. Its contents depend on the application mode.
     */
    public final ArrayList<FeaturedItem> allItems = new ArrayList<FeaturedItem>();

    public Featured() {
        // The guardian-care set has only two items. Its food/drink filter also includes BREAST,
        // which the other branch leaves out.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare() ) {
            fbiFoodDrink.setFilterTypes(new ItofooProtocol.BabyEvent[] {
                    ItofooProtocol.BabyEvent.APPETITE, ItofooProtocol.BabyEvent.BREAKFAST,
                    ItofooProtocol.BabyEvent.LUNCH, ItofooProtocol.BabyEvent.SUPPER, ItofooProtocol.BabyEvent.EXTRAMEAL,
                    ItofooProtocol.BabyEvent.SNACK,  ItofooProtocol.BabyEvent.SUBFOOD, ItofooProtocol.BabyEvent.DRINKWATER,
                    ItofooProtocol.BabyEvent.DRINKMILK,  ItofooProtocol.BabyEvent.BREAST
            	    });
            allItems.add(fbiFoodDrink);
            
            fbiDiaper.setFilterTypes(new ItofooProtocol.BabyEvent[] {
            		  ItofooProtocol.BabyEvent.SLEEP,  ItofooProtocol.BabyEvent.POTTYTRAINING, ItofooProtocol.BabyEvent.DEFECATEV2, ItofooProtocol.BabyEvent.DIAPER        	
            });
            allItems.add(fbiDiaper);
        }else{      
        // This branch adds all nine items in enum order. Their filters overlap: for example, an
        // ACTIVITY event matches both fbiActivity and fbiPhoto.
        fbiTemperature.setFilterTypes(new ItofooProtocol.BabyEvent[] { ItofooProtocol.BabyEvent.TEMPERATURE });
        allItems.add(fbiTemperature);

        fbiFoodDrink.setFilterTypes(new ItofooProtocol.BabyEvent[] {
            					ItofooProtocol.BabyEvent.APPETITE, ItofooProtocol.BabyEvent.BREAKFAST,
                				ItofooProtocol.BabyEvent.LUNCH, ItofooProtocol.BabyEvent.SUPPER, ItofooProtocol.BabyEvent.EXTRAMEAL,
                                ItofooProtocol.BabyEvent.SNACK,  ItofooProtocol.BabyEvent.SUBFOOD, ItofooProtocol.BabyEvent.DRINKWATER,
                                ItofooProtocol.BabyEvent.DRINKMILK });
        allItems.add(fbiFoodDrink);

        fbiDiaper.setFilterTypes(new ItofooProtocol.BabyEvent[] {
              ItofooProtocol.BabyEvent.SLEEP,  ItofooProtocol.BabyEvent.POTTYTRAINING, ItofooProtocol.BabyEvent.DEFECATEV2, ItofooProtocol.BabyEvent.DIAPER
		});
        allItems.add(fbiDiaper);
        
        fbiActivity.setFilterTypes(new ItofooProtocol.BabyEvent[] { ItofooProtocol.BabyEvent.ACTIVITY });
        allItems.add(fbiActivity);

        fbiLearning.setFilterTypes(new ItofooProtocol.BabyEvent[] { ItofooProtocol.BabyEvent.LEARNINGZONE });
        allItems.add(fbiLearning);

        fbiCourse.setFilterTypes(new ItofooProtocol.BabyEvent[] { ItofooProtocol.BabyEvent.COURSE });
        allItems.add(fbiCourse);

        // The photo item draws from photo, activity, learning, course, report and development
        // events, so it can gather events that also appear under those categories' own items.
        fbiPhoto.setFilterTypes(new ItofooProtocol.BabyEvent[] { ItofooProtocol.BabyEvent.PHOTO, ItofooProtocol.BabyEvent.ACTIVITY,
                                                ItofooProtocol.BabyEvent.LEARNINGZONE, ItofooProtocol.BabyEvent.COURSE,
                                                ItofooProtocol.BabyEvent.REPORT, ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT});
        allItems.add(fbiPhoto);

        fbiGrow.setFilterTypes(new ItofooProtocol.BabyEvent[] { ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT });
        allItems.add(fbiGrow);

        fbiReport.setFilterTypes(new ItofooProtocol.BabyEvent[] { ItofooProtocol.BabyEvent.REPORT });
        allItems.add(fbiReport);
        } // end else
    }
}
