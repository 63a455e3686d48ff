/*
 * Robolectric tests for AudioService. Each test builds the player with a Radio258181 playlist from
 * resource arrays and sends it action intents directly. Player states and now-playing texts are
 * collected from local broadcasts. Every track lasts 1000 ms and is ready at once, so idling the
 * main looper runs preparation, playback and track ends in a set order. The tests cover starting,
 * pausing, moving between tracks, track ends under each repeat mode, and loading another playlist
 * through its manager. They also cover the notification that reopens the owner screen.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<String>();
    private final List<String> texts = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track lasts one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver sorts by action: state changes go to states, and everything else to texts.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                } else {
                    texts.add(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
                }
            }
        }, filter);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Radio258181/radio_playlist_979026_700909_258181";
        // The owner class name is what the notification test expects to be reopened.
        builder.ownerClassName = "com.dortalin.find.Radio258181";
        playlist = builder.fromResources(context, R.array.Radio258181_track_files, R.array.Radio258181_track_titles,
                R.array.Radio258181_track_descriptions, R.array.Radio258181_track_types).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index sends no TRACK_INDEX extra, which covers play with no track chosen and
        // the other actions.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the preparation callbacks and broadcasts the command caused, before the
        // test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playingWithNoTrackChosenStartsTheFirstThroughPreparingToPlaying() {
        // With no track index, playback starts at the first track and goes through Preparing
        // before Playing.
        send(service.getPlayAction(), -1);

        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Find Radio Four", texts.get(texts.size() - 1));
        assertEquals("Find Radio Four", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // The first track is a stream, unlike the asset at index 2.
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
    }

    @Test
    public void pauseResumeStopPreviousAndNext() {
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Position is read while paused, so it is zero or more.
        assertTrue(service.getPosition() >= 0);
        // Play with the same index resumes, and adds only Paused and Playing to the states.
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());

        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem().isAsset());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // When stopped, the position is -1 and the now-playing text is the no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        // Stopped, next only moves the index.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        send(service.getPlayAction(), 2);
        // 1500 ms passes the end of the 1000 ms track. Under the starting repeat mode, the last
        // track stops and the index stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS, the end of track 2 wraps to track 0, which keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, track 0 restarts at its end, so the index stays at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        // The playlist is written to the file the manager will load.
        new Playlist.PlaylistLoader(playlist).save(context, "Radio258181_playlist.json");
        // A new host supplies an audio service that has no playlist set, so the play request has
        // to load one.
        AppHost host = new AppHost();
        Intent load = Radio258181_PlaylistManager.createLoadIntent(context, "Radio258181_playlist.json");
        host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, 0)), 0, 1);
        // run() delivers the manager intent to a new IntentService and then lets the player finish
        // preparing.
        host.run();

        assertTrue(host.audioService.isPlaying());
        assertEquals(playlist.id, host.audioService.getPlaylist().id);
        // Track 1 of the loaded playlist is the one playing.
        assertEquals("Find Radio Four sample", host.audioService.getCurrentItem().title);
        host.audioService.onDestroy();
        host.cacheService.onDestroy();
    }

    @Test
    public void theNotificationReopensTheOwnerScreenFromTheNotification() {
        send(service.getPlayAction(), 0);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent opens the playlist's owner class and marks itself as
        // coming from the notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.dortalin.find.Radio258181", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getStopAction(), -1);
        // Stopping removes the service from the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
