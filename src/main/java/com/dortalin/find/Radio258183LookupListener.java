/*
 * Bridges a StreamInfoTask to one Radio258183 and one AudioItem; every StreamInfo,
 * StreamInfo.empty() included, goes to showTrackInfo with the bound item.
 */
package com.dortalin.find;

final class Radio258183LookupListener implements StreamInfoTask.TrackLoadCallback {
    Radio258183LookupListener(final Radio258183 radio, final AudioItem audioItem) {
    	super();
    	this.radio = radio;
    	this.item = audioItem;
    }

	final Radio258183 radio;
	final AudioItem item;
    
	@Override
	public final void onLoaded(StreamInfo streamInfo) {
        radio.showTrackInfo(this.item, streamInfo);
    }

	@Override
	public final void onError(String theMessage, int code) {
    	// Only codes -3 and -1 store the message in lastBadHtml. Other errors are ignored here.
    	if ((code == -3) || (code == -1)) {
    		// StreamInfoTask passes its requested URL as this message.
    		radio.lastBadHtml = theMessage;
    	}
    }
 }
