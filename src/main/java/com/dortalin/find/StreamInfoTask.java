/*
 * Task that takes a stream URL, fetches /7.html from the same protocol, host and port, strips the
 * tags and parses seven comma-separated values into a StreamInfo. doInBackground keeps the URL in
 * url and a failure code in errorCode, which stays 0 on success. onPostExecute then reports to the
 * TrackLoadCallback given to the constructor: onError first when errorCode is not 0, then onLoaded
 * with the result.
 */
package com.dortalin.find;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page /7.html of a stream's server:
 * current listeners, stream status, peak, max, unique listeners, bitrate and song title.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

	/**
	 * onError may come first (-1: no status page there, -2: no answer in time, -3: not a SHOUTcast
	 * status line); onLoaded always follows, with StreamInfo.empty() when nothing was read. Neither
	 * comes after a cancel.
	 */
	public interface TrackLoadCallback {
		void onLoaded( StreamInfo info );

		void onError( String url, int code );
	}

	private final TrackLoadCallback callback;
	private String url;
	private int errorCode;

	public StreamInfoTask( TrackLoadCallback callback ) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground( String... urls ) {
		url = urls[0];
		try {
			URL stream = new URL( url );
			HttpURLConnection c = (HttpURLConnection) new URL( stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html" ).openConnection();
			// SHOUTcast v1 answers the status page only to browsers.
			c.setRequestProperty( "User-Agent", "Mozilla/5.0" );
			// A connect or read wait past 10 s throws SocketTimeoutException, an
			// InterruptedIOException, which becomes code -2.
			c.setConnectTimeout( 10000 );
			c.setReadTimeout( 10000 );
			String body;
			try {
				// Any answer other than 200 gives code -1, the same as a connection failure.
				if( HttpURLConnection.HTTP_OK != c.getResponseCode() ) {
					errorCode = -1;
					return StreamInfo.empty();
				}
				InputStream in = c.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// A cancel stops reading early; the partial body is still parsed below.
				for( int n; 0 < ( n = in.read( buffer ) ) && !isCancelled(); ) {
					bytes.write( buffer, 0, n );
				}
				in.close();
				// ISO-8859-1 maps every byte to one char, so no byte sequence is rejected.
				body = bytes.toString( "ISO-8859-1" );
			} finally {
				// Runs on the early non-200 return too.
				c.disconnect();
			}
			// Limit 7 keeps commas inside the song title: "<body>12,1,40,100,9,128,Song,
			// Title</body>" gives six numbers and "Song, Title".
			String[] fields = body.replaceAll( "<[^>]*>", "" ).trim().split( ",", 7 );
			// Fewer than seven values means the page is not a status line, so code -3.
			if( 7 != fields.length ) {
				errorCode = -3;
				return StreamInfo.empty();
			}
			StreamInfo info = new StreamInfo();
			info.currentListeners = Integer.parseInt( fields[0].trim() );
			info.streamStatus = Integer.parseInt( fields[1].trim() );
			info.peakListeners = Integer.parseInt( fields[2].trim() );
			info.maxListeners = Integer.parseInt( fields[3].trim() );
			info.uniqueListeners = Integer.parseInt( fields[4].trim() );
			info.bitrate = Integer.parseInt( fields[5].trim() );
			// Html.fromHtml decodes entities left in the title, so "&amp;" becomes "&".
			info.songTitle = Html.fromHtml( fields[6] ).toString().trim();
			return info;
		} catch( NumberFormatException e ) {
			errorCode = -3;
		} catch( InterruptedIOException e ) {
			errorCode = -2;
		} catch( IOException e ) {
			errorCode = -1;
		}
		return StreamInfo.empty();
	}

	@Override
	protected void onPostExecute( StreamInfo info ) {
		if( 0 != errorCode ) {
			callback.onError( url, errorCode );
		}
		callback.onLoaded( info );
	}
}
