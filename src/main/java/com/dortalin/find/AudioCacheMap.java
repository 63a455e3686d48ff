/*
 * Tracks per-URI cache entries in a concurrent map and turns them to and from a JSON object whose
 * "entries" array holds key, cached, path, state and progress. Setters create entries on demand
 * through entry(); getters never create one and answer NONE, false or an empty copy for a null or
 * unknown key. setStatus tells statusListener only about a real change, and merge reports each
 * cached file it deletes to deleteListener. Both listener fields are read once into a local, so
 * one cleared on another thread after the null check is still called with the value read.
 */
package com.dortalin.find;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, by source URI. A cache status file in the app's files holds one map as
 * JSON; AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater read and write it through save and load.
 * The cached audio files themselves live under getDirectory().
 */
public class AudioCacheMap {

	public interface Listener {
		void onFileDeleted( String key, String path, boolean result );
	}

	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap( null );

	public volatile Listener deleteListener;
	public volatile StatusListener statusListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap( Listener deleteListener ) {
		this.deleteListener = deleteListener;
	}

	public boolean contains( String key ) {
		return null != key && items.containsKey( key );
	}

	/**
	 * Stores a fresh empty item for an unknown key, so every setter writes to a live entry; a null
	 * key makes the ConcurrentHashMap throw.
	 */
	private CacheItem entry( String key ) {
		CacheItem item = items.get( key );
		if( null == item ) {
			item = new CacheItem();
			items.put( key, item );
		}
		return item;
	}

	public void setStatus( String key, CacheItem.CacheState state ) {
		CacheItem item = entry( key );
		// Setting the state an entry already has notifies nobody.
		if( item.state != state ) {
			item.state = state;
			StatusListener listener = statusListener;
			if( null != listener ) {
				listener.onStatusChanged( key, state );
			}
		}
	}

	public CacheItem.CacheState getStatus( String key ) {
		CacheItem item = null == key ? null : items.get( key );
		return null == item ? CacheItem.CacheState.NONE : item.state;
	}

	public void setCached( String key, boolean cached ) {
		entry( key ).cached = cached;
	}

	public boolean isCached( String key ) {
		CacheItem item = null == key ? null : items.get( key );
		return null != item && item.cached;
	}

	/**
	 * @return a copy of the entry, or an empty one for an untracked key.
	 */
	public CacheItem getItem( String key ) {
		CacheItem item = null == key ? null : items.get( key );
		// A copy is returned, so callers cannot change the stored entry through it.
		return null == item ? CacheItem.empty() : item.copy();
	}

	public void setProgress( String key, int progress ) {
		entry( key ).progress = progress;
	}

	/**
	 * @return the entry's file, "" when it has none.
	 */
	public String getPath( String key ) {
		return getItem( key ).fileName;
	}

	public void setPath( String key, String path ) {
		entry( key ).fileName = path;
	}

	/**
	 * The folder of the cached audio: the app's own music folder on external storage.
	 */
	public String getDirectory() {
		// The path is built from the external storage root and this class's package, giving
		// ".../Android/data/com.dortalin.find/files/Music", not asked of the context.
		return new File( Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC ).getPath();
	}

	/**
	 * A new file in getDirectory() for the key, named after the URI's last part.
	 */
	public String createPath( String key ) {
		String name = Uri.parse( key ).getLastPathSegment();
		// Characters other than letters, digits, dot, underscore and dash become underscores, so
		// "my song (1).mp3" gives "my_song__1_.mp3"; a URI with no last segment falls back to
		// "audio".
		name = null == name ? "audio" : name.replaceAll( "[^A-Za-z0-9._-]", "_" );
		// The key's hash in hex and the current time keep repeated downloads of one name apart; a
		// hash of 255 at time 1000 gives "ff_1000_" followed by the name.
		return new File( getDirectory(), Integer.toHexString( key.hashCode() ) + "_" + System.currentTimeMillis() + "_" + name ).getPath();
	}

	/**
	 * Takes the other map's entries. Where both know a key, the other's wins unless only this one is
	 * cached; a cached file of this map that the other replaces is deleted.
	 */
	public void merge( AudioCacheMap other ) {
		for( Map.Entry<String, CacheItem> e : other.items.entrySet() ) {
			CacheItem mine = items.get( e.getKey() );
			CacheItem theirs = e.getValue();
			// A cached entry here is never replaced by an uncached one from the other map.
			if( null != mine && mine.cached && !theirs.cached ) {
				continue;
			}
			// When both are cached at different files this map's file is deleted first and the
			// listener hears whether that worked; an uncached entry here is replaced without
			// deleting anything.
			if( null != mine && mine.cached && !mine.fileName.equals( theirs.fileName ) ) {
				boolean deleted = new File( mine.fileName ).delete();
				Listener listener = deleteListener;
				if( null != listener ) {
					listener.onFileDeleted( e.getKey(), mine.fileName, deleted );
				}
			}
			// Storing a copy keeps the two maps from sharing item objects.
			items.put( e.getKey(), theirs.copy() );
		}
	}

	/**
	 * @throws java.io.FileNotFoundException when there is no such cache file.
	 */
	static AudioCacheMap load( Context context, String fileName ) throws IOException {
		InputStream in = context.openFileInput( fileName );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			// Reads until read returns no bytes, -1 at the end of the file.
			for( int n; 0 < ( n = in.read( buffer ) ); ) {
				bytes.write( buffer, 0, n );
			}
		} finally {
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap( null );
		try {
			// A missing field or wrong type throws JSONException and an unknown state name makes
			// valueOf throw IllegalArgumentException; both become an IOException naming the file,
			// and no partial map is returned.
			JSONArray entries = new JSONObject( bytes.toString( "UTF-8" ) ).getJSONArray( "entries" );
			for( int i = 0; i < entries.length(); i++ ) {
				JSONObject e = entries.getJSONObject( i );
				CacheItem item = new CacheItem();
				item.cached = e.getBoolean( "cached" );
				item.fileName = e.getString( "path" );
				item.state = CacheItem.CacheState.valueOf( e.getString( "state" ) );
				item.progress = e.getInt( "progress" );
				// A key that appears twice in the file keeps its last entry.
				map.items.put( e.getString( "key" ), item );
			}
		} catch( JSONException | IllegalArgumentException e ) {
			throw new IOException( fileName + ": " + e.getMessage(), e );
		}
		return map;
	}

	void save( Context context, String fileName ) throws IOException {
		String text;
		try {
			JSONArray entries = new JSONArray();
			// Iterating the ConcurrentHashMap while other threads write does not throw, but may
			// include or miss entries changed meanwhile.
			for( Map.Entry<String, CacheItem> e : items.entrySet() ) {
				CacheItem item = e.getValue();
				entries.put( new JSONObject().put( "key", e.getKey() ).put( "cached", item.cached )
						.put( "path", item.fileName ).put( "state", item.state.name() ).put( "progress", item.progress ) );
			}
			text = new JSONObject().put( "entries", entries ).toString();
		} catch( JSONException e ) {
			throw new IOException( e );
		}
		// The whole JSON text is built before the file is opened, so a build error leaves the old
		// file as it was; MODE_PRIVATE then replaces its contents.
		OutputStream out = context.openFileOutput( fileName, Context.MODE_PRIVATE );
		try {
			out.write( text.getBytes( "UTF-8" ) );
		} finally {
			out.close();
		}
	}
}
