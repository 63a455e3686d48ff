/*
 * Adapter from StreamInfoTask to one Radio258180 and one AudioItem: any StreamInfo,
 * StreamInfo.empty() after a failure included, goes with the bound item to showTrackInfo.
 */
package com.dortalin.find;

final class Radio258180LookupListener implements StreamInfoTask.TrackLoadCallback
{
	final Radio258180 radio;
	final AudioItem item;

	Radio258180LookupListener(
		Radio258180 owner,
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
			// StreamInfoTask passes the requested URL as this message.
			radio.lastBadHtml = message;
			break;
		}
	}
}
