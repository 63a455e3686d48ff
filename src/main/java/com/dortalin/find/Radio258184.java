/*
 * Runs a radio station screen. It lists the station's tracks in a RecyclerView, plays them through
 * a bound AudioService and tracks downloaded copies through a bound AudioCacheService. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes each of
 * those steps, so the two must stay paired. An expandable playlist is loaded, expanded and saved
 * as JSON by Radio258184_PlaylistManager, which reports back to PlaylistManagerReceiver; any other
 * playlist is built straight from resource arrays. The playlist field is shared by the receivers,
 * the service connection and the click handlers, and is handed to the service whenever playback
 * starts.
 */
package com.dortalin.find;

import android.Manifest;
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
import android.content.res.Resources;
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
 * Serves as the click listener for the player control buttons, and as the adapter's listener for
 * row taps and row context menus. One instance is passed three times when the adapter is built in
 * updateListAdapter.
 */
public class Radio258184 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.AdapterContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio258184.isCachingEnabled();
        }
    }
    /**
     * Mirrors AudioService broadcasts onto the player controls. onStart registers it for five
     * actions and onStop unregisters it, so nothing arrives while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service's playlist is this screen's playlist.
            // Playback started from another screen therefore never moves these controls.
            String action = intent.getAction();
            if(!Radio258184.this.isPlayingThisPlaylist()) {
                return;
            }
            if("com.dortalin.find.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dortalin.find.extra.STATE");
                int playerType = intent.getIntExtra("com.dortalin.find.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlayerState constant. Enum valueOf
                // throws IllegalArgumentException for any other name and NullPointerException when
                // the extra is missing.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch(playerState) {
                    case Preparing:
                        // Preparing a track shows its text at once, shows the pause button and
                        // resets the seek bar and time to zero. The blinker is stopped and the
                        // time made visible, because a blink may have left it hidden.
                        if(Radio258184.this.audioService != null) {
                            Radio258184.this.setTrackTitle(Radio258184.this.audioService.getNowPlayingText());
                        }
                        Radio258184.this.updatePlayPauseButtons(true);
                        if(Radio258184.this.progressBlinker != null && Radio258184.this.currentTimeView != null) {
                            Radio258184.this.progressBlinker.stop();
                            Radio258184.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(Radio258184.this.seekBar != null) {
                            Radio258184.this.seekBar.setProgress(0);
                        }
                        Radio258184.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if(Radio258184.this.seekBar == null) {
                            Radio258184.this.seekBar = (SeekBar) Radio258184.this.findViewById(R.id.seekbar);
                        }
                        if(Radio258184.this.seekBar != null) {
                            Radio258184.this.seekBar.setProgress(0);
                        }
                        Radio258184.this.setTimeText("0:00");
                        Radio258184.this.updatePlayPauseButtons(false);
                        if(Radio258184.this.progressBlinker != null && Radio258184.this.currentTimeView != null) {
                            Radio258184.this.progressBlinker.stop();
                            Radio258184.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the "no track"
                        // text. That message is kept as it is.
                        if(Radio258184.this.statusText != null && !Radio258184.this.statusText.equals(Radio258184.this.getString(R.string.no_track))) {
                            Radio258184.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio258184.isSeekingEnabled();
                        Radio258184.isProgressEnabled();
                        // refreshPlaybackUi reads the position and, while the service plays,
                        // schedules progressUpdater. That is what keeps the time moving after this
                        // broadcast.
                        Radio258184.this.refreshPlaybackUi();
                        Radio258184.this.updatePlayPauseButtons(true);
                        if(Radio258184.this.progressBlinker != null && Radio258184.this.currentTimeView != null) {
                            Radio258184.this.progressBlinker.stop();
                            Radio258184.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio258184.this.updatePlayPauseButtons(false);
                        // While paused the time text blinks. Every other state stops the blinker
                        // and forces the time back to VISIBLE.
                        if(Radio258184.this.progressBlinker != null) {
                            Radio258184.this.progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state
                // on the current track.
                RecyclerView.Adapter adapter = Radio258184.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.dortalin.find.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar the position moves both bar and time text. Without one only the
                // time text is updated. A missing extra counts as position 0.
                if(Radio258184.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dortalin.find.extra.SEEK_POSITION", 0);
                    Radio258184.this.seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    Radio258184.this.setTimeText(timeText);
                }
                else {
                    Radio258184.isProgressEnabled();
                    int seekPosition = intent.getIntExtra("com.dortalin.find.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    Radio258184.this.setTimeText(timeText);
                }
            }
            else if("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio258184.isNowPlayingTextEnabled();
                // An empty or missing text shows the "no track" string. A non-empty text is
                // blanked while the service is stopped and the title is not already "no track".
                // For example, stopped with title "Station A" and new text "Song B", the title
                // becomes "".
                String infoText = intent.getStringExtra("com.dortalin.find.extra.NOW_PLAYING_TEXT");
                if(infoText == null || infoText.length() == 0) {
                    infoText = Radio258184.this.getString(R.string.no_track);
                }
                else {
                    if(Radio258184.this.audioService != null && Radio258184.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Radio258184.this.statusText != null
                            && !Radio258184.this.statusText.equals(Radio258184.this.getString(R.string.no_track))) {
                        infoText = "";
                    }
                }
                Radio258184.this.setTrackTitle(infoText);
            }
            else if(!"com.dortalin.find.broadcast.TRACK_CHANGED".equals(action) && "com.dortalin.find.broadcast.ERROR".equals(action)) {
                // Only ERROR changes anything here. TRACK_CHANGED matches none of the branches
                // that act, and an ERROR without a message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.dortalin.find.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio258184.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Handles the answers to the LOAD, EXPAND and SAVE requests this activity sends to
     * Radio258184_PlaylistManager. The playlist itself travels through the manager's static
     * current-playlist slot, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dortalin.find.Radio258184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // prepare is decided against the playlist held before the loaded one replaces it.
                // The service gets the new playlist only if it has none yet or holds this same
                // playlist, so another screen's playback is not taken over.
                boolean prepare = false;
                if(Radio258184.this.audioService != null) {
                    Playlist servicePlaylist = Radio258184.this.audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(Radio258184.this.playlist)) {
                        prepare = true;
                    }
                }
                // A loaded playlist always starts with repeat OFF. Its shuffle mode comes from
                // getPlaylistMode, so a stored PLAYLIST_MODE preference wins over what the file
                // held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio258184.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio258184_PlaylistManager.getCurrentPlaylist();
                // With no playlist in the manager's slot the broadcast has no effect, and the
                // current playlist and list stay as they are.
                if(loadedPlaylist != null) {
                    Radio258184.this.playlist = loadedPlaylist;
                    Radio258184.this.playlist.repeatMode = repeatMode;
                    Radio258184.this.playlist.shuffleMode = shuffleMode;
                    Radio258184.this.syncWithServicePlaylist(Radio258184.this.playlist);
                    Radio258184.this.updateListAdapter();
                    // After a load the playlist is written back through savePlaylistFile.
                    Radio258184.this.savePlaylistFile();
                    if(prepare) {
                        // prepare can only be true when audioService was non-null above, so this
                        // dereference is covered by that check.
                        Radio258184.this.audioService.setPlaylist(Radio258184.this.playlist);
                        Radio258184.this.audioService.playerType = 3;
                    }
                    Radio258184.isSeekingEnabled();
                    Radio258184.isProgressEnabled();
                    Radio258184.this.refreshPlaybackUi();
                    // Reattaching to a paused player on this playlist restarts the time blink that
                    // the Paused broadcast would have started.
                    if((Radio258184.this.audioService != null) && (Radio258184.this.isPlayingThisPlaylist()) && (Radio258184.this.audioService.getState() == AudioService.PlayerState.Paused)) {
                        if(Radio258184.this.progressBlinker != null) {
                            Radio258184.this.progressBlinker.start();
                        }
                    }
                    Radio258184.isCachingEnabled();
                }
            }
            else if("com.dortalin.find.Radio258184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file could not be used, so the playlist is rebuilt from the resource arrays.
                // expandPlaylist shows the refresh progress until PLAYLIST_EXPANDED or ERROR
                // arrives.
                Radio258184.this.expandPlaylist();
            }
            else if("com.dortalin.find.Radio258184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, but without saving, since the EXPAND
                // request already asked the manager to save afterwards. The refresh progress is
                // hidden even when the slot held no playlist.
                boolean prepare = false;
                if(Radio258184.this.audioService != null) {
                    Playlist servicePlaylist = Radio258184.this.audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(Radio258184.this.playlist)) {
                        prepare = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio258184.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio258184_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio258184.this.playlist = loadedPlaylist;
                    Radio258184.this.playlist.repeatMode = repeatMode;
                    Radio258184.this.playlist.shuffleMode = shuffleMode;
                    Radio258184.this.syncWithServicePlaylist(Radio258184.this.playlist);
                    Radio258184.this.updateListAdapter();
                    if(prepare) {
                        Radio258184.this.audioService.setPlaylist(Radio258184.this.playlist);
                        Radio258184.this.audioService.playerType = 3;
                    }
                    Radio258184.isCachingEnabled();
                }
                Radio258184.this.hideRefreshProgress();
            }
            else if(!"com.dortalin.find.Radio258184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dortalin.find.Radio258184.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name outside PlaylistStatus makes valueOf throw. Only ERROR_EXPANDING
                // needs an answer here, because it ends a refresh that expandPlaylist made
                // visible.
                String statusText = intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio258184.this.hideRefreshProgress();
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
            if(!"com.dortalin.find.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dortalin.find.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Background pass that brings each row's cache entry in line with the files on storage and
     * with the player's state. The activity field must be set before execute, as the cache
     * connection does. doInBackground returns whether any entry changed, and onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio258184 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object object) {
            // doInBackground always returns a boolean, so this unboxing never meets null. A
            // cancelled task leaves the list untouched.
            Boolean changed = (Boolean)object;
            if(!this.isCancelled()) {
                if(changed && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is checked without both a playlist and a bound cache service, and the pass
            // reports no change.
            boolean changed = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Storage and network state are sampled once for the whole pass.
                boolean storageAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.canDownload();
                // With the player bound, each row is also checked against what the service is
                // playing. Otherwise only files are checked, in the loop further down.
                if(this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so no row counts as the current track.
                    AudioItem currentItem = isCurrent?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    // The loop checks isCancelled on every row, so onStop's cancel ends the pass
                    // between rows.
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // Rows the cache does not track skip the file checks, but still reach
                            // the player-state block below.
                            if(this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    // exists needs the storage, so while it is unavailable a cached
                                    // file counts as missing and its cached flag is cleared.
                                    boolean exists = storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(!exists) {
                                        this.activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A row marked DOWNLOADED but not flagged cached is settled
                                    // here. If its file exists it is flagged cached, otherwise it
                                    // drops to NONE; either way the list needs a redraw.
                                    boolean exists = storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(exists) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while downloads are allowed, and
                                // never for live streams or items that are not cacheable.
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Only items that are downloadable and not live streams get
                                    // their queued download started.
                                    if(item.isDownloadable() && !item.trackType.isLive()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if(!isCurrent || !isCurrentTrack) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. When the service is stopped the
                            // status is left as it was.
                            if(isCurrent && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file checks run, with the same rules as the
                    // loop above.
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    boolean exists = storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(!exists) {
                                        this.activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(exists) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }
    }

    /**
     * Text shown in the track info dialog. showTrackInfoDialog fills these, onPrepareDialog(2)
     * shows them, and the instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isDifferentFromLastHtml compares a live item's uri with this value. Here it is only restored
     * from and saved to the instance state, and volatile makes a write from another thread visible
     * here.
     */
    volatile String lastBadHtml;

    private static boolean enabled;
    /**
     * Shared by all instances; isParentReachable asks it to check this activity against
     * "material".
     */
    private static AndromoActivity.ThemeChecker activityHelper;

    static {
        enabled = true;
        activityHelper = new AndromoActivity.ThemeChecker();
    }

    /**
     * -1 means unset. onCreate fills it from AppTextHelper.getDefaultId, and share text passes it
     * to AppTextHelper.getText as the fallback label.
     */
    int accentColor;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and several branches compare it with the "no track" string.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return in onStart and again when the connection arrives. onStop
     * unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is saved only while the dialog shows and reset
     * to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the lookup
     * ends or is cancelled. Restoring a non-null value makes onCreate load the playlist with max
     * age 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True when the playlist comes from Radio258184_PlaylistManager rather than straight from the
     * resource arrays. Only then does onStop save it and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once the
     * service has been asked, or offered the chance, to play track 0.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Sound type, 1 to 3, and row index waiting for a permission answer, each -1 when nothing
     * waits. They survive the rationale dialog, the system settings screen and the permission
     * request, and are cleared on every outcome.
     */
    private int pendingPermissionType;
    private int pendingItemIndex;
    private PlayerType playerType;
    private Toast toast;
    private int controlColor;
    private int controlColorSecondary;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    private boolean serviceBound;
    private boolean serviceBinding;
    private CacheLoader loader;
    /**
     * Blink phase; each progressBlinker tick applies it to the time view and then flips it.
     */
    private boolean titleVisible;
    private final Handler handler;
    private int displayRotation;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, or -1. It takes priority over
     * shouldAutoPlay and is reset to -1 once used.
     */
    private int autoPlayTrack;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer progressBlinker;
    private Runnable progressUpdater;

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed feature switches: progress and now-playing text are on, caching and seeking are off.
     * Where a result is used, setAutoPlay receives the caching value, so false.
     */
    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static boolean isSeekingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Sets the defaults and builds the four callbacks that need the outer instance. The Handler is
     * created on the thread that builds the activity and is later used to post dialog and toast
     * work.
     */
    public Radio258184() {
        this.accentColor = -1;
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both control colors start at one fixed packed color until applyToolbarColors replaces
        // them.
        this.controlColor = -536870913;
        this.controlColorSecondary = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName component, IBinder service) {
                // The binder carries a reference to the service instance; if get() yields null,
                // the null checks below skip all playlist work.
                Radio258184.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                Radio258184.this.serviceBound = true;
                Radio258184.isProgressEnabled();
                Radio258184.this.refreshPlaybackUi();

                // Reconnecting to a player paused on this playlist restarts the time blink.
                if((Radio258184.this.audioService != null) && (Radio258184.this.isPlayingThisPlaylist())) {
                    AudioService.PlayerState state = Radio258184.this.audioService.getState();
                    if(state == AudioService.PlayerState.Paused) {
                        if(Radio258184.this.progressBlinker != null) {
                            Radio258184.this.progressBlinker.start();
                        }
                    }
                }

                // If the service holds a non-empty copy of this same playlist, that instance is
                // adopted so both sides share its current index and state, and the adapter is
                // pointed at it. If the service has none or an empty one, this playlist is handed
                // over. A different non-empty playlist is left alone.
                if(Radio258184.this.playlist != null && Radio258184.this.audioService != null) {
                    Playlist servicePlaylist = Radio258184.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Radio258184.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio258184.this.playlist = servicePlaylist;
                            Radio258184.this.audioService.playerType = 3;
                            Radio258184.this.audioService.setAutoPlay(Radio258184.isCachingEnabled());
                            Radio258184.isCachingEnabled();

                            PlaylistAdapter adapter = (PlaylistAdapter)Radio258184.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Radio258184.this.audioService.setPlaylist(Radio258184.this.playlist);
                        Radio258184.this.audioService.playerType = 3;
                        Radio258184.this.audioService.setAutoPlay(Radio258184.isCachingEnabled());
                    }
                    Radio258184.isCachingEnabled();

                    // An explicit track index from the launch intent wins over plain auto-play of
                    // track 0. Both flags are cleared so a later reconnect does not start playback
                    // again. Playback starts only when the service is stopped, or paused on another
                    // playlist.
                    boolean mayPlay = Radio258184.this.audioService.isStopped() || (Radio258184.this.audioService.isPaused()
                            && !Radio258184.this.playlist.isSamePlaylist(Radio258184.this.audioService.getPlaylist()));
                    // For example, launching with AutoPlayTrack 3 while the service is stopped
                    // plays row 3, and shouldAutoPlay is dropped with it.
                    if(Radio258184.this.autoPlayTrack >= 0) {
                        if(mayPlay) Radio258184.this.playTrackAt(Radio258184.this.autoPlayTrack);
                        Radio258184.this.autoPlayTrack = -1;
                        Radio258184.this.shouldAutoPlay = false;
                    }
                    else if(Radio258184.this.shouldAutoPlay) {
                        if(mayPlay) Radio258184.this.playTrackAt(0);
                        Radio258184.this.shouldAutoPlay = false;
                    }
                }
            }
            @Override
            public final void onServiceDisconnected(ComponentName component) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // nulls it.
                Radio258184.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName component, IBinder service) {
                // Points the cache at audio_cache.dat and hands Radio258184_cache.dat to
                // mergeAndDelete. This runs again on every reconnect.
                Radio258184.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Radio258184.this.cacheServiceBound = true;
                Radio258184.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio258184.this.audioCacheService.mergeAndDelete("Radio258184_cache.dat");
                Radio258184.isCachingEnabled();
                // With the cache at hand, the rows' cache marks are brought in line with the files.
                Radio258184.this.cacheTask = Radio258184.this.new CacheSyncTask();
                Radio258184.this.cacheTask.activity = Radio258184.this;
                Radio258184.this.cacheTask.execute();
            }
            @Override
            public final void onServiceDisconnected(ComponentName component) {
                // Clears the loader together with the bound flag.
                Radio258184.this.cacheServiceBound = false;
                Radio258184.this.loader = null;
                Radio258184.isCachingEnabled();
            }
        };
        // Each tick toggles the time view between visible and invisible. Starting from
        // titleVisible false, the first tick hides it and the next shows it. Callers that stop the
        // blinker also set the view VISIBLE, so the time is never left hidden.
        this.progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The tick does nothing until the time view has been found, which setTimeText does
                // on first use.
                if(Radio258184.this.currentTimeView != null) {
                    int visibility;
                    if(Radio258184.this.titleVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    Radio258184.this.currentTimeView.setVisibility(visibility);
                    Radio258184.this.titleVisible = !Radio258184.this.titleVisible;
                }
            }
        });
        // Reads the service position once and reposts itself every 1000 ms while the service
        // plays. The first tick that finds playback stopped is the last one. A position of -1
        // shows "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Radio258184.this.audioService != null) {
                    if(Radio258184.this.seekBar != null) {
                        int position = Radio258184.this.audioService.getPosition();
                        if(position != -1) {
                            Radio258184.this.seekBar.setProgress(position);
                            String timeText = TimeFormatter.format(position);
                            Radio258184.this.setTimeText(timeText);
                        }
                        else {
                            Radio258184.this.seekBar.setProgress(position);
                            Radio258184.this.setTimeText("0:00");
                        }
                        // The repost is tied to the seek bar's message queue when one exists,
                        // otherwise to the time view's.
                        if(Radio258184.this.audioService.isPlaying()) {
                            Radio258184.this.seekBar.postDelayed(Radio258184.this.progressUpdater, 1000);
                        }
                    }
                    else {
                        Radio258184.isProgressEnabled();
                        int position = Radio258184.this.audioService.getPosition();
                        if(position != -1) {
                            String timeText = TimeFormatter.format(position);
                            Radio258184.this.setTimeText(timeText);
                        }
                        else {
                            Radio258184.this.setTimeText("0:00");
                        }
                        if(Radio258184.this.audioService.isPlaying()) {
                            Radio258184.this.currentTimeView.postDelayed(Radio258184.this.progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * True only with the cache service bound, a non-empty name and an existing file. CacheSyncTask
     * calls it off the main thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    // Copies the selection and player state of the service's playlist onto the given playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist differs from this one only in content, the new playlist is
        // positioned on the service's current track before being handed over. If it is a different
        // playlist altogether, nothing is handed over.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                if(!servicePlaylist.contentEquals(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the item is searched in the new playlist, first as an item
                    // and then by uri. For example, with the service at index 4 on item X and X
                    // now at index 2, the index becomes 2.
                    int resumeIndex = servicePlaylist.getCurrentIndex();
                    if(resumeIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(resumeIndex), this.audioService.getCurrentItem())) {
                        AudioItem oldItem = this.audioService.getCurrentItem();
                        if(oldItem != null) {
                            resumeIndex = newPlaylist.indexOf(oldItem);
                            if(resumeIndex == -1) {
                                resumeIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        }
                        else {
                            resumeIndex = -1;
                        }
                    }
                    // -1, or any index outside the new playlist, leaves its current index
                    // untouched.
                    if(newPlaylist.isValidIndex(resumeIndex)) {
                        newPlaylist.setCurrentIndex(resumeIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, whether or not
                // the index was changed.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached also when the service holds no playlist, so the new one becomes the
            // service's first.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Plays the row at trackIndex. The row must exist in the adapter and the service must be
     * bound, otherwise only the playlist's index moves. The playlist is handed to the service, its
     * auto-play turned off, and the index sent in the play intent.
     */
    private void playTrackAt(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem currentItem = (listAdapter != null)?listAdapter.getItem(trackIndex):null;
        if(currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dortalin.find.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi, or the next setTrackTitle,
            // look it up again, and refreshPlaybackUi reads the new title only in that case.
            this.trackTitleView = null;
            // An unbound screen binds through the play intent; a bound one refreshes its controls
            // at once.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks the time view up on first use and after onStop. Without one in the layout the text is
     * dropped.
     */
    private void setTimeText(String s) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns the activity class names from the activity_000_classes array resource.
     */
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    protected boolean isParentReachable() {
        boolean parentReachable = activityHelper.check(this, "material");
        return parentReachable;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch. The background keeps its colour and the control colour falls back to the
     * toolbar theme in applyToolbarColors.
     */
    protected void onToolbarSwatchReady(int bodyBackgroundSwatch, int controlSwatch) {
        if(bodyBackgroundSwatch != -1) {
            this.toolbarColor = bodyBackgroundSwatch;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(controlSwatch);
    }

    private boolean isPhoneAvailable() {
        TelephonyManager phone = (TelephonyManager)this.getSystemService("phone");
        // A null TelephonyManager counts as available. Only phone type 0, PHONE_TYPE_NONE, reports
        // no phone; the ringtone menu entry and ringtone setting depend on this.
        boolean phoneAvailable = phone == null || phone.getPhoneType() != 0;
        return phoneAvailable;
    }

    /**
     * statusText is stored before the view lookup, so the title survives recreation even when the
     * view is missing.
     */
    private void setTrackTitle(String s) {
        this.statusText = s;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    private void applyToolbarColors(int fallbackColor) {
        // -1 means no colour was given: the text colour of the toolbar style replaces it when the
        // theme sets toolbar_theme; otherwise controlColor keeps its last value.
        if(fallbackColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                fallbackColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarStyle(this, toolbarTheme));
                this.controlColor = fallbackColor;
            }
        }
        else {
            this.controlColor = fallbackColor;
        }

        // The secondary colour equals the main one unless the toolbar style supplies a secondary
        // colour.
        this.controlColorSecondary = this.controlColor;
        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.controlColorSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarStyle(this, toolbarTheme), this.controlColor);
        }

        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if(playIcon != null) {
            // SRC_IN keeps each icon's shape and replaces all of its pixels with the control
            // colour.
            playIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.controlColor);
        }
        TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if(timeText != null) {
            timeText.setTextColor(this.controlColor);
        }
        ImageView stopIcon = (ImageView)this.findViewById(R.id.stop);
        if(stopIcon != null) {
            stopIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Request 50 is the return from the write-settings screen that requestWriteSettingsPermission
     * opens. resultCode is not read; the permission is read again instead. If it was granted, the
     * pending request moves on to the storage permission step.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSystemSettings()) {
                    if((this.pendingPermissionType != -1) && (this.pendingItemIndex != -1)) {
                        this.checkPermissionAndSetSound(this.pendingPermissionType, this.pendingItemIndex);
                    }
                }
                else {
                    this.pendingPermissionType = -1;
                    this.pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            // One Toast is created lazily and reused, its text replaced on each call. Null or
            // empty messages show nothing.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    protected void onUserLeaveHint() {
    }

    protected String getActivityTitleForAnalytics() {
        String activityTitle = this.getString(R.string.Radio258184_activity_title);
        return activityTitle;
    }

    protected String getActivityTypeForAnalytics() {
        String activityType = "Radio";
        return activityType;
    }

    /**
     * Sets up the controls and list, restores saved state, and starts getting the playlist.
     * Binding and receivers wait for onStart, so any playlist broadcast is handled only once the
     * screen has started.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int labelId = R.string.Radio258184_activity_title;
        this.setToolbarTitle(labelId);
        // The controls stub is replaced by the radio_controls layout. NO_ID keeps the stub's id,
        // so later findViewById calls for R.id.music_controls reach the inflated layout.
        ViewStub _v = (ViewStub)this.findViewById(R.id.music_controls);
        if(_v != null) {
            _v.setLayoutResource(R.layout.radio_controls);
            _v.setInflatedId(View.NO_ID);
            View controls = _v.inflate();
            if(controls == null) {
                _v.setVisibility(View.GONE);
            }
        }
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = AppTextHelper.getDefaultId(this);
        }
        boolean disableAutoPlay = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match the ones onSaveInstanceState writes, including "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info lookup was running before recreation, so the playlist is reloaded with
            // max age 0 below.
            if(this.gettingTrackInfoItem != null) {
                disableAutoPlay = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            // The launch intent's track index counts only on a fresh launch; a recreated activity
            // has already used it.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is skipped after recreation and when the screen was opened from a
        // notification.
        this.shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // If the manager is busy with this playlist no new request goes out; its result arrives as
        // a broadcast once onStart registers the receiver.
        if(!Radio258184_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio258184_track_types, R.array.Radio258184_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh, plain launch accepts a playlist file up to one day old (86,400,000 ms).
                // Restoring track info, or a pending lookup, passes 0.
                long maxAge = !this.showingTrackInfo && !disableAutoPlay?86400000L:0L;
                this.loadPlaylistFromFile(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id string as expandPlaylist gives its builder, so both playlists carry one
                // id.
                builder.id = "Radio258184/radio_playlist_979026_700909_258184";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio258184_track_files, R.array.Radio258184_track_titles, R.array.Radio258184_track_descriptions, R.array.Radio258184_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateListAdapter();
            }
        }
        else {
            // A fresh instance has no saved flags, so expandability is worked out again and the
            // refresh action follows it.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio258184_track_types, R.array.Radio258184_track_files);
            }
            boolean expanding = Radio258184_PlaylistManager.isExpanding(this);
            if(expanding) {
                this.showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyToolbarColors(-1);
    }

    /**
     * Request codes equal the sound types 1, 2 and 3, because checkPermissionAndSetSound passes
     * the type as the code. A grant continues with the matching RingtoneManager type. Pending
     * values are cleared whatever the answer, even for codes handled by the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Before API 23 there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSystemSettings() {
        boolean writeAllowed = true;
        if(Build.VERSION.SDK_INT >= 23) {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    /**
     * Stores the pending request and explains why settings access is needed. The positive button
     * opens the system write-settings screen for this package with request code 50; the negative
     * button and cancelling both drop the pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = itemIndex;
        String rationale = this.getString(R.string.write_settings_permission_request);
        this.showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // -1 is DialogInterface.BUTTON_POSITIVE.
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dortalin.find"));
                        Radio258184.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio258184.this.pendingPermissionType = -1;
                        Radio258184.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio258184.this.pendingPermissionType = -1;
                Radio258184.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        alertDialog.show();
    }

    /**
     * Needs the storage write permission before setting a sound. With it, the sound is set at once
     * and the pending values cleared. Without it, the request code is the sound type, which
     * onRequestPermissionsResult maps back.
     */
    private void checkPermissionAndSetSound(int soundType, int itemIndex) {
        this.pendingPermissionType = soundType;
        this.pendingItemIndex = itemIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the request waits for the user to
            // press OK. The request code is pendingPermissionType, which equals soundType at this
            // point.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio258184.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio258184.this.pendingPermissionType);
                                break;
                            default:
                                Radio258184.this.pendingPermissionType = -1;
                                Radio258184.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio258184.this.pendingPermissionType = -1;
                        Radio258184.this.pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            // A type other than 1, 2 or 3 sets nothing but still clears the pending values.
            switch(soundType) {
                case 1:
                    this.setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml. A null lastBadHtml makes every
     * non-null string differ.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean result = html != null && !html.equals(this.lastBadHtml);
        return result;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 3 is the progress dialog; preparing it starts the lookup for
        // gettingTrackInfoItem. Every path ends in showTrackInfoDialog, a no-info runnable or an
        // error toast.
        if(id == 3) {
            AudioItem item = this.gettingTrackInfoItem;
            if(item != null) {
                final AudioItem audioItem = item;
                // Live streams are queried with StreamInfoTask unless their uri equals
                // lastBadHtml. In that case the dialog opens at once with empty stream info.
                if(item.trackType.isLive()) {
                    if(this.isDifferentFromLastHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio258184LookupListener(this, audioItem));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfoDialog(item, StreamInfo.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                TrackInfoCallback listener = new Radio258184TrackInfoCallback(this, audioItem);
                if(item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        String filePath = item.uri;
                        // Asset paths are relative to the playlist folder when it has one. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if(folder != null && !"".equals(folder)) {
                            filePath = folder + "/" + filePath;
                        }
                        AssetFileDescriptor fd = this.getAssets().openFd(filePath);
                        task.execute(new AssetFileDescriptor[]{fd});
                    }
                    catch(IOException e) {
                        // A missing asset clears the lookup and posts the no-info runnable instead
                        // of starting a task.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Radio258184NoInfoRunnable(this, audioItem));
                        }
                    }
                }
                else {
                    // Any other non-live item is looked up from its uri with UrlInfoTask.
                    UrlInfoTask task = new UrlInfoTask(listener);
                    this.trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
            else if(this.handler != null) {
                // No item was chosen, so only an error toast is posted.
                this.handler.post(new Radio258184ErrorToast(this));
            }
        }
        else if(id == 2) {
            // Dialog 2 is the info dialog. Each section's heading, line and text are shown only
            // when its field is non-empty, and are GONE otherwise. For example, an empty
            // trackInfoArtist hides all three artist views.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or null title shows the track_has_no_title string rather than
                    // hiding the title.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Without a description text view the scroll position is not restored.
                        return;
                    }
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // scrolling earlier would have no content height to scroll within.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio258184.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The track-info helpers' hooks: the lookup is over, the info view starts at its top, and
     * dialog 2 needs nothing more before it is shown, as onPrepareDialog fills it.
     */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
    }

    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Clears the lookup fields at once, then on the handler closes progress dialog 3, builds the
     * dialog text and shows dialog 2. Artist, album and year are set empty, so those sections stay
     * hidden.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if(this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio258184.this.removeDialog(3);
                    String metaData;
                    // Info is compared by identity with StreamInfo.empty(); only null or that same
                    // object skips the metadata.
                    if(info == null || info == StreamInfo.empty()) {
                        metaData = "";
                        Radio258184.this.trackInfoTitle = item.title;
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            // A known song title is appended after a blank line. For example,
                            // "Radio X" and "Song Y" give "Radio X", an empty line, then "Song Y".
                            Radio258184.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            Radio258184.this.trackInfoTitle = item.title;
                        }
                        // Five lines separated by the platform line separator: online or offline
                        // by streamStatus, current and unique listeners, peak, maximum, and
                        // bitrate. A streamStatus of 0 means offline.
                        metaData = Radio258184.this.getString(info.streamStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newLine;
                        String listeners = Radio258184.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        metaData = metaData + listeners + newLine;
                        listeners = Radio258184.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        metaData = metaData + listeners + newLine;
                        listeners = Radio258184.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        metaData = metaData + listeners + newLine;
                        listeners = Radio258184.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        metaData = metaData + listeners;
                    }
                    Radio258184.this.trackInfoShoutcast = metaData;
                    Radio258184.this.trackInfoArtist = "";
                    Radio258184.this.trackInfoAlbum = "";
                    Radio258184.this.trackInfoYear = "";
                    Radio258184.this.trackInfoDescription = item.description;
                    Radio258184.this.trackInfoScrollY = 0;
                    Radio258184.this.showingTrackInfo = true;
                    Radio258184.this.showDialog(2);
                    Radio258184.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position. Closing the dialog either way
                // clears showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dlg = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio258184.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio258184.this.showingTrackInfo = false;
                    }
                }).create();
                dialog = dlg;
                break;
            case 3:
                // Cancelling stops the lookup, and removeDialog makes the next showDialog(3) build
                // a fresh dialog.
                ProgressDialog infoDlg = new ProgressDialog(this);
                infoDlg.setMessage(this.getString(R.string.getting_track_info));
                infoDlg.setIndeterminate(true);
                infoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio258184.this.trackInfoTask != null) {
                            Radio258184.this.trackInfoTask.cancel(true);
                            Radio258184.this.trackInfoTask = null;
                            Radio258184.this.gettingTrackInfoItem = null;
                            Radio258184.this.removeDialog(3);
                        }
                    }
                });
                dialog = infoDlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        this.savePlaybackPrefs();
        // Saves the list position, player state and current track, and resets retainingInstance.
        this.retainingInstance = false;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item goes in only while a lookup runs; its presence on restore is what onCreate
        // checks.
        if(this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        {
            // The scroll is read from the live view only while the dialog shows; otherwise the
            // field's last value is not saved.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
                if(scrollview != null) {
                    this.trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
            outState.putString("TrackInfoTitle", this.trackInfoTitle);
            outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
            outState.putString("TrackInfoArtist", this.trackInfoArtist);
            outState.putString("TrackInfoYear", this.trackInfoYear);
            outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
            outState.putString("TrackInfoDescription", this.trackInfoDescription);
        }

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Marks that the instance is being retained; onPause resets the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        Object userObject = super.onRetainCustomNonConfigurationInstance();
        return userObject;
    }

    /**
     * Cancels a running lookup with interruption, stops the blink timer and drops the service
     * reference before the activity goes.
     */
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.progressBlinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Asks Radio258184_PlaylistManager to rebuild the playlist from the four resource arrays and
     * save it afterwards. The manager's slot is first seeded with an empty playlist carrying this
     * screen's id, modes and owner. The answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dortalin.find.Radio258184.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio258184_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = (new Playlist.PlaylistBuilder(this));
        builder.id = "Radio258184/radio_playlist_979026_700909_258184";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio258184_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILES_RES_ID", R.array.Radio258184_track_files);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio258184_track_titles);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio258184_track_descriptions);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio258184_track_types);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258184_playlist.json");
        // With this flag set, the EXPANDED handler does not save again.
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards. It then scrolls back to the saved "listIndex", and may start auto-play.
     */
    private void updateListAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio258184);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
            if(listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
            }
        }

        // "listIndex" lives in the activity's own preferences, written by savePlaybackPrefs, not
        // in the shared playback file.
        SharedPreferences schedulePrefs = this.getPreferences(MODE_PRIVATE);
        if(schedulePrefs != null) {
            int listIndex = schedulePrefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or a bound service nothing is played and shouldAutoPlay stays set, so
        // onServiceConnected can act on it later.
        if(this.playlist != null && this.audioService != null) {
            boolean prepare = false;
            // Auto-play starts only when the service is stopped, or is paused on a different
            // playlist. autoPlayTrack is consumed even when nothing starts.
            if(this.autoPlayTrack >= 0) {
                prepare = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !prepare)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if(this.shouldAutoPlay) {
                prepare = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !prepare)) {
                    this.playTrackAt(0);
                }
            }
            else {
                return;
            }
            // Reached only after autoPlayTrack or shouldAutoPlay was handled, so auto-play is
            // asked for at most once.
            this.shouldAutoPlay = false;
        }
    }

    private SharedPreferences getPlaybackPrefs() {
        // This file holds PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences playbackPrefs = getSharedPreferences("com.dortalin.find.AudioActivity", MODE_PRIVATE);
        return playbackPrefs;
    }

    /**
     * A stored PLAYLIST_MODE wins; without one the playlist's mode, then the service's, then
     * SEQUENTIAL is used. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = this.getPlaybackPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackPrefs() {
        if(this.layoutManager != null) {
            // -1, meaning no row is fully visible, is saved as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());

                        int currentTrackIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    // commit writes synchronously, so the values are on disk when onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, then persists it for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist currentPlaylist = (this.audioService != null)?this.audioService.getPlaylist():null;
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences playbackPrefs = this.getPlaybackPrefs();
        if(playbackPrefs != null) {
            SharedPreferences.Editor editor = playbackPrefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }
    }

    /**
     * Applies the mode to the service and the playlist and persists REPEAT_MODE. A playlist loaded
     * or expanded later still starts with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences playbackPrefs = this.getPlaybackPrefs();
        if(playbackPrefs != null) {
            SharedPreferences.Editor editor = playbackPrefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }
    }

    /**
     * False whenever the service, this playlist or the service's playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return playingThisPlaylist;
    }

    /**
     * Pause shows only while playing this playlist; every other case shows play. For example,
     * while another screen's playlist plays, this screen shows its play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enable = false;
        if(playing && this.isPlayingThisPlaylist()) {
            enable = true;
        }
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if(enable) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(enable) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing while the service is unbound or on another playlist. With a track loaded it
     * shows the position and starts progressUpdater if playing; without one the time reads "0:00".
     */
    private void refreshPlaybackUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.hasTrack()) {
                // The title is read from the service only when the view is not cached, which is
                // true after onStop or playTrackAt.
                if(this.trackTitleView == null) {
                    String title = this.audioService.getNowPlayingText();
                    this.setTrackTitle(title);
                }
                int position = this.audioService.getPosition();
                String timeText;
                if(position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                else {
                    timeText = "0:00";
                }
                this.setTimeText(timeText);
                // Each call while playing posts one more progressUpdater run on the time view.
                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            boolean isPlaying = this.audioService.isPlaying();
            this.updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Asks the manager to load the JSON file if it is no older than the given age. A
     * PLAYLIST_NOT_LOADED answer leads to expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dortalin.find.Radio258184.PlaylistManager.action.LOAD", null, this, Radio258184_PlaylistManager.class);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258184_playlist.json");
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.dortalin.find.Radio258184.PlaylistManager.action.SAVE", null, this, Radio258184_PlaylistManager.class);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258184_playlist.json");
        // The playlist goes through the manager's shared slot before the SAVE request starts.
        Radio258184_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * With the refresh item present the spinner replaces its icon now; otherwise
     * startProgressWhenReady lets onCreateOptionsMenu show it later.
     */
    private void showRefreshProgress() {
        boolean waitForReady = true;
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new ProgressBar(this));
            waitForReady = false;
        }
        this.startProgressWhenReady = waitForReady;
    }

    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless a save is already running.
        if(this.playlistExpandable && !Radio258184_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // serviceBinding covers a bind whose connection has not arrived yet, so a pending bind is
        // released as well.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Binds the player and cache services and registers the three receivers, each guarded so
     * repeated starts do not double them. onStop reverses every step.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dortalin.find.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheServiceBound) {
            // The bound flag takes bindService's return, so a refused bind is retried on the next
            // start.
            this.cacheServiceBound = this.bindService(new Intent("com.dortalin.find.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.dortalin.find.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dortalin.find.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dortalin.find.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dortalin.find.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dortalin.find.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dortalin.find.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dortalin.find.Radio258184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dortalin.find.Radio258184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dortalin.find.Radio258184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dortalin.find.Radio258184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dortalin.find.Radio258184.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Before the connection arrives audioService is null and this does nothing;
        // onServiceConnected refreshes the controls itself.
        this.refreshPlaybackUi();
    }

    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes at the playlist's current index, or row 0 without a playlist.
                    int playAt = 0;
                    if(this.playlist != null) {
                        playAt = this.playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", playAt);
                    playIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    String eventName = getEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(viewId == R.id.prev) {
                // While the service plays this playlist the step is sent to it. Otherwise only the
                // playlist's index moves and the rows are redrawn, and nothing starts playing.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns it back to
                // SEQUENTIAL.
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onContextMenuCreate(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row position. Group 6 is track
        // info; groups 1 to 3 set a sound and 4 shares. onContextItemSelected decodes them the
        // same way.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem currentItem = this.playlist.getItem(position);
            if(currentItem != null) {
                String title = currentItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the ringtone flag and a telephony-capable device.
            if(this.ringtoneEnabled && this.isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Hands the selected track to SetRingtoneService as ringtone, notification or alarm sound.
    private void setItemAsSound(int itemIndex, int type) {
        // Refuses, with a toast, when external storage is not mounted, the playlist or row is
        // missing, or the track is a live stream. A ringtone also needs telephony.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(itemIndex)?this.playlist.getItem(itemIndex):null;
                if(item != null) {
                    if(item.trackType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!this.isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type are passed to
                    // SetRingtoneService.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dortalin.find.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Keys are RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName = "";
        switch(soundType) {
            case 1:
                soundTypeName = this.getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    public boolean onContextItemSelected(MenuItem item) {
        int filePosition = item.getItemId();
        // Menu item ids hold row positions; -1 goes to the superclass.
        if(filePosition != -1) {
            int groupId = item.getGroupId();
            if(groupId != 6) {
                switch(groupId) {
                    case 4:
                        if(this.shareEnabled) {
                            Intent shareIntent = null;
                            if(this.playlist != null) {
                                AudioItem currentItem = this.playlist.getItem(filePosition);
                                if(currentItem != null) {
                                    String shareText = this.buildNowPlayingText(currentItem);
                                    // Falls back to listening_to with the app label when the built
                                    // text is empty.
                                    if(shareText.length() == 0) {
                                        String label = AppTextHelper.getText(this, this.accentColor);
                                        shareText = this.getString(R.string.listening_to, label);
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if(shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    case 1:
                        if(this.ringtoneEnabled) {
                            // Write-settings access comes first; the storage permission and the
                            // actual setting follow through checkPermissionAndSetSound. The item
                            // counts as handled even while a dialog is still waiting.
                            boolean settingsAllowed = this.canWriteSystemSettings();
                            if(!settingsAllowed) {
                                this.requestWriteSettingsPermission(1, filePosition);
                            }
                            else {
                                this.checkPermissionAndSetSound(1, filePosition);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if(this.notificationEnabled) {
                            boolean settingsAllowed = this.canWriteSystemSettings();
                            if(!settingsAllowed) {
                                this.requestWriteSettingsPermission(2, filePosition);
                            }
                            else {
                                this.checkPermissionAndSetSound(2, filePosition);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if(this.alarmEnabled) {
                            boolean settingsAllowed = this.canWriteSystemSettings();
                            if(!settingsAllowed) {
                                this.requestWriteSettingsPermission(3, filePosition);
                            }
                            else {
                                this.checkPermissionAndSetSound(3, filePosition);
                            }
                            return true;
                        }
                        break;
                    default:
                        // Groups 11 to 19 act on the cache and player for the given row. Any other
                        // group goes to the superclass.
                        switch(groupId) {
                            case 11:
                                if(this.playlist != null) {
                                    AudioItem currentItem = this.playlist.getItem(filePosition);
                                    if(currentItem != null && currentItem.isDownloadable() && !currentItem.trackType.isLive()) {
                                        // Downloads the row and plays it when done. A pending
                                        // intent wraps a PLAY intent carrying the row, the
                                        // playlist id, the manager prefix and a playlist load
                                        // intent. The bound cache service takes it directly;
                                        // otherwise a DOWNLOAD intent asks for auto-play.
                                        int nextId = IdGenerator.next();
                                        Playlist playlist = this.playlist;
                                        String title = currentItem.title;
                                        Intent playIntent = new Intent("com.dortalin.find.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", filePosition);
                                        playIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
                                        if(playlist != null) {
                                            playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_MANAGER_PREFIX", Radio258184_PlaylistManager.getPrefix());
                                        if(title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dortalin.find.extra.TITLE", title);
                                        }
                                        Intent retrieverIntent = Radio258184_PlaylistManager.createLoadIntent(this, "Radio258184_playlist.json");
                                        playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), retrieverIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, nextId, playIntent, 0);
                                        // Without a pending intent nothing is downloaded and the
                                        // user is told the audio service could not start.
                                        if(pendingIntent == null) {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.download(currentItem.uri, false, true, pendingIntent);
                                        }
                                        else {
                                            Intent dlIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            dlIntent.putExtra("com.dortalin.find.extra.FROM_URI", currentItem.uri);
                                            dlIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", true);
                                            dlIntent.putExtra("com.dortalin.find.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(dlIntent);
                                        }
                                        break;
                                    }
                                }
                                return true;
                            // Downloads the row without playing it, directly through the bound
                            // cache service or through a DOWNLOAD intent.
                            case 12:
                                if(this.playlist != null) {
                                    AudioItem currentItem = this.playlist.getItem(filePosition);
                                    if(currentItem != null && currentItem.isDownloadable() && !currentItem.trackType.isLive()) {
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(currentItem.uri);
                                            return true;
                                        }
                                        Intent cacheIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dortalin.find.extra.FROM_URI", currentItem.uri);
                                        cacheIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", false);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                return true;
                            // Cancelling needs the bound cache service; otherwise the item is
                            // still reported as handled.
                            case 13:
                                if(this.playlist != null && this.audioCacheService != null) {
                                    AudioItem currentItem = this.playlist.getItem(filePosition);
                                    if(currentItem != null) {
                                        this.audioCacheService.cancelDownload(currentItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            // Both play the row through playTrackAt.
                            case 14:
                            case 15:
                                this.playTrackAt(filePosition);
                                break;
                            case 16:
                                // Pause, and stop below, act only when the service is on this
                                // playlist and the row is its current track.
                                if(this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(filePosition)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                return true;
                            case 17:
                                if(this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(filePosition)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                return true;
                            case 18:
                                // Resets the row's saved progress to 0. When the service is on
                                // this playlist and the row is its current track, the player is reset too.
                                // The list is redrawn afterwards.
                                if(this.audioService != null && this.playlist != null) {
                                    boolean reset = false;
                                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(filePosition)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.resetPosition();
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUri(filePosition), 0);
                                        }
                                        reset = true;
                                    }
                                    else if(this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(filePosition), 0);
                                        reset = true;
                                    }
                                    if(reset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if(adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                return true;
                            case 19:
                                if(this.playlist != null) {
                                    AudioItem currentItem = this.playlist.getItem(filePosition);
                                    if(currentItem != null) {
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(currentItem.uri);
                                            return true;
                                        }
                                        Intent removeIntent = new Intent("com.dortalin.find.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        removeIntent.putExtra("com.dortalin.find.extra.FROM_URI", currentItem.uri);
                                        this.startService(removeIntent);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        String eventName = getEventName();
                        String activityTitle = this.getActivityTitleForAnalytics();
                        return true;
                }
            }
            else {
                // Group 6 stores the row as the lookup item and opens progress dialog 3, whose
                // preparation starts the lookup.
                if(this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(filePosition);
                    if(currentItem != null) {
                        currentItem.trackType.isLive();
                        this.gettingTrackInfoItem = currentItem;
                        this.showDialog(3);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text from the title with album, artist and year in brackets, each present
     * part separated by ", ". For example, "Song", "Album", "" and "1999" give "Song (Album,
     * 1999)". URL items get their uri appended, and an untitled item uses its uri. The result is
     * wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String trackArtist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasTrackArtist || hasYear) {
                    String infoText = title + " (";
                    if(hasAlbum) {
                        infoText = infoText + album;
                        if(hasTrackArtist) {
                            infoText = infoText + ", " + trackArtist;
                        }
                        if(hasYear) {
                            infoText = infoText + ", " + year;
                        }
                    }
                    else if(hasTrackArtist) {
                        infoText = infoText + trackArtist;
                        if(hasYear) {
                            infoText = infoText + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        infoText = infoText + year;
                    }
                    infoText = infoText + ")";
                    title = infoText;
                }
                if(item.isUrl()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
            else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
            nowPlayingText = title;
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Share is always shown as an action (2 is SHOW_AS_ACTION_ALWAYS) unless disabled. The refresh
     * item stays only when needRefreshAction is set, and spinner requests made before the menu
     * existed are shown now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                int showAsAction = 2;
                shareItem.setShowAsAction(showAsAction);
                if(shareItem != null) {
                    int enabledState = 2;
                    shareItem.setShowAsAction(enabledState);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean retVal = super.onCreateOptionsMenu(inflater, menu, false);
        return retVal;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int menuItemId = item.getItemId();
        switch(menuItemId) {
            // Share prefers the service's now-playing text, skipping the "no track" string, and
            // appends the uri of URL items. Without a service track it describes the playlist's
            // current row. The app label is the last fallback.
            case R.id.share:
                String nowPlayingText = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUrl()) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlayingText = this.buildNowPlayingText(currentItem);
                }
                if(nowPlayingText.length() == 0) {
                    String label = AppTextHelper.getText(this, this.accentColor);
                    nowPlayingText = this.getString(R.string.listening_to, label);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(shareIntent);
                break;
            // The shuffle items set the mode and still leave the superclass a chance to handle the
            // item.
            case R.id.shuffle_mode_off:
                processed = false;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                processed = false;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                }
                else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                }
                else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                }
                else {
                    processed = false;
                }
                break;
            // Saves the list position first, then rebuilds the playlist from resources through the
            // manager.
            case R.id.refresh:
                this.savePlaybackPrefs();
                this.expandPlaylist();
                String eventName = getEventName();
                String activityTitle = this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                processed = false;
        }
        // Unprocessed items go to the superclass, whose answer is returned.
        if(!processed) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }
        this.playTrackAt(position);
        String eventName = getEventName();
        String activityTitle = this.getActivityTitleForAnalytics();
    }

    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, an EXPANDED status triggers a fresh expand. A SAVED
        // status reloads the file if it is at most one day old. Other statuses do nothing.
        if(this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio258184_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                this.loadPlaylistFromFile(maxAge);
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the ad into the same container that onCreate used.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
}
