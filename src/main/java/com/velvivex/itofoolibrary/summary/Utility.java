package com.velvivex.itofoolibrary.summary;

import android.text.format.DateFormat;

import com.velvivex.itofoolibrary.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date and time texts of the summary screens.
 */
public class Utility {

    /**
     * The date in the user's short date format, as the timeline shows it.
     */
    public static String getStanderDateFormatString(GregorianCalendar date) {
        return DateFormat.getDateFormat(BaseApplication.sharedApplication()).format(date.getTime());
    }

    /**
     * The date as yyyy-MM-dd; it also goes into file names, so it holds no slashes.
     */
    public static String getNormalDateFormatString(GregorianCalendar date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date.getTime());
    }

    /**
     * The time of day as HH:mm.
     */
    public static String getNormalTimeFormatString(GregorianCalendar time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time.getTime());
    }
}
