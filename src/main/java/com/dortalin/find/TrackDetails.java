package com.dortalin.find;

/**
 * The tags of an audio file; a field is "" when the file has no such tag. bitrate is in bit/s.
 */
public final class TrackDetails {

	private static final TrackDetails EMPTY = new TrackDetails();

	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public int bitrate;

	public static TrackDetails empty() {
		return EMPTY;
	}
}
