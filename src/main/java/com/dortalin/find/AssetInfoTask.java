/*
 * Reads track tags from an asset's descriptor as a TrackInfoTask, then hands the result, or null
 * when reading fails, to the callback.
 */
package com.dortalin.find;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets, and closes its descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

	private final TrackInfoCallback callback;

	public AssetInfoTask( TrackInfoCallback callback ) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground( AssetFileDescriptor... files ) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used; its offset and length pick the asset's bytes out
			// of the packaged file.
			retriever.setDataSource( files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength() );
			return UrlInfoTask.read( retriever );
		} catch( RuntimeException e ) {
			return null;
		} finally {
			UrlInfoTask.release( retriever );
			// The descriptor is closed here whether reading succeeded or not, so the caller must
			// not use it again.
			try {
				files[0].close();
			} catch( IOException e ) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute( TrackDetails details ) {
		callback.onTrackInfo( details );
	}
}
