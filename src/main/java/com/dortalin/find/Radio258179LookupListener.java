/*
 * Adapter from StreamInfoTask to one Radio258179 and one AudioItem: every StreamInfo, including
 * StreamInfo.empty() after a failure, reaches showTrackInfo with the bound item.
 */
package com.dortalin.find;

final class Radio258179LookupListener implements StreamInfoTask.TrackLoadCallback
{
	final Radio258179 radio;
	final AudioItem item;

	Radio258179LookupListener(
		Radio258179 owner,
		AudioItem item)
	{
		this.radio = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int statusCode)
	{
		// Only status codes -3 and -1 keep the message in lastBadHtml; every other code is
		// dropped.
		switch (statusCode)
		{
		case -3:
		case -1:
			// StreamInfoTask passes its requested URL as this message.
			radio.lastBadHtml = message;
			break;
		}
	}
}
