/*
 * IntentService that handles one ringtone request per Intent on its worker thread. Each request
 * carries an AudioItem, an optional asset folder and a RingtoneManager type. The outcome is never
 * thrown back to the caller; it is announced as one of two local broadcasts in the default
 * category, BROADCAST_RINGTONE_SET or BROADCAST_ERROR, so a LocalBroadcastManager receiver must
 * listen for both. From Android 10 on, the file is written through a new MediaStore entry; on
 * older versions it is written first and then registered by its path.
 */
package com.dortalin.find;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's audio, an asset or the remote file, to the shared folder for its sound type,
 * registers it with MediaStore and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.dortalin.find.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super( SetRingtoneService.class.getSimpleName() );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		AudioItem item = intent.getParcelableExtra( EXTRA_AUDIO_ITEM );
		String folder = intent.getStringExtra( EXTRA_AUDIO_FOLDER );
		// A missing type counts as a ringtone.
		int type = intent.getIntExtra( EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE );
		String result = BROADCAST_RINGTONE_SET;
		try {
			// Notification and alarm each get their own shared folder; any other type falls back
			// to the ringtones folder.
			String directory = RingtoneManager.TYPE_NOTIFICATION == type ? Environment.DIRECTORY_NOTIFICATIONS
					: RingtoneManager.TYPE_ALARM == type ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The file name is the URI's last path segment, so "sounds/bell.mp3" gives "bell.mp3";
			// before Q, FileOutputStream overwrites a file of that name.
			String name = Uri.parse( item.uri ).getLastPathSegment();
			// Assets are opened under the folder when one is given, so folder "tones" and uri
			// "bell.mp3" open "tones/bell.mp3"; otherwise item.uri is read as a URL.
			InputStream in = item.isAsset()
					? getAssets().open( TextUtils.isEmpty( folder ) ? item.uri : folder + "/" + item.uri )
					: new URL( item.uri ).openStream();

			ContentValues values = new ContentValues();
			// An empty title falls back to the file name.
			values.put( MediaStore.MediaColumns.TITLE, TextUtils.isEmpty( item.title ) ? name : item.title );
			values.put( MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg" );
			// For the three known types exactly one of these flags is true, and the entry is never
			// marked as music.
			values.put( MediaStore.Audio.AudioColumns.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE == type );
			values.put( MediaStore.Audio.AudioColumns.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION == type );
			values.put( MediaStore.Audio.AudioColumns.IS_ALARM, RingtoneManager.TYPE_ALARM == type );
			values.put( MediaStore.Audio.AudioColumns.IS_MUSIC, false );
			Uri uri;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
				// Scoped storage: MediaStore places the file in the folder and hands out its stream.
				values.put( MediaStore.MediaColumns.DISPLAY_NAME, name );
				values.put( MediaStore.MediaColumns.RELATIVE_PATH, directory );
				uri = getContentResolver().insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
				// Closed here because copy, which normally closes the input, is not reached on
				// this path.
				if( null == uri ) {
					in.close();
					throw new IOException( "MediaStore refused " + name );
				}
				// copy closes both streams, also when reading or writing fails.
				copy( in, getContentResolver().openOutputStream( uri ) );
			} else {
				File dir = Environment.getExternalStoragePublicDirectory( directory );
				// The result of mkdirs is not checked; a folder that still does not exist makes
				// the FileOutputStream below throw an IOException, which ends in BROADCAST_ERROR.
				dir.mkdirs();
				File file = new File( dir, name );
				copy( in, new FileOutputStream( file ) );
				// Before Q the entry points at the file through the DATA column, so the file is
				// written before the insert.
				values.put( MediaStore.MediaColumns.DATA, file.getAbsolutePath() );
				uri = getContentResolver().insert( MediaStore.Audio.Media.getContentUriForPath( file.getAbsolutePath() ), values );
				if( null == uri ) {
					throw new IOException( "MediaStore refused " + file );
				}
			}
			// Reached only with a non-null entry URI, so this call never sets the default to null.
			RingtoneManager.setActualDefaultRingtoneUri( this, type, uri );
		} catch( IOException | RuntimeException e ) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		// Sent exactly once per intent, on success and on failure alike.
		LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( result ).addCategory( Intent.CATEGORY_DEFAULT ) );
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1, then closes the input and the output in
	 * that order, whether or not the copy succeeded.
	 */
	private static void copy( InputStream in, OutputStream out ) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for( int n; 0 < ( n = in.read( buffer ) ); ) {
				out.write( buffer, 0, n );
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
