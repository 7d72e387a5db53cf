package it.drasalor.androidapp.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification switch of the user, JSON {"id":int,"key":string,"state":int}. State 1 means on
 * and 0 off; it is sent back to the backend as this number.
 */
public class NotificationSetting {

	private static final int STATE_OFF = 0;
	private static final int STATE_ON = 1;

	private int id;
	private String key;
	private int state;

	/**
	 * id, key and state are required, and a missing one throws JSONException. A boolean state is
	 * read as 1 for true and 0 for false.
	 */
	public static NotificationSetting mapJSONObject(JSONObject jsonObject) throws JSONException {
		NotificationSetting notificationSetting = new NotificationSetting();
		notificationSetting.id = jsonObject.getInt("id");
		notificationSetting.key = jsonObject.getString("key");
		Object state = jsonObject.get("state");
		if (state instanceof Boolean) {
			notificationSetting.setState((Boolean) state ? STATE_ON : STATE_OFF);
		} else {
			notificationSetting.setState(jsonObject.getInt("state"));
		}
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
