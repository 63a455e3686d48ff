/*
 * Checks the Radio258181 screen, whose three tracks are a stream, a downloadable file and a
 * bundled jingle. The tests cover playing the jingle locally with its description in the info
 * dialog and keeping a downloaded file's cached mark when the screen is destroyed and opened
 * again. They also cover starting in a shuffle mode stored in shared preferences before launch.
 * Each test drives the screen through its own AppHost.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

        // Index 2 is the jingle, which plays from the app's assets, so the service is playing
        // without streaming.
        host.tapTrack(activity, 2);
        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
        assertEquals("Find Radio Four jingle", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // Track info on the asset runs through the screen's own helper.
        host.contextItem(activity, 6, 2);
        // Dialog 2 shows the description from the station's description array.
        TextView description = (TextView) shadowOf(activity).getDialogById(2).findViewById(R.id.description_text);
        assertEquals("The station jingle", description.getText().toString());
        host.close(screen);
    }

    @Test
    public void aDownloadedFileKeepsItsCacheMarkWhenTheScreenOpensAgain() {
        String sample = "http://localhost:8000/258181/sample.mp3";
        ActivityController<Radio258181> screen = host.launch(Radio258181.class);
        host.run();
        // Group 12 on position 1 downloads the sample into the cache service. The mark is looked
        // up by URL, so it must still be there after the screen is destroyed and launched again.
        host.contextItem(screen.get(), 12, 1);
        assertTrue(host.cacheService.getItem(sample).cached);
        screen.pause().stop().destroy();
        host.run();

        screen = host.launch(Radio258181.class);
        host.run();
        assertTrue(host.cacheService.getItem(sample).cached);
        host.close(screen);
    }

    @Test
    public void itsIndicatorsGoOnFromTheStoredShuffleAndCycleRepeat() {
        // Written with commit before launch, so the new playlist starts in SHUFFLE.
        host.app.getSharedPreferences("com.dortalin.find.AudioActivity", Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        ActivityController<Radio258181> screen = host.launch(Radio258181.class);
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        // Starting from shuffle on with repeat off, the toasts read in turn: shuffle goes off,
        // then repeat cycles through one track and all tracks and back to off.
        assertEquals("Shuffle is off, Repeating the current track, Repeating all tracks, Repeat is off", host.tapModeIndicators(screen.get()));
        host.close(screen);
    }
}
