/*
 * Wraps an int year with value equality and a hash equal to the year, plus a lazily created shared
 * placeholder holding -1. toString prints the year only when positive, so the placeholder and zero
 * show as no text.
 */
package it.drasalor.androidapp.model;

public class YearOfBirth {

	private static YearOfBirth emptyYearOfBirth;
	private int yearOfBirth;

	public YearOfBirth(int yearOfBirth) {
		this.yearOfBirth = yearOfBirth;
	}
	
	
	public static YearOfBirth getEmptyYearOfBirth() {
		if (emptyYearOfBirth == null) {
			emptyYearOfBirth = new YearOfBirth(-1);
		}
		return emptyYearOfBirth;
	}

	@Override
	public boolean equals(Object obj) {
		boolean same = false;
		if (obj instanceof YearOfBirth) {
			YearOfBirth entry = (YearOfBirth) obj;
			if (this.yearOfBirth == entry.yearOfBirth) {
				same = true;
			}
		}
		return same;
	}

	@Override
	public int hashCode() {
		return yearOfBirth;
	}
	
	@Override
	public String toString() {
		return yearOfBirth > 0 ? "" + yearOfBirth :  "";
	}
	
	public int getYearOfBirth() {
		return yearOfBirth;
	}
}
