/*
 * Plain holder that StreamInfoTask fills field by field from the seven status values; each int
 * stays 0 and the title "" unless set.
 */
package com.dortalin.find;

/**
 * A SHOUTcast server's status line: listeners, stream status, bitrate (kbit/s) and the song playing.
 */
public final class StreamInfo {

	/**
	 * One shared instance returned on every StreamInfoTask failure, so callers test for it with
	 * ==; its public fields must be left untouched.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Package-private, so only code in this package, such as StreamInfoTask, sets it.
	 */
	String songTitle = "";

	/**
	 * No information; callers compare with this instance.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * @return the song playing, "" when none.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
