package it.drasalor.androidapp.view.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Helpers {

	/**
	 * The full stack trace as printStackTrace writes it, including the "Caused by" sections.
	 */
	public static String stackTraceToString(Throwable throwable) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);
		printWriter.flush();
		return stringWriter.toString();
	}
}
