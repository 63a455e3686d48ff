/*
 * Drives the Radio258178 screen through AppHost, which launches and closes activities, runs
 * pending work with run, and reaches the audio and cache services and the app. The station opens
 * as a pls playlist that is expanded into two streams from the class-wide server. It also saves
 * the playlist to a file and starts playing the first track. Every test launches in open and
 * closes in close. Most call host.run first, so the playlist is built and the player bound before
 * the screen is touched. The tests cover the controls, the options menu, track context items, the
 * track-info dialog, recreation and reopening from the notification.
 */
package com.dortalin.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio258178Test {

    @ClassRule
    public static final StationServerRule STATIONS = new StationServerRule();

    private AppHost host;
    private ActivityController<Radio258178> screen;
    /**
     * Reassigned after recreate or rebuild, since the helpers below look views up through it.
     */
    private Radio258178 activity;

    @Before
    public void open() {
        host = new AppHost();
        screen = host.launch(Radio258178.class);
        activity = screen.get();
    }

    @After
    public void close() {
        host.close(screen);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * host.run follows the click so that work the click posts has finished before anything is
     * asserted.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * A fresh RoboMenu filled by the activity, so items can be handed to onOptionsItemSelected
     * without an action bar.
     */
    private Menu optionsMenu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private void contextItem(int group, int position) {
        host.contextItem(activity, group, position);
    }

    @Test
    public void opensItsPlsStationExpandedAndPlaysTheFirstTrackThenATappedOne() {
        // Before the player is bound and the list is in, next has no playlist to move.
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // This run lets the launch finish: the player is bound, the station is expanded, and the
        // first track starts.
        host.run();

        assertEquals("Find Radio One", activity.getTitle().toString());
        PlaylistAdapter tracks = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(2, tracks.getItemCount());
        assertEquals("Station 258178 (backup)", tracks.getItem(1).title);
        // The expanded list is written to app storage under the station's playlist file name.
        assertTrue(activity.getFileStreamPath("Radio258178_playlist.json").exists());
        assertTrue(host.audioService.isPlaying());
        // The first track starts on its own, and the title view follows it.
        assertEquals("Station 258178 (128k)", text(R.id.track_title));

        host.tapTrack(activity, 1);
        assertEquals("http://localhost:8000/258178/stream2", host.audioService.getCurrentItem().uri);
        assertEquals("Station 258178 (backup)", text(R.id.track_title));
    }

    @Test
    public void refreshExpandsTheStationAgainBehindASpinner() {
        host.run();
        Menu menu = optionsMenu();
        // While the refresh runs, the item's action view is a ProgressBar. After run, the action
        // view is cleared, the manager reports SAVED, and the service holds the two expanded
        // tracks again.
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);

        host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Radio258178_PlaylistManager.getStatus(activity));
        assertEquals(2, host.audioService.getPlaylist().size());
    }

    @Test
    public void theControlsPauseResumeSkipAndStop() {
        host.run();
        // Pausing swaps the buttons, showing play and hiding pause, and play resumes the same
        // service.
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Station 258178 (backup)", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Station 258178 (128k)", text(R.id.track_title));
        // Stop also resets the elapsed time shown to 0:00.
        click(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatComeFromTheIndicatorsAndTheMenu() {
        host.run();
        Playlist playing = host.audioService.getPlaylist();
        // Each indicator tap changes the mode on the service's own playlist object and announces
        // the new mode in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);

        Menu menu = optionsMenu();
        // Menu choices set the same fields as the indicators; the repeat mode is also kept in the
        // AudioActivity preferences under REPEAT_MODE.
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.dortalin.find.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        // The indicators go on from the modes in force.
        assertEquals("Shuffle is on, Repeat is off, Repeating the current track, Repeating all tracks", host.tapModeIndicators(activity));
        // The indicator's toast and the playlist's mode must agree after the menu changes.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
    }

    @Test
    public void sharesWhatPlaysAndATrackFromItsContextMenu() {
        host.run();
        // Share sends ACTION_SEND whose text names the track that is playing.
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Station 258178 (128k)", share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares the track at the given position. Position 7 is past the two tracks, so
        // there is only a toast and no intent.
        contextItem(4, 1);
        assertEquals("Listening to Station 258178 (backup)", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 7);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsALiveTracksStationInfoFromTheStandInAndKeepsItOnRecreation() throws Exception {
        host.run();
        // Another listener on the station, so that its status line has something to say.
        InputStream listener = new URL("http://localhost:8000/258178/stream1").openStream();
        try {
            // Reading a byte keeps one connection open on stream1 while the info lookup runs, so
            // the server has a listener to report.
            listener.read();
            contextItem(6, 0);
        } finally {
            listener.close();
        }
        // Dialog 2 shows the info. Its title joins the track title with the stream's own name, and
        // its status line carries the server's listener and bitrate figures.
        View info = shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith("Station 258178 (128k)") && title.endsWith("Station 258178 - stream1"));
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains("Online") && status.contains("Listeners: 1 (1 unique)") && status.contains("Bitrate: 128 kbit/s"));
        // A live stream has no artist, so that row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // After recreation the dialog state and its title must be restored on the new activity.
        screen.recreate();
        activity = screen.get();
        host.run();
        assertTrue(activity.showingTrackInfo);
        assertEquals(title, activity.trackInfoTitle);
    }

    @Test
    public void openedFromThePlaybackNotificationItLeavesPlaybackAlone() {
        host.run();
        host.tapTrack(activity, 1);
        // The saved intent is taken from the service's last foreground notification while the
        // backup track plays.
        Intent fromNotification = shadowOf(shadowOf(host.audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The screen is fully destroyed, so the reopen below starts a new activity while the
        // service keeps playing.
        screen.pause().stop().destroy();
        host.run();

        // Opening with the notification's intent must leave playback alone: the backup track keeps
        // playing and the new screen shows it.
        screen = Robolectric.buildActivity(Radio258178.class, fromNotification).setup();
        activity = screen.get();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Station 258178 (backup)", host.audioService.getCurrentItem().title);
        assertEquals("Station 258178 (backup)", text(R.id.track_title));
    }

    @Test
    public void theTrackListDrawsEachDividerInTheGapAboveItsRow() {
        host.run();
        // The theme's tinted divider paints nothing under the host's graphics, so the stop art
        // stands in for it.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The default decoration at index 0 is replaced by one whose divider is the stop drawable.
        list.removeItemDecorationAt(0);
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.listDivider, "@drawable/ic_stop").build(), LinearLayoutManager.VERTICAL));
        host.layoutTrackList(activity);
        final List<RectF> drawn = new ArrayList<RectF>();
        // Each drawRect is recorded as a copy, so a RectF the caller reuses cannot change entries
        // already taken.
        list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                drawn.add(new RectF(rect));
            }
        });
        View second = list.getChildAt(1);
        // Two rows give exactly one divider, drawn above the second row: its top is the row's top
        // minus the decoration height above it.
        assertEquals(1, drawn.size());
        assertEquals(second.getTop() - list.getLayoutManager().getTopDecorationHeight(second), (int) drawn.get(0).top);
    }
}
