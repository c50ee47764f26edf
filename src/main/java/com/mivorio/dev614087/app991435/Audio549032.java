/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a bar of transport controls (play,
 * pause, previous, next, shuffle, repeat, seek bar) and row context menus. Playback is done by
 * AudioService, which the activity binds to in onStart and unbinds from in onStop; the service
 * reports back through local broadcasts handled by AudioServiceReceiver. The playlist is built
 * straight from resource arrays, or, when those arrays are expandable, loaded or expanded by
 * Audio549032_PlaylistManager, which answers with broadcasts handled by PlaylistManagerReceiver.
 * Shuffle and repeat modes are saved in a shared preferences file and pushed to both the
 * activity's playlist and the service's playlist. Context menu actions cover setting ringtones
 * (after write-settings and then storage permission), sharing, a track info dialog filled by
 * metadata tasks, and cache download, cancel and delete through AudioCacheService.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener. Most of its state lives in fields shared between lifecycle callbacks,
 * service connections, broadcast receivers and dialog callbacks, all of which run on the main
 * thread except CacheSyncTask.doInBackground.
 */
public class Audio549032 extends MivorioActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText", and several branches compare
	 * it with the no_track string to decide whether a title should be cleared or replaced.
	 */
	private String statusText;
	/**
	 * Taken from the binder in playerConnection; it stays null until the first bind completes and
	 * is set to null again in onDestroy, so nearly every control path checks it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop, so a running reconciliation pass does not outlive the
	 * visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is read from the live scroll view in
	 * onSaveInstanceState and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings are what dialog 2 shows. showTrackInfo fills them, and they go
	 * through the saved state bundle, so the dialog can be rebuilt after the activity is
	 * recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
	 * and a restored non-null value makes onCreate treat track info as in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task. Cancelling dialog 3 and onDestroy both cancel it; clearMetadataTask
	 * and showTrackInfo drop the reference once it is done.
	 */
	MetadataLoader pendingTask;
	/**
	 * Volatile, so a write made on another thread is seen by the main thread. isNewTrackInfo
	 * compares a stream uri with this value to skip a fresh fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays are expandable. That choice decides between loading through the
	 * playlist manager or building in place, and it enables saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no explicit autoPlayTrack exists, track 0 is played the first time both the
	 * service and the playlist are available. onServiceConnected and refreshList clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item whose action view is expanded to show progress; null when the menu has not been
	 * created or the item was removed.
	 */
	private MenuItem refreshMenuItem;
	// Set when the refresh item was not ready yet; the progress is started
	// once the options menu has been created.
	private boolean progressWhenReady;
	/**
	 * -1 marks it as not yet loaded; onCreate fills it from AppInfo.getColor, and it is passed to
	 * AppInfo.getLabel for the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation so
	 * the menu matches the playlist kind.
	 */
	private boolean needRefreshAction;

	// This holds the action and track until we get permissions from the user
	private int pendingPermissionType = -1;
	/**
	 * -1 in both fields means nothing is pending. Every path that gives up or finishes resets the
	 * two fields together.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * These three ids serve as the runtime permission request codes passed to requestPermissions
	 * and as the keys for the RingtoneManager type in requestRingtonePermission and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_ID_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_ID_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ID_ALARM_PERMISSION = 3;

	/**
	 * Request code for the system write-settings screen. It is kept apart from the 1 to 3 range,
	 * so onActivityResult cannot confuse it with a ringtone action.
	 */
	private static final int REQUEST_ID_WRITE_SETTINGS = 50;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheRequest cacheItemBeingQueued;

	/**
	 * True while the track info dialog should be shown. OK or cancel clears it; it is saved across
	 * recreation and also changes the maxAge that onCreate passes to loadPlaylist.
	 */
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// Toolbar colors
	private int iconColor = 0xdfffffff;
	/**
	 * Starts equal to iconColor. applyToolbarColors recomputes it from the toolbar theme; it tints
	 * the shuffle and repeat indicators in their off state.
	 */
	private int secondaryIconColor = iconColor;

	// Music controls color
	private int toolbarColor;

	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding is set before
	 * bindService is called. onStop unbinds when either flag is set, so a bind still in flight is
	 * also undone, and onStart binds only when both are false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Each flag is checked both when the row menu is built and when its item is handled, so
	 * turning one off hides the entry and also ignores a stale selection.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Each tick flips the current time label between visible and hidden. Paused states start the
	 * timer; resetBlinker stops it and forces the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				// Blink visible/hidden.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// blinkVisible starts false, so the first tick hides the label, the second shows
				// it, and so on while the timer runs.
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int rotation = -1;
	// If app was started with a command to play a track.
	// One shot; once it's used, it's set back to -1.
	private int autoPlayTrack = -1;

	/**
	 * Builds "title (album, artist, year)" with empty parts and their commas left out, adds the
	 * uri for remote items, and wraps the result in the listening_to string. Example: title
	 * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". With no title the
	 * text is the uri alone; with a null item it is empty before wrapping.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses are added only when at least one of album, artist or year is
				// present.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else if (hasYear) {
							text += year;
						}
					}
					text += ")";
				}

				// Remote items also show where they stream from, separated from the title by one
				// space.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// Without a title the uri stands alone; if the uri is also empty the text stays
				// empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to,text);
	}
	/**
	 * Stores the action and track, then checks the storage permission. If the permission is
	 * missing, it shows an explanation first or asks the system directly, using the action id as
	 * the request code so onRequestPermissionsResult can map the answer back. If the permission is
	 * already held, it runs setAsRingtone at once with the matching RingtoneManager type and
	 * clears the pending values.
	 */
	private void requestRingtonePermission(int type,int track)
	{
		// Save action & track so we use the same when we get permission from user.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads pendingPermissionType when the button is clicked rather than
							// the type argument; both hold the same value unless another request
							// replaced it in between.
							ActivityCompat.requestPermissions(Audio549032.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// User clicked cancel.
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				},new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// User pressed back button or touched outside the dialog.
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
			}
		} else {
			// We already got permission
			switch (type) {
			case REQUEST_ID_RINGTONE_PERMISSION:
				// pendingPermissionTrack was set to track at the top, so this uses the row that
				// was selected.
				setAsRingtone(pendingPermissionTrack,RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_ID_NOTIFICATION_PERMISSION:
				setAsRingtone(pendingPermissionTrack,RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ID_ALARM_PERMISSION:
				setAsRingtone(pendingPermissionTrack,RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which only hears it while
	 * registered between onStart and onStop.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.action.LOAD",null,this,Audio549032_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME","Audio549032_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
		startService(intent);
	}

	/**
	 * On connect, stores the service, syncs the controls, resumes blinking if paused, reconciles
	 * playlists, runs any requested auto-play and refreshes the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,IBinder binder)
		{
			LocalBinder localBinder = (LocalBinder) binder;
			audioService = (AudioService) localBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Reconnecting while the service is paused on this playlist restarts the blinking time
			// so the paused state stays visible.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// Paused: blink the current time
				if (blinker != null) {
					blinker.start();
				}
			}
			// If we already have a playlist, make sure the service is using the same one.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// When the service already holds an equivalent playlist, the activity switches
					// to the service's instance, so both see the same current index and playback
					// state, and the adapter is pointed at it too.
					if (playlist.isSameAs(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// Service has no playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResume(false);
				}
				// Auto-play requested by the starting intent?
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					// One shot
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Set indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at the shared cache file and this screen's cache
	 * file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name,IBinder binder)
		{
			LocalBinder localBinder = (LocalBinder) binder;
			audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio549032_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheItemBeingQueued = null;
		}
	};

	/**
	 * Handles playback broadcasts. It drops every broadcast unless the bound service's playlist
	 * matches this one, which also covers the case of no bound service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Broadcast is about some other playlist: ignore it.
				return;
			}
			if ("com.mivorio.dev614087.app991435.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE",0);
				// Enum.valueOf throws if the STATE extra is missing or is not the name of a
				// PlaybackState, so senders must always include a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					
					// A new track is starting, so any pause blinking from the previous track is
					// stopped and the time shown again.
					resetBlinker();
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					resetBlinker();
					// After a stop the title is cleared unless it already shows the no_track text,
					// so that placeholder is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					resetBlinker();
					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				// Every state change redraws the whole list so each row can reflect the new play
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev614087.app991435.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar max, which updateSeekBar
					// sets from getDuration, and TimeFormat turns it into the label text.
					int position = intent.getIntExtra("com.mivorio.dev614087.app991435.extra.SEEK_POSITION",0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev614087.app991435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. When the service reports Stopped
				// and the title is not already the placeholder, the text is blanked instead of
				// showing the last title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					// Service is stopped: don't show the last title.
					if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev614087.app991435.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev614087.app991435.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context,final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev614087.app991435.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager replies. LOADED and EXPANDED both take the manager's current
	 * playlist, keep the user's modes, hand the playlist to the service and rebuild the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, so it compares the service with
				// the old playlist; a service with no playlist at all counts as using this one.
				boolean isAudioServiceUsingThisPlaylist =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read before the swap because getRepeatMode and getShuffleMode can
				// fall back to the current playlist's values.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio549032_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is written back through the manager. The EXPANDED
					// branch does not do this because expandPlaylist already asked the manager to
					// save after expanding.
					savePlaylist();
					if (isAudioServiceUsingThisPlaylist) {
						// Make AudioService use OUR playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// Paused: blink the current time
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved could be loaded, so the playlist is expanded from the resource
				// arrays instead, and the manager answers later with PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isAudioServiceUsingThisPlaylist =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio549032_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Make AudioService use OUR playlist.
					if (isAudioServiceUsingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh progress is hidden even when the manager returned no playlist, so
				// the spinner cannot stay up.
				hideRefreshAction();
			} else if ("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS");
				// See what failed.
				if (status != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an action here: it stops the refresh progress.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with the files on disk and with
	 * what the service is playing. It returns true when any entry changed, so onPostExecute
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Object,Boolean>
	{
		@Override
		protected Boolean doInBackground(final Void... params)
		{
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean cacheIsEnabled = CacheSettings.shouldKeepFiles();
				boolean autoDownloadAllowed = CacheSettings.shouldDownloadQueued();

				if (audioService != null) {
					boolean thisPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, rows are compared with AudioItem.empty()
					// instead of the service's item.
					AudioItem audioItem = thisPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					// Check cache state for each track.
					int count = playlist.size();
					for (int i=0 ; i<count ; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						boolean isCurrentTrack = item.isSameAs(audioItem);
						if (audioCacheService.hasItem(path)) {
							CacheItem cacheItem = audioCacheService.getItem(path);
							// A kept entry keeps its cached flag only while caching is on and its
							// file is still present; otherwise the flag is cleared.
							if (cacheItem.keep) {
								// Cached flag is only kept if caching is enabled and the file exists.
								if (!(cacheIsEnabled && cachedFileExists(cacheItem.fileName))) {
									audioCacheService.setItemCached(path,false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheIsEnabled && cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setItemCached(path,true);
								} else {
									audioCacheService.setItemStatus(path,CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued entries start downloading here when auto download is allowed,
							// except items that cannot be cached or are live streams.
							if (autoDownloadAllowed && status == CacheItem.CacheState.QUEUED) {
								// If track is still queued, start downloading here
								if (item.isCacheable() && !item.type.isLiveStream()) {
									audioCacheService.downloadSimple(item.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								// Track is marked as playing. Is it really playing?
								if (!thisPlaylistPlaying || !isCurrentTrack) {
									// No. Change to STOPPED
									audioCacheService.setItemStatus(path,CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and unchanged otherwise.
						if (thisPlaylistPlaying && isCurrentTrack) {
							// Update cache state of currently playing track.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setItemStatus(path,CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setItemStatus(path,CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setItemStatus(path,CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Check cache state for each track.
					int count = playlist.size();
					for (int i=0 ; i<count ; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;

						if (audioCacheService.hasItem(path)) {
							CacheItem cacheItem = audioCacheService.getItem(path);
							if (cacheItem.keep) {
								if (cacheIsEnabled && cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								audioCacheService.setItemCached(path,false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheIsEnabled && cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setItemCached(path, true);
								} else {
									audioCacheService.setItemStatus(path,CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected void onCancelled()
		{
		}
		@Override
		protected void onPostExecute(Boolean changed)
		{

			// A cancelled pass or one with no changes skips the redraw.
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * False for no cache service, a null name or an empty name; otherwise the cache service
	 * resolves the name to a path and the file's existence is checked.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio549032_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable()
	{
		// Answered by the shared static helper with the "material" key.
		return parentHelper.isReachable(this,"material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Returning from the write-settings screen: if the permission is now granted, the pending
	 * action continues to the storage permission step; otherwise the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if (requestCode == REQUEST_ID_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Ask again now we have permission
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport bar buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist.
			if (audioService != null) {
				// Start the audio service to play
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
				intent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX",playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE",0);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				// Start the audio service to pause
				final Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				// Start the audio service to stop
				final Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service is not on this playlist, previous and next only move the local
			// selection and redraw, without starting playback.
			if (isPlayingThisPlaylist()) {
				// Start the audio service to skip back
				final Intent intent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
				startService(intent);
			} else {
				// Update selection
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// Start the audio service to skip forward
				final Intent intent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AddMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
			// new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * The group id picks the action and the item id carries the row position, as set by menu.add
	 * in onCreateRowContextMenu; -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId) {
		case 1:
			if (showRingtoneOption) {
				// The write-settings permission is checked first; the storage permission is
				// handled afterwards in requestRingtonePermission.
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_ID_RINGTONE_PERMISSION,itemId);
				} else {
					// Need to ask for permission
					requestWriteSettingsPermission(REQUEST_ID_RINGTONE_PERMISSION,itemId);
				}
			}
			break;
		case 2:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_ID_NOTIFICATION_PERMISSION,itemId);
				} else {
					// Need to ask for permission
					requestWriteSettingsPermission(REQUEST_ID_NOTIFICATION_PERMISSION,itemId);
				}
			}
			break;
		case 3:
			if (showAlarmOption) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_ID_ALARM_PERMISSION,itemId);
				} else {
					// Need to ask for permission
					requestWriteSettingsPermission(REQUEST_ID_ALARM_PERMISSION,itemId);
				}
			}
			break;
		case 4:
			if (showShareOption) {
				int msg = 0;
				String text = null;
				Intent intent = null;

				if (playlist != null) {
					// Shares the selected row's text, not the playing track; a missing playlist or
					// item shows an error toast instead.
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						text = getNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,AppInfo.getLabel(this,defaultColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT,text);
					} else {
						msg = R.string.error_could_not_get_selected_item;
					}
				} else {
					msg = R.string.error_no_playlist;
				}
				if (intent != null) {
					startActivity(intent);
				} else {
					Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
					// fetch for the stored item.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				// Only downloadable items that are not live streams.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from NotificationIds.next,
					// because PendingIntents that differ only in their extras would otherwise be
					// matched to the same one.
					int requestId = NotificationIds.next();
					String title = audioItem.title;
					// Play intent that is sent once the item is ready.
					final Intent playIntent = new Intent("com.mivorio.dev614087.app991435.audio.action.PLAY",null,this,AudioService.class);
					playIntent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX",itemId);
					playIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE",0);
					if (playlist != null) {
						playIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_ID",playlist.id);
					}
					playIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_MANAGER_PREFIX",Audio549032_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev614087.app991435.extra.TITLE",title);
					}
					// Lets the service load the playlist.
					final Intent loadIntent = Audio549032_PlaylistManager.createLoadIntent(this,"Audio549032_playlist.json");
					// The play intent carries a PendingIntent that loads this playlist, so the
					// service can rebuild it when it plays the downloaded track.
					playIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,NotificationIds.next(),loadIntent,0));
					final PendingIntent pendingIntent = PendingIntent.getService(this,requestId,playIntent,0);
					if (pendingIntent != null) {
						// With a bound cache service the download is requested directly; otherwise
						// a DOWNLOAD intent asks the cache service to download and then send the
						// play intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							// Have the cache service download the track and send the play intent.
							final Intent intent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI",audioItem.uri);
							intent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY",true);
							intent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY_INTENT",pendingIntent);
							startService(intent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		break;

		// Downloads without auto-play, using the same cacheable and not-live check as the
		// download-and-play group.
		case 12: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						final Intent intent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
						intent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI",audioItem.uri);
						intent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY",false);
						startService(intent);
					} else {
						audioCacheService.downloadSimple(audioItem.uri);
					}
				}
			}
		}
		break;

		// Cancelling needs a bound cache service; without one nothing happens.
		case 13: {
			if (playlist != null) {
				if (audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
		}
		break;

		case 14:
		case 15: {
			playTrack(itemId);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
		break;

		// Pause and stop act only when the row is the current index of a service playlist that
		// matches this one; other rows are ignored.
		case 16: {
			// Pause
			if (audioService != null && playlist != null) {
				boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isPlayingThisTrack) {
					audioService.startPosition = 0;
					audioService.setResume(false);
					final Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(intent);
				}
			}
		}
		break;

		case 17: {
			// Stop
			if (audioService != null && playlist != null) {
				boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isPlayingThisTrack) {
					audioService.startPosition = 0;
					audioService.setResume(false);
					final Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
			}
		}
		break;

		// For the service's current track this seeks to 0 and resets the cache value. For any
		// other row only the cache value is reset, which needs a bound cache service. The list is
		// redrawn only when something changed.
		case 18: {
			// Rewind to the start
			if (audioService == null || playlist == null) {
				break;
			}
			boolean update = false;
			boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
			if (isPlayingThisTrack) {
				audioService.startPosition = 0;
				audioService.setResume(false);
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setItemValue(playlist.getUri(itemId),0);
				}
				update = true;
			}
			else {
				if (audioCacheService != null) {
					audioCacheService.setItemValue(playlist.getUri(itemId),0);
					update = true;
				}
			}
			if (update) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		break;

		// Deletes the cached copy, directly through the bound service or through a DELETE intent.
		case 19: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService == null) {
						final Intent intent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
						intent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI",audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
		}
		break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group ends here, returning true so the item counts as consumed.
		return true;
	}

	/**
	 * Order matters: views and listeners are set up first, then saved state and intent extras are
	 * restored, and last the playlist is loaded, built or left to a load already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio549032_activity_title);
		ViewStub controlsView = this.findViewById(R.id.music_controls);
		if (controlsView != null) {
			// The music controls are inflated from a stub, so the buttons looked up below exist
			// only after this.
			controlsView.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep the id from its layout.
			// onToolbarSwatchReady finds the bar by R.id.music_controls.
			controlsView.setInflatedId(View.NO_ID);
			// A stub that inflates nothing is hidden so it takes no space.
			if (controlsView.inflate() == null) {
				controlsView.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getColor(this);
		}

		// Restore previous settings.
		boolean scanForTrackInfo = false;
		// Restores the track info and menu state saved by onSaveInstanceState; the keys must match
		// the ones written there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			scanForTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// Track info that was being extracted.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				scanForTrackInfo = true;
			}
			// Extracted track info.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			// Status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the starting intent has no AutoPlayTrack extra, which turns explicit
			// auto-play off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);

			intent.getBooleanExtra("fromNotification",false);
		}
		autoPlayPending = false;

		// Do not reload if playlist manager is already loading the playlist.
		if (!Audio549032_PlaylistManager.isLoading(this)) {
			// Start loading the playlist. The playlist manager answers with
			// a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio549032_track_types,R.array.Audio549032_track_files);
			// An expandable playlist is loaded through the manager service, and the refresh action
			// is kept so the user can expand it again.
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 86400000 ms (24 hours) in the normal case and 0 while track info is
				// shown or being fetched.
				loadPlaylist(!showingTrackInfo && !scanForTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the current modes and the class name as its id, and shown at once.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.key = "Audio549032/playlist_1";
				Playlist.Builder tracksBuilder = playlistBuilder.addTracks(this,R.array.Audio549032_track_files,R.array.Audio549032_track_titles,R.array.Audio549032_track_descriptions,R.array.Audio549032_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = this.getClass().getName();
				playlist = tracksBuilder.build();

				refreshList();
			}
		} else {
			// The manager is already loading, and its reply arrives through the receiver
			// registered in onStart. Only a first creation recomputes the expandable flags; a
			// recreation keeps the restored ones.
			if (savedInstanceState == null) {
				// This is the first time the Activity has been created since the app started.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,R.array.Audio549032_track_types,R.array.Audio549032_track_files);
			}
			// Show progress while playlist manager is expanding
			if (Audio549032_PlaylistManager.isExpanding(this)) {
				// Shows the refresh progress right away if the manager is already expanding.
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Theme-derived colors are used until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while
	 * fetching. Each is created once and then reused until removeDialog, and onPrepareDialog fills
	 * it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		LayoutInflater inflater;

		switch (id) {
		case 2:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,null);
			dialog = (new android.support.v7.app.AlertDialog.Builder(this))
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which)
							{
								// Clearing the flag stops the dialog from being shown again after
								// the activity is recreated.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			break;
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch and removes the dialog so the next showDialog(3)
					// builds a fresh one; with no pending task the dialog simply closes.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
		}
		break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,menu);
		// Show share as an action, or remove it.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. If progress was requested before
		// the menu existed, it is started now; otherwise the item is removed and the reference
		// cleared.
		if (needRefreshAction) {
			// Keep the refresh item and start the progress if it was requested
			// before the menu was ready.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			// Remove this option
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,menu,false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The metadata task is cancelled and the references are dropped before the activity is
		// destroyed.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items left unhandled, including the shuffle items whose handled flag stays false, also reach
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so refreshList can restore it once the expanded
			// playlist arrives.
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String text = "";
			// Share text prefers the prepared service's now playing text, plus the uri for remote
			// items. Otherwise it uses the playlist's current item, and as a last resort the app
			// label.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to,title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,AppInfo.getLabel(this,defaultColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,text);
			startActivity(intent);
			handled = true;
		}
		break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and the playlist state to the activity's own preferences each
	 * time the screen is paused.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, and each optional section is shown only when
	 * its text is non-empty. Dialog 3 starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog)
	{
		super.onPrepareDialog(id,dialog);
		final AudioItem audioItem;
		switch (id) {
		case 2:
			// Dialog 2 is filled only while it is meant to be showing and after its view has been
			// inflated.
			if (!showingTrackInfo) {
				break;
			}
			if (trackInfoView == null) {
				break;
			}
			TextView textView = trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String text;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					text = trackInfoTitle;
				} else {
					text = getString(R.string.track_has_no_title);
				}
				textView.setText(text);
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					// Restore the saved scroll position
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog lays out its text;
						// scrolling earlier would have no content height to scroll within.
						scrollView.post(new Runnable() {
							@Override
							public void run()
							{
								scrollView.scrollTo(0,trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams use MetadataFetchTask unless their uri matches lastBadHtml, in
				// which case the dialog is shown with empty data. Assets use AssetMetadataTask,
				// and all other items use FileMetadataTask.
				if (audioItem.type.isLiveStream()) {
					if (isNewTrackInfo(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask.DownloadListener cb = new Audio549032_DownloadListener(this,audioItem);
						MetadataFetchTask task = new MetadataFetchTask(cb);
						pendingTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem,PlaylistItemData.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					InfoCallback cb = new Audio549032_InfoCallback(this,audioItem);
					if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(cb);
						pendingTask = task;
						try {
							String filename = audioItem.uri;
							String audioFolder = (playlist != null) ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								// The playlist folder is prefixed to the asset name: folder
								// "audio" and uri "a.mp3" open "audio/a.mp3".
								filename = audioFolder + "/" + filename;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							// Could not open file
							e.printStackTrace();
							pendingTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio549032_ShowInfoRunnable(this,audioItem));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(cb);
						pendingTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// No item to describe, so ShowUnableRunnable is posted.
				if (handler != null) {
					handler.post(new Audio549032_ShowUnableRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each time the menu is shown, the radio item matching the current shuffle and repeat modes is
	 * checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Be sure one of the items in our radio group is checked
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value; callers pass
	 * only the three type constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace its text instead of queueing
	 * several toasts; null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() == 0) {
			return;
		}
		if (toast == null) {
			// Create one Toast and keep showing the same one.
			toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private Toast toast = null;

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for the ringtone type only, the device has telephony. Only
	 * then does SetRingtoneService receive the item, the folder and the type. Each failed check
	 * shows its own toast.
	 */
	private void setAsRingtone(int trackToRing,int ringtoneType)
	{
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(ringtoneType));
			Toast.makeText(this,message,Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		} else {
			AudioItem trackItem = playlist.isValidIndex(trackToRing) ? playlist.getItem(trackToRing) : null;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					String error = getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(ringtoneType));
					Toast.makeText(this,error,Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones need a device that can make calls.
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
					} else {
						// Call service
						Intent intent = new Intent(this,SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_ITEM",trackItem);
						intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
						intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Before Marshmallow, writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		// Starting in Marshmallow, the user must grant the write settings permission.
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Stores the action, then asks the user to grant the permission. OK opens the system screen
	 * for this package, and its result comes back to onActivityResult under
	 * REQUEST_ID_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int type,int track)
	{
		// Save action & track so we use the same when we get permission from user
		// and go to the settings screen.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		// Tell user they should grant permission via setting or give up.
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev614087.app991435"));
					startActivityForResult(intent,REQUEST_ID_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// User clicked cancel.
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		},new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// User pressed back button or touched outside the dialog.
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE makes
	 * this false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,DialogInterface.OnClickListener onClickListener,
								 DialogInterface.OnCancelListener onCancelListener)
	{
		// Creating a basic dialog for the user to accept or deny
		(new android.support.v7.app.AlertDialog.Builder(this))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Runs the stored action only when the first result was granted. The pending values are
	 * cleared afterwards on every path, including the default one.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
	{
		switch (requestCode) {
		case REQUEST_ID_RINGTONE_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack,RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_ID_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack,RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ID_ALARM_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack,RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * A swatch of -1 means the icon color is the contrast color of the toolbar theme.
	 * secondaryIconColor gets the getSecondaryColor result. It marks the off states of shuffle and
	 * repeat, while iconColor marks the on states.
	 */
	private void applyToolbarColors(int swatch)
	{
		// With -1, iconColor becomes the primary color of the toolbar theme; if that theme
		// attribute is 0, the previous iconColor is kept.
		if (swatch == -1) {
			// Make toolbar icons readable against toolbar background
			int themeId = ThemeUtils.getAttrResId(this,R.attr.toolbar_theme);
			if (themeId != 0) {
				swatch = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this,themeId));
				iconColor = swatch;
			}
		} else {
			iconColor = swatch;
		}
		secondaryIconColor = iconColor;

		// The secondary (off-state) color is derived from the toolbar theme and the chosen
		// iconColor; without the theme it stays equal to iconColor.
		int themeId = ThemeUtils.getAttrResId(this,R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this,themeId),iconColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
		}
		// Set text color
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		// Set images
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryIconColor,PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryIconColor,PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it with the secondary color, SHUFFLE uses iconColor on
	 * the current icon, and a missing button is ignored.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		int color;
		switch (mode) {
		case SEQUENTIAL:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = secondaryIconColor;
			break;
		case SHUFFLE:
			color = iconColor;
			break;
		default:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(secondaryIconColor,PorterDuff.Mode.SRC_IN);
			return;
		}
		button.setColorFilter(color,PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, saves it under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled only if its order differs from the one just
			// shuffled, such as when the service holds a different instance; this keeps the shared
			// instance from being shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Picks the icon and tint for the repeat mode: ONE_TRACK swaps in the repeat-one icon, and OFF
	 * uses the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}
		int color;
		switch (mode) {
		case OFF:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = secondaryIconColor;
			break;
		case ONE_TRACK:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = iconColor;
			break;
		case ALL_TRACKS:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(ThemeUtils.getAttrColor(this,R.attr.colorPrimary));
			color = iconColor;
			break;
		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(secondaryIconColor,PorterDuff.Mode.SRC_IN);
			return;
		}
		view.setColorFilter(color,PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The service gets the mode through setRepeatMode, the local playlist directly; the mode is
	 * saved under REPEAT_MODE so getRepeatMode reads it first next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists refresh here: an EXPANDED status expands again and a SAVED
		// status reloads with a 24 hour max age.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio549032_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Noted so the rest of the activity can tell a configuration change from a real exit;
		// onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// Writes the keys that onCreate reads back, including the "LastBad7Html" spelling, which
		// must match on both sides.
		super.onSaveInstanceState(bundle);
		// Save the item whose track info is being extracted.
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo",pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Save scroll state of track info.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is taken from the live dialog view, and only while the dialog
				// is showing.
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Save extracted track info.
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear",trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		// Save progress state of the refresh action.
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		// Was refresh action removed?
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		// Expandable?
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Status
		bundle.putString("StatusText",statusText);
	}

	/**
	 * The view is looked up lazily; onStop and playTrack clear the cached reference so it is found
	 * again in the current layout.
	 */
	private void setTrackTitle(String title)
	{
		// Cache string for when activity is paused and resumed
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null) {
			currentTimeView = this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null) {
			totalTimeView = this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * Does nothing until currentTimeView has been found by setCurrentTime or the blinker.
	 */
	private void resetBlinker()
	{
		// Stop blinking and make the current time visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRowClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index, then has the service play that row. It binds first if
	 * not yet bound, otherwise it syncs the seek bar. Without an adapter item or a bound service
	 * nothing is played.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem == null) {
			return;
		}


		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
			intent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX",position);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Binding uses the same play intent, and the connection's onServiceConnected then
				// syncs the controls.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The row position becomes each item's id so onContextItemSelected can find the track. The
	 * ringtone entry appears only on devices with telephony, and track info only when the row has
	 * an item.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu,int position)
	{
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6,position,0,R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneOption) {
			if (hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (showNotificationOption) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Puts a fresh playlist with the same key, id and modes into the manager, then sends EXPAND
	 * with the resource array ids and asks for a save afterwards. The reply comes back as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh progress shows meanwhile.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio549032_PlaylistManager.class);
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.key = "Audio549032/playlist_1";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = this.getClass().getName();
		Audio549032_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILES_RES_ID",R.array.Audio549032_track_files);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio549032_track_titles);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio549032_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio549032_track_types);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME","Audio549032_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then restores the
	 * scroll position and runs any pending auto-play.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio549032));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			boolean matches;
			if (autoPlayTrack >= 0) {
				matches = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||. So this plays when the service is stopped, or when it
				// is paused and matches (which holds the isSameAs result) is false.
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}
				// One shot
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.mivorio.dev614087.app991435.AudioActivity",MODE_PRIVATE);
	}

	/**
	 * Preferences win. loadRepeatMode returns OFF by default whenever the preferences exist, so
	 * the playlist and service fallbacks apply only when it returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Uses the activity's own preferences file, separate from the mode file in getAppPreferences.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// With nothing saved, the list starts at the top.
			int listIndex = prefs.getInt("listIndex",0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0. The playback state and
			// current track are saved alongside the list index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex",listIndex);
					if (playlist != null) {
						editor.putString("playerState",playlist.playbackState.name());
						editor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean showPauseButton)
	{
		// Pause is shown only when asked for and when the service is on this playlist; exactly one
		// of the two buttons is visible afterwards.
		final boolean showPause = showPauseButton && isPlayingThisPlaylist();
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
	 * True when the service's playlist matches this one, whether or not audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result;

		if (audioService == null) {
			result = false;
		} else if (playlist == null) {
			result = false;
		} else {
			result = playlist.isSameAs(audioService.getPlaylist());
		}
		return result;
	}

	// Hands the loaded playlist to the service, keeping the current track if the
	// service is playing an equivalent playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist current = audioService.getPlaylist();
		if (current != null) {
			Playlist.debugCheck();
			// Both callers assign newPlaylist to the playlist field first, so this compares the
			// service's playlist with the new one.
			if (!current.hasSameContents(playlist)) {
				if (!current.isSameAs(newPlaylist)) {
					return;
				}
				// If the service's index no longer points at its current item, the item is looked
				// up in the new playlist, first as an item and then by uri. Example: the service
				// plays the item at index 4, which sits at index 2 in the new list, so index
				// becomes 2.
				int index = current.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
				// An index of -1 or one out of range leaves the new playlist's current index
				// unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new playlist takes over the service's playback state whenever the service
			// already held a playlist.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Package-private so the metadata callbacks can call it. It clears the pending fetch, then on
	 * the UI thread removes the progress dialog, fills the trackInfo fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem,final PlaylistItemData data)
	{
		pendingTask = null;
		pendingTrackInfoItem = null;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			public void run()
			{
				removeDialog(3);
				// PlaylistItemData.empty() is compared by reference, so only stream data that is
				// really present builds the listener and bitrate section.
				if (data != null && (data != PlaylistItemData.empty())) {
					String separator = System.getProperty("line.separator");
					String title;
					if (data.getSongTitle().length() > 0) {
						// Add the title from the stream data
						title = audioItem.title + separator + separator + data.getSongTitle();
					} else {
						title = audioItem.title;
					}
					// Any non-zero status counts as online.
					String status = getString(data.status != 0 ? R.string.metadata_status_online
						: R.string.metadata_status_offline);
					String currentListeners = getString(R.string.metadata_current_listeners
						,data.currentListeners,data.uniqueListeners);
					String peakListeners = getString(R.string.metadata_peak_listeners,data.peakListeners);
					String maxListeners = getString(R.string.metadata_max_listeners,data.maxListeners);
					String bitrate = getString(R.string.metadata_bitrate,data.bitrate);

					trackInfoTitle = title;
					trackInfoShoutcast = status + separator
						+
						currentListeners + separator
						+
						peakListeners + separator
						+
						maxListeners + separator
						+
						bitrate;
				} else {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				// User wants to see track info.
				showingTrackInfo = true;
				showDialog(2);
				isNewTrackInfo(audioItem.uri);
			}
		});
	}

	/**
	 * These three package-private helpers let the task callbacks clear state that lives in this
	 * activity.
	 */
	void clearMetadataTask()
	{
		pendingTask = null;
	}

	void clearPendingTrackItem()
	{
		pendingTrackInfoItem = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * True for any non-null path other than lastBadHtml.
	 */
	private boolean isNewTrackInfo(String path)
	{

		return path != null && !path.equals(lastBadHtml);
	}

	/**
	 * If the menu item does not exist yet, progressWhenReady records the request so
	 * onCreateOptionsMenu can start it. It is false once the progress has really been started.
	 */
	private void showRefreshAction()
	{
		boolean progress = false;
		if (refreshMenuItem != null) {
			// Expanding the refresh item's action view is what shows the progress.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			progress = true;
		}
		progressWhenReady = progress;
	}

	/**
	 * Also clears the deferred request, so a later onCreateOptionsMenu does not restart the
	 * progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Finds the seek bar again because onStop drops it. For this playlist it enables the bar,
	 * syncs max, progress, times and title, starts the one-second updater while playing and
	 * installs the seek listener; otherwise it resets all the controls.
	 */
	private void updateSeekBar()
	{
		// Find the seek bar again
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Show the last played track in the controls.
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when no title view is cached yet or the
					// current title is missing or is the placeholder.
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String text;

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						text = TimeFormat.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);

					int duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormat.format(duration);
					} else {
						text = "0:00";
					}
					setTotalTime(text);

					if (audioService.isPlaying()) {
						// The first update comes after 1000 ms, and progressUpdater reschedules
						// itself from then on.
						seekBar.postDelayed(progressUpdater,1000);
					}
				} else {
					// No track yet. Reset controls.
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
					{
						// Programmatic setProgress calls arrive with fromUser false, so position
						// updates from the service do not cause a seek back.
						if (!fromUser || audioService == null) {
							return;
						}
						// Only seek when the service is playing this playlist.
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not playing this playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				// Reset text
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinker();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current slot, so that slot is set before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.action.SAVE",null,this,Audio549032_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME","Audio549032_playlist.json");
		Audio549032_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Every 1000 ms while the service is playing, it moves the seek bar and the time label; it
	 * stops rescheduling once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					String text;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						text = TimeFormat.format(currentPosition);
					} else {
						seekBar.setProgress(currentPosition);
						text = "0:00";
					}
					setCurrentTime(text);

					if (audioService.isPlaying()) {
						// Repeat while playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();
		// Binds once with the START action unless a bind is already done or in flight, then
		// registers the three local receivers once each and syncs the controls.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev614087.app991435.audio.action.START",null,this,AudioService.class);
			intent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app991435.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Local broadcasts stay within this process; each registration here is matched by
				// an unregister in onStop.
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app991435.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Expandable playlists are saved unless the manager is already saving. Then the sync task
		// is cancelled, the service unbound, every receiver unregistered and the cached views
		// dropped.
		if (playlistExpandable) {
			if (!Audio549032_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int swatch)
	{
		if (toolbarSwatch != -1) {
			// Color may have changed; fix color of music controls
			toolbarColor = toolbarSwatch;
			// The bar can be found by music_controls because onCreate inflated it with View.NO_ID,
			// which keeps that id on the root.
			LinearLayout bar = this.findViewById(R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatch);
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout that holds the music controls stub and the recycler used in
		// onCreate.
		setContentView(R.layout.audio_main);
	}
}
