/*
 * Robolectric tests for the generated playlist managers, which are IntentServices. Intents are fed
 * straight to onHandleIntent or onStartCommand on the test thread, and the manager's local
 * broadcasts are recorded as action suffix plus status. The tests cover a load with no file,
 * expanding a bare playlist from resource arrays and saving it, and loading it back as fresh, then
 * as stale. They also cover expanding with no playlist, reading a truncated file, and a cancel
 * that arrives before an expand.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix for the Radio258178 manager. Actions and broadcasts add "action." or
     * "broadcast." to it.
     */
    private static final String PREFIX = "com.dortalin.find.Radio258178.PlaylistManager.";
    /**
     * Extras use this shared prefix, the same for every manager.
     */
    private static final String EXTRA = "com.dortalin.find.PlaylistManager.extra.";
    @ClassRule
    public static final StationServerRule STATIONS = new StationServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();

    private void handle(Radio258178_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        // Idling delivers the broadcasts that handling the intent posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records each broadcast of the manager with this action prefix, with its status. */
    private void listen(final String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Adding 10 skips "broadcast.", so "PLAYLIST_NOT_LOADED" with status "STALE" is
                // recorded as "PLAYLIST_NOT_LOADED:STALE".
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "Radio258178_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadsExpandsFromTheStandInSavesAndReportsMissingAndStaleFiles() throws Exception {
        listen(PREFIX);
        Radio258178_PlaylistManager manager = Robolectric.buildIntentService(Radio258178_PlaylistManager.class).create().get();

        // No file has been saved yet, so the load reports NOT_FOUND.
        handle(manager, load(86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", heard.toString());

        Playlist.PlaylistBuilder bare = new Playlist.PlaylistBuilder(context);
        bare.id = "Radio258178/radio_playlist_979026_700909_258178";
        bare.ownerClassName = "com.dortalin.find.Radio258178";
        // A bare playlist with no tracks is placed in the manager's slot for EXPAND to fill.
        Radio258178_PlaylistManager.setPlaylist(bare.build());
        handle(manager, new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio258178_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio258178_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio258178_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio258178_track_types)
                .putExtra(EXTRA + "FILENAME", "Radio258178_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Playlist expanded = Radio258178_PlaylistManager.getPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("http://localhost:8000/258178/stream2", expanded.getUri(1));
        assertEquals(PlaylistStatus.SAVED, Radio258178_PlaylistManager.getStatus(manager));

        // A one-day limit (86400000 ms) accepts the file just saved, and the loaded playlist
        // matches what was expanded.
        handle(manager, load(86400000L));
        assertTrue(Radio258178_PlaylistManager.getPlaylist().contentEquals(expanded));
        assertEquals(PlaylistStatus.FRESH, Radio258178_PlaylistManager.getStatus(manager));

        Thread.sleep(5);
        // After a 5 ms pause, the file is older than the 1 ms limit, so the load reports STALE.
        handle(manager, load(1L));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:STALE]",
                heard.toString());
    }

    @Test
    public void expandingWithNoPlaylistInTheSlotIsAnError() {
        // The slot is emptied first, so EXPAND has nothing to work on.
        Radio258178_PlaylistManager.setPlaylist(null);
        Radio258178_PlaylistManager manager = Robolectric.buildIntentService(Radio258178_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio258178_PlaylistManager.getStatus(manager));
        // The error leaves no work pending.
        assertFalse(Radio258178_PlaylistManager.hasPendingWork(manager));
    }

    @Test
    public void aPlaylistFileThatCannotBeReadEndsTheLoadAsAnError() throws Exception {
        OutputStream file = context.openFileOutput("Radio258182_playlist.json", Context.MODE_PRIVATE);
        // The file holds only the start of a JSON object, so it cannot be parsed.
        file.write("{\"tracks\": [".getBytes("UTF-8"));
        file.close();
        listen(Radio258182_PlaylistManager.getActionPrefix());
        Radio258182_PlaylistManager manager = Robolectric.buildIntentService(Radio258182_PlaylistManager.class).create().get();
        manager.onHandleIntent(Radio258182_PlaylistManager.loadIntent(context, "Radio258182_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        // The read failure is reported once, as ERROR_LOADING, and the manager is no longer busy.
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", heard.toString());
        assertFalse(Radio258182_PlaylistManager.isLoadingOrExpanding(manager));
    }

    @Test
    public void aCancelSeenAsAnExpandStartsIsReportedOnceAsACancel() {
        String prefix = "com.dortalin.find.Radio258180.PlaylistManager.";
        listen(prefix);
        Playlist.PlaylistBuilder bare = new Playlist.PlaylistBuilder(context);
        bare.id = "Radio258180/radio_playlist_979026_700909_258180";
        Radio258180_PlaylistManager.setCurrentPlaylist(bare.build());
        Radio258180_PlaylistManager manager = Robolectric.buildIntentService(Radio258180_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand before the expand is handled, as a cancel
        // would while the expand is still queued.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only one broadcast is heard: an ERROR carrying CANCELLED_EXPANDING, with no EXPANDED.
        assertEquals("[ERROR:CANCELLED_EXPANDING]", heard.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio258180_PlaylistManager.readStatus(manager));
    }
}
