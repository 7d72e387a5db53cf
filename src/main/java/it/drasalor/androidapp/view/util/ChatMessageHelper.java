/*
 * Reads voice-message details from chat messages whose whole text is a metadata tag holding a JSON
 * object, and formats durations as minutes and seconds. Each public getter pulls one JSON key
 * through getMetaDataAttributeValue. That method returns null for plain text, for a body that is
 * not valid JSON, or for a missing key.
 */
package it.drasalor.androidapp.view.util;

import android.util.Log;

import it.drasalor.androidapp.controller.service.BackendService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageHelper {

	/**
	 * Group 1 captures everything between the opening tag and the closing bracket; because
	 * matches() is used, the bracket must end the message.
	 */
	final static String META_DATA_CHAT_PATTERN = "\\[meta-data=(.*?)\\]";
	final static String IDENTIFIER_VOICE_MESSAGE = "voice-message";

	private static boolean isMetaDataChat ( String message ) {
		if ( message == null ) {
			return false;
		}
		Pattern pattern = Pattern.compile ( META_DATA_CHAT_PATTERN );
		Matcher matcher = pattern.matcher ( message );
		return matcher.matches ();
	}

	/**
	 * Truncates to whole seconds and zero-pads both parts: 125000 ms gives 125 s, then 2 min and 5
	 * s, so 02:05. Minutes above 99 print in full.
	 */
	public static String getDurationAsString ( long millis ) {
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		seconds = seconds % 60;
		String result = "";
		if ( minutes < 10 ) {
			result += "0" + minutes;
		} else {
			result += "" + minutes;
		}
		result += ":";
		if ( seconds < 10 ) {
			result += "0" + seconds;
		} else {
			result += "" + seconds;
		}
		return result;
	}

	private static String getMetaDataAttributeValue ( String key , String message ) {
		String result = null;
		if ( !isMetaDataChat ( message ) ) {
			Log.d ( "ChatMessageHelper" , "no metadata found in message=" + message );
			return null;
		}
		Pattern pattern = Pattern.compile ( META_DATA_CHAT_PATTERN );
		Matcher matcher = pattern.matcher ( message );
		if ( matcher.matches () ) {
			String group = matcher.group ( 1 );
			try {
				Log.d ( "ChatMessageHelper" , "jsonData=" + group + " key=" + key );
				JSONObject dataJSON = new JSONObject ( group );
				// JSONObject.get throws JSONException when the key is absent, and the catch turns
				// that into a null result.
				result = ( String ) dataJSON.get ( key );
			} catch ( JSONException e ) {
				Log.e ( "ChatMessageHelper" , "JSONException=" + e.getMessage () );
			}
		}
		return result;
	}

	public static boolean isVoiceMessage ( String message ) {
		String type = getMetaDataAttributeValue ( "type" , message );
		Log.d ( "ChatMessageHelper" , "type=" + type );
		// Calling equals on the constant makes a null type give false.
		return IDENTIFIER_VOICE_MESSAGE.equals ( type );
	}

	public static String getVoiceMessageURL ( String message ) {
		String reference = getMetaDataAttributeValue ( "reference" , message );
		Log.d ( "ChatMessageHelper" , "reference=" + reference );
		return BackendService.getRootURL () + "voice-messages/" + reference;
	}

	public static String getVoiceMessageDuration ( String message ) {
		String duration = getMetaDataAttributeValue ( "duration" , message );
		Log.d ( "ChatMessageHelper" , "duration=" + duration );
		return duration;
	}

}
