package com.dortalin.find;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service used to load, expand and save playlists asynchronously.<br>
 * <br>
 * Can handle multiple actions based on various string constants prefixed with <code>com.dortalin.find.Radio258181.PlaylistManager.action.</code>,
 * dependent on which extra intent values are added to it via an {@link Intent} (see utility methods
 * at {@link #createLoadIntent(Context,String)} and {@link ContextWrapper#startService(Intent)} for applying an intent): <br>
 * <ul><li>Loading playlists from storage into memory: <code>com.dortalin.find.Radio258181.PlaylistManager.action.LOAD</code></li>
 * <li>Expanding playlists from a resource array into memory: <code>com.dortalin.find.Radio258181.PlaylistManager.action.EXPAND</code></li>
 * <li>Saving an in-memory playlist to storage: <code>com.dortalin.find.Radio258181.PlaylistManager.action.SAVE</code></li>
 * <li>Cancelling any loading, saving or expanding operation: <code>com.dortalin.find.Radio258181.PlaylistManager.action.CANCEL</code></li></ul>
 */
public class Radio258181_PlaylistManager extends IntentService
{
	// broadcasting - built-in support

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// playlist storage/expansion

	private volatile boolean cancelled;
	/**
	 * Kept in memory as well as persisted by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read this field, so setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand runs on the main thread and reaches into the loader that the
	 * worker thread is using, so it can cancel it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Volatile for the same reason as storage: onStartCommand and onDestroy cancel it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Creates the service, naming its worker thread after this class.
	 */
	public Radio258181_PlaylistManager()
	{
		super(Radio258181_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Makes a loading action intent with the specified filename, and a maximum age of 0ms
	 * (file is never considered 'too old' to be loaded from, regardless of its age).
	 * @param context The {@link Context} the intent is created for.
	 * @param storedPlaylistFilename The name of the file to load the playlist details from.
	 * @return An intent carrying the required intent action and extras.
	 */
	static Intent createLoadIntent(Context context, String storedPlaylistFilename)
	{
		// A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to 24 hours.
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Radio258181_PlaylistManager.class);
		intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", storedPlaylistFilename);
		intent.putExtra("com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from its stored file, checking whether loading was stopped or the file is
	 * older than allowed.
	 * @param storedPlaylistFilename The name of the file to load the playlist details from.
	 * @param maxAgeMilliseconds A value in milliseconds representing the maximum age a playlist
	 * may be to be loaded, as compared to the current system time. If this value is less than 1,
	 * then the playlist is never considered stale.
	 * @return A fully parsed playlist, if successful, or <code>null</code> otherwise due to
	 * loading being stopped or failing, the file not being found, a read error while loading,
	 * or the file being older than the specified age
	 */
	private Playlist loadPlaylist(String storedPlaylistFilename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage == null) return playlist;
		try
		{
			// The time is read before loading, so the file's age is measured against the moment
			// loading started.
			long timeNow = System.currentTimeMillis();
			storage.load(this, storedPlaylistFilename);
			// A cancelled load returns null without setting a status. The caller's LOADING status
			// stays in place until onHandleIntent reports the outcome.
			if (storage.isCancelled()) return playlist;
			else if (storage.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return playlist; }
			long ageOfFile = (timeNow - storage.timestamp);
			// The age is only checked when the limit is above 0. A negative age (loadedAt later
			// than timeNow) also counts as stale. Example: with a limit of 86400000 and a file
			// loaded 90000000 ms ago, the result is STALE and null.
			if (maxAgeMilliseconds > 0L && (ageOfFile < 0L || ageOfFile > maxAgeMilliseconds))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// FRESH is set only after build returns, and AudioService hears of the playlist before
			// onHandleIntent sends PLAYLIST_LOADED.
			playlist = storage.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and null is
			// returned.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gets the playlist status last written by the playlist manager via the
	 * private method {@link #setStatus(PlaylistStatus)}. This is done using
	 * {@link ContextWrapper#getSharedPreferences(String,int)}.
	 * @param context A context wrapper, such as an {@link android.app.Activity Activity} or an
	 * {@link android.app.IntentService IntentService}
	 * @return A non-<code>null</code> playlist status value, {@link PlaylistStatus#UNKNOWN} if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix without its trailing dot.
		// setStatus uses the same name, so both share one store.
		SharedPreferences store =
			context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (store != null && store.contains("STATUS"))
			status = PlaylistStatus.valueOf(store.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * @return The common playlist manager intent action prefix string
	 */
	public static String getActionPrefix()
	{
		// The trailing dot is required: action and broadcast names are built by appending to this,
		// and the preferences name strips the last character.
		return "com.dortalin.find.Radio258181.PlaylistManager.";
	}

	/**
	 * Sets the current, latest in memory playlist shared by all instances of this service.
	 * @param currentPlaylist The latest playlist to be loaded or expanded, becoming the new current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		// This is static, so the playlist outlives any single service instance and is visible to
		// every caller in the process.
		Radio258181_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves a playlist, which may be later loaded via loadPlaylist.
	 * @param playlistToSave The playlist to save to storage
	 * @param savePlaylistFilename The name of the file to save the playlist details to.
	 */
	private void savePlaylist(Playlist playlistToSave, String savePlaylistFilename)
	{
		// A null playlist or a null or empty filename writes nothing. It reports ERROR_SAVING,
		// with the filename extra omitted when it is null.
		if (playlistToSave == null || savePlaylistFilename == null || "".equals(savePlaylistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFilename, null);
			return;
		}
		// While the status is SAVING, onDestroy lets the save run to completion instead of
		// cancelling it.
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlistToSave);
		if (storage == null)
		{
			return;
		}
		try
		{
			storage.save(this, savePlaylistFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", savePlaylistFilename);
			// PLAYLIST_SAVED is sent only after the file was written and SAVED stored.
			broadcastManager.sendBroadcast(i);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFilename, null);
			return;
		}
	}

	/**
	 * Updates the status for the current state of this service, simultaneously recording this to
	 * persistent storage.
	 * @param status One of the members of PlaylistStatus, representing the latest state of the
	 * service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so readStatus from other components sees the new value once
		// this returns.
		SharedPreferences store = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (store == null) return;
		SharedPreferences.Editor editor = store.edit();
		if (editor == null) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * The broadcast carries the current status field, so callers set the status first. The
	 * filename and id extras are left out when null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix()+"broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dortalin.find.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			i.putExtra("com.dortalin.find.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Gets the current, latest in memory playlist shared by all instances of this service.
	 * @return The playlist last loaded into or expanded within the service, or <code>null</code> if
	 * none has been set
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Tells whether the last stored status is that of expanding a playlist into memory.
	 * @param context A context wrapper instance, such as an activity, used to read the status
	 * via {@link #readStatus(ContextWrapper)}.
	 * @return <code>true</code> if the stored status is the expanding status,
	 * otherwise <code>false</code>
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether the last stored status is that of loading a playlist into memory or
	 * expanding it.
	 * @param context A context wrapper instance, such as an activity, used to read the status
	 * via {@link #readStatus(ContextWrapper)}.
	 * @return <code>true</code> if the stored status is the loading or expanding status,
	 * otherwise <code>false</code>
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether the last stored status is that of saving or expanding the playlist.
	 * @param context A context wrapper instance, such as an activity, used to read the status
	 * via {@link #readStatus(ContextWrapper)}.
	 * @return <code>true</code> if the stored status is the saving or expanding status,
	 * otherwise <code>false</code>
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running load is stopped by forcing its mode to CANCELLED. A save in progress is left
		// to finish.
		if (status != PlaylistStatus.SAVING) // If saving specifically, allow completion before destruction
			if (storage != null && (storage.isLoading() || storage.isSaving()))
				storage.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService may hand a null intent when the service is restarted; there is nothing to
		// do then.
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getActionPrefix()+"action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String storedPlaylistFilename = intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.FILENAME");
			// The default is 86400000 ms = 24 × 60 × 60 × 1000, i.e. 24 hours, used when the extra
			// is absent.
			final long maxAgeMilliseconds = intent.getLongExtra
				("com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (storedPlaylistFilename == null || "".equals(storedPlaylistFilename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(storedPlaylistFilename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(storedPlaylistFilename, maxAgeMilliseconds);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
			if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(storedPlaylistFilename, null);
				return;
			}
			else if (playlist == null)
			{
				// The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent i = new Intent();
				i.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.dortalin.find.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", storedPlaylistFilename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			if (playlist != null)
			{
				Intent i = new Intent();
				i.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced before broadcasting, so receivers calling
				// getCurrentPlaylist see the new one.
				setCurrentPlaylist(playlist);
				i.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", storedPlaylistFilename);
				i.putExtra("com.dortalin.find.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if ((getActionPrefix()+"action.EXPAND").equals(action))
		{
			// EXPAND needs a current playlist set by an earlier LOAD or EXPAND, otherwise it
			// reports ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			// Build a fuller playlist on top of the current one, with the entries coming from resource arrays passed in
			Playlist toCreateFrom = getCurrentPlaylist();
			if (toCreateFrom == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String createdId = toCreateFrom.id;
			// All four array ids must be supplied. 0 is not a valid resource id, so getStringArray
			// would throw Resources.NotFoundException.
			int filesResId =
				intent.getIntExtra("com.dortalin.find.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId =
				intent.getIntExtra("com.dortalin.find.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId =
				intent.getIntExtra("com.dortalin.find.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId =
				intent.getIntExtra("com.dortalin.find.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String savePlaylistFilename = intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.FILENAME");
			// Autosave needs SAVE_AFTER_EXPANDING set and a non-empty filename. A missing filename
			// passes this check, and savePlaylist then reports ERROR_SAVING.
			boolean autosave =
				("".equals(savePlaylistFilename) == false ?
					intent.getBooleanExtra
						("com.dortalin.find.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
					false);
			Playlist createdPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toCreateFrom.id);
				return;
			}
			else if (toCreateFrom != null)
			{
				Resources r = getResources();
				if (r != null)
				{
					// The expanded playlist keeps the id and title of the current one, and copies
					// its description, category, author and source.
					expander = new Playlist.PlaylistBuilder(toCreateFrom.id, toCreateFrom.name);
					if (expander != null)
					{
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						expander.description = toCreateFrom.description;
						expander.category = toCreateFrom.category;
						expander.author = toCreateFrom.author;
						expander.source = toCreateFrom.source;
						createdPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during the build takes precedence over any built playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, createdId);
				return;
			}
			if (createdPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the source playlist, before the current playlist is
				// replaced.
				AudioService.onPlaylistExpanded(toCreateFrom);
				if (createdPlaylist != null)
				{
					Intent i = new Intent();
					i.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(createdPlaylist);
					i.putExtra("com.dortalin.find.PlaylistManager.extra.PLAYLIST_ID", createdPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				if (autosave)
				{
					// savePlaylist sets the final SAVED or ERROR_SAVING status and sends its own
					// broadcast.
					savePlaylist(createdPlaylist, savePlaylistFilename);
					return;
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, createdId);
			}
		}
		else if ((getActionPrefix()+"action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.FILENAME"));
		}
		else if ((getActionPrefix()+"action.CANCEL").equals(action))
        {
			// Nothing, handled by onStartCommand
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	        // CANCEL is handled here on the main thread. onHandleIntent processes intents one at a
	        // time and could not see it until the running job ended.
	        if((getActionPrefix()+"action.CANCEL").equals(action))
	        {
				// This flag is never cleared, so LOAD and EXPAND intents still queued on this
				// instance also end as cancelled.
				cancelled = true;
				// Try to force the loader into handling the stop request almost immediately, by setting its enum flag directly
	    		if (storage != null) storage.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
	    		// Try to cancel the playlist expansion too
	    		if (expander != null) expander.cancel();
	    		// Tell the service to stop itself now too...
	        	stopSelf();
	        }
		}
	    // super still queues the CANCEL intent; onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

	private static Playlist currentPlaylist;
}
