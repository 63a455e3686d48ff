/*
 * Checks two screens through one AppHost per test. Radio258180 opens an m3u station as two streams
 * and plays a tapped one. Radio258179 opens a fixed two-track playlist that offers no refresh
 * item. Each test launches the screen, calls host.run so the list and player are ready, and closes
 * the screen itself.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio258180Test {

    @ClassRule
    public static final StationServerRule STATIONS = new StationServerRule();

    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @Test
    public void opensItsM3uStationAndPlaysATappedTrack() {
        ActivityController<Radio258180> screen = host.launch(Radio258180.class);
        host.run();
        Radio258180 activity = screen.get();
        assertEquals("Find Radio Three", activity.getTitle().toString());
        assertEquals("Station 258180 (128k), Station 258180 (backup)", AppHost.titles(activity));
        host.tapTrack(activity, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Station 258180 (backup)", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // Its track-info lookups run through its helpers: with no track to look up, Radio258180ErrorToast says so.
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        host.close(screen);
    }

    @Test
    public void radio258179OpensItsFixedStationWithoutRefreshAndPlays() {
        ActivityController<Radio258179> screen = host.launch(Radio258179.class);
        host.run();
        Radio258179 activity = screen.get();
        assertEquals("Find Radio Two", activity.getTitle().toString());
        assertEquals("Find Radio Two, Find Radio Two (backup)", AppHost.titles(activity));
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // A fixed station has nothing to expand, so its menu has no refresh item at all.
        assertNull(menu.findItem(R.id.refresh));

        host.tapTrack(activity, 1);
        assertEquals("http://localhost:8000/258179/stream2", host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isPlaying());
        host.close(screen);
    }
}
