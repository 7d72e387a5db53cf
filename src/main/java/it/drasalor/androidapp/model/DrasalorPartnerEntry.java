/*
 * Display record for one drasalor partner row: picture resource, name, birth year, appointment
 * time, the languages taught and learned, and an online flag. Every value is held as text, already
 * formatted by the caller, and stored as given, with no parsing or checks. The online flag is a
 * boxed Boolean rather than a primitive.
 */
package it.drasalor.androidapp.model;

public class DrasalorPartnerEntry {
	
	private String imageWebResource;
	private String drasalorPartnerName;
	/**
	 * Kept as a string, so no numeric checks or age arithmetic happen here.
	 */
	private String drasalorPartnerYearOfBirth;
	/**
	 * Stored as preformatted text; nothing in this class parses or orders it.
	 */
	private String drasalorAppointmentDateTime;
	private String drasalorLanguageTeach;
	private String drasalorLanguageLearn;
	/**
	 * Boxed, so it can hold null; unboxing a null result of getIsOnline in a boolean expression
	 * would throw NullPointerException.
	 */
	private Boolean isOnline;

	/**
	 * Stores all seven arguments exactly as passed, nulls included.
	 */
	public DrasalorPartnerEntry(String imageWebResource,
			String drasalorPartnerName, String drasalorPartnerYearOfBirth,
			String drasalorAppointmentDateTime, String drasalorLanguageTeach,
			String drasalorLanguageLearn, Boolean isOnline) {
		this.imageWebResource = imageWebResource;
		this.drasalorPartnerName = drasalorPartnerName;
		this.drasalorPartnerYearOfBirth = drasalorPartnerYearOfBirth;
		this.drasalorAppointmentDateTime = drasalorAppointmentDateTime;
		this.drasalorLanguageTeach = drasalorLanguageTeach;
		this.drasalorLanguageLearn = drasalorLanguageLearn;
		this.isOnline = isOnline;
	}

	public String getImageWebResource() {
		return imageWebResource;
	}

	public void setImageWebResource(String imageWebResource) {
		this.imageWebResource = imageWebResource;
	}

	public String getDrasalorPartnerName() {
		return drasalorPartnerName;
	}

	public void setDrasalorPartnerName(String drasalorPartnerName) {
		this.drasalorPartnerName = drasalorPartnerName;
	}

	public String getDrasalorPartnerYearOfBirth() {
		return drasalorPartnerYearOfBirth;
	}

	public void setDrasalorPartnerYearOfBirth(String drasalorPartnerYearOfBirth) {
		this.drasalorPartnerYearOfBirth = drasalorPartnerYearOfBirth;
	}

	public String getDrasalorAppointmentDateTime() {
		return drasalorAppointmentDateTime;
	}

	public void setDrasalorAppointmentDateTime(String drasalorAppointmentDateTime) {
		this.drasalorAppointmentDateTime = drasalorAppointmentDateTime;
	}

	public String getDrasalorLanguageTeach() {
		return drasalorLanguageTeach;
	}

	public void setDrasalorLanguageTeach(String drasalorLanguageTeach) {
		this.drasalorLanguageTeach = drasalorLanguageTeach;
	}

	public String getDrasalorLanguageLearn() {
		return drasalorLanguageLearn;
	}

	public void setDrasalorLanguageLearn(String drasalorLanguageLearn) {
		this.drasalorLanguageLearn = drasalorLanguageLearn;
	}

	public Boolean getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(Boolean isOnline) {
		this.isOnline = isOnline;
	}
		
}
