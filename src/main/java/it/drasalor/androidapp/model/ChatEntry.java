/*
 * Holds one chat line for display: an image resource string, the message text and the side the
 * line is drawn on. The constructor routes all three values through the setters.
 */
package it.drasalor.androidapp.model;

public class ChatEntry {
	public final static int ORIENTATION_LEFT = 0;
	public final static int ORIENTATION_RIGHT = 1;	
	
	private String imageWebResource;
	private String chatMessage;
	/**
	 * Expected to be ORIENTATION_LEFT (0) or ORIENTATION_RIGHT (1), but neither the constructor
	 * nor the setter checks the value.
	 */
	private int orientation;
	
	public ChatEntry(String imageWebResource, String chatMessage, int orientation) {
		setImageWebResource(imageWebResource);
		setChatMessage(chatMessage);
		setOrientation(orientation);
	}

	public String getImageWebResource() {
		return imageWebResource;
	}

	public void setImageWebResource(String imageWebResource) {
		this.imageWebResource = imageWebResource;
	}

	public String getChatMessage() {
		return chatMessage;
	}

	public void setChatMessage(String chatMessage) {
		this.chatMessage = chatMessage;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	
}
