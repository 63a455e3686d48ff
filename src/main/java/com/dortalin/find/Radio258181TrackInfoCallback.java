/*
 * Fills radio's track info fields from a TrackDetails result and the item, then shows dialog 2;
 * closing dialog 3 and calling clearPendingTrackInfo come first.
 */
package com.dortalin.find;

final class Radio258181TrackInfoCallback implements TrackInfoCallback {

	final Radio258181 radio;
	final AudioItem item;

	Radio258181TrackInfoCallback( Radio258181 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackDetails td ) {

		//display the info
		radio.removeDialog( 3 );   
		Radio258181.clearPendingTrackInfo( this.radio );

		radio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left empty like the
		// other blank fields.
		if( null != td ) {
			radio.trackInfoArtist = td.artist;
			radio.trackInfoAlbum = td.album; 
			radio.trackInfoYear = td.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = ""; 
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description; 
		Radio258181.refreshTrackInfoViews( radio );
		// Here ensureTrackInfoShown runs after the fields are set, while Radio258181NoInfoRunnable
		// calls it before them.
		radio.showingTrackInfo = true;     
		Radio258181.ensureTrackInfoShown( radio );

		radio.showDialog( 2 );
	}
}
