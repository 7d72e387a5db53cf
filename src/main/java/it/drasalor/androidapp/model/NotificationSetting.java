package it.drasalor.androidapp.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification switch of the user, JSON {"id":int,"key":string,"state":int}. State 1 means on
 * and 0 off; it is sent back to the backend as this number.
 */
public class NotificationSetting {

	private int id;
	private String key;
	private int state;

	/**
	 * id, key and state are required, and a missing one throws JSONException.
	 */
	public static NotificationSetting mapJSONObject(JSONObject jsonObject) throws JSONException {
		NotificationSetting notificationSetting = new NotificationSetting();
		notificationSetting.id = jsonObject.getInt("id");
		notificationSetting.key = jsonObject.getString("key");
		notificationSetting.setState(jsonObject.getInt("state"));
		return notificationSetting;
	}

	public int getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public int getState() {
		return state;
	}

	/**
	 * Changes only this local copy; UpdateNotificationSettingTask sends it to the backend.
	 */
	public void setState(int state) {
		this.state = state;
	}
}
