/*
 * Shows the track info dialog for an item with no fetched details. It closes dialog 3, calls
 * clearPendingTrackInfo and ensureTrackInfoShown, fills title and description from the item and
 * blanks the other fields before showing dialog 2.
 */
package com.dortalin.find;

final class Radio258181NoInfoRunnable implements Runnable {

	final Radio258181 radio;
	final AudioItem item;

	Radio258181NoInfoRunnable( Radio258181 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		//display the info
		radio.removeDialog( 3 );   
		Radio258181.clearPendingTrackInfo( radio );
		Radio258181.ensureTrackInfoShown( radio );

		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = ""; 
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description; 
		Radio258181.refreshTrackInfoViews( radio );
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );			           
	}
}
