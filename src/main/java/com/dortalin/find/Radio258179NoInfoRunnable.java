/*
 * Runnable that swaps dialog 3 for dialog 2 on a Radio258179 when no TrackDetails exist. It takes
 * the same steps as Radio258179TrackInfoCallback, except that ensureTrackInfoShown runs before the
 * fields are set rather than after showingTrackInfo is raised.
 */
package com.dortalin.find;

final class Radio258179NoInfoRunnable implements Runnable
{
	final Radio258179 radio;
	final AudioItem item;

	Radio258179NoInfoRunnable(
		Radio258179 owner,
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
		Radio258179.clearPendingTrackInfo(radio);
		Radio258179.ensureTrackInfoShown(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio258179.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
