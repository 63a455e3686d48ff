/*
 * Runs as an IntentService: requests queue up and onHandleIntent takes them one at a time on a
 * worker thread, while onStartCommand sees every intent on the main thread as it arrives. A CANCEL
 * is recorded there in the shared cancelled map, and the worker checks that map against the
 * request's TIMESTAMP. Bytes go to a .part file that is renamed to TO_PATH only when complete, and
 * each step is broadcast with the request's extras attached.
 */
package com.dortalin.find;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and tells AudioCacheService how it
 * goes through local broadcasts. A CANCEL for a URI stops its download, running or still queued.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.dortalin.find.FileDownloader.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST = PREFIX + "broadcast.";
	private static final String EXTRA_TO_PATH = "com.dortalin.find.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.dortalin.find.extra.ACCEPT_HEADER";
	private static final String EXTRA_CACHE_FILENAME = "com.dortalin.find.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = "com.dortalin.find.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dortalin.find.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * When each URI was last cancelled: a download requested before that time is cancelled.
	 */
	private final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super( FileDownloader.class.getSimpleName() );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if( null != intent && ACTION_CANCEL.equals( intent.getAction() ) ) {
			String uri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
			if( null != uri ) {
				// Recorded on arrival rather than when the queue reaches it, so it stops a
				// download that is already running; without a TIMESTAMP the cancel counts as of
				// now.
				cancelled.put( uri, intent.getLongExtra( EXTRA_TIMESTAMP, System.currentTimeMillis() ) );
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	private boolean isCancelled( String uri, long requested ) {
		Long at = cancelled.get( uri );
		// A cancel counts only if it is not older than the request: a request at 1000 is stopped
		// by a cancel at 1000 or 1500 but not by one at 900, so asking again after a cancel goes
		// ahead.
		return null != at && at >= requested;
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		// A CANCEL also arrives here through the queue, with nothing left to do.
		if( null == intent || ACTION_CANCEL.equals( intent.getAction() ) ) {
			return;
		}
		String uri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
		String toPath = intent.getStringExtra( EXTRA_TO_PATH );
		// A request without TIMESTAMP counts as 0, so any cancel recorded for its URI stops it.
		long requested = intent.getLongExtra( EXTRA_TIMESTAMP, 0L );
		File target = new File( toPath );
		File part = new File( toPath + ".part" );
		try {
			// A file already there is an error unless OVERWRITE is set.
			if( target.exists() && !intent.getBooleanExtra( AudioCacheService.EXTRA_OVERWRITE, false ) ) {
				throw new IOException( toPath + " exists" );
			}
			HttpURLConnection c = (HttpURLConnection) new URL( uri ).openConnection();
			c.setConnectTimeout( 15000 );
			c.setReadTimeout( 15000 );
			String accept = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
			if( null != accept ) {
				c.setRequestProperty( "Accept", accept );
			}
			try {
				if( HttpURLConnection.HTTP_OK != c.getResponseCode() ) {
					throw new IOException( uri + ": HTTP " + c.getResponseCode() );
				}
				String type = null == c.getContentType() ? "" : c.getContentType().toLowerCase( Locale.US );
				ArrayList<String> refused = intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
				if( null != refused ) {
					for( String t : refused ) {
						// Prefix match ignoring case: a refused "audio/" rejects "audio/mpeg".
						if( type.startsWith( t.toLowerCase( Locale.US ) ) ) {
							throw new IOException( uri + ": refused type " + type );
						}
					}
				}
				// -1 when the server gives no length; it is passed on unchanged as TOTAL_BYTES.
				long total = c.getContentLength();
				send( result( intent, "DOWNLOADING" ) );
				target.getParentFile().mkdirs();
				InputStream in = c.getInputStream();
				OutputStream out = new FileOutputStream( part );
				long done = 0;
				try {
					byte[] buffer = new byte[16384];
					for( int n; 0 < ( n = in.read( buffer ) ); ) {
						// Checked before each write, so a cancel stops the copy within one buffer.
						if( isCancelled( uri, requested ) ) {
							break;
						}
						out.write( buffer, 0, n );
						done += n;
						send( result( intent, "PROGRESS" ).putExtra( "com.dortalin.find.extra.PROGRESS_BYTES", done )
								.putExtra( "com.dortalin.find.extra.TOTAL_BYTES", total ) );
					}
				} finally {
					in.close();
					out.close();
				}
				// Checked again because the loop may have ended by break; the partial file is then
				// removed.
				if( isCancelled( uri, requested ) ) {
					part.delete();
					send( result( intent, "CANCELLED" ) );
					return;
				}
				if( !part.renameTo( target ) ) {
					throw new IOException( "cannot write " + toPath );
				}
				send( result( intent, "DOWNLOADED" ) );
			} finally {
				c.disconnect();
			}
		} catch( IOException e ) {
			// Any failure, including a failed rename, removes the partial file before ERROR goes
			// out.
			part.delete();
			send( result( intent, "ERROR" ).putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() ) );
		}
	}

	/**
	 * A broadcast that carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the autoplay ones.
	 */
	private static Intent result( Intent request, String what ) {
		return new Intent( BROADCAST + what ).addCategory( Intent.CATEGORY_DEFAULT ).putExtras( request );
	}

	private void send( Intent intent ) {
		LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
	}
}
