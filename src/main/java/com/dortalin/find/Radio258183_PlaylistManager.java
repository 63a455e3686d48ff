package com.dortalin.find;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

//IntentService that loads, expands and saves the playlist on a worker thread. As an IntentService,
//it processes only one request at a time, queueing any subsequent requests.
public class Radio258183_PlaylistManager extends IntentService {
	
	/**
	 * These fields are volatile because onStartCommand runs on the main thread and writes them
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private static Playlist sharedPlaylist; //This is the main in-memory entity shared by the main app thread.
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	//constructor
	public Radio258183_PlaylistManager() {
		super("Radio258183_PlaylistManager");
	}
	
	//This is a factory method for creating an Intent configured with the specific action and extra strings associated
	//with Radio258183_PlaylistManager.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dortalin.find.Radio258183.PlaylistManager.action.LOAD", null, context, Radio258183_PlaylistManager.class);
		intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //use of 0 causes age validation to be skipped
		return intent;
	}
	
	//Loads a serialized Playlist from internal storage
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader == null) return playlist;
		try {
			long start = System.currentTimeMillis(); //current time, used for the age check
			loader.load(this, filename);
			if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING); //unable to read the file
			if((loader.isCancelled()) || (loader.hasFailed())) return playlist; //cancelled or unable to open the file
			// Age of the saved file; e.g. start 10,000 and savedTime 4,000 give 6,000 ms, which is
			// stale with maxAgeMillis 5,000, and a savedTime in the future gives a negative age.
			long age = (start- loader.timestamp);
			if((maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis))) {
				//It is considered 'stale' if there is a valid maxAgeMillis value AND the file is either older than
				//this age or the system clock was set such that the difference in time is negative.
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this); //load the file into memory
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist here, before onHandleIntent checks for cancellation.
			AudioService.onPlaylistLoaded(playlist); //pass the data on to AudioService
			return playlist;
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return playlist; //never returns a non-null value at this point - just here for code completeness.
	}
	
	//Returns the status from storage
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.dortalin.find.Radio258183.PlaylistManager", Context.MODE_PRIVATE);
		// The stored string must be a PlaylistStatus constant name; valueOf throws
		// IllegalArgumentException for anything else.
		if((prefs != null) && (prefs.contains("STATUS")))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	//Returns the prefix string of the PlaylistManager actions
	public static String getActionPrefix() {
		// Action and broadcast strings start with this prefix; extra keys use
		// "com.dortalin.find.PlaylistManager." instead.
		return "com.dortalin.find.Radio258183.PlaylistManager.";
	}

	//Replaces the shared playlist.
	static void setSharedPlaylist(Playlist playlist) {
		Radio258183_PlaylistManager.sharedPlaylist = playlist;
	}
	
	//Saves a playlist to internal storage
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING with an error broadcast.
		boolean errorFlag = (playlist == null) || (filename == null) || ("".equals(filename));
		if(!errorFlag) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Also reached when write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	//Sets the PlaylistStatus in storage for later possible perusal
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it; commit() writes synchronously,
		// so readStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dortalin.find.Radio258183.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	//Broadcasts that an error has occurred
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dortalin.find.Radio258183.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so this carries the reason for the failure.
		intent.putExtra("com.dortalin.find.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) intent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) intent.putExtra("com.dortalin.find.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	//Returns the shared playlist
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	//Returns a boolean value indicating if the playlist is being expanded by Radio258183_PlaylistManager
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	//Returns a boolean value indicating if the playlist is being loaded by Radio258183_PlaylistManager
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING );
	}
	
	//Returns a boolean value indicating if the playlist is being saved by Radio258183_PlaylistManager
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	

	//overridden Service methods
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so broadcastManager is set for every broadcast
		// below.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); //do this once since it is used at several points
	}

	/**
	 * Leaves the loader alone while status is SAVING so a write under way can finish; otherwise
	 * marks a reading or writing loader cancelled and cancels a pending or running expansion.
	 */
	@Override
	public void onDestroy() {
		//Stops any operation still in progress while the service is closing.
        if(status != PlaylistStatus.SAVING) {
	        if(loader != null) if((loader.isLoading()) || (loader.isSaving())) loader.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
        }
        if(expander != null) if((expander.isPending()) || (expander.isRunning())) expander.cancel();
        super.onDestroy();
    }    

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			long maxAgeMillis;
			String filename, playlistId;
			final String action = intent.getAction();
			if ("com.dortalin.find.Radio258183.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.FILENAME");
				// 86400000 ms is one day, used only when the extra is absent; createLoadIntent
				// always sets 0, which turns the age check off.
				maxAgeMillis = intent.getLongExtra("com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); //this is just a default value
				if((filename == null) || ("".equals(filename))) { //valid filename is required!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked before the null test so a cancelled load reports CANCELLED_LOADING, not
				// PLAYLIST_NOT_LOADED.
				if((cancelled) || 
				  ((loader != null) && (loader.isCancelled())) ||
				  ((expander != null) && (expander.isCancelled()))) {
					//If the loading was cancelled, an error is broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Receivers tell the cause from STATUS: STALE, NOT_FOUND or ERROR_LOADING.
				if(playlist == null) {
					Intent statusIntent = new Intent();
					statusIntent.setAction("com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra("com.dortalin.find.PlaylistManager.extra.STATUS", status.name());
					statusIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(statusIntent);
				} else {
					//send a broadcast that the playlist has loaded
					if(playlist != null) {
						Intent statusIntent = new Intent();
						statusIntent.setAction("com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_LOADED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers can read it through
						// getSharedPlaylist.
						sharedPlaylist = playlist;
						statusIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", filename);
						statusIntent.putExtra("com.dortalin.find.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}
				}
			} else if ("com.dortalin.find.Radio258183.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist origPlaylist = sharedPlaylist, expandedPlaylist = null;
				if(origPlaylist != null) {
					playlistId = origPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				//The parameters here are the array resource ids corresponding to each of the property item fields of which
				//an AudioItem is composed.
				int filesResId = intent.getIntExtra("com.dortalin.find.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dortalin.find.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descrResId = intent.getIntExtra("com.dortalin.find.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.dortalin.find.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra("com.dortalin.find.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if(origPlaylist != null){
					Resources res = getResources();
					if(res != null) {
						expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name);
						if(expander != null) {
							// A resource id left at its default of 0 makes getStringArray throw
							// Resources.NotFoundException, which is not caught here.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descrResId);
							String[] trackTypes = res.getStringArray(typesResId);
							//carry the settings of the original playlist over to the expanded one
							expander.description = origPlaylist.description;
							expander.category = origPlaylist.category;
							expander.author = origPlaylist.author;
							expander.source = origPlaylist.source;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The builder can be cancelled from onStartCommand while build runs, so this is
				// checked after building.
				if((expander != null) && (expander.isCancelled())) {
					//cancelled while the expand operation was running
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The original is released before the expanded playlist replaces it as the
					// shared one.
					AudioService.onPlaylistExpanded(origPlaylist);
					if(expandedPlaylist != null) {
						Intent statusIntent = new Intent();
						statusIntent.setAction("com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = expandedPlaylist;
						statusIntent.putExtra("com.dortalin.find.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.dortalin.find.Radio258183.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.FILENAME");
				savePlaylist(sharedPlaylist, filename); //do the work right here!
			} else if ("com.dortalin.find.Radio258183.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel work is done in onStartCommand; a queued CANCEL intent does nothing
				// here.
				;
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * load or expansion already running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//onStartCommand is needed to process the ACTION_CANCEL intent
		if((intent != null) && ("com.dortalin.find.Radio258183.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			// Never reset, so every later request handled by this instance sees the cancellation.
			cancelled = true;
			if(loader != null) loader.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf(); //end the service thread
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
