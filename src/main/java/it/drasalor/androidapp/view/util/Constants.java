/*
 * Holds shared toast duration values and a maximum upload dimension of 500.
 */
package it.drasalor.androidapp.view.util;

import android.widget.Toast;

public class Constants
{

	public static int TOAST_LENGTH = Toast.LENGTH_SHORT;
	public static int TOAST_LENGTH_LONG = Toast.LENGTH_LONG;
	public static int MAX_UPLOAD_DIMENSION = 500;

}
