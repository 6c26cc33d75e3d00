/*
 * GregorianCalendar helpers for comparing days, stepping to the next day, converting to epoch
 * seconds and mapping weekdays to labels or numbers. Day comparisons use only year, month and day
 * of month, so the time of day never matters. getWeekString and getWeekDay return 0 for a day
 * value they don't match.
 */
package com.velvivex.itofoolibrary.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.velvivex.itofoolibrary.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarUtility {
    /**
     * Copies only year, month and day from b into a and keeps a's time of day; a is changed, b is
     * not.
     */
    public static void setDate(GregorianCalendar a, GregorianCalendar b){
        a.set(GregorianCalendar.YEAR, b.get(GregorianCalendar.YEAR));
        a.set(GregorianCalendar.MONTH, b.get(GregorianCalendar.MONTH));
        a.set(GregorianCalendar.DAY_OF_MONTH, b.get(GregorianCalendar.DAY_OF_MONTH));
    }
    public static boolean isSameDay(GregorianCalendar a, GregorianCalendar b) {
        return (a.get(Calendar.YEAR) == b.get(Calendar.YEAR)) && (a.get(Calendar.MONTH) == b.get(Calendar.MONTH)) && (a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH));
    }
    public static boolean isToday(GregorianCalendar a){
        return isSameDay(a, new GregorianCalendar());
    }
    /**
     * Returns a string resource id, not text; the caller resolves it with a Context.
     */
    static public int getWeekString(GregorianCalendar c){
        switch ( c.get( GregorianCalendar.DAY_OF_WEEK ) ) {
        case GregorianCalendar.SUNDAY:
            return R.string.week_sunday;
        case GregorianCalendar.MONDAY:
            return R.string.week_monday;
        case GregorianCalendar.TUESDAY:
            return R.string.week_tuesday;
        case GregorianCalendar.WEDNESDAY:
            return R.string.week_wednesday;
        case GregorianCalendar.THURSDAY:
            return R.string.week_thursday;
        case GregorianCalendar.FRIDAY:
            return R.string.week_friday;
        case GregorianCalendar.SATURDAY:
            return R.string.week_saturday;
        }
        return 0;
    }
    static public boolean isDayWeekend(GregorianCalendar c){
        int d=c.get(GregorianCalendar.DAY_OF_WEEK);
        return d==GregorianCalendar.SUNDAY || d==GregorianCalendar.SATURDAY;
    }
    
    /**
     * nYear and nMonth are inserted exactly as passed; the resource string decides the layout.
     */
    static public String getYearMonth( Context c, int nYear, int nMonth ){
        return String.format( c.getString( R.string.calendar_year_month )
                ,nYear, nMonth );
    }
    
    static public String getYearMonthDay( Context c, int nYear, int nMonth, int nDay ){
        return String.format( c.getString( R.string.calendar_year_month_day )
                ,nYear, nMonth, nDay );
    }
    
    /**
     * Numbers weekdays from Monday 1 to Sunday 7, unlike Calendar's Sunday 1 to Saturday 7, so a
     * Sunday gives 7 here.
     */
    static public int getWeekDay( GregorianCalendar c){
        switch ( c.get( GregorianCalendar.DAY_OF_WEEK ) ) {
            case GregorianCalendar.SUNDAY:
                return 7;
            case GregorianCalendar.MONDAY:
                return 1;
            case GregorianCalendar.TUESDAY:
                return 2;
            case GregorianCalendar.WEDNESDAY:
                return 3;
            case GregorianCalendar.THURSDAY:
                return 4;
            case GregorianCalendar.FRIDAY:
                return 5;
            case GregorianCalendar.SATURDAY:
                return 6;
        }
        return 0;
    }
    
    /**
     * Integer division gives whole seconds since the epoch; for example, 1,500 ms becomes 1.
     */
    static public long getUtc( GregorianCalendar c) {
        return c.getTimeInMillis() / DateUtils.SECOND_IN_MILLIS;
    }
    
    /**
     * Drops the sub-second part of c in place and returns the same object, so the caller's
     * calendar is changed.
     */
    static public GregorianCalendar getUtcTime(GregorianCalendar c){
        c.setTimeInMillis( c.getTimeInMillis()/DateUtils.SECOND_IN_MILLIS*DateUtils.SECOND_IN_MILLIS );
        return c;
    }
    
    /**
     * Builds a new calendar at midnight of c's date in the default time zone, then adds one day,
     * so add handles month and year rollover. c itself is not changed.
     */
    static public GregorianCalendar getNextDay(GregorianCalendar c){
        GregorianCalendar b=new GregorianCalendar( c.get( GregorianCalendar.YEAR ),
                c.get( GregorianCalendar.MONTH ), c.get( GregorianCalendar.DAY_OF_MONTH ) );
        b.add(GregorianCalendar.DAY_OF_MONTH, 1);
        return b;
    }
    static public GregorianCalendar getTomorrow (){
        return getNextDay(new  GregorianCalendar() );
    }

}
