/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the filename, playlist id or status
 * name. The static currentPlaylist ties the actions together. A load sets it, an expand builds a
 * new playlist from it plus string-array resources and replaces it, and a save writes it out, so
 * an expand or save needs a prior load or setCurrentPlaylist. Each status change goes to a private
 * SharedPreferences file, which readStatus and the static is-helpers read from any context. A
 * CANCEL intent acts in onStartCommand on the main thread, cancelling the current loader and
 * builder while the worker is busy.
 */
package com.dortalin.find;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio258185_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class clears it once set.
	 */
	private volatile               boolean                                cancelled;
	/**
	 * The loader or saver of the most recent load or save; loadPlaylist and savePlaylist each
	 * replace it, and onStartCommand and onDestroy cancel it by setting its mode to CANCELLED.
	 */
	private volatile               Playlist.PlaylistLoader                playlistIo;
	/**
	 * Builder of the most recent expand, held in a field so a cancel arriving on the main thread
	 * can stop it while addTracks or build runs.
	 */
	private volatile               Playlist.PlaylistBuilder               expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name, so it must be set before those broadcasts are built.
	 */
	private volatile               PlaylistStatus                         status = PlaylistStatus.UNKNOWN;
	private                        android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives one service instance and is shared with the static getter and setter;
	 * a successful load sets it and a successful expand replaces it.
	 */
	private static                 Playlist                               currentPlaylist;

	/**
	 * Every ACTION_ and BROADCAST_ name below starts with this prefix, while the EXTRA_ keys use a
	 * different one.
	 */
	public static String getActionPrefix()			           { return "com.dortalin.find.Radio258185.PlaylistManager."; }
	private static final String ACTION_LOAD                        = "com.dortalin.find.Radio258185.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND                      = "com.dortalin.find.Radio258185.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE                        = "com.dortalin.find.Radio258185.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL                      = "com.dortalin.find.Radio258185.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by request intents and the broadcasts sent back, so receivers read the
	 * filename and playlist id under the same names callers used.
	 */
	private static final String EXTRA_FILENAME                     = "com.dortalin.find.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS                       = "com.dortalin.find.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID                  = "com.dortalin.find.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS            = "com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID                 = "com.dortalin.find.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID                = "com.dortalin.find.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID          = "com.dortalin.find.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID           = "com.dortalin.find.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING         = "com.dortalin.find.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this app's process get them;
	 * each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED          = "com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED      = "com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED        = "com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED           = "com.dortalin.find.Radio258185.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR                    = "com.dortalin.find.Radio258185.PlaylistManager.broadcast.ERROR";


	public Radio258185_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio258185_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist               playlist;
		Intent                 broadcast;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename;
				// Persisted before any work, so isLoadingOrExpanding called elsewhere reports the
				// load while it runs.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60000 is 86,400,000 ms; loadPlaylist applies the age check only when
				// this is above zero, so createLoadIntent's 0 turns it off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000);  // default value = 1 day
				playlist = null;
				// A null or empty filename skips loading and ends in ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result: the shared flag, a cancelled loader, or a
					// cancelled builder left by an earlier expand in this instance all turn the
					// load into CANCELLED_LOADING.
					if (cancelled || playlistIo != null && playlistIo.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist sees the new one.
							Radio258185_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes
						// out in EXTRA_STATUS so receivers can tell why nothing loaded.
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever the last load, expand or setCurrentPlaylist left
				// as current.
				playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expanded = null;
					int filesId            = intent.getIntExtra(   EXTRA_FILES_RES_ID,            0);
					int titlesId           =  intent.getIntExtra(  EXTRA_TITLES_RES_ID,           0);
					int descriptionsId     = intent.getIntExtra(   EXTRA_DESCRIPTIONS_RES_ID,     0);
					int trackTypesId       = intent.getIntExtra(   EXTRA_TRACK_TYPES_RES_ID,      0);
					String filename;
					boolean saveAfterExpanding;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist still runs and, rejecting the null, ends in ERROR_SAVING after
					// the expand itself succeeded.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only the shared flag is checked before building; this early return leaves
					// currentPlaylist untouched.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building so onStartCommand or onDestroy
							// can cancel it mid-build.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files        = resources.getStringArray(filesId);
								String[] titles       = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes   = resources.getStringArray(trackTypesId);
								// The new playlist keeps the current one's id, name, description,
								// author, category and source; only its tracks come from the four
								// resource arrays.
								expander.description = playlist.description;
								expander.author      = playlist.author;
								expander.category    = playlist.category;
								expander.source      = playlist.source;
								expanded = expander
								        .addTracks(files, titles, descriptions, trackTypes)
								        .build();
							}
						}
					} // otherwise expanded == null - no need to distinguish anything from "error expanding"
					// A cancelled builder is reported as CANCELLED_EXPANDING even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio258185_PlaylistManager.currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);	
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving follows the EXPANDED broadcast, so status moves on to SAVING and
						// then SAVED or ERROR_SAVING, each with its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist the error broadcast carries only the status, with
					// neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				String filename;
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; a null playlist or a null or empty filename makes
				// savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the file setStatus writes and returns UNKNOWN when the key is absent, so it works from
	 * any context even after the service has stopped. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status                  = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences    = contextWrapper.getSharedPreferences("com.dortalin.find.Radio258185.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Creates an intent for loading a playlist from disk, without checking its age.
	 *
	 * @param context   the context to create the intent with
	 * @param filename  a filename must be provided
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent     = new Intent(ACTION_LOAD, null, context, Radio258185_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist checks age only when the maximum is above zero, so 0 accepts a file of any
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Lets callers set the playlist that a following EXPAND or SAVE request works on, without
	 * loading one from disk.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistIo != null) {
				playlistIo.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
			}
			if (expander != null) {
			   expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress, marked by status SAVING, is left to finish; any other active load or
		// save on the loader is cancelled, and the builder only if running or pending.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isLoading() || playlistIo.isSaving())) {
			playlistIo.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Creates a fresh loader in playlistIo, reads the file, checks its age, then converts it and
	 * sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. With the default maximum of 86,400,000 ms and
	 * a timestamp two days old, age is 172,800,000 ms and the result is STALE; a timestamp later
	 * than now gives a negative age, also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// Taken before the load, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
					// Cancellation alone leaves status at LOADING here; onHandleIntent then sees
					// the cancelled loader and sets CANCELLED_LOADING.
					if (playlistIo.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long age = now - playlistIo.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistIo.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent makes the playlist current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader stored in playlistIo and writes it; success sets SAVED,
	 * broadcasts and returns, while a null playlist, a null or empty filename or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			// Set here as well because the expand path calls this directly, bypassing the SAVE
			// branch.
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistIo == null)
			   return;
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preferences together; commit writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status                              = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.dortalin.find.Radio258185.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor     = null;
		if (sharedPreferences != null) {
			editor     = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which phase failed; filename and playlist id are added only
	 * when given, so receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

}
