/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService, and offers
 * per-row actions: track info, setting a track as ringtone, notification or alarm sound, sharing,
 * and cache downloads. The playlist is built from resource arrays, either directly or by starting
 * Audio549058_PlaylistManager to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the list and the service. Playback state
 * and position arrive from AudioServiceReceiver broadcasts and from progressRunnable polling, and
 * updatePlayerView redraws the controls from them. onStart binds the service and registers the
 * receivers and onStop undoes both, so all service-driven updates happen between those two calls.
 * The playlist and audioService fields are shared by nearly every method and may be null at any
 * time. The sound type and item index wait in pendingSoundType and pendingItemIndex while the
 * write-settings and storage permission requests run.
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
 * Listens for clicks on the transport buttons and for row clicks and row context menus raised by
 * PlaylistAdapter, so one instance serves as the listener for all of them.
 */
public class Audio549058 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Handles the local playback broadcasts registered in onStart. Every broadcast is dropped
	 * unless this screen's playlist is the one the service is playing, so playback from another
	 * playlist never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The early return also drops error and now-playing text broadcasts for other
			// playlists, not only state changes.
			if (!isPlaylistPlaying())
			{
				return;
			}
			if ("com.mivorio.dev614087.app991435.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a state name it does not know, and
				// NullPointerException if the state extra is missing, so the sender must always
				// supply a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				case Playing:
					updatePlayerView();
					updatePlayPauseButtons(true);
					resetStatusBlink();
					break;

				// In the paused state the blinker starts flashing the current-time label. Playing,
				// Stopped and Preparing all call resetStatusBlink, which ends the flashing and
				// leaves the label visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (statusBlinker != null)
					{
						statusBlinker.start();
					}
					break;

				case Stopped:
					// onStop sets seekBar to null, so a Stopped broadcast that comes before
					// updatePlayerView has run again looks the view up here.
					if (seekBar == null)
					{
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					resetStatusBlink();
					// After a stop the title is cleared, unless it already shows the no-track
					// placeholder, which is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				// While preparing, the pause button is already shown and the progress and time
				// return to the start, so the new track appears at 0:00 before its first position
				// broadcast.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetStatusBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				default:
					break;
				}
				// Every row is redrawn after any state broadcast, including states the switch
				// ignores. recyclerView is set in onCreate, before onStart registers this
				// receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev614087.app991435.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0. The same value sets the bar and the
					// label, so both stay in step with the maximum that updatePlayerView took from
					// getDuration.
					int position = intent.getIntExtra("com.mivorio.dev614087.app991435.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev614087.app991435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track placeholder rather than a blank
				// title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						// While the service is stopped, new text is blanked unless the placeholder
						// is showing. This matches the Stopped case, which clears the title.
						if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev614087.app991435.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev614087.app991435.broadcast.ERROR".equals(action))
			{
				// Only a non-null message replaces the title. Errors leave the buttons and
				// progress as they are.
				String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private static boolean initialFlag = true;
	/**
	 * Last text given to setTrackTitle. Other methods compare it with the no-track placeholder to
	 * decide whether to overwrite the title, and it is saved and restored through the instance
	 * state.
	 */
	private String statusText;
	private int swatchColor;
	
	/**
	 * Static, so every instance of this activity shares one helper. Only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();
	/**
	 * -1 means not looked up yet; onCreate fills it from AppInfo.
	 */
	int appColor = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Sound type of a request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1
	 * none. It matches the context menu group ids and is also used as the permission request code.
	 */
	private int pendingSoundType = -1;
	/**
	 * Playlist index for the waiting sound request, or -1. Each permission path resets it together
	 * with pendingSoundType once the request ends, whether it was granted, refused or cancelled.
	 */
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * Starting tint for the controls. applyColors replaces it with a theme or toolbar swatch
	 * color.
	 */
	private int normalColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists.
	 * onCreateOptionsMenu starts the spinner and clears the flag, and the flag is kept across
	 * recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
	 * and is saved in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set once the player connection arrives. bindRequested is set as soon as bindService is
	 * called, so onStart does not bind twice while a bind is pending, and onStop can unbind in
	 * either case.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheRequest pendingCacheAction;
	/**
	 * Flipped on every blinker tick, so the current-time label alternates between shown and
	 * hidden.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * True when the playlist comes from the PlaylistManager's load and expand steps. It makes
	 * onStop save the playlist and lets onRestart reload it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none.
	 * Whichever of onServiceConnected or refreshList first has both the service and the playlist
	 * consumes it, and it is then reset so it plays at most once.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private PlaylistManagerReceiver playlistReceiver;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView trackTitleView;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Each tick toggles the current-time label between visible and invisible. BlinkTimer runs the
	 * ticks between its start and stop calls.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
	    public void run()
		{
		    if (currentTimeView != null)
		    {
		    	currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			    blinkVisible = !blinkVisible;
		    }
	    }});

	/**
	 * Polls the service once a second for the playback position and posts itself again only while
	 * the service reports playing, so the chain stops by itself after a pause or stop. A position
	 * of -1 shows 0:00, and the -1 given to setProgress is clamped by the SeekBar to its minimum.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override 
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int currentTime = audioService.getCurrentPosition();
				if (currentTime != -1)
				{
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormat.format(currentTime));
				}
				else
				{
					seekBar.setProgress(currentTime);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}};

	/**
	 * Background pass that brings the cache service's records into line with the files in storage
	 * and with the player's current state. It returns a Boolean telling onPostExecute whether any
	 * record changed and the list needs redrawing. Its activity field must be set before execute,
	 * because doInBackground reads every value through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio549058 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reads the activity's fields from the worker thread. Nothing here locks them, so a
			// playlist swapped in meanwhile is seen part way through a pass.
			Playlist playlist = activity.playlist;
			boolean refresh = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Both cache settings are read once per pass, so a change made during the pass
				// takes effect on the next one.
				boolean saveToExternalStorage = CacheSettings.shouldKeepFiles();
				boolean autoDownload = CacheSettings.shouldDownloadQueued();
				if (activity.audioService != null)
				{
					// When another playlist is playing, the playing flag alone sends every PLAYING
					// or STREAMING record to STOPPED below and skips the current-item branch.
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrentItem  = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A kept record stays cached only while keeping files is turned on and
							// its file still exists. Otherwise it is unmarked as cached, and the
							// list is redrawn.
							if (cacheItem.keep)
							{
								if (!(saveToExternalStorage && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemCached(uri, false);
									refresh = true;
								}
							}
							else
							{
								// A downloaded record that is not kept becomes kept when keeping
								// files is on and its file exists. Otherwise its state goes back
								// to NONE. Both cases redraw the list.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (saveToExternalStorage && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemCached(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
							}

							// The state is read from the same cacheItem object fetched before the
							// updates above.
							CacheItem.CacheState state = cacheItem.state;
							// A queued record starts downloading only when automatic downloads are
							// on and the item is cacheable and not a live stream. Starting a
							// download does not set refresh.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isCacheable())
								{
									if (!audioItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadSimple(audioItem.uri);
									}
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentItem))
							{
								// A record still marked as playing or streaming that is not the
								// current item of this playlist is marked STOPPED, so at most the
								// current row keeps a playback state.
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}

						// The current item gets STREAMING or PLAYING while the service plays and
						// PAUSED while it is paused. Any other service state skips the update
						// through continue and keeps the record's existing status.
						if (isPlaylistPlaying && isCurrentItem)
						{
							CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying())
							{
								cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
							{
								cacheState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							activity.audioCacheService.setItemStatus(uri, cacheState);
							refresh = true;
						}
					}
				}
				else
				{
					// With no player bound, only the file checks run and no playback status is
					// touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.keep)
							{
								if (!(saveToExternalStorage && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemCached(uri, false);
									refresh = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (saveToExternalStorage && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemCached(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}
						}
					}
				}
			}

			return refresh;
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean refresh = (Boolean)result;
			// onStop cancels the task, and this check stops a cancelled pass from redrawing a
			// stopped activity.
			if (!isCancelled())
			{
				if (refresh)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the service gives for that name. An empty name returns false without touching storage.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reuses one Toast, so quick messages such as repeated mode changes replace each other instead
	 * of queueing. Null or empty messages are ignored.
	 */
	private void showToast(final String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	MetadataLoader infoTask;
	boolean showingTrackInfo;
	volatile String lastBadHtml;

	/**
	 * True when the service is bound, a playlist is loaded, and the service's playlist isSameAs
	 * this one. Receivers, controls and the progress display all use it to act only on this
	 * screen's own playback.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null
					&& playlist != null 
					&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The pause button is shown only when pause is asked for and this playlist is the one playing;
	 * otherwise the play button is shown. Exactly one of the two is visible. For example, a
	 * request with true while another playlist plays still shows play.
	 */
	private void updatePlayPauseButtons(boolean setPause)
	{
		if (setPause && isPlaylistPlaying())
		{
			setPause = true;
		}
		else
		{
			setPause = false;
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (setPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (setPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml, and false for null. onPrepareDialog
	 * uses it to choose between fetching stream metadata and showing the title alone.
	 */
	private boolean isNewLastBad(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Below Android M the write-settings permission is granted at install, so the method returns
	 * true; from M on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}

		return Settings.System.canWrite(this);
	}

	/**
	 * Both buttons share one click listener that switches on the button id. Dismissing with back
	 * goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Keeps the request, then asks the user to allow writing system settings. OK opens the system
	 * screen with request code 50, and onActivityResult continues the request from there. Cancel,
	 * back or any other button drops it.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex)
	{
		pendingSoundType = type;
		pendingItemIndex = itemIndex;
		String msg = getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingSoundType = -1;
					pendingItemIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings screen directly on this app's own entry.
					intent.setData(Uri.parse("package:com.mivorio.dev614087.app991435"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingSoundType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Returns false only when the telephony service reports PHONE_TYPE_NONE. If the service is
	 * missing it returns true, so the ringtone option is not blocked on that account.
	 */
	private boolean hasPhoneCapability()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the MEDIA_MOUNTED state passes, so storage mounted read-only or not mounted at all
	 * blocks setting a sound.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev614087.app991435.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Second permission gate, for writing to external storage. The sound type doubles as the
	 * request code, so onRequestPermissionsResult can map the answer back to ringtone,
	 * notification or alarm. When the permission is already held, the sound is set at once and the
	 * waiting request is cleared.
	 */
	private void setSoundWithPermission(int type, int item)
	{
		pendingSoundType = type;
		pendingItemIndex = item;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog appears when the user has refused before. OK asks again with
			// pendingSoundType as the request code, which at this point equals the type stored
			// above.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				String msg = getString(R.string.file_save_permission_request);
				this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingSoundType = -1;
							pendingItemIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio549058.this, new String[]{permission}, pendingSoundType);
							break;

						default:
							pendingSoundType = -1;
							pendingItemIndex = -1;
							break;
						}
					}},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingSoundType = -1;
							pendingItemIndex = -1;
						}});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			}
		}
		else
		{
			// Types other than 1, 2 and 3 set nothing here, but the waiting request is still
			// cleared.
			switch (type)
			{
			case 1:
				setSoundFromItem(item, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSoundFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSoundFromItem(item, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Handles results from the PlaylistManager service. Both LOADED and EXPANDED adopt the
	 * manager's current playlist while keeping the repeat and shuffle modes already in use. LOADED
	 * also saves the playlist and redraws the player, and NOT_LOADED starts an expansion to
	 * rebuild it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				final Audio549058 activity = Audio549058.this;
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist. It is also true when the service has no playlist yet.
				boolean isPlayingThisPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
				// The modes are read before the swap so the new object keeps the modes already in
				// use. Through getRepeatMode and getShuffleMode the stored preferences normally
				// decide them.
				Playlist.RepeatMode oldRepeatMode = activity.getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = activity.getShuffleMode();
				Playlist playlist = Audio549058_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					activity.playlist = playlist;
					activity.playlist.repeatMode = oldRepeatMode;
					activity.playlist.shuffleMode = oldShuffleMode;
					// The service receives the new playlist, keeping its current track where it
					// can be found, before refreshList binds the adapter and possibly auto-plays.
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList();

					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// Writes the adopted playlist back through the manager's SAVE action.
					activity.savePlaylistToFile();

					if (isPlayingThisPlaylist)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.startPosition = 0;
					}
						
					activity.updatePlayerView();

					// The blinker is restarted when the service is paused on this playlist,
					// because nothing else starts it after a reload.
					if (activity.audioService != null && activity.isPlaylistPlaying())
					{
						if (activity.audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (activity.statusBlinker != null)
							{
								activity.statusBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so the playlist is rebuilt by expansion and the
				// refresh spinner is shown until it ends.
				expandPlaylist();
			}
			else if ("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final Audio549058 activity = Audio549058.this;
				boolean isPlayingThisPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
				Playlist.RepeatMode oldRepeatMode = activity.getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = activity.getShuffleMode();
				Playlist playlist = Audio549058_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					activity.playlist = playlist;
					activity.playlist.repeatMode = oldRepeatMode;
					activity.playlist.shuffleMode = oldShuffleMode;
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList();

					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					
					if (isPlayingThisPlaylist)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status name PlaylistStatus does not know. Only an
					// expansion error hides the spinner; other errors leave it running.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track where it can be found.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist. When the service's playlist
		// differs in contents, the current track is first taken from the service playlist's own
		// index, provided that index still points at the service's current item. Failing that, the
		// new playlist is searched for the item itself and then for its URI.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.debugCheck();
				if (!servicePlaylist.hasSameContents(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// A service playlist that is not the same playlist as the new one is left
						// untouched, so the service keeps playing the other playlist.
						return;
					}
					// For example, if the service's index 4 still holds its current item and the
					// new playlist holds that item at 2, the lookup below finds 2. A result of -1
					// or an out-of-range index leaves the new playlist's index as it was.
					int itemId = servicePlaylist.getCurrentIndex();
					if (itemId == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(itemId), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							itemId = newPlaylist.indexOf(audioItem);
							if (itemId == -1)
							{
								itemId = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							itemId = -1;
						}
					}

					if (newPlaylist.isValidIndex(itemId))
					{
						newPlaylist.setCurrentIndex(itemId);
					}
				}
				// The service's playback state is copied into the playlist, and saveListPosition
				// later stores it in the preferences.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Last step of setting a sound, reached after both permission checks. It rejects missing
	 * storage, no playlist, an invalid index, a live stream, and a ringtone on a device without a
	 * phone, each with a long toast. Otherwise it starts SetRingtoneService with the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setSoundFromItem(int itemId, int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemId))
				{
					audioItem = playlist.getItem(itemId);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String soundType = getSoundTypeName(type);
						String reason = getString(R.string.unable_to_set_live_stream, soundType);
						Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone needs phone capability; notification and alarm sounds are
					// still allowed on such devices.
					if (!hasPhoneCapability() && type == RingtoneManager.TYPE_RINGTONE)
					{
						String reason = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String soundType = getSoundTypeName(type);
			String reason = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Since
	 * the result code does not report the permission, it is checked again, and if granted the
	 * stored request continues into the storage permission gate.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// Both stored values must still be set, because the dialog's cancel path may already
			// have cleared them.
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingItemIndex != -1)
				{
					this.setSoundWithPermission(pendingSoundType, pendingItemIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * SEQUENTIAL and any unlisted mode draw the shuffle icon in the accent color. SHUFFLE keeps
	 * whatever icon is set and tints it with the normal color, which marks shuffle as on.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and unlisted modes use the repeat icon in the accent color. ALL_TRACKS and ONE_TRACK use
	 * the normal color, with the plain and the single-track icons.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Chooses normalColor and accentColor, then tints the play, pause, previous and next buttons
	 * and the title and time labels with the normal color, and the shuffle and repeat indicators
	 * with the accent color.
	 */
	private void applyColors(int colorNormal)
	{
		// -1 means the color is derived from the toolbar theme's primary color; if no toolbar
		// theme is set, normalColor keeps its earlier value. Opaque white, 0xFFFFFFFF, equals -1
		// as an int and so also takes this path.
		if (colorNormal == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				colorNormal = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				normalColor = colorNormal;
			}
		}
		else
		{
			normalColor = colorNormal;
		}

		// The accent falls back to the normal color and is replaced by the toolbar theme's
		// secondary color, which is derived from the normal color, when a toolbar theme is set.
		accentColor = normalColor;
		int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalColor);
		}

		// The indicator tints set here are overwritten as soon as updateShuffleIndicator or
		// updateRepeatIndicator runs for the current mode.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(normalColor);
		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(normalColor);
		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(normalColor);
	}

	/**
	 * After the base class's delayed load, the content ad container is passed to AdLoader.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * The metadata task is cancelled first so it cannot report into a destroyed activity. The
	 * service reference is dropped here, while unbinding happens in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The list position is saved on every pause. retainingInstance is cleared here and set again
	 * in onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds AudioService with its START action; BIND_AUTO_CREATE creates the service if it is not
	 * running. It then registers the three local receivers and draws the player from whatever
	 * state is known before the connection arrives.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Skipped while a bind is pending or already made, so a second onStart before the
		// connection arrives does not bind twice.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev614087.app991435.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only while its field is null, and onStop clears the fields, so
		// each receiver is registered exactly once per start.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app991435.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app991435.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app991435.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app991435.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app991435.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				// broadcastManager is set in onCreate, which always runs before onStart.
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev614087.app991435.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Runs before the service connects, so with no service it shows the idle state until
		// onServiceConnected redraws it.
		updatePlayerView();
	}

	/**
	 * Mirrors onStart: saves the playlist when needed, cancels the cache pass, unbinds the player,
	 * unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving, so two writes of the same file
		// are not started.
		if (playlistExpandable && !Audio549058_PlaylistManager.isSaving(this))
		{
			savePlaylistToFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService throws IllegalArgumentException for a connection that was never bound.
		// Checking bindRequested as well covers the time between bindService and the connection
		// callback.
		if (serviceBound || bindRequested)
		{
			this.unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The setters look these views up again on first use after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Stops the blinker and forces the time label visible, since stopping mid-cycle could leave it
	 * hidden. Does nothing until the time label has been looked up.
	 */
	private void resetStatusBlink()
	{
		if (statusBlinker != null && currentTimeView != null)
		{
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The text is kept in statusText even when the view cannot be found, so it is still saved with
	 * the instance state.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The view is looked up lazily and cached, and later calls reuse it.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * On connect, chooses audio_cache.dat as the service's current store and merges this screen's
	 * own cache file into it. A disconnect also drops the waiting cache action.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			LocalBinder binder = (LocalBinder)service;
			audioCacheService = (AudioCacheService)(binder.serviceRef.get());
			cacheBound = true;

			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio549058_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheAction = null;
		}
	};

	/**
	 * On connect, keeps the service reference, redraws the player, and restarts the blinker if
	 * this playlist is paused. It then lines up the service's playlist with this one and consumes
	 * any auto-play request. The indicators are redrawn last, because the modes may fall back to
	 * the service's values.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)(binder.serviceRef.get());
			serviceBound = true;
			updatePlayerView();

			// The service reference comes from get() on the binder's reference and may be null, so
			// every use below checks it.
			if (audioService != null && isPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (statusBlinker != null)
					{
						statusBlinker.start();
					}
				}
			}

			// When the service has no playlist or an empty one, it is given this one.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResume(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// When both are the same playlist, this screen adopts the service's
						// object, so both now refer to one instance and the list shows the
						// service's current index.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResume(false);
						// The cast assumes the adapter is the PlaylistAdapter installed by
						// refreshList.
						PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit track index takes priority over the pending flag. Both are cleared
				// so the launch plays at most once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		// Called when the connection to the service is lost, not when this activity unbinds, so
		// audioService is kept.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Pause and stop send the service's own actions. Previous and next go to
	 * the service only while it plays this playlist; otherwise they only move the local index and
	 * redraw the rows.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Without playback of this playlist, previous only changes which row is current and
			// does not start playback.
			case R.id.prev:
				boolean isPlaylistPlaying = isPlaylistPlaying();
				if (isPlaylistPlaying)
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
	
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				isPlaylistPlaying = isPlaylistPlaying();
				if (isPlaylistPlaying)
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AddMode.MANUAL);
	
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
			// naming the new mode.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String msg = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
				}
				else
				{
					msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF, with a toast for each step.
				switch (repeatMode)
				{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, msg);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, msg);
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, msg);
					break;

				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Example: the file name is "com.mivorio.dev614087.app991435.AudioActivity". Shuffle and
	 * repeat modes live here, while the list position uses getPreferences, which is per activity.
	 */
	private SharedPreferences getPrefs()
	{
		String path = "com.mivorio.dev614087.app991435" + "." + "AudioActivity";
		return getSharedPreferences(path, MODE_PRIVATE);
	}

	/**
	 * The stored preference comes first. loadRepeatMode returns null only when no preferences
	 * object is available, because getString falls back to OFF. For example, with no stored key
	 * the result is OFF even if the playlist holds ALL_TRACKS.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode. A missing key reads as SEQUENTIAL, so the playlist and service
	 * values are used only when no preferences object is available.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and to the local playlist, redraws the indicator, stores the
	 * mode, and shows a toast only when a message is given; the menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
			
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored mode is already on disk when the next
				// getRepeatMode reads it.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name, so
	 * only values written by setRepeatMode may be stored under this key.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}
		return repeatMode;
	}

	/**
	 * Sets the mode on both the local and the service playlist. Switching to SHUFFLE reshuffles
	 * them, while switching to SEQUENTIAL only sets the flag here. The mode is then stored and the
	 * indicator redrawn.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Don't shuffle the service's playlist again if it shares its items with ours.
				boolean shuffleServicePlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (shuffleServicePlaylist)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The shuffle mode is stored under PLAYLIST_MODE, the key loadShuffleMode reads.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		return shuffleMode;
	}

	/**
	 * Asks the manager to write the playlist to the JSON file. The intent carries only the file
	 * name, so the playlist itself is handed over through setCurrentPlaylist before the service
	 * starts.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.action.SAVE", null, this, Audio549058_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", "Audio549058_playlist.json");
		Audio549058_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist carrying the key, modes and id, hands it to the manager, and sends
	 * EXPAND with the resource arrays for files, titles, descriptions and types, asking for a save
	 * afterwards. The spinner shown at the end is hidden by PLAYLIST_EXPANDED or by an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549058_PlaylistManager.class);

		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.key = "Audio549058/playlist_3";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();

		// Set before startService because the intent carries only resource ids and the file name,
		// not the playlist.
		Audio549058_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549058_track_files);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549058_track_titles);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549058_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549058_track_types);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", "Audio549058_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Redraws the player from the service. When this playlist is playing, it enables seeking and,
	 * once the track is prepared, fills in the duration, position, title and total time and starts
	 * progress polling. Otherwise everything returns to the idle state with the no-track
	 * placeholder.
	 */
	private void updatePlayerView()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					int gotDuration = audioService.getDuration();
					seekBar.setMax(gotDuration);

					// The title is replaced only when none is shown or it is the placeholder, so a
					// title set by a broadcast is kept.
					if (trackTitleView == null || statusText == null 
								|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeStr;
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						timeStr = TimeFormat.format(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
						timeStr = "0:00";
					}
					setCurrentTime(timeStr);

					gotDuration = audioService.getDuration();
					timeStr = gotDuration != -1
														? TimeFormat.format(gotDuration)
														: "0:00";
					setTotalTime(timeStr);

					if (audioService.isPlaying())
					{
						// Continue advancing the progress bar
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on every redraw. Only user drags are handled: they seek
				// the service while this playlist plays, and the time label follows the drag in
				// any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The buttons follow isPlaying even when the track is not yet prepared.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The bar is disabled so the user cannot drag it while this playlist is not
				// playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetStatusBlink();

				// Make sure nothing is still marked as playing in the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onRowClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes the row current, hands the playlist to the service, and sends the play action with the
	 * row index. The item is looked up through the adapter, so without an adapter or a service
	 * nothing is sent, although the local index has already changed.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes the next title update look it up again.
			trackTitleView = null;

			// Without a connection, the play intent itself is used to bind, and the redraw waits
			// for onServiceConnected.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerView();
			}
		}
	}

	/**
	 * Creates the adapter on the first call, with this activity as its click and context menu
	 * listener, and on later calls only swaps its playlist. It then restores the scroll position
	 * and, once the service is bound, consumes any auto-play request.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// Does nothing while recyclerView is null, which only happens before onCreate has found
		// it.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549058);
			recyclerView.setAdapter(listAdapter);
		}
		else
		{
			final PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(this.playlist);
			}
		}

		restoreListPosition();

		if (playlist != null)
		{
			if (audioService != null)
			{
				// The requested track plays only when the service is stopped, or paused on another
				// playlist. For example, with the service paused on this playlist and
				// autoPlayTrack 3, nothing plays and the request is still cleared.
				if (autoPlayTrack >= 0)
				{
					boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlayingThis))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else
				{
					// Without a pending flag, the method returns before the flag reset below.
					if (!autoPlayPending)
					{
						return;
					}
					boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlayingThis))
					{
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The spinner appears as the refresh item's expanded action view. Before the menu exists, the
	 * request is kept in startProgressPending instead.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Also clears the deferred request, so a menu created later does not start the spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * getPreferences is private to this activity, so the index does not mix with the shared
	 * shuffle and repeat file. A missing key scrolls to row 0.
	 */
	private void restoreListPosition()
	{
		int listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's playback state and current track index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// playbackState is stored by name; syncServicePlaylist copies it from the
						// service.
						editor.putString("playerState", playlist.playbackState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Pins the share item to the action bar with its icon, or removes it. The refresh item is kept
	 * only for expandable playlists, and a spinner asked for before the menu existed is started
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// showShareAction is initialised to true and nothing shown here changes it.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is cleared when the item is removed, so the show and hide helpers then
		// only record or clear the flag.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Refresh saves the scroll position and expands the playlist again. The repeat items count as
	 * handled only while a playlist is loaded. Share builds its text from the service when a track
	 * is prepared, otherwise from the playlist's current item, and falls back to the app label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.refresh)
		{
			saveListPosition();
			expandPlaylist();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			// The shuffle items leave handled false, so after the mode changes the item is also
			// passed on to super.onOptionsItemSelected.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (itemId == R.id.share)
		{
			String textToShare = "";
			// The title is used only when it is non-empty and not the placeholder. A remote item
			// adds its URI after a space, which gives text like a listening-to line followed by
			// the stream address.
			if (audioService != null && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					title = getString(R.string.listening_to, title);
					textToShare = title;
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (textToShare.length() > 0)
					{
						textToShare = textToShare + " ";
					}
					textToShare = textToShare + audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Used only when the playlist has a current index, that is, when it is not -1.
				AudioItem audioItem = playlist.getCurrentItem();
				textToShare = buildNowPlayingText(audioItem);
			}

			// Falls back to a listening-to line naming the app when neither source gave any text.
			if (textToShare.length() == 0)
			{
				textToShare = getString(R.string.listening_to, AppInfo.getLabel(this, appColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, textToShare);
			startActivity(intent);
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);

	}

	/**
	 * Checks the shuffle and repeat radio items that match the current modes each time the menu
	 * opens, so a change made with the indicator buttons appears here as well.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null)
			{
				int menuItemId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					menuItemId = R.id.shuffle_mode_off;
				}
				else
				{
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem menuItem = shuffleMenu.findItem(menuItemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null)
			{
				int menuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				// Listing default with OFF makes any unknown repeat mode check the OFF item.
				default:
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem menuItem = repeatMenu.findItem(menuItemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets up the broadcast manager, the controls, the list and the app color, restores saved
	 * state, reads the auto-play request, and then gets a playlist. When the manager is not
	 * already loading, an expandable playlist is loaded from its file and a plain one is built
	 * straight from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio549058_activity_title);

		// The controls layout is inflated into the stub. When the stub is absent, the control
		// lookups below find nothing and skip their listeners.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated root's own id instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached here. updatePlayPauseButtons reuses them and looks
		// them up again only when they are null.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// The list is laid out before any playlist arrives. Its size does not depend on its
		// contents, which setHasFixedSize declares.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1)
		{
			appColor = AppInfo.getColor(this);
		}

		boolean trackInfoLookupPending;
		// A dialog that was open when the state was saved counts as a pending lookup, so the
		// playlist load below uses a maximum age of 0.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoLookupPending = showingTrackInfo;

			// The key must match the one onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				// Resume showing track info
				trackInfoLookupPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown at once, before the playlist or the service is available.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// These three flags come back from the bundle, so a recreated activity keeps the
			// refresh item and any pending spinner.
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoLookupPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means the launch asked for no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is still loading from an earlier instance, no second load is started,
		// and the result reaches PlaylistManagerReceiver once onStart has registered it.
		if (!Audio549058_PlaylistManager.isLoading(this))
		{
			// Expandable playlists get the refresh item and are loaded from the saved JSON file;
			// PLAYLIST_NOT_LOADED then leads to an expansion.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549058_track_types, R.array.Audio549058_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is one day, or 0 when track info is being restored.
				long maxAgeMillis = (!showingTrackInfo && !trackInfoLookupPending) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Non-expandable playlists are built directly from the four resource arrays and
				// shown at once.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.key = "Audio549058/playlist_3";
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio549058_track_files, R.array.Audio549058_track_titles, R.array.Audio549058_track_descriptions, R.array.Audio549058_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.id = getClass().getName();
				playlist = playlistBuilder.build();
				refreshList();
			}
		}
		else
		{
			// With no saved state, the flags are worked out again from the resources; otherwise
			// the values restored above stand.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio549058_track_types, R.array.Audio549058_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			// An expansion already running gets its spinner back.
			if (Audio549058_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once, when the activity is created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyColors take the colors from the toolbar theme until a swatch arrives.
		applyColors(-1);
	}

	/**
	 * Asks the manager to load the playlist file no older than the given age. The manager answers
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.action.LOAD", null, this, Audio549058_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", "Audio549058_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged. The text color always goes to
	 * applyColors, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;

			LinearLayout layout = this.findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		// A textColor of -1 makes applyColors use the theme color.
		applyColors(textColor);
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio549058_activity_title);
	}
	
	/**
	 * Shows the info dialog for a track once its metadata lookup has ended. It clears the task and
	 * the pending item, then on the handler removes the progress dialog, fills the trackInfo
	 * fields, and shows dialog 2, whose onPrepareDialog reads those fields.
	 */
	void showTrackInfo(final AudioItem audioItem, final PlaylistItemData playlistItemData) 
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// Posting to the handler moves the dialog work onto the main thread, since the handler
			// was created there with the activity.
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					final int PROGRESS_DIALOG = 3;
					removeDialog(PROGRESS_DIALOG);

					String shoutcastData = "";

					// The shared empty instance is recognised by reference, so only real stream
					// data adds the station lines.
					if (playlistItemData != null && playlistItemData != PlaylistItemData.empty())
					{
						String newLine = System.getProperty("line.separator");
						String shoutCastTitle = playlistItemData.getSongTitle();
						// For example, a title of Radio with a song title of Song gives Radio, two
						// line breaks, then Song; an empty song title leaves just Radio.
						trackInfoTitle = shoutCastTitle.length() > 0 ? audioItem.title + newLine + newLine + shoutCastTitle : audioItem.title;
						// A non-zero status shows the station as online. The listener counts and
						// the bitrate follow on separate lines.
						shoutcastData = getString(playlistItemData.status != 0 
									 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + 
						getString(R.string.metadata_current_listeners, playlistItemData.currentListeners, playlistItemData.uniqueListeners) + newLine + 
						getString(R.string.metadata_peak_listeners, playlistItemData.peakListeners) + newLine +
						getString(R.string.metadata_max_listeners, playlistItemData.maxListeners) + newLine +
						getString(R.string.metadata_bitrate, playlistItemData.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					// Artist, album and year are blank for this path, so onPrepareDialog hides
					// those three sections.
					trackInfoShoutcast = shoutcastData;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// A new dialog opens scrolled to the top, while a restored one keeps its saved
					// scroll.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					final int TRACKINFO_DIALOG = 2;
					showDialog(TRACKINFO_DIALOG);

					isNewLastBad(audioItem.uri);
				}
			});
		}
	}

	void clearMetadataTask()
	{
		infoTask = null;
	}

	void clearPendingTrackItem()
	{
		pendingItem = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The parent activities are listed in a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Asks the shared static helper, giving it this activity and the material name.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Builds the managed dialogs: 2 is the track info alert and 3 the lookup progress. Dialog 2
	 * keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;

		switch (dialogId)
		{
		case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// OK or back clears showingTrackInfo, so the dialog is not brought
							// back when the activity is recreated.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;

		// Dialog 3 is an indeterminate progress dialog shown while the metadata lookup runs.
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the lookup also removes the dialog, so the next showDialog(3)
						// builds it anew. With no task running, cancelling does nothing more.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills five sections from the
	 * trackInfo fields and hides a section's heading, line and text when its value is empty. For
	 * dialog 3 it starts the metadata lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			{
				// Nothing is filled when the dialog is not meant to be showing or its view was
				// never inflated.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Title
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title = trackInfoTitle;
						// An empty title shows the no-title placeholder instead of a blank line.
						if (title == null || title.length() == 0)
						{
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					// Artist
					View header = trackInfoView.findViewById(R.id.artist_heading);
					// Heading, divider and text are shown or hidden together, so an empty artist
					// leaves no empty heading behind.
					View divider = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					String property = trackInfoArtist;
					if (property != null && property.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(property);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					header = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					property = trackInfoAlbum;
					if (property != null && property.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(property);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Year
					header = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					property = trackInfoYear;
					if (property != null && property.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(property);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					property = trackInfoShoutcast;
					if (property != null && property.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(property);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					header = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					property = trackInfoDescription;
					if (property != null && property.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(property);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog is laid out;
								// scrolling before layout has no content height to scroll within.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

		case 3:
			final AudioItem audioItem = this.pendingItem;
			// pendingItem is set by the track-info context action before showDialog(3), or
			// restored from the saved state. Without it, the unable-to-show runnable is posted
			// instead.
			if (audioItem == null)
			{
				if (handler != null)
				{
					handler.post(new Audio549058_ShowUnableRunnable(this));
				}
			}
			else if (audioItem.type.isLiveStream())
			{
				// Live streams fetch station metadata over the network unless this URI equals
				// lastBadHtml, in which case the title is shown without data.
				if (isNewLastBad(audioItem.uri))
				{
					this.pendingItem = audioItem;
					MetadataFetchTask task = new MetadataFetchTask(new Audio549058_DownloadListener(this, audioItem));
					infoTask = task;
					task.execute(new String[]{audioItem.uri});
				}
				else
				{
					showTrackInfo(audioItem, PlaylistItemData.empty());
				}
			}
			else
			{
				this.pendingItem = audioItem;
				InfoCallback callbacks = new Audio549058_InfoCallback(this, audioItem);

				// Assets are opened through the AssetManager and files by URI. Both tasks report
				// to the same callbacks, which end in showTrackInfo.
				if (audioItem.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(callbacks);
					infoTask = task;
					try
					{
						// For example, a folder of tracks and a URI of a.mp3 open tracks/a.mp3. A
						// null or empty folder opens the URI as it stands.
						String uriStr = audioItem.uri;
						String folderName = (playlist != null) ? playlist.folder : null;
						if (folderName != null && !"".equals(folderName))
						{
							uriStr = folderName + "/" + uriStr;
						}
						// openFd throws IOException when the asset is missing or stored
						// compressed.
						AssetFileDescriptor afd = getAssets().openFd(uriStr);
						task.execute(new AssetFileDescriptor[]{afd});
					}
					catch (IOException e)
					{
						e.printStackTrace();

						// If the asset can't be opened, nothing is pending any more and the
						// info is shown without tags.
						infoTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Audio549058_ShowInfoRunnable(this, audioItem));
						}
					}
				}
				else
				{
					// Non-asset items hand the URI straight to FileMetadataTask.
					FileMetadataTask task = new FileMetadataTask(callbacks);
					infoTask = task;
					task.execute(new String[]{audioItem.uri});
				}
			}
			break;

		default:
			break;
		}
	}

	/** 
	 * Builds the "listening to" text to share from the item's title and details,
	 * or from its URI if it has no title.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String playingText = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String albumTitle = audioItem.album;
				String artistTitle = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				boolean haveArtistTitle = artistTitle != null && artistTitle.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// For example, title Song with album A and artist B gives Song (A, B). With only a
				// year, 2001, it gives Song (2001), and with none of the three the title stays
				// bare.
				if (haveAlbumTitle || haveArtistTitle || haveYear)
				{
					trackTitle += " (";
					if (haveAlbumTitle)
					{
						trackTitle += albumTitle;
						if (haveArtistTitle)
						{
							trackTitle += ", " + artistTitle;
						}
						if (haveYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (haveArtistTitle)
					{
						trackTitle += artistTitle;
						if (haveYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (haveYear)
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}

				// Remote items add their URI after a space, so the shared text points to the
				// stream.
				if (audioItem.isRemote())
				{
					trackTitle = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
				}

				playingText = trackTitle;
			}
			else
			{
				// With no title, the URI is used; with neither, the listening-to line is built
				// around an empty string.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					playingText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, playingText);
	}

	/**
	 * The menu group id selects the action and the item id is the playlist index, as
	 * onCreateRowContextMenu assigns them. An item id of -1 and unknown groups go to super; every
	 * handled group returns true, even when its action was skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
			// Track info stores the item and shows the progress dialog, and onPrepareDialog then
			// starts the lookup.
			case 6:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				break;

			// Each sound type first needs write-settings permission, then storage permission
			// through setSoundWithPermission. A disabled sound type is consumed without doing
			// anything.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			// Builds a plain-text send intent for the row. When the item or the playlist is
			// missing, a toast is shown and nothing is sent.
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);
							// An empty text falls back to a listening-to line naming the app.
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, appColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Downloads a cacheable, non-live item and hands the cache a pending play intent, so
			// playback of this row starts once the download completes.
			case 11:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Each pending intent gets its own request code from NotificationIds, so
						// the two intents here and those for other rows do not replace one
						// another.
						int intentCode = NotificationIds.next();
						Playlist originalPlaylist = this.playlist;
						String title = audioItem.title;
						Intent cacheIntent = new Intent("com.mivorio.dev614087.app991435.audio.action.PLAY",
																		 null,
																		 this,
																		 AudioService.class);
						cacheIntent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", itemId);
						cacheIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
						if (originalPlaylist != null)
						{
							cacheIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_ID", originalPlaylist.id);
						}
						String managerPrefix = Audio549058_PlaylistManager.getActionPrefix();
						cacheIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

						if (title != null && !title.isEmpty())
						{
							cacheIntent.putExtra("com.mivorio.dev614087.app991435.extra.TITLE", title);
						}

						// The play intent also carries a pending intent that loads this screen's
						// saved playlist file through the manager.
						Intent playlistLoadIntent = Audio549058_PlaylistManager.createLoadIntent(this, "Audio549058_playlist.json");
						PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
																						 NotificationIds.next(),
																						 playlistLoadIntent,
																						 0);
						cacheIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

						PendingIntent cacheAndPlayIntent = PendingIntent.getService(this,
																					intentCode,
																					cacheIntent,
																					0);
						if (cacheAndPlayIntent != null)
						{
							// A bound cache service is called directly. Otherwise the same request
							// goes to AudioCacheService as a DOWNLOAD action with the URI and the
							// autoplay intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, cacheAndPlayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY_INTENT", cacheAndPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Both groups play the row, just like a row click.
			case 14:
			case 15:
				this.playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Deletes the row's cached file, directly through the bound cache service or else by
			// starting the service with a DELETE action.
			case 19:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614087.app991435" + "." + "extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;

			// Sets the row's stored cache value to 0. If the row is the current track of this
			// playlist in the service, playback also seeks back to the start, even when the cache
			// service is not bound.
			case 18:
				if (audioService != null && this.playlist != null)
				{
					boolean changed = false;
					// True only when the service holds this playlist and the row is its current
					// index.
					boolean isPlaylistPlaying = this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
					if (isPlaylistPlaying)
					{
						audioService.startPosition = 0;
						audioService.setResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Pause acts only on the row that is the current track of this playlist in the
			// service; other rows are ignored.
			case 16:
				if (audioService != null && this.playlist != null
						&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			// Stop follows the same rule as pause, acting only on the current row of this
			// playlist.
			case 17:
				if (audioService != null && this.playlist != null
						&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Queues a download without autoplay, through the bound service or by starting
			// AudioCacheService.
			case 12:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614087.app991435" + "." + "extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev614087.app991435" + "." + "extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.downloadSimple(audioItem.uri);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the action does nothing.
			case 13:
				if (this.playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds a row's menu with the group ids onContextItemSelected switches on and the row
	 * position as the item id. An invalid position leaves the menu empty, and the ringtone entry
	 * also needs phone capability.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is left out on devices without a phone, matching the check in
				// setSoundFromItem.
				if (ringtoneEnabled && hasPhoneCapability())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Request codes 1, 2 and 3 come from setSoundWithPermission and match the sound types. An
	 * empty result array, as from an interrupted request, counts as refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
					String permissions[], 
					int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The waiting request is cleared after every answer, granted or not, and also for codes
		// handled by super.
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Runs only for expandable playlists. It refreshes ads, then expands again if the manager last
	 * expanded or reloads the saved file with a one-day age if it last saved. Any other status
	 * leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio549058_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Set when the framework retains state across a configuration change; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back: the track info fields, the pending lookup item, the
	 * dialog flag and scroll, the refresh flags and the title.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored value is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// These flags let a recreated activity restore the refresh item and a pending spinner
		// without checking the manager again.
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

}
