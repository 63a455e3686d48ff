/*
 * Forwards a loaded stream's info to radio.showTrackInfo along with the item looked up; on error,
 * it keeps the returned html in radio.lastBadHtml only for status codes -3 and -1.
 */
package com.dortalin.find;

final class Radio258181LookupListener implements StreamInfoTask.TrackLoadCallback {

	final Radio258181 radio;
	final AudioItem item;

	Radio258181LookupListener( Radio258181 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded( StreamInfo streamInfo ) {
		this.radio.showTrackInfo( this.item, streamInfo );
	}

	@Override
	public final void onError( String html, int statusCode ) {
		if (statusCode != -3 && statusCode != -1 )
			return;
		radio.lastBadHtml = html;
	}
}
