/*
 * Runs a MediaMetadataRetriever on the task's background thread to read artist, album and year for
 * one source. The result goes to the callback on the main thread, and any runtime failure is
 * passed on as null.
 */
package com.dortalin.find;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file by URL (http or https) or file path.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackDetails> {

	private final TrackInfoCallback callback;

	public UrlInfoTask( TrackInfoCallback callback ) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground( String... urls ) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only urls[0] is read. Sources with an http or https scheme use the overload that
			// takes a header map, passed here empty.
			if( urls[0].startsWith( "http:" ) || urls[0].startsWith( "https:" ) ) {
				retriever.setDataSource( urls[0], new HashMap<String, String>() );
			} else {
				retriever.setDataSource( urls[0] );
			}
			return read( retriever );
		} catch( RuntimeException e ) {
			return null;
		} finally {
			// The finally block releases the retriever on both the result path and the null path.
			release( retriever );
		}
	}

	@Override
	protected void onPostExecute( TrackDetails details ) {
		callback.onTrackInfo( details );
	}

	static TrackDetails read( MediaMetadataRetriever retriever ) {
		TrackDetails details = new TrackDetails();
		details.artist = tag( retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST );
		details.album = tag( retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM );
		details.year = tag( retriever, MediaMetadataRetriever.METADATA_KEY_YEAR );
		String date = tag( retriever, MediaMetadataRetriever.METADATA_KEY_DATE );
		// With no year tag, the year is taken from the first four characters of the date tag, so a
		// date of "20051230" gives "2005". A date shorter than four characters leaves the year
		// empty.
		if( details.year.isEmpty() && 4 <= date.length() ) {
			details.year = date.substring( 0, 4 );
		}
		return details;
	}

	private static String tag( MediaMetadataRetriever retriever, int key ) {
		String value = retriever.extractMetadata( key );
		// Missing tags become empty strings, so read never leaves a field null.
		return null == value ? "" : value.trim();
	}

	static void release( MediaMetadataRetriever retriever ) {
		try {
			retriever.release();
		} catch( Exception e ) {
			// nothing more to free
		}
	}
}
