/*
 * Pairs one time slot as seen by this user and by the other user, each with its own quality code,
 * and combines the two codes into one quality. Entries come from server JSON through
 * getCalendarEntriesFromJSON and mapJSONObject. getQuality lets expired, blocked and
 * self-suggestion codes override the rest, and otherwise takes the weaker of good, normal and bad.
 */
package it.drasalor.androidapp.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualifiedCalendarDayEntry {
	/**
	 * Quality codes 0 to 5; getQuality gives expired the highest precedence, then blocked and
	 * self-suggestion, then bad, normal and good.
	 */
	public static final int DRASALOR_TIME_QUALITY_GOOD = 0;
	public static final int DRASALOR_TIME_QUALITY_NORMAL = 1;
	public static final int DRASALOR_TIME_QUALITY_BAD = 2;
	public static final int DRASALOR_TIME_QUALITY_EXPIRED = 3;
	public static final int DRASALOR_TIME_QUALITY_BLOCKED_DRASALOR = 4;
	public static final int DRASALOR_TIME_QUALITY_SELF_SUGGESTION = 5;
	
	Date thisUserDateTime;
	Date otherUserDateTime;
	int thisUserQuality;
	int otherUserQuality;
	
	public QualifiedCalendarDayEntry() {
	}
	
	/**
	 * The quality keys and both nested dateTime objects are required and throw JSONException when
	 * missing. The dates are parsed as "yyyy-MM-dd HH:mm" in the default time zone, for example
	 * "2014-03-05 18:30".
	 */
	public static QualifiedCalendarDayEntry mapJSONObject(JSONObject jsonObject) throws JSONException {		
		QualifiedCalendarDayEntry calendarEntry = new QualifiedCalendarDayEntry();
		calendarEntry.setThisUserQuality(jsonObject.getInt("thisQuality"));
		calendarEntry.setOtherUserQuality(jsonObject.getInt("otherQuality"));
		JSONObject thisDateTimeJSON = jsonObject.getJSONObject("thisDateTime");
		JSONObject otherDateTimeJSON = jsonObject.getJSONObject("otherDateTime");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			// If the first date fails to parse, the second is never attempted; both stay null
			// while the qualities are still kept.
			calendarEntry.setThisUserDateTime(df.parse(thisDateTimeJSON.getString("date")));
			calendarEntry.setOtherUserDateTime(df.parse(otherDateTimeJSON.getString("date")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return calendarEntry;
	}
	
	/**
	 * A null or empty array gives an empty list, and an element that throws JSONException is
	 * logged and skipped.
	 */
	public static List<QualifiedCalendarDayEntry> getCalendarEntriesFromJSON(
			JSONArray json) {
		List<QualifiedCalendarDayEntry> calendarEntries = new LinkedList<QualifiedCalendarDayEntry>();
		if (json != null && json.length() > 0) {
			for (int i=0; i<json.length(); i++) {
				try {
					JSONObject jsonObject = json.getJSONObject(i);
					QualifiedCalendarDayEntry calendarEntry = QualifiedCalendarDayEntry.mapJSONObject(jsonObject);
					calendarEntries.add(calendarEntry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return calendarEntries;		
	}
	

	public QualifiedCalendarDayEntry(Date thisUserDateTime,
			Date otherUserDateTime, int thisUserQuality, int otherUserQuality) {
		this.thisUserDateTime = thisUserDateTime;
		this.otherUserDateTime = otherUserDateTime;
		this.thisUserQuality = thisUserQuality;
		this.otherUserQuality = otherUserQuality;
	}
	
	/**
	 * get the quality depending on both users time qualities
	 * (least quality wins)
	 */
	public int getQuality() {
		// Starts at BAD, so any pairing not matched below, such as this GOOD with other BAD or
		// other SELF_SUGGESTION, stays BAD.
		int quality = DRASALOR_TIME_QUALITY_BAD;
		// EXPIRED on either side beats everything else, including a blocked or self-suggested
		// slot.
		if (this.thisUserQuality == DRASALOR_TIME_QUALITY_EXPIRED || this.otherUserQuality == DRASALOR_TIME_QUALITY_EXPIRED) {
			quality = DRASALOR_TIME_QUALITY_EXPIRED;
		} else {
			// This user's BLOCKED or SELF_SUGGESTION wins next; for example, this 5 with other 0
			// gives 5.
			switch (this.thisUserQuality) {
			case (DRASALOR_TIME_QUALITY_BLOCKED_DRASALOR):
				quality = DRASALOR_TIME_QUALITY_BLOCKED_DRASALOR;
				break;
			case (DRASALOR_TIME_QUALITY_SELF_SUGGESTION):
				quality = DRASALOR_TIME_QUALITY_SELF_SUGGESTION;
				break;
			default:
				// Here this user's code is GOOD, NORMAL or BAD, or another value that falls
				// through as well; the other user's code decides the result.
				switch(this.otherUserQuality) {
				case (DRASALOR_TIME_QUALITY_BLOCKED_DRASALOR):
					quality = DRASALOR_TIME_QUALITY_BLOCKED_DRASALOR;
					break;
				case (DRASALOR_TIME_QUALITY_GOOD):
					// Worked cases: this 0 with other 0 gives GOOD, this 1 with other 0 gives
					// NORMAL, this 2 with other 0 stays BAD.
					if (this.thisUserQuality == DRASALOR_TIME_QUALITY_GOOD) {
						quality = DRASALOR_TIME_QUALITY_GOOD;
					} else if (this.thisUserQuality != DRASALOR_TIME_QUALITY_BAD) {
						quality = DRASALOR_TIME_QUALITY_NORMAL;
					}
					break;
				case (DRASALOR_TIME_QUALITY_NORMAL):
					// Other NORMAL can give at best NORMAL: this 0 or 1 gives NORMAL, this 2 stays
					// BAD.
					if (this.thisUserQuality != DRASALOR_TIME_QUALITY_BAD) {
						quality = DRASALOR_TIME_QUALITY_NORMAL;
					}
					break;
				}
				break;
			}
		}

		return quality;
	}

	public int getOtherUserQuality() {
		return otherUserQuality;
	}


	public void setOtherUserQuality(int otherUserQuality) {
		this.otherUserQuality = otherUserQuality;
	}


	public int getThisUserQuality() {
		return thisUserQuality;
	}


	public void setThisUserQuality(int thisUserQuality) {
		this.thisUserQuality = thisUserQuality;
	}


	public Date getThisUserDateTime() {
		return thisUserDateTime;
	}


	public void setThisUserDateTime(Date thisUserDateTime) {
		this.thisUserDateTime = thisUserDateTime;
	}


	public Date getOtherUserDateTime() {
		return otherUserDateTime;
	}


	public void setOtherUserDateTime(Date otherUserDateTime) {
		this.otherUserDateTime = otherUserDateTime;
	}
	
}
