/*
 * Saves a registered cache map on the IntentService's worker thread inside a foreground
 * notification, which is removed before the result goes out as a local broadcast ending in SAVED
 * or ERROR with the file name. A file with no registered map is reported the same way as a write
 * failure.
 */
package com.dortalin.find;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that cache status file.
 * It is started as a foreground service, so it shows the cache's notification while it writes.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "com.dortalin.find.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super( AudioCacheSaver.class.getSimpleName() );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		startForeground( R.id.audio_download_notification, new NotificationCompat.Builder( this, "audio_cache" )
				.setSmallIcon( android.R.drawable.stat_sys_download ).setContentTitle( getString( R.string.status_saving ) ).build() );
		String fileName = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
		AudioCacheMap map = AudioCacheService.getCacheMap( fileName );
		String result = PREFIX + "SAVED";
		try {
			if( null == map ) {
				// Thrown into the shared catch, so a missing map gets the same ERROR reply as a
				// failed write.
				throw new IOException( "no cache map for " + fileName );
			}
			map.save( this, fileName );
		} catch( IOException e ) {
			e.printStackTrace();
			result = PREFIX + "ERROR";
		}
		// stopForeground(true) also removes the notification, before the broadcast is sent.
		stopForeground( true );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( result ).addCategory( Intent.CATEGORY_DEFAULT )
				.putExtra( AudioCacheService.EXTRA_FILENAME, fileName ) );
	}
}
