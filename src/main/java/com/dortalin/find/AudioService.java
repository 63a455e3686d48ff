/*
 * Keeps one playlist and one MediaPlayer and moves through Stopped, Preparing, Playing and Paused;
 * every change goes through setState, which mirrors it into the playlist, keeps the service in the
 * foreground while not stopped and broadcasts state and now-playing text. A play request for a
 * playlist it does not hold fires that playlist's load intent and waits until onPlaylistLoaded
 * installs it and plays the saved index. Non-asset tracks play from their cached file when it
 * exists, else from the network. Completion advances until next reports no further track.
 */
package com.dortalin.find;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist's tracks with one MediaPlayer: a live stream or a remote file by URL,
 * an asset through its file descriptor. Screens bind it with ACTION_START and drive it with the play,
 * pause, stop, previous and next actions; it tells them what happens through local broadcasts and,
 * while a track is loaded, keeps a notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.dortalin.find.audio.action.";
	static final String ACTION_START = ACTION_PREFIX + "START";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	private static final String EXTRA_PREFIX = "com.dortalin.find.extra.";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	private static final String BROADCAST_PREFIX = "com.dortalin.find.broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * The audio cache's current status file, the one the screens make current.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * The running service, for the managers' static hooks; they run on a worker thread and are
	 * posted to the main one.
	 */
	private static AudioService instance;
	/**
	 * The static hooks post through this handler, so the service's fields are only changed on the
	 * main thread.
	 */
	private static final Handler mainHandler = new Handler( Looper.getMainLooper() );

	/**
	 * Taken from the bind and play intents, keeping the old value when they have none, and sent
	 * with every state broadcast.
	 */
	public int playerType;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem loadedItem;
	/**
	 * Set per track by startTrack; true only for a non-asset track with no cached file on disk.
	 */
	private boolean streaming;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * When set, setPlaylist plays the new playlist's current track at once if nothing is loaded.
	 */
	private boolean autoPlay;
	/**
	 * A play request for a playlist this service does not hold yet: its id and the track to play
	 * once the playlist's manager has loaded it.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public IBinder onBind( Intent intent ) {
		playerType = intent.getIntExtra( EXTRA_PLAYER_TYPE, playerType );
		return new ServiceBinder<AudioService>( this );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		String action = null == intent ? null : intent.getAction();
		if( ACTION_PLAY.equals( action ) ) {
			playerType = intent.getIntExtra( EXTRA_PLAYER_TYPE, playerType );
			String playlistId = intent.getStringExtra( EXTRA_PLAYLIST_ID );
			// Without a TRACK_INDEX the held playlist's current index is used, or 0 with no
			// playlist.
			int index = intent.getIntExtra( EXTRA_TRACK_INDEX, null == playlist ? 0 : playlist.getCurrentIndex() );
			PendingIntent loadIntent = intent.getParcelableExtra( EXTRA_PLAYLIST_LOAD_INTENT );
			// Waiting needs both an id and a load intent; if either is missing, or the held
			// playlist already has that id, the index plays against the held playlist right away.
			if( null != playlistId && null != loadIntent && ( null == playlist || !playlistId.equals( playlist.id ) ) ) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch( PendingIntent.CanceledException e ) {
					// With the load intent cancelled nothing waits any more, and screens get the
					// exception text.
					pendingPlaylistId = null;
					broadcastError( e.toString() );
				}
			} else {
				play( index );
			}
		} else if( ACTION_PAUSE.equals( action ) ) {
			// Pause only acts from Playing; in Preparing, Paused or Stopped the request is
			// ignored.
			if( PlayerState.Playing == state ) {
				player.pause();
				setState( PlayerState.Paused );
			}
		} else if( ACTION_STOP.equals( action ) ) {
			stop();
		} else if( ACTION_PREVIOUS.equals( action ) || ACTION_NEXT.equals( action ) ) {
			if( null != playlist ) {
				if( ACTION_NEXT.equals( action ) ) {
					playlist.next( Playlist.AdvanceReason.MANUAL );
				} else {
					playlist.previous();
				}
				// When stopped only the index moves and screens are told; otherwise the new
				// current track loads and starts, even from Paused.
				if( PlayerState.Stopped == state ) {
					broadcast( new Intent( BROADCAST_TRACK_CHANGED ) );
				} else {
					startTrack();
				}
			}
		}
		// The system does not recreate this service after killing it unless new start requests
		// arrive.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// stop releases the player and leaves the foreground before the static instance is
		// cleared.
		stop();
		// Cleared only if it still points here, so a newer instance keeps receiving the hooks.
		if( this == instance ) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * A manager has loaded this playlist: a play request that waited for it starts now, and a held
	 * copy that is not playing is replaced by it.
	 */
	static void onPlaylistLoaded( final Playlist loaded ) {
		mainHandler.post( new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if( null == service || null == loaded ) {
					return;
				}
				// A waiting request for this id wins: the loaded playlist replaces the held one
				// and the saved index plays, whatever is playing now.
				if( loaded.id != null && loaded.id.equals( service.pendingPlaylistId ) ) {
					service.pendingPlaylistId = null;
					service.setPlaylist( loaded );
					service.play( service.pendingTrackIndex );
				} else if( loaded.isSamePlaylist( service.playlist ) && PlayerState.Stopped == service.state ) {
					service.setPlaylist( loaded );
				}
			}
		} );
	}

	/**
	 * A manager has expanded the playlist that was this one: a held copy that is not playing is
	 * let go, so that the screen hands over the expanded one.
	 */
	static void onPlaylistExpanded( final Playlist old ) {
		mainHandler.post( new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// The service then holds no playlist until a screen calls setPlaylist, and
				// previous and next do nothing meanwhile.
				if( null != service && null != old && old.isSamePlaylist( service.playlist ) && PlayerState.Stopped == service.state ) {
					service.playlist = null;
				}
			}
		} );
	}

	public void setPlaylist( Playlist p ) {
		if( p != playlist && null != p ) {
			// A new object for the same playlist inherits the current state, so its screen sees
			// Playing or Paused for a track that keeps going; a different playlist starts as
			// Stopped.
			p.playerState = p.isSamePlaylist( playlist ) ? state : PlayerState.Stopped;
		}
		playlist = p;
		// Autoplay only starts when nothing is loaded, at the new playlist's own current index.
		if( autoPlay && null != p && PlayerState.Stopped == state ) {
			play( p.getCurrentIndex() );
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoPlay( boolean autoPlay ) {
		this.autoPlay = autoPlay;
	}

	public PlayerState getState() {
		return state;
	}

	/**
	 * @return the position in the current track in ms, or -1 when no track is loaded.
	 */
	public int getPosition() {
		// Preparing and Stopped give -1 without asking the player.
		return ( PlayerState.Playing == state || PlayerState.Paused == state ) ? player.getCurrentPosition() : -1;
	}

	public boolean hasTrack() {
		return PlayerState.Stopped != state;
	}

	/**
	 * The loaded track, else the playlist's current one.
	 */
	public AudioItem getCurrentItem() {
		if( hasTrack() ) {
			return loadedItem;
		}
		// When stopped this is the track that would play next, not the one that played last.
		return null == playlist ? null : playlist.getCurrentItem();
	}

	/**
	 * The loaded track's title (its uri when it has none), or the no-track text.
	 */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if( !hasTrack() || null == item ) {
			return getString( R.string.no_track );
		}
		// The uri stands in when the title is null or empty.
		return TextUtils.isEmpty( item.title ) ? item.uri : item.title;
	}

	public boolean isPlaying() {
		return PlayerState.Playing == state;
	}

	public boolean isPaused() {
		return PlayerState.Paused == state;
	}

	public boolean isStopped() {
		return PlayerState.Stopped == state;
	}

	/**
	 * True while the loaded track comes over the network, not from an asset or the audio cache.
	 */
	public boolean isStreaming() {
		return hasTrack() && streaming;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return null == playlist ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	public void setRepeatMode( Playlist.RepeatMode mode ) {
		if( null != playlist ) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * Goes back to the start of the loaded track.
	 */
	public void resetPosition() {
		// The position broadcast of 0 goes out even with no track, so screens reset their display.
		if( PlayerState.Playing == state || PlayerState.Paused == state ) {
			player.seekTo( 0 );
		}
		broadcast( new Intent( BROADCAST_POSITION_CHANGED ).putExtra( EXTRA_SEEK_POSITION, 0 ) );
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Resumes a paused track at that index, or starts the track there; with no track there, the
	 * first one.
	 */
	private void play( int index ) {
		// An out-of-range index falls back to the first track; index 7 in a five-track list plays
		// track 0.
		if( null != playlist && !playlist.isValidIndex( index ) ) {
			index = 0;
		}
		// Only a missing playlist or an empty one, where even 0 is invalid, gets here; an error is
		// sent and the state is left as it was.
		if( null == playlist || !playlist.isValidIndex( index ) ) {
			broadcastError( getString( R.string.no_track ) );
			return;
		}
		// Resume only when the paused track is the same as the one at the index; any other case,
		// including Preparing and Playing, loads the track afresh.
		if( PlayerState.Paused == state && AudioItem.areSame( loadedItem, playlist.getItem( index ) ) ) {
			playlist.setCurrentIndex( index );
			player.start();
			setState( PlayerState.Playing );
		} else {
			playlist.setCurrentIndex( index );
			startTrack();
		}
	}

	private void startTrack() {
		AudioItem item = playlist.getCurrentItem();
		// The old player is released before a new one is made, so late callbacks from it fail the
		// mp == player checks.
		releasePlayer();
		loadedItem = item;
		streaming = false;
		// A playlist with no current item ends in Stopped.
		if( null == item ) {
			stop();
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType( AudioManager.STREAM_MUSIC );
		player.setOnPreparedListener( this );
		player.setOnCompletionListener( this );
		player.setOnErrorListener( this );
		try {
			if( item.isAsset() ) {
				// Asset names are relative to the playlist's folder when it has one: folder
				// "tracks" and uri "a.mp3" open "tracks/a.mp3".
				String path = TextUtils.isEmpty( playlist.folder ) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd( path );
				player.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
				// setDataSource does not need the descriptor once it returns, so it is closed
				// before preparing.
				afd.close();
			} else {
				AudioCacheMap cache = AudioCacheService.getCacheMap( CACHE_FILE );
				// Only an entry marked cached gives a path; otherwise the empty path fails isFile
				// and the uri streams, as it does when a cached file has gone.
				String cached = null != cache && cache.isCached( item.uri ) ? cache.getPath( item.uri ) : "";
				streaming = !new File( cached ).isFile();
				player.setDataSource( streaming ? item.uri : cached );
			}
			// prepareAsync returns at once and onPrepared starts playback later, so the state
			// stays Preparing until then.
			player.prepareAsync();
		} catch( IOException | RuntimeException e ) {
			e.printStackTrace();
			stop();
			broadcastError( e.toString() );
			return;
		}
		// Track and position go out before Preparing is set, so screens know the new track when
		// the state change arrives.
		broadcast( new Intent( BROADCAST_TRACK_CHANGED ) );
		broadcast( new Intent( BROADCAST_POSITION_CHANGED ).putExtra( EXTRA_SEEK_POSITION, 0 ) );
		setState( PlayerState.Preparing );
	}

	private void stop() {
		releasePlayer();
		// stopForeground(true) removes the notification too; setState does not re-enter the
		// foreground for Stopped.
		stopForeground( true );
		setState( PlayerState.Stopped );
		broadcast( new Intent( BROADCAST_POSITION_CHANGED ).putExtra( EXTRA_SEEK_POSITION, 0 ) );
	}

	private void releasePlayer() {
		if( null != player ) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared( MediaPlayer mp ) {
		// A callback from a player that a newer startTrack replaced is ignored.
		if( mp == player ) {
			mp.start();
			setState( PlayerState.Playing );
		}
	}

	@Override
	public void onCompletion( MediaPlayer mp ) {
		if( mp != player ) {
			return;
		}
		// next decides whether another track follows; false ends playback in Stopped.
		if( playlist.next( Playlist.AdvanceReason.TRACK_ENDED ) ) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError( MediaPlayer mp, int what, int extra ) {
		if( mp == player ) {
			stop();
			broadcastError( "MediaPlayer error " + what + "/" + extra );
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState( PlayerState s ) {
		state = s;
		if( null != playlist ) {
			playlist.playerState = s;
		}
		if( PlayerState.Stopped != s ) {
			// Each non-stopped change posts the notification again so its icon and title match the
			// new state.
			startForeground( NOTIFICATION_ID, buildNotification() );
		}
		broadcast( new Intent( BROADCAST_STATE_CHANGED ).putExtra( EXTRA_STATE, s.name() ).putExtra( EXTRA_PLAYER_TYPE, playerType ) );
		broadcast( new Intent( BROADCAST_NOW_PLAYING_TEXT_CHANGED ).putExtra( EXTRA_NOW_PLAYING_TEXT, getNowPlayingText() ) );
	}

	private NotificationCompat.Builder notificationBuilder() {
		// Notification channels exist from Android 8.0; creating one with an existing id does not
		// add a second channel.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationManager nm = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
			nm.createNotificationChannel( new NotificationChannel( CHANNEL_ID,
					getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW ) );
		}
		return new NotificationCompat.Builder( this, CHANNEL_ID );
	}

	/**
	 * Shows what plays; a tap reopens the playlist's screen, which then leaves playback alone.
	 */
	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = notificationBuilder()
				.setSmallIcon( PlayerState.Paused == state ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play )
				.setContentTitle( getNowPlayingText() )
				.setOngoing( PlayerState.Paused != state );
		if( null != playlist && null != playlist.ownerClassName ) {
			// The fromNotification extra marks the launch for the screen; CLEAR_TOP with
			// SINGLE_TOP brings an existing instance forward instead of opening another.
			Intent open = new Intent().setClassName( this, playlist.ownerClassName )
					.putExtra( "fromNotification", true )
					.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
			// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras each
			// rebuild replaces.
			builder.setContentIntent( PendingIntent.getActivity( this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT ) );
		}
		return builder.build();
	}

	private void broadcastError( String message ) {
		broadcast( new Intent( BROADCAST_ERROR ).putExtra( EXTRA_ERROR_MESSAGE, message ) );
	}

	private void broadcast( Intent intent ) {
		// Receivers must list CATEGORY_DEFAULT, since a filter matches only when it holds every
		// category the intent carries.
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastManager.sendBroadcast( intent );
	}
}
