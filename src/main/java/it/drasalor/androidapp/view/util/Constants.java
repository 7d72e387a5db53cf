package it.drasalor.androidapp.view.util;

/**
 * The fields are static but not final, so any caller can change them.
 */
public class Constants
{

	//Toast.LENGTH_SHORT etc. are just 0 and 1
	public static int TOAST_LENGTH = 0;
	public static int TOAST_LENGTH_LONG = 1;
	public static int MAX_UPLOAD_DIMENSION = 500;

}
