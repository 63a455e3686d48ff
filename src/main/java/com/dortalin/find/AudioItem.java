/*
 * Holds one track's URI, texts and type, and moves between components as a Parcelable. isSameAs
 * judges the same track by uri, type and title only, while equals also compares description,
 * artist, album and year; hashCode uses only the uri, which keeps it consistent with both.
 * writeToParcel and CREATOR must keep one field order: uri, title, description, artist, album,
 * year, then the type's name.
 */
package com.dortalin.find;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a stream or file URL, or for an asset the name of a file
 * under the playlist's asset folder; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types the station arrays name: a live stream, a remote audio file, or a file under assets/.
	 */
	public enum TrackType {
		LIVE, URL, ASSET;

		public boolean isLive() {
			return LIVE == this;
		}

		/**
		 * Reads a name from a station's track-types array ("live", "url", "asset").
		 */
		public static TrackType fromName( String name ) {
			// Surrounding spaces and case are ignored, so " Asset " gives ASSET; any other name
			// makes valueOf throw IllegalArgumentException.
			return valueOf( name.trim().toUpperCase( Locale.US ) );
		}
	}

	/**
	 * EMPTY has no uri, so isSameAs is false for it against every item, itself included.
	 */
	private static final AudioItem EMPTY = new AudioItem( null, null, null, TrackType.LIVE );

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem( String uri, String title, String description, TrackType trackType ) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * A placeholder that is the same as no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * A remote file can be downloaded into the cache; a live stream and an asset cannot.
	 */
	public boolean isDownloadable() {
		return TrackType.URL == trackType;
	}

	/**
	 * A remote file, shared together with its URL.
	 */
	public boolean isUrl() {
		return TrackType.URL == trackType;
	}

	public boolean isAsset() {
		return TrackType.ASSET == trackType;
	}

	/**
	 * The same track: the same uri, type and title. A track without a uri is the same as none.
	 */
	public boolean isSameAs( AudioItem other ) {
		// TextUtils.equals counts two null titles as equal.
		return null != other && null != uri && uri.equals( other.uri )
				&& trackType == other.trackType && TextUtils.equals( title, other.title );
	}

	public static boolean areSame( AudioItem a, AudioItem b ) {
		// A null first item is never the same as anything; a null second one fails inside
		// isSameAs.
		return null != a && a.isSameAs( b );
	}

	@Override
	public boolean equals( Object o ) {
		if( !( o instanceof AudioItem ) ) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return trackType == other.trackType && TextUtils.equals( uri, other.uri ) && TextUtils.equals( title, other.title )
				&& TextUtils.equals( description, other.description ) && TextUtils.equals( artist, other.artist )
				&& TextUtils.equals( album, other.album ) && TextUtils.equals( year, other.year );
	}

	@Override
	public int hashCode() {
		// Items that are equal share a uri and so a hash.
		return null == uri ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		out.writeString( uri );
		out.writeString( title );
		out.writeString( description );
		out.writeString( artist );
		out.writeString( album );
		out.writeString( year );
		// The type goes by name for createFromParcel's valueOf, so trackType must be set when
		// writing; a null type throws here.
		out.writeString( trackType.name() );
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel( Parcel in ) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			// The type starts as null and is set after the remaining strings, matching the order
			// they were written in.
			AudioItem item = new AudioItem( uri, title, description, null );
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf( in.readString() );
			return item;
		}

		@Override
		public AudioItem[] newArray( int size ) {
			return new AudioItem[size];
		}
	};
}
