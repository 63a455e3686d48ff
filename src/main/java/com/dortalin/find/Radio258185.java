/*
 * Runs a radio playlist screen. It lists the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads and cache marks, and turns button, context-menu
 * and options-menu choices into direct service calls or service intents. The playlist is either
 * built straight from resource arrays or, when expandable, requested from
 * Radio258185_PlaylistManager; its LOAD and EXPAND answers come back as local broadcasts that
 * replace the playlist and reconcile it with the one the audio service already holds. onStart
 * binds both services and registers the three receivers, and onStop saves the playlist, cancels
 * the cache task, unbinds and unregisters. Track info moves from a context-menu choice through
 * progress dialog 3 and a background lookup to showTrackInfo, which fills the fields that dialog 2
 * shows; those fields survive recreation through the saved instance state.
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
 * An activity for streaming live or recorded radio.
 */
public class Radio258185
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.AdapterContextMenuListener {

    /*-- Member Variables ----------------------------------------------------*/

    private static boolean
        enabled                 = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static ThemeChecker
        parentChecker           = new ThemeChecker();


    /**
     * The pending pair holds a ringtone type (1 ringtone, 2 notification, 3 alarm) and a playlist
     * index while a permission flow runs. The type doubles as the permission request code, so
     * onRequestPermissionsResult can switch on it and read the index from here. Every outcome,
     * whether granted, refused or cancelled, sets both back to -1, and onActivityResult acts only
     * when both differ from -1.
     */
    private int
        toolbarColor,
        pendingPermRequest      = -1,   // Remembered while a write-settings or
        pendingPermTrack        = -1;   // storage permission request is pending.
    /**
     * -1 means unset. onCreate replaces it with AppTextHelper.getDefaultId before first use, and
     * the share fallbacks pass it to AppTextHelper.getText when a track gives no text.
     */
    int
        accentColor             = -1;


    /**
     * Re-read from PodcastPreferences on every onStart, so a change made on another screen is
     * picked up when this one comes back.
     */
    private PlayerType
        streamMode              = PlayerType.STREAM;
    /**
     * Mirrors the last text given to setTrackTitle. It is saved in the instance state and
     * re-applied in onCreate, and the Stopped handling compares it against the no_track string to
     * decide whether to blank the title.
     */
    private String
        statusText;
    private Toast
        toast                   = null; // A toast used to show short messages.

    /**
     * Overwritten by applyThemeColor, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the toolbar's color; the initial value stands only until then.
     */
    private int
        toolbarThemeColor       = -536870913,
        themedColor             = -536870913;

    /* Audio Service -- */
    private AudioService
        audioService;           // Service that plays the audio.
    /**
     * playerBinding is set as soon as bindService is called and playerBound once the connection
     * arrives. onStart binds only when both are false, which keeps a second bind from being issued
     * while the first is still connecting, and onStop unbinds when either is set.
     */
    private boolean
        playerBound             = false,
        playerBinding           = false;

    /**
     * Runs on each connection to AudioService, including the bind that playTrack makes. In order
     * it takes the service reference, refreshes the controls, restarts the blink if the service is
     * paused on this playlist, reconciles the two playlists, and then tries a one-time auto-play.
     */
    private ServiceConnection
        playerConnection        = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The service is reached through serviceReference.get(), so audioService can still
                // be null after this; the uses below check it before calling the service.
                ServiceBinder serviceBinder = (ServiceBinder)binder;
                audioService = (AudioService) serviceBinder.serviceReference.get();
                playerBound = true;

                // Runs before the playlist reconciliation, so the title, time and buttons show the
                // service's current state as soon as the connection arrives.
                refreshPlaybackUi();
                // If the service is already paused on this playlist, the time display starts
                // blinking.
                if (audioService != null) {
                    // Paused is the one state that starts the blink here; playing or stopped
                    // leaves the time display as it is.
                    if (isPlayingThisPlaylist()) {
                        switch (audioService.getState()) {
                            case Paused:
                                if (blinker != null) {
                                    blinker.start();
                                }
                                break;
                        }
                    }
                }

                // Three cases. If the service has no playlist or an empty one, it is given ours.
                // If it holds the same playlist, we adopt the service's instance, so both sides
                // share one current index and play state, and the adapter is pointed at it. If it
                // holds a different playlist, it is left alone so its playback is not disturbed.
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        // Audio service is initializing and doesn't have a playlist set yet.

                        // Set the service playlist from the current playlist.
                        audioService.setPlaylist(playlist);
                        // Each setPlaylist call in this activity is followed by writing 3 here,
                        // and the same value goes out as the PLAYER_TYPE extra on the play and
                        // bind intents.
                        audioService.playerType = 3;

                        // Do not automatically start the service just bound;
                        audioService.setAutoPlay(false);

                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // We are playing the same playlist as the service started with.

                        // Set the current playlist with the service's playlist.
                        playlist = servicePlaylist;

                        // The service's playlist will be the one we're using, set up the service to use it.
                        audioService.playerType = 3;

                        // Do not automatically start the service just bound;
                        audioService.setAutoPlay(false);

                        // Set the adapter's playlist from the new current playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit track from the Intent wins over plain auto-play. Both are reset
                    // after use so a later reconnect does not start playback again. Either starts
                    // only when the service is stopped, or paused on another playlist.
                    boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // mayPlay keeps auto-play from interrupting this playlist. For example, an
                    // Intent with AutoPlayTrack 2 and a stopped service plays track 2, but if the
                    // service is already playing this playlist nothing starts, and both flags are
                    // still cleared.
                    if (autoPlayTrack >= 0) {
                        // Play a specific track.
                        if (mayPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;

                    } else if (autoPlayPending) {
                        // Play the first track in the playlist.
                        if (mayPlay) playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared here; a later onStart checks it together with
                // playerBinding before binding again.
                playerBound = false;
            }
        };

    /**
     * Each receiver field is created and registered on the local broadcast manager in onStart,
     * then unregistered and set to null in onStop, so a non-null field means it is currently
     * registered.
     */
    private AudioServiceReceiver
        audioServiceReceiver;
    private SetRingtoneReceiver
        ringtoneReceiver;
    private PlaylistManagerReceiver
        playlistReceiver;

    private LocalBroadcastManager
        broadcastManager;

    /* Audio Cache Service -- */
    private AudioCacheService
        audioCacheService;
    /**
     * Holds the return value of bindService from onStart and is set again when the connection
     * arrives. onStop unbinds only while it is true.
     */
    private boolean
        cacheBound;
    /**
     * Created when the cache service connects and cancelled and cleared in onStop, so a pass never
     * outlives the visible screen.
     */
    private PlaylistCacheTask
        cacheTask;
    private CacheLoader
        cacheListener;

    /* Track Info Dialog -- */
    private View
        trackInfoView;
    /**
     * Vertical scroll offset of the track info description. It is taken from the live ScrollView
     * in onSaveInstanceState, restored in onCreate, reset to 0 when a new item's info is shown,
     * and applied by a posted scrollTo in onPrepareDialog.
     */
    int
        trackInfoScrollYPos;
    /**
     * Texts shown by dialog 2. setTrackInfo fills them, onPrepareDialog reads them, and they
     * travel through the saved instance state. A null or empty value hides that section of the
     * dialog.
     */
    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;
    /**
     * The item whose info lookup is running. onPrepareDialog case 3 reads it, so it must be set
     * before showDialog(3). It is saved as a parcelable, and a non-null value after recreation
     * marks a lookup to be resumed.
     */
    AudioItem
        pendingItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and is cleared by showTrackInfo and resetTrackInfo once a result arrives.
     */
    TrackInfoTask
        pendingTask;
    /**
     * The uri that isDifferentText compares against; a live stream whose uri equals it skips the
     * status query. volatile makes a write on any thread visible to the UI thread. It is saved
     * under the key LastBad7Html.
     */
    volatile String
        lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen. It is cleared by OK or cancel, saved across
     * recreation, and makes onCreate load the playlist with a maximum age of 0.
     */
    boolean
        showingTrackInfo;

    /**
     * refreshNeeded keeps the refresh item in the options menu. playlistExpandable says whether
     * the playlist comes from the manager service. autoPlayPending asks for track 0 once.
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean
        refreshNeeded,
        playlistExpandable,
        autoPlayPending,
        retainingInstance;
    /**
     * An explicit track to auto-play, or -1 for none. It is read from the launching Intent only on
     * a fresh start and cleared after the first attempt.
     */
    private int
        autoPlayTrack           = -1;
    /**
     * The playlist on screen. It is replaced by manager broadcasts and may be the same instance
     * the audio service holds once the two are reconciled.
     */
    private Playlist
        playlist;

    protected RecyclerView
        recyclerView;               // RecyclerView used to display the playlist.
    protected LinearLayoutManager
        layoutManager;              // Used to scroll to the saved list position.

    private MenuItem
        refreshMenuItem;            // Refresh action in the options menu.
    private boolean
        progressWanted;             // Show the refresh progress once the menu is ready.

    /**
     * Only share starts enabled. onContextMenuCreate adds an entry for each enabled flag, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean
        ringtoneEnabled         = false,
        notificationEnabled     = false,
        alarmEnabled            = false,
        shareEnabled            = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean
        shareAvailable          = true;

    private TextView
        currentTimeView;
    private SeekBar
        seekBar;
    private TextView
        trackTitleView;

    private ImageButton
        playButton,
        pauseButton,
        stopButton;

    /**
     * Visibility to apply on the next blink tick. Starting false makes the first tick hide the
     * time.
     */
    private boolean
        blinkVisible            = false;
    /**
     * The runnable flips the elapsed-time view between visible and invisible on each BlinkTimer
     * tick. Wherever blinking stops, the code also sets the view VISIBLE, because the last tick
     * may have left it hidden.
     */
    private BlinkTimer
        blinker                 = new BlinkTimer(new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        int visibility;

                        // Applies the stored state and then inverts it, so consecutive ticks
                        // alternate: hide, show, hide and so on.
                        if (blinkVisible)
                            visibility = View.VISIBLE;
                        else
                            visibility = View.INVISIBLE;
                        currentTimeView.setVisibility(visibility);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Created when the activity is constructed and used to post dialog work for showTrackInfo and
     * the track-info fallback and error tasks to run later on its thread.
     */
    private final Handler
        handler = new Handler();
    /**
     * Shows the service position on the seek bar, if one is known, and as text, then posts itself
     * again after 1000 ms while the service is playing. The chain ends by itself on pause or stop,
     * and refreshPlaybackUi and the Playing broadcast start it again.
     */
    private Runnable
        progressUpdater = new Runnable() {
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        // Set the position of the seekbar.
                        int millis = audioService.getPosition();
                        // -1 is the service's answer for no position; the text then reads 0:00.
                        if (millis != -1) {
                            seekBar.setProgress(millis);
                            setTimeText(TimeFormatter.format(millis));
                        } else {
                            seekBar.setProgress(millis);
                            setTimeText("0:00");
                        }
                        // Rescheduling only while playing keeps the updater from ticking forever
                        // once playback ends.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }

                    } else {
                        int millis = audioService.getPosition();
                        if (millis != -1) {
                            setTimeText(TimeFormatter.format(millis));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    private int
        lastRotation            = -1;
    /**
     * Runs when AudioCacheService connects. It points the service at the shared cache file, merges
     * this activity's own cache file into it, and starts a PlaylistCacheTask to bring each row's
     * cache marks in line with the files on disk.
     */
    private ServiceConnection
        cacheConnection         = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                ServiceBinder serviceBinder = (ServiceBinder)binder;

                // audioCacheService is used directly after this assignment, and later code treats
                // a non-null value as meaning the cache service is bound.
                audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
                cacheBound = true;

                // Set the current audio cache file.
                audioCacheService.setCurrentFile("audio_cache.dat");

                // Merge our cache file.
                audioCacheService.mergeAndDelete("Radio258185_cache.dat");

                // With the cache at hand, the rows' cache marks are brought in line with the files.
                cacheTask = new PlaylistCacheTask();
                // doInBackground reads everything through this reference, so it must be assigned
                // before execute.
                cacheTask.radio = Radio258185.this;
                cacheTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                cacheListener = null;
            }
        };


    /*-- Private Methods -----------------------------------------------------*/

    /**
     * Build a string containing "Listening to" and the title of the track (with artist,
     * album and year when known) and a link to the track (if it has one).
     *
     * @param currentItem The AudioItem to build for.
     * @return A string to be posted.
     */
    private String buildListeningText(AudioItem currentItem) {
        // Builds the share text in steps. Example: title "Song", artist "A", no album, year "1999"
        // gives "Song (A, 1999)". With only an album "B" it gives "Song (B)". A url item then gets
        // " " plus its uri appended.
        boolean
            haveArtist = false,
            haveAlbum = false,
            haveYear = false;
        String
            listening = "";

        if (currentItem != null) {
            String title = currentItem.title;
            if ((title != null) && (title.length() > 0)) {
                String
                    artist = currentItem.artist,
                    album = currentItem.album,
                    year = currentItem.year;

                if ((artist != null) && (artist.length() > 0))
                    haveArtist = true;
                if ((album != null) && (album.length() > 0))
                    haveAlbum = true;
                if ((year != null) && (year.length() > 0))
                    haveYear = true;
                // Parentheses are added only when at least one of artist, album or year is
                // present; otherwise the bare title is used.
                if (haveArtist || haveAlbum || haveYear) {
                    listening = title + " (";
                    if (haveArtist) {
                        listening += artist;
                        if (haveAlbum) {
                            listening += ", " + album;
                        }
                        if (haveYear) {
                            listening += ", " + year;
                        }
                    } else if (haveAlbum) {
                        listening += album;
                        if (haveYear) {
                            listening += ", " + year;
                        }
                    } else if (haveYear) {
                        listening += year;
                    }
                    listening += ")";
                } else {
                    listening = title;
                }

                // Only url items get their link appended; other items share the text alone.
                if (currentItem.isUrl()) {
                    if (listening.length() > 0)
                        listening += " ";
                    listening += currentItem.uri;
                }
            } else {
                // No title, use the uri.
                String uri = currentItem.uri;
                // With no title the uri stands in; if the uri is empty too, listening stays "".
                if ((uri != null) && (uri.length() > 0))
                    listening = currentItem.uri;
            }
        }
        // The result always goes through the listening_to format string, so callers get the
        // formatted sentence even when listening is empty.
        return getString(R.string.listening_to, listening);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound if the app may write to
     * external storage, otherwise asks for that permission first.
     *
     * @param type      The type of ringtone: 1=ringtone, 2=notification, 3=alarm.
     * @param trackIndex The track that will be set as the file.
     */
    private void requestRingtonePermission(int type, final int trackIndex) {

        // We will need this information when we get our result, which will be in onRequestPermissionsResult().
        pendingPermRequest = type;
        pendingPermTrack = trackIndex;

        // The type and index are stored first, because both the rationale dialog and the system
        // permission prompt return asynchronously and need them later.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog asks first; OK starts the system request with the stored
                // type as request code, and Cancel, back or dismiss clears the stored pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            // Check the user's response.
                            switch (button) {
                                // The same listener serves both buttons (see showConfirmDialog),
                                // so it switches on which button was pressed.
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Go ahead and request the permission.
                                    ActivityCompat.requestPermissions(Radio258185.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:

                                    // Don't set the ringtone;
                                    pendingPermRequest = -1;
                                    pendingPermTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Don't set the ringtone;
                            pendingPermRequest = -1;
                            pendingPermTrack = -1;
                        }
                    });

            } else {

                // No explanation needed, go ahead and request the permission.
                ActivityCompat.requestPermissions(Radio258185.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            // Already have permission;
            switch (type) {
                // Maps 1, 2 and 3 to the RingtoneManager types. Any other type sets nothing, but
                // the pair is still cleared below.
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Don't need this temporary member variable anymore.
            pendingPermRequest = -1;
            pendingPermTrack = -1;
        }
    }

    /**
     * The track-info helpers' hooks: the lookup is over, the info view starts at its top, and
     * dialog 2 needs nothing more before it is shown, as onPrepareDialog fills it.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    void refreshTrackInfoView() {
        trackInfoScrollYPos = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Shows the track info dialog for an item.
     *
     * @param item   The item to show.
     * @param result The stream status, or StreamInfo.empty() if there is none.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        // Clearing the pending pair first means onSaveInstanceState no longer stores a lookup as
        // running once its result is in.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler rather than run in place, so it runs later
            // on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog so it is not shown again
                    // when the activity is recreated. setTrackInfo has to run before
                    // showDialog(2), because onPrepareDialog case 2 reads the fields it fills.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollYPos = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentText(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info texts from an item and its stream status.
     */
    private void setTrackInfo(AudioItem item, StreamInfo result) {
        String shoutcastText;
        // "No status" is recognised by reference, so StreamInfo.empty() has to hand back the same
        // instance every time for the shoutcast block to stay hidden.
        if ((result != null) && (result != StreamInfo.empty())) {
            // Example: item title "Radio X" with song title "Tune" gives "Radio X", two line
            // separators, then "Tune". An empty song title leaves just "Radio X".
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + newline + newline + result.getSongTitle() : item.title;
            // Five lines: online or offline, chosen by streamStatus being non-zero, then current
            // and unique listeners, peak listeners, maximum listeners and bitrate, each from its
            // formatted string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for every looked-up item.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns true if the cached file at the given path exists.
     */
    private boolean cachedFileExists(String path) {
        // False unless the cache service is bound and the path is non-empty; only then does it
        // check the file system.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(path).exists();
    }

    /**
     * Copies the play state of the service's playlist to a newly loaded playlist and
     * gives it to the service.
     */
    private void copyServicePlaylistState(Playlist newPlaylist) {
        // Reconciles a newly loaded playlist with the one the service holds, then hands the new
        // one to the service. Without a service playlist it is handed over as is. A different
        // playlist returns early without handing it over. Otherwise the current index and player
        // state are carried over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // contentEquals compares against the playlist field, which callers have already
                // set to newPlaylist; when they match, the index transfer is skipped and only the
                // player state is copied.
                if (!oldPlaylist.contentEquals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept if its item is still the service's current
                    // item. Otherwise the new playlist is searched, first by item and then by uri.
                    // Example: the service plays item X at old index 4, the reload puts X at index
                    // 2, and indexOf returns 2.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, even when the
                // index transfer was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index is ignored; a valid click plays that track through playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        notifyStateChanged();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onContextMenuCreate(ContextMenu menu, int index) {
        // The menu item id carries the track index and the group id carries the action, which is
        // how onContextItemSelected recovers both.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as isPhoneReady checks; notification
            // and alarm do not.
            if (ringtoneEnabled && isPhoneReady()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio258185_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the class names of the parent activities.
     *
     * @return An array of names of parent classes;
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen.
     *
     * @param requestCode The passed in integer code used when starting the other activity.
     * @param resultCode The result code set by the other activity.
     * @param data The Intent created by the other activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses to open the
        // write-settings screen.
        switch (requestCode) {
            case 50:

                // The user has returned from the Settings Action. See if we now have the new setting.
                if (canWriteSettings()) {
                    // Once settings may be written, the flow continues into the storage permission
                    // step with the remembered type and track. Without the permission the pair is
                    // dropped.
                    if ((pendingPermRequest != -1) && (pendingPermTrack != -1)) {
                        requestRingtonePermission(pendingPermRequest, pendingPermTrack);
                    }
                } else {
                    // Don't set the ringtone.
                    pendingPermRequest = -1;
                    pendingPermTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service and starts it with the current index, or 0
            // when there is no playlist. The PLAYER_TYPE extra matches the playerType written just
            // before.
            if (id == R.id.play) {
                if (audioService != null) {
                    int index;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio258185.this, audioService.getClass());
                    index = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", index);
                    startIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    notifyStateChanged();

                    // Track changes for analytics.
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, Radio258185.this, audioService.getClass());
                    startService(startIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, Radio258185.this, audioService.getClass());
                    startService(startIntent);
                }

            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to the
                // service. Otherwise only our own selection moves and the rows are redrawn;
                // nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, Radio258185.this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, Radio258185.this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching toast;
                // setShuffleMode also stores the choice.
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                // it is treated as OFF, so the next mode is ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 carries no track index, so the item is left to the superclass.
        if (id != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1: // Set Ringtone
                    // Each sound type runs in two stages. Without the write-settings permission
                    // the user is sent to the settings screen first; with it the flow goes
                    // straight to the storage permission check.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2: // Set Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: // Set Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4: // Share
                    Intent sharingIntent = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String listening = buildListeningText(audioItem);
                                // Falls back to a generic text built from accentColor when the
                                // track text is empty.
                                if (listening.length() == 0) {
                                    listening = getString(R.string.listening_to, AppTextHelper.getText(this, accentColor));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, listening);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case 6: // Show Track Info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.trackType.isLive();

                            // Setting pendingItem before showDialog(3) is required; the progress
                            // dialog's onPrepareDialog starts the lookup from it.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            // Download and play: a play intent for this track is wrapped in a
                            // PendingIntent and handed to the cache service, which receives it
                            // together with the download request. IdGenerator gives each
                            // PendingIntent its own request code; with flags 0, a matching intent
                            // under a reused code would return the earlier PendingIntent and its
                            // old extras.
                            int
                                requestCode = IdGenerator.next();
                            Playlist
                                localPlaylist = playlist;
                            String
                                fileTitle = audioItem.title;
                            Intent
                                startIntent = new Intent("com.dortalin.find.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            startIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", id);
                            startIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);

                            if (localPlaylist != null) {
                                // The play intent also carries the playlist id, the manager's
                                // action prefix, the title when non-empty, and a PendingIntent
                                // that loads the saved playlist file.
                                startIntent.putExtra("com.dortalin.find.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            startIntent.putExtra("com.dortalin.find.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio258185_PlaylistManager.getActionPrefix());
                            if ((fileTitle != null) && !fileTitle.isEmpty()) {
                                startIntent.putExtra("com.dortalin.find.extra.TITLE", fileTitle);
                            }

                            Intent
                                loadIntent = Radio258185_PlaylistManager.createLoadIntent(this,
                                "Radio258185_playlist.json");

                            startIntent.putExtra("com.dortalin.find.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                IdGenerator.next(),
                                loadIntent,
                                0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                            if (playIntent != null) {
                                // When bound, the cache service is called directly; otherwise the
                                // same request is sent as a DOWNLOAD intent with AUTOPLAY true and
                                // the play PendingIntent.
                                if (audioCacheService != null) {
                                    // Bound to the service, call it directly.
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                } else {

                                    // Not bound to the service, so send it an intent.
                                    Intent serviceIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.dortalin.find.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(serviceIntent);
                                }
                                notifyStateChanged();

                                // Track changes for analytics.
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                case 12:    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            // Download only: the same bound-or-intent choice as above, but with
                            // AUTOPLAY false and no play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                // Not bound to the service, so send it an intent.
                                Intent serviceIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 13:    // Cancel download
                    // Cancelling needs the bound cache service; without it this choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:    // Play
                case 15:
                    playTrack(id);
                    notifyStateChanged();

                    // Track changes for analytics.
                    getActivityTitleForAnalytics();
                    break;

                case 16:    // Pause (if playing this track)
                    if (audioService != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the index is its current track.
                        boolean same = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        // Example: the service plays this playlist at index 3; pausing from row 3
                        // sends the pause action, while from row 5, or when the service is on
                        // another playlist, nothing is sent.
                        if (same) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio258185.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:    // Stop (if playing this track)
                    if (audioService != null) {
                        boolean same = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (same) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio258185.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:    // Reset progress
                    if ((audioService != null) && (playlist != null)) {
                        // On the current track the service position is reset as well as the cached
                        // progress; on any other track only the cached progress is zeroed, which
                        // needs the cache service. The rows are redrawn only if something changed.
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean updated = false;
                        if (same) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:    // Delete from Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Not bound to the service, so send it an intent.
                                Intent serviceIntent = new Intent("com.dortalin.find.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);

            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean
            reopenTrackInfo = false,
            fromNotification = false;

        // The local broadcast manager has to exist before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio258185_activity_title);

        // The control bar is inflated into the ViewStub from radio_controls; if inflation gives no
        // view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutId = R.layout.radio_controls;
            stub.setLayoutResource(layoutId);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are looked up only if not already known and get this activity as their click
        // listener; a missing button is skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The playlist is shown in a RecyclerView with a linear layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only set when still -1, so an earlier value is kept.
        if (accentColor == -1)
            accentColor = AppTextHelper.getDefaultId(this);

        // Read the saved state (if any)
        if (savedInstanceState != null) {

            // Track Information dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the track info state. A non-null saved pendingItem means a lookup was
            // running, and reopenTrackInfo then forces a fresh playlist load below.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                reopenTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollYPos = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Download progress
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // The saved status text is shown again straight away, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // Look for an explicit track number passed in the Intent. If we have one,
        // this will be the track that automatically plays.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no explicit track was given. A recreated screen takes none.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is false if we have restored state or were started from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Load the playlist either from file or resource.
        if (!Radio258185_PlaylistManager.isLoadingOrExpanding(this)) {

            // Loading is skipped while the manager service is already loading or expanding; its
            // broadcast will bring the playlist instead.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio258185_track_types,
                R.array.Radio258185_track_files);

            if (playlistExpandable) {
                long maxAgeMillis;

                // Presume that we will need to start the refresh action (if available).
                refreshNeeded = true;

                // Reload the saved playlist if it is older than a day, unless track info
                // is being shown or restored.
                if (showingTrackInfo || reopenTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day; a saved playlist file older
                    // than that is not used. 0 is passed while track info is shown or restored.
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);

            } else {
                // The playlist is built directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The fixed id is what isSamePlaylist can match against the service's playlist
                // after a reload.
                builder.id = "Radio258185/radio_playlist_979026_700909_258185";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                 R.array.Radio258185_track_files,
                                 R.array.Radio258185_track_titles,
                                 R.array.Radio258185_track_descriptions,
                                 R.array.Radio258185_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                // A resource-built playlist is ready at once, so the adapter is attached now;
                // there is no manager broadcast to wait for.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The service is already Loading or Expanding.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the restored values stand.
                refreshNeeded = Playlist.isExpandable(this,
                    R.array.Radio258185_track_types,
                    R.array.Radio258185_track_files);
                playlistExpandable = refreshNeeded;
            }
            // While the manager is still expanding, the refresh spinner is shown, or remembered
            // until the menu exists.
            if (Radio258185_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Changes behavior of the volume keys to control media (not ringtone).
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Save current screen rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read through the default display and stored in lastRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColor read the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        // Both OK and cancel clear the flag, so onPrepareDialog and
                        // onSaveInstanceState stop treating the dialog as shown.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                return dialog;

            case 3:
                // Waiting for Track Info dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
                // lookup and forgets the item so it is not resumed after recreation.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;

                                // The user has canceled the operation, no need to restore it.
                                pendingItem = null;

                                removeDialog(3);
                            }
                        }
                    });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu, this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is shown in the toolbar with its icon when sharing is available, and
        // removed from the menu otherwise.
        if (shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // The menu item is kept so showRefreshAction can put a spinner on it; if progress was
            // wanted before the menu existed, it is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Do we need to show the progress icon again?
            if (progressWanted) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passing the inflater and menu on lets the superclass add its own entries.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it does not report to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // Stopping the blink timer here ends its callbacks with the activity.
        blinker.stop();

        // Dropping the service reference keeps later callbacks from reaching the service through
        // this instance.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand starts, so refreshPlaylistView
                // can restore it once the new playlist arrives.
                savePlaylistIndex();
                expandPlaylist();
                notifyStateChanged();
                getActivityTitleForAnalytics();
                rc = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                rc = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                rc = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;
            case R.id.share:
                // Share current track.
                String currentTrack = "";
                // The share text prefers the service's now-playing text, unless it equals
                // no_track, plus the uri of a url item. Without a service track it is built from
                // our playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUrl()) {
                        if (currentTrack.length() > 0)
                            currentTrack += " ";
                        currentTrack += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        currentTrack = buildListeningText(playlist.getCurrentItem());
                    }
                }

                // If nothing gave any text, a generic sentence built from accentColor is shared.
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, AppTextHelper.getText(this, accentColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(sharingIntent);
                rc = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                rc = true;
                break;

            default:
                rc = false;
        }

        // An item not handled here goes to the superclass.
        if (rc || super.onOptionsItemSelected(item))
            return true;
        else
            return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save our current index.
        savePlaylistIndex();
        // The scroll position and play state go to preferences on every pause, so a restart can
        // return to the same row.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Case 2 fills the info view from the stored texts. Each of artist, album, year,
                // stream status and description has a heading, a divider line and a text, shown or
                // hidden together by whether the text is non-empty.
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The same show-or-hide pattern repeats for each section below; views missing
                    // from the layout are skipped.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll the description to the last saved position.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once could be limited by the old content
                                // height.
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollYPos);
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
                break;

            case 3:

                // Case 3 picks the lookup by item kind: live streams get a status query, asset
                // files an AssetInfoTask on a file descriptor, and anything else a UrlInfoTask on
                // the uri. Each path stores its task in pendingTask so cancel and onDestroy can
                // stop it.
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        String uri = audioItem.uri;

                        // Only query the stream status if it did not fail for this uri before.
                        if (isDifferentText(uri)) {

                            // Show progress indicator while we get the track info.
                            pendingItem = audioItem;
                            // The status query runs only when isDifferentText says the uri is not
                            // the one stored in lastBadHtml.
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackLookupListener(this, audioItem));
                            pendingTask = streamTask;
                            streamTask.execute(uri);

                        } else {
                            // For a uri equal to lastBadHtml, the info is shown at once with the
                            // empty status, which keeps the status section hidden.
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        final TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String localPath, assetPath;

                                localPath = audioItem.uri;
                                // Asset paths get the playlist folder as a prefix when one is set.
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; with
                                // no folder, "a.mp3".
                                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                    assetPath = playlist.folder + "/" + localPath;
                                } else {
                                    assetPath = localPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);

                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the pending pair is cleared and a
                                // fallback task is posted for the item.
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(this, audioItem));
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            pendingTask = urlTask;
                            urlTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item to look up, an error task is posted instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the ringtone type that requestRingtonePermission passed, and the
        // track comes from pendingPermTrack. Nothing is set unless the first result is a grant.
        // The pair is cleared afterwards for every request code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Don't need this temporary member variable anymore.
        pendingPermRequest = -1;
        pendingPermTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: an EXPANDED status starts a new
        // expand, and a SAVED status reloads the file if it is no older than one day.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio258185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The running item is saved only when present, which is how onCreate tells that a lookup
        // should be resumed.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {

            // The scroll offset is taken from the live view only while the dialog is shown;
            // otherwise the stored trackInfoScrollYPos is written unchanged.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollYPos = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollYPos);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWanted);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read each time the screen becomes visible.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service.
        if (!playerBound && !playerBinding) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind twice.
            playerBinding = true;

            Intent intent = new Intent(
                    "com.dortalin.find.audio.action.START",
                    null,
                    Radio258185.this,
                    AudioService.class);
            intent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent("com.dortalin.find.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register our local audio service receiver.
        if (audioServiceReceiver == null) {
            // Playback broadcasts from the audio service are received only while the activity is
            // started, between this registration and onStop.
            IntentFilter intentFilter = new IntentFilter("com.dortalin.find.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dortalin.find.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dortalin.find.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dortalin.find.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create and register the Set Ringtone receiver.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dortalin.find.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dortalin.find.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create and register the Playlist manager receiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dortalin.find.Radio258185.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls up to date with the service at once, for the case where the
        // connection already existed.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {

            // Only Save the expanded playlist if it is not already being saved
            // by the PlaylistManager.
            if (!Radio258185_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // The cache pass is cancelled before the cache service is unbound; doInBackground checks
        // isCancelled between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws for a connection that is not bound, hence the check. A bind whose
        // connection has not arrived yet is bound all the same.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the views makes setTrackTitle and the updater look them up again;
        // refreshPlaybackUi also uses a null trackTitleView as the signal to reset the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is cleared and progressWanted dropped, so a stale spinner does not come back
        // with the menu.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int toolbarThemeColor) {

        // The first color is used as the background of the music controls.
        if (color != -1) {
            // Any color other than -1 becomes the control bar background; the toolbar text color
            // is applied either way.
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set the shuffle mode of the current playlist.
     *
     * @param shuffleMode   The shuffle mode: SEQUENTIAL or SHUFFLE.
     * @param toastMessage  Optional message to display on a small popup.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        // Both our playlist and the service's get the new mode, so it takes effect whether or not
        // the service is playing this playlist.
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the current shuffle mode.
        SharedPreferences prefs = getPrefs();
        // The mode is stored by enum name, the form currentPlaylistMode reads back with valueOf.
        // commit writes it synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Set the repeat mode of the current player.
     *
     * @param mode          The repeat mode: OFF, ONE_TRACK or ALL_TRACKS.
     * @param toastMessage  Optional message to display on a small popup.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage) {
        // Repeat mode goes to the service through setRepeatMode and to our playlist as a field,
        // then is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.repeatMode = mode;
        }

        // Save the current repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, so each caller switches on the button it
        // receives; a back press reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayControls(boolean isPlaying) {
        // Pause replaces play only while the service is playing this playlist; playback of another
        // playlist still shows the play button here.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the uri differs from the last one whose stream info could not be read.
     *
     * @param uri The uri to check.
     * @return True if the uri is different, false if it's the same or null.
     */
    private boolean isDifferentText(String uri) {
        // Example: with lastBadHtml "u1", "u2" gives true and "u1" gives false; a null uri gives
        // false.
        boolean different = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml))
                different = true;
        }
        return different;
    }

    /**
     * Asks the user to allow the app to write system settings.
     *
     * @param type The ringtone type (1=ringtone, 2=notification, 3=alarm) to set.
     * @param selectedIndex The index of the audio track to set.
     */
    private void requestWriteSettingsPermission(final int type, final int selectedIndex) {

        // We will need this information when we get our result, which will be in onActivityResult().
        pendingPermRequest = type;
        // The pair is stored because the answer comes back in onActivityResult, after the settings
        // screen closes.
        pendingPermTrack = selectedIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int button) {

                    // Check the user's response.
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // Open the write settings screen for this app.
                            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The settings screen is opened for this package with request code 50,
                            // which onActivityResult matches.
                            settingsIntent.setData(Uri.parse("package:com.dortalin.find"));
                            startActivityForResult(settingsIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:

                            // Don't set the ringtone;
                            pendingPermRequest = -1;
                            pendingPermTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Don't set the ringtone;
                    pendingPermRequest = -1;
                    pendingPermTrack = -1;
                }
            });
    }

    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created and reused, so a new message replaces the text of the shown one
            // instead of adding another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set the displayed elapsed play time of the current track.
     *
     * @param timeString The string to display.
     */
    private void setTimeText(String timeString) {
        // The time view is looked up lazily and kept; calls before the layout has it do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void applyThemeColor(int toolbarThemeColor) {

        // Without a given color, use the toolbar theme's primary color.
        if (toolbarThemeColor == -1) {
            // With -1 the text color of the toolbar theme's style is used, and kept only if the
            // theme attribute resolves. themedColor then starts from that color and is replaced by
            // the style's secondary color when the theme resolves.
            int themeAttr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarStyle(this, themeAttr));
                this.toolbarThemeColor = toolbarThemeColor;
            }
        } else {
            this.toolbarThemeColor = toolbarThemeColor;
        }
        // The chosen color tints the play, pause and stop icons with SRC_IN and colors the title
        // and time texts.
        themedColor = this.toolbarThemeColor;
        int themeAttr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            themedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarStyle(this, themeAttr), this.toolbarThemeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarThemeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarThemeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String notifyStateChanged() {
        String
            TAG = "Radio".toLowerCase();
        return(TAG + "_event");
    }

    private String ringtoneTypeName(int type) {
        int
            idResource;

        // Gives the display name of a RingtoneManager type for messages; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                idResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                idResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                idResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(idResource);
    }

    private void setRingtoneFromItem(int index, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, and a
        // non-live track. Each failure shows its own toast. Only the ringtone type also needs a
        // phone radio.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        String typeName = ringtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSetRingtone = isPhoneReady();
                        if (canSetRingtone || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // The actual work goes to SetRingtoneService with the item, the
                            // playlist folder and the RingtoneManager type.
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_ITEM", audioItem);
                            startIntent.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startIntent.putExtra("com.dortalin.find.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(startIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the displayed title in the control bar.
     *
     * @param audioTitle The text to display.
     */
    private void setTrackTitle(String audioTitle) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // and restored.
        statusText = audioTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(audioTitle);
        }
    }

    private void playTrack(int index) {
        // Select the track in our playlist.
        if (playlist != null) {
            // The index is selected in our playlist first, so the playlist handed to the service
            // carries it as current.
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter; without an adapter or with no item at that index
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {

            // Without a connected service nothing plays; the selection change above still stands.
            if (audioService != null) {

                // Mark the underlying playlist as current.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Do not automatically start the service just bound;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio258185.this, audioService.getClass());
                playIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Nulling the title view makes refreshPlaybackUi put the now-playing text again.
                trackTitleView = null;

                // Now bind to the service.
                if (!playerBound) {
                    // If not yet bound, the play intent itself is used to bind, and the connection
                    // callback refreshes the UI; otherwise the UI is refreshed now.
                    playerBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void expandPlaylist() {
        // An empty playlist with the same fixed id is registered with the manager, and the service
        // is asked to expand it from the four resource arrays and save the result to the JSON
        // file. The spinner shows until the EXPANDED or ERROR broadcast.
        Intent loadIntent = new Intent("com.dortalin.find.Radio258185.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio258185_PlaylistManager.class);
        Playlist.PlaylistBuilder
            builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio258185/radio_playlist_979026_700909_258185";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist newPlaylist = builder.build();
        Radio258185_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Resource arrays to expand the playlist from.
        loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILES_RES_ID", R.array.Radio258185_track_files);
        loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio258185_track_titles);
        loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio258185_track_descriptions);
        loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio258185_track_types);

        // SAVE_AFTER_EXPANDING true makes the expanded playlist written to the same file that
        // loadPlaylist reads.
        loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258185_playlist.json");
        loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        showRefreshAction();
    }

    private SharedPreferences getPrefs() {
        // A named preference file holds the shuffle and repeat modes, unlike savePlaylistIndex,
        // which uses this activity's own getPreferences file.
        SharedPreferences prefs = getSharedPreferences("com.dortalin.find.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode currentPlaylistMode() {

        // Fall back to the playlist's or the service's mode only if no mode is set.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name must match a ShuffleMode constant, which is what setShuffleMode writes
        // through name().
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        // With no stored mode it falls back to our playlist, then to the service, and finally to
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else
                return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaylistIndex() {
        if (layoutManager != null) {
            int index;

            // -1 means no row is fully visible, so row 0 is saved instead.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // Can't be sure which item is completely visible, just grab the first one.
                index = 0;
            }

            // Remember which track we are viewing in the Shared Preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Along with the scroll row, the play state name and current track index are stored
            // when a playlist exists.
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // Connect the playlist to the RecyclerView adapter.
        if (recyclerView.getAdapter() == null) {

            // Use the view's layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio258185);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous playlist position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the saved row, or row 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play fires only while the service is stopped, or is paused on a different
        // playlist, so it never interrupts playback of this playlist. Both flags are cleared
        // either way, so auto-play is attempted at most once.
        if ((playlist != null) && (audioService != null)) {
            // The same one-time auto-play as in the service connection, for when the playlist
            // arrives after the service is bound; whichever comes later does the auto-play.
            if (autoPlayTrack >= 0) {
                // Play a specific track.
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play the first track in the playlist.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager is asked to load the saved JSON file if it is not older than maxAgeMillis;
        // the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.dortalin.find.Radio258185.PlaylistManager.action.LOAD",
                null,
                this,
                Radio258185_PlaylistManager.class);
        loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258185_playlist.json");
        loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private boolean isPlayingThisPlaylist() {
        // False without a service or a playlist; otherwise it is the isSamePlaylist comparison
        // with the service's playlist.
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23, Build.VERSION_CODES.M; below that the
        // permission is granted at install, so true is returned.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

            // Permission to write settings is only need for version 23
            // or above.
            return Settings.System.canWrite(this);
        } else {

            // If it's anything lower than 23, we don't need to ask for permission
            // to write settings.
            return true;
        }
    }

    /**
     * Returns true if the device has a phone, or if that cannot be determined.
     *
     * @return True if a ringtone can be set.
     */
    private boolean isPhoneReady() {
        boolean ready = true;
        // Returns true unless a TelephonyManager reports PHONE_TYPE_NONE; without a
        // TelephonyManager it also returns true.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int state = tm.getPhoneType();
            if (state == TelephonyManager.PHONE_TYPE_NONE)
                ready = false;
        }
        return ready;
    }

    /**
     * Show the progress of the refresh action in the toolbar. If the menu is not
     * ready yet, remember to show it once the menu has been created.
     */
    private void showRefreshAction() {
        boolean firstTime;
        // Example: called before onCreateOptionsMenu, refreshMenuItem is null, so progressWanted
        // becomes true and the menu shows the spinner when created; called after, the spinner is
        // set at once and progressWanted stays false.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            firstTime = false;
        } else {
            firstTime = true;
        }
        progressWanted = firstTime;
    }

    /**
     * Stop showing the progress of the refresh action.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWanted = false;
    }

    private void refreshPlaybackUi() {
        // Updates only when the service plays this playlist: title if the view was reset, elapsed
        // time, the 1-second updater while playing, and the play/pause buttons.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int millis = audioService.getPosition();
                    String timeString = (millis != -1) ? TimeFormatter.format(millis) : "0:00";
                    setTimeText(timeString);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.dortalin.find.Radio258185.PlaylistManager.action.SAVE",
                null,
                this,
                Radio258185_PlaylistManager.class);

        saveIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258185_playlist.json");
        // The playlist is handed to the manager before the SAVE intent starts, so the service
        // saves this instance.
        Radio258185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dortalin.find.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dortalin.find.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is playing a different playlist, so our
            // controls describe only our own playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dortalin.find.broadcast.STATE_CHANGED".equals(action)) {

                String name = intent.getStringExtra("com.dortalin.find.extra.STATE");
                intent.getIntExtra("com.dortalin.find.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name, so it must match a PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(name);
                switch (state) {
                    // Preparing resets the bar and time, shows pause and stops the time blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows pause at once, clears the seek bar and time, and stops
                        // any blink left over from a pause.
                        updatePlayControls(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Pausing makes the time blink and leaves it as it is.
                    case Paused:
                        // Paused shows play and starts the blinking time; the position shown is
                        // left as it was.
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets seek bar and time and shows play. It blanks the title
                        // unless the title already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows, so each row's playing mark follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dortalin.find.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position extra defaults to 0 when absent; the text is updated whether or
                    // not a seek bar is shown.
                    int position = intent.getIntExtra("com.dortalin.find.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dortalin.find.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dortalin.find.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped, a real
                // text is blanked instead unless the title already reads no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("com.dortalin.find.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dortalin.find.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a null message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.dortalin.find.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // If our audio service is currently playing, make sure we continue with the
                // audio service's current playlist (and now-playing'th item).
                boolean setAudioService =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                // Each loaded playlist gets repeat OFF and the stored shuffle mode. It then takes
                // the service's play state, is shown, and is saved back to the file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist newPlaylist = Radio258185_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy the play status of the service's playlist to the new playlist.
                    copyServicePlaylistState(playlist);

                    refreshPlaylistView();

                    savePlaylistFile();

                    // setAudioService was computed before the playlist field was replaced, so it
                    // compares the service against the old playlist.
                    if (setAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // A service paused on this playlist restarts the blink, matching what the
                    // service connection does.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        switch (audioService.getState()) {
                            case Paused:
                                if (blinker != null) {
                                    blinker.start();
                                }
                                break;
                        }
                    }
                }
            } else if ("com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file, or one too old, the playlist is built afresh by expanding.
                expandPlaylist();
            } else if ("com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // If our audio service is currently playing, make sure we continue with the
                // audio service's current playlist (and now-playing'th item).
                boolean setAudioService =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                // Handled like PLAYLIST_LOADED, without saving here, since the expand request
                // already asked the manager to save; the spinner is then hidden.
                Playlist newPlaylist = Radio258185_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy the play status of the service's playlist to the new playlist.
                    copyServicePlaylistState(playlist);

                    refreshPlaylistView();
                    if (setAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Pass
            } else if ("com.dortalin.find.Radio258185.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expand error changes the UI, by hiding the spinner; load and save
                    // errors leave it as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the UI thread and makes the cache service's records for each playlist row agree
     * with the files on disk and with what the audio service is doing. It returns true if any
     * record changed, and onPostExecute then redraws the rows.
     */
    final class PlaylistCacheTask
            extends AsyncTask<Void, Void, Boolean> {

        Radio258185
            radio;

        @Override
        protected Boolean doInBackground(Void... ignore) {
            boolean changed = false;

            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                // storageReady gates every file check, and downloadAllowed lets queued downloads
                // start.
                final boolean storageReady = NetworkState.isAvailable();
                final boolean downloadAllowed = NetworkState.canDownload();
                if (radio.audioService != null) {
                    boolean sameAs = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item stands in as
                    // current, and the isSameAs comparison below is expected not to match any row.
                    AudioItem currentItem = sameAs ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = radio.playlist.size();
                    for (int index = 0; (index < nItems) && !isCancelled(); ++index) {

                        // Update the playlist item with the updated cached info.
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentlyPlaying = item.isSameAs(currentItem);

                        // Does this item even exist in the main cache?
                        if (radio.audioCacheService.isTracked(uri)) {

                            CacheItem audioCache = radio.audioCacheService.getItem(uri);
                            // A cached mark with no file on disk is cleared. A finished download
                            // is marked cached if its file exists, and otherwise reset to NONE.
                            if (audioCache.cached) {

                                // The track is marked as cached; clear the flag if its file is missing.
                                if (!(storageReady && radio.cachedFileExists(audioCache.fileName))) {
                                    radio.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (audioCache.state == CacheItem.CacheState.DOWNLOADED) {

                                // The download is done; mark it cached if the file exists.
                                if (storageReady && radio.cachedFileExists(audioCache.fileName)) {
                                    radio.audioCacheService.setCached(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // newState is the record's state as read before the changes above.
                            // QUEUED starts a download when allowed and the item is downloadable
                            // and not live; PLAYING or STREAMING on a row that is not the
                            // service's current item becomes STOPPED.
                            CacheItem.CacheState newState = audioCache.state;
                            if (downloadAllowed &&
                                (newState == CacheItem.CacheState.QUEUED)) {
                                // Start a queued download now that downloading is allowed.
                                if (item.isDownloadable() && !item.trackType.isLive())
                                    radio.audioCacheService.downloadFile(item.uri);

                            } else if ((newState == CacheItem.CacheState.PLAYING) ||
                                       (newState == CacheItem.CacheState.STREAMING)) {
                                if (!sameAs || !isCurrentlyPlaying) {
                                    newState = CacheItem.CacheState.STOPPED;
                                    radio.audioCacheService.setStatus(uri, newState);
                                    changed = true;
                                }
                            }
                        }

                        // Update state for the current item.
                        if (!sameAs || !isCurrentlyPlaying) {
                            continue;
                        }

                        CacheItem.CacheState newState;
                        // For the row the service is on, the record becomes STREAMING or PLAYING
                        // while playing and PAUSED while paused; any other service state leaves it
                        // unchanged.
                        if (radio.audioService.isPlaying()) {
                            newState = radio.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            radio.audioCacheService.setStatus(uri, newState);
                            changed = true;
                        } else if (radio.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                            radio.audioCacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {

                    // Without the audio service only check the cached files.
                    int nItems = radio.playlist.size();
                    // Without the audio service only the file checks run; no play states are
                    // touched, and queued downloads are not started.
                    for (int index = 0; (index < nItems) && !isCancelled(); ++index) {

                        // Update the playlist item with the updated cached info.
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        // Does this item even exist in the main cache?
                        if (radio.audioCacheService.isTracked(uri)) {

                            CacheItem audioCache = radio.audioCacheService.getItem(uri);
                            if (audioCache.cached) {

                                // The track is marked as cached; clear the flag if its file is missing.
                                if (storageReady && radio.cachedFileExists(audioCache.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setCached(uri, false);
                            } else {
                                if (audioCache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                // The download is done; mark it cached if the file exists.
                                if (storageReady && radio.cachedFileExists(audioCache.fileName)) {
                                    radio.audioCacheService.setCached(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }

            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only when the pass finished uncancelled and changed something.
            if (!isCancelled() && result) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
