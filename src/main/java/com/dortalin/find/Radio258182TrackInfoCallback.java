/*
 * Takes the tag result for one AudioItem on behalf of Radio258182. The order is fixed: dialog 3 is
 * removed and clearPendingTrackInfo runs first, then every field is assigned and
 * refreshTrackInfoViews pushes them. showingTrackInfo is raised next, and only then do
 * ensureTrackInfoShown and showDialog(2) run, so the dialog opens on this item's values.
 */
package com.dortalin.find;

/**
 * Fills the track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Radio258182TrackInfoCallback implements TrackInfoCallback
{
    final Radio258182 radio;
    final AudioItem item;

    Radio258182TrackInfoCallback(Radio258182 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        radio.removeDialog(3);
        Radio258182.clearPendingTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // Without details, artist, album and year are cleared so values from a previously shown
        // item do not remain.
        if (trackdetails != null)
        {
            radio.trackInfoArtist = trackdetails.artist;
            radio.trackInfoAlbum = trackdetails.album;
            radio.trackInfoYear = trackdetails.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always empty on this path, whether or not details arrived.
        radio.trackInfoShoutcast = "";
        // The description always comes from the item, never from the tags.
        radio.trackInfoDescription = item.description;
        Radio258182.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio258182.ensureTrackInfoShown(radio);
        radio.showDialog(2);
    }
}
