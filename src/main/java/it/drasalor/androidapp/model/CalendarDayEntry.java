package it.drasalor.androidapp.model;

/**
 * A day header in the appointment lists: day of month, day of week and month as display texts.
 * Two entries are equal when all three texts are equal.
 */
public class CalendarDayEntry {

	private String dayOfMonth;
	private String dayOfWeek;
	private String month;

	/**
	 * For example "3", "Monday", "May".
	 */
	public CalendarDayEntry(String dayOfMonth, String dayOfWeek, String month) {
		this.dayOfMonth = dayOfMonth;
		this.dayOfWeek = dayOfWeek;
		this.month = month;
	}

	public String getDayOfMonth() {
		return dayOfMonth;
	}

	public String getDayOfWeek() {
		return dayOfWeek;
	}

	public String getMonth() {
		return month;
	}

	/**
	 * The year is not compared, so the same day of another year counts as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean same = false;
		if (obj instanceof CalendarDayEntry) {
			CalendarDayEntry entry = (CalendarDayEntry) obj;
			same = textEquals(this.dayOfMonth, entry.dayOfMonth)
					&& textEquals(this.dayOfWeek, entry.dayOfWeek)
					&& textEquals(this.month, entry.month);
		}
		return same;
	}

	@Override
	public int hashCode() {
		int hash = dayOfMonth != null ? dayOfMonth.hashCode() : 0;
		hash = 31 * hash + (dayOfWeek != null ? dayOfWeek.hashCode() : 0);
		hash = 31 * hash + (month != null ? month.hashCode() : 0);
		return hash;
	}

	private static boolean textEquals(String text, String otherText) {
		return text == null ? otherText == null : text.equals(otherText);
	}
}
