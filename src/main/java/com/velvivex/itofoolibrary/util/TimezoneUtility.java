/*
 * Compares and formats time-zone offsets. checkSystemTimezone renders the device's raw offset as
 * "+HH:MM" through createGmtOffsetString and matches it against a community zone string, and
 * showTimezoneAlert warns when they differ. Other helpers build a TimeZone from a community
 * offset, compute a signed hour string, and format calendars as a date with offset or as HH:MM.
 */
package com.velvivex.itofoolibrary.util;

import android.text.TextUtils;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimezoneUtility {

	/**
	 * A null or empty timezone counts as matching. Only the raw offset is compared, so daylight
	 * saving is ignored. A raw offset of 28800000 gives "+08:00", which matches "+08:00"
	 * case-insensitively.
	 */
	public static boolean checkSystemTimezone(String timezone) {
		if (TextUtils.isEmpty(timezone)) {
			return true;
		}

		TimeZone tz = TimeZone.getDefault();
		String usingTimeZone = createGmtOffsetString(false, true, tz.getRawOffset());

		//+08:00
		if (usingTimeZone.equalsIgnoreCase(timezone)) {
			return true;
		}
		return false;
	}

	public static void showTimezoneAlert(String timezone, BaseFragment fragment) {
		//本地时区(GMT-04:00)与社区时区(GMT+08:00)不一致，可能出现数据时间误差
		String message = String.format(fragment.getString(R.string.system_timezone_alert), timezone);
		ZDialogFragment.showAlert(fragment, message, "system_timezone_alert");
	}

	/*
	 * @param includeGmt add "GMT" before offset
	 * @param includeMinuteColon add ":" between time
	 * @param offsetMillis TimeZone's RawOffset, unit is milliseconds
	 * @return a string that represents GMT TimeZone offset, for example: GMT+08:00
	 */
	public static String createGmtOffsetString(boolean includeGmt, boolean includeMinuteColon, int offsetMillis) {
		// Works in whole minutes. -16200000 ms becomes -270, so the sign is '-' with 4 hours and
		// 30 minutes. That gives "GMT-04:30" with both flags set, or "-0430" with neither.
		int offset = offsetMillis / 60000;

		char sign = '+';
		if (offset < 0) {
			sign = '-';
			offset = -offset;
		}
		int hour = offset / 60;
		int min = offset % 60;

		StringBuilder gmtString = new StringBuilder(9);
		if (includeGmt) {
			gmtString.append("GMT");
		}
		gmtString.append(sign);
		appendNumber(gmtString, 2, hour);
		if (includeMinuteColon) {
			gmtString.append(':');
		}
		appendNumber(gmtString, 2, min);

		return gmtString.toString();
	}

	/**
	 * Left-pads with zeros to digits characters; longer values are appended unchanged, so 5 gives
	 * "05" and 123 gives "123".
	 */
	private static void appendNumber(StringBuilder dest, int digits, int value) {
		String num = Integer.toString(value);
		for (int i = 0; i < (digits - num.length()); i++) {
			dest.append('0');
		}
		dest.append(num);
	}

	/**
	 * The timezone of itofoo is the opposite number of the Time Zone,
	 * and DST+1
	 */
	public static String getItofooTZString() {
		// Integer division truncates toward zero, so a +05:30 raw offset counts as 5 hours.
		// Example: +08:00 outside daylight time returns "-8"; -05:00 during daylight time becomes
		// -4 and returns "4".
		int hours = TimeZone.getDefault().getRawOffset() / 3600000;
		// One hour is added when daylight saving is in effect now.
		if (TimeZone.getDefault().inDaylightTime(new Date())) {
			hours += 1;
		}
		hours *= -1;

		return String.valueOf(hours);
	}

	public static TimeZone getTimeZoneByCommunityTimeZone(String timezone) {
		// Null or empty yields null. Otherwise "GMT" is prefixed when missing, so "+08:00" is
		// looked up as "GMT+08:00".
		if (timezone == null || timezone.length() == 0)
			return null;

		String gmtTimeZone = timezone;
		if (!timezone.startsWith("GMT")) {
			gmtTimeZone = "GMT" + timezone;
		}

		try {
			return TimeZone.getTimeZone(gmtTimeZone);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String formatTimezoneDate(GregorianCalendar strTime) {
		// The offset label comes from the calendar's own zone, using the raw offset without
		// daylight saving.
		String strTimeZone = createGmtOffsetString(true, true, strTime.getTimeZone().getRawOffset());

		// Calendar months are zero-based, hence the +1; the result is year-month-day followed by a
		// label such as "GMT+08:00".
		String dateText = String.format("%d-%02d-%02d %s",
				strTime.get(GregorianCalendar.YEAR),
				strTime.get(GregorianCalendar.MONTH) + 1,
				strTime.get(GregorianCalendar.DAY_OF_MONTH),
				strTimeZone);
		return dateText;
	}

	public static String formatTimezoneTime(GregorianCalendar strTime, TimeZone timezone) {
		// Works on a clone so the caller's calendar keeps its own zone.
		strTime = (GregorianCalendar) strTime.clone();
		strTime.setTimeZone(timezone);
		return formatHourMinuteString(strTime);
	}

	/**
	 * 24-hour time with zero-padded hours and minutes, such as "09:05".
	 */
	public static String formatHourMinuteString(GregorianCalendar strTime) {
		String text = String.format("%02d:%02d",
				strTime.get(GregorianCalendar.HOUR_OF_DAY),
				strTime.get(GregorianCalendar.MINUTE)
		);
		return text;
	}
}
