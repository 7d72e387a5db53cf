/*
 * Models a suggestion received as server JSON. getSuggestionsFromJSON walks an array and hands
 * each element to mapJSONObject, which fills a new instance through its setters. The int state
 * drives the status checks (0 open, 1 accepted, 2 rejected, 3 canceled), and showObject lets
 * timeline code display only open suggestions. isUpcoming compares the suggested time with the
 * device clock in milliseconds, so isUpcoming and isCancellable can flip for the same object as
 * time passes.
 */
package it.drasalor.androidapp.model;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Suggestion implements TimelineObject {
	
	private int requestedUserId;
	private int requestingUserId;
	private UserProfile otherUser;
	private boolean seen;
	private long createdTime;
	private long suggestedTime;
	private int state;
	private int id;
	
	
	
    /**
     * An element that fails to map is printed and skipped, so the list can be shorter than the
     * array; null or empty input gives an empty list rather than null.
     */
    public static List<Suggestion> getSuggestionsFromJSON(JSONArray json) {
    	List<Suggestion> suggestions = new LinkedList<Suggestion>();
        if (json != null && json.length() > 0) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject jsonObject = json.getJSONObject(i);
                    Suggestion suggestion = mapJSONObject(jsonObject);
                    suggestions.add(suggestion);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return suggestions;
    }
    
    /**
     * state, id, requestedUserId, requestingUserId, created and suggestedDateTime are required and
     * throw JSONException when absent; a missing or null otherUser leaves that field null, and
     * seen stays false when its key is absent.
     */
    public static Suggestion mapJSONObject(JSONObject jsonObject) throws JSONException {
        Suggestion suggestion = new Suggestion();
        suggestion.setState(jsonObject.getInt("state"));
        suggestion.setId(jsonObject.getInt("id"));
        if (!jsonObject.isNull("otherUser")) {
        	JSONObject otherUser = jsonObject.getJSONObject("otherUser");
        	suggestion.setOtherUser(UserProfile.mapJSONObject(otherUser));
        }
        if (jsonObject.has("seen")) {
        	suggestion.setSeen(jsonObject.getBoolean("seen"));
        }
        suggestion.setRequestedUserId(jsonObject.getInt("requestedUserId"));
        suggestion.setRequestingUserId(jsonObject.getInt("requestingUserId"));
        
        suggestion.setCreatedTime(jsonObject.getLong("created"));
        suggestion.setSuggestedTime(jsonObject.getLong("suggestedDateTime"));
        
        
  
        return suggestion;
    }
    
    
    
    
	public boolean isOpen() {
		return this.state == 0;
	}
	
	public boolean isAccepted() {
		return this.state == 1;
	}
	
	public boolean isRejected() {
		return this.state == 2;
	}
	
	public boolean isCanceled() {
		return this.state == 3;
	}
	
	public boolean isUpcoming() {
		return this.getSuggestedTime() > System.currentTimeMillis();
	}
	
	/**
	 * Example: state 1 with suggestedTime an hour ahead returns true, so accepted suggestions
	 * remain cancellable; the same object returns false once that time has passed.
	 */
	public boolean isCancellable() {
		return !isCanceled() && isUpcoming() && !isRejected();
	}

	@Override
	public SharedMomentType getType() {
		return SharedMomentType.INVITATION;
	}


	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean showObject() {
		return this.isOpen();
	}
	
	public int getRequestingUserId() {
		return requestingUserId;
	}

	public void setRequestingUserId(int requestingUserId) {
		this.requestingUserId = requestingUserId;
	}

	public int getRequestedUserId() {
		return requestedUserId;
	}

	public void setRequestedUserId(int requestedUserId) {
		this.requestedUserId = requestedUserId;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getSuggestedTime() {
		return suggestedTime;
	}

	public void setSuggestedTime(long suggestedTime) {
		this.suggestedTime = suggestedTime;
	}

	public UserProfile getOtherUser() {
		return otherUser;
	}

	public void setOtherUser(UserProfile otherUser) {
		this.otherUser = otherUser;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}
}
