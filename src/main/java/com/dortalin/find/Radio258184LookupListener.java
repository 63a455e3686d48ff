/*
 * Bridges a StreamInfoTask to one Radio258184 and one AudioItem: every StreamInfo,
 * StreamInfo.empty() included, goes to showTrackInfoDialog.
 */
package com.dortalin.find;

final class Radio258184LookupListener implements StreamInfoTask.TrackLoadCallback
{
    final Radio258184 outer;
    final AudioItem item;
    
    Radio258184LookupListener(final Radio258184 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void onError(final String html, final int statusCode) {
        switch (statusCode) {
            default:
                break;
            case -3:
            case -1:
                // StreamInfoTask passes its requested URL as html; falling into case -2 adds
                // nothing.
                this.outer.lastBadHtml = html;
            case -2:
        }
    }
    
    @Override
    public void onLoaded(final StreamInfo streamInfo) {
        this.outer.showTrackInfoDialog(this.item, streamInfo);
    }
}
