/*
 * Holds an ordered list of tracks with a current index, which previous and next move through a
 * play order. That order is either the index order or, under SHUFFLE, a cached random permutation
 * that is redrawn when the size changes or when next wraps. PlaylistBuilder makes playlists from
 * string arrays and, in its id-and-name form, replaces live .pls or .m3u entries by the streams
 * fetched from them. PlaylistLoader writes and reads a playlist, with its modes, current index and
 * player state, as JSON in the app's private files. The builder and the loader each keep a
 * volatile state that another thread may set to cancelled.
 */
package com.dortalin.find;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A station's tracks with the current index and the shuffle and repeat modes that move it.
 * A playlist is identified by its id, the "Radio2581xx/radio_playlist_…" key; ownerClassName is the
 * screen that shows it.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * MANUAL is a press of previous or next; TRACK_ENDED is the player reaching a track's end.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistSource { AUTOMATIC }

	public String id;
	public String ownerClassName;
	public String name;
	/**
	 * The asset folder of ASSET tracks; none means assets/ itself.
	 */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String description;
	public String category;
	public String author;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 means no current track: getCurrentItem then gives null, next starts at the first place in
	 * the play order, and previous starts at the last.
	 */
	private int currentIndex = -1;
	/**
	 * The play order under SHUFFLE, a permutation of the indexes made when first needed.
	 */
	private int[] shuffleOrder;
	private final Random random = new Random();

	Playlist( String id, List<AudioItem> items ) {
		this.id = id;
		// The list is kept as passed, not copied.
		this.items = items;
	}

	/**
	 * True when the station's arrays name a live stream through a .pls or .m3u playlist, which
	 * only the manager's worker thread may fetch and expand.
	 */
	public static boolean isExpandable( Context context, int typesRes, int filesRes ) {
		Resources r = context.getResources();
		String[] types = r.getStringArray( typesRes );
		String[] files = r.getStringArray( filesRes );
		// Stops at the shorter array, so unpaired entries are ignored.
		for( int i = 0; i < types.length && i < files.length; i++ ) {
			if( AudioItem.TrackType.fromName( types[i] ).isLive() && isPlaylistUrl( files[i] ) ) {
				return true;
			}
		}
		return false;
	}

	static boolean isPlaylistUrl( String url ) {
		// Only the path before any query is tested, ignoring case: a URL ending in
		// "/list.PLS?id=7" counts, and one ending in "/a.mp3?f=.pls" does not.
		String path = url.toLowerCase( Locale.US );
		int query = path.indexOf( '?' );
		if( 0 <= query ) {
			path = path.substring( 0, query );
		}
		return path.endsWith( ".pls" ) || path.endsWith( ".m3u" );
	}

	public int size() {
		return items.size();
	}

	/**
	 * @return the item, or null when the index is out of range.
	 */
	public AudioItem getItem( int index ) {
		return isValidIndex( index ) ? items.get( index ) : null;
	}

	public boolean isValidIndex( int index ) {
		return 0 <= index && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex( int index ) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem( currentIndex );
	}

	public boolean isCurrentIndex( int index ) {
		// Validity is checked too, so with no current track (-1) no position counts as current.
		return isValidIndex( index ) && index == currentIndex;
	}

	public String getUri( int index ) {
		AudioItem item = getItem( index );
		return null == item ? null : item.uri;
	}

	public int indexOf( AudioItem item ) {
		for( int i = 0; i < items.size(); i++ ) {
			// Compared by isSameAs, unlike indexOfUri, which compares uri only; the first match
			// wins.
			if( items.get( i ).isSameAs( item ) ) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri( String uri ) {
		for( int i = 0; i < items.size(); i++ ) {
			if( TextUtils.equals( items.get( i ).uri, uri ) ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves back one place in the play order, from the first to the last.
	 */
	public void previous() {
		int[] order = playOrder();
		if( 0 < order.length ) {
			int position = positionOf( order, currentIndex );
			// Wraps from the first place to the last, and under shuffle steps back through the
			// same permutation that next uses. Example: with order {2,0,1}, current 0 gives 2 and
			// current 2 gives 1.
			currentIndex = order[0 < position ? position - 1 : order.length - 1];
		}
	}

	/**
	 * Moves on one place in the play order. At a track's end ONE_TRACK keeps the track, and past the
	 * last track only ALL_TRACKS starts again; a manual move always goes round.
	 *
	 * @return false when there is no track to go on to.
	 */
	public boolean next( AdvanceReason reason ) {
		int[] order = playOrder();
		if( 0 == order.length ) {
			return false;
		}
		boolean manual = AdvanceReason.MANUAL == reason;
		// Only an automatic advance repeats one track, and only when there is a valid current
		// track; the index is left alone and true tells the caller to play it again.
		if( !manual && RepeatMode.ONE_TRACK == repeatMode && isValidIndex( currentIndex ) ) {
			return true;
		}
		// Example: SEQUENTIAL with 3 tracks at index 2 is at the last place, so MANUAL or
		// ALL_TRACKS go to 0, while TRACK_ENDED with OFF returns false and leaves the index at 2.
		int position = positionOf( order, currentIndex );
		if( position + 1 < order.length ) {
			currentIndex = order[position + 1];
			return true;
		}
		if( manual || RepeatMode.ALL_TRACKS == repeatMode ) {
			// Dropping the permutation makes playOrder draw a new shuffle for the next round; in
			// SEQUENTIAL it changes nothing.
			shuffleOrder = null;
			currentIndex = playOrder()[0];
			return true;
		}
		return false;
	}

	private int[] playOrder() {
		int n = items.size();
		if( ShuffleMode.SHUFFLE == shuffleMode ) {
			// Drawn again when absent or when the track count no longer matches; otherwise the
			// same array comes back each time, which keeps previous and next in step.
			if( null == shuffleOrder || shuffleOrder.length != n ) {
				List<Integer> order = new ArrayList<Integer>();
				for( int i = 0; i < n; i++ ) {
					order.add( i );
				}
				Collections.shuffle( order, random );
				shuffleOrder = new int[n];
				for( int i = 0; i < n; i++ ) {
					shuffleOrder[i] = order.get( i );
				}
			}
			return shuffleOrder;
		}
		// SEQUENTIAL builds the identity order on each call, so switching modes needs no reset.
		int[] order = new int[n];
		for( int i = 0; i < n; i++ ) {
			order[i] = i;
		}
		return order;
	}

	private static int positionOf( int[] order, int index ) {
		for( int i = 0; i < order.length; i++ ) {
			if( order[i] == index ) {
				return i;
			}
		}
		// -1 for an index not in the order, which callers treat as before the first place.
		return -1;
	}

	/**
	 * The same playlist, by id, whatever its content.
	 */
	public boolean isSamePlaylist( Playlist other ) {
		// A null id never matches, not even another null id.
		return null != other && null != id && id.equals( other.id );
	}

	/**
	 * The same playlist with the same tracks.
	 */
	public boolean contentEquals( Object o ) {
		if( !( o instanceof Playlist ) ) {
			return false;
		}
		Playlist other = (Playlist) o;
		// Items are compared with List.equals, so track order and each AudioItem's equals decide
		// the result; modes, current index and player state are not compared.
		return isSamePlaylist( other ) && TextUtils.equals( name, other.name )
				&& TextUtils.equals( folder, other.folder ) && items.equals( other.items );
	}

	/**
	 * Builds a playlist: on a screen from its resource arrays, as they are; on a manager's worker
	 * thread from the same arrays, where a live .pls or .m3u entry is fetched and replaced by the
	 * streams it lists. cancel() may be called from another thread while build() runs.
	 */
	public static class PlaylistBuilder {

		private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		public String id;
		public String ownerClassName;
		public String name;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public String description;
		public String category;
		public String author;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private boolean expand;
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection connection;

		/**
		 * Leaves expand off, so build keeps .pls and .m3u entries as single tracks and fetches
		 * nothing.
		 */
		public PlaylistBuilder( Context context ) {
		}

		/**
		 * The manager's form. The owner screen is named by the id's first part ("Radio258178/…").
		 */
		public PlaylistBuilder( String id, String name ) {
			this.id = id;
			this.name = name;
			// Example: id "Radio258178/radio_playlist_x" gives "com.dortalin.find.Radio258178"; an
			// id with no slash, or starting with one, leaves ownerClassName null.
			int slash = null == id ? -1 : id.indexOf( '/' );
			if( 0 < slash ) {
				ownerClassName = Playlist.class.getPackage().getName() + "." + id.substring( 0, slash );
			}
			expand = true;
		}

		public PlaylistBuilder fromResources( Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes ) {
			Resources r = context.getResources();
			addItems( r.getStringArray( filesRes ), r.getStringArray( titlesRes ),
					r.getStringArray( descriptionsRes ), r.getStringArray( typesRes ) );
			return this;
		}

		public PlaylistBuilder addTracks( String[] files, String[] titles, String[] descriptions, String[] types ) {
			addItems( files, titles, descriptions, types );
			return this;
		}

		private void addItems( String[] files, String[] titles, String[] descriptions, String[] types ) {
			// Indexed by the files array, so the other three arrays must be at least as long.
			for( int i = 0; i < files.length; i++ ) {
				items.add( new AudioItem( files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName( types[i] ) ) );
			}
		}

		/**
		 * @return the playlist, or null when a fetch failed or the build was cancelled.
		 */
		public Playlist build() {
			// A cancel before build starts returns null at once.
			if( State.CANCELLED == state ) {
				return null;
			}
			state = State.RUNNING;
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			try {
				for( AudioItem item : items ) {
					// Only the manager's form expands, and only live entries whose path ends in
					// .pls or .m3u; every other item is kept as it is, in order.
					if( expand && item.trackType.isLive() && isPlaylistUrl( item.uri ) ) {
						tracks.addAll( expand( item ) );
					} else {
						tracks.add( item );
					}
					// Checked after each entry, so a cancel takes effect between fetches; a fetch
					// in progress is instead cut by cancel's disconnect and ends in the catch
					// below.
					if( isCancelled() ) {
						return null;
					}
				}
			} catch( IOException e ) {
				// A failure caused by cancel keeps state CANCELLED, while any other failure ends
				// as FINISHED; null is returned either way.
				if( !isCancelled() ) {
					e.printStackTrace();
					state = State.FINISHED;
				}
				return null;
			}
			state = State.FINISHED;

			// The builder's fields are copied at this point, so changing them after build leaves
			// the returned playlist as it is; folder is never set here.
			Playlist playlist = new Playlist( id, tracks );
			playlist.ownerClassName = ownerClassName;
			playlist.name = name;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.source = source;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			return playlist;
		}

		/**
		 * The streams a .pls or .m3u entry lists, under their own titles where the list gives them.
		 */
		private List<AudioItem> expand( AudioItem entry ) throws IOException {
			List<AudioItem> streams = new ArrayList<AudioItem>();
			// The format is chosen by ".pls" anywhere in the URL; anything else is read as M3U.
			boolean pls = entry.uri.toLowerCase( Locale.US ).contains( ".pls" );
			List<String> titles = new ArrayList<String>();
			String pendingTitle = null;
			for( String line : fetch( entry.uri ) ) {
				line = line.trim();
				if( pls ) {
					int eq = line.indexOf( '=' );
					// Keys such as File1 and Title1 match by prefix, ignoring case; a line with no
					// '=', or one starting with '=', is skipped.
					String key = 0 < eq ? line.substring( 0, eq ).toLowerCase( Locale.US ) : "";
					if( key.startsWith( "file" ) ) {
						// Each PLS stream takes the entry's title for now; titles are matched to
						// streams by order below, not by the number in the key.
						streams.add( new AudioItem( line.substring( eq + 1 ).trim(), entry.title, entry.description, AudioItem.TrackType.LIVE ) );
					} else if( key.startsWith( "title" ) ) {
						titles.add( line.substring( eq + 1 ).trim() );
					}
				} else if( line.startsWith( "#EXTINF:" ) ) {
					int comma = line.indexOf( ',' );
					// An #EXTINF title applies only to the next URI line and is cleared after it;
					// a missing or empty title keeps the entry's own.
					pendingTitle = 0 < comma ? line.substring( comma + 1 ).trim() : null;
				} else if( 0 < line.length() && !line.startsWith( "#" ) ) {
					streams.add( new AudioItem( line, TextUtils.isEmpty( pendingTitle ) ? entry.title : pendingTitle,
							entry.description, AudioItem.TrackType.LIVE ) );
					pendingTitle = null;
				}
			}
			// Example: File1 and File2 with only Title1 give the first stream that title and leave
			// the second with the entry's title; extra titles are ignored.
			for( int i = 0; i < streams.size() && i < titles.size(); i++ ) {
				if( !TextUtils.isEmpty( titles.get( i ) ) ) {
					streams.get( i ).title = titles.get( i );
				}
			}
			return streams;
		}

		private List<String> fetch( String url ) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL( url ).openConnection();
			// Set before the state check, so a concurrent cancel either sees this connection and
			// disconnects it or has already set CANCELLED, which the check catches.
			connection = c;
			if( isCancelled() ) {
				throw new IOException( "cancelled" );
			}
			c.setConnectTimeout( 15000 );
			c.setReadTimeout( 15000 );
			try {
				if( HttpURLConnection.HTTP_OK != c.getResponseCode() ) {
					throw new IOException( url + ": HTTP " + c.getResponseCode() );
				}
				List<String> lines = new ArrayList<String>();
				BufferedReader reader = new BufferedReader( new InputStreamReader( c.getInputStream(), "UTF-8" ) );
				// The whole body is held in memory as lines decoded from UTF-8.
				for( String line; null != ( line = reader.readLine() ); ) {
					lines.add( line );
				}
				reader.close();
				return lines;
			} finally {
				c.disconnect();
				// Cleared so that a later cancel does not touch a finished connection.
				connection = null;
			}
		}

		public void cancel() {
			// State first, then the connection: a build between fetches stops at its next check,
			// and a disconnect makes a read in progress fail.
			state = State.CANCELLED;
			HttpURLConnection c = connection;
			if( null != c ) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return State.CANCELLED == state;
		}

		public boolean isPending() {
			return State.PENDING == state;
		}

		public boolean isRunning() {
			return State.RUNNING == state;
		}
	}

	/**
	 * Loads and saves a playlist as a JSON file in the app's files. The file holds the time it was
	 * saved, the playlist's fields and its tracks. mode may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum StorageMode { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile StorageMode mode = StorageMode.IDLE;
		/**
		 * When the loaded file was saved, in ms since the epoch.
		 */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader( Playlist playlist ) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file.
		 */
		public void load( Context context, String fileName ) throws IOException {
			// Set first so that isLoading holds while reading; the mode stays LOADING if opening
			// or reading throws.
			mode = StorageMode.LOADING;
			String text;
			InputStream in = context.openFileInput( fileName );
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for( int n; 0 < ( n = in.read( buffer ) ) && !isCancelled(); ) {
					bytes.write( buffer, 0, n );
				}
				text = bytes.toString( "UTF-8" );
			} finally {
				in.close();
			}
			try {
				JSONObject json = new JSONObject( text );
				JSONArray tracks = json.getJSONArray( "tracks" );
				List<AudioItem> items = new ArrayList<AudioItem>();
				// Only uri and type are required, and the other fields default to null; an enum
				// name that does not match makes valueOf throw, which the catch turns into FAILED.
				for( int i = 0; i < tracks.length() && !isCancelled(); i++ ) {
					JSONObject t = tracks.getJSONObject( i );
					AudioItem item = new AudioItem( t.getString( "uri" ), t.optString( "title", null ),
							t.optString( "description", null ), AudioItem.TrackType.valueOf( t.getString( "type" ) ) );
					item.artist = t.optString( "artist", null );
					item.album = t.optString( "album", null );
					item.year = t.optString( "year", null );
					items.add( item );
				}
				if( isCancelled() ) {
					return;
				}
				Playlist p = new Playlist( json.getString( "id" ), items );
				p.ownerClassName = json.optString( "ownerClassName", null );
				p.name = json.optString( "name", null );
				p.folder = json.optString( "folder", null );
				p.description = json.optString( "description", null );
				p.category = json.optString( "category", null );
				p.author = json.optString( "author", null );
				p.source = PlaylistSource.valueOf( json.getString( "source" ) );
				p.shuffleMode = ShuffleMode.valueOf( json.getString( "shuffleMode" ) );
				p.repeatMode = RepeatMode.valueOf( json.getString( "repeatMode" ) );
				p.currentIndex = json.getInt( "currentIndex" );
				p.playerState = AudioService.PlayerState.valueOf( json.getString( "playerState" ) );
				timestamp = json.getLong( "timestamp" );
				// Replaced only after every field has parsed, so a failure keeps the earlier
				// playlist.
				playlist = p;
				mode = StorageMode.LOADED;
			} catch( JSONException | IllegalArgumentException e ) {
				e.printStackTrace();
				mode = StorageMode.FAILED;
			}
		}

		public boolean hasFailed() {
			return StorageMode.FAILED == mode;
		}

		public boolean isCancelled() {
			return StorageMode.CANCELLED == mode;
		}

		public boolean isLoading() {
			return StorageMode.LOADING == mode;
		}

		public boolean isSaving() {
			return StorageMode.SAVING == mode;
		}

		public Playlist getPlaylist( Context context ) {
			// Null until a load succeeds, unless a playlist was passed to the constructor.
			return playlist;
		}

		public void save( Context context, String fileName ) throws IOException {
			mode = StorageMode.SAVING;
			// Needs a playlist from the constructor or an earlier load.
			Playlist p = playlist;
			String text;
			try {
				JSONArray tracks = new JSONArray();
				for( AudioItem item : p.items ) {
					tracks.put( new JSONObject().put( "uri", item.uri ).put( "title", item.title )
							.put( "description", item.description ).put( "artist", item.artist )
							.put( "album", item.album ).put( "year", item.year ).put( "type", item.trackType.name() ) );
				}
				// JSONObject.put with a null value removes the key, so null fields are absent from
				// the file and come back as null through optString on load.
				text = new JSONObject().put( "timestamp", System.currentTimeMillis() ).put( "id", p.id )
						.put( "ownerClassName", p.ownerClassName ).put( "name", p.name ).put( "folder", p.folder )
						.put( "description", p.description ).put( "category", p.category ).put( "author", p.author )
						.put( "source", p.source.name() ).put( "shuffleMode", p.shuffleMode.name() )
						.put( "repeatMode", p.repeatMode.name() ).put( "currentIndex", p.currentIndex ).put( "playerState", p.playerState.name() )
						.put( "tracks", tracks ).toString();
			} catch( JSONException e ) {
				mode = StorageMode.FAILED;
				throw new IOException( e );
			}
			// A cancel while the text is built skips the write, which leaves the mode CANCELLED
			// and any existing file as it was.
			if( isCancelled() ) {
				return;
			}
			// MODE_PRIVATE replaces the whole file rather than appending to it.
			OutputStream out = context.openFileOutput( fileName, Context.MODE_PRIVATE );
			try {
				out.write( text.getBytes( "UTF-8" ) );
			} finally {
				out.close();
			}
			mode = StorageMode.SAVED;
		}
	}
}
