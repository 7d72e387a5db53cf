/*
 * Maps server JSON into scheduled drasalor records and answers state questions about them. Each
 * record wraps a Suggestion parsed by Suggestion.mapJSONObject, and as a TimelineObject it reports
 * the DRASALOR type and is shown only while open. State codes 0 and 1 mean open and cancelled.
 * Whether a record is upcoming depends on the suggestion's time compared with the current clock.
 */
package it.drasalor.androidapp.model;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Drasalor implements TimelineObject{
	
	private Suggestion suggestion;
	private int rating;
	private int id;
	private int state;
	private long createdTime;
	private String mediaReference;
	
	/**
	 * A null or empty array gives an empty list; elements that fail to map are logged and skipped.
	 */
	public static List<Drasalor> getQuazzelsFromJSON(JSONArray json) {
		List<Drasalor> quazzels = new LinkedList<Drasalor>();
		if (json != null && json.length() > 0) {
			for (int i=0; i<json.length(); i++) {
				try {
					JSONObject jsonObject = json.getJSONObject(i);
					Drasalor drasalor = mapJSONObject(jsonObject);
					quazzels.add(drasalor);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return quazzels;
	}
	
	/**
	 * rating is not read from JSON and stays 0 unless setRating is called; the other keys are all
	 * required.
	 */
	public static Drasalor mapJSONObject (JSONObject jsonObject) throws JSONException {

		Drasalor drasalor = new Drasalor();
		JSONObject suggestionJSON = jsonObject.getJSONObject("suggestion");
		drasalor.setSuggestion(Suggestion.mapJSONObject(suggestionJSON));
		drasalor.setId(jsonObject.getInt("id"));
		drasalor.setMediaReference(jsonObject.getString("mediaReference"));
		drasalor.setState(jsonObject.getInt("state"));
		drasalor.setCreatedTime(jsonObject.getLong("created"));

		return drasalor;
	}	
	
	public Suggestion getSuggestion() {
		return suggestion;
	}

	public void setSuggestion(Suggestion suggestion) {
		this.suggestion = suggestion;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	@Override
	public SharedMomentType getType() {
		return SharedMomentType.DRASALOR;
	}

	@Override
	public boolean showObject() {
		// Only state 0 is shown, so a cancelled record or one in any other state is hidden from
		// the timeline.
		return isOpen();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	// state 0: open
	public boolean isOpen() {
		return (this.getState() == 0);
	}
	
	public boolean isUpcoming() {
		// The suggested time is compared with System.currentTimeMillis(), so it is treated as
		// epoch milliseconds; a null suggestion would throw here.
		return (this.getSuggestion().getSuggestedTime() > System.currentTimeMillis());		
	}
	
	/**
	 * Only a drasalor that is not cancelled and still in the future can be cancelled.
	 */
	public boolean isCancellable() {
		// For example, state 0 with a suggested time one hour ahead is cancellable, state 1 is
		// not, and state 0 with a time already passed is not.
		return (!isCancelled() && isUpcoming());
	}
	
	// state 1: cancelled
	public boolean isCancelled() {
		return (this.getState() == 1);
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getMediaReference() {
		return mediaReference;
	}

	public void setMediaReference(String mediaReference) {
		this.mediaReference = mediaReference;
	}

}
