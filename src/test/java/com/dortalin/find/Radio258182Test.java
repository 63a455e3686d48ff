/*
 * Checks the Radio258182 screen, whose pls station opens as two streams. Resetting a track from
 * its context menu must not stop it. Once the playlist manager has a saved status, a later launch
 * must rebuild the same list from the saved file even after the in-memory playlist is cleared.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Radio258182Test {

    @ClassRule
    public static final StationServerRule STATIONS = new StationServerRule();

    private final AppHost host = new AppHost();

    @Test
    public void opensItsPlsStationPlaysAndResetsATrackWithoutStoppingIt() {
        ActivityController<Radio258182> screen = host.launch(Radio258182.class);
        host.run();
        Radio258182 activity = screen.get();
        assertEquals("Find Radio Five", activity.getTitle().toString());
        assertEquals("Station 258182 (128k), Station 258182 (backup)", AppHost.titles(activity));
        host.tapTrack(activity, 0);
        assertTrue(host.audioService.isPlaying());

        // Group 18 resets the playing track's position and keeps it playing.
        host.contextItem(activity, 18, 0);
        assertTrue(host.audioService.isPlaying());
        host.close(screen);
    }

    @Test
    public void opensAgainFromItsSavedPlaylistOnceTheManagerHasAStatus() {
        ActivityController<Radio258182> first = host.launch(Radio258182.class);
        host.run();
        // Destroying the screen leaves the manager's status at SAVED.
        first.pause().stop().destroy();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Radio258182_PlaylistManager.getStatus(host.app));

        // The in-memory playlist is dropped, so the second launch must load the saved file, yet it
        // shows the same two titles.
        Radio258182_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Radio258182> again = host.launch(Radio258182.class);
        host.run();
        assertEquals(PlaylistStatus.SAVED, Radio258182_PlaylistManager.getStatus(host.app));
        assertEquals("Station 258182 (128k), Station 258182 (backup)", AppHost.titles(again.get()));
        host.close(again);
    }
}
