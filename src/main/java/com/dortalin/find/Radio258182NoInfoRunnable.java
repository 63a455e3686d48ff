/*
 * Runnable that moves a Radio258182 from dialog 3 to dialog 2 when no tag result is available,
 * taking nothing but the AudioItem's title and description.
 */
package com.dortalin.find;

/**
 * Same result as the callback without details: only title and description come from the item.
 * ensureTrackInfoShown runs before the fields are set here, not after.
 */
final class Radio258182NoInfoRunnable implements Runnable
{
    final Radio258182 radio;
    final AudioItem item;

    Radio258182NoInfoRunnable(Radio258182 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio258182.clearPendingTrackInfo(radio);
        Radio258182.ensureTrackInfoShown(radio);
        radio.trackInfoTitle = item.title;
        // Each field is blanked so nothing from the previously shown item remains.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after every field is assigned, so the views receive this item's values only.
        Radio258182.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
