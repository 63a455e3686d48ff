/*
 * Checks the Radio258183 screen, a fixed station of two streams. The tests cover playing a tapped
 * track, starting in a shuffle mode stored in preferences before launch, and opening it fresh
 * while another station plays. In that last case the screen must not take over the running
 * playback.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Radio258183Test {

    @ClassRule
    public static final StationServerRule STATIONS = new StationServerRule();

    private final AppHost host = new AppHost();

    @Test
    public void opensItsFixedStationAndPlaysATappedTrack() {
        ActivityController<Radio258183> screen = host.launch(Radio258183.class);
        host.run();
        Radio258183 activity = screen.get();
        assertEquals("Find Radio Six", activity.getTitle().toString());
        assertEquals("Find Radio Six, Find Radio Six (backup)", AppHost.titles(activity));
        host.tapTrack(activity, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("http://localhost:8000/258183/stream2", host.audioService.getCurrentItem().uri);
        host.close(screen);
    }

    @Test
    public void itsIndicatorsGoOnFromTheStoredShuffleAndCycleRepeat() {
        // Committed before launch, so the playlist starts in SHUFFLE and the indicator cycle
        // begins from it.
        host.app.getSharedPreferences("com.dortalin.find.AudioActivity", Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        ActivityController<Radio258183> screen = host.launch(Radio258183.class);
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        assertEquals("Shuffle is off, Repeating the current track, Repeating all tracks, Repeat is off", host.tapModeIndicators(screen.get()));
        host.close(screen);
    }

    @Test
    public void openedFreshWhileAnotherStationPlaysItLeavesThatStationPlaying() {
        ActivityController<Radio258178> other = host.launch(Radio258178.class);
        host.run();
        // The other station's screen is destroyed, but its playback goes on in the service.
        other.pause().stop().destroy();
        ActivityController<Radio258183> screen = host.launch(Radio258183.class);
        host.run();
        // The fresh launch must not replace or stop the track already playing.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Station 258178 (128k)", host.audioService.getCurrentItem().title);
        host.close(screen);
    }
}
