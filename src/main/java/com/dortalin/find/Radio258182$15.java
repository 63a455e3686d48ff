package com.dortalin.find;

/**
 * Receives the load result for one item. Failure codes -1 and -3 keep the returned text in
 * lastBadHtml; other codes change nothing.
 */
final class Radio258182$15 implements StreamInfoTask.TrackLoadCallback
{
    final Radio258182 $this;
    final AudioItem val$item;

    Radio258182$15(Radio258182 radio, AudioItem item)
    {
        $this = radio;
        val$item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo)
    {
        $this.showTrackInfo(val$item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            break;

        case -1:
        case -3:
            $this.lastBadHtml = s;
            break;
        }
    }
}
