/*
 * Loads, expands and saves playlists in the background as an IntentService, handling one queued
 * intent at a time on its worker thread, and reports each outcome through local broadcasts.
 * onHandleIntent picks the action: load and save go through a PlaylistLoader, and expansion goes
 * through a PlaylistBuilder filled from four string-array resources. Every step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through the static is... helpers. The loaded or expanded playlist is kept in a static field that
 * outlives the service instance. A cancel intent is acted on in onStartCommand on the main thread,
 * which flags the running loader or builder.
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

public class Radio258180_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcast names use this prefix, while extras use EXTRA_PREFIX; senders and
	 * receivers must use these exact strings.
	 */
	private static final String PREFIX = 		"com.dortalin.find.Radio258180.PlaylistManager.";
	private static final String EXTRA_PREFIX = 	"com.dortalin.find.PlaylistManager.";
	private static final String NAME = 			Radio258180_PlaylistManager.class.getSimpleName();

	private static final String INTENT_LOAD = 	PREFIX + "action.LOAD";
	private static final String INTENT_SAVE = 	PREFIX + "action.SAVE"; 	
	private static final String INTENT_EXPAND = PREFIX + "action.EXPAND";
	private static final String INTENT_CANCEL = PREFIX + "action.CANCEL";

	private static final String BCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_ERROR =  PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = 		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = 		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = 	EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = 	EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 	EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME = "com.dortalin.find.Radio258180.PlaylistManager";
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile; broadcastError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance; other code
	 * reads and replaces it through getCurrentPlaylist and setCurrentPlaylist, and expansion and
	 * saving start from it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set by a cancel intent on the main thread and checked by the worker after loading and before
	 * expanding; this class only ever sets it to true, and a new service instance starts with
	 * false.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds whichever loader is current, for a load or a save, so cancellation and onDestroy can
	 * reach the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader = null;  
	private volatile Playlist.PlaylistBuilder expander = null;
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Builds a load request with max age 0, which turns the staleness check in loadPlaylist off,
	 * so any readable file is accepted.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( INTENT_LOAD, null, context, Radio258180_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE, 0L );

		return intent;
	}


	public Radio258180_PlaylistManager() {
		super( NAME );
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}  

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a load or
	 * expansion that is occupying the worker. The cancel intent is still passed to super and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override 
	public int onStartCommand( Intent intent, int flags, int startId ) {       

		if( null != intent ) {
			String actionName = intent.getAction();
			if( INTENT_CANCEL.equals( actionName ) ) {                      
				cancelled = true;              
				if( null != loader ) {
					loader.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
				}
				if( null != expander ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Reads the status last committed by setStatus from shared preferences and gives UNKNOWN when
	 * none is stored; a stored name that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper cw ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
		if( null != prefs && prefs.contains( SHARED_PREFS_STATUS_KEY ) ) {
			String statusName = prefs.getString( SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
			status = PlaylistStatus.valueOf( statusName );
		}

		return status;
	}     

	static boolean isExpanding( ContextWrapper cw ) {
		return ( PlaylistStatus.EXPANDING == readStatus( cw ) );
	}

	static boolean isLoadingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus status = readStatus( cw );
		return ( PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status );
	}

	static boolean isSavingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus status = readStatus( cw );
		return ( PlaylistStatus.SAVING == status ||  PlaylistStatus.EXPANDING == status );
	}

	static public String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist p ) {
		currentPlaylist = p;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if( null == intent ) {
			return;
		}

		String action = intent.getAction();
		if( INTENT_LOAD.equals( action ) ) {
			// The status is set before validation, so pollers see LOADING even for a request that
			// then fails on its filename.
			setStatus( PlaylistStatus.LOADING );

			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// The fallback applies only when the extra is absent; any value of 0 or less disables
			// the age check in loadPlaylist.
			final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE, 86400000L );

			if( null == filename || "".equals( filename ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}

			Playlist p = loadPlaylist( filename, maxAge );
			// The result counts only if neither the cancel flag nor the loader or builder reports
			// cancellation; otherwise even a good playlist is dropped and CANCELLED_LOADING is
			// broadcast.
			if( !cancelled && ( null == loader || !loader.isCancelled() ) 
					&& ( null == expander || !expander.isCancelled() ) ) {

				// A null p leaves status as STALE, NOT_FOUND or ERROR_LOADING. That status is
				// reported here.
				if( null != p ) {
					if( null != p ) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction( BCAST_PLAYLIST_LOADED );
						bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

						currentPlaylist = p;
						bcastIntent.putExtra( EXTRA_FILENAME, filename );
						bcastIntent.putExtra( EXTRA_PLAYLIST_ID, p.id );
						broadcastManager.sendBroadcast( bcastIntent );
					} 
				} else {		

					Intent bcastIntent = new Intent();
					bcastIntent.setAction( BCAST_PLAYLIST_NOT_LOADED );
					bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

					bcastIntent.putExtra( EXTRA_PLAYLIST_STATUS, status.name() );
					bcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( bcastIntent );
				}

			} else {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
			}
		} else if( INTENT_EXPAND.equals( action ) ) {

			setStatus( PlaylistStatus.EXPANDING );

			//the expanded playlist
			Playlist playlist = null;

			//current playlist, if loaded
			Playlist current = currentPlaylist;
			// Expansion needs a playlist that is already loaded; without one it stops with
			// ERROR_EXPANDING.
			if( null == current ) {	
				setStatus( PlaylistStatus.ERROR_EXPANDING );    
				broadcastError( null, null );
				return;
			}
			String oldId = current.id;

			Resources r = null;
			
			int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			int descsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			String newId = intent.getStringExtra( EXTRA_FILENAME );
			// Saving follows only when asked and when newId is not the empty string; a null newId
			// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfter = ( !"".equals( newId ) ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );


			if( cancelled ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, current.id );
				return;
			} else {
				r = getResources();
				if( null != r ) {

					// The builder keeps the current id and name and, just below, its description,
					// category, author and source, so the expanded playlist carries the same
					// identity.
					expander = new Playlist.PlaylistBuilder( current.id, current.name );
					if( null != expander ) {

						String[] files = r.getStringArray( filesResId );
						String[] titles = r.getStringArray( titlesResId );
						String[] descs = r.getStringArray( descsResId );
						String[] typesStr = r.getStringArray( typesResId );

						expander.description = current.description;
						expander.category = current.category;
						expander.author = current.author;
						expander.source = current.source;

						playlist = expander.addTracks( files, titles, descs, typesStr ).build();
					} 
				}
			}

			if( null != expander && expander.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, oldId );
			} else {       	
				if( null != playlist ) {
					setStatus( PlaylistStatus.EXPANDED );

					// AudioService is told with the old playlist, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded( current );

					if( null != playlist ) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction( BCAST_PLAYLIST_EXPANDED );
						bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

						currentPlaylist = playlist;
						bcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( bcastIntent );
					}

					if( saveAfter ) {
						savePlaylist( playlist, newId );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, oldId );
				} 
			}                         
		} else if( INTENT_SAVE.equals( action ) ) {
			setStatus( PlaylistStatus.SAVING );

			// Saves a snapshot of whatever currentPlaylist holds now; if nothing is loaded,
			// savePlaylist reports ERROR_SAVING.
			final Playlist p = currentPlaylist;           
			final String filename = intent.getStringExtra( EXTRA_FILENAME );


			savePlaylist( p, filename );

		} else if( INTENT_CANCEL.equals( action ) ) {
			//cancelling is handled in onStartCommand
		}
	}


	/**
	 * Loads filename and returns the playlist only when it is fresh; otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING. Age is measured from before the load: with
	 * maxAge 1000, startMillis 5000 and timestamp 3500, fileAge is 1500 and the file is STALE. A
	 * negative age, from a timestamp in the future, is also STALE. A cancelled load returns null
	 * with status still LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAge ) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if( null != loader ) {                           
			try {
				long startMillis = System.currentTimeMillis();        
				loader.load( this, filename );
				if( !loader.isCancelled() && !loader.hasFailed() ) {              
					long fileAge = startMillis - loader.timestamp;

					if( 0 < maxAge && ( 0 > fileAge || fileAge > maxAge ) ) {

						setStatus( PlaylistStatus.STALE );

					} else {

						playlist = loader.getPlaylist( this );

						setStatus( PlaylistStatus.FRESH );

						AudioService.onPlaylistLoaded( playlist );
					}
				} else if( loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}

			} catch ( FileNotFoundException e ) {                  
				setStatus( PlaylistStatus.NOT_FOUND ); 
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}		                             		
		}	
		return playlist;
	}   


	/**
	 * Rejects a null playlist and a null or empty filename. The loader field is replaced by one
	 * wrapping the playlist, so onDestroy sees a save in progress and leaves it running while
	 * status is SAVING.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {	
		boolean error = ( null == playlist || null == filename || "".equals( filename ) );

		if( !error ) {            
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );	
			if( null != loader ) {
				try {
					loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );

					Intent bcastIntent = new Intent();
					bcastIntent.setAction( BCAST_PLAYLIST_SAVED );
					bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					bcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( bcastIntent );

				} catch ( IOException e ) {
					e.printStackTrace();
					error = true; 
				}  
			}
		}

		if( error ) {            
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null ); 
		}    
	}

	@Override
	public void onDestroy() {

		//stop the loader unless a save is under way
		if( 	PlaylistStatus.SAVING != status &&
				null != loader &&
				( loader.isLoading() || loader.isSaving() ) ) {
			loader.mode = Playlist.PlaylistLoader.StorageMode.CANCELLED;
		}

		//stop an in-progress expansion
		if( null != expander && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}	

		super.onDestroy();
	}

	/**
	 * Commits synchronously so readStatus sees the new value as soon as this returns; callers set
	 * the status before broadcastError, which reads it.
	 */
	private void setStatus( PlaylistStatus s ) {
		status = s;
		SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
		if( null != prefs ) {
			SharedPreferences.Editor editor = prefs.edit();

			if( null != editor ) {
				editor.putString( SHARED_PREFS_STATUS_KEY, s.name() );
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String id ) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction( BCAST_ERROR );
		bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		bcastIntent.putExtra( EXTRA_PLAYLIST_STATUS, status.name() );
		if( null != filename ) {
			bcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if( null != id ) {
			bcastIntent.putExtra( EXTRA_PLAYLIST_ID, id );
		}
		broadcastManager.sendBroadcast( bcastIntent );
	}


}
