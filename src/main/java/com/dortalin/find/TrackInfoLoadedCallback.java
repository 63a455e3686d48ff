/*
 * Takes the tag lookup result for one item and copies it into radio's shared track info fields. It
 * then swaps dialog 3 for dialog 2.
 */
package com.dortalin.find;

/**
 * Fills the track info fields for one item and shows dialog 2. When trackInfo is null, artist,
 * album and year become empty strings rather than null.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    
    final Radio258185 radio;
    final AudioItem item;
    
    TrackInfoLoadedCallback(final Radio258185 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackDetails trackInfo) {
        // Dialog 3 is removed before anything else, so it is already gone when dialog 2 appears.
        radio.removeDialog(3);
        // The reset runs before any field is assigned, so it cannot wipe the values set below.
        radio.resetTrackInfo();
        // The title and description come from item, never from trackInfo, so they are filled even
        // when the lookup failed.
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, whether or not trackInfo is present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The view is refreshed before the dialog is shown so that it displays the new fields.
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

}
