/*
 * Takes the tag result for one AudioItem and shows it in dialog 2 of the owning Radio258180 in
 * place of dialog 3. Title and description come from the item, and the Shoutcast field is emptied
 * either way. All fields are assigned and refreshTrackInfoViews runs before ensureTrackInfoShown
 * and showDialog(2), so the dialog opens on this item's values.
 */
package com.dortalin.find;

final class Radio258180TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio258180 radio;
	final AudioItem item;

	Radio258180TrackInfoCallback(
		Radio258180 owner,
		AudioItem item)
	{
		this.radio = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails info)
	{
		radio.removeDialog(3);
		Radio258180.clearPendingTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year blanked so nothing from
		// an earlier track shows.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio258180.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio258180.ensureTrackInfoShown(radio);
		radio.showDialog(2);
	}
}
