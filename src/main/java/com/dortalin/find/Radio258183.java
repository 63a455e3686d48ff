/*
 * Runs a radio screen that lists station streams in a RecyclerView and plays them through a bound
 * AudioService, while a bound AudioCacheService tracks each track's cache state. The playlist is
 * either built at once from resource arrays or, when those arrays describe an expandable list,
 * loaded, expanded and saved as JSON by Radio258183_PlaylistManager. That manager returns its
 * result through a static shared playlist plus a local broadcast. onStart binds both services and
 * registers three local receivers, and onStop saves, unbinds and unregisters them. Auto-play waits
 * until both a playlist and the service exist, and context-menu actions lead to permission
 * requests, info lookups, downloads and sound setting.
 */
package com.dortalin.find;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Radio activity that lists the station streams and updates its player controls
 * from the broadcasts of the AudioService.
 */

public class Radio258183 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.AdapterContextMenuListener {
	
	/**
	 * Shared by all instances and read only by isParentReachable, which asks it whether the
	 * "material" theme applies.
	 */
	private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

	private static boolean initialFlag = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list this screen shows. It is replaced wholesale when the playlist manager broadcasts a
	 * loaded or expanded list, and swapped for the service's own instance in onServiceConnected
	 * when both are the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Set only in playerConnection.onServiceConnected and cleared in onDestroy. Because binding is
	 * asynchronous, nearly every path checks it for null before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding turns true as soon as bindService is asked for, and serviceBound once the
	 * connection arrives. onStart skips a second bind while either is true, and onStop unbinds
	 * when either is.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Display rotation captured in onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * refreshList or onServiceConnected first has both a playlist and the service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh launch that did not come from the notification; asks for track 0 to start
	 * once the playlist and the service are both present, and is cleared after that one attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * True while dialog 2 shows track info. The dialog's OK and cancel clear it, and it survives
	 * recreation through the saved state.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the resource arrays describe a playlist the manager expands and stores as JSON. It
	 * selects the load, save, restart and refresh paths, and is saved with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that
	 * item.
	 */
	private boolean needRefreshAction;

	private boolean retainingInstance;

	/**
	 * Null until the options menu is built with needRefreshAction. While it is null,
	 * startRefreshAnimation can only record the request in progressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a refresh spinner asked for before the menu existed, so onCreateOptionsMenu can
	 * start it later. Saved and restored with the instance state.
	 */
	private boolean progressWhenReady;

	/**
	 * Set when cacheConnection connects. The context-menu handlers fall back to explicit service
	 * intents while it is null.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	private CacheLoader loadingTask;

	/**
	 * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the live
	 * view, and onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Values shown in dialog 2. A null or empty value hides that section's heading, line and text
	 * views.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;

	/**
	 * Item whose info dialog 3 is looking up. It is saved as a parcelable, so a recreated activity
	 * knows a lookup was running and loads its playlist with a max age of 0.
	 */
	AudioItem pendingItem;

	/**
	 * Sound kind of a pending request (1 ringtone, 2 notification, 3 alarm), or -1 for none. It
	 * survives the round-trips through the write-settings screen and the storage permission
	 * prompt.
	 */
	private int permissionRequestCode = -1;

	/**
	 * Playlist position of the item to set as a sound; it comes from the context-menu item id. -1
	 * when no request is pending.
	 */
	private int permissionTrackType = -1;

	/**
	 * The running lookup. The progress dialog's cancel and onDestroy cancel it, and the completion
	 * hooks clear it.
	 */
	TrackInfoTask infoTask;

	/**
	 * Stream URL whose stream lookup is skipped. isNewHtml compares against it, and it is saved
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private AudioServiceReceiver audioReceiver;

	/**
	 * Cached title view. playTrack and onStop clear it; updateNowPlayingUi writes the title only
	 * while it is null, so clearing it makes the next update rewrite the title.
	 */
	private TextView trackTitleView;
	/**
	 * Last title text passed to setTrackTitle, saved under "StatusText". The stop handling
	 * compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Looked up lazily when a Stopped state arrives and cleared in onStop. While it is null,
	 * position updates only change the time text.
	 */
	private SeekBar seekBar;

	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * -1 until onCreate fills it from AppTextHelper.getDefaultId. It is then passed to
	 * AppTextHelper.getText for the fallback share text.
	 */
	int accentColor = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * A single Toast reused by showToast, so quick repeated toggles replace the shown text instead
	 * of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Cache reconciliation started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/** the color value for text elements and transport buttons */
	private int currentColor = -536870913;
	
	/** the color value derived from the toolbar theme for icons */
	private int filterColor = -536870913;

	/** the color of the color swatch beneath the toolbar */
	private int swatchColor;
	
	/**
	 * Gates for the context-menu entries and their handlers. No code in this class reassigns these
	 * private flags, so the ringtone, notification and alarm entries stay out while sharing stays
	 * offered and shown.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareShown = true;

	/**
	 * Visibility state that the blinker toggles on each tick.
	 */
	private boolean blinkVisible = false;

	private TextView timeCurrentView;

	private View trackInfoView;

	/**
	 * Created when the activity is constructed, so it posts to the main thread. The lookup
	 * callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Handles the transport and mode buttons. Play and the mode toggles act even when this
	 * playlist is not the one playing. Previous and next send a service action only when the
	 * service plays this playlist; otherwise they just move the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if ( view != null ) {
			switch ( view.getId() ) {

			case R.id.play: {
				if ( audioService != null ) {
					// The service is given this playlist before the play intent, so the track
					// index extra refers to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// With no playlist yet, playback is asked for at index 0.
					playIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", playlist
							!= null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if ( audioService != null ) {
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				}
				break;
			}
			case R.id.stop: {
				if ( audioService != null ) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				}
				break;
			}
			case R.id.prev: {
				// isPlayingThisPlaylist also guarantees audioService is non-null here.
				if ( isPlayingThisPlaylist() ) {
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(playIntent);
	
				} else {
					// Not playing this list: only the local cursor moves and the rows redraw, and
					// no playback starts.
					if ( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter itemAdapter = recyclerView
								.getAdapter();
						if ( itemAdapter != null ) {
							itemAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next: {
				if ( isPlayingThisPlaylist() ) {
					Intent playIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(playIntent);
			
				} else {
					if ( playlist != null ) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
						if ( itemAdapter != null ) {
							itemAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {
				// currentShuffleMode prefers the stored preference, so the toggle flips the mode
				// last saved even if this playlist holds another one.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// With no playlist yet, the current mode is taken as OFF.
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each press advances one step in the cycle: OFF goes to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast naming the new mode.
				switch (currentMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
				break;
			}
			}
		}

	}

	/**
	 * Rows report a position; negative ones, such as a row no longer bound, are ignored before
	 * playTrack sees them.
	 */
	@Override
	public void onTrackClick(int position) {
		if ( position < 0 ) {
			return;
		}
		
		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-row menu. The group id encodes the action (1 ringtone, 2 notification, 3
	 * alarm, 4 share, 6 info), and the item id carries the row position that onContextItemSelected
	 * reads back. Invalid positions get no menu at all.
	 */
	@Override
	public void onContextMenuCreate(ContextMenu menu, int position) {
		if ( playlist != null && playlist.isValidIndex(position) ) {
			AudioItem audioItem = playlist.getItem(position);
			if ( audioItem != null ) {
				menu.setHeaderTitle(audioItem.title);
				// The info entry is added only for rows that have an item, since dialog 3 needs
				// one.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only when the device has a phone type other than NONE;
			// saveItemAsSound checks this again.
			if ( ringtoneAllowed && isGsmPhone() ) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationAllowed ) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmAllowed ) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareAllowed ) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio258183_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.check(this, "material");
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. If access is now granted and a request is still pending, the
	 * storage step follows; if not, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if ( requestCode == 50 ) {
			// User has granted or denied WRITE_SETTINGS permission.
			boolean canWriteSettings = canWriteSettings();
			if ( !canWriteSettings ) {
				permissionRequestCode = -1;
				permissionTrackType = -1;
			} else if ( permissionRequestCode != -1 && permissionTrackType != -1 ) {
				requestStorageAndSetSound(permissionRequestCode, permissionTrackType);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The order matters here: the controls stub is inflated before the buttons are looked up, and
	 * any saved state is read before the playlist load, because that state decides the load's max
	 * age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio258183_activity_title);

		// The transport buttons live in the inflated radio_controls layout, so they can be found
		// only after this. NO_ID lets the inflated root keep the id it has in its layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if ( viewStub != null ) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if ( inflated == null ) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The null checks let a button already assigned be reused; each button then sends its
		// clicks to onClick.
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		if ( stopButton == null ) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( accentColor == -1 ) {
			accentColor = AppTextHelper.getDefaultId(Radio258183.this);
		}

		// Set when the saved state holds an item whose lookup was running; that case, like an open
		// info dialog, loads the playlist with a max age of 0.
		boolean haveGettingTrackInfo = false;
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null ) {
				haveGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is shown right away, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		if ( intent != null ) {
			// The AutoPlayTrack extra is honoured only on a fresh launch, so a rotation does not
			// start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// Coming back from the notification must not start playback from the top.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// For example, a first launch from the launcher gives true, while a relaunch from the
		// notification, or any recreation with saved state, gives false.
		autoPlayPending = savedInstanceState == null &&
				!fromNotification;

		// While the playlist manager is busy we wait for its broadcast. Otherwise an
		// expandable playlist is loaded and any other playlist is built from resources.
		if ( Radio258183_PlaylistManager.isLoading(this) ) {
			// On a fresh launch during a manager load, expandability is still worked out so the
			// refresh item appears; the playlist itself arrives later through
			// PlaylistManagerReceiver.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio258183_track_types, R.array.Radio258183_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner starts if the manager is expanding; it stops when PLAYLIST_EXPANDED or
			// an ERROR_EXPANDING status is received.
			if ( Radio258183_PlaylistManager.isExpanding(this) ) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio258183_track_types, R.array.Radio258183_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				if ( !showingTrackInfo && !haveGettingTrackInfo ) {
					// 86,400,000 ms, that is 24 hours, is the maximum age accepted for the stored
					// JSON. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
					loadPlaylist(86400000L);
				} else {
					loadPlaylist(0L);
				}
			} else {
				// Fixed playlists are built in place from the four resource arrays. The id is the
				// same one expandPlaylist uses, so both paths produce playlists under one id.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Radio258183/radio_playlist_979026_700909_258183";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio258183_track_files,
						R.array.Radio258183_track_titles, R.array.Radio258183_track_descriptions,
						R.array.Radio258183_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle follows the stored preference, while repeat always starts OFF.
				playlistBuilder.shuffleMode = currentShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.ownerClassName = this.getClass().getName();

				playlist = playlistBuilder.build();
				// Binds the list, restores the scroll position and, if the service is already
				// bound, starts pending auto-play.
				refreshList();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(Radio258183.this, adView);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			rotation = display.getRotation();
		}
		
		// -1 asks applyThemeColor to take the text color from the toolbar theme;
		// onToolbarSwatchReady calls it again later with the palette color.
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs: 2 is the track info view and 3 the indeterminate progress shown during a
	 * lookup. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch ( id ) {

		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		}

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and forgets the item. removeDialog
			// discards the managed dialog, so the next showDialog(3) builds it again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;

						pendingItem = null;

						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}

		return dialog;
	}

	/**
	 * decide which menu items to add based on various flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is shown, the item always sits in the bar with the share icon; otherwise it
		// is removed from the menu.
		if ( shareShown ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered for the spinner. A refresh started before the menu
		// existed (progressWhenReady) gets its spinner now.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( progressWhenReady ) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(Radio258183.this, adView);
	}

	/**
	 * Cancels any lookup and stops the blink timer before the service reference is dropped, so no
	 * later tick or task result uses a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		if ( infoTask != null ) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items handled here return true; all others, including the two shuffle items, which apply
	 * their mode but leave handled false, fall through to the superclass, whose result is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch ( item.getItemId() ) {

		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case R.id.refresh: {
			// The list position is stored first, then the manager is asked to rebuild the
			// playlist; the result arrives as PLAYLIST_EXPANDED.
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.repeat_mode_all: {
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_off: {
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.share: {
			String extraText = "";
			// With a service track, the text is the service's now-playing text plus the stream URL
			// for URL items. For example, "Jazz FM" with URL u gives listening_to("Jazz FM")
			// followed by " u".
			if ( audioService != null && audioService.hasTrack() ) {
				String title = audioService.getNowPlayingText();
				// Never share the "no track" placeholder.
				if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
					extraText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ( audioItem != null ) {
					if ( audioItem.isUrl() ) {
						if ( extraText.length() > 0 ) {
							extraText += " ";
						}
						extraText += audioItem.uri;
					}
				}
			} else if ( playlist != null ) {
				// Without a service track, the local current item is used, unless the current
				// index is -1.
				int playlistIndex = playlist.getCurrentIndex();
				if ( playlistIndex != -1 ) {
					extraText = listeningToText(playlist.getCurrentItem());
				}
			}
			// If nothing was found, the app text from AppTextHelper is shared instead.
			if ( extraText.length() == 0 ) {
				extraText = getString(R.string.listening_to, AppTextHelper.getText(Radio258183.this, accentColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
	
			startActivity(shareIntent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}

		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}

		case R.id.stop: {
			if ( audioService != null ) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(playIntent);
			}
			handled = true;
			break;
		}
		}

		if ( !handled ) {
			if ( super.onOptionsItemSelected(item) ) {
				return true;
			} else {
				return false;
			}
		}


		return true;
	}

	/**
	 * Stores the list position and playback cursor in the activity preferences, which refreshList
	 * reads back after recreation.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog with the current data, or starts the lookup of the
	 * track info behind the progress dialog.
	 */

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five sections (title, artist, album, year, shoutcast, description) is filled
		// the same way: text and heading shown when the value is non-empty, all three views GONE
		// otherwise. The title alone falls back to a placeholder.
		if ( id == 2 ) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View divider;
				divider = trackInfoView.findViewById(R.id.artist_heading);
				View bold = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (bold != null) {
						bold.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (bold != null) {
						bold.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.album_heading);
				bold = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (bold != null) {
						bold.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (bold != null) {
						bold.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.year_heading);
				bold = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (bold != null) {
						bold.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (bold != null) {
						bold.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.shoutcast_heading);
				bold = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (bold != null) {
						bold.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (bold != null) {
						bold.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.description_heading);
				bold = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (bold != null) {
						bold.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the scroll position once the text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (bold != null) {
						bold.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if ( id == 3 ) {
			// Dialog 3 starts the lookup for pendingItem. Live streams use StreamInfoTask unless
			// their URL equals lastBadHtml; assets use AssetInfoTask on a descriptor; everything
			// else uses UrlInfoTask. Each task reports back through a listener that holds this
			// activity and the item.
			final AudioItem item = pendingItem;
			if ( item != null ) {
				if ( item.trackType.isLive() ) {
					// Skip the lookup for the stream last marked as bad.
					String streamUrl = item.uri;
					// A URL equal to lastBadHtml skips the network lookup and goes straight to
					// showTrackInfo with the empty StreamInfo, which shows only the title and
					// description.
					if ( isNewHtml(streamUrl) ) {
						this.pendingItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio258183LookupListener(this, item));
						this.infoTask = streamTask;
						streamTask.execute(new String[]{item.uri} );
		
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					this.pendingItem = item;

					TrackInfoCallback trackListener = new Radio258183TrackInfoCallback(this, item);

					if ( item.isAsset() ) {
						AssetInfoTask assetTask = new AssetInfoTask(trackListener);
						infoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder, when set, is put in front of the asset name;
							// for example, folder "audio" and uri "a.mp3" open "audio/a.mp3",
							// while a null or empty folder leaves "a.mp3".
							if ( folder != null && !"".equals(folder) ) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							assetTask.execute( new AssetFileDescriptor[]{fd} );
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if ( handler != null ) {
								handler.post(new Radio258183NoInfoRunnable(this, item));
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(trackListener);
						infoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}

				}

			} else {
				// Dialog 3 shown with no pending item, for example after the lookup state was
				// cleared, only posts an error toast.
				if ( handler != null ) {
					handler.post(new Radio258183ErrorToast(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the storage requests made by requestStorageAndSetSound for ringtone,
	 * notification and alarm; a grant in the first result sets the stored item as that sound. The
	 * pending state is cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
		
		case 1: {
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				saveItemAsSound(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				saveItemAsSound(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				saveItemAsSound(permissionTrackType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		permissionRequestCode = -1;
		permissionTrackType = -1;
	}

	/**
	 * Only expandable playlists refresh on return. EXPANDED status runs the expansion again, and
	 * SAVED reloads the JSON with the one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if ( playlistExpandable ) {
			// Playlist can be refreshed.
			AdHelper.resume();
			PlaylistStatus status = Radio258183_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change.
	 */
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset is read from the live view only while the info dialog shows; otherwise the
	 * key is left out and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);

		// A running lookup's item is saved so the restored activity treats it like an open info
		// dialog when loading the playlist.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Rebinds the services and registers the receivers. The null and flag guards keep a repeated
	 * onStart from binding or registering twice, and onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		streamMode = PodcastPreferences.getPlayerType(Radio258183.this);

		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			// The player service is bound with a START action intent and BIND_AUTO_CREATE; the
			// reference arrives later in playerConnection.onServiceConnected.
			Intent intent = new Intent("com.dortalin.find.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if ( !cacheBound ) {
			// cacheBound takes bindService's return value, so a refused bind leaves it false and
			// onStop does not unbind.
			cacheBound = bindService(new Intent("com.dortalin.find.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.dortalin.find.broadcast.STATE_CHANGED");
			filter.addAction("com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dortalin.find.broadcast.POSITION_CHANGED");
			filter.addAction("com.dortalin.find.broadcast.TRACK_CHANGED");
			filter.addAction("com.dortalin.find.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.dortalin.find.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dortalin.find.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dortalin.find.Radio258183.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Draws the controls from whatever service reference is held; onServiceConnected draws
		// them again once the connection arrives.
		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then stops the sync task,
	 * unbinds both services, unregisters the receivers and drops cached views, since their
	 * registration and lookups begin again in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ( playlistExpandable && !Radio258183_PlaylistManager.isSaving(this) ) {
			savePlaylist();
		}
		
		if ( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding happens once a bind was asked for, whether or not the connection has arrived.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if ( cacheBound ) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if ( audioReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Item id -1 goes straight to the superclass. Otherwise the group id chooses the action and
	 * the item id is the row position; groups without a case fall through to the superclass too.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if ( itemId != -1 ) {
			boolean handled = true;
			Intent shareIntent;
			switch ( item.getGroupId() ) {

			case 1: {
				// Setting a sound needs write-settings access first. Without it, the request is
				// recorded and the settings screen is offered, and onActivityResult continues with
				// the storage step.
				if ( ringtoneAllowed ) {
					if ( !canWriteSettings() ) {
						requestWriteSettingsPermission(1, itemId);
						return true;
					}
					requestStorageAndSetSound(1, itemId);
				}
				break;
			}

			case 2: {
				if ( notificationAllowed ) {
					if ( !canWriteSettings() ) {
						requestWriteSettingsPermission(2, itemId);
						return true;
					}
					requestStorageAndSetSound(2, itemId);
				}
				break;
			}

			case 3: {
				if ( alarmAllowed ) {
					if ( !canWriteSettings() ) {
						requestWriteSettingsPermission(3, itemId);
						return true;
					}
					requestStorageAndSetSound(3, itemId);
				}
				break;
			}

			// Shares the selected row's text built by listeningToText, or shows an error toast
			// when there is no playlist or no item at that position.
			case 4: {
				shareIntent = null;
				if ( shareAllowed ) {
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(itemId);
						if ( audioItem != null ) {
							String listeningTo = listeningToText(audioItem);
							if ( listeningTo.length() == 0 ) {
								listeningTo = getString(R.string.listening_to, AppTextHelper.getText(Radio258183.this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			// Records the item and opens the progress dialog, whose onPrepareDialog starts the
			// lookup.
			case 6: {
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ( audioItem != null ) {
						audioItem.trackType.isLive();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			// Downloads a non-live track and arranges for it to play afterwards: the PLAY intent
			// carries the index, playlist id, manager prefix, title, and a PendingIntent that
			// reloads the JSON playlist first.
			case 11: {
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive() ) {
						// Arrange for the track to start playing when its download completes.
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent replyIntent = new Intent("com.dortalin.find.audio.action.PLAY", null, this,
								AudioService.class);
						replyIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", itemId);
						replyIntent.putExtra("com.dortalin.find.extra.PLAYER_TYPE", 3);
						if ( currentPlaylist != null ) {
							replyIntent.putExtra("com.dortalin.find.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						replyIntent.putExtra("com.dortalin.find.extra.PLAYLIST_MANAGER_PREFIX",
								Radio258183_PlaylistManager.getActionPrefix());
						if ( title != null && !title.isEmpty() ) {
							replyIntent.putExtra("com.dortalin.find.extra.TITLE", title);	
						}
						Intent loadIntent = Radio258183_PlaylistManager.createLoadIntent(this,
								"Radio258183_playlist.json");
						// Each PendingIntent gets its own IdGenerator code, so the system does not
						// merge it with an earlier intent that differs only in extras.
						replyIntent.putExtra("com.dortalin.find.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
								replyIntent, 0);

						if ( autoplayIntent == null ) {
							Toast.makeText(Radio258183.this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound service is called directly; without it, a DOWNLOAD intent
						// carries the same URI and autoplay data.
						if ( audioCacheService != null ) {
							audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.dortalin.find.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dortalin.find.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			// Plain download of a non-live track, with autoplay off.
			case 12: {
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive() ) {
						if ( audioCacheService != null ) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.dortalin.find.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dortalin.find.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			case 13: {
				if ( playlist != null && audioCacheService != null ) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ( audioItem != null ) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15: {
				playTrack(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; auto-play is turned off before the action is sent.
			case 16: {
				if ( audioService != null && playlist != null ) {
					boolean isCurrent = false;
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
						isCurrent = true;
					}
					if ( isCurrent ) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent replyIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(replyIntent);
					}
				}
				break;
			}

			case 17: {
				if ( audioService != null && playlist != null ) {
					boolean isCurrent = false;
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
						isCurrent = true;
					}
					if ( isCurrent ) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent replyIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(replyIntent);
					}
				}
				break;
			}

			// Rewinds the row. On the playing track the service position resets too; the cache
			// progress drops to 0 whenever the cache service is bound, and the rows redraw if
			// anything changed.
			case 18: {
				if ( audioService != null && playlist != null ) {
					boolean changed = false;
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if ( audioCacheService != null ) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}

					if ( changed ) {
						RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
						if (itemAdapter != null) {
							itemAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ( audioItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.dortalin.find.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dortalin.find.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			
			default: {
				handled = false;
				break;
			}
			}

			if ( handled ) {
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * -1 means no palette, and then the controls background keeps its color. darker becomes the
	 * tint; when it is -1, applyThemeColor takes the theme's color.
	 */
	@Override 
	protected void onToolbarSwatchReady(int palette, int darker) {
		if (palette != -1) {
			swatchColor = palette;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if ( musicControls != null ) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(darker);
     }

	@Override 
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override 
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// ----------------------------------------------------------
	//					PRIVATE METHODS 

	private void applyThemeColor(int tintColor) {
		if ( tintColor == -1 ) {
			int themeResource = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if ( themeResource != 0 ) {
				currentColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarStyle(this, themeResource));
			}
		} else {
			currentColor = tintColor;
		}
		tintColor = currentColor;
	
		filterColor = tintColor;
		int themeResource = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if ( themeResource != 0 ) {
			filterColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarStyle(this, themeResource), tintColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if ( playIcon != null ) {
			playIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if ( pauseIcon != null ) {
			pauseIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if ( trackTitle != null ) {
			trackTitle.setTextColor(currentColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if ( timeCurrent != null ) {
			timeCurrent.setTextColor(currentColor);
		}
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if ( stopIcon != null ) {
			stopIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Below Android M no special permission is needed to write settings, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Updates both the local playlist and the service's, then saves the name under PLAYLIST_MODE,
	 * which currentShuffleMode reads first. commit writes synchronously, so the next read already
	 * sees it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ( toastText != null && toastText.length() > 0 ) {
			showToast(toastText);
		}
	}

	/**
	 * Asks the manager to load the JSON playlist if it is newer than cacheTime milliseconds; the
	 * reply comes as a broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long cacheTime) {
		Intent loadIntent = new Intent("com.dortalin.find.Radio258183.PlaylistManager.action.LOAD", null, this,
				Radio258183_PlaylistManager.class);
		loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME",
				"Radio258183_playlist.json");
		loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dortalin.find.Radio258183.PlaylistManager.action.SAVE", null, this,
				Radio258183_PlaylistManager.class);
		saveIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME",
				"Radio258183_playlist.json");
		// The manager finds the playlist through its static shared slot, so the playlist is placed
		// there before the SAVE intent starts.
		Radio258183_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * True for any phone type other than NONE, and also when no TelephonyManager is returned.
	 */
	private boolean isGsmPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * null is never new; any other value counts as new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * A cache file counts only when the cache service is bound and the file exists on disk.
	 */
	private boolean hasCacheFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(fileName).exists();
	}

	/**
	 * Builds the share sentence. Title, artist and year with no album give "T (A, 1999)"; album
	 * only gives "T (B)"; an item without a title uses its uri or "". URL items also get a space
	 * and their uri appended, and the result is always wrapped in the listening_to string.
	 */
	private String listeningToText(AudioItem audioItem) {
		String listeningTo = "";
		if ( audioItem != null ) {
			String title = audioItem.title;
			if ( title != null && title.length() > 0 ) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
		
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
		
				if ( haveArtist || haveAlbum || haveYear ) {
					title += " (";
					if ( haveArtist ) {
						title += artist;
						if ( haveAlbum ) {
							title += ", " + album;
							if ( haveYear ) {
								title += ", " + year;
							}
						} else if ( haveYear ) {
							title += ", " + year;
						}
					} else if ( haveAlbum ) {
						title += album;
						if ( haveYear ) {
							title += ", " + year;
						}
					} else if ( haveYear ) {
						title += year;
					}
					title += ")";
				}
		
				listeningTo = title;
				if ( audioItem.isUrl() ) {
					if ( listeningTo.length() > 0 ) {
						listeningTo += " ";
					}
					listeningTo += audioItem.uri;
				}
			} else {
				listeningTo = audioItem.uri != null && audioItem.uri.length() > 0 ?
						audioItem.uri : "";
			}
		}
		
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String analyticsEventName() {
		String analyticsEvent = "_event";
		analyticsEvent = "Radio".toLowerCase() + analyticsEvent;
		return analyticsEvent;
	}
	
	/**
	 * The stored preference wins, then the local playlist's mode, then the service's, then
	 * SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a stored name that matches no
	 * mode.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if ( result == null ) {
			if ( playlist != null ) {
				result = playlist.shuffleMode;
			} else if ( audioService != null ) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Puts an empty playlist with this screen's id and modes into the manager's shared slot, then
	 * asks the manager to fill it from the four resource arrays and save it as JSON. The spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.dortalin.find.Radio258183.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio258183_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Radio258183/radio_playlist_979026_700909_258183";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = currentShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = this.getClass().getName();

		Radio258183_PlaylistManager.setSharedPlaylist(playlistBuilder.build());

		loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILES_RES_ID", R.array.Radio258183_track_files);
		loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio258183_track_titles);
		loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio258183_track_descriptions);
		loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio258183_track_types);
		loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.FILENAME", "Radio258183_playlist.json");
		loadIntent.putExtra("com.dortalin.find.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);
		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the list, restores the list position and starts any
	 * pending auto-play.
	 */

	private void refreshList() {
		if ( recyclerView == null ) {
			return;
		}
		// The adapter is created once and later only given the new playlist, which keeps the
		// list's layout manager and scroll state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter( new PlaylistAdapter(Radio258183.this,
					this, this,
					playlist, R.layout.audio_list_row_radio258183) );
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		int listIndex = 0;
		// The scroll index lives in this activity's own preferences. The shuffle and repeat modes
		// go to the shared "com.dortalin.find.AudioActivity" file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			listIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs the service. While it is unbound, onServiceConnected runs the same
		// check, so whichever comes second starts the track.
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				// Play a particular track
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				// Starts only when the service is stopped, or paused on another playlist. For
				// example, service paused on this playlist means no restart; paused on another one
				// means the requested track plays.
				boolean continuing = audioService.isStopped() || 
						(audioService.isPaused() && !isCurrent);
				if ( continuing ) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;

			} else if ( autoPlayPending ) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				boolean continuing = audioService.isStopped() || 
						(audioService.isPaused() && !isCurrent);
				if ( continuing ) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Mode preferences go to a file shared under the AudioActivity name, separate from the
	 * activity's own preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dortalin.find.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Moves the local cursor, takes the item from the adapter, and acts only when an item and the
	 * service exist. The title view is cleared so updateNowPlayingUi rewrites the title; if the
	 * service is not bound yet, the PLAY intent also binds it.
	 */
	private void playTrack(int index) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if ( item != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent replyIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				replyIntent.putExtra("com.dortalin.find.extra.TRACK_INDEX", index);
				startService(replyIntent);
	
				trackTitleView = null;
				
				if ( !serviceBound ) {
					serviceBinding = true;
					bindService(replyIntent, playerConnection, Context.BIND_AUTO_CREATE);
	
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is (-1), plus the player state and the
	 * current track index, in the activity's own preferences.
	 */
	private void savePlaybackState() {
		if ( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", listIndex);
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then saves its name under
	 * REPEAT_MODE; the menu items pass null and so show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ( toastText != null && toastText.length() > 0 ) {
			showToast(toastText);
		}
	}

	/**
	 * Asks the user to let the app modify system settings, which is needed to set a sound.
	 */
	
	private void requestWriteSettingsPermission(final int requestCode, final int trackType) {
		// The pending request is recorded first, so the settings screen's result in
		// onActivityResult can resume it. OK opens this package's write-settings page with code
		// 50, and cancel or dismissal drops the request.
		this.permissionRequestCode = requestCode;
		this.permissionTrackType = trackType;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: { // Ask again
						Intent intent = new Intent(
								android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dortalin.find"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: { // Not now
						Radio258183.this.permissionRequestCode = -1;
						Radio258183.this.permissionTrackType = -1;
						break;
					}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) { // Not now
					Radio258183.this.permissionRequestCode = -1;
					Radio258183.this.permissionTrackType = -1;
				}
			});
	}

	/**
	 * If storage access is held, the sound is set at once and the pending state cleared. Otherwise
	 * the system prompt is shown, after an explanation dialog when the platform suggests one, and
	 * onRequestPermissionsResult finishes the work under the same code.
	 */
	private void requestStorageAndSetSound(final int requestCode, final int trackType) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackType = trackType;
		boolean hasPermission = ContextCompat.checkSelfPermission(Radio258183.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if ( !hasPermission ) {
			boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(
					Radio258183.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if ( showRequestPermission ) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE: { // Ask again
								ActivityCompat.requestPermissions(Radio258183.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
										permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: { // Not now
								Radio258183.this.permissionRequestCode = -1;
								Radio258183.this.permissionTrackType = -1;
								break;
							}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) { // Not now
							Radio258183.this.permissionRequestCode = -1;
							Radio258183.this.permissionTrackType = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Radio258183.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch ( requestCode ) {
			
			case 1: {
				saveItemAsSound(trackType, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				saveItemAsSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				saveItemAsSound(trackType, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			permissionRequestCode = -1;
			permissionTrackType = -1;
		}
	}

	/**
	 * Hands the playlist item at the given position to the SetRingtoneService.
	 */
	private void saveItemAsSound(int position, int soundType) {
		// Checks run in order: external storage mounted, playlist present, valid position, not a
		// live stream, and for ringtones a phone type. Each failure shows its own toast and stops.
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			if ( playlist != null ) {
				AudioItem audioItem;
				if ( playlist.isValidIndex(position) ) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if ( audioItem != null ) {
					if ( audioItem.trackType.isLive() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if ( !isGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dortalin.find.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dortalin.find.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the RingtoneManager type to its display name; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String soundTypeName(int soundType) {
		int nameId;
		if ( soundType != RingtoneManager.TYPE_ALARM ) {
			switch ( soundType ) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setTimeText(String timeText) {
		if ( timeCurrentView == null ) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which value;
	 * dismissing without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void showToast(String text) {
		if ( text != null && text.length() > 0 ) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The track-info helpers' hooks: the lookup is over, the info view starts at its top, and
	 * dialog 2 needs nothing more before it is shown, as onPrepareDialog fills it.
	 */
	void resetTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
	}

	/**
	 * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
	 * the fields and shows dialog 2. The StreamInfo is compared by identity with
	 * StreamInfo.empty(); only a real result adds the song title and the status lines.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast;
					if ( streamInfo != null && streamInfo != StreamInfo.empty() ) {
						String newline = System.getProperty("line.separator");
						// For example, item "Jazz FM" with song "Blue" gives "Jazz FM", two line
						// separators, then "Blue"; an empty song title leaves "Jazz FM".
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title +
								newline + newline + streamInfo.getSongTitle() : item.title;

						// Five lines separated by the system line separator: online or offline
						// status, current and unique listeners, peak, maximum, and bitrate.
						shoutcast = getString(streamInfo.streamStatus != 0 ? 
								R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						shoutcast += getString(R.string.metadata_current_listeners,
								streamInfo.currentListeners, streamInfo.uniqueListeners) + newline;
						shoutcast += getString(R.string.metadata_peak_listeners,
								streamInfo.peakListeners) + newline;
						shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline;
						shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Streams have no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands a loaded playlist to the service. When the service is playing a matching
	 * playlist, its current track is carried over into the new playlist.
	 */
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if ( currentPlaylist != null ) {
				// If the service already holds content equal to the local playlist, no index
				// search is needed. A different playlist under another id is left alone and not
				// handed to the service.
				if ( !currentPlaylist.contentEquals(playlist) ) {
					if ( !currentPlaylist.isSamePlaylist(newPlaylist) ) {
						return;
					}
					int currentTrack = currentPlaylist.getCurrentIndex();
					// The service's index is kept when it points at the playing item. Otherwise
					// the item is looked up in the new list by identity, then by uri, and -1
					// results when it is missing or nothing plays.
					if ( currentTrack == -1 ||
							!AudioItem.areSame(currentPlaylist.getItem(currentTrack),
									audioService.getCurrentItem()) ) {
						// Look the playing item up in the new playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if ( currentTrack == -1 ) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					// Only a valid index moves the new cursor, so an item that vanished leaves it
					// where it was.
					if ( newPlaylist.isValidIndex(currentTrack) ) {
						newPlaylist.setCurrentIndex(currentTrack); 
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reconciles each playlist row's cache record with the files on disk, the network and the
	 * player; it is started when the cache service connects and cancelled in onStop. It reads the
	 * activity's fields through the radio reference.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		
		CacheSyncTask(Radio258183 activity) {
			super();
			this.radio = activity;
		}

		/**
		 * Brings the cache state of each playlist item in line with the cached files
		 * and with the state of the player.
		 */
		
		@Override
		protected final Object doInBackground(Object[] noparams) {
			boolean changed = false;

			if ( radio.playlist != null && radio.audioCacheService != null ) {
				// Without network availability no item counts as cached; without download
				// permission queued items stay queued.
				boolean cachingAllowed = NetworkState.isAvailable();
				boolean downloadingAllowed = NetworkState.canDownload();
				if ( radio.audioService != null ) {
					boolean thisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

					// For another playlist, the empty item stands in for the playing one in the
					// isSameAs comparison.
					AudioItem playingItem = 
							thisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						
						AudioItem audioItem = radio.playlist.getItem(i);
						if ( audioItem != null ) {
							String path = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(playingItem);
							if ( radio.audioCacheService.isTracked(path) ) {
								CacheItem item = radio.audioCacheService.getItem(path);
								// A record marked cached loses that mark when its file is missing
								// or caching is not allowed.
								if ( item.cached ) {
									if ( !(cachingAllowed && radio.hasCacheFile(item.fileName)) ) {
										radio.audioCacheService.setCached(path, false);
										changed = true;
									}
									
								} else if ( item.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( cachingAllowed && radio.hasCacheFile(item.fileName) ) {
										radio.audioCacheService.setCached(path, true);
									} else {
										radio.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = item.state;
								// Queued records are resumed only for downloadable, non-live
								// items.
								if ( downloadingAllowed && state == CacheItem.CacheState.QUEUED ) {
									if ( audioItem.isDownloadable() && !audioItem.trackType.isLive() ) {
										radio.audioCacheService.downloadFile(audioItem.uri);
									}
	
								} else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										!(thisPlaylist && currentTrack) ) {
									// Playing or streaming, but not the current track.
									radio.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while active, PAUSED when paused; other states leave it as it is.
							if ( thisPlaylist && currentTrack ) {
								if ( radio.audioService.isPlaying() ) {
									if ( radio.audioService.isStreaming() ) {
										radio.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									}
									changed = true;
	
								} else if ( radio.audioService.isPaused() ) {
									radio.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
					
				} else {
					// Without the player service only the cached marks are reconciled. continue
					// skips records that already agree, so they do not count as a change.
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						
						AudioItem audioItem = radio.playlist.getItem(i);
						if ( audioItem != null ) {
							String path = audioItem.uri;
							if ( radio.audioCacheService.isTracked(path) ) {
								CacheItem item = radio.audioCacheService.getItem(path);
								if ( item.cached ) {
									if ( cachingAllowed && radio.hasCacheFile(item.fileName) ) {
										continue;
									}
									radio.audioCacheService.setCached(path, false);

								} else {
									if ( item.state != CacheItem.CacheState.DOWNLOADED ) {
										continue;
									}
									if ( cachingAllowed && radio.hasCacheFile(item.fileName) ) {
										radio.audioCacheService.setCached(path, true);
									} else {
										radio.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Redraws the rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if ( !isCancelled() && changed && radio.recyclerView != null ) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		private Radio258183 radio;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's replies. Loaded and expanded lists replace the local
	 * playlist with the manager's shared one and hand it to the service; NOT_LOADED starts an
	 * expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ( "com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Decided before the playlist is replaced: the service takes the new list only if
				// it had none or was on the same playlist as the old local one.
				boolean servicePlaylist = false;
				if ( audioService != null &&
						( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) ) ) {
					servicePlaylist = true;
				}
				// A loaded list always starts with repeat OFF and the stored shuffle mode,
				// whatever the JSON held.
				Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffleMode = currentShuffleMode();

				Playlist sharedPlaylist = Radio258183_PlaylistManager.getSharedPlaylist();
				if ( sharedPlaylist != null ) {
					playlist = sharedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshList();

					// Saved straight back so the JSON matches the modes and cursor just applied.
					savePlaylist();

					if ( servicePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// If the service is paused on this playlist, the time text starts blinking as
					// it does for a Paused broadcast.
					if ( audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused ) {
						if ( blinker != null ) {
							blinker.start();
						}
					}
				}

			} else if ("com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable stored list exists, so the playlist is rebuilt from resources.
				expandPlaylist();

			} else if ( "com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean servicePlaylist = false;
				if ( audioService != null &&
						( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) ) ) {
					servicePlaylist = true;
				}
				Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffleMode = currentShuffleMode();

				Playlist sharedPlaylist = Radio258183_PlaylistManager.getSharedPlaylist();
				if ( sharedPlaylist != null ) {
					playlist = sharedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshList();

					if ( servicePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();

			} else if ( "com.dortalin.find.Radio258183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				
			} else if ( "com.dortalin.find.Radio258183.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String status = intent.getStringExtra("com.dortalin.find.PlaylistManager.extra.STATUS");
				if ( status != null ) {
					// PlaylistStatus.valueOf throws for a status name that matches no constant.
					switch ( PlaylistStatus.valueOf(status) ) {
					
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
						
					case ERROR_LOADING:
						break;
						
					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
				
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ( !"com.dortalin.find.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"com.dortalin.find.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Updates the player controls from the broadcasts of the AudioService.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist, so another screen's
			// playback never changes these controls.
			if ( !isPlayingThisPlaylist() ) {
				return;
			}
			if ( "com.dortalin.find.broadcast.STATE_CHANGED".equals(action) ) {
				String stateString = intent.getStringExtra("com.dortalin.find.extra.STATE");
				intent.getIntExtra("com.dortalin.find.extra.PLAYER_TYPE", 0);
				
				// The state extra is a PlayerState name; Enum.valueOf throws NullPointerException
				// when it is absent.
				switch ( AudioService.PlayerState.valueOf(stateString) ) {

				// A track is about to play: show its title and the pause button, stop blinking and
				// reset the seek bar and the time to 0:00.
				case Preparing: {
					if ( audioService != null ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					if ( blinker != null && timeCurrentView != null ) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if ( seekBar != null ) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}

				case Stopped: {
					if ( seekBar == null ) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if ( seekBar != null ) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayControls(false);
					if ( blinker != null && timeCurrentView != null ) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it already shows the no_track text.
					if ( statusText != null && 
							!statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle("");
					}
					break;
				}

				case Playing: {
					updateNowPlayingUi();
					updatePlayControls(true);
					if ( blinker != null && timeCurrentView != null ) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				}

				case Paused: {
					updatePlayControls(false);
					if ( blinker != null ) {
						blinker.start();
					}
					break;
				}

				default:
					break;
				}

				// Rows redraw after every state change so they can show the new player state.
				RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}

			} else if ( "com.dortalin.find.broadcast.POSITION_CHANGED".equals(action) ) {
				// Update the seek position. 
				if ( seekBar != null ) {
					int position = intent.getIntExtra("com.dortalin.find.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.dortalin.find.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ( "com.dortalin.find.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String titleText = intent.getStringExtra("com.dortalin.find.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text that arrives while stopped is
				// blanked, unless the title already shows no_track.
				if ( titleText == null || titleText.length() == 0 ) {
					titleText = getString(R.string.no_track);
				} else if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
					titleText = "";
				}
				setTrackTitle(titleText);

			} else if ( "com.dortalin.find.broadcast.ERROR".equals(action) ) {
				String reason = intent.getStringExtra("com.dortalin.find.extra.ERROR_MESSAGE");
				if (reason != null) {
					setTrackTitle(reason);
				}
			}
		}
	}

	/**
	 * True when the service is playing from this activity's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if ( audioService != null && playlist != null ) {
			if ( playlist.isSamePlaylist(audioService.getPlaylist()) ) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Shows a spinner in place of the refresh icon; without the menu item, the request waits in
	 * progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Shows pause when animate is true and this playlist is playing, and play otherwise. For
	 * example, a Paused broadcast passes false, so play shows.
	 */
	private void updatePlayControls(boolean animate) {
		boolean playing = false;
		if ( animate && this.isPlayingThisPlaylist() ) {
			playing = true;
		}
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( playing ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( playing ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only while the service plays this playlist. The title is written only when the view is
	 * not cached, the time comes from the position (-1 gives 0:00), and an active player schedules
	 * progressUpdater one second later.
	 */
	private void updateNowPlayingUi() {
		if ( audioService != null && isPlayingThisPlaylist() ) {

			if ( audioService.hasTrack() ) {
				if ( trackTitleView == null ) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if ( position != -1 ) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				boolean isActive = audioService.isPlaying();
				if ( isActive ) {
					if ( timeCurrentView != null ) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}

			} else {
				setTimeText("0:00");
			}

			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * The binder is a ServiceBinder holding a reference to the service. Once connected, the
	 * controls are drawn, an empty service playlist is replaced by this one, a service already on
	 * this playlist lends its instance to the list, and pending auto-play is settled.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder rawBinder) {

			// serviceReference.get() can return null, which is why the steps below check
			// audioService again.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
			serviceBound = true;

			updateNowPlayingUi();

			if ( audioService != null ) {
				boolean isPlaying = isPlayingThisPlaylist();
				if ( isPlaying ) {
					if ( audioService.getState() == AudioService.PlayerState.Paused ) {
						if ( blinker != null ) {
							blinker.start();
						}
					}
				}
			}

			if ( playlist != null ) {
				if ( audioService != null ) {
					Playlist currentPlaylist = audioService.getPlaylist();
					// A service with no tracks gets this playlist without starting playback.
					if ( currentPlaylist == null || currentPlaylist.size() == 0 ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
					} else if ( playlist.isSamePlaylist(currentPlaylist) ) {
						// The service's instance replaces the local one, so both share one cursor
						// and state.
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( playlistAdapter != null ) {
							playlistAdapter.setPlaylist(currentPlaylist);
						}
					}

					// Pending auto-play runs here as well, because refreshList skips it while the
					// service is unbound. A given track wins over track 0. As there, it starts only
					// when the service is stopped, or paused on another playlist.
					boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					if ( autoPlayTrack >= 0 ) {
						if ( mayPlay ) playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;

					} else if ( autoPlayPending ) {
						if ( mayPlay ) playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache uses the common audio_cache.dat file, merges this screen's old cache
	 * file into it and deletes that file, then reconciles the rows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder rawBinder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio258183_cache.dat");
			// With the cache at hand, the rows' cache marks are brought in line with the files.
			cacheTask = new CacheSyncTask(Radio258183.this);
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loadingTask = null;
		}
	};

	// ----------------------------------------------------------
	//					PRIVATE VARIABLES 
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runs every 1000 ms while the player is active, posting itself on the seek bar when there is
	 * one and on the time view otherwise. A position of -1 shows 0:00, and the loop ends once
	 * isPlaying is false.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));

					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if ( audioService.isPlaying() ) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
