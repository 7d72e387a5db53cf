/*
 * Builds one selector per calendar day from a server response whose first array element is an
 * object keyed by day strings. Each key's array is turned into a list of
 * QualifiedCalendarDayEntry, and the key is stored both as its raw text and as a parsed Date.
 */
package it.drasalor.androidapp.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateTimeSelector {
	private List<QualifiedCalendarDayEntry> calendarEntries;
	private String day;
	private Date dayDateTime;
	
	public static List<DateTimeSelector> getDateTimeSelectorsFromJSON(
			JSONArray json) {
		List<DateTimeSelector> dateTimeSelectors = new LinkedList<DateTimeSelector>();
		JSONObject selectorObject;
		try {
			// Only element 0 is read, so json must be non-null; an empty array throws
			// JSONException here, which is caught below and yields an empty list.
			selectorObject = json.getJSONObject(0);
			Iterator<String> keys = selectorObject.keys();
			// Keys are read as English day-month-year text; for example "05 Mar 2014" parses to
			// midnight of that day in the default time zone.
			DateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
			while (keys.hasNext()) {
				String dateString = keys.next();
				JSONArray calendarEntriesJSON = selectorObject.getJSONArray(dateString);
				List<QualifiedCalendarDayEntry> calendarDayEntries = QualifiedCalendarDayEntry.getCalendarEntriesFromJSON(calendarEntriesJSON);
				DateTimeSelector dateTimeSelector = new DateTimeSelector();
				dateTimeSelector.setCalendarEntries(calendarDayEntries);
				try {
					// A key that does not match the pattern is logged and leaves dayDateTime null,
					// but the selector is still added with its day string.
					dateTimeSelector.setDayDateTime(df.parse(dateString));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				dateTimeSelector.setDay(dateString);
				dateTimeSelectors.add(dateTimeSelector);
			}
		} catch (JSONException e) {
			// A JSONException partway through ends the loop, and the selectors built so far are
			// still returned.
			e.printStackTrace();
		}

		return dateTimeSelectors;
	}

	public List<QualifiedCalendarDayEntry> getCalendarEntries() {
		return calendarEntries;
	}

	public void setCalendarEntries(
			List<QualifiedCalendarDayEntry> calendarEntries) {
		this.calendarEntries = calendarEntries;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public Date getDayDateTime() {
		return dayDateTime;
	}

	public void setDayDateTime(Date dayDateTime) {
		this.dayDateTime = dayDateTime;
	}
}
