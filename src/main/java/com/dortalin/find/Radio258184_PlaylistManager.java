/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, choosing the
 * work by the action of each intent and reporting results through local broadcasts. LOAD reads a
 * file through Playlist.PlaylistLoader with an optional age limit. EXPAND builds a new playlist
 * from the current one's metadata plus tracks from four string-array resources, and can then save
 * it. SAVE writes the current playlist. The latest playlist sits in a static field, and each
 * status change is kept in a volatile field and in private preferences, so static helpers can
 * query it from any ContextWrapper. Cancel intents are handled in onStartCommand, which flags the
 * running loader and expander from the main thread.
 */
package com.dortalin.find;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio258184_PlaylistManager extends IntentService {
    
    /**
     * Shared by the action and broadcast names; getPrefix exposes it.
     */
    private static final String PREFIX = 
        "com.dortalin.find.Radio258184.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
        "com.dortalin.find.PlaylistManager.";
    /**
     * Private preferences file where setStatus stores the status under KEY_STATUS and getStatus
     * reads it back.
     */
    private static final String USER_DATA_PREFS =
        "com.dortalin.find.Radio258184.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Actions handled by onHandleIntent; CANCEL is acted on only in onStartCommand.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * Resource ids of the string arrays read by EXPAND; an absent extra yields 0.
     */
    public static final String EXTRA_FILES_RES_ID = 
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Age limit for LOAD: 0 or less turns the staleness check off, and an absent extra gets the
     * default set in onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = 
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process
     * get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
        PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
        PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = 
        PREFIX + "broadcast.ERROR";
    
    /**
     * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND requests on this instance
     * that reach their cancel checks end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status set; setStatus mirrors it in preferences, and error broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so it outlives a single service instance; set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Created in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Radio258184_PlaylistManager() {
        super("Radio258184_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns the staleness check off,
     * unlike a LOAD intent without the extra.
     */
    static Intent createLoadIntent(final Context context, 
            final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
            context, Radio258184_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null after a failure, a cancel, a stale file or a missing
     * file, leaving the reason in status. The loader stays in the field so a cancel can reach it
     * while it loads.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // Taken before loading so the age is measured from the start of the load.
            final long loadStartTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing status, which stays LOADING until
            // onHandleIntent's cancel check sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                // Failed or cancelled
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: a file stamped 1000 and loaded from 5000 is 4000 ms old, so with a maxAgeMs
            // of 3000 it is STALE; a negative age, from a stamp later than the load start, is
            // STALE too.
            final long playlistAge = loadStartTime - loader.timestamp;
            // A maximum age of 0 or less disables the staleness check
            if (maxAgeMs > 0 && (playlistAge < 0 || playlistAge > maxAgeMs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Lets callers without a reference to the service read the persisted status, with UNKNOWN when
     * nothing was stored; Enum.valueOf throws IllegalArgumentException if the stored string names
     * no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(
            USER_DATA_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getPrefix() {
        return PREFIX;
    }
    
    /**
     * Installs the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist through a PlaylistLoader wrapping it. A null playlist or a null or empty
     * filename fails at once with ERROR_SAVING and an error broadcast. Success sends SAVED with
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so stopping the service
        // does not cut a save short.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and commits synchronously, so a getStatus call right after already sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
            USER_DATA_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so callers set the status first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);            
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as both loading and saving, since an expand can end in savePlaylist.
     */
    static boolean isLoading(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path needs this, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels work still running when the service is destroyed. A loader is not cancelled while
     * the status is SAVING.
     */
    @Override
    public void onDestroy() {
        // Cancel loading and/or expanding.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            // Setting the mode to CANCELLED is how a running loader is told to stop;
            // onStartCommand does the same.
            loader.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. Each branch
     * sets a starting status, does its work and ends with a success or error broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, but createLoadIntent always sends 0.
                final long maxAgeMs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // A missing or empty filename fails before any loader is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // Checked after loading, so a cancel that came mid-load wins even over a playlist
                // that did load, which is then neither stored nor announced. An expander cancelled
                // earlier on this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers calling getCurrentPlaylist get this
                        // playlist.
                        currentPlaylist = playlist;
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bintent);
                    }
                } else {
                    final Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING.
                    bintent.putExtra(EXTRA_STATUS, status.name());
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bintent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The builder gets the current playlist's id and metadata, then the tracks named
                // in four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // An absent extra yields id 0, which names no resource.
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not the empty string; a null
                    // filename passes this test and then makes savePlaylist fail with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = 
                        !"".equals(filename)
                            && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before the builder was made stops the expand here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(
                                playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] fileNames = 
                                    res.getStringArray(filesResId);
                                final String[] titles = 
                                    res.getStringArray(titlesResId);
                                final String[] descriptions = 
                                    res.getStringArray(descriptionsResId);
                                final String[] trackTypes = 
                                    res.getStringArray(trackTypesResId);
                                // Metadata is copied onto the builder before the tracks are added
                                // and the result is built.
                                expander.name = playlist.name;
                                expander.author = playlist.author;
                                expander.description =
                                    playlist.description;
                                expander.category = playlist.category;
                                expanded = expander
                                    .addTracks(fileNames, titles,
                                        descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // A cancel during building ends as CANCELLED_EXPANDING even if build returned
                    // a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist the expand started from; currentPlaylist
                        // becomes the expanded one just after.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            final Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            bintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(bintent);
                        }
                        // The save runs on the same thread after the EXPANDED broadcast, so
                        // receivers get EXPANDED before SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes currentPlaylist; the intent supplies only the filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * the loader and expander while onHandleIntent is still busy. The cancel intent is still
     * passed on to the queue, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Stop loading and/or expanding.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
