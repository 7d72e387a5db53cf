/*
 * Display record for one missed call: the caller's profile plus the picture, name and online state
 * copied out of it, and a call time kept as text.
 */
package it.drasalor.androidapp.model;

public class MissedCallEntry {
	
	private UserProfile partnerProfile;
	private String imageWebResource;
	private String userName;
	private String callTime;
	private Boolean online;
	
	/**
	 * partnerProfile must be non-null; picture, name and online state are copied once here, so
	 * later changes to the profile do not update these fields.
	 */
	public MissedCallEntry(UserProfile partnerProfile, String callTime) {
		this.partnerProfile = partnerProfile;
		this.setImageWebResource(partnerProfile.getProfilePic());
		this.setUserName(partnerProfile.getName());
		this.setCallTime(callTime);
		this.setOnline(partnerProfile.getIsOnline());
	}

	public String getImageWebResource() {
		return imageWebResource;
	}

	public void setImageWebResource(String imageWebResource) {
		this.imageWebResource = imageWebResource;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCallTime() {
		return callTime;
	}

	public void setCallTime(String callTime) {
		this.callTime = callTime;
	}

	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public UserProfile getPartnerProfile() {
		return partnerProfile;
	}

	public void setPartnerProfile(UserProfile partnerProfile) {
		this.partnerProfile = partnerProfile;
	}
		
}
