/*
 * Adapts StreamInfoTask's load callback to a single item. A result goes to radio.showTrackInfo
 * together with that item, and a failure may keep the page HTML on radio.
 */
package com.dortalin.find;

/**
 * Forwards lookup results for one item to radio.
 */
final class TrackLookupListener implements StreamInfoTask.TrackLoadCallback {
    
    final Radio258185 radio;
    final AudioItem item;
    
    TrackLookupListener(final Radio258185 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamInfo result) {
        // The item is kept from construction because the result alone does not say which item it
        // belongs to.
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String lastHtml, final int pageScrapeState) {
        // Only states -3 and -1 keep the HTML
        if (pageScrapeState == -3
                || pageScrapeState == -1) {
            // Any other state leaves the previous lastBadHtml in place.
            radio.lastBadHtml = lastHtml;
        }
    }

}
