/*
 * Bridges a StreamInfoTask to one Radio258182: any StreamInfo, StreamInfo.empty() after a failure
 * included, is passed with the bound item to showTrackInfo.
 */
package com.dortalin.find;

/**
 * Receives the load result for one item. Failure codes -1 and -3 keep the returned text in
 * lastBadHtml; other codes change nothing.
 */
final class Radio258182LookupListener implements StreamInfoTask.TrackLoadCallback
{
    final Radio258182 radio;
    final AudioItem item;

    Radio258182LookupListener(Radio258182 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String html, int statusCode)
    {
        switch (statusCode)
        {
        default:
            break;

        case -1:
        case -3:
            // StreamInfoTask passes the requested URL here, so that URL is what lastBadHtml
            // receives; a timeout (-2) leaves the field unchanged.
            radio.lastBadHtml = html;
            break;
        }
    }
}
