/*
 * Maps server JSON into chat-list rows, each pairing a partner's profile with the last message
 * exchanged. getChatPartnersFromJSON walks an array and hands each element to mapJSONObject, which
 * passes the nested objects on to UserProfile.mapJSONObject and TextMessage.mapJSONObject.
 */
package it.drasalor.androidapp.model;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPartner {

	private UserProfile userProfile;
	private TextMessage lastMessage;
	
	/**
	 * A null or empty array gives an empty list; elements that throw JSONException are logged and
	 * left out, so the other rows still come through.
	 */
	public static List<ChatPartner> getChatPartnersFromJSON(JSONArray json) {
		List<ChatPartner> chatPartners = new LinkedList<ChatPartner>();
		if (json != null && json.length() > 0) {
			for (int i=0; i<json.length(); i++) {
				try {
					JSONObject jsonObject = json.getJSONObject(i);
					ChatPartner chatPartner = mapJSONObject(jsonObject);
					chatPartners.add(chatPartner);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return chatPartners;
	}
	
	/**
	 * Both userProfile and lastMessage must be present as objects; if either is absent,
	 * getJSONObject throws and getChatPartnersFromJSON skips the whole entry.
	 */
	public static ChatPartner mapJSONObject (JSONObject jsonObject) throws JSONException {
		ChatPartner chatPartner = new ChatPartner();
		JSONObject profileObject = jsonObject.getJSONObject("userProfile");
		UserProfile profile = UserProfile.mapJSONObject(profileObject);
		chatPartner.setUserProfile(profile);
		JSONObject messageObject = jsonObject.getJSONObject("lastMessage");
		TextMessage lastMessage = TextMessage.mapJSONObject(messageObject);
		chatPartner.setLastMessage(lastMessage);

		return chatPartner;

	}
	
	public UserProfile getUserProfile() {
		return userProfile;
	}
	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}
	public TextMessage getLastMessage() {
		return lastMessage;
	}
	public void setLastMessage(TextMessage lastMessage) {
		this.lastMessage = lastMessage;
	}
	
	
}
