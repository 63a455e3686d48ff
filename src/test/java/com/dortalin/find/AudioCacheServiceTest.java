/*
 * Robolectric tests for AudioCacheService. They drive it through action intents and the AppHost
 * and record its local broadcasts by their last segment. The tests cover downloading a sample into
 * the cache, refusing a page and cancelling a download. They also cover merging a per-screen cache
 * file into the current one, playing from the cache, taking over a first cache file, and saving
 * status changes. Each test gets a host whose cache service already uses "audio_cache.dat" and an
 * empty record of broadcasts.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The rule is held for the whole class, and every URL used here points at localhost:8000.
     */
    @ClassRule
    public static final StationServerRule STATIONS = new StationServerRule();

    private static final String SAMPLE = "http://localhost:8000/258181/sample.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    private AppHost host;
    private AudioCacheService cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // 39 is the length of "com.dortalin.find.AudioCache.broadcast.", so only the last
            // segment, such as "DOWNLOADED", is recorded.
            heard.add(intent.getAction().substring(39));
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction("com.dortalin.find.AudioCache.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the host is built, so broadcasts from setting the
        // current file reach it too.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host = new AppHost();
        cache = host.cacheService;
        cache.setCurrentFile("audio_cache.dat");
        host.run();
        // Broadcasts from the setup's own loading are dropped, so each test starts with an empty
        // list.
        heard.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cache.onDestroy();
        host.audioService.onDestroy();
    }

    private void runStartedServices() {
        host.run();
    }

    private void send(String action, String uri) {
        // The intent goes straight to the cache service's onStartCommand rather than through
        // startService. host.run() then drives any service the action starts.
        cache.onStartCommand(new Intent("com.dortalin.find.AudioCache.action." + action).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        host.run();
    }

    @Test
    public void downloadsIntoTheCacheOnceThenDeletes() {
        send("DOWNLOAD", SAMPLE);
        assertEquals("[DOWNLOADED]", heard.toString());
        assertTrue(cache.getItem(SAMPLE).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SAMPLE).state);
        File file = new File(cache.getCachePath(SAMPLE));
        // A file over 1000 bytes shows that real audio was stored, not an error body.
        assertTrue(file.length() > 1000);
        // Once the download is finished, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DOWNLOAD", SAMPLE);
        assertEquals("[DOWNLOADED, ALREADY_IN_CACHE]", heard.toString());
        // Nothing was handed off, so the service did not go back to the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DELETE", SAMPLE);
        assertEquals("[DOWNLOADED, ALREADY_IN_CACHE, DELETED]", heard.toString());
        assertFalse(file.exists());
        assertFalse(cache.getItem(SAMPLE).cached);
    }

    @Test
    public void anHtmlPageIsRefusedAndACancelledDownloadStops() {
        send("DOWNLOAD", "http://localhost:8000/7.html");
        assertEquals("[ERROR]", heard.toString());
        // Fetching a page fails with ERROR both in the broadcast and in the item's state.
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("http://localhost:8000/7.html").state);

        // download and cancelDownload each start a service. They are taken from the queue in that
        // order: first the download, then the cancel.
        cache.download(SAMPLE, false, false, null);
        cache.cancelDownload(SAMPLE);
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The cancel reaches the downloader through onStartCommand before the download is handled.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        // After the cancel, the item ends as CANCELLED and uncached, and the service is out of the
        // foreground.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(SAMPLE).state);
        assertFalse(cache.getItem(SAMPLE).cached);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aScreenCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        // A separate cache file with one QUEUED entry for another station's sample.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setStatus("http://localhost:8000/258180/sample.mp3", CacheItem.CacheState.QUEUED);
        legacy.save(app, "Radio258180_cache.dat");
        send("DOWNLOAD", SAMPLE);

        // After the merge, both the merged entry and the entry already held are tracked, and the
        // merged file is gone.
        cache.mergeAndDelete("Radio258180_cache.dat");
        host.run();
        assertTrue(heard.contains("LOADED"));
        assertTrue(cache.isTracked("http://localhost:8000/258180/sample.mp3"));
        assertTrue(cache.getItem(SAMPLE).cached);
        assertFalse(app.getFileStreamPath("Radio258180_cache.dat").exists());

        // Saving and reloading from disk confirms that the merged state, the cached flag and the
        // path were all written.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        host.run();
        AudioCacheMap saved = AudioCacheMap.load(app, "audio_cache.dat");
        assertEquals(CacheItem.CacheState.QUEUED, saved.getStatus("http://localhost:8000/258180/sample.mp3"));
        assertTrue(saved.isCached(SAMPLE));
        assertEquals(cache.getCachePath(SAMPLE), saved.getPath(SAMPLE));
    }

    @Test
    public void thePlayerPlaysTheCachedCopy() {
        send("DOWNLOAD", SAMPLE);
        AudioService player = host.audioService;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Radio258181/radio_playlist_979026_700909_258181";
        player.setPlaylist(builder.fromResources(app, R.array.Radio258181_track_files, R.array.Radio258181_track_titles,
                R.array.Radio258181_track_descriptions, R.array.Radio258181_track_types).build());
        // Track 1 is played on the player that shares this host with the cache service.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.dortalin.find.extra.TRACK_INDEX", 1), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // isStreaming is false, so the track plays from local storage after the download rather
        // than from the network.
        assertFalse(player.isStreaming());
    }

    @Test
    public void theFirstCacheFileTakesOverTheEntriesInMemory() throws Exception {
        AudioCacheMap stored = new AudioCacheMap(null);
        stored.setStatus("http://localhost:8000/258180/sample.mp3", CacheItem.CacheState.QUEUED);
        stored.save(app, "first_cache.dat");
        // A service with no file chosen yet, kept apart from the host's instance and destroyed in
        // the finally block.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        try {
            fresh.setStatus(SAMPLE, CacheItem.CacheState.QUEUED);
            fresh.setCurrentFile("first_cache.dat");
            host.run();
            // The entry set in memory before the file was chosen is still tracked alongside the
            // one read from the file.
            assertTrue(fresh.isTracked(SAMPLE));
            assertTrue(fresh.isTracked("http://localhost:8000/258180/sample.mp3"));
        } finally {
            fresh.onDestroy();
        }
    }

    @Test
    public void aStatusChangeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
        cache.setStatus(SAMPLE, CacheItem.CacheState.QUEUED);
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        // The save is handled inline, so the file holds QUEUED before the status changes.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The pause puts the status change at a later time than the first save.
        Thread.sleep(5);
        cache.setStatus(SAMPLE, CacheItem.CacheState.DOWNLOADING);
        shadowOf(Looper.getMainLooper()).idle();

        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        host.run();
        // The ONLY_IF_CHANGED save still writes DOWNLOADING. A change made after an earlier save
        // counts as a change.
        assertEquals(CacheItem.CacheState.DOWNLOADING, AudioCacheMap.load(app, "audio_cache.dat").getStatus(SAMPLE));
    }
}
