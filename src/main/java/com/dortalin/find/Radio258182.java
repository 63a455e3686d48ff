/*
 * An Android screen that lists radio or audio tracks, sends playback commands to a bound
 * AudioService, and keeps each row's cache mark in line with a bound AudioCacheService. The
 * playlist is either built here from resource arrays or loaded and expanded by
 * Radio258182_PlaylistManager, which answers with local broadcasts; PlaylistManagerReceiver then
 * swaps in the new list and hands it to the audio service. AudioServiceReceiver and a one-second
 * polling runnable keep the title, elapsed time, play/pause buttons and the paused blink up to
 * date. Row context menus open a track-info lookup dialog, share text, cache actions, or a chain
 * of write-settings and storage permission steps before SetRingtoneService is started. onStart
 * binds both services and registers the receivers; onStop saves the playlist, cancels the cache
 * sync task, unbinds and unregisters.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own click listener for the play, pause, stop, prev, next, shuffle and repeat
 * controls, and PlaylistAdapter calls back into it for row taps and row context menus.
 */
public class Radio258182 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.AdapterContextMenuListener {

	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
	 * the dialog for each id.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Write external storage permission request
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_AUDIO = 1;
	/**
	 * The storage request codes also serve as sound selectors: requestStorageForSound passes its
	 * soundType (the context menu group 1, 2 or 3) as the request code, and
	 * onRequestPermissionsResult maps it back, so group 3 becomes request code 3 and then
	 * SOUND_TYPE_ALARM, which is 4.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, read back in onActivityResult; it stays
	 * outside the 1 to 3 range used by the storage requests.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Sound types handed to SetRingtoneService
	private static final int SOUND_TYPE_RINGTONE = 1;
	/**
	 * Sent as the RINGTONE_TYPE extra to SetRingtoneService; getSoundTypeName throws for any value
	 * other than these three.
	 */
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * Written into audioService.playerType and into every PLAYER_TYPE extra this screen sends when
	 * it hands off playback.
	 */
	private static final int AUDIO_MODE_DEFAULT = 3;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; passed as the maximum age when a saved playlist is
	 * loaded.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

	/**
	 * Keys for the state written in onSaveInstanceState and read back in onCreate; a key missing
	 * from the bundle yields null, false or 0.
	 */
	private static final String KEY_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * Holds refreshAnimating, so a refresh spinner requested before the menu existed is started
	 * once the menu is built again.
	 */
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * An intent extra, not a bundle key; onCreate reads it only when there is no saved state, so a
	 * rotation does not start the track again.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the current theme matches
	 * "material".
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Current state

	private boolean playlistExpandable;
	/**
	 * Read by the cache sync task, both receivers and the service connection; it may be replaced
	 * by the service's own list when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * True only on a fresh launch not opened from a notification; it is cleared after the first
	 * start attempt, made either in the audio service connection or in refreshTrackList.
	 */
	private boolean playFirstOnResume;

	// UI state
	private boolean refreshAnimating;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Null until the menu is built or when the refresh item was removed; startRefreshAnimation
	 * falls back to remembering the request in refreshAnimating.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Views
	private TextView trackTitleView;
	/**
	 * The buttons are looked up lazily wherever they are used, so a failed lookup in onCreate is
	 * retried later.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * The last text given to setTrackTitle; it is saved with the instance state and compared with
	 * the no_track string to decide whether a stopped player may blank the title.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppTextHelper, and the share paths pass it
	 * back to AppTextHelper.getText for their fallback text.
	 */
	int defaultColor = -1;
	/**
	 * themeColor and tintColor are overwritten by applyThemeColors; only themeColor is painted
	 * onto views.
	 */
	private int themeColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * Set when the binder connects and cleared in onDestroy; each use checks it for null first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;

	/**
	 * Marks that bindService was already called, so onStart and playTrack do not bind twice before
	 * the connection arrives; onStop unbinds when this or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;
	private CacheLoader pendingAction;

	/**
	 * Runs on each connection to AudioService: it refreshes the now-playing UI, shares one
	 * playlist object with the service where possible, and makes at most one automatic start.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder) {
			// The service comes from the binder's reference and can be null, which the checks
			// below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Called at once so a track the service is already playing shows its title, time and
			// buttons without waiting for a broadcast.
			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				// A connection to a service paused on this playlist makes the time text blink,
				// just as a Paused broadcast would.
				startBlinking();
			}

			// If the playlists match, take over the one from the service
			if (playlist != null && audioService != null) {
				// Three cases: the service holds the same playlist, so this screen adopts that
				// object and its current index; the service holds none or an empty one, so it gets
				// ours; or it holds a different non-empty list, which is left alone.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = AUDIO_MODE_DEFAULT;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_MODE_DEFAULT;
					audioService.setAutoPlay(false);
				}
				// An explicit auto-play index wins over playFirstOnResume, and both are cleared so
				// the start happens only once, and only when the service is stopped, or paused on
				// another playlist.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// The index from the AUTO_PLAY_TRACK extra wins, and the early return keeps
				// playFirstOnResume from starting track 0 as well.
				if (autoPlayTrackIndex >= 0) {
					if (mayPlay) playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstOnResume = false;
					return;
				}
				if (playFirstOnResume) {
					if (mayPlay) playTrack(0);
					playFirstOnResume = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Runs on each connection to AudioCacheService; it prepares the cache files and then starts a
	 * sync of the rows' cache marks.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Set up for caching
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio258182_cache.dat");
			// With the cache at hand, the rows' cache marks are brought in line with the files.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Radio258182.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Also drops pendingAction, since it belongs to the lost connection.
			cacheBound = false;
			pendingAction = null;
		}
	};

	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;

	// Track info dialog
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being looked up; it is saved with the instance state, and a non-null
	 * value makes onCreate treat the dialog as in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task; onDestroy and a cancelled progress dialog cancel it.
	 */
	TrackInfoTask trackInfoTaskRef;
	// Last stream URL whose stream info could not be read
	volatile String lastBadHtml;

	// Blinker
	private boolean blinkVisible = false;
	/**
	 * Each tick sets the time text to the current blinkVisible value and then flips the flag, so
	 * the text alternates between visible and invisible; the tick rate is up to BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Track info dialog
	private View trackInfoView;

	// Ringtone service registration
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * These flags decide which context menu groups onContextMenuCreate adds: 1 ringtone, 2
	 * notification, 3 alarm, 4 share.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	// Cache service registration
	private CacheSyncTask cacheTask;

	// Playlist manager registration
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Created with the activity on the main thread, so work the lookup callbacks post through it
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	private int autoPlayTrackIndex = -1;

	/**
	 * The sound request waiting on a permission step, with -1 meaning none; every finishing or
	 * cancelling path sets both back to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Reads the service position and shows it; the position -1 shows as "0:00". It reschedules
	 * itself one second later only while the service is playing, so it stops by itself after a
	 * pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);
			} else {
				// Without a seek bar only the text is updated; setTimeText looks up
				// currentTimeView just before it is used for the repost.
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					currentTimeView.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * -1 means no explicit color, so one is derived from the toolbar theme attribute; when that
	 * attribute is 0, themeColor keeps its previous value. onCreate passes -1 and
	 * onToolbarSwatchReady passes the swatch's text color.
	 */
	private void applyThemeColors(int color) {
		// Without an explicit color, derive one from the toolbar theme.
		if (color == -1) {
			int themeIndex = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (themeIndex != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarStyle(this,
						themeIndex));
			}
		} else {
			themeColor = color;
		}

		// tintColor starts as themeColor and is replaced by the theme's secondary color when a
		// toolbar theme is set.
		tintColor = themeColor;
		int themeIndex = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (themeIndex != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarStyle(this,
					themeIndex), themeColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Brings the cache states of the playlist items up to date. */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio258182 owner;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;

			// Nothing is checked without both a playlist and a bound cache service; the result is
			// then false and no redraw happens.
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Both network answers are read once, before the loop, so every row is judged
				// against the same state.
				boolean storageAvailable = NetworkState.isAvailable();
				boolean downloadAllowed = NetworkState.canDownload();

				// With the audio service bound, the loop also writes playback marks; without it,
				// only the saved-file checks of the second loop run.
				if (owner.audioService != null) {
					boolean playingThisPlaylist = owner.playlist
							.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another list, its current item is ignored and
					// AudioItem.empty() is compared instead.
					AudioItem currentItem = playingThisPlaylist ? owner.audioService
							.getCurrentItem()
							: AudioItem.empty();

					int n = owner.playlist.size();
					// isCancelled is checked before each row, so the cancel in onStop ends a long
					// pass early.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) continue;
						String fromUri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);

						if (owner.audioCacheService.isTracked(fromUri)) {
							CacheItem cacheItem = owner.audioCacheService
									.getItem(fromUri);

							// Check that a saved file is still there
							if (cacheItem.cached) {
								// A saved flag is cleared when storage is unavailable or the
								// file is no longer on disk.
								if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
									owner.audioCacheService.setCached(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download becomes saved only if storage is available
								// and the file exists. Otherwise its state drops back to
								// NONE.
								if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
									owner.audioCacheService.setCached(fromUri, true);
								} else {
									owner.audioCacheService.setStatus(fromUri,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items are enqueued again only while downloads are
							// allowed, and never for live streams or items that cannot be cached.
							if (downloadAllowed
									&& state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable()
										&& !audioItem.trackType.isLive()) {
									owner.audioCacheService
											.downloadFile(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isCurrentItem)) {
								owner.audioCacheService.setStatus(
										fromUri,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current row's mark follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused; in any other state continue skips the row
						// without setting changed.
						if (playingThisPlaylist && isCurrentItem) {
							CacheItem.CacheState state;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (owner.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}

							owner.audioCacheService.setStatus(fromUri, state);
							changed = true;
						}
					}
				} else {
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) continue;

						String fromUri = audioItem.uri;
						if (owner.audioCacheService.isTracked(fromUri)) {
							CacheItem cacheItem = owner.audioCacheService
									.getItem(fromUri);

							// Check that a saved file is still there
							if (cacheItem.cached) {
								// A saved file that is still present needs no change, so continue
								// keeps changed false for that row.
								if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								owner.audioCacheService.setCached(fromUri, false);
							} else {
								// Rows that are neither saved nor DOWNLOADED are left as they are.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
									owner.audioCacheService.setCached(fromUri, true);
								} else {
									owner.audioCacheService.setStatus(fromUri,
											CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A redraw happens only when some row was changed and the task was not cancelled, and
			// only if the list still has an adapter.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// Playlist manager events
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist is replaced; it is true when the service plays
				// this list or has no list at all, and only then is the new list pushed to the
				// service.
				boolean playingThisPlaylist = (audioService != null && (audioService
						.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist)));

				// A new list always starts with repeat OFF and takes its shuffle mode from
				// getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio258182_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs after playlist is replaced, so inside it playlist and newPl are the
					// same object; the service's old list is compared against the new one.
					matchCurrentPlaylistToNew(playlist);

					refreshTrackList();
					// Only a load is saved here; the expansion is sent with SAVE_AFTER_EXPANDING,
					// so the EXPANDED case does not save again.
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_MODE_DEFAULT;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no stored list, the list is built again from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingThisPlaylist = (audioService != null && (audioService
						.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Load expanded playlist if successful
				Playlist ep = Radio258182_PlaylistManager
						.getCurrentPlaylist();
				if (ep != null) {
					playlist = ep;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					matchCurrentPlaylistToNew(playlist);

					refreshTrackList();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_MODE_DEFAULT;
					}
				}
				// The spinner stops even when no expanded playlist was returned.
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action gets through this test; its STATUS extra names a
			// PlaylistStatus, and Enum.valueOf throws for a name that is not a constant.
			if (!"com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.dortalin.find.Radio258182.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String statusString = intent
						.getStringExtra("com.dortalin.find.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Carries the service's current track into a new version of its playlist. The old index is
	 * kept if it still points at the service's current item; otherwise the item is looked up in
	 * the new list, first as an item and then by uri. If old index 3 now holds another track and
	 * the current item is found at 5, the new list's index becomes 5. The player state is copied
	 * and the new list goes to the service.
	 */
	private void matchCurrentPlaylistToNew(Playlist newPl) {
		if (audioService != null && newPl != null) {
			Playlist oldPl = audioService.getPlaylist();
			if (oldPl != null) {
				if (!oldPl.contentEquals(playlist)) {
					// Only continue if the new list is a version of the old one
					if (!oldPl.isSamePlaylist(newPl)) {
						return;
					}
					int newTrack = oldPl.getCurrentIndex();
					if (newTrack == -1
							|| !AudioItem.areSame(oldPl.getItem(newTrack), audioService.getCurrentItem())) {
						// Get new track number from current track
						AudioItem newCurrent = audioService.getCurrentItem();
						if (newCurrent != null) {
							newTrack = newPl.indexOf(newCurrent);
							if (newTrack == -1) {
								newTrack = newPl.indexOfUri(newCurrent.uri);
							}
						} else {
							newTrack = -1;
						}
					}

					// A track that cannot be found gives -1, and the new list's current index is
					// then left as it was.
					if (newPl.isValidIndex(newTrack)) {
						newPl.setCurrentIndex(newTrack);
					}
				}

				newPl.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPl);
			audioService.playerType = AUDIO_MODE_DEFAULT;
		}
	}

	@Override
	public final void onTrackClick(int which) {
		if (which < 0) {
			return;
		}
		playTrack(which);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onContextMenuCreate(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			int trackInfoGroupId = 6;

			menu.add(trackInfoGroupId, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the fields that are present and adds the uri for
	 * URL items; a title of "Song" with album "A" and year "1999" gives "Song (A, 1999)". Without
	 * a title the uri alone is used, and the result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String audioTitle = audioItem.title;
			if (audioTitle != null && audioTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean multiple = false;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				trackTitle = audioTitle;
				if (haveAlbum || haveArtist || haveYear) {
					// We will put multiple fields in parentheses
					trackTitle = audioTitle + " (";
					multiple = false;
					if (haveAlbum) {
						trackTitle += album;
						multiple = true;
					}
					if (haveArtist) {
						trackTitle += (multiple ? ", " : "");
						trackTitle += artist;
						multiple = true;
					}
					if (haveYear) {
						trackTitle += (multiple ? ", " : "");
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (audioItem.isUrl()) {
					trackTitle += (trackTitle.length() > 0 ? " " : "");
					trackTitle += audioItem.uri;
				}
			} else {
				String showTitle = audioItem.uri;
				if (showTitle != null && showTitle.length() > 0) {
					trackTitle = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Event name used for analytics, derived from the activity type.
	 */
	private static String getEventName() {
		// Always returns "radio_event".
		String eventPrefix = ("Radio").toLowerCase();
		String eventName = eventPrefix + "_event";
		return eventName;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio258182_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Sets the playlist's current index, takes the item at that index from the adapter, and asks
	 * the service to play it. Nothing is sent when no adapter item exists or the service is not
	 * bound yet.
	 */
	private void playTrack(final int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem newItem = adapter != null ? adapter.getItem(listIndex)
				: null;

		if (newItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_MODE_DEFAULT;
			audioService.setAutoPlay(false);
			// The play action and service class come from the bound service itself, with the index
			// in the TRACK_INDEX extra.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
					Radio258182.this, audioService.getClass());
			serviceIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", listIndex);
			startService(serviceIntent);
			// updateNowPlaying writes the title only while trackTitleView is null, so clearing it
			// here makes the next update show the new track.
			trackTitleView = null; // Will get reacquired when needed
			// When the service is not yet bound, the same intent is used to bind and the method
			// returns; the connection callback then calls updateNowPlaying.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection,
						BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * The track-info helpers' hooks: the lookup is over, the info view starts at its top, and
	 * dialog 2 needs nothing more before it is shown, as onPrepareDialog fills it.
	 */
	static void clearPendingTrackInfo(Radio258182 radio) {
		// Ends the lookup: no task is running and no item is pending.
		radio.trackInfoTaskRef = null;
		radio.pendingTrackItem = null;
	}

	static void refreshTrackInfoViews(Radio258182 radio) {
		radio.trackInfoScrollY = 0;
	}

	static void ensureTrackInfoShown(Radio258182 radio) {
	}

	/** Shows the stream info in the track info dialog. */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTaskRef = null;
		pendingTrackItem = null;

		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// StreamInfo.empty() is compared by identity; it and null both mean no stream
					// data, and only the item's title is shown then.
					if (info != null && info != StreamInfo.empty()) {
						String br = System.getProperty("line.separator");
						// A song title from the stream is put under the item title after two line
						// separators.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title
								+ br + br + info.getSongTitle() : item.title;
						// A nonzero streamStatus selects the online text; the listener counts and
						// bitrate each go on their own line.
						shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ br
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ br
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ br
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ br
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasTrackInfoChanged(item.uri);
				}
			});
	}

	/**
	 * Both buttons share one listener that tells them apart by which; the cancel listener covers
	 * back or a touch outside.
	 */
	private void showPermissionDialog(String message,
			final DialogInterface.OnClickListener onButtonListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onButtonListener)
				.setNegativeButton(android.R.string.cancel, onButtonListener).setOnCancelListener(onCancelListener).create()
				.show();
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; on older versions the permission is granted
		// at install, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = true;
		if (tm != null) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private String getSoundTypeName(int soundType) {
		int strId;
		switch (soundType) {
		case SOUND_TYPE_RINGTONE:
			strId = R.string.ringtone;
			break;
		case SOUND_TYPE_NOTIFICATION:
			strId = R.string.notification_sound;
			break;
		case SOUND_TYPE_ALARM:
			strId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(strId);
	}

	/**
	 * Stores the pending request and then asks the user; OK opens the system write-settings screen
	 * for this package, whose result comes back in onActivityResult, and any other answer drops
	 * the pending request.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		pendingSoundType = requestType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dortalin.find"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Sets the given track as ringtone, notification or alarm sound.
	 */
	private void setTrackAsSound(int listIndex, int soundType) {
		AudioItem ringtoneItem;

		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				ringtoneItem = null;
				if (playlist.isValidIndex(listIndex)) {
					ringtoneItem = playlist.getItem(listIndex);
				}
				if (ringtoneItem != null) {
					if (ringtoneItem.trackType.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& soundType == SOUND_TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this,
								SetRingtoneService.class);
						ringtoneIntent
								.putExtra(
										"com.dortalin.find.SetRingtoneService.AUDIO_ITEM",
										ringtoneItem);
						ringtoneIntent.putExtra(
								"com.dortalin.find.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra(
								"com.dortalin.find.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Updates the player controls from the audio service broadcasts. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// We're not playing this one
				return;
			}

			if ("com.dortalin.find.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.dortalin.find.extra.STATE");
				intent.getIntExtra("com.dortalin.find.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlayerState constant, since
				// Enum.valueOf throws for any other name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
				switch (playerState) {
				// Preparing shows the service's now-playing text and the pause button and sets the
				// time back to "0:00".
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					showCurrentTime();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					showCurrentTime();
					// Clear the track title unless it already says "no track"
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlaying();
					updatePlayButtons(true);
					showCurrentTime();
					break;
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// After any state change the list is redrawn so the rows' playback marks follow
				// the player.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dortalin.find.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra is taken as position 0.
					int position = intent.getIntExtra(
							"com.dortalin.find.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.dortalin.find.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.dortalin.find.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the player is stopped, any other text is
				// blanked unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.dortalin.find.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.dortalin.find.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.dortalin.find.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so onSaveInstanceState still keeps
	 * the text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stops the blink and forces the time text visible; it does nothing while the view has not
	 * been looked up yet.
	 */
	private void showCurrentTime() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Sets the seek bar and the time text back to zero, looking up the seek bar first if onStop
	 * cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private boolean cachedFileExists(String fileName) {
		// Returns false without a cache service or a file name; otherwise checks that the cached
		// file is there.
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Only acts while the service is playing this playlist. The title is written only when
	 * trackTitleView is null, as after playTrack or onStop. With a track, the time is shown and,
	 * while playing, progressRunnable is scheduled a second later.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String posStr = position != -1 ? TimeFormatter.format(position)
						: "0:00";
				setTimeText(posStr);
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist travels through Radio258182_PlaylistManager.setCurrentPlaylist rather than the
	 * intent, so it is set before the SAVE action is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.dortalin.find.Radio258182.PlaylistManager.action.SAVE", null,
				this, Radio258182_PlaylistManager.class);
		saveIntent.putExtra(
				"com.dortalin.find.PlaylistManager.extra.FILENAME",
				"Radio258182_playlist.json");
		Radio258182_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * maxAge is sent with the LOAD action; onCreate passes one day, or 0 while a track info dialog
	 * is being restored, and onRestart passes one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
				"com.dortalin.find.Radio258182.PlaylistManager.action.LOAD", null,
				this, Radio258182_PlaylistManager.class);
		loadIntent.putExtra(
				"com.dortalin.find.PlaylistManager.extra.FILENAME",
				"Radio258182_playlist.json");
		loadIntent.putExtra(
				"com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Saves the first fully visible row, with -1 (no such row) stored as 0, plus the player state
	 * and current track; refreshTrackList scrolls back to listIndex. commit writes synchronously
	 * before onPause returns.
	 */
	private void savePlaybackState() {
		// Save list position and player state
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState
								.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	/**
	 * A preference file shared under a fixed name; it holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.dortalin.find.AudioActivity",
				MODE_PRIVATE);
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A stored mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL. A
	 * stored name that is not a ShuffleMode constant makes Enum.valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Asks the playlist manager to expand and save the playlist.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.dortalin.find.Radio258182.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio258182_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = ("Radio258182/radio_playlist_979026_700909_258182");
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio258182_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra(
				"com.dortalin.find.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio258182_track_files);
		expandIntent
				.putExtra(
						"com.dortalin.find.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Radio258182_track_titles);
		expandIntent
				.putExtra(
						"com.dortalin.find.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio258182_track_descriptions);
		expandIntent
				.putExtra(
						"com.dortalin.find.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio258182_track_types);
		expandIntent.putExtra(
				"com.dortalin.find.PlaylistManager.extra.FILENAME",
				"Radio258182_playlist.json");

		// Save the file this time
		expandIntent.putExtra(
				"com.dortalin.find.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio258182_activity_title);

		// The controls stub is filled with the radio layout; View.NO_ID keeps the stub's id on the
		// inflated view, so later lookups of music_controls find it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler, since it is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppTextHelper
					.getDefaultId(this);
		}

		// Restore UI state
		boolean startProgressNow = false;
		if (savedInstanceState != null) {
			// startProgressNow is true when the info dialog was showing or a lookup was still
			// pending; onCreate then loads the playlist with a maximum age of 0.
			startProgressNow = savedInstanceState.getBoolean(KEY_TRACK_INFO);
			showingTrackInfo = startProgressNow;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingTrackItem = savedInstanceState
					.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				startProgressNow = true;
			}

			trackInfoTitle = savedInstanceState
					.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(
					KEY_START_PROGRESS_WHEN_ACTION_READY, false);

			needRefreshAction = savedInstanceState.getBoolean(
					KEY_NEED_REFRESH_ACTION, false);

			playlistExpandable = savedInstanceState.getBoolean(
					KEY_PLAYLIST_IS_EXPANDABLE, false);
		}

		// Start playlist if there's an autoPlayTrack int, or playFirstOnResume
		// is indicated
		boolean isComingFromNotification = false;
		Intent playIntent = getIntent();
		if (playIntent != null) {
			// The auto-play index is read only on a fresh create, so a rotation does not start the
			// track again.
			autoPlayTrackIndex = savedInstanceState == null ? playIntent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
			isComingFromNotification = playIntent
					.getBooleanExtra("fromNotification", false);
		}
		playFirstOnResume = (savedInstanceState == null)
				&& !isComingFromNotification;

		// Set up playlist
		if (!Radio258182_PlaylistManager
				.isLoadingOrExpanding(this)) {
			// With no load or expansion under way in the playlist manager, the resource arrays
			// decide whether the list goes through the manager or is built here directly.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio258182_track_types,
					R.array.Radio258182_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !startProgressNow ? ONE_DAY_IN_MILLISECONDS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.id = ("Radio258182/radio_playlist_979026_700909_258182");
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
						this,
						R.array.Radio258182_track_files,
						R.array.Radio258182_track_titles,
						R.array.Radio258182_track_descriptions,
						R.array.Radio258182_track_types);

				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, the flags are computed only on a fresh create, since a
			// restore has already set them; an expansion in progress starts the spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Radio258182_track_types,
								R.array.Radio258182_track_files);
			}

			if (Radio258182_PlaylistManager
					.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys then change the music stream even while nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is kept in displayRotation.
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed when shareMenuVisible
		// is false.
		if (shareMenuVisible) {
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

		// When refresh is kept, a spinner that was asked for before the menu existed is started
		// now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any lookup, stops the blink and drops the service reference before the base class
	 * finishes.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		pendingTrackItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that set handled to false go on to the base class, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(Radio258182.this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		// Saves the list position first, since the expanded list resets the adapter and
		// refreshTrackList scrolls back to the saved row.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// The repeat items need a playlist; without one they are passed to the base class.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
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
		case R.id.share:
			String listeningTo = "";
			// With a track in the service, the share text is the listening_to string with the
			// now-playing text, plus the uri for URL items; no_track or empty text counts as no
			// title. Without one, it is built from the playlist's current item.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle == null || trackTitle.length() <= 0
						|| trackTitle.equals(getString(R.string.no_track))) {
					trackTitle = "";
				}

				if (trackTitle.length() > 0) {
					listeningTo = getString(R.string.listening_to,
							trackTitle);
				} else {
					listeningTo = trackTitle;
				}

				AudioItem audioItem = audioService
						.getCurrentItem();

				if (audioItem != null && audioItem.isUrl()) {
					listeningTo += (listeningTo.length() > 0 ? " " : "");
					listeningTo += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = buildNowPlayingText(playlist.getCurrentItem());
				}
			}

			// Empty text falls back to listening_to with AppTextHelper's text for defaultColor.
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to,
						AppTextHelper.getText(this, defaultColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			break;
		// The shuffle items set the mode and then still go on to the base class.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			handled = false;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (handled) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set by onContextMenuCreate, and -1 goes to the base
		// class.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Only the item is recorded here; showing the progress dialog makes onPrepareDialog start
		// the lookup for it.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.trackType.isLive();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		case 1:
			// Groups 1 to 3 first need permission to write settings; when it is missing,
			// requestWriteSettings keeps the request and resumes it from onActivityResult.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStorageForSound(1, itemId);
					return true;
				}
				requestWriteSettings(1, itemId);
				return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStorageForSound(2, itemId);
					return true;
				}
				requestWriteSettings(2, itemId);
				return true;
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStorageForSound(3, itemId);
					return true;
				}
				requestWriteSettings(3, itemId);
				return true;
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppTextHelper.getText(this, defaultColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		// Download and play: a play intent, wrapped in a PendingIntent, goes to the cache service,
		// which receives it with the download. Each PendingIntent gets a request code from
		// IdGenerator so it is not matched to an earlier one with the same intent.
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.trackType.isLive()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.dortalin.find.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", AUDIO_MODE_DEFAULT);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_MANAGER_PREFIX",
							Radio258182_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.dortalin.find.extra.TITLE", title);
					}
					// A PendingIntent for the LOAD intent travels inside the play intent.
					Intent loadIntent = Radio258182_PlaylistManager.loadIntent(this,
							"Radio258182_playlist.json");
					playIntent.putExtra("com.dortalin.find.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, service);
					} else {
						Intent downloadIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.dortalin.find.extra.AUTOPLAY_INTENT", service);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		case 12:
			// Download only
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.trackType.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.dortalin.find.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		case 13:
			// Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Groups 16 and 17 pause or stop only when the row is the current track of the playlist
		// the service holds.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.playerType = AUDIO_MODE_DEFAULT;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				return true;
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.playerType = AUDIO_MODE_DEFAULT;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				return true;
			}
			break;
		case 18:
			// Reset the stored progress, and the player's position if it plays this item
			if (audioService != null && playlist != null) {
				boolean removed = false;
				// For the current row the player's position is reset before the stored progress;
				// for other rows only the stored progress is set to 0, which needs the cache
				// service.
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = AUDIO_MODE_DEFAULT;
					audioService.setAutoPlay(false);
					// The current item's playback position is reset before its stored progress.
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					removed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					removed = true;
				}
				if (removed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			// Delete cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.dortalin.find.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		// A case that breaks without acting, such as a disabled ringtone group, still falls to the
		// return true below.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Without the menu item the request is kept in refreshAnimating, which is saved with the state
	 * and acted on by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}

	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		refreshAnimating = false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A color of -1 leaves the controls' background alone; the text color goes to
	 * applyThemeColors, where -1 means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * Binds both services and registers the three receivers; each step runs only when not done
	 * yet, and onStop undoes them and clears the fields so the next onStart repeats them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio player service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent startServiceIntent = new Intent(
					"com.dortalin.find.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE",
					AUDIO_MODE_DEFAULT);
			bindService(startServiceIntent, audioServiceConnection,
					BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's return value is stored, so a failed bind is retried in the next
			// onStart.
			cacheBound = bindService(new Intent("com.dortalin.find.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.dortalin.find.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dortalin.find.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dortalin.find.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dortalin.find.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.dortalin.find.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dortalin.find.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter
					.addAction("com.dortalin.find.Radio258182.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						playlistManagerFilter);
			}
		}

		// Brings the controls up to date in case the service is already bound and playing.
		updateNowPlaying();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_TRACK_INFO, showingTrackInfo);

		// The scroll position is read from the dialog's scroll view only while the info dialog is
		// showing.
		if (showingTrackInfo && trackInfoView != null) {
			// Store the scroll position
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
				refreshAnimating);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position each time the screen leaves the foreground.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio258182_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		// The cached views are dropped; the setters look them up again when needed.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.check(this, "material");
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();

		// Play sends the playlist's current index, or 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AUDIO_MODE_DEFAULT;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", AUDIO_MODE_DEFAULT);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Prev and next go through the service while it plays this playlist; otherwise only
			// the local index moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			switch (currentMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable list, an EXPANDED status expands again and a SAVED status loads with a
		// one-day maximum age; any other status changes nothing.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio258182_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_IN_MILLISECONDS);
			}
		}
	}

	// Set shuffle mode, store it and show the toast
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode,
			String shuffleEnabledText) {
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = newShuffleMode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if (shuffleEnabledText != null && shuffleEnabledText.length() > 0) {
			showToast(shuffleEnabledText);
		}
	}

	// Set repeat mode, store it and show the toast
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String explicitMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (explicitMessage != null && explicitMessage.length() > 0) {
			showToast(explicitMessage);
		}
	}

	/**
	 * Creates the adapter or gives it the new playlist, scrolls to the saved row, and then makes
	 * the auto-play start once.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(
							this, Radio258182.this,
							Radio258182.this, playlist,
							R.layout.audio_list_row_radio258182));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll back to the position the user was seeing before.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingThisPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused on another
				// playlist, the same rule as mayPlay in the service connection.
				if (audioService.isStopped() || audioService.isPaused()
						&& !playingThisPlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!playFirstOnResume) {
					return;
				}
				boolean playingThisPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !playingThisPlaylist) {
					playTrack(0);
				}
			}
			// Reached only with a bound service, so without one the auto-play flags are left for
			// the connection callback.
			playFirstOnResume = false;
		}
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button shows only while the service is playing this playlist; in every other
		// case play is shown.
		boolean isPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A first result of 0 (PERMISSION_GRANTED) carries out the pending request; codes 1 to 3 map
	 * to ringtone, notification and alarm. The pending values are cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_AUDIO:
			if (grantResults.length > 0
					&& grantResults[0] == 0) {
				setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == 0) {
				setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == 0) {
				setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request, then checks storage permission, where 0 means granted. With a rationale
	 * to show, the dialog's OK asks for it using pendingSoundType as the request code; otherwise
	 * it is asked for at once, and the answer arrives in onRequestPermissionsResult. When already
	 * granted, type 3 becomes SOUND_TYPE_ALARM straight away.
	 */
	private void requestStorageForSound(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(
				this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// Should we show an explanation?
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio258182.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													pendingSoundType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat
					.requestPermissions(
							this,
							new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
							soundType);
			return;
		}

		// Permission has already been granted
		switch (soundType) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_AUDIO:
			setTrackAsSound(trackIndex, SOUND_TYPE_RINGTONE);
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			setTrackAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			setTrackAsSound(trackIndex, SOUND_TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Back from the settings screen, the request goes on to the storage step only if writing
		// is now allowed and both pending values are set.
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					requestStorageForSound(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The info view is inflated once per dialog; OK and cancel both clear showingTrackInfo
			// so it is not saved as showing.
			LayoutInflater trackInfoInflater = LayoutInflater.from(this);
			trackInfoView = trackInfoInflater.inflate(
					R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int position) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling removes the dialog so the next showDialog creates a fresh one; this
			// happens only while a lookup task exists.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTaskRef != null) {
						trackInfoTaskRef.cancel(true);
						trackInfoTaskRef = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section's heading, line and text are shown only when that field is non-empty,
			// and an empty title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {

				TextView text;
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Description
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll position is posted, so it is applied after the text
							// has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem ringtoneItem = pendingTrackItem;
			// With no pending item an error toast is posted and no lookup starts.
			if (ringtoneItem == null) {
				if (handler != null)
					handler.post(new Radio258182ErrorToast(this));
				return;
			} else if (ringtoneItem.trackType.isLive()) {
				// Only ask again for a URL that differs from the last one that failed.
				if (hasTrackInfoChanged(ringtoneItem.uri)) {
					pendingTrackItem = ringtoneItem;

					Radio258182LookupListener callback = new Radio258182LookupListener(
							this, ringtoneItem);
					StreamInfoTask streamInfoTask = new StreamInfoTask(
							callback);
					trackInfoTaskRef = streamInfoTask;
					streamInfoTask
							.execute(new String[] { ringtoneItem.uri });
				} else {
					showTrackInfo(ringtoneItem, StreamInfo.empty());
				}
			} else {
				pendingTrackItem = ringtoneItem;

				Radio258182TrackInfoCallback callback = new Radio258182TrackInfoCallback(
						this, ringtoneItem);
				// Other items are read with UrlInfoTask, or with AssetInfoTask for assets.
				if (!ringtoneItem.isAsset()) {
					UrlInfoTask task = new UrlInfoTask(callback);
					trackInfoTaskRef = task;
					task.execute(new String[] { ringtoneItem.uri });
				} else {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTaskRef = task;
					try {
						String url = ringtoneItem.uri;
						// An asset path gets the playlist folder in front, so folder "tracks" and
						// uri "a.mp3" open "tracks/a.mp3".
						String channelId = playlist != null ? playlist.folder : null;
						if (channelId != null && !"".equals(channelId)) {
							url = channelId + "/" + url;
						}
						AssetFileDescriptor afd = getAssets().openFd(url);
						task.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException ex) {
						ex.printStackTrace();

						trackInfoTaskRef = null;
						pendingTrackItem = null;
						if (handler != null)
							handler.post(new Radio258182NoInfoRunnable(this,
									ringtoneItem));
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True if the URL differs from the last one whose stream info failed.
	 */
	private boolean hasTrackInfoChanged(String newUrl) {

		// A null URL counts as unchanged, so no stream lookup is started for it.
		return newUrl != null && !newUrl.equals(lastBadHtml);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
