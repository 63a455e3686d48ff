/*
 * Handles SET_DOWNLOADED on the IntentService's worker thread under a foreground notification. It
 * takes the map registered for the given file, else loads it from disk, else starts an empty one,
 * marks the key cached and DOWNLOADED at the given path, and writes the whole map back. The reply
 * is a local broadcast ending in SAVED with the path, key and the autoplay flag and intent, or
 * ending in ERROR with only the key.
 */
package com.dortalin.find;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache status file that is not the current one: KEY is marked
 * cached and DOWNLOADED at PATH in AUDIO_CACHE_FILENAME. The autoplay extras are passed back.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "com.dortalin.find.AudioCacheUpdater.broadcast.";
	private static final String ACTION_SET_DOWNLOADED = "com.dortalin.find.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_KEY = "com.dortalin.find.extra.KEY";
	private static final String EXTRA_PATH = "com.dortalin.find.extra.PATH";

	public AudioCacheUpdater() {
		super( AudioCacheUpdater.class.getSimpleName() );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		startForeground( R.id.audio_download_notification, new NotificationCompat.Builder( this, "audio_cache" )
				.setSmallIcon( android.R.drawable.stat_sys_download ).setContentTitle( getString( R.string.status_saving ) ).build() );
		// Any other action returns before a file is touched and sends no broadcast.
		if( !ACTION_SET_DOWNLOADED.equals( intent.getAction() ) ) {
			return;
		}
		String fileName = intent.getStringExtra( "com.dortalin.find.extra.AUDIO_CACHE_FILENAME" );
		String key = intent.getStringExtra( EXTRA_KEY );
		String path = intent.getStringExtra( EXTRA_PATH );
		// The success reply is built first so it carries the request's extras; on failure it is
		// swapped for a bare ERROR intent.
		Intent result = new Intent( PREFIX + "SAVED" ).putExtra( EXTRA_PATH, path )
				.putExtra( AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra( AudioCacheService.EXTRA_AUTOPLAY, false ) )
				.putExtra( AudioCacheService.EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) intent.getParcelableExtra( AudioCacheService.EXTRA_AUTOPLAY_INTENT ) );
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap( fileName );
			if( null == map ) {
				try {
					// Loading from disk lets the update reach a file that nobody has registered; a
					// missing file just means an empty map.
					map = AudioCacheMap.load( this, fileName );
				} catch( FileNotFoundException e ) {
					map = new AudioCacheMap( null );
				}
			}
			// Path and cached are set before the status, so a status listener on a registered map
			// sees the entry already complete.
			map.setPath( key, path );
			map.setCached( key, true );
			map.setStatus( key, CacheItem.CacheState.DOWNLOADED );
			// A map loaded here is saved but not registered with AudioCacheService.
			map.save( this, fileName );
		} catch( IOException e ) {
			e.printStackTrace();
			result = new Intent( PREFIX + "ERROR" );
		}
		stopForeground( true );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( result.addCategory( Intent.CATEGORY_DEFAULT ).putExtra( EXTRA_KEY, key ) );
	}
}
