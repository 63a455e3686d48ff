/*
 * Copies one AudioItem and its tag result into the Radio258183 track-info fields and opens dialog
 * 2. Title and description come from the item; artist, album and year come from the details, or
 * are blank when the details are null; the Shoutcast field is always emptied.
 */
package com.dortalin.find;

final class Radio258183TrackInfoCallback implements TrackInfoCallback {
    Radio258183TrackInfoCallback(final Radio258183 radio, final AudioItem item) {
    	super();
    	this.radio = radio;
    	this.item = item;
    }

	final Radio258183 radio;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown with the new track info.
        radio.removeDialog(3);
        radio.resetTrackInfo();
    	radio.trackInfoTitle = this.item.title;
    	if (details != null) {
	    	radio.trackInfoArtist = details.artist;
	    	radio.trackInfoAlbum = details.album;
	    	radio.trackInfoYear = details.year;
    	} else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = this.item.description;
    	radio.updateTrackInfoFields();
        // The fields are updated and the flag is raised before prepareTrackInfoDialog, the reverse
        // of Radio258183NoInfoRunnable.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
 }
