/*
 * Shows a playlist of audio tracks in a RecyclerView with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar, time labels, title) that drives a bound AudioService. The
 * playlist is either built at once from four parallel resource arrays or, when it is expandable,
 * loaded, expanded and saved by Audio549064_PlaylistManager, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. Playback state flows back through
 * AudioServiceReceiver and the service connection, and both keep the seek bar, title, buttons and
 * list rows in step. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them. Shuffle and repeat modes are persisted in shared preferences and
 * pushed to both the local and the service playlist. A per-row context menu leads to ringtone
 * setting behind a two-step permission chain, sharing, a track-info dialog and cache download or
 * delete actions.
 */
package com.mivorio.dev614087.app991435;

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
import android.graphics.drawable.Drawable;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
 * Acts as the click listener for the control bar and as the row-click and row-context-menu
 * listener of the PlaylistAdapter; refreshAdapter passes this same instance for all three roles
 * when it creates the adapter.
 */
public class Audio549064 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * A value of -1 means not read yet; onCreate fills it from AppInfo only in that case, and it
	 * is later passed to AppInfo.getLabel to build the fallback share text.
	 */
	int appColor = -1;
	private int toolbarColor;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Set before bindService is called so that a second onStart cannot bind again while the
	 * connection is still pending; onStop unbinds when either this or serviceBound is true and
	 * then clears both.
	 */
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Taken from the LocalBinder in playerConnection; null until the first connection and cleared
	 * in onDestroy, so every use below checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The list shown in the RecyclerView; it is replaced by playlist manager broadcasts, or by the
	 * service's own instance when onServiceConnected finds the two are the same playlist.
	 */
	private Playlist playlist;
	private CacheRequest cacheRequest;

	private MenuItem refreshMenuItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
	 * restored with the instance state so a recreated activity keeps it.
	 */
	private boolean needRefreshAction;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row index waiting on a
	 * permission result; -1 means nothing is pending, and every outcome of the permission chain
	 * resets both.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Both are recomputed from the toolbar colours in applyToolbarColors and then used as tints by
	 * updateShuffleIcon and updateRepeatIcon.
	 */
	private int normalIconColor = 0xdfffffff;
	private int selectedIconColor = 0xdfffffff;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Contents of the track-info dialog (dialog id 2); showTrackInfo fills them and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched while progress dialog 3 is shown; a non-null restored
	 * value makes onCreate reload the playlist with a maximum age of zero.
	 */
	AudioItem pendingTrackInfoItem;
	int trackInfoScrollY;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataLoader trackInfoTask;
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * Compared with a live stream's uri in isNewTrack; when they match, no fetch is started and
	 * the info dialog opens with empty data.
	 */
	volatile String lastBadHtml;

	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing, so other
	 * methods can tell whether the title shows the no-track string.
	 */
	private String statusText;

	private boolean playlistExpandable;
	/**
	 * autoPlayTrack holds the row index from the AutoPlayTrack intent extra (-1 for none); it and
	 * autoPlayPending are consumed once, either in refreshAdapter or when the service connects.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * True when a refresh progress spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu applies it once the item is available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast instance reused by showToast so that quick repeated feedback replaces the text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	private boolean serviceBound = false;
	/**
	 * Flipped on every blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Bound to the thread that creates the activity, normally the main thread, so runnables posted
	 * from metadata callbacks can touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549064_activity_title);
	}

	/**
	 * Static, so every instance of this activity shares the same parent helper used by
	 * isParentReachable.
	 */
	private static boolean enabled = true;
	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the fixed key "material".
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
	 */
	private static String getAnalyticsEventName() {
		StringBuilder event = new StringBuilder("Audio".toLowerCase());
		event.append("_event");
		return event.toString();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio549064_activity_title);

		// The controls layout is inflated into the stub; setInflatedId(View.NO_ID) lets the
		// inflated root keep its own id, and the stub is hidden if nothing came back.
		ViewStub playerControls = findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.music_controls);
			playerControls.setInflatedId(View.NO_ID);
			View result = playerControls.inflate();
			if (result == null) {
				playerControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons keeps swapping their
		// visibility; the other buttons only need this activity as their click listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        // The layout must contain the recycler view; it is dereferenced right away with no null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1) {
			appColor = AppInfo.getColor(this);
		}

		boolean needLoadPlaylist = false;

		if (savedInstanceState != null) {
			// Restore local instance state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info dialog that was open, or a fetch that was in progress, forces a fresh
			// playlist load later in this method.
			needLoadPlaylist = showingTrackInfo || (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved status text back through setTrackTitle also sets statusText to the
			// same value again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Check for launching track
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			// Check if launched from notification
			intent.getBooleanExtra("fromNotification", false);
		}

		// Get playlist
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is requested from it and the list stays
		// empty until a broadcast arrives, while a fixed playlist is built here from the resource
		// arrays at once.
		if (!Audio549064_PlaylistManager.isBusy(this)) {
			// Check for expandable version that requires expanding the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549064_track_types, R.array.Audio549064_track_files);
			if (playlistExpandable) {
				// Show refresh action
				needRefreshAction = true;

				// Load playlist
				long maxAgeMillis;
				if (showingTrackInfo || needLoadPlaylist) {
					// Always reload when showing or fetching track info
					maxAgeMillis = 0;
				} else {
					// One day, 86,400,000 ms, so a playlist saved more recently than that can be
					// reused instead of expanded again.
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}

				loadPlaylist(maxAgeMillis);
			} else {
				// Create playlist
				Playlist.Builder builder = new Playlist.Builder(this);
				// The same key, expand mode and class-name id are used in expandPlaylist, so both
				// paths produce playlists with the same identity settings.
				builder.key = "Audio549064/playlist_4";
				builder = builder.addTracks(this, R.array.Audio549064_track_files, R.array.Audio549064_track_titles, R.array.Audio549064_track_descriptions, R.array.Audio549064_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// getShuffleMode and getRepeatMode read the saved preferences first, so a new
				// playlist starts with the user's last modes.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();

				// Creates the adapter and may start the auto-play track if the service is already
				// bound.
				refreshAdapter();
			}
		} else {
			// While the manager is busy no new request is sent; without saved state the expandable
			// flag is worked out here, because otherwise it comes from the bundle.
			if (savedInstanceState == null) {
				// Need to check if playlist expands automatically
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio549064_track_types, R.array.Audio549064_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Check if expanding
			if (Audio549064_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Listen for volume events
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad banner
		AdLoader.load(this, findViewById(R.id.contentAdLayout));

		// Get display rotation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Only read here, to record the rotation the activity was created in.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no text colour yet, so the toolbar theme's colour is used.
		applyToolbarColors(-1);
	}

	/**
	 * True only when the service is bound and its playlist is the same as this one; this gates the
	 * service broadcasts and decides whether previous and next go to the service or only move the
	 * local cursor.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Every handoff of a playlist to the service resets startPosition.
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					// The service is playing something else, so only the local cursor moves and
					// the list is redrawn to show the new current row.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AddMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any other mode also switches to SEQUENTIAL.
			Playlist.ShuffleMode playlistMode = getShuffleMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Load player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to playback service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev614087.app991435.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for playback events
		if (audioServiceReceiver == null) {
			// LocalBroadcastManager only delivers broadcasts sent inside this process, so these
			// receivers see only the app's own service and manager events.
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app991435.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Manage ringtones
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app991435.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listen for playlist events
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Sync changes
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save playlist
		if (playlistExpandable && !(Audio549064_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}

		// Stop background tasks
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from playback service
		if (serviceBound || serviceBindRequested) {
			// Also runs when the bind was requested but the connection has not arrived yet, since
			// bindService was already called in that case.
			unbindService(playerConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		// Stop watching for playback events
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop watching for ringtone management
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Stop listening for playlist events
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these makes updatePlayerUi and setTrackTitle look the views up again after the
		// activity returns.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled before super so its callback cannot work on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    // Save track info
	    if (pendingTrackInfoItem != null) {
		    outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	    }
	    outState.putString("LastBad7Html", lastBadHtml);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

	    // The scroll offset is read live from the dialog's scroll view, and only while the dialog
	    // is showing; otherwise the last stored value is not written.
	    if (showingTrackInfo && (trackInfoView != null)) {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
			    trackInfoScrollY = scrollView.getScrollY();
			    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		    }
	    }

	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);
	    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	    retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * On connect it points the cache service at "audio_cache.dat" and merges this screen's own
	 * cache file into it; on disconnect it clears the bound flag and the pending cache request.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio549064_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * False for a null or empty path or while no cache service is connected; otherwise it checks
	 * that the file at the service's mapped path exists on disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the live
	 * playback state, in the background. owner must be set before execute; the result is a Boolean
	 * that tells onPostExecute whether the list needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio549064 owner;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;

			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				// The two cache settings are read once per run: reading governs whether existing
				// files count as available, storing governs whether queued items start
				// downloading.
				boolean canRead = CacheSettings.shouldKeepFiles();
				boolean canStore = CacheSettings.shouldDownloadQueued();

				if (owner.audioService != null) {
					boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used so that no
					// row matches as the current track.
					AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							// Skip null item
							continue;
						}

						String uri = item.uri;

						boolean playingThisTrack = item.isSameAs(currentItem);

						// Remove broken playback status
						if (owner.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							// Items marked to keep lose that flag when reading is off or the file
							// is gone. Non-kept DOWNLOADED items become cached when the file
							// exists and fall back to NONE when it does not, and both cases count
							// as a change.
							if (cacheItem.keep) {
								// If the item is marked as downloaded but the file is not available, clear the flag.
								if (!(canRead && owner.isCachedFileAvailable(cacheItem.fileName))) {
									owner.audioCacheService.setItemCached(uri, false);
									changed = true;
								}
							} else {
								CacheItem.CacheState state = cacheItem.state;
								if (state == CacheItem.CacheState.DOWNLOADED) {
									if (canRead && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setItemCached(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							// Queued items start a simple download only when storing is allowed
							// and the item is cacheable and not a live stream; a PLAYING or
							// STREAMING record on any track other than the service's current one
							// becomes STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (canStore && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && !(item.type.isLiveStream())) {
									owner.audioCacheService.downloadSimple(item.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))) {
								if (!playingThisPlaylist || !playingThisTrack) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current track of this playlist is marked STREAMING or PLAYING while
						// it plays and PAUSED while paused; any other service state leaves the
						// record as it is.
						if (playingThisPlaylist && playingThisTrack) {
							if (owner.audioService.isPlaying()) {
								owner.audioCacheService.setItemStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only file availability is reconciled; playback states are
					// left alone because there is nothing to compare them with.
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							// Skip null item
							continue;
						}

						String uri = item.uri;

						if (owner.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.keep) {
								if (!(canRead && owner.isCachedFileAvailable(cacheItem.fileName))) {
									owner.audioCacheService.setItemCached(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (canRead && owner.isCachedFileAvailable(cacheItem.fileName)) {
									owner.audioCacheService.setItemCached(uri, true);
								} else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
		 * Nothing is redrawn after cancellation.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boolean, so the cast is sound; the redraw also needs
			// the task not cancelled and the list still present.
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies service broadcasts to the control bar and list, but only while the service is
	 * playing this playlist; every other broadcast is dropped at once.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev614087.app991435.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold an exact PlaybackState name; Enum.valueOf throws for
				// any other string, including a missing extra.
				String stateName = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Playing:
						// updatePlayerUi also schedules the one-second progress tick, because the
						// service now reports that it is playing.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						// The play button comes back and the current-time label starts blinking to
						// show the pause.
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;

					case Stopped:
						// The seek bar may have been nulled in onStop, so it is looked up again
						// before the reset to zero.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is blanked unless it already shows the no-track text, which is
						// left as it is.
						if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						// The title shows the text of the track being prepared, and the pause
						// button appears before playback actually starts.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}

				// Every state change redraws the list so rows can show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev614087.app991435.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are ignored while the seek bar reference is null, for example
				// between onStop and the next updatePlayerUi.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev614087.app991435.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev614087.app991435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; when the service is stopped and the
				// title is not already no-track, the new text is replaced by an empty title.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev614087.app991435.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing special to do here
			} else if ("com.mivorio.dev614087.app991435.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.ERROR_MESSAGE");
				// The error message takes the place of the title; a missing message changes
				// nothing.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Applies playlist results from the playlist manager. LOADED and EXPANDED both install
	 * Audio549064_PlaylistManager.getCurrentPlaylist(). NOT_LOADED falls back to expanding from the
	 * resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service follows the new list when
				// it has no playlist or holds the same playlist as the old local one.
				boolean updateService = false;
				if (audioService != null) {
					// Check if we need to sync the playlist
					if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) {
						updateService = true;
					}
				}

				// The modes are captured before the swap so the loaded playlist keeps the user's
				// current shuffle and repeat settings instead of the ones stored in the file.
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio549064_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;

					syncServicePlaylist(playlist);

                    // Update list
                    refreshAdapter();

					// Set shuffle icon
					updateShuffleIcon(getShuffleMode());

					// Set repeat icon
					updateRepeatIcon(getRepeatMode());

					// Save new playlist
					savePlaylist();

					// Update player
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update player UI
					updatePlayerUi();

					// A paused service playing this playlist starts the time blink again, because
					// updatePlayerUi stops short of that.
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = false;
				if (audioService != null) {
					// Check if we need to sync the playlist
					if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) {
						updateService = true;
					}
				}

				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio549064_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;

					syncServicePlaylist(playlist);

					// Update list
					refreshAdapter();

					// Set shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Update player
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh spinner is hidden after every EXPANDED broadcast, even when the
				// manager has no current playlist to give.
				hideRefreshAction();
			} else if ("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No UI changes to make.
			} else if ("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
					// changes the UI, by hiding the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							// No UI changes to make
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev614087.app991435.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Both callers assign playlist = newPlaylist before calling, so the hasSameContents test
				// below compares the service's playlist with newPlaylist itself. When they are
				// equal, no current index is remapped.
				Playlist.debugCheck();
				// Index remapping only happens when the contents differ but the playlists are
				// still the same one. The service's index is kept if it still points at the
				// service's current item; otherwise that item is searched in newPlaylist by
				// identity, then by uri. Example: the service index is 2 but the service plays
				// item Y; indexOf(Y) in newPlaylist gives 5, so newPlaylist's current index
				// becomes 5. When nothing matches, -1 fails isValidIndex and newPlaylist keeps its
				// own index.
				if (!servicePlaylist.hasSameContents(playlist)) {
					// A different playlist on the service is left in place and nothing is handed
					// over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist carries the service's current playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Looks the seek bar up again on every call. When the service plays this playlist it enables
	 * seeking, sets the maximum to the duration, fills the position and length labels (showing
	 * 0:00 when the service reports -1), refreshes the title when needed and schedules the
	 * progress tick; otherwise it resets everything to the idle no-track state.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only taken from the service when the view was not cached yet,
					// or when no status text is set or it shows the no-track string, so an error
					// or custom text already on screen is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					int length = audioService.getDuration();
					String lengthText;
					if (length != -1) {
						lengthText = TimeFormat.format(length);
					} else {
						lengthText = "0:00";
					}
					setTotalTimeText(lengthText);

					if (audioService.isPlaying()) {
						// Starts the one-second update loop that progressRunnable keeps going for
						// as long as the service plays.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. A drag by the user seeks the service
				// only while it still plays this playlist, but the time label follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							// Only update playback if this playlist is the currently-playing one.
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							String text = TimeFormat.format(progress);
							setCurrentTimeText(text);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				String text = getString(R.string.no_track);
				setTrackTitle(text);
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible. Example: playing is true but the service
		// plays another playlist, so showPause is false and the play button shows.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the seek bar and time label from the service, then posts itself again through the
	 * seek bar one second later while the service is still playing; it stops by not re-posting
	 * once playback ends or the service or seek bar reference is gone.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getCurrentPosition();
				String positionText;
				if (position != -1) {
					seekBar.setProgress(position);
					positionText = TimeFormat.format(position);
				} else {
					seekBar.setProgress(position);
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private void stopTimeBlink() {
		// Only acts when the time view has been cached; it forces the label visible so a blink
		// cannot leave it hidden.
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick shows or hides the current-time label and flips timeBlinkVisible for the next
	 * tick; BlinkTimer decides when ticks happen.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance comes from the reference held by the LocalBinder; the UI is
			// refreshed first, then the playlists are reconciled.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlayerUi();
			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				// Check if playlist needs syncing
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist with no resume. A service holding the same
				// playlist is adopted instead, so the activity, the adapter and the service all
				// share that one object. A different non-empty playlist is left untouched on both
				// sides.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// No playlist on the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Use the playlist on the service
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResume(false);

					// Update the list
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit auto-play track takes priority over a pending auto-play of row 0,
				// and both flags are cleared so auto-play runs only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are refreshed because the mode getters may now fall back to the service's
			// modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
		// Request codes 1 to 3 are the context-menu group numbers passed by
		// requestRingtonePermission. A grant continues with the matching RingtoneManager type, a
		// denial does nothing, and the pending fields are cleared for every code, including those
		// passed on to the superclass.
		switch (requestCode) {
			case 1:
				// Check for required permissions
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Check for required permissions
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Check for required permissions
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permission, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Performs the back action
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId != -1) {
			int itemGroupId = item.getGroupId();
			switch (itemGroupId) {
				case 1:
					// Set as ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(itemId);
							if (shareItem != null) {
								// The share text is the listening-to label of the row's track.
								String text = buildTrackLabel(shareItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getLabel(this, appColor));
								}

								// Show the dialog to ask where to send text
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// The item is parked in pendingTrackInfoItem; showing progress dialog
							// 3 leads onPrepareDialog to start the metadata fetch for it.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Download-then-play: a PendingIntent that plays this row in this playlist,
				// carrying a nested PendingIntent that loads the saved playlist first, is handed
				// to the cache service. The direct call is used when that service is connected,
				// otherwise a DOWNLOAD start intent is sent.
				case 11:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						if ((currentItem != null) && currentItem.isCacheable() && !(currentItem.type.isLiveStream())) {
							// Each PendingIntent gets its own NotificationIds.next() request code,
							// because PendingIntent.getService treats intents with different
							// request codes as separate entries.
							int requestCode = NotificationIds.next();

							String itemName = currentItem.title;

							Intent playAction = new Intent("com.mivorio.dev614087.app991435.audio.action.PLAY", null, this, AudioService.class);
							playAction.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", itemId);
							playAction.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playAction.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_ID", playlist.id);
							}
							playAction.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_MANAGER_PREFIX", Audio549064_PlaylistManager.getActionPrefix());
							if ((itemName != null) && !(itemName.isEmpty())) {
								playAction.putExtra("com.mivorio.dev614087.app991435.extra.TITLE", itemName);
							}

							// Load playlist if not loaded
							Intent loadPlaylist = Audio549064_PlaylistManager.newLoadIntent(this, "Audio549064_playlist.json");
							playAction.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadPlaylist, 0));

							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playAction, 0);
							if (autoplayIntent != null) {
								// Download file
								if (audioCacheService != null) {
									audioCacheService.download(currentItem.uri, false, true, autoplayIntent);
								} else {
									// Download file
									Intent actionIntent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									actionIntent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI", currentItem.uri);
									actionIntent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY", true);
									actionIntent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(actionIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Only cacheable, non-live items can be queued for download.
						if ((audioItem != null) && audioItem.isCacheable() && !(audioItem.type.isLiveStream())) {
							// Add item to cache
							if (audioCacheService != null) {
								audioCacheService.downloadSimple(audioItem.uri);
							} else {
								Intent actionIntent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI", audioItem.uri);
								actionIntent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY", false);
								startService(actionIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the connected cache service; without it the tap does
					// nothing.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Play item
					playTrack(itemId);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if ((audioService != null) && (playlist != null)) {
						// Pause, and stop in the next group, only apply when this row is the
						// current track of the playlist the service is playing.
						boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isPlayingThisTrack) {
							audioService.startPosition = 0;
							audioService.setResume(false);

							Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(actionIntent);
						}
					}
					break;
				case 17:
					// Stop
					if ((audioService != null) && (playlist != null)) {
						boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isPlayingThisTrack) {
							audioService.startPosition = 0;
							audioService.setResume(false);

							Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(actionIntent);
						}
					}
					break;
				case 18:
					// Reset to beginning
					if ((audioService != null) && (playlist != null)) {
						boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						boolean rebindAdapter = false;
						if (isPlayingThisTrack) {
							audioService.startPosition = 0;
							audioService.setResume(false);
							audioService.seekTo(0);

							// Clear cache position for item
							if (audioCacheService != null) {
								audioCacheService.setItemValue(playlist.getUri(itemId), 0);
							}

							rebindAdapter = true;
						} else if (audioCacheService != null) {
							// Clear cache position for item
							audioCacheService.setItemValue(playlist.getUri(itemId), 0);

							rebindAdapter = true;
						}

						// Refresh list to display change
						if (rebindAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Delete cached item
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent actionIntent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI", audioItem.uri);
								startService(actionIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Only the three RingtoneManager types are valid; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Checks run in a fixed order: storage mounted, playlist present, valid row, not a live
	 * stream, and for the phone ringtone a device with telephony. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the type; every failed check shows its own
	 * toast instead.
	 */
	private void setRingtone(int itemId, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = getAudioItem(itemId);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void requestRingtonePermission(int type, int itemId) {
		// The group number doubles as the permission request code, so onRequestPermissionsResult
		// can map the answer back to a ringtone type.
		pendingPermissionGroup = type;
		pendingPermissionItem = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a dialog asks first; OK requests the permission with the
			// stored group as the code, and Cancel or dismissing the dialog clears the pending
			// state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio549064.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionGroup);
								return;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								return;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, handler, cancelHandler);
				return;
			}
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}

		// Have storage permission
		switch (type) {
			case 1:
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Explains the need in a dialog; OK opens the system write-settings page for this package with
	 * request code 50, and onActivityResult resumes the chain from there.
	 */
	private void requestWriteSettingsPermission(int type, int itemId) {
		pendingPermissionGroup = type;
		pendingPermissionItem = itemId;

		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev614087.app991435"));
						startActivityForResult(intent, 50);
						return;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						return;
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, handler, cancelHandler);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// After the settings page closes the write access is checked again; if it was granted,
			// the chain goes on to the storage permission step with the same pending group and
			// row, otherwise the pending state is cleared.
			case 50:
				// Check for settings write permission
				if (canWriteSettings()) {
					// Continue previous action
					if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1)) {
						requestRingtonePermission(pendingPermissionGroup, pendingPermissionItem);
					}
				} else {
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		// The same listener serves both buttons and tells them apart by the which argument;
		// dismissing the dialog goes to cancelHandler.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again into the same layout used in onCreate.
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when an options item is selected.
	 *
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Stop is only sent when the service is bound, but the item counts as handled either
			// way.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// With a prepared service the text is the now-playing title plus the uri of a
				// remote item; otherwise it is the label of the local current track. The app label
				// is used as a last fallback.
				String text = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String current = audioService.getNowPlayingText();
					if ((current != null) && (current.length() > 0) && !(current.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, current);
					}

					AudioItem currentAudioItem = audioService.getCurrentItem();
					if ((currentAudioItem != null) && currentAudioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentAudioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = buildTrackLabel(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getLabel(this, appColor));
				}

				// Show the dialog to ask where to send text
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onRowClick(int index) {
		// Check for valid item index
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Create track info view
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text views and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3: {
				// Create progress
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, drops the pending item and
				// removes the dialog so it is created fresh next time.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For each field, the heading, divider and text are shown when the value is non-empty and
		// all three are hidden otherwise; the title falls back to the no-title string.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView trackTitle = trackInfoView.findViewById(R.id.title_text);
				if (trackTitle != null) {
					trackTitle.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The restored scroll offset is applied in a posted runnable so it
							// runs after this pass, once the description text is set.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream whose uri differs from lastBadHtml is fetched with
				// MetadataFetchTask; otherwise the dialog opens at once with empty data.
				if (item.type.isLiveStream()) {
					if (isNewTrack(item.uri)) {
						// Get metadata
						pendingTrackInfoItem = item;
						MetadataFetchTask.DownloadListener callback = new Audio549064_DownloadListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						// Show track info
						showTrackInfo(item, PlaylistItemData.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					InfoCallback callback = new Audio549064_InfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							// Asset items are opened relative to the playlist folder when one is
							// set. Example: folder "music" and uri "a.mp3" give "music/a.mp3", and
							// an empty folder leaves "a.mp3".
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !("".equals(folder))) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio549064_ShowInfoRunnable(this, item));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Without a pending item a runnable that reports failure is posted.
				if (handler != null) {
					handler.post(new Audio549064_ShowUnableRunnable(this));
				}
			}
		}
	}

	/**
	 * Clears the task and pending item at once, then on the handler's thread removes the progress
	 * dialog, fills the dialog fields and shows dialog 2. With stream data the title becomes the
	 * item title, two line separators and the song title, and a block gives online status,
	 * listener counts and bitrate; artist, album and year are blanked and the scroll offset starts
	 * at 0.
	 */
	void showTrackInfo(final AudioItem item, final PlaylistItemData data) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismiss progress dialog
					removeDialog(3);

					if ((data == null) || (data == PlaylistItemData.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = data.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + data.getSongTitle()) : item.title;
						trackInfoShoutcast = new StringBuilder(getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)).append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners, data.peakListeners)).append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners, data.maxListeners)).append(lineSeparator)
								.append(getString(R.string.metadata_bitrate, data.bitrate)).toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					showDialog(2);

					isNewTrack(item.uri);
				}
			});
		}
	}

	void clearMetadataTask() {
		trackInfoTask = null;
	}

	void clearPendingTrackItem() {
		pendingTrackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * False for a null url and for a url equal to lastBadHtml; true otherwise.
	 */
	private boolean isNewTrack(String url) {
		return (url != null) && !(url.equals(lastBadHtml));
	}

	@Override
	public void onPause() {
		// Saving the list position here keeps the last scroll row even if the activity is never
		// stopped cleanly.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
		}

		if (playlistExpandable) {
			PlaylistStatus status = Audio549064_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * normalIconColor comes from the text colour, or from the toolbar theme's primary colour when
	 * the text colour is -1. selectedIconColor is the theme's secondary colour, falling back to normal.
	 * Shuffle and repeat use selected; all other controls use normal.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			// A theme resource of 0 leaves normalIconColor at its previous value.
			if (themeResId != 0) {
				normalIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			normalIconColor = textColor;
		}
		selectedIconColor = normalIconColor;
		int themeRes = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			selectedIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeRes), normalIconColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(normalIconColor);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(normalIconColor);
		}

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(normalIconColor);
		}
	}

	/**
	 * The view is found once and cached; if it is missing the text is dropped.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so later checks see the
	 * intended text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns null when there is no playlist or the index is out of range.
	 */
	private AudioItem getAudioItem(int index) {
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
		}
		return item;
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if ((message == null) || (message.length() <= 0)) {
			return;
		}

		// Reuse a single toast for consecutive messages
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Sets and, for SHUFFLE, shuffles the local playlist, then does the same to the service's
	 * playlist only when its order now differs; when both fields hold the same object it is
	 * already shuffled and is not shuffled twice. The mode is stored with a blocking commit, and a
	 * toast appears when feedback is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
		if (playlist != null) {
			// Set shuffle mode
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = true;
				if (playlist != null) {
					if (servicePlaylist.hasSameOrder(playlist)) {
						needsShuffle = false;
					}
				}

				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update UI
		updateShuffleIcon(mode);

		// Save preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((feedback != null) && (feedback.length() > 0)) {
			showToast(feedback);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores it with a
	 * blocking commit and shows the optional feedback.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update UI
		updateRepeatIcon(mode);

		// Save preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((feedback != null) && (feedback.length() > 0)) {
			showToast(feedback);
		}
	}

	/**
	 * SEQUENTIAL and any other mode reset the plain shuffle icon with the selected tint; SHUFFLE
	 * keeps the current drawable with the normal tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int tint;
			switch (mode) {
				case SEQUENTIAL:
					Drawable shuffleOverlay = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIcon.setImageDrawable(shuffleOverlay);
					tint = selectedIconColor;
					break;
				case SHUFFLE:
					tint = normalIconColor;
					break;
				default:
					shuffleOverlay = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIcon.setImageDrawable(shuffleOverlay);
					tint = selectedIconColor;
					break;
			}

			shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF, ALL_TRACKS and any other mode use the plain
	 * repeat icon. OFF and unknown modes get the selected tint and the two repeat modes get the
	 * normal tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int tint;
			switch (mode) {
				case OFF:
					Drawable repeatOverlay = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIcon.setImageDrawable(repeatOverlay);
					tint = selectedIconColor;
					break;
				case ONE_TRACK:
					repeatOverlay = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatIcon.setImageDrawable(repeatOverlay);
					tint = normalIconColor;
					break;
				case ALL_TRACKS:
					repeatOverlay = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIcon.setImageDrawable(repeatOverlay);
					int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(primaryColor);
					tint = normalIconColor;
					break;
				default:
					repeatOverlay = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIcon.setImageDrawable(repeatOverlay);
					tint = selectedIconColor;
					break;
			}

			repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * With a title, any artist, album and year are joined with ", " in parentheses, and a remote
	 * item adds a space and its uri. Example: title "Song", artist "Band", album "Live" gives
	 * "Song (Band, Live)". Without a title the uri alone is used, and the result is always wrapped
	 * in the listening-to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				// Check for artist, album, or year
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				boolean hasOther = hasArtist || hasAlbum || hasYear;
				if (hasOther) {
					String otherData = "";
					if (hasArtist) {
						otherData += artist;
						if (hasAlbum) {
							otherData += ", " + album;
						}
						if (hasYear) {
							otherData += ", " + year;
						}
					} else if (hasAlbum) {
						otherData += album;
						if (hasYear) {
							otherData += ", " + year;
						}
					} else if (hasYear) {
						otherData += year;
					}

					trackName = title + " (" + otherData + ")";
				} else {
					trackName = title;
				}

				if (item.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					trackName = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * One private preferences file holds both saved modes, separate from the per-activity file
	 * used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private static final String PREFS_NAME = "com.mivorio.dev614087.app991435.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The saved value falls back to OFF when nothing is stored, so the playlist and service
	 * fallbacks are used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			repeatMode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			shuffleMode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// Enum.valueOf throws if the stored string is not a RepeatMode name, and the shuffle
		// reader below behaves the same way.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Seeds the manager with an empty playlist that has the same key, modes and id as onCreate's
	 * builder, then asks it to expand from the four resource arrays and save to the JSON file
	 * afterwards. The refresh spinner stays until an EXPANDED or ERROR_EXPANDING broadcast hides
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549064_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio549064/playlist_4";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio549064_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549064_track_files);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549064_track_titles);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549064_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549064_track_types);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", "Audio549064_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * The maximum age is in milliseconds; PlaylistManagerReceiver takes the answer as LOADED or
	 * NOT_LOADED, and on NOT_LOADED it falls back to expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.action.LOAD", null, this, Audio549064_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", "Audio549064_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.action.SAVE", null, this, Audio549064_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", "Audio549064_playlist.json");
		// The playlist to save is published to the manager before the service starts, since the
		// intent carries only the file name.
		Audio549064_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the local current index, then takes the item from the adapter at that index; only when
	 * an item exists and the service is bound is the playlist handed over and the play action
	 * sent. When the bind has not completed, the same play intent is used to bind, so the UI
	 * refreshes in onServiceConnected.
	 */
	private void playTrack(int index) {
		if ((playlist != null)) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered in startProgressWhenReady and applied
		// by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void restoreListPosition() {
		// Reads the row saved by saveListPosition, defaulting to 0, and scrolls there.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is fully visible, together
			// with the playlist's playback state and current index.
			int savePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savePosition == RecyclerView.NO_POSITION) {
				savePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", savePosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, then
	 * restores the scroll row. With a bound service, an explicit auto-play track or a pending
	 * auto-play of row 0 starts only when the service is stopped, or paused on another playlist;
	 * the flags are cleared either way so auto-play is tried once.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			// List not ready to use yet
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549064));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			boolean playlistMatches = false;
			if (autoPlayTrack >= 0) {
				playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !playlistMatches))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !playlistMatches))) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
}
