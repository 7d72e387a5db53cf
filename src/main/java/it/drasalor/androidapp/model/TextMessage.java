package it.drasalor.androidapp.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message, JSON {"id","senderId","message","created","seen"}. Voice messages are text
 * messages whose text holds the meta-data read by ChatMessageHelper.
 */
public class TextMessage implements TimelineObject {

	private int senderId;
	private String message;
	/**
	 * Boxed, so a message built locally before the server has stored it has no time (null).
	 */
	private Long createdTime;
	private boolean seen;

	/**
	 * senderId (the sender's user id), message and created (epoch milliseconds) are required, and
	 * a missing one throws JSONException. An absent seen leaves it false. The id is not read:
	 * timeline entries carry their own id.
	 */
	public static TextMessage mapJSONObject(JSONObject jsonObject) throws JSONException {
		TextMessage textMessage = new TextMessage();
		textMessage.senderId = jsonObject.getInt("senderId");
		textMessage.setMessage(jsonObject.getString("message"));
		textMessage.createdTime = jsonObject.getLong("created");
		if (jsonObject.has("seen")) {
			textMessage.seen = jsonObject.getBoolean("seen");
		}
		return textMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public boolean isSeen() {
		return seen;
	}

	public int getSenderId() {
		return senderId;
	}

	@Override
	public boolean showObject() {
		return true;
	}

	@Override
	public SharedMomentType getType() {
		return SharedMomentType.MESSAGE;
	}
}
