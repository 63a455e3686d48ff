/*
 * Loads a cache status file on the IntentService's worker thread and answers with a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR, carrying the file name and the
 * request's MERGE_AND_DELETE flag. Only a successful load registers a map with AudioCacheService.
 */
package com.dortalin.find;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache status file FILENAME and registers its map under that name with AudioCacheService,
 * which takes it from there when the LOADED broadcast arrives. MERGE_AND_DELETE is passed back.
 */
public class AudioCacheLoader extends IntentService {

	private static final String PREFIX = "com.dortalin.find.AudioCacheLoader.broadcast.";
	private static final String EXTRA_MERGE_AND_DELETE = "com.dortalin.find.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super( AudioCacheLoader.class.getSimpleName() );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		String fileName = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
		String result = PREFIX + "LOADED";
		try {
			AudioCacheService.putCacheMap( fileName, AudioCacheMap.load( this, fileName ) );
		} catch( FileNotFoundException e ) {
			result = PREFIX + "FILE_NOT_FOUND";
		} catch( IOException e ) {
			e.printStackTrace();
			result = PREFIX + "ERROR";
		}
		// Receivers must list CATEGORY_DEFAULT in their filters, since a filter matches only when
		// it holds every category of the intent.
		LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( result ).addCategory( Intent.CATEGORY_DEFAULT )
				.putExtra( AudioCacheService.EXTRA_FILENAME, fileName )
				.putExtra( EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false ) ) );
	}
}
