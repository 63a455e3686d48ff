package com.dortalin.find;

/**
 * Same result as the callback without details: only title and description come from the item.
 * ensureTrackInfoShown runs before the fields are set here, not after.
 */
final class Radio258182$17 implements Runnable
{
    final Radio258182 $this;
    final AudioItem val$item;

    Radio258182$17(Radio258182 radio, AudioItem item)
    {
        $this = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        $this.removeDialog(3);
        Radio258182.clearPendingTrackInfo($this);
        Radio258182.ensureTrackInfoShown($this);
        $this.trackInfoTitle = val$item.title;
        $this.trackInfoArtist = "";
        $this.trackInfoAlbum = "";
        $this.trackInfoYear = "";
        $this.trackInfoShoutcast = "";
        $this.trackInfoDescription = val$item.description;
        Radio258182.refreshTrackInfoViews($this);
        $this.showingTrackInfo = true;
        $this.showDialog(2);
    }
}
