/*
 * Runs load, expand, save and cancel requests for one shared playlist in the background, reports
 * each outcome as a local broadcast, and mirrors a status value into shared preferences so the
 * static helpers can query progress without a service instance. A load reads a file through
 * PlaylistLoader, checks its age and stores the result in the static loadedPlaylist. An expand
 * rebuilds that playlist from four string-array resources with PlaylistBuilder and can then save
 * it, and a save writes loadedPlaylist to a file. A cancel is caught in onStartCommand on the main
 * thread and sets volatile state that the worker thread checks between steps. Expand and save need
 * a playlist from a prior load or from setLoadedPlaylist.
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

public class Radio258179_PlaylistManager extends IntentService
{
	private static final String INTENT_ACTION_PREFIX = "com.dortalin.find.Radio258179.PlaylistManager.";
	/**
	 * Broadcast actions are this prefix plus a suffix such as PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, so receivers must filter on
	 * the full string.
	 */
	private static final String LOCAL_BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
	private static final String ACTION_EXPAND_PLAYLIST = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD_PLAYLIST = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = INTENT_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = INTENT_ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use a different prefix from the actions, so receivers should use these constants
	 * rather than build keys from getActionPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.dortalin.find.PlaylistManager.extra.";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String PREFERENCES_NAME = "com.dortalin.find.Radio258179.PlaylistManager";
	/**
	 * The only key stored: the enum name of the latest status.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives service instances: IntentService stops when its queue empties, and the
	 * playlist stays available to later requests in the same process.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio258179_PlaylistManager()
	{
		super("Radio258179_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age loads. A
	 * load intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(
		Context context,
		String filename)
	{
		Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio258179_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	/**
	 * Returns null on failure, cancellation or staleness. Every path except cancellation records a
	 * status first, which onHandleIntent then puts in its broadcast.
	 */
	private Playlist loadPlaylist(
		String playlistFilename,
		long maxAgeMillis)
	{
		Playlist playlist = null;
		PlaylistStatus failureStatus;

		this.storage = new Playlist.PlaylistLoader();
		if (this.storage != null)
		{
			try
			{
				// Taken before the load, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();

				this.storage.load(this, playlistFilename);

				// No playlist loaded.
				if (this.storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns without a status change; onHandleIntent detects it
				// through storage.isCancelled().
				if (this.storage.isCancelled() || this.storage.hasFailed())
					return playlist;

				// Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms ago,
				// asOfAge exceeds the limit and gives STALE. A negative age, meaning a timestamp
				// in the future, is also treated as stale.
				long asOfAge = now - this.storage.timestamp;

				// If not fresh enough, null playlist.
				if ((maxAgeMillis > 0) && ((asOfAge < 0) || (asOfAge > maxAgeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = this.storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch(FileNotFoundException e)
			{
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				failureStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(failureStatus);
		}

		return playlist;
	}

	/**
	 * Reads only the preferences, so any context in the app can call this even when the service is
	 * not running. It returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper callerContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = callerContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix()
	{
		return INTENT_ACTION_PREFIX;
	}

	/**
	 * Lets a caller supply the playlist that a later expand or save will use, without going
	 * through a load.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * ERROR broadcast. Only a completed save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(
		Playlist playlist,
		String filename)
	{
		PlaylistStatus failureStatus = PlaylistStatus.ERROR_SAVING;

		if ((playlist != null) &&
			(filename != null) &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage == null)
				return;

			try
			{
				this.storage.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Notify any components that care that playlist is saved.
				Intent intent = new Intent();
				intent.setAction(LOCAL_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);

				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(failureStatus);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The in-memory copy is what broadcastError and onDestroy read.
		this.status = newStatus;

		// Save the status as a shared preference so that readStatus() can see it;
		// commit() writes it synchronously.
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries whatever setStatus last stored, so callers set the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(LOCAL_BROADCAST_ACTION_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper callerContext)
	{
		return readStatus(callerContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Only one status is stored, so EXPANDING makes both isLoading and isSaving report true.
	 */
	static boolean isLoading(ContextWrapper callerContext)
	{
		PlaylistStatus status = readStatus(callerContext);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper callerContext)
	{
		PlaylistStatus status = readStatus(callerContext);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper uses this manager, so they all depend on onCreate having run.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel an unfinished load (unless saving) and an unfinished expansion.
		if ((this.status != PlaylistStatus.SAVING) &&
			(this.storage != null) &&
			(this.storage.isLoading() ||
			 this.storage.isSaving()))
			this.storage.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;

		// The expander counts as unfinished while it is pending or running.
		if ((this.expander != null) &&
			(this.expander.isPending() ||
			 this.expander.isRunning()))
			this.expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Null intents are ignored.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// Get the file containing the playlist to load.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in int without
				// overflow and widened to long.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist and report a cancellation if one happened.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load so that a cancel arriving during the read is reported.
				// Cancellation takes priority over the NOT_FOUND, STALE and ERROR_LOADING
				// outcomes.
				if (this.cancelled ||
					((this.storage != null) && this.storage.isCancelled()) ||
					((this.expander != null) && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Send failure signal if we have no valid playlist.
				if (playlist == null)
				{
					// EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(LOCAL_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntent.putExtra(EXTRA_STATUS, this.status.name());
					playlistIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(playlistIntent);
					return;
				}

				// We have a valid playlist -- make sure to set a non-null one.
				if (playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(LOCAL_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is replaced only on a successful load, so a failed load keeps
					// the previous playlist.
					loadedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get the loaded playlist data to expand.
				Playlist load = loadedPlaylist;
				Playlist expanded = null;
				// Worked out before the null check below so the error broadcasts can use it.
				String previousPlaylistId = (load != null) ? load.id : null;

				// If there's nothing to expand, issue an error.
				if (load == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, previousPlaylistId);
					return;
				}

				// Get the expanded resource ids and the optional save-filename parameters.
				int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save happens only when a filename is present and the caller set the save flag,
				// which defaults to false.
				boolean saveExpanded = (!"".equals(filename) &&
										intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// No point in expanding if cancelled.
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, load.id);
					return;
				}
				else if (load != null)
				{
					// Build the expanded playlist from the resource arrays.
					Resources resources = this.getResources();
					if (resources != null)
					{
						// The builder is seeded with the loaded playlist's id and name, and the
						// loaded playlist's metadata is copied across. Tracks come from the four
						// resource arrays.
						this.expander = new Playlist.PlaylistBuilder(load.id, load.name);
						if (this.expander != null)
						{
							String[] files = resources.getStringArray(filesArrayId);
							String[] titles = resources.getStringArray(titlesArrayId);
							String[] descriptions = resources.getStringArray(descriptionsArrayId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayId);
							this.expander.description = load.description;
							this.expander.category = load.category;
							this.expander.author = load.author;
							this.expander.source = load.source;
							expanded = this.expander
													.addTracks(files, titles, descriptions, trackTypes)
													.build();
						}
					}
				}

				// If the expansion was cancelled, report it.
				if ((this.expander != null) && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylistId);
					return;
				}

				// Send expanded notification with the new playlist id as extra data.
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before loadedPlaylist is replaced and before the
					// broadcast.
					AudioService.onPlaylistExpanded(load);

					if (expanded != null)
					{
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(LOCAL_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Once this replaces loadedPlaylist, a later SAVE action writes the
						// expanded form.
						loadedPlaylist = expanded;
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(playlistIntent);
					}

					// The save runs after the EXPANDED broadcast, so the stored status ends as
					// SAVED or ERROR_SAVING, not EXPANDED.
					if (saveExpanded)
						savePlaylist(expanded, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, previousPlaylistId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Save the loaded playlist.
				setStatus(PlaylistStatus.SAVING);
				Playlist savedPlaylist = loadedPlaylist;
				// savePlaylist checks the playlist and filename and reports ERROR_SAVING if either
				// is missing.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(savedPlaylist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Cancel is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel
	 * takes effect at once rather than waiting behind the running request. The cancel intent still
	 * reaches onHandleIntent through super, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) &&
			ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
		{
			// Handle cancel here, before the queued intents are processed.
			this.cancelled = true;

			if (this.storage != null)
				this.storage.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;

			if (this.expander != null)
				this.expander.cancel();

			// Asks the service to stop, which leads to onDestroy cancelling any remaining storage
			// or expander work.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
