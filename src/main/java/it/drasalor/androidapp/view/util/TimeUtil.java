/*
 * Turns timestamps into short display text: a clock time for today, a spelled-out date for earlier
 * days, a relative "ago" phrase, or single parts taken from FormatHelpers.
 */
package it.drasalor.androidapp.view.util;

import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
	
	public static String getShortTimeFormat(Long time) {
		String result = "";
		if (time == null) {
			return result;
		}
		Calendar calGiven = Calendar.getInstance();
		calGiven.setTime(new Date(time));

		// Midnight at the start of today, in the default time zone, is the cut-off between the two
		// formats.
		Calendar calToday = Calendar.getInstance();
		calToday.set(Calendar.HOUR_OF_DAY, 0);
		calToday.set(Calendar.MINUTE, 0);
		calToday.set(Calendar.SECOND, 0);
		calToday.set(Calendar.MILLISECOND, 0);

		// Hours use the 24-hour clock without padding and minutes are padded, so 9 h 5 min gives
		// 9:05; earlier times give month name, day, comma and year.
		if (calGiven.getTime().after(calToday.getTime())) {
			int hours = calGiven.get(Calendar.HOUR_OF_DAY);
			int minutes = calGiven.get(Calendar.MINUTE);
			String minutesString = (minutes < 10) ? "0" + minutes : minutes + "";
			result = hours + ":" + minutesString;
		} else {
			int year = calGiven.get(Calendar.YEAR);
			int month = calGiven.get(Calendar.MONTH);
			int day = calGiven.get(Calendar.DAY_OF_MONTH);
			result = theMonth(month) + " " + day + ", " + year;
		}
		return result;
	}

	/**
	 * month must be 0 to 11, the range Calendar.MONTH returns, or the array index fails.
	 */
	public static String theMonth(int month){
		String[] monthNames = {"January", "February", "March", "April", "May", "June", "July",
				"August", "September", "October", "November", "December"};
		return monthNames[month];
	}

	public static String getTimeSince(long timestamp){
		long diff = System.currentTimeMillis() - timestamp;
		long diffMinutes = FormatHelpers.getDiffInMinutes(diff);
		long diffHours = FormatHelpers.getDiffInHours(diff);
		long diffInDays = FormatHelpers.getDiffInDays(diff);

		// Each unit must exceed one before it is used, so 30 hours gives "30 hours ago" and 90
		// minutes gives "90 minutes ago". Under a minute, or a future timestamp, gives "a few
		// moments ago".
		return (diffInDays > 1 ? diffInDays + " days ago"
				: (diffHours > 1 ? diffHours + " hours ago"
				: (diffMinutes > 0 ? diffMinutes + " minutes ago"
				: "a few moments ago")));
	}

	public static String getTimeHour(long timestamp) {
		return FormatHelpers.getHour(timestamp);
	}

	public static String getTimeDayOfWeek(long timestamp) {
		return FormatHelpers.getDayOfWeek(timestamp);
	}

	public static String getTimeDayOfMonth(long timestamp) {
		return FormatHelpers.getDayOfMonth(timestamp);
	}

	public static String getTimeMonth(long timestamp) {
		return FormatHelpers.getMonth(timestamp);
	}
}
