package com.dortalin.find;

final class Radio258184$15 implements StreamInfoTask.TrackLoadCallback
{
    final Radio258184 outer;
    final AudioItem item;
    
    Radio258184$15(final Radio258184 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void onError(final String s, final int n) {
        switch (n) {
            default:
                break;
            case -3:
            case -1:
                this.outer.lastBadHtml = s;
            case -2:
        }
    }
    
    @Override
    public void onLoaded(final StreamInfo streamInfo) {
        this.outer.showTrackInfoDialog(this.item, streamInfo);
    }
}
