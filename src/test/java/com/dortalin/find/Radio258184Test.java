/*
 * Checks the Radio258184 screen, whose list holds an m3u station expanded into two streams and a
 * downloadable sample. open launches the screen and runs pending work before each test, so every
 * test starts with the first track playing in a service that was stopped. The tests cover pausing
 * from the context menu, downloading and then playing the cached sample, deleting it, and the mode
 * indicators.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Radio258184Test {

    @ClassRule
    public static final StationServerRule STATIONS = new StationServerRule();

    private final AppHost host = new AppHost();
    private ActivityController<Radio258184> screen;
    private Radio258184 activity;

    @Before
    public void open() {
        screen = host.launch(Radio258184.class);
        host.run();
        activity = screen.get();
    }

    @After
    public void close() {
        host.close(screen);
    }

    private void contextItem(int group, int position) {
        host.contextItem(activity, group, position);
    }

    @Test
    public void opensItsM3uStationAndAutoPlaysTheFirstTrackWhileTheServiceIsStopped() {
        assertEquals("Find Radio Seven", activity.getTitle().toString());
        assertEquals("Station 258184 (128k), Station 258184 (backup), Find Radio Seven sample", AppHost.titles(activity));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Station 258184 (128k)", host.audioService.getCurrentItem().title);
    }

    @Test
    public void pauseFromTheContextMenuActsOnTheCurrentTrackOnly() {
        // Group 16 on position 1, which is not the current track, leaves playback running; on
        // position 0, the current track, it pauses.
        contextItem(16, 1);
        assertTrue(host.audioService.isPlaying());
        contextItem(16, 0);
        assertTrue(host.audioService.isPaused());
    }

    @Test
    public void aDownloadThenPlayPlaysTheCachedFileOfThisPlaylistAndDeleteRemovesIt() {
        String sample = "http://localhost:8000/258184/sample.mp3";
        // Group 11 on position 2 downloads the sample and then plays it from the cache, so the
        // service plays without streaming.
        contextItem(11, 2);
        assertTrue(host.cacheService.getItem(sample).cached);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Find Radio Seven sample", host.audioService.getCurrentItem().title);
        assertFalse(host.audioService.isStreaming());

        // The path is taken while the file still exists, so that after group 19 the test can
        // confirm both the mark and the file are gone.
        java.io.File cached = new java.io.File(host.cacheService.getCachePath(sample));
        contextItem(19, 2);
        assertFalse(host.cacheService.getItem(sample).cached);
        assertFalse(cached.exists());
    }

    @Test
    public void itsIndicatorsGoOnFromTheStoredShuffleAndCycleRepeat() {
        // Here the preference is written after the screen opened, yet the indicator cycle gives
        // the same sequence as on screens launched with it.
        host.app.getSharedPreferences("com.dortalin.find.AudioActivity", Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        assertEquals("Shuffle is off, Repeating the current track, Repeating all tracks, Repeat is off", host.tapModeIndicators(activity));
    }
}
