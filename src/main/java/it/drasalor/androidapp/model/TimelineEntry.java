/*
 * Models one timeline item: source and target user ids, an id, a type string and the
 * TimelineObject built from the nested referenceObject. getTimelineEntriesFromJSON maps each array
 * element through mapJSONObject, and showEntry leaves visibility to the wrapped object.
 */
package it.drasalor.androidapp.model;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineEntry {
	
	private int userSource;
	private int userTarget;
	private TimelineObject referenceObject;
	private int id;
	private String type;
	
	/**
	 * Requires referenceObject to be set, as mapJSONObject does; on a freshly constructed entry it
	 * is null and this call throws NullPointerException.
	 */
	public boolean showEntry() {
		return this.referenceObject.showObject();
	}
	
	 /**
	  * Null or empty input gives an empty list; an element that throws, including one with an
	  * unknown type, is printed and skipped.
	  */
	 public static List<TimelineEntry> getTimelineEntriesFromJSON(JSONArray json) {
	    	List<TimelineEntry> entries = new LinkedList<TimelineEntry>();
	        if (json != null && json.length() > 0) {
	            for (int i = 0; i < json.length(); i++) {
	                try {
	                    JSONObject jsonObject = json.getJSONObject(i);
	                    TimelineEntry entry = mapJSONObject(jsonObject);
	                    entries.add(entry);
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            }
	        }

	        return entries;
	    }
	    
	    /**
	     * referenceObject is read before the type check, so a missing object fails first; then
	     * only "message" is mapped, with TextMessage.mapJSONObject, and any other type throws
	     * JSONException.
	     */
	    public static TimelineEntry mapJSONObject(JSONObject jsonObject) throws JSONException {
	        TimelineEntry timelineEntry = new TimelineEntry();
	        timelineEntry.setUserSource(jsonObject.getInt("userSource"));
	        timelineEntry.setUserTarget(jsonObject.getInt("userTarget"));
	        timelineEntry.setId(jsonObject.getInt("id"));
	        String type = jsonObject.getString("type");
	        timelineEntry.setType(type);
	        JSONObject referenceObject = jsonObject.getJSONObject("referenceObject");
	        if ("message".equals(type)) {
	           timelineEntry.setReferenceObject(TextMessage.mapJSONObject(referenceObject));
	        } else {
	        	throw new JSONException("unknown timeline type:" + type);
	        }
	        return timelineEntry;
	    }

	public int getUserSource() {
		return userSource;
	}

	public void setUserSource(int userSource) {
		this.userSource = userSource;
	}

	public int getUserTarget() {
		return userTarget;
	}

	public void setUserTarget(int userTarget) {
		this.userTarget = userTarget;
	}

	public TimelineObject getReferenceObject() {
		return referenceObject;
	}

	public void setReferenceObject(TimelineObject referenceObject) {
		this.referenceObject = referenceObject;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}


}
