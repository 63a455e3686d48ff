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

/**
 * Manages the saving/loading and expanding of playlists.
 * Can be cancelled while loading.
 * Not reentrant - only one playlist loading/expanding/saving task at a time.
 * Sends LOADED, NOT_LOADED, EXPANDED and SAVED broadcasts as they happen
 * Sends an ERROR broadcast carrying the status on error
 */
public class Radio258182_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.dortalin.find.Radio258182.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.dortalin.find.Radio258182.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.dortalin.find.Radio258182.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.dortalin.find.Radio258182.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.dortalin.find.Radio258182.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.dortalin.find.Radio258182.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.dortalin.find.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.dortalin.find.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.dortalin.find.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.dortalin.find.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dortalin.find.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dortalin.find.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dortalin.find.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dortalin.find.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES = "com.dortalin.find.Radio258182.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Only a positive max age is compared with the playlist's age, so 0 turns the staleness check
	 * off.
	 */
	private static final long MILLISECS_NO_CHECK_AGE = 0L;
	/**
	 * Used when a LOAD intent has no max age extra: 86,400,000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread. setStatus also
	 * persists it so the static getters can read it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by onStartCommand on the main thread while onHandleIntent runs on the worker thread.
	 * Nothing here resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept as fields rather than locals so onStartCommand and onDestroy can cancel the running
	 * loader or builder from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops when its
	 * queue empties. EXPAND and SAVE both work on it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio258182_PlaylistManager() {
        super("Radio258182_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

	/**
	 * Create a Load Playlist intent
	 */
    static Intent loadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio258182_PlaylistManager.class);
        i.putExtra( EXTRA_FILENAME, filename);
        // A max age of 0 accepts a stored playlist of any age.
        i.putExtra( EXTRA_MAX_AGE_MILLISECS, MILLISECS_NO_CHECK_AGE);
        return(i);
    }

    /**
     * @param maxAge maximum age before playlist is considered stale
     * @return the loaded playlist, or null on error
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time the load itself takes does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null before the age check. Only a failed one
				// changes the status here.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return(null);
				long age = now - loader.timestamp;
				// A negative age means the load time is later than now, and is treated as stale.
				// Example: maxAge 86400000 with a load 25 hours ago gives age 90000000, which is
				// over the limit, so STALE.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return(null);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh playlists, and before the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
					return(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING. Both fall
				// through to return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
    }

    /**
     * Get the status of the last playlist operation
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// Reads the persisted status, so no running service is needed. Returns UNKNOWN if nothing
    	// was saved. valueOf throws if the stored string is not a PlaylistStatus name.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains(KEY_STATUS)) {
        		String statusString = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        		status = PlaylistStatus.valueOf(statusString);
        	}
        }
        return(status);
    }
    
    /**
     * Return the prefix of actions created by this class.
     * @return class prefix
     */
    public static String getActionPrefix() {
        // Matches the prefix of the ACTION_ and BROADCAST_ strings, not the EXTRA_ strings.
        return("com.dortalin.find.Radio258182.PlaylistManager.");
    }

    /**
     * Set the current playlist
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Radio258182_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * saves a playlist to a file.
     * @param playlist to save
     * @param filename name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is never saved. It is reported as
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
			// Replaces any previous loader. onDestroy relies on status SAVING to leave this loader
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		        Intent localIntent = new Intent();
		        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        localIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(localIntent);
	            return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	// Reached for invalid arguments or an IOException while saving.
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Set and save the status of the PlaylistManager
     * @param status new status
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is set before persisting, so broadcastError, which reads the field, carries
    	// this status.
    	this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString(KEY_STATUS, status.name());
	        	// commit() writes synchronously, so static getStatus readers see the new value
	        	// before any broadcast that follows.
	        	editor.commit();
	        }
        }
    }
    
    /**
     * Broadcast an error intent carrying the current status.
     * @param filename name of the file, if any
     * @param playlistId id of the playlist, if any
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status first. Every caller here sets an error status before
        // calling.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }
    
    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * @return True if the status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
    	return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return True if the status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	return((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * @return True if the status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	return((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts depend on this, so none can be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only pending or running loads and builds are
		// cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isLoading() || loader.isSaving())) {
			loader.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
		}
		if ((builder != null)
				&& (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		// Persisted before the filename is checked, so isLoadingOrExpanding reports the
        		// work while it runs.
        		setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from loadIntent carry 0 (no age check). Other LOAD intents without the
                // extra get the 24-hour default.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                	// No file to load from
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
            	Playlist playlist = loadPlaylist(filename, maxAge);
            	// Cancellation is checked before the null result, so a cancelled load reports
            	// CANCELLED_LOADING rather than NOT_LOADED.
            	if (cancelled || ((loader != null) && loader.isCancelled())
            			|| ((builder != null) && builder.isCancelled())) {
            		// Operation has been cancelled, one way or another
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    	            broadcastError(filename, null);
            	} else if (playlist == null) {
            		// Unable to load playlist
    	            Intent localIntent = new Intent();
    	            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
    	            // receivers can tell why the load failed.
    	            localIntent.putExtra(EXTRA_STATUS, status.name());
    	            localIntent.putExtra(EXTRA_FILENAME, filename);
    	            broadcastManager.sendBroadcast(localIntent);
            	} else {
            		// Successful load
            		if (playlist != null) {
        	            Intent localIntent = new Intent();
        	            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            // Set before broadcasting so receivers calling getCurrentPlaylist see the
        	            // new playlist.
        	            currentPlaylist = playlist;
        	            localIntent.putExtra(EXTRA_FILENAME, filename);
        	            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	            broadcastManager.sendBroadcast(localIntent);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Input parameters
        		setStatus(PlaylistStatus.EXPANDING);
               	// A local copy, so a later setCurrentPlaylist call does not change the playlist
               	// during expansion.
               	Playlist workingPlaylist = currentPlaylist;
               	Playlist expandedPlaylist = null;
               	String playlistId = null;
               	if (workingPlaylist != null) {
               		playlistId = workingPlaylist.id;
	                // A missing resource id extra defaults to 0, which getStringArray cannot
	                // resolve.
	                int fileBaseResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titleBaseResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionBaseResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypeBaseResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test. savePlaylist then rejects it and reports
	                // ERROR_SAVING.
	                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
	            	// Build the playlist
	                if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	        broadcastError(null, workingPlaylist.id);
	        	        return;
	                } else if (workingPlaylist == null) {
	                	expandedPlaylist = null;
	    			} else {
	    				Resources resources = getResources();
	    				if (resources == null)
	    					expandedPlaylist = null;
	    				else {
	    		    		builder = new Playlist.PlaylistBuilder(workingPlaylist.id, workingPlaylist.name);
	    	    			if (builder != null) {
	    	    				String[] fileBase = resources.getStringArray(fileBaseResId);
	    	    				String[] titleBase = resources.getStringArray(titleBaseResId);
	    	    				String[] descriptionBase = resources.getStringArray(descriptionBaseResId);
	    	    				String[] trackTypeBase = resources.getStringArray(trackTypeBaseResId);
	    	    				// The builder starts from the working playlist's own bases. The
	    	    				// resource arrays are appended through addTracks.
	    	    				builder.description = workingPlaylist.description;
	    	    				builder.category = workingPlaylist.category;
	    	    				builder.author = workingPlaylist.author;
	    	    				builder.source = workingPlaylist.source;
	    	    				expandedPlaylist = builder.addTracks(fileBase, titleBase, descriptionBase, trackTypeBase).build();
	    	    			}
	    				}
	    			}
	            	
	        		// A cancelled builder takes precedence over any result and gives
	        		// CANCELLED_EXPANDING.
	        		if ( (builder != null) && builder.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	            broadcastError(null, playlistId);
	            	} else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService gets the playlist as it was before expansion.
	            		// currentPlaylist is replaced only below.
	            		AudioService.onPlaylistExpanded(workingPlaylist);
	            		if (expandedPlaylist != null) {
	    		            Intent localIntent = new Intent();
	    		            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    		            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		            // Replaced before broadcasting so receivers see the expanded playlist.
	    		            currentPlaylist = expandedPlaylist;
	    		            localIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
	    		            broadcastManager.sendBroadcast(localIntent);
	            		}
	    	            // Saving runs after the EXPANDED broadcast, so a save error arrives after
	    	            // expansion has already been reported as successful.
	    	            if (saveAfterExpanding)
	    	            	savePlaylist(expandedPlaylist, filename);
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
               } else {
            		// There is no current playlist to expand. The error is sent with neither a
            		// filename nor a playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
               }
            } else if (ACTION_SAVE.equals(action)) {
        		// Set before savePlaylist validates its arguments, so isSavingOrExpanding is true
        		// from the start.
        		setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing - cancel is handled in onStartCommand()
            }
        }
    }

    /**
     * Called when startService() is called to initiate this IntentService.
     * This is how cancels are processed. All other operations should be
     * processed in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if ( (intent != null)
    			&& ACTION_CANCEL.equals(intent.getAction())) {
    		// This runs on the main thread, so the cancel takes effect at once instead of waiting
    		// behind queued intents. The CANCEL intent is still queued and does nothing in
    		// onHandleIntent.
    		cancelled = true;
    		if (loader != null)
    			loader.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
    		if (builder != null)
    			builder.cancel();
        	// stopSelf() without an id stops the service even while intents are queued. onDestroy
        	// then cancels any remaining work.
        	stopSelf();
    	}
    	return(super.onStartCommand(intent, flags, startId));
    }

}
