/*
 * Maps server JSON into buddy records: a user profile plus a numeric buddy value and flags for
 * blocking and for unseen messages, suggestions and quazzels. getBuddiesFromJSON walks an array
 * and hands each element to mapJSONObject, which passes the nested profile on to
 * UserProfile.mapJSONObject. getBuddy wraps an existing profile without any JSON.
 */
package it.drasalor.androidapp.model;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Buddy {
	
	private UserProfile userProfile;
	private double buddyValue;
	private boolean isBlocked;
	private boolean didBlock;
	private boolean hasUnseenMessages;
	private boolean hasUnseenSuggestions;
	private boolean hasUnseenQuazzels;

	/**
	 * Lenient parse: a null or empty array gives an empty list, and an element that fails to map
	 * is logged and skipped, so a three-element array with one bad element gives two buddies.
	 */
	public static List<Buddy> getBuddiesFromJSON(JSONArray json) {
		List<Buddy> buddies = new LinkedList<Buddy>();
		if (json != null && json.length() > 0) {
			for (int i=0; i<json.length(); i++) {
				try {
					JSONObject jsonObject = json.getJSONObject(i);
					Buddy buddy = mapJSONObject(jsonObject);
					buddies.add(buddy);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return buddies;
	}
	
	/**
	 * Every key read here is required; a missing or mistyped key makes the org.json getters throw
	 * JSONException, which leaves the whole element unmapped.
	 */
	public static Buddy mapJSONObject (JSONObject jsonObject) throws JSONException {
		Buddy buddy = new Buddy();
		JSONObject profileObject = jsonObject.getJSONObject("userProfile");
		UserProfile profile = UserProfile.mapJSONObject(profileObject);
		buddy.setUserProfile(profile);
		double buddyValue = jsonObject.getDouble("buddyValue");
		boolean isBlocked = jsonObject.getBoolean("isBlocked");
		buddy.setBlocked(isBlocked);
		boolean didBlock = jsonObject.getBoolean("didBlock");
		buddy.setDidBlock(didBlock);
		boolean hasUnseenMessages = jsonObject.getBoolean("hasUnseenMessages");
		buddy.setHasUnseenMessages(hasUnseenMessages);
		boolean hasUnseenSuggestions = jsonObject.getBoolean("hasUnseenSuggestions");
		buddy.setHasUnseenSuggestions(hasUnseenSuggestions);
		boolean hasUnseenQuazzels = jsonObject.getBoolean("hasUnseenQuazzels");
		buddy.setHasUnseenQuazzels(hasUnseenQuazzels);
		buddy.setBuddyValue(buddyValue);
		return buddy;
	}
	
	/**
	 * Only the profile is set; buddyValue stays 0.0 and every flag stays false.
	 */
	public static Buddy getBuddy(UserProfile profile) {
		Buddy buddy = new Buddy();
		buddy.setUserProfile(profile);
		return buddy;
	}
	
	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public double getBuddyValue() {
		return buddyValue;
	}

	public void setBuddyValue(double buddyValue) {
		this.buddyValue = buddyValue;
	}

	public boolean isBlocked() {
		return isBlocked;
	}

	public void setBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public boolean didBlock() {
		return didBlock;
	}

	public void setDidBlock(boolean didBlock) {
		this.didBlock = didBlock;
	}

	public boolean isHasUnseenMessages() {
		return hasUnseenMessages;
	}

	public void setHasUnseenMessages(boolean hasUnseenMessages) {
		this.hasUnseenMessages = hasUnseenMessages;
	}

	public boolean isHasUnseenSuggestions() {
		return hasUnseenSuggestions;
	}

	public void setHasUnseenSuggestions(boolean hasUnseenSuggestions) {
		this.hasUnseenSuggestions = hasUnseenSuggestions;
	}

	public boolean isHasUnseenQuazzels() {
		return hasUnseenQuazzels;
	}

	public void setHasUnseenQuazzels(boolean hasUnseenQuazzels) {
		this.hasUnseenQuazzels = hasUnseenQuazzels;
	}
	
}
