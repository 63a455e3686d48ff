/*
 * Exercises Playlist in a Robolectric context, with the class-wide station server serving the
 * station playlist files. It covers saving and loading through PlaylistLoader, expanding
 * playlist-file URLs of live tracks into their streams through PlaylistBuilder, the expandability
 * check, and how next and previous move the current index under each repeat and shuffle mode. Two
 * helpers build fixtures in different ways. fixedStation reads the Radio258181 arrays by resource
 * id with a context-bound builder. expand looks up a named station's four arrays by name and
 * passes them to the builder that takes an id prefix and a title.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * A class rule, so one server runs for every test here; the expansion tests fetch their pls
     * and m3u files from it.
     */
    @ClassRule
    public static final StationServerRule STATIONS = new StationServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds from the compiled Radio258181 arrays; the id and owner class are set before
     * fromResources so that they are part of what a save and load must bring back.
     */
    private Playlist fixedStation() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Radio258181/radio_playlist_979026_700909_258181";
        builder.ownerClassName = "com.dortalin.find.Radio258181";
        return builder.fromResources(context, R.array.Radio258181_track_files, R.array.Radio258181_track_titles,
                R.array.Radio258181_track_descriptions, R.array.Radio258181_track_types).build();
    }

    /**
     * The owner class is never set here, yet the pls test expects com.dortalin.find.Radio258178,
     * so the builder derives it.
     */
    private Playlist expand(String station) {
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("Radio" + station + "/radio_playlist", "Station");
        return expander.addTracks(array(station, "files"), array(station, "titles"), array(station, "descriptions"),
                array(station, "types")).build();
    }

    /**
     * Resolves an array by name at run time: station "258178" with part "files" looks up
     * Radio258178_track_files. A missing name gives id 0, and getStringArray then throws.
     */
    private String[] array(String station, String part) {
        return context.getResources().getStringArray(context.getResources().getIdentifier(
                "Radio" + station + "_track_" + part, "array", context.getPackageName()));
    }

    @Test
    public void savedPlaylistLoadsBackEqualInContent() throws Exception {
        Playlist playlist = fixedStation();
        // A non-default index and shuffle mode are set so that the round trip must keep playback
        // state, not only the tracks.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Taken before the save, so the loader's timestamp can be checked to lie between this and
        // the time after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Radio258181_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Radio258181_playlist.json");
        assertFalse(loader.hasFailed());
        Playlist loaded = loader.getPlaylist(context);
        // Besides the content, the index, shuffle mode and owner class must each survive the file.
        assertTrue(loaded.contentEquals(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("com.dortalin.find.Radio258181", loaded.ownerClassName);
        // Track 2 comes back still marked as an asset, so the track kind is stored too.
        assertTrue(loaded.getItem(2).isAsset());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    }

    @Test
    public void missingFileThrowsAndABrokenOneFails() throws Exception {
        // A file that was never written makes load throw FileNotFoundException. A file that exists
        // but is cut short does not throw; it is reported through hasFailed and a null playlist.
        try {
            new Playlist.PlaylistLoader().load(context, "Radio258178_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // Only {"id": is written, so the JSON ends in the middle of an object.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void plsAndM3uStationsExpandIntoTheirStreams() {
        // The pls station opens as two tracks, one per listed stream, and the expanded tracks keep
        // the live type.
        Playlist pls = expand("258178");
        assertEquals(2, pls.size());
        assertEquals("http://localhost:8000/258178/stream1", pls.getUri(0));
        assertEquals("Station 258178 (backup)", pls.getItem(1).title);
        assertTrue(pls.getItem(1).trackType.isLive());
        assertEquals("com.dortalin.find.Radio258178", pls.ownerClassName);

        // The m3u form expands the same way, with the titles taken from the file.
        Playlist m3u = expand("258180");
        assertEquals(2, m3u.size());
        assertEquals("http://localhost:8000/258180/stream2", m3u.getUri(1));
        assertEquals("Station 258180 (128k)", m3u.getItem(0).title);
    }

    @Test
    public void failedOrCancelledExpansionGivesNoPlaylist() {
        // When the server has nothing at the playlist URL, build returns null instead of a
        // playlist that still holds the unexpanded URL.
        Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("Radio258178/x", "x").addTracks(
                new String[] {"http://localhost:8000/none/listen.pls"}, new String[] {"t"}, new String[] {"d"}, new String[] {"live"});
        assertNull(missing.build());

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("Radio258178/x", "x").addTracks(
                new String[] {"http://localhost:8000/258178/listen.pls"}, new String[] {"t"}, new String[] {"d"}, new String[] {"live"});
        // With a URL that can be fetched, the builder is already pending after addTracks.
        // Cancelling before build makes build return null and leaves it marked cancelled.
        assertTrue(cancelled.isPending());
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void onlyAPlaylistUrlOfALiveTrackMakesAStationExpandable() {
        // Expandable only where a live-typed track has a playlist-file URL; 258181 and 258179 have
        // no such track.
        assertTrue(Playlist.isExpandable(context, R.array.Radio258178_track_types, R.array.Radio258178_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Radio258184_track_types, R.array.Radio258184_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio258181_track_types, R.array.Radio258181_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio258179_track_types, R.array.Radio258179_track_files));
    }

    @Test
    public void sequentialNextAndPreviousFollowTheRepeatMode() {
        Playlist p = fixedStation();
        p.setCurrentIndex(2);
        // Three tracks with the default repeat mode: when the track at the last index 2 ends, next
        // returns false and the index stays at 2. A manual next wraps to 0, and previous from 0
        // wraps back to 2.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());

        // ONE_TRACK replays index 1 when the track ends, but a manual next still moves on to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps from 2 to 0 even when the move comes from a track ending.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStopsOrGoesRound() {
        Playlist p = fixedStation();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        // add returns false on a repeat, so each index may come up only once. The loop ends when
        // next returns false after all three have played.
        while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        int last = p.getCurrentIndex();
        // Going back and then forward by hand must land on the same track, so the shuffle order is
        // kept rather than drawn again.
        p.previous();
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, p.getCurrentIndex());

        // With ALL_TRACKS a finished shuffle starts a new round instead of stopping.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.isValidIndex(p.getCurrentIndex()));
    }
}
