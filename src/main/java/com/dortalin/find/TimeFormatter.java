/*
 * Converts a millisecond position into an m:ss string; minutes never roll over into hours, so
 * 3600000 gives "60:00".
 */
package com.dortalin.find;

import java.util.Locale;

public class TimeFormatter {

	/**
	 * A playback position as minutes and seconds: 0 gives "0:00", 75000 gives "1:15".
	 */
	public static String format( int millis ) {
		// Leftover milliseconds are dropped, so 1999 gives "0:01".
		int seconds = millis / 1000;
		return String.format( Locale.US, "%d:%02d", seconds / 60, seconds % 60 );
	}
}
