/*
 * Runnable that swaps dialog 3 for dialog 2 on a Radio258183 when no TrackDetails exist, showing
 * only the AudioItem's title and description.
 */
package com.dortalin.find;

final class Radio258183NoInfoRunnable implements Runnable {
    Radio258183NoInfoRunnable(final Radio258183 radio, final AudioItem item) {
    	super();
    	this.radio = radio;
    	this.item = item;
    }

	final Radio258183 radio;
	final AudioItem item;

	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Unlike the TrackInfoCallback path, the dialog is prepared before the fields are filled,
        // and artist, album and year are always blank.
        radio.prepareTrackInfoDialog();
    	radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // The Shoutcast field is emptied on this path as well.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs once every field is assigned, so the views see this item only.
        radio.updateTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
 }
