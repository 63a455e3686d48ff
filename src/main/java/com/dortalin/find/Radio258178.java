/*
 * Runs a radio screen that lists a playlist's tracks, drives playback through a bound
 * AudioService, and keeps each row's download marks in step with a bound AudioCacheService. The
 * playlist is either built from resource arrays in onCreate or obtained from
 * Radio258178_PlaylistManager, which loads, expands or saves it in the background and reports back
 * through local broadcasts handled by PlaylistManagerReceiver. refreshTrackList puts the playlist
 * into the RecyclerView and may auto-play it. playTrackAt and the button handlers send action
 * intents to the audio service, whose state broadcasts AudioServiceReceiver turns into title, time
 * and button changes. onStart binds and registers everything that onStop releases, so the two must
 * stay paired.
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
 * Receives clicks from the control bar buttons, and row clicks and context-menu requests from
 * PlaylistAdapter; refreshTrackList passes this activity to the adapter in those roles.
 */
public class Radio258178 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.AdapterContextMenuListener {
    /**
     * Context menu group IDs. onContextMenuCreate adds items with one of these as the group and
     * the row position as the item ID, and onContextItemSelected switches on the group and reads
     * the position back from the item ID.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_OFFLINE_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_CHOOSER = 15;
    private static final int CONTEXT_CONTROL_PLAY = 16;
    private static final int CONTEXT_CONTROL_STOP = 17;
    private static final int CONTEXT_CONTROL_ERASE = 18;
    private static final int CONTEXT_DELETE = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Name of the shared preferences file that getPrefs opens for the shuffle and repeat modes;
     * the PREF_ keys below go to the activity's own getPreferences file instead, not this one.
     */
    private static final String PREFS_PLAYBACK_STATE = "com.dortalin.find.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Permission request codes, also stored in pendingPermissionRequest as the kind of sound to
     * set; onRequestPermissionsResult maps each back to a RingtoneManager type. They share values
     * with CONTEXT_RINGTONE and the others, but only by coincidence of use, not through the code.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Launch intent extra naming a track index to start; onCreate reads it only when there is no
     * saved state.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Id given to each playlist this class builds with PlaylistBuilder, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Radio258178/radio_playlist_979026_700909_258178";
    /**
     * File name the playlist manager is told to load from, save to and expand into.
     */
    private static final String PLAYLIST_FILE = "Radio258178_playlist.json";
    /**
     * Per-screen cache status file that the cache service is asked to merge once it connects.
     */
    private static final String CACHE_STATUS_FILENAME = "Radio258178_cache.dat";

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable uses
     * it.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Local broadcasts stay inside this app's process; the audio, ringtone and playlist receivers
     * are all registered through this one manager.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 marks the accent value as not yet looked up; onCreate fills it from
     * AppTextHelper.getDefaultId, and the share fallback text passes it to AppTextHelper.getText.
     */
    int accentColor = -1;
    /**
     * Kind and row of a ringtone, notification or alarm request that is waiting on a permission.
     * Both hold -1 when nothing is pending, and every path sets or clears them together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept so showToast reuses one Toast, and a new announcement replaces the text of the previous
     * one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Color for the control bar's icons and text; applyToolbarColor replaces this starting value
     * with one taken from the theme or from the swatch.
     */
    private int defaultToolbarColor = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStart checks both so a bind still in flight is not issued a
     * second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick so the elapsed-time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no Looper attaches to the thread that constructs the activity, which is
     * the main thread; task callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private Playlist playlist;
    /**
     * autoPlayPending asks for track 0 to start once both the service and the playlist are ready;
     * autoPlayTrack holds an explicit index from the launch intent, -1 when none, and takes
     * priority over it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept so onStop can cancel a sync still running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by onCreateOptionsMenu and used by the spinner methods; null when the refresh item was
     * removed or the menu is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshNeeded keeps the refresh menu item while the playlist is expandable; progressActive
     * records a spinner request made before that menu item existed, for onCreateOptionsMenu to
     * apply.
     */
    private boolean refreshNeeded;
    private boolean progressActive;
    private CacheLoader cacheHelper;
    /**
     * Last text put in the title view, saved across recreation and compared with the no_track
     * string when playback stops.
     */
    private String statusText;
    private AudioCacheService audioCacheService;
    /**
     * Root view of dialog 2, kept after inflation so its fields and scroll position can be reached
     * later.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open; onCreate uses it, with pendingTrackItem, to choose
     * a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    private boolean retainedInstance;
    /**
     * The trackInfo fields hold what dialog 2 shows; setTrackInfo or the asset error path fills
     * them, and onSaveInstanceState keeps them so the dialog can be rebuilt after a rotation.
     */
    String trackInfoDescription;
    String trackInfoShoutcast;
    private int rotation = -1;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after the description is
     * set.
     */
    int trackInfoScrollY;
    /**
     * URL of the last stream whose info lookup reported an error; a live track with this URL skips
     * the lookup and opens its dialog with empty stream data.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched; set before showDialog(3) and cleared when the result is
     * shown or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * True once the cache service bind succeeded; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Connection for AudioService. On connect it either shares this screen's playlist with the
     * service or adopts the service's copy, then runs any auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance itself, so later calls go
            // straight to that object instead of through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Starts the time-display blink when reattaching to a service paused on this playlist,
            // matching what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Three cases: the service has no tracks, so it takes ours; it holds the same
                // playlist, so this screen switches to the service's instance and both share one
                // current index and state; or it holds another playlist, which is left untouched.
                Playlist shared = audioService.getPlaylist();
                if (shared == null || shared.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(shared)) {
                    playlist = shared;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(shared);
                    }
                }
                // An explicit track from the launch intent wins over the default first track. Both
                // flags are cleared, so auto-play runs at most once. If the playlist is not loaded
                // yet, refreshTrackList performs it later instead. As there, it starts only when the
                // service is stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * True when Playlist.isExpandable accepts the resource arrays; then the playlist comes from
     * the manager, onStop saves it and onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Connection for AudioCacheService, which this screen uses to read and change the per-track
     * cache records.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, and only then is this screen's status file
            // passed to mergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_STATUS_FILENAME);
            // With the cache at hand, the rows' cache marks are brought in line with the files.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio258178.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets onStop skip the unbind; audioCacheService keeps its old
            // reference.
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Timer task for the paused state: each tick flips the time view, so starting from
     * blinkVisible false the first tick hides the time, the next shows it, and so on.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time, then reposts itself one second later while the
     * service is playing; once playback pauses or stops the chain ends by itself.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 means the service has no position to report, shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text changes, and the repost goes through
                    // timeCurrentView instead.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Tells the base activity not to handle custom window coloring for this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the control bar and list, restores dialog and refresh state, then either builds the
     * playlist at once or hands the job to the playlist manager. No playback starts here, since
     * audioService stays null until onStart's bind connects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio258178_activity_title);
        // The control bar is a ViewStub replaced by radio_controls; setInflatedId(-1), which is
        // View.NO_ID, leaves the inflated root with the ID from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already set, and all of them route clicks to
        // onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // onCreate uses this recycler without a null check, so the layout set in setContentView
        // must contain it.
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never change the list's own size, so RecyclerView can skip
        // a full relayout on item updates.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppTextHelper.getDefaultId(this);
        }
        // Keys must match onSaveInstanceState exactly, including the "LastBad7Html" spelling, or
        // the value comes back as null or false.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back at once keeps the bar from going blank until the
            // service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A recreated screen gets -1, so a rotation does not restart the track requested at
            // launch.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch asks for auto-play unless it came from the playback notification, so
        // returning through the notification does not restart track 0.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager has no work in progress, this screen starts the flow itself; otherwise
        // a load, expansion or save is already running and its result arrives through
        // PlaylistManagerReceiver.
        if (!Radio258178_PlaylistManager.hasPendingWork(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio258178_track_types, R.array.Radio258178_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The max age is 0 while a track info dialog is being restored, and 86,400,000 ms
                // (24 hours) otherwise; the manager receives it as MAX_AGE_MILLISECS.
                startPlaylistLoad(this.showingTrackInfo || this.pendingTrackItem != null ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built right away from the four resource arrays,
                // with the stored shuffle mode and repeat OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio258178_track_files,
                        R.array.Radio258178_track_titles, R.array.Radio258178_track_descriptions,
                        R.array.Radio258178_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                // audioService is still null here, so refreshTrackList only fills the list and
                // onServiceConnected performs any auto-play.
                refreshTrackList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; a recreated screen keeps the
            // restored value.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio258178_track_types, R.array.Radio258178_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // Shows the refresh spinner for an expansion already running; startRefreshProgress
            // defers it if the menu is not built yet.
            if (Radio258178_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the control color from the theme.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio258178_activity_title);
    }

    /**
     * Lower-cases the type name and adds a suffix, giving "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Base class hook for the layout; audio_main supplies the music_controls stub and the recycler
     * that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Decided by the shared static checker against the "material" value.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the long-press menu for a row, using the row position as each item's ID. Track info
     * appears only when the row has an item, the ringtone entry also needs telephony, and the
     * other entries follow their allow flags.
     */
    @Override
    public final void onContextMenuCreate(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the menu group and takes the row from the item ID; an ID of -1 and unknown
     * groups go to the superclass. Most branches return true even when they do nothing, so the
     * selection counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_RINGTONE:
                    if (this.ringtoneAllowed) {
                        // Setting a system sound takes two grants in order: write-settings first,
                        // through the system screen if needed, then storage, inside
                        // requestStorageAndSetSound.
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, i);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, i);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_NOTIFICATION:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, i);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, i);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_ALARM:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, i);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, i);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_SHARE:
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(i);
                            if (audioItem != null) {
                                String trackText = getNowPlayingText(audioItem);
                                // If the item yields no text, a generic listening line built from
                                // the app text is shared instead.
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppTextHelper.getText(this, this.accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(i);
                        if (audioItem != null) {
                            audioItem.trackType.isLive();
                            // The item is stored first because showDialog(3) leads to
                            // onPrepareDialog, which reads pendingTrackItem to start the lookup.
                            this.pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Downloads the track and plays it when done: a PLAY intent for AudioService is
                // wrapped in a PendingIntent and handed to the cache service, which is given it as
                // the autoplay intent.
                case CONTEXT_OFFLINE_PLAY:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(i);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // PendingIntents that differ only in extras count as the same one and
                            // would replace each other.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.dortalin.find.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio258178_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.dortalin.find.extra.TITLE", trackTitle);
                            }
                            // A second PendingIntent, a manager LOAD intent for PLAYLIST_FILE,
                            // travels inside the play intent as an extra.
                            Intent startServiceIntent = Radio258178_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), startServiceIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent that starts the service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.dortalin.find.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            // getService returned null, so there is nothing to hand to the
                            // download.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Plain download with AUTOPLAY false; live and non-downloadable tracks are skipped
                // without a message.
                case CONTEXT_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(i);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                // Needs a bound cache service; without one the choice does nothing.
                case CONTEXT_REMOVE_FROM_CACHE:
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(i);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case CONTEXT_PLAY:
                case CONTEXT_PLAY_CHOOSER:
                    playTrackAt(i);
                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    return true;
                // Acts only when the row is the current track of the playlist the service holds,
                // and then sends the service its pause action.
                case CONTEXT_CONTROL_PLAY: {
                    if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    return true;
                }
                case CONTEXT_CONTROL_STOP: {
                    if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    return true;
                }
                // On the service's current track the playback position is reset as well as the
                // stored progress; on any other row only the stored progress is zeroed, which
                // needs the cache service. The list is redrawn so the row's progress display
                // updates.
                case CONTEXT_CONTROL_ERASE: {
                    boolean updateAdapter = false;
                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(i), 0);
                            }
                            updateAdapter = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(i), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                            return true;
                        }
                        return true;
                    }
                    return true;
                }
                // Removes the cached copy through the bound service or, when unbound, through a
                // DELETE intent that starts it.
                case CONTEXT_DELETE: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(i);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.dortalin.find.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                        return true;
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Pins share to the toolbar or removes it, and keeps refresh only while refreshNeeded; a
     * spinner requested earlier through progressActive is shown now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow items; anything not marked handled is passed on to the
     * superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves list position and playback state first, since the expansion replaces the
                // playlist the list shows.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text unless it is the no_track
                // placeholder; for a URL item its address is appended after a space, so title T
                // and uri U give the listening line for T, a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTextHelper.getText(this, this.accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves list scroll and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * Writes everything needed to rebuild the info dialog and the refresh state under the keys
     * onCreate reads. The scroll offset is read from the live dialog view, so a reopened dialog
     * lands where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any info lookup, interrupting it, and stops the blinker, so no callback or tick
     * reaches this screen after it is gone.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * -1 means no new toolbar color, so the control bar background is left alone; the text color
     * is passed to applyToolbarColor, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newTextColor) {
        if (newToolbarColor != -1) {
            this.toolbarColor = newToolbarColor;
            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
            if (control != null) {
                control.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(newTextColor);
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed by the manager's status:
     * EXPANDED runs the expansion again and SAVED reloads the file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus state = Radio258178_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Reads the player preference, binds both services and registers the three local receivers,
     * then refreshes the control bar; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            // bindRequested is set before bindService so a second onStart before the connection
            // arrives does not bind twice; BIND_AUTO_CREATE creates the service if it is not
            // running.
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.dortalin.find.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a bind that fails is tried again on the
            // next onStart.
            this.cacheBound = bindService(new Intent("com.dortalin.find.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so registrations do not stack.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortalin.find.broadcast.STATE_CHANGED");
            filter.addAction("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dortalin.find.broadcast.POSITION_CHANGED");
            filter.addAction("com.dortalin.find.broadcast.TRACK_CHANGED");
            filter.addAction("com.dortalin.find.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortalin.find.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dortalin.find.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortalin.find.Radio258178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dortalin.find.Radio258178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dortalin.find.Radio258178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dortalin.find.Radio258178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dortalin.find.Radio258178.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Stores the request, then sets the sound at once if storage permission is already held;
     * otherwise it asks for the permission, showing a rationale dialog first when the platform
     * advises one. The request code is the sound kind, and onRequestPermissionsResult finishes the
     * job with the stored row.
     */
    private void requestStorageAndSetSound(int type, int trackIndex) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showOptionsDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Radio258178.this.pendingPermissionRequest = -1;
                                        Radio258178.this.pendingPermissionIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still equals type here, so the
                                        // result comes back under the same code.
                                        ActivityCompat.requestPermissions(Radio258178.this, new String[]
                                                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio258178.this.pendingPermissionRequest);
                                        return;
                                    default:
                                        Radio258178.this.pendingPermissionRequest = -1;
                                        Radio258178.this.pendingPermissionIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio258178.this.pendingPermissionRequest = -1;
                                Radio258178.this.pendingPermissionIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set so a later permission result cannot reuse the row.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionIndex = -1;
        }
    }


    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * releases both services and the receivers, and forgets the title and seek views so they are
     * looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Radio258178_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The sync task writes to the cache service and then to the list, so it is cancelled
        // before the services are unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released too. Clearing bindRequested together
        // with serviceBound lets the next onStart bind again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.audioCacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // A null trackTitleView also makes the next updatePlaybackUi rewrite the title from the
        // service.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears progressActive, so a stopped screen does not carry a spinner request
        // forward.
        stopRefreshProgress();
    }

    /**
     * Create a dialog based on {@code id}. No need to call this directly.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; dialog 3 is the progress dialog shown while that info loads.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Radio258178.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio258178.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the lookup reports no progress of its own.
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the lookup and removes dialog 3, so the next
                // showDialog(3) builds a fresh one through onCreateDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio258178.this.trackInfoTask != null) {
                            Radio258178.this.trackInfoTask.cancel(true);
                            Radio258178.this.trackInfoTask = null;
                            Radio258178.this.pendingTrackItem = null;
                            Radio258178.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Prepare to show dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 each time it is shown. The title always shows, falling back to
        // track_has_no_title; the artist, album, year, stream statistics and description sections
        // each show heading, line and text only when their value is non-empty, and are hidden
        // otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description text has been set on the view.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                                 @Override
                                                 public final void run() {
                                                     scrollView.scrollTo(0, Radio258178.this.trackInfoScrollY);
                                                 }
                                             }
                            );
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                // Live streams query stream info, unless this URL failed last time, in which case
                // the dialog opens at once with empty stream data.
                if (pendingItem.trackType.isLive()) {
                    if (isDifferentFromLastHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        StreamInfoTask.TrackLoadCallback listener = new StreamInfoTask.TrackLoadCallback() {
                            @Override
                            public final void onLoaded(StreamInfo info) {
                                showTrackInfoAsync(pendingItem, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Recording the failing URL makes the next request for the same
                                // stream skip the lookup.
                                Radio258178.this.lastBadHtml = url;
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfoAsync(pendingItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = pendingItem;
                final AudioItem item = pendingItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackDetails info) {
                        showTrackInfoAsync(item, StreamInfo.empty());
                    }
                };
                // Asset tracks are read from the app's assets through a file descriptor, prefixed
                // by the playlist folder when one is set: folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String assetUri = pendingItem.uri;
                        if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                            assetUri = this.playlist.folder + "/" + assetUri;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio258178.this.removeDialog(3);
                                    Radio258178.this.trackInfoTitle = item.title;
                                    Radio258178.this.trackInfoAlbum = "";
                                    Radio258178.this.trackInfoArtist = "";
                                    Radio258178.this.trackInfoYear = "";
                                    Radio258178.this.trackInfoShoutcast = "";
                                    Radio258178.this.trackInfoDescription = item.description;
                                    Radio258178.this.trackInfoScrollY = 0;
                                    Radio258178.this.showingTrackInfo = true;
                                    Radio258178.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other tracks are looked up by their URL.
                UrlInfoTask urlTask = new UrlInfoTask(listener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // There is no item to look up, so the progress dialog is removed; posting defers the
            // removal until showDialog has finished with it.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio258178.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Clears the lookup state, then on the handler's thread swaps the progress dialog for the info
     * dialog; the fields are filled before showDialog(2) so onPrepareDialog reads the new values.
     */
    private void showTrackInfoAsync(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio258178.this.removeDialog(3);
                    setTrackInfo(item, info);
                    Radio258178.this.trackInfoScrollY = 0;
                    Radio258178.this.showingTrackInfo = true;
                    Radio258178.this.showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and, unless info is the StreamInfo.empty() instance,
     * from the stream data. A song title is added after a blank line: "Morning" and "Tune" give
     * "Morning", two line separators, then "Tune". The stream block lists status, current and
     * unique listeners, peak, maximum and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year stay empty, which hides their sections in onPrepareDialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * False for a null URL; with no failure recorded, any other URL counts as different.
     */
    private boolean isDifferentFromLastHtml(String updateUrl) {
        return updateUrl != null && !updateUrl.equals(this.lastBadHtml);
    }

    /**
     * True only while the cache service is bound and a non-empty file name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent serviceIntent;
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // The play button hands the screen's playlist to the service and plays its
                        // current index, or 0 when there is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        serviceIntent = new Intent(this.audioService.getPlayAction(), null,
                                this, this.audioService.getClass());
                        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it holds this playlist;
                    // otherwise they just move the local cursor and redraw the list.
                    if (isServicePlayingPlaylist()) {
                        serviceIntent = new Intent(this.audioService.getPreviousAction(), null,
                                this, this.audioService.getClass());
                        startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        serviceIntent = new Intent(this.audioService.getNextAction(), null,
                                this, this.audioService.getClass());
                        startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles from the stored mode that getPlaylistMode returns, not from the
                    // playlist's own field.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, one track, all tracks, then back to OFF; with no playlist it
                    // starts from OFF.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Returning from the write-settings screen either continues to the storage step with the saved
     * kind and row, or drops the request if the grant was not given; the result is always passed
     * on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a cleared pair means the request was cancelled in
                // the meantime.
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionIndex != -1) {
                    requestStorageAndSetSound(this.pendingPermissionRequest, this.pendingPermissionIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array means the request was interrupted and is treated as a refusal.
     * The pending pair is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Sets the mode on the screen's playlist and on the service's, which may be the same object,
     * persists it for getPlaylistMode, and announces it when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announce) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (announce != null && announce.length() > 0) {
            showToast(announce);
        }
    }

    /**
     * Repeat mode reaches the service through its setter, and is also written to the screen's
     * playlist and to the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announce) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (announce != null && announce.length() > 0) {
            showToast(announce);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showOptionsDialog(String message, DialogInterface.OnClickListener optionListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, optionListener)
                .setNegativeButton(android.R.string.cancel, optionListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are dropped; otherwise the single Toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Records the request and explains why the system write-settings screen is needed; OK opens it
     * for this package, and the answer returns through onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showOptionsDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio258178.this.pendingPermissionRequest = -1;
                                Radio258178.this.pendingPermissionIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI so the screen
                                // opens on this app's own entry.
                                intent.setData(Uri.parse("package:com.dortalin.find"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                Radio258178.this.pendingPermissionRequest = -1;
                                Radio258178.this.pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio258178.this.pendingPermissionRequest = -1;
                        Radio258178.this.pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * With -1 the control color comes from the text color of the theme's toolbar style, and stays
     * as it was if the theme sets no toolbar style; otherwise the given color is used. Icons are
     * tinted with SRC_IN, which keeps their shapes and replaces their colors, and the title and
     * time text take the same color.
     */
    private void applyToolbarColor(int colorOverride) {
        if (colorOverride == -1) {
            int colorToolbar = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (colorToolbar != 0) {
                int colorToolbarStyle = ThemeUtils.getToolbarStyle(this, colorToolbar);
                this.defaultToolbarColor = ThemeUtils.getTextColor(colorToolbarStyle);
            }
        } else {
            this.defaultToolbarColor = colorOverride;
        }
        this.toolbarTextColor = this.defaultToolbarColor;
        // toolbarTextColor becomes the style's secondary color, defaulting to the primary one.
        int colorToolbar = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (colorToolbar != 0) {
            int colorToolbarStyle = ThemeUtils.getToolbarStyle(this, colorToolbar);
            this.toolbarTextColor = ThemeUtils.getSecondaryColor(colorToolbarStyle, this.defaultToolbarColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultToolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultToolbarColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * track is not live and, for a ringtone, that the device has telephony; each failure shows its
     * own toast, and success hands item, folder and type to SetRingtoneService.
     */
    private void setTrackAsSound(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                boolean valid = this.playlist.isValidIndex(position);
                if (valid) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.trackType.isLive()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                            setRingtoneService.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneService.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            setRingtoneService.putExtra("com.dortalin.find.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneService);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * PLAYLIST_FILE afterwards. A fresh builder playlist goes to the manager through its static
     * setter to carry the id and modes; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dortalin.find.Radio258178.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio258178_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio258178_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILES_RES_ID", R.array.Radio258178_track_files);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio258178_track_titles);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio258178_track_descriptions);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio258178_track_types);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }


    /**
     * Asks the manager to load PLAYLIST_FILE, passing maxAgeMillis as MAX_AGE_MILLISECS; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dortalin.find.Radio258178.PlaylistManager.action.LOAD",
                null, this, Radio258178_PlaylistManager.class);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the current playlist in the list, scrolls back to the saved row, and runs a pending
     * auto-play when the service is bound.
     */
    private void refreshTrackList() {
        if (this.trackList == null) {
            return;
        }
        // The adapter is created once; afterwards it is only given the new playlist.
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio258178));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences audioState = getPreferences(Context.MODE_PRIVATE);
        if (audioState != null) {
            // Defaults to row 0 when nothing has been saved yet.
            int listIndex = audioState.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // This local serviceBound shadows the field and here means playback may start: yes
            // when the service is stopped or paused on another playlist, no when it is playing or
            // paused on this one. Either way the auto-play flags are cleared, so this runs at most
            // once.
            boolean serviceBound = false;
            if (this.autoPlayTrack >= 0) {
                boolean sameService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (audioService.isStopped()) {
                    serviceBound = true;
                } else if (audioService.isPaused() && !sameService) {
                    serviceBound = true;
                } else {
                    serviceBound = false;
                }
                if (serviceBound) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean sameService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (audioService.isStopped()) {
                    serviceBound = true;
                } else if (audioService.isPaused() && !sameService) {
                    serviceBound = true;
                } else {
                    serviceBound = false;
                }
                if (serviceBound) {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the playlist cursor, then plays the row through the service if the adapter has an item
     * there. The service gets the playlist before the play intent so the index refers to it.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // Reading the item through the adapter means nothing plays until refreshTrackList has set
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            serviceIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the view reference makes updatePlaybackUi look it up again and write the
            // new title.
            this.trackTitleView = null;
            // If the service is not bound yet, the same intent binds it, and onServiceConnected
            // updates the bar.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the share line: the title followed by artist, album and year in parentheses where
     * present, then the address for URL tracks, all inside the listening_to string. All three give
     * "T (A, B, Y)", artist and year give "T (A, Y)", album alone gives "T (B)". With no title
     * only the uri is used, with no parentheses and no added address.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        boolean artistFound;
        boolean albumFound;
        boolean yearFound;
        if (audioItem != null) {
            String track = audioItem.title;
            if (track == null || track.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                nowPlayingText = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                artistFound = artist != null && artist.length() > 0;
                albumFound = album != null && album.length() > 0;
                yearFound = year != null && year.length() > 0;
                if (artistFound || albumFound || yearFound) {
                    nowPlayingText += " (";
                    if (artistFound) {
                        nowPlayingText += artist;
                        if (albumFound) {
                            nowPlayingText += ", ";
                        }
                    }
                    if (albumFound) {
                        nowPlayingText += album;
                    }
                    if (yearFound) {
                        if (!artistFound) {
                            if (albumFound) {
                                nowPlayingText += ", ";
                            }
                        } else {
                            nowPlayingText += ", ";
                        }
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Any type other than ringtone, notification or alarm throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved on rotation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_PLAYBACK_STATE, Context.MODE_PRIVATE);
    }

    /**
     * A stored preference wins; without one the screen's playlist, then the service, then
     * SEQUENTIAL supply the mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Loaded and expanded playlists get repeat OFF from here.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Writes the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index, to the activity's private preferences; refreshTrackList reads the
     * row back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setter before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dortalin.find.Radio258178.PlaylistManager.action.SAVE", null,
                this, Radio258178_PlaylistManager.class);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio258178_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track when it is the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist on the service the new one is installed as it is. When the service's
        // playlist has the same content as this screen's, no index search is needed and only the
        // player state is copied.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                if (!current.contentEquals(this.playlist)) {
                    // A different playlist on the service is left untouched.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The stored index is used only if it still points at the service's current
                    // item; otherwise that item is searched for in the new list, first as an item
                    // and then by uri, and -1 leaves the new cursor as it was.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so the new playlist reports what the service is
                // doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Before M the write-settings permission is granted at install, so there is nothing to check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True whenever the service holds this screen's playlist, whether or not it is playing.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());

    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type but
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        boolean phoneAvailable = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            phoneAvailable = true;
        } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            phoneAvailable = true;
        }
        return phoneAvailable;
    }

    /**
     * Shows a spinner in place of the refresh item if it exists; otherwise records the request in
     * progressActive for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            // The request has been met, so the flag is cleared.
            this.progressActive = false;
        } else {
            this.progressActive = true;
        }
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressActive = false;
    }

    /**
     * Brings the bar up to date when the service holds this playlist: the title if the view is not
     * cached yet, elapsed time, the one-second ticker while playing, and the play and pause
     * buttons.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isServicePlayingPlaylist()) {
            int progress;
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                progress = this.audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                // The ticker runs one second later and reposts itself while playback lasts.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = this.audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while the service plays this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying;
        if (playing && isServicePlayingPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes playlist manager results: a loaded or expanded playlist replaces the screen's playlist
     * and goes to the service and the list, a missing saved file starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dortalin.find.Radio258178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needService = false;
                // Decided before playlist is replaced, so it compares against the previous
                // playlist: the service gets the new one if it had none or had the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio258178_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // Saving right away keeps PLAYLIST_FILE in step with the list just loaded.
                    savePlaylist();
                    if (needService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blink if the service is paused on this playlist.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dortalin.find.Radio258178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dortalin.find.Radio258178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio258178_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (needService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.dortalin.find.Radio258178.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the UI.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dortalin.find.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dortalin.find.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns AudioService broadcasts into control bar updates, ignoring them unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.dortalin.find.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dortalin.find.extra.STATE");
                intent.getIntExtra("com.dortalin.find.extra.PLAYER_TYPE", 0);
                // The state extra holds an AudioService.PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Stopped resets seek bar and time, shows play, stops the blink with the time
                    // left visible, and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button and resets the position
                    // display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing refreshes the whole bar, which also starts the ticker, and ends any
                    // blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // The list is redrawn after every state change so row markers follow the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dortalin.find.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.dortalin.find.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dortalin.find.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a text that arrives while stopped is blanked
                // unless the title already reads no_track.
                String text = intent.getStringExtra("com.dortalin.find.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dortalin.find.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.dortalin.find.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each tracked cache record in line with the
     * files on disk and with what the service is playing. The activity field must be set before
     * execute; onStop cancels the task, and each loop checks isCancelled between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio258178 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both network checks are taken once for the whole pass.
                boolean storageAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.canDownload();
                if (this.activity.audioService != null) {
                    boolean equalPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, a placeholder item stands in as the
                    // current item.
                    AudioItem currentItem = equalPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = this.activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean same = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                // A record marked cached whose file is gone loses the mark; a
                                // DOWNLOADED record not yet marked gains it if the file exists,
                                // and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks are downloaded when downloads are allowed,
                                // skipping live or non-downloadable ones; a record left PLAYING or
                                // STREAMING on a track that is not the service's current one
                                // becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) && (!equalPlaylist || !same)) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while it is paused.
                            if (equalPlaylist && same) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; rows whose record
                    // already matches the disk are skipped by continue, so they do not count as
                    // changes.
                    int numTracks = this.activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCached(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean; the list is redrawn only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
