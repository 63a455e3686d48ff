/*
 * Runnable that removes the dialog with id 3 and opens the dialog with id 2. It fills radio's
 * track info with only the AudioItem's title and description and blanks the other fields. It sets
 * them after prepareTrackInfoDialog and before refreshTrackInfoView runs.
 */
package com.dortalin.find;

final class TrackInfoFallbackTask implements Runnable {
    
    final Radio258185 radio;
    final AudioItem item;
    
    TrackInfoFallbackTask(final Radio258185 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
