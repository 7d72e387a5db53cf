/*
 * Converts millisecond spans into whole seconds, minutes, hours and days, and formats timestamps
 * with shared SimpleDateFormat instances that use the default locale and time zone.
 */
package it.drasalor.androidapp.view.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class FormatHelpers
{
	public static int MINUTES_IN_MILLIS = 1000*60;
	/**
	 * hh together with a gives a 12-hour clock with an AM/PM marker.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd hh:mm a");
	private static SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat ("d");
	private static SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat ("EEEE");
	private static SimpleDateFormat monthFormat = new SimpleDateFormat ("MMMM");
	private static SimpleDateFormat hourFormat = new SimpleDateFormat ("hh:mm a");
	
	public static long getUTCDiff(){
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		// getOffset includes any daylight saving in effect now, so a zone one hour ahead of UTC
		// returns 60.
		return TimeUnit.MILLISECONDS.toMinutes(tz.getOffset(now.getTime()));
	}

	/**
	 * Each step truncates the previous unit: 119999 ms gives 119 s, then 1 minute. A null argument
	 * fails on unboxing.
	 */
	public static Long getDiffInMinutes (Long diffInMillis) {
		Long seconds = getDiffInSeconds(diffInMillis);
		return seconds / 60;
	}

	public static Long getDiffInHours (Long diffInMillis) {
		Long minutes = getDiffInMinutes(diffInMillis);
		return minutes / 60;
	}

	public static Long getDiffInDays (Long diffInMillis) {
		Long hours = getDiffInHours(diffInMillis);
		return hours / 24;
	}

	public static Long getDiffInSeconds (Long diffInMillis) {
		return diffInMillis / 1000;
	}

	public static String getHour(long timestamp){
		return hourFormat.format(new Date(timestamp));
	}

	public static String getDayOfMonth(long timestamp){
		return dayOfMonthFormat.format(new Date(timestamp));
	}

	public static String getDayOfWeek(long timestamp){
		return dayOfWeekFormat.format(new Date(timestamp));
	}

	public static String getMonth(long timestamp){
		return monthFormat.format(new Date(timestamp));
	}

	public static SimpleDateFormat getSimpleDateFormat() {
		return dateFormat;
	}
}
