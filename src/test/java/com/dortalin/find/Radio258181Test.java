package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Radio258181Test {

    @ClassRule
    public static final StationServerRule STATIONS = new StationServerRule();

    private final AppHost host = new AppHost();

    @Test
    public void opensItsStreamFileAndAssetAndPlaysTheAssetWithItsInfo() {
        ActivityController<Radio258181> screen = host.launch(Radio258181.class);
        host.run();
        Radio258181 activity = screen.get();
        assertEquals("Find Radio Four", activity.getTitle().toString());
        assertEquals("Find Radio Four, Find Radio Four sample, Find Radio Four jingle", AppHost.titles(activity));

        host.tapTrack(activity, 2);
        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
        assertEquals("Find Radio Four jingle", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // Track info on the asset runs through the screen's own helper.
        RoboMenuItem info = new RoboMenuItem(2);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        host.run();
        TextView description = (TextView) shadowOf(activity).getDialogById(2).findViewById(R.id.description_text);
        assertEquals("The station jingle", description.getText().toString());
        host.close(screen);
    }
}
