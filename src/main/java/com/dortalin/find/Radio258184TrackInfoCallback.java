/*
 * Receives the tag result for one AudioItem and shows it in dialog 2 of the Radio258184 in place
 * of dialog 3.
 */
package com.dortalin.find;

final class Radio258184TrackInfoCallback implements TrackInfoCallback
{
    final Radio258184 outer;
    final AudioItem item;
    
    Radio258184TrackInfoCallback(final Radio258184 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(final TrackDetails trackDetails) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so nothing from an earlier item stays
        // visible.
        if (trackDetails != null) {
            this.outer.trackInfoArtist = trackDetails.artist;
            this.outer.trackInfoAlbum = trackDetails.album;
            this.outer.trackInfoYear = trackDetails.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Emptied on both branches.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        // The views are updated and the flag is raised before prepareTrackInfoDialog and
        // showDialog(2) run.
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
