/*
 * Implemented per activity to copy the tags into dialog 2; implementations must handle a null
 * argument.
 */
package com.dortalin.find;

/**
 * Gets the tags of an audio file on the main thread; null when they could not be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo( TrackDetails details );
}
