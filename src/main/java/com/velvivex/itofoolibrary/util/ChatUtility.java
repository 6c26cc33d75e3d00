/*
 * Formats a message time in the device's formats: time only when it falls on today's date,
 * otherwise the medium date, a space, then the time.
 */
package com.velvivex.itofoolibrary.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.GregorianCalendar;

public class ChatUtility {
    static public String formatDateTimeString(GregorianCalendar c, Context ctx){
        GregorianCalendar now=new GregorianCalendar();
        if(CalendarUtility.isSameDay(now, c)){
            return DateFormat.getTimeFormat(ctx).format(c.getTime());
        }
        String date=DateFormat.getMediumDateFormat(ctx).format(c.getTime())+" ";
        return date+DateFormat.getTimeFormat(ctx).format(c.getTime());
    }
}
