/*
 * Checks the Radio258185 screen, a fixed station of two streams that auto-plays its first track.
 * The tests cover pausing from the context menu only for the current track, with the elapsed-time
 * view blinking while paused, and starting in a stored shuffle mode. They also cover opening on a
 * track given as an extra, which must not be played again when the screen is recreated.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Radio258185Test {

    @ClassRule
    public static final StationServerRule STATIONS = new StationServerRule();

    private final AppHost host = new AppHost();

    @Test
    public void opensAutoPlaysPausesTheCurrentTrackOnlyAndBlinksWhilePaused() {
        ActivityController<Radio258185> screen = host.launch(Radio258185.class);
        host.run();
        Radio258185 activity = screen.get();
        assertEquals("Find Radio Eight", activity.getTitle().toString());
        assertEquals("Find Radio Eight, Find Radio Eight (backup)", AppHost.titles(activity));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Find Radio Eight", host.audioService.getCurrentItem().title);

        // Group 16 on a track that is not current leaves playback alone.
        host.contextItem(activity, 16, 1);
        assertTrue(host.audioService.isPlaying());
        View time = activity.findViewById(R.id.time_current);
        // Idling the main looper for 600 ms lets the blink timer run. While playing the time stays
        // visible; once paused it is hidden at that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, time.getVisibility());

        host.contextItem(activity, 16, 0);
        assertTrue(host.audioService.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.close(screen);
    }

    @Test
    public void itsIndicatorsGoOnFromTheStoredShuffleAndCycleRepeat() {
        host.app.getSharedPreferences("com.dortalin.find.AudioActivity", Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        ActivityController<Radio258185> screen = host.launch(Radio258185.class);
        host.run();
        // The mode stored before launch is applied to the service's playlist.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        assertEquals("Shuffle is off, Repeating the current track, Repeating all tracks, Repeat is off", host.tapModeIndicators(screen.get()));
        host.close(screen);
    }

    @Test
    public void theTrackItWasOpenedWithIsNotPlayedAgainWhenTheScreenIsRecreated() {
        // AutoPlayTrack 1 makes the screen start on the backup track instead of the first.
        Intent open = new Intent(host.app, Radio258185.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Radio258185> screen = Robolectric.buildActivity(Radio258185.class, open).setup();
        host.run();
        assertEquals("Find Radio Eight (backup)", host.audioService.getCurrentItem().title);
        host.tapTrack(screen.get(), 0);
        // The user then plays another track and stops it, so any replay of the extra would show up
        // as playback.
        screen.get().findViewById(R.id.stop).performClick();
        host.run();

        // Recreation hands the same intent to the new activity, yet the service must stay stopped,
        // so the extra is acted on only once.
        screen.recreate();
        host.run();
        assertTrue(host.audioService.isStopped());
        host.close(screen);
    }
}
