/*
 * Runnable that swaps dialog 3 for dialog 2 on a Radio258184 without TrackDetails; title and
 * description come from the item, and artist, album, year and Shoutcast are blanked.
 */
package com.dortalin.find;

final class Radio258184NoInfoRunnable implements Runnable
{
    final Radio258184 outer;
    final AudioItem item;
    
    Radio258184NoInfoRunnable(final Radio258184 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        // Unlike Radio258184TrackInfoCallback, prepareTrackInfoDialog runs here before the fields
        // are filled.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
