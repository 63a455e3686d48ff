package com.dortalin.find;

/**
 * Fills the track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Radio258182$16 implements TrackInfoCallback
{
    final Radio258182 $this;
    final AudioItem val$item;

    Radio258182$16(Radio258182 radio, AudioItem item)
    {
        $this = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        $this.removeDialog(3);
        Radio258182.clearPendingTrackInfo($this);
        $this.trackInfoTitle = val$item.title;
        // Without details, artist, album and year are cleared so values from a previously shown
        // item do not remain.
        if (trackdetails != null)
        {
            $this.trackInfoArtist = trackdetails.artist;
            $this.trackInfoAlbum = trackdetails.album;
            $this.trackInfoYear = trackdetails.year;
        } else
        {
            $this.trackInfoArtist = "";
            $this.trackInfoAlbum = "";
            $this.trackInfoYear = "";
        }
        // Always empty on this path, whether or not details arrived.
        $this.trackInfoShoutcast = "";
        $this.trackInfoDescription = val$item.description;
        Radio258182.refreshTrackInfoViews($this);
        $this.showingTrackInfo = true;
        Radio258182.ensureTrackInfoShown($this);
        $this.showDialog(2);
    }
}
