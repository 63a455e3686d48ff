/*
 * Mutable tag holder; each field starts as "", so it holds null only if code assigns null.
 */
package com.dortalin.find;

/**
 * The tags of an audio file that the track info shows; a field is "" when the file has no such tag.
 */
public final class TrackDetails {

	public String artist = "";
	public String album = "";
	public String year = "";
}
