/*
 * Runnable that replaces dialog 3 with dialog 2 on a Radio258180 when no TrackDetails exist. Its
 * steps match Radio258180TrackInfoCallback, except that ensureTrackInfoShown is called before the
 * fields are filled instead of after showingTrackInfo is set.
 */
package com.dortalin.find;

final class Radio258180NoInfoRunnable implements Runnable
{
	final Radio258180 radio;
	final AudioItem item;

	Radio258180NoInfoRunnable(
		Radio258180 owner,
		AudioItem item)
	{
		this.radio = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Opens dialog 2 with only the item's title and description; the artist, album, year and
		// Shoutcast fields are always blanked.
		radio.removeDialog(3);
		Radio258180.clearPendingTrackInfo(radio);
		Radio258180.ensureTrackInfoShown(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio258180.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
