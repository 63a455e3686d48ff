/*
 * Runs a radio screen: a list of stations in a RecyclerView, play, pause and stop controls, and a
 * context menu for each row. The list is built straight from resource arrays, or it is loaded or
 * expanded by the playlist manager service, which puts the result in a static slot and broadcasts
 * back to PlaylistManagerReceiver. That receiver stores the list in `playlist`, hands it to the
 * bound AudioService and refreshes the adapter. AudioService broadcasts its state, position and
 * now-playing text, and AudioServiceReceiver applies them to the controls. onStart binds both
 * services and registers the receivers, and onStop undoes all of it; the audio connection's
 * callback also consumes any pending auto-play request.
 */
package com.dortalin.find;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself handles clicks on the control buttons, and the playlist adapter reports row
 * taps and context-menu creation back to it through the two adapter listener interfaces.
 */
public class Radio258180
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.AdapterContextMenuListener
{
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * onStart registers this receiver through LocalBroadcastManager for five audio-service
     * actions, and onStop unregisters it; it turns each service broadcast into changes to the
     * buttons, seek bar, time text and title.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts for another playlist are dropped, so this screen's controls only follow
            // its own list. The check is also false while the service or the playlist is still
            // null, so nothing is drawn before binding completes.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dortalin.find.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.dortalin.find.extra.STATE");
                intent.getIntExtra("com.dortalin.find.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name, and Enum.valueOf throws if the extra
                // is absent or names no PlayerState constant.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                case Paused:
                    // Paused: the play button comes back, and the time text starts blinking so a
                    // paused position stands out.
                    updatePlayPauseButtons(false);
                    if (blinkHandler != null)
                        blinkHandler.start();
                    break;
                case Stopped:
                    // onStop clears the seekBar field, so the view is looked up again here; a
                    // layout without a seek bar leaves it null, and only the time text is reset.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    // Stopping the blink can leave the time view invisible in mid-toggle, so it is
                    // forced visible after each stop.
                    if (blinkHandler != null && timeCurrentView != null) {
                        blinkHandler.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked only when it shows real text; a title already showing
                    // the no-track string is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    // refreshPlaybackUi writes the title and time and schedules progressRunnable,
                    // which keeps the time ticking once a second while playback lasts.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkHandler != null && timeCurrentView != null) {
                        blinkHandler.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Preparing:
                    // While preparing, the track is not playing yet, but the pause button is shown
                    // already and the time is reset to "0:00" for the new track.
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (blinkHandler != null && timeCurrentView != null) {
                        blinkHandler.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                default:
                    break;
                }

                // Every state change redraws all rows, so the adapter can mark which row is
                // playing or paused. recyclerView is set in onCreate, which runs before any
                // receiver is registered.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dortalin.find.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0. Without a seek bar only the time text
                // moves.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.dortalin.find.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.dortalin.find.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dortalin.find.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A real text is blanked
                // instead when the service is already stopped and the title currently shows
                // something other than no-track, so a late text does not reappear after Stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    final boolean stopped = (audioService != null)
                        && (audioService.getState() == AudioService.PlayerState.Stopped);
                    if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.dortalin.find.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dortalin.find.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.dortalin.find.extra.ERROR_MESSAGE");
                // A null error message leaves the current title in place.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * onStart registers this receiver for the ringtone service's success and error actions, and it
     * changes nothing for either one.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dortalin.find.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dortalin.find.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcomes of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * refreshPlaylist and savePlaylist. The manager does not pass the playlist in the intent; it
     * is read from the manager's static current-playlist slot.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dortalin.find.Radio258180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is true when the service has no playlist at all or already holds this
                // one; in both cases the service is given the freshly loaded list further down. A
                // service busy with another list is left alone.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null
                        || audioPlaylist.isSamePlaylist(playlist))
                    {
                        isPlaying = true;
                    }
                }

                // Whatever modes the saved file held, repeat is forced to OFF and shuffle is taken
                // from the stored preference, the current list, the service, or SEQUENTIAL, in
                // that order.
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistMode();
                final Playlist loadedPlaylist = Radio258180_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Syncing before setupTrackList carries the service's current track index and
                    // player state into the new list, so the rows come up already showing the
                    // right track.
                    syncPlaylistWithService(playlist);
                    setupTrackList();
                    // Writes the list back through the manager, so the modes just applied are
                    // stored with it.
                    savePlaylist();
                    // audioService is non-null here, because isPlaying can only become true inside
                    // the audioService null check above.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A list reloaded while its track is paused resumes the blinking time text
                    // that the Paused broadcast would otherwise have started.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            } else if ("com.dortalin.find.Radio258180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays through an
                // EXPAND request.
                refreshPlaylist();
            } else if ("com.dortalin.find.Radio258180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except for the save, since the expand request
                // already asked the manager to save after expanding. The refresh spinner stops
                // even when no list came back.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null
                        || audioPlaylist.isSamePlaylist(playlist))
                    {
                        isPlaying = true;
                    }
                }

                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistMode();
                final Playlist expandedPlaylist = Radio258180_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    setupTrackList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.dortalin.find.Radio258180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dortalin.find.Radio258180.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name; a null extra ends handling, and
                // of the error statuses only ERROR_EXPANDING stops the refresh spinner.
                final String message = intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.STATUS");
                if (message == null)
                    return;
                final PlaylistStatus status = PlaylistStatus.valueOf(message);
                switch (status) {
                case ERROR_LOADING:
                case ERROR_SAVING:
                    break;
                case ERROR_EXPANDING:
                    stopRefreshSpinner();
                    break;
                default:
                    break;
                }
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Radio258180.CacheSyncTask cacheTask;
    /**
     * The list this screen shows. Once the service is found holding the same list, the field is
     * switched to the service's own instance, so index and mode changes are seen by both.
     */
    private Playlist playlist;
    private int toolbarSwatch;
    private int toolbarColor = 0xdfffffff;
    private int tintedToolbarColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks a
     * bindService call whose connection has not arrived yet, so onStart does not bind twice, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Cached title view. playTrack nulls it on purpose: refreshPlaybackUi rewrites the title only
     * while this field is null, and setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Last text given to setTrackTitle; it is saved in the instance state and shown again on
     * recreation.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheLoader cacheLoader;
    /**
     * Track to auto-play once the service and list are both ready, or -1 for none. It comes from
     * the "AutoPlayTrack" intent extra and is cleared when consumed.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks for track 0 to auto-play on a fresh launch that did not come from a notification;
     * cleared after one attempt.
     */
    private boolean autoPlayFirst;
    private int displayRotationValue = -1;
    /**
     * A pending set-as-sound request: code 1 for ringtone, 2 for notification and 3 for alarm,
     * with the track index; -1 in both means none. The values survive the trip through the
     * settings screen and the permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    int fallbackIconId = -1;

    /**
     * Context-menu group ids. The group id picks the action and the item id carries the track
     * position. SET_TRACK_AS uses the three ids 1, 2 and 3, just below SHARE at 4.
     */
    private static final int MENU_OFFSET_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_OFFSET_CONTEXT_SET_TRACK_AS = 1;
    private static final int MENU_OFFSET_CONTEXT_SHARE = 4;
    private static final int MENU_OFFSET_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_OFFSET_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_OFFSET_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_OFFSET_CONTEXT_DELETE_FILE = 19;
    private static final int MENU_OFFSET_CONTEXT_PLAY = 14;
    private static final int MENU_OFFSET_CONTEXT_PLAY_NOW = 15;
    private static final int MENU_OFFSET_CONTEXT_PAUSE = 16;
    private static final int MENU_OFFSET_CONTEXT_STOP = 17;
    private static final int MENU_OFFSET_CONTEXT_RESET_PROGRESS = 18;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    private static boolean defaultEnabled = true;

    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; dividing by 1 leaves REFRESH_PLAYLIST_EVERY equal to
     * exactly one day.
     */
    private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;
    private static final long REFRESH_PLAYLIST_EVERY = ONE_DAY_MILLISECS / 1L;
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    private boolean showShareAction = true;
    /**
     * True when the resource arrays describe a list that the manager has to expand; it decides
     * whether the list is loaded, saved and refreshed through the manager.
     */
    private boolean playlistExpandable;
    private boolean configChanging;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once the menu is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is up; it is saved so the dialog returns after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Track-info texts and scroll position, kept in fields and in the instance state so
     * onPrepareDialog can refill the dialog after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null while the progress dialog is pending, and
     * restored from the saved state to restart the lookup.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    View trackInfoView;
    /**
     * Compared by isNewBadHtml: a live item whose uri equals this value skips the network lookup
     * and is shown with empty stream info.
     */
    volatile String lastBadHtml;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            // The binder carries a reference to the service; get() can return null, which the
            // checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinkHandler != null)
                        blinkHandler.start();
                }
            }

            // A non-empty service list with the same id replaces ours, so both share one instance
            // and the adapter is pointed at it. An empty or missing service list is replaced by
            // ours. A different non-empty list is left playing.
            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null
                    && audioPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play request is consumed once here. An explicit index wins over
                // autoPlayFirst, and both are cleared so a later rebind does not start playback
                // again. As in refreshAdapter, it starts only when the service is stopped, or paused
                // on a different list.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (mayPlay) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (mayPlay) playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Runs on the main thread, so cacheService is set before the sync task started below
            // can read it from its background thread.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.mergeAndDelete("Radio258180_cache.dat");
            // With the cache at hand, the rows' cache marks are brought in line with the files.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio258180.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // cacheService keeps its last reference; only the bound flag and cacheLoader are
            // cleared.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private boolean blinkVisible = false;
    /**
     * Each run flips the time view between visible and invisible, so repeated runs by the timer
     * make the time flash while playback is paused. Stop calls elsewhere always restore VISIBLE
     * afterwards.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread;
     * task callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position and reposts itself after 1000 ms only while the service reports
     * playing, so the ticking stops by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Moves the list cursor, then hands the whole list to the service and starts it with a play
     * intent carrying the index. If the adapter yields no item, nothing is sent, although the
     * cursor has already moved. Without a bound service the same intent is used to bind, and the
     * connection callback refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
            ? adapter.getItem(trackIndex)
            : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio258180.this, audioService.getClass());
                intent.putExtra("com.dortalin.find.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Nulling the cached view makes refreshPlaybackUi write the new track's title.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Evaluates to "radio_event": "Radio" lower-cased, then "_event" appended.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to load the saved list file, passing maxAge through in
     * milliseconds; onCreate sends one day, or 0 when a track-info dialog has to come back. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dortalin.find.Radio258180.PlaylistManager.action.LOAD", null,
            this, Radio258180_PlaylistManager.class);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258180_playlist.json");
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays. An empty list with the fixed id is parked in the
     * manager's static slot first, then EXPAND is sent with the four array ids and a
     * save-afterwards flag. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void refreshPlaylist() {
            Intent expandIntent = new Intent("com.dortalin.find.Radio258180.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio258180_PlaylistManager.class);

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio258180.this);
            // A String plus the char '/' concatenates as text, which gives
            // "Radio258180/radio_playlist_979026_700909_258180". The same id is used in onCreate,
            // so isSamePlaylist can match the two builds.
            builder.id = "Radio258180" + '/' + "radio_playlist_979026_700909_258180";
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.ownerClassName = Radio258180.this.getClass().getName();
            Radio258180_PlaylistManager.setCurrentPlaylist(builder.build());

            expandIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILES_RES_ID", R.array.Radio258180_track_files);
            expandIntent.putExtra("com.dortalin.find.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio258180_track_titles);
            expandIntent.putExtra("com.dortalin.find.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio258180_track_descriptions);
            expandIntent.putExtra("com.dortalin.find.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio258180_track_types);

            expandIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258180_playlist.json");
            expandIntent.putExtra("com.dortalin.find.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);

        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use, or swaps in the current list, then scrolls to the row
     * saved under "listIndex". It then consumes an auto-play request with the same rule as the
     * connection callback; without a service the request waits for onServiceConnected.
     */
    private void setupTrackList() {
        if (recyclerView == null)
            return;
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio258180));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: with the service paused on this same list, nothing starts, and the
                // paused track is kept; stopped, or paused on another list, starts the requested
                // track.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayFirst)
                    return;
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Order of precedence: the stored "PLAYLIST_MODE" name, then the shown list's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that is no ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffle = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if (audioService != null)
                    shuffle = audioService.getShuffleMode();
                else
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * The first fully visible row is stored, with 0 when the list shows none (-1). The list's
     * player state and current index are stored too. commit writes synchronously before onPause
     * returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the list exist and the service holds a list with the
     * same identity.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(audioPlaylist))
                isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * From API 23 on, changing the ringtone or other system sounds needs the user-granted
     * write-settings permission; earlier versions count as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Counts as true when no TelephonyManager is available; only a reported phone type of NONE
     * makes it false, which hides the ringtone option.
     */
    private boolean hasTelephony() {
        boolean hasCapabilities = true;
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            final int currentPhoneType = manager.getPhoneType();
            if (currentPhoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasCapabilities = false;
        }
        return hasCapabilities;
    }

    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            // A ProgressBar as action view replaces the refresh icon until stopRefreshSpinner
            // clears it.
            refreshMenuItem.setActionView(new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            // The menu is not created yet; start the progress once it is.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this list. With a track it writes the position ("0:00" for
     * -1) and, while playing, schedules progressRunnable one second later; without a track it only
     * resets the time. The buttons follow the service's playing flag in both cases.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service holds this list. Example: the service
        // playing another radio list gives false, so the play button is shown.
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Makes the given playlist the one the audio service plays, keeping the service's current track.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service list matches ours in content, no index work is needed. A service list
        // with a different id is left untouched, and the method returns without handing anything
        // over.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                if (!audioPlaylist.contentEquals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first by item
                    // and then by uri. Example: the playing item sits at index 5 in the new list,
                    // so the new list's index becomes 5; an invalid result changes nothing.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's player state is copied whenever the service had a list, so the
                // adapter can draw the playing or paused row correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // Once access is granted, the pending request goes on to the storage-permission step; a
        // refusal drops it.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundAfterPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands the whole list to the service and starts at the list's current index, or
            // 0 without a list. With no service bound, nothing is sent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio258180.this, audioService.getClass());
                intent.putExtra("com.dortalin.find.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                    Radio258180.this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    Radio258180.this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list it moves the track itself. Otherwise only this
            // list's cursor moves, and the rows redraw to show the new current row.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                    Radio258180.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                    Radio258180.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored preference.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, taking OFF as the
            // current mode when there is no list.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Item id -1 cannot be a track position, so such items go straight to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        if (groupId == MENU_OFFSET_CONTEXT_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.trackType.isLive();
                    trackInfoItem = selected;
                    // Only records the item; onPrepareDialog then starts the lookup matching the
                    // item's kind while the progress dialog is shown.
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
        // Each set-as item first needs write-settings access; codes 1, 2 and 3 stand for ringtone,
        // notification and alarm through the settings screen, the permission dialog and
        // onRequestPermissionsResult.
        case MENU_OFFSET_CONTEXT_SET_TRACK_AS + 0:
            if (canSetRingtone) {
                if (canWriteSettings())
                    setSoundAfterPermission(1, itemId);
                else
                    requestWriteSettingsPermission(1, itemId);
            }
            return true;
        case MENU_OFFSET_CONTEXT_SET_TRACK_AS + 1:
            if (canSetNotificationSound) {
                if (canWriteSettings())
                    setSoundAfterPermission(2, itemId);
                else
                    requestWriteSettingsPermission(2, itemId);
            }
            return true;
        case MENU_OFFSET_CONTEXT_SET_TRACK_AS + 2:
            if (canSetAlarmSound) {
                if (canWriteSettings())
                    setSoundAfterPermission(3, itemId);
                else
                    requestWriteSettingsPermission(3, itemId);
            }
            return true;
        case MENU_OFFSET_CONTEXT_SHARE:
            if (canShare) {
                Intent shareIntent = null;
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        final String nowPlayingString = buildNowPlayingText(selected);
                        // buildNowPlayingText always wraps its text in the listening_to string, so
                        // the fallback only applies if that result is empty.
                        final String nowPlaying = nowPlayingString.length() == 0
                            ? getString(R.string.listening_to, AppTextHelper.getText(this, fallbackIconId))
                            : nowPlayingString;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            return true;
        case MENU_OFFSET_CONTEXT_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                final AudioItem selected = playlist.getItem(itemId);
                // Live streams and items that are not downloadable are skipped without a message.
                if (selected != null && selected.isDownloadable() && !selected.trackType.isLive()) {
                    // PendingIntents that differ only in their extras count as the same, so each
                    // gets a fresh request code from IdGenerator; otherwise an earlier
                    // download-and-play could be replaced.
                    final int requestCode = IdGenerator.next();
                    final Playlist currentPlaylist = playlist;
                    final String title = selected.title;
                    Intent playIntent = new Intent("com.dortalin.find.audio.action.PLAY", null, this,
                        AudioService.class);
                    playIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio258180_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.dortalin.find.extra.TITLE", title);
                    // A second PendingIntent reloads the list file, so the service can rebuild the
                    // list when it plays the download; it gets its own new request code.
                    Intent loadIntent = Radio258180_PlaylistManager.createLoadIntent(this,
                        "Radio258180_playlist.json");
                    playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service downloads and fires the play intent itself. Otherwise
                    // a DOWNLOAD intent with AUTOPLAY and the same PendingIntent goes to the cache
                    // service.
                    if (cacheService != null) {
                        cacheService.download(selected.uri, false, true, playPendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dortalin.find.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.dortalin.find.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;
        case MENU_OFFSET_CONTEXT_DOWNLOAD:
            if (playlist != null) {
                final AudioItem selected = playlist.getItem(itemId);
                if (selected != null && selected.isDownloadable() && !selected.trackType.isLive()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(selected.uri);
                        return true;
                    }
                    // Without a bound cache service the download is requested by intent, with
                    // AUTOPLAY false.
                    Intent downloadIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dortalin.find.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;
        case MENU_OFFSET_CONTEXT_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; without it the selection does nothing.
            if (playlist != null && cacheService != null) {
                final AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    cacheService.cancelDownload(selected.uri);
                    return true;
                }
            }
            return true;
        case MENU_OFFSET_CONTEXT_PLAY:
        case MENU_OFFSET_CONTEXT_PLAY_NOW:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        case MENU_OFFSET_CONTEXT_PAUSE:
            // Pause and Stop only act when the row is the service's current track on this list;
            // any other row is ignored.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;
        case MENU_OFFSET_CONTEXT_STOP:
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;
        case MENU_OFFSET_CONTEXT_RESET_PROGRESS:
            if (audioService != null && playlist != null) {
                boolean resetDone = false;
                // For the service's current track on this list, the service's position is reset
                // and the cached progress is set to 0. For any other row only the cached progress
                // is reset, which needs the cache service. Rows redraw when either reset happened.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (cacheService != null)
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    resetDone = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                    resetDone = true;
                }
                if (resetDone) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;
        case MENU_OFFSET_CONTEXT_DELETE_FILE:
            if (playlist != null) {
                final AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // is sent to it.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(selected.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.dortalin.find.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.dortalin.find.extra.FROM_URI", selected.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate calls setContentView, so the layout's views are available from here
        // on.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio258180_activity_title);
        // The stub is replaced by the radio controls layout; NO_ID leaves the inflated root with
        // the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout is expected to have the recycler view; a missing one makes the next line
        // throw.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackIconId == -1)
            fallbackIconId = AppTextHelper.getDefaultId(this);

        Intent intent;
        boolean open = false;
        // `open` becomes true when the info dialog was up or a lookup was pending, which later
        // loads the list with a maximum age of 0.
        if (savedInstanceState != null) {
            open = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = open;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                open = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index is read only on a fresh create, so recreation after rotation
            // does not start the track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded, with a maximum age of one day
        // (86,400,000 ms), or 0 when an info dialog must return. A fixed list is built from the
        // resource arrays right here and shown at once.
        if (!Radio258180_PlaylistManager.isLoadingOrExpanding(Radio258180.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio258180_track_types, R.array.Radio258180_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = ONE_DAY_MILLISECS;
                if (showingTrackInfo || open)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio258180.this);
                builder.id = "Radio258180" + '/' + "radio_playlist_979026_700909_258180";
                builder = builder.fromResources(this,
                    R.array.Radio258180_track_files,
                    R.array.Radio258180_track_titles,
                    R.array.Radio258180_track_descriptions,
                    R.array.Radio258180_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = Radio258180.this.getClass().getName();
                playlist = builder.build();
                setupTrackList();
            }
        } else {
            // The manager is already busy, and its broadcast will deliver the list. On a fresh
            // create only the refresh flags are recomputed, and the spinner is shown while an
            // expand runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio258180_track_types, R.array.Radio258180_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Radio258180_PlaylistManager.isExpanding(Radio258180.this);
            if (isExpanding)
                updateRefreshItem();
        }
        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        if (display != null)
            displayRotationValue = display.getRotation();
        // -1 takes the caption color from the toolbar theme instead of a palette swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
            // shown.
            trackInfoView = LayoutInflater.from(Radio258180.this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                         public final void onClick(final DialogInterface dlgInterface, final int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dlgInterface) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;
        case DIALOG_GETTING_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling aborts the lookup and removes the dialog, so the next showDialog builds a
            // fresh one and onPrepareDialog starts a new lookup.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the action bar with its own icon, or removed entirely.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the row position, which onContextItemSelected reads back as the track
     * index. Only the info, set-as and share groups are added, each when its flag allows; the
     * ringtone item also needs telephony.
     */
    @Override
    public final void onContextMenuCreate(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        final AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (item != null) {
           menu.add(
               MENU_OFFSET_CONTEXT_TRACK_INFO,
               position,
               0,
               R.string.audio_context_menu_track_info
               );
        }

        if (canSetRingtone && hasTelephony())
           menu.add(
               MENU_OFFSET_CONTEXT_SET_TRACK_AS + 0,
               position,
               0,
               R.string.audio_context_menu_ringtone
               );
        if (canSetNotificationSound)
           menu.add(
               MENU_OFFSET_CONTEXT_SET_TRACK_AS + 1,
               position,
               0,
               R.string.audio_context_menu_notification_sound
               );
        if (canSetAlarmSound)
            menu.add(
                MENU_OFFSET_CONTEXT_SET_TRACK_AS + 2,
                position,
                0,
                R.string.audio_context_menu_alarm_sound
                );
        if (canShare)
            menu.add(
                MENU_OFFSET_CONTEXT_SHARE,
                position,
                0,
                R.string.audio_context_menu_share
                );
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and the blink timer stopped, so neither touches the activity
        // after it is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkHandler.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        final int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    Radio258180.this, audioService.getClass()));
            }
            isHandled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle items leave isHandled false, so the base class sees them too.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isHandled = true;
            }
        } else if (itemId == R.id.share) {
            // Prefers the service's track: the listening_to text plus the uri for URL items.
            // Example: text "Jazz" and a URL item give the listening_to text for "Jazz", a space,
            // then the uri. Without a service track, the list's current item is described, and an
            // empty result falls back to the app text.
            String nowPlayingString = "";
            if (audioService != null && audioService.hasTrack()) {
                final String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    nowPlayingString = getString(R.string.listening_to, nowPlaying);
                final AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.isUrl()) {
                    if (nowPlayingString.length() > 0)
                        nowPlayingString += " ";
                    nowPlayingString += nowPlayingItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
            }
            final String nowPlaying = nowPlayingString.length() != 0
                ? nowPlayingString
                : getString(R.string.listening_to, AppTextHelper.getText(this, fallbackIconId));

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            final String mimeType = "text/plain";
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(shareIntent);
            isHandled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first, because setupTrackList scrolls back to it once
            // the expanded list arrives.
            savePlaybackState();
            refreshPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            isHandled = true;
        } else if (itemId == R.id.goto_current_track) {
            // The toast is shown no matter what is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
        }
        if (!isHandled)
            isHandled = super.onOptionsItemSelected(item);
        return isHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll row, player state and current track are written on every pause, so they survive
        // process death.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream details, description) is shown only with
            // non-empty text; otherwise its heading, divider and text are hidden.
            final boolean shouldShow = showingTrackInfo;
            if (shouldShow && trackInfoView != null) {
                TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleText != null) {
                    String myTitle = trackInfoTitle;
                    if (myTitle == null || myTitle.length() == 0)
                        myTitle = getString(R.string.track_has_no_title);
                    trackTitleText.setText(myTitle);
                }
                View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout; before that the scroll
                            // view has no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                         }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.trackType.isLive()) {
                    // A live stream whose uri equals lastBadHtml is shown with empty info and no
                    // network request; any other stream starts a StreamInfoTask.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio258180LookupListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback listener = new Radio258180TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Asset paths are relative to the list's folder. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3", while an empty folder
                            // leaves "a.mp3".
                            String filePath = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            if (folderPath != null && !"".equals(folderPath))
                                filePath = folderPath + "/" + filePath;
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio258180NoInfoRunnable(this, item));
                            }
                        }
                    } else {
                        final UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // The progress dialog was shown without an item, so an error toast is posted.
                handler.post(new Radio258180ErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean rc = super.onPrepareOptionsMenu(menu);
        return rc;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // Codes 1, 2 and 3 match the set-as codes sent by setSoundAfterPermission. An empty
            // grantResults array, which Android uses for an interrupted request, counts as
            // refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after any result, granted or not, including codes this
        // class did not send.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable list: a list left EXPANDED is expanded again, and a SAVED
        // one is reloaded with a maximum age of one day.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio258180_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long interval = REFRESH_PLAYLIST_EVERY;
                loadPlaylist(interval);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a lookup is pending, so onCreate can bring the progress
        // dialog back.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info view is on screen; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Radio258180.this);
        // The audio service is bound with the START action and player type 3; serviceBindRequested
        // stops a second bind before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dortalin.find.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // cacheBound keeps bindService's result, so a failed bind is tried again on the next
        // onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dortalin.find.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, since onStop unregisters them and sets the
        // fields back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortalin.find.broadcast.STATE_CHANGED");
            filter.addAction("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dortalin.find.broadcast.POSITION_CHANGED");
            filter.addAction("com.dortalin.find.broadcast.TRACK_CHANGED");
            filter.addAction("com.dortalin.find.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortalin.find.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dortalin.find.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortalin.find.Radio258180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dortalin.find.Radio258180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dortalin.find.Radio258180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dortalin.find.Radio258180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dortalin.find.Radio258180.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls right away when the service reference from an earlier connection is
        // still set.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Radio258180_PlaylistManager.isSavingOrExpanding(Radio258180.this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection has not arrived yet, because the bindService call
        // already registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so later updates look them up again in the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchTint, final int bodyTextColor) {
        // A tint of -1 means no swatch, and the controls bar keeps its background.
        if (swatchTint != -1) {
            toolbarSwatch = swatchTint;
            LinearLayout myToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (myToolbar != null)
                myToolbar.setBackgroundColor(toolbarSwatch);
        }
        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio258180_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(Radio258180.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the text before the view lookup, so it is saved even when the layout has no title
     * view.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int id) {
        String featureName;
        int resId;
        switch (id) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + id);
        }
        featureName = getString(resId);
        return featureName;
    }

    private void setTimeText(final String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void applyToolbarColor(int captionColor) {
        // -1 means use the text color of the toolbar theme, when the theme sets one; any other
        // value is used as given.
        if (captionColor == -1) {
            final int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarStyle(this, theme));
            }
        } else {
            toolbarColor = captionColor;
        }
        tintedToolbarColor = toolbarColor;
        final int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintedToolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarStyle(this, theme), toolbarColor);
        }
        // SRC_IN makes each button icon take the caption color while keeping its shape.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarColor);
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null)
            trackTime.setTextColor(toolbarColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". URL items get a space and the uri
     * appended; an item without a title uses its uri alone. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(final AudioItem currentItem) {
        String nowPlayingString = "";
        if (currentItem != null) {
            String itemTitle = currentItem.title;
            boolean hasTitle = itemTitle != null && itemTitle.length() > 0;
            if (hasTitle) {
                String itemArtist = currentItem.artist;
                String itemAlbum = currentItem.album;
                String itemYear = currentItem.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingString += itemTitle;
                    nowPlayingString += " (";
                    if (hasArtist) {
                        nowPlayingString += itemArtist;
                        if (hasAlbum) {
                            nowPlayingString += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            nowPlayingString += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        nowPlayingString += itemAlbum;
                        if (hasYear) {
                            nowPlayingString += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        nowPlayingString += itemYear;
                    }
                    nowPlayingString += ")";
                } else {
                    nowPlayingString = itemTitle;
                }
                boolean includeLink = currentItem.isUrl();
                if (includeLink)
                    nowPlayingString += (nowPlayingString.length() > 0 ? " " : "") + currentItem.uri;
            } else {
                String itemUri = currentItem.uri;
                if (itemUri != null && itemUri.length() > 0)
                    nowPlayingString = currentItem.uri;
                else
                    nowPlayingString = "";
            }
        } else {
            nowPlayingString = "";
        }
        String nowPlaying = getString(R.string.listening_to, nowPlayingString);
        return nowPlaying;
    }

    /**
     * The track-info helpers' hooks: the lookup is over, the info view starts at its top, and a
     * shown info clears the last failed stream.
     */
    static void clearPendingTrackInfo(Radio258180 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    static void refreshTrackInfoViews(Radio258180 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void ensureTrackInfoShown(Radio258180 radio) {
        radio.lastBadHtml = null;
    }

    /**
     * Clears the pending lookup at once, then on the UI thread swaps the progress dialog for the
     * info dialog, with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(final AudioItem item, final StreamInfo info) {
        String shoutcastInfo;
        // StreamInfo.empty() is compared by identity. With real info, the song title follows the
        // station title after a blank line, and five lines of stream details are built: online or
        // offline (online when streamStatus is non-zero), current and unique listeners, peak,
        // maximum and bitrate.
        if (info != null && info != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + nl + nl + info.getSongTitle()
                : item.title;
            shoutcastInfo = new StringBuilder()
                .append(getString(info.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(nl)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                .append(nl)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                .append(nl)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blank for radio, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Needs a bound cache service and a non-empty path to a file that exists on disk.
     */
    private boolean isCachedFileAvailable(final String path) {
        return cacheService != null && path != null && path.length() > 0
            && new File(path).exists();
    }

    /**
     * Applies the mode to the service and the list, and stores it under "REPEAT_MODE"; lists
     * loaded or expanded in this class still get repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null)
            playlist.repeatMode = repeat;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String repeatName = repeat.name();
                prefsEditor.putString("REPEAT_MODE", repeatName);
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on this list and on the service's list, which may be the same object, then
     * stores it under "PLAYLIST_MODE", where getPlaylistMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, final String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = shuffle;
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffle;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String shuffleName = shuffle.name();
                prefsEditor.putString("PLAYLIST_MODE", shuffleName);
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, separate from the activity's own getPreferences file that
        // holds the scroll and player state.
        SharedPreferences prefs = getSharedPreferences("com.dortalin.find.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The manager reads the list from its static slot, so the slot is filled before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dortalin.find.Radio258180.PlaylistManager.action.SAVE",
            null, Radio258180.this, Radio258180_PlaylistManager.class);
        saveIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258180_playlist.json");
        Radio258180_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated toggles replace its text instead of queueing
            // new toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        // The state string compared here is the one Environment.MEDIA_MOUNTED stands for; without
        // mounted storage the sound cannot be written, and a toast names the sound type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                // Live streams cannot become sounds, and a ringtone needs telephony; otherwise
                // SetRingtoneService gets the item, the list's folder and the sound type.
                if (item.trackType.isLive()) {
                    String feature = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast toast = Toast.makeText(this, feature, Toast.LENGTH_LONG);
                    toast.show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Intent intent = new Intent(Radio258180.this, SetRingtoneService.class);
                    intent.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dortalin.find.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(intent);
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The second step after write-settings access: external storage permission. Once granted, it
     * sets the sound at once. Otherwise the request goes through ActivityCompat, with a rationale
     * dialog first when Android asks for one, and the result returns in onRequestPermissionsResult
     * under the same code 1, 2 or 3.
     */
    private void setSoundAfterPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int grantState = ContextCompat.checkSelfPermission(Radio258180.this, permission);
        if (grantState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                ActivityCompat.requestPermissions(Radio258180.this, new String[] {
                                    permission
                                }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    permission
                }, requestCode);
            }
        } else {
            switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50, which
     * onActivityResult checks. Cancel, Back or a dismissed dialog clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.dortalin.find"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the `which` value.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(final String html) {
        boolean rc = false;
        if (html != null) {
            if (!html.equals(lastBadHtml))
                rc = true;
        }
        return rc;
    }

    /**
     * Background pass that brings each row's cache entry in line with the files on disk and the
     * service's playback. onServiceConnected sets `owner` before execute, and the loop reads the
     * activity's fields from the worker thread.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Radio258180 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hadChanges = false;
            if (owner.playlist != null
                && owner.cacheService != null)
            {
                final boolean storageAvailable = NetworkState.isAvailable();
                final boolean downloadAllowed = NetworkState.canDownload();

                if (owner.audioService != null) {
                    final boolean isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For another list the current item is the empty item, so no row counts as
                    // current.
                    final AudioItem currentItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // isCancelled is checked on each row, so onStop's cancel ends the pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                // A downloaded entry loses its flag when storage is unavailable or
                                // its file is missing. An unflagged entry in DOWNLOADED state gets
                                // the flag if the file exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    final boolean isDownloaded = storageAvailable
                                        && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        owner.cacheService.setCached(fromUri, false);
                                        hadChanges = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean isDownloaded = storageAvailable
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                        if (isDownloaded)
                                            owner.cacheService.setCached(fromUri, true);
                                        else
                                            owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        hadChanges = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are only started while downloads are allowed, and
                                // never for live streams or items that are not downloadable.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive())
                                        owner.cacheService.downloadFile(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isCurrent))
                                {
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    hadChanges = true;
                                }
                            }
                            // The current row's entry is set from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (isPlaying && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    hadChanges = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    hadChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no downloads start and no
                    // playback states change.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean isDownloaded = storageAvailable
                                       && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        owner.cacheService.setCached(fromUri, false);
                                        hadChanges = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean isDownloaded = storageAvailable
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                        if (isDownloaded) {
                                            owner.cacheService.setCached(fromUri, true);
                                        } else {
                                            owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        hadChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            }
            // The boolean is boxed to a Boolean; true means at least one entry changed.
            return hadChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean boolResult = (Boolean) result;
            // Rows are redrawn only when the pass was not cancelled and changed something.
            if (!isCancelled() && boolResult) {
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
