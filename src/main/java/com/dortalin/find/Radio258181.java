/*
 * An Android screen that lists a radio playlist in a RecyclerView, drives playback through a bound
 * AudioService and handles track caching through a bound AudioCacheService. When the playlist is
 * not expandable it is built at once from four track resource arrays. Otherwise
 * Radio258181_PlaylistManager loads or expands it, and its results come back as local broadcasts
 * that PlaylistManagerReceiver applies to the adapter and the service. AudioServiceReceiver turns
 * player broadcasts into button, title and time updates. onStart binds both services and registers
 * the receivers, and onStop saves, unbinds and unregisters them. Context-menu sound actions chain
 * a write-settings step and a storage-permission step through pendingRequestCode and
 * pendingItemIndex.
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
 * refreshAdapter passes this activity to the adapter three times, as its track-click and
 * context-menu listener, and onCreate sets it as the click listener of the play, pause and stop
 * buttons. onClick also has branches for the prev, next, shuffle and repeat ids.
 */
public class Radio258181 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.AdapterContextMenuListener {

    private static boolean debugEnabled = true;

    /**
     * One checker is shared by every instance; isParentReachable asks it whether the current theme
     * matches "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    // The Playlist this activity is managing.
    private Playlist playlist;

    /**
     * Its onReceive ignores every intent it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. onStart registers it for the loaded, not-loaded,
     * saved, expanded and error broadcasts; the saved action matches no branch below and is
     * ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded from file: the new playlist replaces the field, is pushed to the service, is
            // shown, and is saved back so that the current modes persist.
            if ("com.dortalin.find.Radio258181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // This comparison runs before the field is replaced, so it asks whether the
                    // service was on this activity's playlist. With no service bound it stays
                    // false, which also keeps the audioService call below from running on null.
                    samePlaylist = (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist));
                }
                // Repeat starts at OFF on every load, while shuffle follows the stored preference,
                // so only shuffle survives a reload.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                // The manager hands its results over through a static slot; null means there is
                // nothing to apply, and the screen is left alone.
                Playlist loaded = Radio258181_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // applyPlaylistToService keeps the service's current track selected in the new
                    // copy. refreshAdapter then shows it and may start a pending auto-play, which
                    // needs the service to be bound.
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    savePlaylistToFile();
                    if (samePlaylist) {
                        // update service with new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // If the service is paused on this playlist, the blink timer restarts so the
                    // elapsed time flashes, as it does after a Paused state broadcast.
                    refreshPlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dortalin.find.Radio258181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist file not found or too old - load it with new tracks
                expandPlaylist();
            } else if ("com.dortalin.find.Radio258181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: the same steps as for loaded, except that nothing is saved here,
                // because expandPlaylist asks the manager to save after expanding. The spinner
                // stops even when no playlist came back.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    samePlaylist = (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist expanded = Radio258181_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    if (samePlaylist) {
                        // update service with new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.dortalin.find.Radio258181.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text must be the name of a PlaylistStatus constant for valueOf to
                // accept it. Only ERROR_EXPANDING changes the screen, by ending the refresh
                // spinner that expandPlaylist started.
                String statusText = intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns player broadcasts into screen updates. onStart also registers TRACK_CHANGED for this
     * receiver, but that action matches no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is false while no service is bound or while the service holds
            // another playlist, so broadcasts about another playlist's playback are dropped.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.dortalin.find.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dortalin.find.extra.STATE");
                intent.getIntExtra("com.dortalin.find.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant, or valueOf throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Playing: pause is shown and blinking stops. The time view is made visible
                    // because the blink may have left it hidden.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: play is shown and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing: a new track is starting, so its title is taken from the service
                    // and the progress and time are reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may not have been looked up yet, or onStop may have cleared
                        // it, so it is found again here.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no-track text, so that
                        // message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so each row's playing mark follows the
                // service; recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dortalin.find.broadcast.POSITION_CHANGED".equals(action)) {

                // The position defaults to 0 when the extra is missing. The same value feeds the
                // seek bar and the formatted time.
                int position = intent.getIntExtra("com.dortalin.find.extra.SEEK_POSITION", 0);
                if (progressBar != null) {
                    progressBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows the no-track string. When the service is stopped and
                // the title is not already the no-track text, the new text becomes an empty
                // string. For example, a stopped service with title "Song A" and new text "Song B"
                // leaves an empty title.
                AudioService.PlayerState playerState = null;
                if (audioService != null)
                    playerState = audioService.getState();
                String text = intent.getStringExtra("com.dortalin.find.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else {
                    if ((audioService != null) && (playerState == AudioService.PlayerState.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.dortalin.find.broadcast.ERROR".equals(action)) {
                // A player error message replaces the track title; a broadcast without error text
                // leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.dortalin.find.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts. onReceive compares the action but does
     * nothing for either result.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dortalin.find.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dortalin.find.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Syncs the cache status of the playlist's tracks with the cache and audio services.
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are synced. It must be set before execute, as
         * cacheConnection does, and it is read on the worker thread.
         */
        Radio258181 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Runs off the main thread and returns whether any cache mark changed; onPostExecute
            // turns a true result into one redraw of the list.
            Playlist ownerPlaylist = owner.playlist;
            boolean needsUiUpdate = false;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if ((ownerPlaylist != null) && (owner.cacheService != null)) {
                // When this is false every cached file counts as missing, so cached marks are
                // cleared instead of checked against the disk.
                boolean storageReady = NetworkState.isAvailable();
                // Gates only the restart of QUEUED downloads.
                boolean downloadAllowed = NetworkState.canDownload();
                if (owner.audioService != null) {
                    // When the service is on another playlist, syncTrack is the empty item, so no
                    // row is treated as the one playing.
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem syncTrack = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop stops early once onStop cancels the task. cancel(true) only
                    // interrupts the thread, so this isCancelled check is what ends the work.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String downloadUri = item.uri;
                            boolean isFileBeingPlayed = item.isSameAs(syncTrack);
                            // Only URIs that the cache service tracks carry a cache entry to
                            // reconcile.
                            if (owner.cacheService.isTracked(downloadUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(downloadUri);
                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, loses its cached flag.
                                if (cacheItem.cached) {
                                    if (!(storageReady && owner.cachedFileExists(cacheItem.fileName))) {
                                        // File no longer exists in cache, so take it off the list
                                        owner.cacheService.setCached(downloadUri, false);
                                        needsUiUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setCached(downloadUri, true);
                                    } else {
                                        // File no longer exists in cache
                                        owner.cacheService.setStatus(downloadUri, CacheItem.CacheState.NONE);
                                    }
                                    needsUiUpdate = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued download restarts when downloads are allowed and the
                                // item is downloadable and not live. Otherwise, an entry still
                                // marked PLAYING or STREAMING becomes STOPPED when its track is
                                // not the one the service is playing from this playlist.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        // Start download again
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isFileBeingPlayed)) {
                                    // File that was previously playing is no longer playing
                                    owner.cacheService.setStatus(downloadUri, CacheItem.CacheState.STOPPED);
                                    needsUiUpdate = true;
                                }
                            }
                            // Mark the file the audio service is playing.
                            if (samePlaylist && isFileBeingPlayed) {
                                CacheItem.CacheState status;
                                // The playing row gets STREAMING or PLAYING, depending on the
                                // service. A paused service gives PAUSED, and any other state
                                // skips the row through continue without marking a change.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                // This mark is set for tracked and untracked URIs alike.
                                owner.cacheService.setStatus(downloadUri, status);
                                needsUiUpdate = true;
                            }
                        }
                    }
                } else {
                    // Audio service is unavailable.
                    int count = owner.playlist.size();
                    // Without the audio service only the file checks run, and no row can be marked
                    // as playing.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String downloadUri = item.uri;
                            if (owner.cacheService.isTracked(downloadUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(downloadUri);
                                // A cached entry whose file still exists needs no change and is
                                // skipped.
                                if (cacheItem.cached) {
                                    if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // File no longer exists in cache, so take it off the list
                                    owner.cacheService.setCached(downloadUri, false);
                                } else {
                                    // Only DOWNLOADED entries without the cached flag are
                                    // reconciled; all other entries are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setCached(downloadUri, true);
                                    } else {
                                        // File no longer exists in cache
                                        owner.cacheService.setStatus(downloadUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when an entry changed, since both unchanged cases
                                // leave the loop body through continue.
                                needsUiUpdate = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return needsUiUpdate;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread. A cancelled task, or a pass that changed nothing, leaves
            // the list as it is.
            Boolean needsUiUpdate = (Boolean)o;
            if (!isCancelled() && needsUiUpdate && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Lower-cases the type word, giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four track resource
     * arrays and then save it to the JSON file. The playlist built here has the same id, modes and
     * owner as the one onCreate builds, and it is put in the manager's static slot before the
     * service starts. The outcome comes back as PLAYLIST_EXPANDED or ERROR, and both stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dortalin.find.Radio258181.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio258181_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio258181/radio_playlist_979026_700909_258181";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist previewPlaylist = builder.build();
        Radio258181_PlaylistManager.setCurrentPlaylist(previewPlaylist);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILES_RES_ID", R.array.Radio258181_track_files);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio258181_track_titles);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio258181_track_descriptions);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio258181_track_types);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258181_playlist.json");
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing a maximum age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist. Callers pass 0 or 86400000, which is 24 x 60 x 60 x 1000, one day.
     */
    private void loadSavedPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dortalin.find.Radio258181.PlaylistManager.action.LOAD", null, this, Radio258181_PlaylistManager.class);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258181_playlist.json" );
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs );
        startService(intent);
    }

    /**
     * The handler is created with the activity on the main thread, so runnables posted from lookup
     * callbacks run there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Builds the share text for one track. A non-empty title gets its artist, album and year in
     * parentheses, joined by commas, and URL tracks also get the URI appended. An empty title
     * falls back to the URI. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". A null item yields the listening text around an empty string.
     */
    private String buildListeningText(AudioItem item) {

        // Build title
        String itemTitle = "";

        if (item != null) {

            // Title to display for the track.
            String mainTitle = item.title;

            // Intrinsic title, which we display if the main title is empty.
            String intrinsicTitle = item.uri;

            if ((mainTitle != null) && (mainTitle.length() > 0)) {

                // Title parts
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each part is added only when present, so no leading or trailing comma appears:
                // an album "B" and a year "2001" alone give "(B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    mainTitle += " (";
                    if (hasArtist) {
                        mainTitle += artist;
                        if (hasAlbum) {
                            mainTitle += ", " + album;
                            if (hasYear) {
                                mainTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            mainTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        mainTitle += album;
                        if (hasYear) {
                            mainTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        mainTitle += year;
                    }
                    mainTitle += ")";
                }

                // URL tracks also show their address, separated from the title by one space.
                if (item.isUrl()) {
                    if (mainTitle.length() > 0)
                        mainTitle += " ";
                    mainTitle += item.uri;
                }
                itemTitle = mainTitle;
            } else {
                // With no title the URI is shown as it is; a null or empty URI leaves the title
                // empty.
                if ((intrinsicTitle != null) && (intrinsicTitle.length() > 0)) {
                    itemTitle = item.uri;
                }
            }
        }

        // Build listening text
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts. Any other value throws, so
     * callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringID;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                stringID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringID = R.string.alarm_sound;
                break;
        }

        return getString(stringID);
    }

    /**
     * The final step of the sound flow, reached once the write-settings and storage permissions
     * are held. It checks, in order, for mounted external storage, a playlist, a valid index, a
     * track that is not live, and telephony for ringtones, and shows a toast for the first check
     * that fails. Only then does SetRingtoneService receive the item, the playlist folder and the
     * type; its result is broadcast to SetRingtoneReceiver.
     */
    private void setItemAsSound(int overallItemnumber, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // We can't write to storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            // We can write to storage
            if (playlist != null) {
                AudioItem item = null;
                // A stale index or -1 fails isValidIndex and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(overallItemnumber))
                    item = playlist.getItem(overallItemnumber);
                if (item != null) {
                    if (item.trackType.isLive()) {
                        // A live stream can't be used as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // A device without phone service cannot set a ringtone, but notification
                        // and alarm sounds still go ahead.
                        if (!hasTelephony && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Let the service set the sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dortalin.find.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * ringtoneType here is the menu group code 1, 2 or 3, not a RingtoneManager constant. It
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * was asked for. The pair is stored first because the dialog answer and the permission result
     * arrive later and read it from the fields.
     */
    private void requestStoragePermissionForSound(final int ringtoneType, final int overallItemNumber) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = overallItemNumber;

        boolean isGranted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!isGranted) {
            // When Android asks for a rationale, a confirm dialog explains the request first. OK
            // requests the permission, while Cancel, any other button or a dismiss drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show permission request popup
                                        ActivityCompat.requestPermissions(Radio258181.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel the pending request
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        // Cancel the pending request
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancel the pending request
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // Show permission request popup
                ActivityCompat.requestPermissions(Radio258181.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // The permission is already held: group code 1, 2 or 3 maps straight to ringtone,
            // notification or alarm. The pending pair is then cleared, since no callback will use
            // it.
            switch (ringtoneType) {
                case 1:
                    setItemAsSound(overallItemNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(overallItemNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(overallItemNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear pending request
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }

        return retVal;
    }

    /**
     * Sends the user to the system screen where this app can be allowed to write settings, keeping
     * the pending pair across that trip. onActivityResult for request code 50 checks the grant
     * and, if it was given, continues with requestStoragePermissionForSound.
     */
    private void requestWriteSettingsPermission( int ringtoneType, int overallItemNumber) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = overallItemNumber;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // alone.
                                intent.setData(Uri.parse("package:" + "com.dortalin.find"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel the pending request
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                // Cancel the pending request
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the pending request
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. The settings screen
        // returns no useful result code, so the grant is checked again with canWriteSettings, and
        // the pending pair is resumed only if both of its parts are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                    requestStoragePermissionForSound(pendingRequestCode, pendingItemIndex);
            } else {
                // Settings were not granted, so clear any pending request
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the group codes that requestStoragePermissionForSound used as request
        // codes. Each maps to its RingtoneManager type and uses the stored item index. An empty
        // result array, as when the request is interrupted, counts as a denial. The pending pair
        // is cleared afterwards in every case, including codes passed on to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Assumes telephony when no TelephonyManager is returned. Otherwise a phone type of NONE, as
     * on a Wi-Fi-only device, means there is no phone service. setItemAsSound and the context menu
     * both rely on this check.
     */
    private boolean hasTelephony() {
        boolean retVal = true;
        // check that we can make phone calls
        TelephonyManager tManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null) {
            retVal = (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return retVal;
    }

    // Request code of the pending sound request.
    private int pendingRequestCode = -1; // -1 == no request

    // Index of the item in the recycler list the pending request is for.
    private int pendingItemIndex = -1; // -1 == no item

    // Track whose info is being fetched.
    AudioItem pendingItem;

    @Override
    public final void onTrackClick(int indexNumber) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (indexNumber < 0)
            return;
        playTrack(indexNumber);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts the given track. The playlist's current index moves first, so a service that takes
     * this playlist starts from that track, and the adapter lookup confirms that the index maps to
     * an item. Without a bound service, only the index changes.
     */
    private void playTrack(int overallIndex) {
        if (playlist != null) {
            // Then update the playlist so it starts playing from the selected track
            playlist.setCurrentIndex(overallIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(overallIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // Ensure service is playing this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The play intent carries the index as well and is sent with startService, so the
                // service keeps running after this screen unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dortalin.find.extra.TRACK_INDEX", overallIndex);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlaybackControls set the
                // title from the service's now-playing text, because it only does so while this
                // field is null.
                trackTitleView = null;
                // If the connection has dropped, the same intent rebinds the service, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackControls();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the track index and its
     * group id is the action, and onContextItemSelected dispatches on that group. Track info is
     * offered whenever the row has an item. The sound and share entries follow the allowed flags,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onContextMenuCreate(ContextMenu menu, int overallTrackIndex) {

        if (playlist != null && playlist.isValidIndex(overallTrackIndex)) {
            AudioItem item = playlist.getItem(overallTrackIndex);
            if (item != null) {
                // Specify the track title as the menu header
                String trackTitle = item.title;
                menu.setHeaderTitle(trackTitle);
                menu.add(MENU_GROUP_TRACK_INFO, overallTrackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, overallTrackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, overallTrackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, overallTrackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, overallTrackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id of the track-info entry. It must not clash with the sound groups (1 to 3), the
     * share group (4) or the cache and playback groups (11 to 19) handled in
     * onContextItemSelected.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Dispatches on the group id and uses the item id as the track index. An id of -1 or an
     * unknown group goes to the base class. Every handled group returns true, even when its action
     * did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        final int id = menuItem.getItemId();
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Each sound group first needs write-settings access. Without it, the settings
                    // trip runs, and onActivityResult later continues to the storage step, which
                    // ends in setItemAsSound.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionForSound(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionForSound(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionForSound(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;

                // Shares the selected track's listening text as plain text. The station text is
                // the fallback when the listening text is empty.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String openText = buildListeningText(item);
                                if (openText.length() == 0) {
                                    openText = getString(R.string.listening_to, AppTextHelper.getText(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, openText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog. onPrepareDialog for that dialog
                // starts the info lookup, and the lookup's callbacks show the result.
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            item.trackType.isLive();
                            pendingItem = item;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }

                // Download, then play: a play intent for AudioService is wrapped in a
                // PendingIntent that the cache service fires once the file is ready. The intent
                // carries the index, player type 3, the playlist id, the manager's action prefix,
                // the title when present, and a second PendingIntent that reloads the saved
                // playlist. Each PendingIntent gets a fresh request code from IdGenerator;
                // PendingIntents whose intents differ only in extras would otherwise be the same
                // one.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.trackType.isLive()) {
                            int operationId = IdGenerator.next();
                            // Intent that starts the player once the file is available.
                            Playlist trackPlaylist = playlist;
                            String title = item.title;
                            Intent intent = new Intent("com.dortalin.find.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dortalin.find.extra.TRACK_INDEX", id);
                            intent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
                            if (trackPlaylist != null) {
                                intent.putExtra("com.dortalin.find.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            intent.putExtra("com.dortalin.find.extra.PLAYLIST_MANAGER_PREFIX", Radio258181_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty()))
                                intent.putExtra("com.dortalin.find.extra.TITLE", title);
                            Intent loadIntent = Radio258181_PlaylistManager.createLoadIntent(this, "Radio258181_playlist.json");
                            intent.putExtra("com.dortalin.find.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, operationId, intent, 0);
                            if (pending != null) {
                                // A bound cache service is called directly. Otherwise the cache
                                // service is started with a DOWNLOAD intent that carries the URI,
                                // auto-play switched on and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pending);
                                } else {
                                    // Get the service started first, then let it play the file.
                                    Intent startIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.dortalin.find.extra.FROM_URI", item.uri);
                                    startIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.dortalin.find.extra.AUTOPLAY_INTENT", pending);
                                    startService(startIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download only, with no auto-play; live and non-downloadable items are ignored.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            } else {
                                Intent startIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.dortalin.find.extra.FROM_URI", item.uri);
                                startIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; while it is unbound nothing happens.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                // Both groups play the chosen track through playTrack.
                case 14:
                case 15:
                    playTrack(id);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so another row's menu cannot pause or stop the track that
                // is playing.
                case 16:
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets the saved position of a track. For the current track of this playlist in
                // the service, the player position is reset too. Either way, the cache service's
                // stored progress for that URI becomes 0 when the service is bound, and the list
                // is redrawn.
                case 18: {
                    boolean notifyDataSetChanged = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // the current track is being reset
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(id), 0);
                            notifyDataSetChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            notifyDataSetChanged = true;
                        }
                        if (notifyDataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy, either through the bound service or by starting the
                // cache service with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(item.uri);
                            else {
                                Intent startIntent = new Intent("com.dortalin.find.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.dortalin.find.extra.FROM_URI", item.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Handles the control buttons. Play, pause and stop need the bound service. Prev and next go
     * through the service only while it holds this playlist; otherwise they move the local index
     * and redraw the list without touching the service.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {
                // The service gets this playlist before the play intent. Play starts at the
                // playlist's current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    // First update the service so it knows which playlist to play
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dortalin.find.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move to the previous index without starting to play
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move to the next index without starting to play
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles against the stored mode from getPlaylistMode rather than the playlist
                // field, so the button follows the saved preference.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist,
                // the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        // Turn on repeat mode for the current track.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Turn on repeat mode for all songs.
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Turn off repeat mode.
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Looks the view up lazily because onStop may have dropped the reference; if the view is
     * missing, the text is skipped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText keeps the last title even when there is no view. The receivers compare against
     * it, and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace its text instead of queueing
     * several toasts. Empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The private preferences file that holds PLAYLIST_MODE and REPEAT_MODE, written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.dortalin.find.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Set in playerConnection when the binding connects and cleared in onDestroy. Most controls do
     * nothing while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from bindService until onServiceConnected, so onStart does not bind twice. onStop
     * unbinds when either this flag or serviceBound is set.
     */
    private boolean bindingInProgress = false;

    /**
     * Binds the audio and cache services and registers the three local receivers. Each receiver is
     * created only when its field is null, and onStop unregisters it and sets the field back to
     * null, so onStart and onStop must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindingInProgress)) {
            bindingInProgress = true;
            Intent intent = new Intent("com.dortalin.find.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The result of bindService is kept, so a bind that failed is not unbound in onStop.
            cacheBound = bindService(new Intent("com.dortalin.find.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the receiver to handle Audio Service broadcasts.
        if (audioReceiver == null) {
            IntentFilter playerIntentFilter = new IntentFilter("com.dortalin.find.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.dortalin.find.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.dortalin.find.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.dortalin.find.broadcast.ERROR");
            playerIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playerIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.dortalin.find.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.dortalin.find.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.dortalin.find.Radio258181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.dortalin.find.Radio258181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.dortalin.find.Radio258181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.dortalin.find.Radio258181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.dortalin.find.Radio258181.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Brings the controls up to date from a service that stayed bound across a restart.
        refreshPlaybackControls();
    }

    /**
     * Undoes onStart. The playlist is saved only while the manager is not already saving or
     * expanding. Then the sync task is cancelled, both services are unbound, the receivers are
     * unregistered, and the cached views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio258181_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The unbind also covers a binding that has not connected yet.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        // stopRefreshSpinner also forgets a deferred spinner request.
        stopRefreshSpinner();
    }

    /**
     * Stops the info lookup and the blink timer and drops the service reference; onStop has
     * already unbound both services.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Brings the title, time and play/pause buttons in line with the service, but only while it
     * holds this playlist. The title is set only when no title view is cached, as on first use and
     * after playTrack or onStop clear it. A position of -1 shows "0:00". While the service is
     * playing, the progress updater is scheduled one second later through the time view.
     */
    private void refreshPlaybackControls() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000); // update every second
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Receives the audio service binding and reconciles the playlists. A service with no playlist
     * gets this one. A service already on the same playlist lends its copy, so both sides share
     * one index. A service on a different playlist is left alone. Pending auto-play is handled
     * last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands over the service through a reference whose get() can return null,
            // which the checks below allow for.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackControls();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // When the service has no playlist, or an empty one, it takes this one without
                // auto-playing.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Audio service already has a playlist.
                    // If it is the same as ours, take over the service's copy.
                    boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                    // The service's copy replaces both the field and the adapter's playlist, so
                    // the current index and player state shown are the service's own.
                    if (samePlaylist) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // An explicit index from the launch intent wins over the generic auto-play of
                // track 0. Both flags are cleared, so auto-play happens once, and only when the
                // service is stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // For example, a launch with AutoPlayTrack 4 while the service is stopped plays
                // track 4. The same launch while the service is paused on this playlist plays
                // nothing, but both flags are still cleared. refreshAdapter applies the same rule
                // when the playlist arrives after the binding.
                if (autoPlayTrackIndex >= 0) {
                    if (mayPlay) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Hands a freshly loaded or expanded playlist to the service; at both call sites the field
     * already holds newPlaylist. A service whose content differs and which is also on a different
     * playlist is left untouched. Otherwise the service's current track is found in the new copy,
     * first by item and then by URI, and is made current. The player state is copied over before
     * the service takes the new copy. Example: a service at index 3 playing X, with X at index 5
     * in the new copy, makes 5 current.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                    if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item being
                    // played; otherwise the item is searched for. A null current item gives -1,
                    // which must then pass isValidIndex before it is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // Copying the state lets rows drawn from the new copy show the same playing or
                // paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns false without a bound cache service or a file name; the name is used as a file path.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Saves, in this activity's own preferences, the first fully visible row (0 when there is
     * none), together with the playlist's player state and current index. refreshAdapter scrolls
     * back to listIndex.
     */
    private void savePlaybackState() {

        // Remember playlist's current index and list's top item index
        if (layoutManager != null) {
            // Find top item in the list
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit (blocking) write
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saving in onPause keeps the list position even if the activity is later killed.
     * retainingInstance is reset here and set again by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info dialog state, the pending lookup item, the refresh flags and the title
     * under the keys that onCreate reads back. A key renamed here must be renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so that a spinner requested before the menu existed is started once
        // onCreateOptionsMenu finds the refresh item.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves the app without finishing it.
    }

    /**
     * Returning to a stopped screen re-syncs an expandable playlist from the manager's last
     * status. EXPANDED expands again, SAVED reloads the file if it is at most a day old, and any
     * other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            // We are coming back to this screen.
            // Check if this playlist should be reloaded.
            PlaylistStatus status = Radio258181_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED ) {
                loadSavedPlaylist(86400000L);
            }
        }
    }

    // Member data
    private LocalBroadcastManager broadcastManager;

    // Dialogs and toasts

    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * One listener serves both buttons, so it must switch on which button was pressed. The cancel
     * listener covers the back key and outside taps, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Track-info fields: showTrackInfo fills them, onPrepareDialog draws them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The scroll offset of the info dialog. It is restored after layout and reset to 0 for each
     * new track.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is up; the OK button or a cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * Managed dialog ids are 2 for track info and 3 (PROGRESS_DIALOG_ID) for the lookup progress.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Creates the managed dialogs, once per id until removeDialog is called; onPrepareDialog runs
     * before every show. The progress dialog's cancel stops a running lookup and removes the
     * dialog, so the next lookup gets a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

            case PROGRESS_DIALOG_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancels fetching the track info when the progress dialog is cancelled.
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Nothing is removed when no lookup is running.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });

                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The URI of a stream whose info lookup failed; isNewBadHtml skips new lookups for it. Being
     * volatile, a write from any thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Returns false for null, so a live item without a URI goes straight to the generic info.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    TrackInfoTask trackInfoLoader; // store reference in order to cancel during onCancel() in progress dialog

    /**
     * Runs before each show. For track info it fills the inflated view. For the progress dialog it
     * starts the lookup, which ends in showTrackInfo or in a fallback runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:

                // The view is filled only while the info flag is set; a dialog shown otherwise
                // keeps its old contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set the Artist heading
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown together when its
                    // value is non-empty and hidden together otherwise. showTrackInfo sets artist,
                    // album and year to empty, so those sections stay hidden for its results.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the Album heading
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the Year heading
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the Shoutcast heading
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the Description heading
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description is the last section, so the saved scroll offset is applied
                    // only when there is a description to scroll.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling at once would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the lookup for pendingItem. A live stream has its stream info queried unless
            // its URI is the last failed one, in which case generic info is shown at once. Other
            // tracks have their asset or URL metadata read. A null pending item posts an error
            // toast.
            case PROGRESS_DIALOG_ID:

                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLive()) {
                        // Only query stream info for a URL that hasn't failed before.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio258181LookupListener(this, item));
                            trackInfoLoader = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Show the generic info, since getting the info for this stream failed before.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Get URL or asset info before we show Track Info.
                        pendingItem = item;

                        TrackInfoCallback audioInfoTrackInfoTaskCallback = new Radio258181TrackInfoCallback(this, item);

                        String resultFrom = item.uri;
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(audioInfoTrackInfoTaskCallback);
                            trackInfoLoader = assetTask;
                            try {
                                // Assets sit under the playlist folder when one is set: folder
                                // "music" and URI "a.mp3" open "music/a.mp3".
                                String fileNameInAssets = resultFrom;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    fileNameInAssets = folder + "/" + resultFrom;
                                }
                                // openFd throws an IOException for a missing asset or for one
                                // stored compressed. The catch ends the lookup and posts the
                                // no-info runnable.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileNameInAssets)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Radio258181NoInfoRunnable(this, item));
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(audioInfoTrackInfoTaskCallback);
                            trackInfoLoader = urlTask;
                            urlTask.execute(new String[]{resultFrom});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Radio258181ErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * The track-info helpers' hooks: the lookup is over, the info view starts at its top, and
     * dialog 2 needs nothing more before it is shown, as onPrepareDialog fills it.
     */
    static void clearPendingTrackInfo(Radio258181 radio) {
        radio.trackInfoLoader = null;
        radio.pendingItem = null;
    }

    static void refreshTrackInfoViews(Radio258181 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void ensureTrackInfoShown(Radio258181 radio) {
    }

    /**
     * Ends a lookup. The loader and pending item are cleared at once on the calling thread, and
     * the dialog swap runs on the main thread through uiHandler. A null StreamInfo, or the
     * StreamInfo.empty() instance, gives the track title alone with no stream details.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoLoader = null;
        pendingItem = null;

        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    String showtrackTitle;
                    String showtrackShoutcast;
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Check to make sure title text actually exists
                        boolean hasTitle = false;
                        String streamTitleText = streamInfo.getSongTitle();
                        if (streamTitleText == null)
                            streamTitleText = "";
                        if (streamTitleText.length() > 0)
                            hasTitle = true;

                        if (hasTitle) {
                            // A song title from the stream goes under the track title after a
                            // blank line: "Station", then a blank line, then "Song".
                            showtrackTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            showtrackTitle = item.title;
                        }

                        // A non-zero stream status reads as online. The current, peak and maximum
                        // listener counts and the bitrate follow on separate lines.
                        showtrackShoutcast = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        showtrackShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator;
                        showtrackShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator;
                        showtrackShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator;
                        showtrackShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        showtrackTitle = item.title;
                        showtrackShoutcast = "";
                    }

                    trackInfoTitle = showtrackTitle;
                    // Empty album, artist and year keep those sections hidden in onPrepareDialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = showtrackShoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * The stored preference wins. Without one, the mode comes from the playlist, then from the
     * service, and finally defaults to SEQUENTIAL. A stored value must be the name of a
     * ShuffleMode constant, as setShuffleMode writes it.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The manager reads the playlist to save from its static slot, so the slot is set before the
     * service starts. The file name matches the one used for loading.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dortalin.find.Radio258181.PlaylistManager.action.SAVE", null, this, Radio258181_PlaylistManager.class);
        intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258181_playlist.json");
        Radio258181_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as its
     * three listeners; later calls only swap the playlist. The saved list position is restored,
     * and then any pending auto-play runs if the service is bound. onServiceConnected covers the
     * case where the binding arrives second.
     */
    private void refreshAdapter() {

        if (recyclerView == null)
            return;

        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();

        if (currentAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio258181);
            recyclerView.setAdapter(adapter);
        } else {
            currentAdapter = recyclerView.getAdapter();
            if (currentAdapter != null)
                ((PlaylistAdapter) currentAdapter).setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int prevListViewItemPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(prevListViewItemPosition);
        }

        // Start any pending auto play.
        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The refresh action item while it is in the menu; null when the playlist has no refresh
     * action or before the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning; // start refresh spinner when action becomes ready
    /**
     * Set for expandable playlists, which are the only ones the refresh action can rebuild.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources call for the manager's load-and-expand path; when false,
     * onCreate builds the playlist directly.
     */
    private boolean playlistExpandable;

    /**
     * Keeps share as a toolbar icon when it is enabled, and keeps the refresh item only when it is
     * needed. A spinner requested before this point starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Modify the "Share" menu item.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With the menu item present, the spinner replaces its action view; otherwise the request is
     * remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the remembered request even when no item exists, so a finished or failed expand does
     * not spin on the next menu build.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * Sets the mode on this playlist and on whatever playlist the service holds, which can be the
     * same object. It then persists the mode name so getPlaylistMode returns it. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Goes through the service's setRepeatMode rather than its playlist field, then updates this
     * playlist and persists REPEAT_MODE.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items. handled is reset for items the base class should also see, and
     * unhandled items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.share: {
                String openText = "";
                // When the service has a track, the share text uses its now-playing text, skipping
                // the no-track string, plus the URI for URL tracks. Otherwise the playlist's
                // current item is used, and the station text is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track))))
                        openText = getString(R.string.listening_to, track);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (openText.length() > 0)
                                openText += " ";
                            openText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        openText = buildListeningText(currentItem);
                    }
                }

                if (openText.length() == 0) {
                    openText = getString(R.string.listening_to, AppTextHelper.getText(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, openText);
                startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // The shuffle items update the mode and still pass on to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items are consumed only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The list position is saved first, so refreshAdapter can scroll back to it after the
            // expanded playlist arrives.
            case R.id.refresh:
                // Save state before calling expandPlaylist()
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible; pause shows only while
     * playback is running on this playlist.
     */
    private void updatePlayPauseButtons(boolean playbackResumed) {

        boolean displayPlayingButtons = false;

        if (playbackResumed && isPlayingThisPlaylist()) {
            displayPlayingButtons = true;
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (displayPlayingButtons)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (displayPlayingButtons)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its play state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean retVal = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return retVal;
    }

    /**
     * Set by cacheConnection. While it is null, the cache actions start the cache service by
     * intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheSession;

    /**
     * Each tick flips the elapsed time between visible and invisible. The timer starts on pause
     * and stops on play, prepare and stop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the time from the service, and reschedules itself one second
     * later while playing, so it ends on the first tick after playback stops. It posts through the
     * seek bar when that is known, and otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000); // update every second
                    }

                } else {

                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000); // update every second
                    }
                }
            }
        }
    };

    /**
     * Created when the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private int toolbarColor;
    /**
     * The default ARGB color for the control icons and text, white with alpha 0xDF, until
     * applyToolbarColors sets it.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlTintColor = 0xDFFFFFFF;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * These flags gate the matching context-menu entries and their handlers. With these initial
     * values, the menu offers only track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share item in the toolbar menu.
     */
    private boolean showShareAction = true;

    private boolean blinkVisible = false;
    private SeekBar progressBar;
    private TextView timeCurrentView;

    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle; it is saved and restored with the instance.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate fills it from AppTextHelper; it feeds the fallback share text.
     */
    int stationId = -1;

    /**
     * The track index to auto-play from the launch intent, or -1 for none; it is cleared once
     * auto-play has been tried.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set on a fresh launch that did not come from a notification. It requests track 0 once the
     * playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private Toast toast = null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio258181_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    /**
     * Receives the cache service binding, merges this screen's cache file into the shared one, and
     * starts a sync of the rows' cache marks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Make the shared cache file current, then merge this activity's cache file into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio258181_cache.dat");
            // With the cache at hand, the rows' cache marks are brought in line with the files.
            cacheSyncTask = new CacheSyncTask();
            // owner is set before execute because doInBackground reads it on the worker thread.
            cacheSyncTask.owner = Radio258181.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The cache service reference is kept; only the bound flag and the session are
            // cleared.
            cacheBound = false;
            cacheSession = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad loads into contentAdLayout.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Tints the player controls. 0xffffffff means no color was given, so the toolbar theme's text
     * color is used when the theme attribute is set; otherwise the given color is used. The tint
     * color is derived from the theme's secondary color. The play, pause and stop icons get a
     * SRC_IN filter, which keeps their shape but replaces their color, and the title and time text
     * take the same color.
     */
    private void applyToolbarColors(int foreGroundColor) {

        if (foreGroundColor == 0xffffffff) {
            // No color given, so take it from the toolbar theme
            int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarStyle(this, theme));
            }
        } else {
            controlColor = foreGroundColor;
        }

        controlTintColor = controlColor;
        int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            controlTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarStyle(this, theme), controlColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // Opaque white again means no color, so only a real background color is painted behind the
        // controls.
        if (bgColor != 0xffffffff) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fgColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen in this order: the broadcast manager before onStart registers the
     * receivers, the controls inflated into the stub, the buttons and list wired up, saved state
     * restored, auto-play read from the intent, and finally the playlist requested or built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio258181_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 keeps the inflated layout's own id instead of giving it the stub's id.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not change its own size, so it
        // can skip laying out the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppTextHelper.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a lookup that was pending, counts as getting track
            // info, which changes the load age below.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check Intent for Activity preselections (e.g. AutoPlay a certain track)
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh creation, so a rotation does not replay the intent's auto-play.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading, no new request is made; the result reaches the
        // receiver that onStart registers.
        if (!Radio258181_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio258181_track_types, R.array.Radio258181_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed instead of one day when track info was showing or being fetched.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadSavedPlaylist(maxAge);
            } else {
                // Create the playlist from the track resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio258181/radio_playlist_979026_700909_258181";
                // Not expandable: the playlist is built from the four resource arrays with the
                // same id that expandPlaylist uses, and is shown at once.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio258181_track_files, R.array.Radio258181_track_titles, R.array.Radio258181_track_descriptions, R.array.Radio258181_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation they came from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio258181_track_types, R.array.Radio258181_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio258181_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The no-color value makes the controls take the toolbar theme's color until a swatch
        // arrives.
        applyToolbarColors(0xffffffff);
    }

    private int displayRotation = -1;
}
