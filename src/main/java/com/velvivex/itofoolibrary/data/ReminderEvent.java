/*
 * Derives age-milestone reminders for a baby from its birth date. An age in months counts only on
 * a monthly birthday, and a birth day past the end of a shorter month is moved to that month's
 * last day. getRangeReminderEvent builds reminder events for milestone months in a date range, and
 * getSecondaryTitle turns such a date into a localized age label. getShowType and
 * isShowDevelopment classify a month count. The milestone months are 1, 2, 4, 5, 6, 9, 12, 15, 18,
 * 24, 27, 30, 36, 42, 48, 60 and 72.
 */
package com.velvivex.itofoolibrary.data;

import android.content.Context;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReminderEvent {

		/**
		 * Returns the whole months from birth to the event only when the event falls on a monthly
		 * birthday; otherwise it returns 0, which the birth date itself also yields. Example: born
		 * on 31 January with an event on 28 February of a non-leap year, the last day 28 is below
		 * 31 and the event is on it, so the result is 1. An event on 15 February gives 0.
		 */
		public static int getMonthCount(BabyInformation babyInfo, EventInformation event) {
			GregorianCalendar eventDate = event._time;
			int eventYear = eventDate.get(Calendar.YEAR);
			int eventMonth = eventDate.get(Calendar.MONTH);
			int eventDay = eventDate.get(Calendar.DAY_OF_MONTH);
			// Setting day 1, adding a month and stepping back one day gives the last day of the
			// event's month, for example 28 for February of a non-leap year.
			GregorianCalendar eventTemp = (GregorianCalendar) event._time.clone();
			eventTemp.set(Calendar.DAY_OF_MONTH, 1);
			eventTemp.add(Calendar.MONTH, 1);
			eventTemp.add(Calendar.DAY_OF_MONTH, -1);
			int eventLastDayOfMonth = eventTemp.get(Calendar.DAY_OF_MONTH);
			int bornYear = babyInfo._born.get(Calendar.YEAR);
			int bornMonth = babyInfo._born.get(Calendar.MONTH);
			int bornDay = babyInfo._born.get(Calendar.DAY_OF_MONTH);
			if(eventDay != bornDay && !(bornDay > eventLastDayOfMonth && eventDay == eventLastDayOfMonth)) {
				return 0;
			}
			return (eventYear - bornYear)* 12 + eventMonth - bornMonth;
		}

		public static String getSecondaryTitle(Context context, BabyInformation babyInfo, EventInformation event) {
			if(event._time.after(babyInfo._born)) {// 只顯示出生後的健康記錄
				GregorianCalendar eventDate = event._time;
				int eventYear = eventDate.get(Calendar.YEAR);
				int eventMonth = eventDate.get(Calendar.MONTH);
				int eventDay = eventDate.get(Calendar.DAY_OF_MONTH);
				GregorianCalendar eventTemp = (GregorianCalendar) event._time.clone();
				eventTemp.set(Calendar.DAY_OF_MONTH, 1);
				eventTemp.add(Calendar.MONTH, 1);
				eventTemp.add(Calendar.DAY_OF_MONTH, -1);
				int eventLastDayOfMonth = eventTemp.get(Calendar.DAY_OF_MONTH);
				int bornYear = babyInfo._born.get(Calendar.YEAR);
				int bornMonth = babyInfo._born.get(Calendar.MONTH);
				int bornDay = babyInfo._born.get(Calendar.DAY_OF_MONTH);
				if(eventDay == bornDay || (bornDay > eventLastDayOfMonth && eventDay == eventLastDayOfMonth)) {	
					int monthCount = (eventYear - bornYear)* 12 + eventMonth - bornMonth;
					switch (monthCount) {
					case 1:
					case 2:
					case 4:
					case 5:
					case 6:
					case 9:
					case 12:
					case 15:
					case 18:
					case 24:
					case 27:
					case 30:
					case 36:
					case 42:
					case 48:
					case 60:
					case 72:
						// 區分出已出生多少個月 和 將要出生多少個月 兩種
						if(eventDay == bornDay) {
							if(monthCount == 12 || monthCount == 24 || monthCount == 36 || monthCount == 48 || monthCount == 60 || monthCount == 72) {
								return String.format(context.getString(R.string.event_reminder_full_year), monthCount / 12);
							} else if(monthCount == 15 || monthCount == 18 || monthCount == 27 || monthCount == 30 || monthCount == 42) {
								return String.format(context.getString(R.string.event_reminder_full_year_month), monthCount / 12, monthCount % 12);
							} else {
								return String.format(context.getString(R.string.event_reminder_full_month), monthCount);
							}
						} else {
							if(monthCount == 12 || monthCount == 24 || monthCount == 36 || monthCount == 48 || monthCount == 60 || monthCount == 72) {
								return String.format(context.getString(R.string.event_reminder_will_full_year), monthCount / 12);
							} else if(monthCount == 15 || monthCount == 18 || monthCount == 27 || monthCount == 30 || monthCount == 42) {
								return String.format(context.getString(R.string.event_reminder_will_full_year_month), monthCount / 12, monthCount % 12);
							} else {
								return String.format(context.getString(R.string.event_reminder_will_full_month), monthCount);
							}
						}
					// Months that are not milestones fall through to the null result.
					default:
						break;
					}
				}
			}
			return null;
		}
		
		public static ArrayList<EventInformation> getRangeReminderEvent(int babyId, GregorianCalendar fromTime, GregorianCalendar toTime) {
			ArrayList<EventInformation> events = new ArrayList<EventInformation>();
			BabyInformation babyInfo = BabyList.getInstance().getBabyById(babyId);
			if(babyInfo != null) {
				int bornYear = babyInfo._born.get(Calendar.YEAR);
				int bornMonth = babyInfo._born.get(Calendar.MONTH);
				int bornDay = babyInfo._born.get(Calendar.DAY_OF_MONTH);
				int fromYear = fromTime.get(Calendar.YEAR);
				int fromMonth = fromTime.get(Calendar.MONTH);
				int fromDay = fromTime.get(Calendar.DAY_OF_MONTH);
				GregorianCalendar fromTimeTemp = (GregorianCalendar) fromTime.clone();
				fromTimeTemp.set(Calendar.DAY_OF_MONTH, 1);
				fromTimeTemp.add(Calendar.MONTH, 1);
				fromTimeTemp.add(Calendar.DAY_OF_MONTH, -1);
				int fromLastDayOfMonth = fromTimeTemp.get(Calendar.DAY_OF_MONTH);
				int toYear = toTime.get(Calendar.YEAR);
				int toMonth = toTime.get(Calendar.MONTH);
				int toDay = toTime.get(Calendar.DAY_OF_MONTH);
				GregorianCalendar toTimeTemp = (GregorianCalendar) toTime.clone();
				toTimeTemp.set(Calendar.DAY_OF_MONTH, 1);
				toTimeTemp.add(Calendar.MONTH, 1);
				toTimeTemp.add(Calendar.DAY_OF_MONTH, -1);
				int toLastDayOfMonth = toTimeTemp.get(Calendar.DAY_OF_MONTH);
				// A date's month index is its calendar-month difference from birth, minus one if
				// that month's birthday has not come yet. A date on the last day of a month
				// shorter than the birth day counts as reached. Example: for a baby born on the
				// 10th, a date on the 5th subtracts 1. For a baby born on the 31st, 28 February of
				// a non-leap year is that month's last day, so nothing is subtracted.
				int forToCount = (toYear - bornYear)* 12 + toMonth - bornMonth - (toDay < bornDay && (bornDay <= toLastDayOfMonth || toDay != toLastDayOfMonth)? 1 : 0);
				// Both ends of the range are inclusive. Indexes before birth are negative and
				// match no milestone, so a range wholly before birth returns an empty list.
				for (int month = (fromYear - bornYear) * 12 + fromMonth - bornMonth - (fromDay < bornDay && (bornDay <= fromLastDayOfMonth || fromDay != fromLastDayOfMonth) ? 1: 0); month <= forToCount; ++month) {
					if(month == 1 || month == 2 || month == 4 || month == 5 || month == 6 || 
							month == 9 || month == 12 || month == 15 || month == 18 || month == 24 ||
							month == 27 || month == 30 || month == 36 || month == 42 || month == 48 || month == 60 || month == 72) {// 只提醒這些月的生日
						EventInformation event = new EventInformation();
						event._type = ItofooProtocol.BabyEvent.REMINDER.getEvent();
						GregorianCalendar reminderDay = BabyEvent.getIntDate(babyInfo._born, true);
						// GregorianCalendar.add clamps the day of month when the target month is
						// shorter than the start day.
						reminderDay.add(Calendar.MONTH, month);
						event._time = reminderDay;
						event._event = new JSONObject();
						if(BaseApplication.sharedApplication().isApplicationGuardianCare()) {
							event._shared = true;
						}
						events.add(event);
					}
				}
			}
			return events;
		}

	    /**
	     * Maps each milestone month to 1, 2 or 3, and every other count to 0.
	     */
	    public static int getShowType(int monthCount) {
	    	switch (monthCount) {
	    	case 1:
	    	case 2:
	    	case 5:
	    		return 1;
			case 4:
	    	case 6:
			case 12:
			case 15:
			case 18:
			case 60:
				return 3;
			case 27:
				return 1;
			case 9:
			case 24:
			case 30:
			case 36:
			case 42:
			case 48:
			case 72:
				return 2;
			default:
				return 0;
	    	}
		}
	    
	    /**
	     * True for a subset of the milestone months; 1, 2, 5, 15, 27, 30, 42 and 72 give false.
	     */
	    public static boolean isShowDevelopment(int monthCount) {
	    	switch (monthCount) {
	    	case 4:
	    	case 6:
			case 9:
			case 12:
			case 18:
			case 24:
			case 36:
			case 48:
			case 60:
				return true;
			default:
				return false;
	    	}
	    }
}
