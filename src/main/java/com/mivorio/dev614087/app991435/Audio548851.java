/*
 * Presents one fixed set of tracks as a scrolling list with transport controls, and drives
 * playback through a bound AudioService by sending it start-service intents. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Audio548851_PlaylistManager, which replies through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver and progressRunnable keep the seek bar, times,
 * title and play/pause buttons in step with the service, but only while the service holds this
 * activity's playlist. Row context menus set a track as ringtone, notification or alarm sound
 * after settings and storage permissions are granted, share a track, or fetch and show its
 * metadata in a dialog. onStart binds the service and registers receivers, and onStop saves state
 * and undoes both.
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
 * Acts as the single click listener for every transport button and as the row-click and
 * row-context-menu listener handed to PlaylistAdapter in refreshList.
 */
public class Audio548851 extends MivorioActivity

	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this activity shares one helper; it is read only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

	/**
	 * Null until it is built in onCreate or arrives from the playlist manager; it can be swapped
	 * for the service's own instance in onServiceConnected, so other code must not keep an older
	 * reference.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
	 * progressWhenReady records a refresh animation requested before the menu existed, so it can
	 * be started once the item is found.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * autoPlayTrack holds a row index from the launch intent, with -1 meaning none;
	 * autoPlayPending asks for the first track instead. Both are consumed once a playlist and a
	 * bound service are both available.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; the stop handling
	 * compares it with the no-track string, and it is saved across recreation.
	 */
	private String statusText;

	private TrackCacheTask cacheTask;
	private CacheRequest pendingCacheRequest;

	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Placeholder tint until applyThemeColor replaces it; iconColor starts with the same value.
	 */
	private int primaryColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * -1 marks the colour as not yet read; onCreate fills it from AppInfo, and it is then used to
	 * look up the app label for share text.
	 */
	int appColor = -1;

	/**
	 * Track whose metadata is being fetched. It is saved as a parcelable so a recreated activity
	 * can restart the fetch, and it is cleared when the fetch finishes or is cancelled.
	 */
	AudioItem pendingTrackItem;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	MetadataLoader metadataTask;
	private View trackInfoView;
	/**
	 * Volatile because it can be read and written from more than one thread; a live stream whose
	 * uri equals this value skips the network fetch and shows empty data instead.
	 */
	volatile String lastBadHtml;

	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog path; DIALOG_GET_TRACK_INFO is
	 * the progress dialog that starts the fetch, and DIALOG_TRACK_INFO shows the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * The same codes serve as permission request codes and as pendingRequestCode values;
	 * REQUEST_WRITE_SETTINGS is only used with startActivityForResult.
	 */
	private static final int REQUEST_NONE = -1;
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu items carry the action in their group id and the row position in their item id,
	 * and onContextItemSelected switches on the group.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_PLAY_AFTER_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_ALT = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REPLAY = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * The view is looked up lazily because playTrackAt and onStop null the cached reference;
	 * statusText is updated even when no view is found.
	 */
	private void setTrackTitle(String s){
		statusText = s;
		if (null == trackTitleView)
			trackTitleView = findViewById(R.id.track_title);
		if (null != trackTitleView)
			trackTitleView.setText(s);
	}

	/**
	 * Looked up lazily like the title view; a missing view silently drops the text.
	 */
	private void setCurrentTimeText(String s){
		if (null == timeCurrentView)
			timeCurrentView = findViewById(R.id.time_current);
		if (null != timeCurrentView)
			timeCurrentView.setText(s);
	}

	private void setTotalTimeText(String s){
		if (null == timeTotalView)
			timeTotalView = findViewById(R.id.time_total);
		if (null != timeTotalView)
			timeTotalView.setText(s);
	}

	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBinding blocks a second bindService while one is pending; onStop unbinds when either
	 * flag is set, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The later null checks on audioService cover a null result from serviceRef.
			audioService = (AudioService)((LocalBinder)binder).serviceRef.get();

			serviceBound = true;

			// Run first so the seek bar and buttons show the service's state before the playlist
			// work below.
			refreshPlaybackUi();

			// A service that is paused on this playlist gets the blinking position display
			// straight away.
			if ((null != audioService) && isTrackPlaying()){
				if (audioService.getState() == AudioService.PlaybackState.Paused){
					// show blinking position area since we're paused
					if (null != blinkTimer)
						blinkTimer.start();
				}
			}

			// When the service already holds a non-empty playlist that matches ours, the activity
			// adopts the service's instance so its current index and state line up. With no
			// playlist, or an empty one, the service receives ours. A non-empty but different
			// service playlist is left alone.
			if ((null != playlist) && (null != audioService)) {
				Playlist p = audioService.getPlaylist();
				if ((null != p) && (0 != p.size())) {
					if (playlist.isSameAs(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setResume(false);

						PlaylistAdapter adapter =
							((PlaylistAdapter)(recyclerView.getAdapter()));
						if (null != adapter)
							adapter.setPlaylist(p);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResume(false);
				}

				// An explicit track from the launch intent wins over autoPlayPending; both are
				// cleared here so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);

					autoPlayPending = false;
				}
			}

			// The modes may fall back to the service's values, which only exist now, so the icons
			// are redrawn.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Sets the current index first, then fetches the row from the adapter. With no such row or no
	 * service it returns, leaving the index changed but playing nothing. The play intent goes
	 * through startService so the service keeps running after unbinding, and the service is bound
	 * if it is not already. Example: index 2 sends the play action with TRACK_INDEX 2.
	 */
	private void playTrackAt(int index) {
		if (null != playlist)
			playlist.setCurrentIndex(index);

		AudioItem item = null;
		PlaylistAdapter adapter = ((PlaylistAdapter)(recyclerView.getAdapter()));
		if (null != adapter)
			item = adapter.getItem(index);

		if ((null == item) || (null == audioService)) return;

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setResume(false);

		Intent intent = new Intent(audioService.getPlayAction(), null,
			Audio548851.this, audioService.getClass());
		intent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", index);
		startService(intent);
		// Cleared so the next setTrackTitle looks the view up again.
		trackTitleView = null;

		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// setCurrent must run before loadAndMerge, which merges this activity's own cache file
			// into the file just set as current.
			audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();

			cacheBound = true;

			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio548851_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A queued cache request is dropped because it cannot be sent to a service that has
			// gone.
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	/**
	 * Runs its checks in order, with a toast on each failure: external storage mounted, playlist
	 * present, row valid, not a live stream, and a phone radio for the ringtone type only. It then
	 * hands the item, the playlist folder and the sound type to SetRingtoneService. An invalid
	 * index ends up in the could-not-get-item toast.
	 */
	private void setSoundType(int fromListIndex, int type) {
		// look at external storage
		boolean mounted = isExternalStorageMounted();
		if (!mounted) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (null != playlist) {
			if (playlist.isValidIndex(fromListIndex))
				item = playlist.getItem(fromListIndex);
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (null != item) {			// set the ringtone
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!isPhoneAvailable() && (RingtoneManager.TYPE_RINGTONE == type)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
				return;
			}


			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);

		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Maps the three RingtoneManager types to label strings; any other type throws
	 * IllegalArgumentException, so callers must pass only these three.
	 */
	private String getSoundTypeLabel(int type) {
		int labelId;
		if (RingtoneManager.TYPE_ALARM != type) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			labelId = R.string.alarm_sound;
		}
		return getString(labelId);
	}

	/**
	 * Registered on the local broadcast manager in onStart for the set and error actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_SET".equals(action)){
			} else if ("com.mivorio.dev614087.app991435.SetRingtoneService.ERROR".equals(action)){
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Handles the playlist manager's replies: loaded, not loaded, expanded, saved and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or is already on the one this activity held. It stays false when no service is
				// bound, which keeps the audioService use further down from running without a
				// service.
				boolean matchesPlay = false;
				if (null != audioService) {
					matchesPlay =
						(null == audioService.getPlaylist()) ||
						audioService.getPlaylist().isSameAs(playlist);
				}

				// The loaded playlist carries its own modes, so the modes in effect now are read
				// first and written back onto it.
				Playlist.RepeatMode saveRepeat = getRepeatMode();
				Playlist.ShuffleMode saveShuffle = getShuffleMode();

				Playlist tempPlaylist = Audio548851_PlaylistManager.getCurrentPlaylist();
				if (null != tempPlaylist) {
					playlist = tempPlaylist;
					playlist.repeatMode = saveRepeat;
					playlist.shuffleMode = saveShuffle;

					// The service is synced before the list is refreshed, so the adapter shows the
					// corrected current index.
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the loaded path saves here; the expand request sets
					// SAVE_AFTER_EXPANDING, so the manager saves that case itself.
					savePlaylist();

					if (matchesPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if ((null != audioService) && isTrackPlaying()){
						if (audioService.getState() == AudioService.PlaybackState.Paused){
							// show blinking position area since we're paused
							if (null != blinkTimer)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No usable cached file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				boolean matchesPlay = false;
				if (null != audioService) {
					matchesPlay =
						(null == audioService.getPlaylist()) ||
						audioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode saveRepeat = getRepeatMode();
				Playlist.ShuffleMode saveShuffle = getShuffleMode();

				Playlist tempPlaylist = Audio548851_PlaylistManager.getCurrentPlaylist();
				if (null != tempPlaylist) {
					playlist = tempPlaylist;
					playlist.repeatMode = saveRepeat;
					playlist.shuffleMode = saveShuffle;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (matchesPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs whether or not a playlist came back, so the refresh spinner never stays on
				// after an expansion reply.
				hideRefreshAction();
			} else if ("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			} else if ("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				// The status string must name a PlaylistStatus constant, because valueOf throws
				// for any other text; only ERROR_EXPANDING needs any work here.
				String s = intent.getStringExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS");
				if (null != s) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch(status){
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

	/**
	 * Hands newPlaylist to the service, keeping the service's current track where it can. If the
	 * service has a playlist whose contents differ from the activity's playlist, it continues only
	 * when that playlist is the same one as newPlaylist, and returns otherwise without handing
	 * anything over. The current index is then the service's own index when that row matches the
	 * service's current item, or is found by item and then by uri. It is copied only when valid,
	 * and the playback state is copied too.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((null != audioService) && (null != newPlaylist)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.debugCheck();

				if (!servicePlaylist.hasSameContents(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int currentIndex = servicePlaylist.getCurrentIndex();
					// -1 means the service had no current row; a row that no longer matches the
					// current item also forces the search.
					if ((-1 == currentIndex) ||
						!AudioItem.areSame(
							servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))
					{
						// find the current track
						AudioItem currentTrack = audioService.getCurrentItem();
						if (null != currentTrack) {
							currentIndex = newPlaylist.indexOf(currentTrack);
							// if find track fails, try locating by uri
							if (-1 == currentIndex) {
								currentIndex =
									newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// A failed search leaves -1, which isValidIndex rejects, so newPlaylist keeps
					// its own index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist, so another
	 * screen's playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isTrackPlaying()) return;

			if ("com.mivorio.dev614087.app991435.broadcast.STATE_CHANGED".equals(action)){
				String s = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.STATE");
				int streamType = intent.getIntExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws on any other
				// value.
				switch(AudioService.PlaybackState.valueOf(s)){
				// Preparing shows the pause button, resets the position to 0:00 and stops any
				// blink left over from a pause.
				case Preparing:
					if (null != audioService)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayButtons(true);
					stopBlink();

					if (null != seekBar)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");

					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopBlink();
					break;
				// Paused swaps in the play button and starts blinking the position text.
				case Paused:
					updatePlayButtons(false);

					if (null != blinkTimer)
						blinkTimer.start();
					break;
				case Stopped:
					if (null == seekBar)
						seekBar = findViewById(R.id.seekbar);
					if (null != seekBar)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					stopBlink();

					// On stop the title is blanked, unless it already shows the no-track text,
					// which is left as it is.
					if ((null != statusText) && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so their status marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev614087.app991435.broadcast.POSITION_CHANGED".equals(action)){
				// Skipped while the seek bar is not cached, for example between onStop and the
				// next refreshPlaybackUi.
				if (null != seekBar){
					int progress = intent.getIntExtra("com.mivorio.dev614087.app991435.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			} else if ("com.mivorio.dev614087.app991435.broadcast.TRACK_CHANGED".equals(action)){
			} else if ("com.mivorio.dev614087.app991435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				// Empty text becomes the no-track string. While the service is stopped, any other
				// text is replaced by an empty title unless the title already reads no-track.
				// Example: stopped with status "Song A" and new text "Song B" gives "".
				String s = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.NOW_PLAYING_TEXT");
				if ((null == s) || (0 == s.length()))
					s = getString(R.string.no_track);
				else if ((null != audioService) &&
					(AudioService.PlaybackState.Stopped == audioService.getState()))
				{
					if ((null != statusText) && !statusText.equals(getString(R.string.no_track)))
						s = "";
				}
				setTrackTitle(s);
			} else if ("com.mivorio.dev614087.app991435.broadcast.ERROR".equals(action)){
				String s = intent.getStringExtra("com.mivorio.dev614087.app991435.extra.ERROR_MESSAGE");
				if (null != s)
					setTrackTitle(s);
			}

		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Polls the service once per second. It reposts itself through the seek bar only while the
	 * service reports playing, so polling stops on its own after a pause or stop. A -1 position
	 * shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable(){
		@Override
		public void run() {
			if (null != audioService){
				if (null != seekBar){
					int position = audioService.getCurrentPosition();
					if (-1 != position) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/** Update the main Play button based on whether we are playing. */
	private void updatePlayButtons(boolean playing){
		playing = (playing && isTrackPlaying());
		if (null == playButton)
			playButton = findViewById(R.id.play);
		if (null != playButton){
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (null == pauseButton)
			pauseButton = findViewById(R.id.pause);
		if (null != pauseButton){
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a bound cache service or for a null or empty name; otherwise the service
	 * resolves the name to a path, which is tested for existence.
	 */
	private boolean cachedFileExists(String path) {
		return (null != audioCacheService) && (null != path) && (path.length() > 0) &&
			new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Reconciles cache entries for every playlist row with the keep and download settings and with
	 * what the service is playing. It reaches the activity only through the activity field, which
	 * must be set before execute. The result is a Boolean telling onPostExecute whether any entry
	 * changed.
	 */
	final class TrackCacheTask extends AsyncTask {
		Audio548851 activity;

		@Override
		protected final void onPostExecute(Object result){
			Boolean changed = (Boolean)result;
			// Cancelled runs and runs with no change leave the list untouched; otherwise every row
			// is redrawn.
			if (isCancelled() || !changed){
			} else {
				if (null != activity.recyclerView) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled(){
		}

		@Override
		protected final Object doInBackground(Object[] args){
			boolean changed = false;

			// Needs both a playlist and a bound cache service; without them the task reports no
			// change.
			if ((null != activity.playlist) && (null != activity.audioCacheService)) {
				// check download settings
				boolean keep = CacheSettings.shouldKeepFiles();
				boolean download = CacheSettings.shouldDownloadQueued();
				if (null != activity.audioService) {
					boolean isPlaylist = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the current
					// one, so isCurrent is false for every row.
					AudioItem current = isPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (null == item) continue;

						String uri = item.uri;
						boolean isCurrent = item.isSameAs(current);
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// Kept entries lose their cached mark once keeping is switched off or
							// the file has gone.
							if (cacheItem.keep) {
								if (!keep || !activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setItemCached(uri, false);

									changed = true;
								}
							} else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
								if (keep && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setItemCached(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued rows start downloading only when the download setting is on
							// and the item is cacheable and not a live stream.
							if (download &&
								(CacheItem.CacheState.QUEUED == state))
							{
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadSimple(item.uri);
								}
							} else if ((CacheItem.CacheState.PLAYING == state) ||
								(CacheItem.CacheState.STREAMING == state))
							{
								// A row still marked as playing or streaming that is not the
								// service's current track is reset to STOPPED.
								if (!isPlaylist || !isCurrent) {
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current row's status mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (isPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri,
									CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (null == item) continue;

						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.keep) {
								if (keep && activity.cachedFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setItemCached(uri, false);
							} else {
								if (CacheItem.CacheState.DOWNLOADED != cacheItem.state)
									continue;
								if (keep && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemCached(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}
	}

	/**
	 * Looks up the seek bar again on every call. When the service holds this playlist it fills
	 * duration, position, title and buttons from the service; otherwise it resets everything to
	 * the idle no-track display.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (null != seekBar) {
			if ((null != audioService) && isTrackPlaying()) {
				seekBar.setEnabled(true);

				// Before the service is prepared, duration and position are not read and the bar
				// simply shows 0.
				if (audioService.isPrepared()){
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached or the
					// current status is missing or no-track, so a title already in place is not
					// overwritten.
					if ((null == trackTitleView) || (null == statusText) ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (-1 != position) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					position = audioService.getDuration();
					if (-1 != position) {
						setTotalTimeText(TimeFormat.format(position));
					} else {
						setTotalTimeText("0:00");
					}
					// Polling starts only while playing; refreshes while paused leave the position
					// still.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// The listener is installed on each refresh. Only user drags seek, and only while
				// this playlist is the service's, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (null != audioService)){
							if (isTrackPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is published through the manager's static setter before the save intent starts,
	 * so the manager writes this instance to the named json file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.action.SAVE", null,
			Audio548851.this, Audio548851_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME",
			"Audio548851_playlist.json");

		Audio548851_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
	 * PlaylistManagerReceiver; maxAgeMs is passed through unchanged.
	 */
	private void loadPlaylistFromCache(long maxAgeMs){
		Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.action.LOAD", null,
			Audio548851.this, Audio548851_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME",
			"Audio548851_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Before the menu is built there is no item to expand, so the request is stored in
	 * progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction(){
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction(){
		if (null != refreshMenuItem)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Seeds the manager with an empty placeholder playlist that carries the key, modes and id,
	 * then asks it to expand the resource arrays and save the result. The reply is a
	 * PLAYLIST_EXPANDED or ERROR broadcast. The refresh spinner runs until hideRefreshAction.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.action.EXPAND", null,
		getApplicationContext(), Audio548851_PlaylistManager.class);

		// create a temporary playlist and set it as current
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio548851/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio548851_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio548851_track_files);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio548851_track_titles);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio548851_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio548851_track_types);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME",
			"Audio548851_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
	 * position. Pending autoplay starts only if the service is stopped, or paused on a different
	 * playlist, so playback already running is never interrupted. Example: autoPlayTrack 3 with
	 * the service paused on this same playlist plays nothing, but the request is still cleared.
	 */
	private void refreshList() {
		if (null == recyclerView)
			return;

		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(
				Audio548851.this, Audio548851.this, Audio548851.this,
				playlist, R.layout.audio_list_row_audio548851));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter)(recyclerView.getAdapter()));
			if (null != adapter)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// With no playlist or no service yet, both autoplay fields survive for onServiceConnected
		// to use.
		if ((null != playlist) && (null != audioService)) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !matches))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending)
					return;

				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !matches))
				{
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Remember which sound action and row are waiting on a permission prompt or the settings
	 * screen; every path that ends the wait resets them to REQUEST_NONE and -1.
	 */
	private int pendingRequestCode = REQUEST_NONE;
	private int pendingItemIndex = -1;
	/**
	 * Without storage permission it either shows a rationale dialog whose OK requests the
	 * permission, or requests it at once; the answer comes back in onRequestPermissionsResult.
	 * With permission already granted it applies the sound type for the given request code and
	 * clears the pending state.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (PackageManager.PERMISSION_GRANTED !=
			ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, so the result comes back
								// under the action chosen when the dialog opened.
								ActivityCompat.requestPermissions(Audio548851.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// fall through
							default:
								pendingRequestCode = REQUEST_NONE;
								pendingItemIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = REQUEST_NONE;
							pendingItemIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Audio548851.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setSoundType(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setSoundType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setSoundType(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = REQUEST_NONE;
			pendingItemIndex = -1;
		}
	}

	/**
	 * A cancelled request returns empty arrays, and only the first result is checked because
	 * exactly one permission is requested. The pending state is cleared after every code,
	 * including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setSoundType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setSoundType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM:
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setSoundType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = REQUEST_NONE;
		pendingItemIndex = -1;
	}

	/**
	 * Tests whether the service's playlist is the same as this activity's playlist, not whether
	 * audio is actually sounding; a paused or stopped service on this playlist still returns true.
	 */
	private boolean isTrackPlaying() {
		return (null != audioService) && (null != playlist) &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as available; otherwise any phone type other than
	 * PHONE_TYPE_NONE does.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (null == telephonyManager) ||
			(TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reads the activity's private preferences, defaulting to row 0 when nothing has been saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs){
			int listIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager){
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (null != layoutManager) {
			// -1 means no row is fully visible, and it is stored as 0 so restore still has a valid
			// position.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (-1 == firstVisibleItem)
				firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs){
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex",
						firstVisibleItem);

					// Playback state and current index are stored beside the scroll position under
					// the same activity preferences.
					if (null != playlist) {
						editor.putString("playerState",
							playlist.playbackState.name());
						editor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Negative positions, such as a row no longer bound, are ignored.
	 */
	@Override public final void onRowClick(int item) {
		if (0 > item) return;

		playTrackAt(item);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Set when the activity is being recreated for a configuration change, and reset in the
	 * following onPause.
	 */
	private boolean configChanging;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each flag gates one context menu entry and the matching handler in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * From API 23 on, changing system sounds needs the write-settings grant; older releases always
	 * allow it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the pending action, confirms with the user, then opens the system write-settings
	 * screen for this package; onActivityResult resumes the action when the screen returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int fromListItem) {
		pendingRequestCode = requestCode;
		pendingItemIndex = fromListItem;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev614087.app991435"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// fall through
					default:
						pendingRequestCode = REQUEST_NONE;
						pendingItemIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = REQUEST_NONE;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument;
	 * cancelListener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing; null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((null != message) && (message.length() > 0)) {
			if (null == this.toast)
				this.toast = Toast.makeText(Audio548851.this, "", Toast.LENGTH_SHORT);
			if (null != this.toast) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Builds share text from title, artist, album and year. Example: title "Song", artist "A", no
	 * album, year "1999" gives "Song (A, 1999)", and a remote item then gets " " and its uri
	 * appended. With no title only the uri is used. The result is always wrapped in the
	 * listening-to string, even when the name is empty.
	 */
	private String describeTrack(AudioItem item){
		String name = "";
		if (null != item) {
			String t = item.title;
			if ((null != t) && (0 < t.length())) {
				String artistName = item.artist;
				String albumName = item.album;
				String yearName = item.year;
				boolean artist = (null != artistName) && (0 < artistName.length());
				boolean album = (null != albumName) && (0 < albumName.length());
				boolean year = (null != yearName) && (0 < yearName.length());
				if (artist || album || year) {
					t += " (";
					if (artist) {
						t += artistName;
						if (album) t += ", " + albumName;
						if (year) t += ", " + yearName;
					} else if (album) {
						t += albumName;
						if (year) t += ", " + yearName;
					} else if (year) {
						t += yearName;
					}
					t += ")";
				}

				if (item.isRemote()) {
					if (t.length() > 0)
						t += " ";
					t += item.uri;
				}

				name = t;
			} else {	// no title
				t = item.uri;
				if ((null != t) && (0 < t.length()))
					name = item.uri;
			}
		}

		return getString(R.string.listening_to, name);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is pinned to the action bar with its own icon; otherwise it is removed
        // from the inflated menu.
        if (shareVisible) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (null != item) {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        item.setIcon(R.drawable.ic_share_black_24dp);
	        }
        } else {
	        menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner request made
        // earlier is started now.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressWhenReady)
        		showRefreshAction();
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The radio items are checked from the current modes each time the menu opens; any repeat
		// mode other than ONE_TRACK or ALL_TRACKS checks the off item.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (null != item) {
			SubMenu submenu = item.getSubMenu();
			if (null != submenu) {
				item = submenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != item)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (null != item) {
			SubMenu submenu = item.getSubMenu();
			if (null != submenu) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int idToCheck = R.id.repeat_mode_off;
				switch(repeatMode) {
				case ONE_TRACK:
					idToCheck = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					idToCheck = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				item = submenu.findItem(idToCheck);
				if (null != item)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Preferences win. Because the stored value defaults to OFF, the playlist and service
	 * fallbacks are reached only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat =
			loadRepeatMode();

		if (null == repeat) { // playlist, then service
			if (null != playlist)
				repeat = playlist.repeatMode;
			else if (null != audioService)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}

		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle =
			loadShuffleMode();

		if (null == shuffle) { // playlist, then service
			if (null != playlist)
				shuffle = playlist.shuffleMode;
			else if (null != audioService)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffle;
	}

	/**
	 * A named preferences file for modes, separate from the activity-private file that holds the
	 * list position.
	 */
	private SharedPreferences getAppPreferences(){
		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev614087.app991435.AudioActivity", Context.MODE_PRIVATE);

		return prefs;
	}

	/**
	 * The stored name must match a RepeatMode constant; valueOf throws on anything else.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeat = null;

		SharedPreferences prefs = getAppPreferences();
		if (null != prefs){
			repeat = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		return repeat;
	}

	/**
	 * Same rule as loadRepeatMode, stored under the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffle = null;

		SharedPreferences prefs = getAppPreferences();
		if (null != prefs){
			shuffle = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffle;
	}

	/**
	 * Updates the activity's playlist and reshuffles it, then updates the service's playlist. The
	 * service's playlist is reshuffled only when its order differs from ours, so an adopted shared
	 * instance is not shuffled twice. The mode is then saved, the icon updated, and a toast shown
	 * for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		if (null != playlist) {
			playlist.shuffleMode = shuffle;
			if (Playlist.ShuffleMode.SHUFFLE == shuffle){
				playlist.shuffle();
			}
		}

		Playlist p = (null != audioService) ? audioService.getPlaylist() : null;
		if (null != p) {
			p.shuffleMode = shuffle;
			if (Playlist.ShuffleMode.SHUFFLE == shuffle){
				if ((null == playlist) || !p.hasSameOrder(playlist))
					p.shuffle();
			}
		}

		updateShuffleIcon(shuffle);

		SharedPreferences prefs = getAppPreferences();
		if (null != prefs){
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE",
					shuffle.name());
				editor.commit();
			}
		}

		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to service and playlist, redraws the icon, saves it under REPEAT_MODE and
	 * shows the message if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message){
		if (null != audioService) {
			audioService.setRepeatMode(repeat);
		}
		if (null != playlist) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		SharedPreferences prefs = getAppPreferences();
		if (null != prefs){
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE",
					repeat.name());
				editor.commit();
			}
		}

		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary colour; every other mode
	 * restores the shuffle drawable with the plain icon tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton button =
			findViewById(R.id.indicator_shuffle);
		if (null != button) {
			switch(shuffle){
			case SEQUENTIAL:
				button.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS ends with the primary tint because
	 * the later setColorFilter call replaces the earlier one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (null != iv) {
			switch (repeat) {
			case OFF:
				iv.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(
					ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * -1 means derive the primary colour from the toolbar theme, and if there is no theme the
	 * previous primaryColor stays. The shuffle and repeat icons use a secondary colour derived
	 * from the theme and primary colour; all other controls use the primary.
	 */
	private void applyThemeColor(int color) {
		if (-1 == color) {
			int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (0 != themeId) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		iconColor = primaryColor;
		int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (0 != themeId) {
			iconColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.createThemedContext(this, themeId), primaryColor);
		}

		ImageView iv = findViewById(R.id.play);
		if (null != iv)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.pause);
		if (null != iv)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = findViewById(R.id.track_title);
		if (null != tv)
			tv.setTextColor(primaryColor);
		tv = findViewById(R.id.time_current);
		if (null != tv)
			tv.setTextColor(primaryColor);
		iv = findViewById(R.id.prev);
		if (null != iv)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.next);
		if (null != iv)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.indicator_shuffle);
		if (null != iv)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.indicator_repeat);
		if (null != iv)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		tv = findViewById(R.id.time_total);
		if (null != tv)
			tv.setTextColor(primaryColor);
	}

	@Override protected boolean isToolbarEnabled() { return true; }

	@Override protected void setContentView(){
		setContentView(R.layout.audio_main);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548851_activity_title);
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * A -1 swatch leaves the controls background unchanged; the text colour always goes on to
	 * applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (-1 != swatchColor) {
			toolbarColor = swatchColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (null != controls)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(textColor);
	}

	/**
	 * Inflates the controls, wires listeners and the list, restores saved fields, then starts the
	 * playlist: from the manager when it is expandable, or built directly from resource arrays
	 * otherwise. If the manager is already loading or expanding, the activity waits for its
	 * broadcasts. The receivers for those broadcasts are registered later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio548851_activity_title);

		ViewStub vs = findViewById(R.id.music_controls);
		if (null != vs) {
			vs.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (null == inflated) vs.setVisibility(View.GONE);
		}

		if (null == playButton)
			playButton = findViewById(R.id.play);
		if (null != playButton)
			playButton.setOnClickListener(this);
		if (null == pauseButton)
			pauseButton = findViewById(R.id.pause);
		if (null != pauseButton)
			pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (null != button)
			button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if (null != button)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if (null != button)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if (null != button)
			button.setOnClickListener(this);


        // The layout must contain the recycler, which is used without a null check here and in
        // refreshList and the receivers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1)
			appColor = AppInfo.getColor(this);

		// pendingShow records that a track info dialog was open or its fetch was under way, which
		// makes the cache load below ask for a maximum age of 0.
		boolean pendingShow = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingShow = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingTrackItem) {
				pendingShow = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (null != intent) {
			// Consumed by refreshList or onServiceConnected, whichever first has both a playlist
			// and a service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra(
				"fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already busy a new request would overlap, so it is only asked to
		// load or build when idle.
		if (!Audio548851_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,			// store in case activity is restarted
				R.array.Audio548851_track_types, R.array.Audio548851_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 0 is passed when track info has to be restored, otherwise 86400000 ms.
				loadPlaylistFromCache(pendingShow || showingTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio548851/playlist_0";

				// A non-expandable playlist is built synchronously, so the list can be filled at
				// once without a manager round trip.
				Playlist.Builder resourceBuilder = builder.addTracks(this,
					R.array.Audio548851_track_files,
					R.array.Audio548851_track_titles,
					R.array.Audio548851_track_descriptions,
					R.array.Audio548851_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			// After recreation the expandable and refresh flags came from the saved state, so they
			// are only worked out here on a fresh start.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this,			// store in case activity is restarted
					R.array.Audio548851_track_types, R.array.Audio548851_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio548851_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, findViewById(R.id.contentAdLayout));

		// record display orientation
		Display display =
			((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The current display rotation is stored in rotation.
		if (null != display) {
			rotation = display.getRotation();
		}

		applyThemeColor(-1);
	}
	private int rotation = -1;

	/**
	 * Only expandable playlists are checked. An EXPANDED status triggers a new expansion and a
	 * SAVED status reloads the saved file; other statuses do nothing.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();

		if (playlistExpandable) {

            AdLoader.refresh();

			// check if playlist needs expansion
			PlaylistStatus expandStatus = Audio548851_PlaylistManager.readStatus(this);
			if (expandStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expandStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(86400000L);
			}
		}
	}

	@Override
	public void onStart(){
		super.onStart();

		// Read on every start, so a preference change takes effect when the activity returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind services
		if ((!serviceBound) && (!serviceBinding)){
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev614087.app991435.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field so the next onStart registers it again.
		if (null == audioServiceReceiver){
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app991435.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app991435.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (null == setRingtoneReceiver){
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app991435.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver){
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
					filter);
			}
		}

		// Resets or fills the controls from whatever service state is known before the bind
		// completes.
		refreshPlaybackUi();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();

		// Saved on every pause so restoreListPosition can return to the same rows after
		// recreation.
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

	}

	/**
	 * Keys match those read in onCreate. The dialog scroll is captured only while the info dialog
	 * is showing and its view exists; otherwise the last stored trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state){
		super.onSaveInstanceState(state);
		if (null != pendingTrackItem) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (null != trackInfoView)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (null != sv) {
				trackInfoScrollY = sv.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, and unbinds even if the bind is still pending. Receivers are unregistered and
	 * cached views dropped so the next start finds fresh ones. audioService itself is kept until
	 * onDestroy.
	 */
	@Override
	public void onStop(){
		super.onStop();

		if (playlistExpandable && !Audio548851_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding){
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (null != audioServiceReceiver){
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver){
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A running metadata fetch is cancelled so it cannot post a dialog after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		if (null != metadataTask) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returning from the write-settings screen: if the grant now exists, the stored action
	 * re-enters setSoundWithPermission, which next checks storage permission; otherwise the
	 * pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (REQUEST_WRITE_SETTINGS == requestCode) {
			if (canWriteSettings()) {
				if ((REQUEST_NONE != pendingRequestCode) &&
					(-1 != pendingItemIndex))
				{
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = REQUEST_NONE;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each entry's item id is the row position, which onContextItemSelected reads back, and its
	 * group names the action; ringtone is offered only on devices with a phone radio.
	 */
	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position) {
		if ((null != playlist) && playlist.isValidIndex(position)){
			AudioItem item = playlist.getItem(position);
			if (null != item){
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(GROUP_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_ALARM, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Items with id -1 and unknown groups go to super; every handled group returns true even when
	 * its checks skip the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int listItem = item.getItemId();
		if (listItem != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case GROUP_SHARE:
				if (!shareAllowed)
					break;
				Intent shareIntent = null;
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(listItem);
					if (null != audioItem){
						String shareText = describeTrack(audioItem);
						// Falls back to a listening-to line with the app label when the
						// description is empty.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
								AppInfo.getLabel(Audio548851.this, appColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {	// null audioItem
						Toast.makeText(Audio548851.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio548851.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				if (null != shareIntent)
					startActivity(shareIntent);
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case GROUP_TRACK_INFO:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(listItem);
					if (null != audioItem){
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			// The write-settings grant is checked before storage permission; each path ends in
			// setSoundType once both are available.
			case GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(
							REQUEST_SET_RINGTONE, listItem);
					} else {
						requestWriteSettingsPermission(
							REQUEST_SET_RINGTONE, listItem);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(
							REQUEST_SET_NOTIFICATION, listItem);
					} else {
						requestWriteSettingsPermission(
							REQUEST_SET_NOTIFICATION, listItem);
					}
				}
				break;
			case GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(
							REQUEST_SET_ALARM, listItem);
					} else {
						requestWriteSettingsPermission(
							REQUEST_SET_ALARM, listItem);
					}
				}
				break;
			case GROUP_PLAY:
			case GROUP_PLAY_ALT:
				// notify audio service
				playTrackAt(listItem);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only to the row that is the current track of the service's
			// playlist; any other row does nothing.
			case GROUP_PAUSE:
				// notify audio service
				if ((null == audioService) || (null == playlist) ||
					!playlist.isSameAs(audioService.getPlaylist()) ||
					!playlist.isCurrentIndex(listItem))
				{
					break;
				}

				audioService.startPosition = 0;
				audioService.setResume(false);
				startService(new Intent(audioService.getPauseAction(), null,
					Audio548851.this, audioService.getClass()));
				break;
			case GROUP_STOP:
				// notify audio service
				if ((null == audioService) || (null == playlist) ||
					!playlist.isSameAs(audioService.getPlaylist()) ||
					!playlist.isCurrentIndex(listItem))
				{
					break;
				}

				audioService.startPosition = 0;
				audioService.setResume(false);
				startService(new Intent(audioService.getStopAction(), null,
					Audio548851.this, audioService.getClass()));
				break;
			// Calls the bound cache service directly when available, otherwise starts it with a
			// download intent that does not autoplay.
			case GROUP_DOWNLOAD:
				if (null != playlist){
					AudioItem audioItem = playlist.getItem(listItem);
					if ((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.downloadSimple(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Asks the cache service to download the item and, when finished, fire a PendingIntent
			// that plays this row. The play intent carries the playlist id, manager prefix,
			// optional title and a nested PendingIntent that reloads the playlist file. The two
			// PendingIntents use separate request codes from NotificationIds.next(), since
			// PendingIntents that differ only in extras and share a request code are treated as
			// the same one.
			case GROUP_PLAY_AFTER_DOWNLOAD: {
				if (null != playlist){
					AudioItem audioItem = playlist.getItem(listItem);
					if ((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// request download via service
						int requestCode = NotificationIds.next();
						String title = audioItem.title;

						Intent autoPlayIntent = new Intent("com.mivorio.dev614087.app991435.audio.action.PLAY",
							null, Audio548851.this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", listItem);
						autoPlayIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
						if (null != playlist)
							autoPlayIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_ID", playlist.id);
						autoPlayIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_MANAGER_PREFIX",
							Audio548851_PlaylistManager.getPrefix());
						if ((null != title) && !title.isEmpty())
							autoPlayIntent.putExtra("com.mivorio.dev614087.app991435.extra.TITLE", title);

						Intent loadIntent = Audio548851_PlaylistManager.createLoadIntent(this,
							"Audio548851_playlist.json");
						autoPlayIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(),
								loadIntent, 0));

						PendingIntent pending = PendingIntent.getService(this, requestCode,
							autoPlayIntent, 0);
						// A null PendingIntent means playback could not be arranged, reported with
						// a toast.
						if (null != pending) {
							if (null != audioCacheService) {
								audioCacheService.download(audioItem.uri, false, true, pending);
							} else {
								Intent intent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY_INTENT", pending);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio548851.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				}
				break;
			case GROUP_CANCEL_DOWNLOAD:
				if ((null != playlist) && (null != audioCacheService)){
					AudioItem audioItem = playlist.getItem(listItem);
					if (null != audioItem) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// For the service's current track it seeks to 0 as well as zeroing the stored cache
			// value; for any other row only the stored value is zeroed, and only with a bound
			// cache service.
			case GROUP_REPLAY:
				if ((null != audioService) && (null != playlist)) {
					boolean update = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(listItem))
					{
						audioService.startPosition = 0;
						audioService.setResume(false);
						audioService.seekTo(0);
						if (null != audioCacheService) {
							audioCacheService.setItemValue(playlist.getUri(listItem), 0);
						}
						update = true;
					} else if (null != audioCacheService) {
						audioCacheService.setItemValue(playlist.getUri(listItem), 0);
						update = true;
					}

					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes directly through the bound cache service, or starts it with a delete intent
			// carrying the uri.
			case GROUP_DELETE:
				if (null != playlist){
					AudioItem audioItem = playlist.getItem(listItem);
					if (null != audioItem) {
						if (null != audioCacheService) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev614087.app991435.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI", audioItem.uri);
							startService(intent);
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
	 * Share prefers the service's now-playing text when it is prepared, appending the uri for
	 * remote items. It falls back to describing the playlist's current row, then to the app label.
	 * Shuffle items leave handled false, so super also sees them, while repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			String shareText = "";
			if ((null != audioService) && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if ((null != title) && (0 < title.length()) &&
					!title.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if ((null != currentItem) && currentItem.isRemote()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += currentItem.uri;
				}
			} else if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
				shareText = describeTrack(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
					AppInfo.getLabel(Audio548851.this, appColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);

			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(Audio548851.this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.stop:
			if (null != audioService)
				startService(new Intent(audioService.getStopAction(), null,
					Audio548851.this, audioService.getClass()));
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the info dialog around an inflated view that onPrepareDialog fills; OK and cancel
	 * both clear showingTrackInfo. The progress dialog's cancel stops the fetch and removes the
	 * dialog so it is created fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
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
			})
				.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
			dialog = trackInfoProgressDialog;
			trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
			trackInfoProgressDialog.setIndeterminate(true);
			trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (null != metadataTask) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * False for a null uri, and false when the uri equals the last one recorded as bad.
	 */
	private boolean isDifferentBadHtml(String uri) {
		return (null != uri) && !uri.equals(lastBadHtml);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			// Each section's heading, divider and text are shown only for a non-empty value; an
			// empty title falls back to the no-title string.
			if (showingTrackInfo && (null != trackInfoView)) {
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (null != tv)
					tv.setText((null != trackInfoTitle) && (0 < trackInfoTitle.length()) ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if ((null != trackInfoArtist) && (0 < trackInfoArtist.length())) {
					if (null != artistHeading) artistHeading.setVisibility(View.VISIBLE);
					if (null != artistLine) artistLine.setVisibility(View.VISIBLE);
					if (null != tv) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeading) artistHeading.setVisibility(View.GONE);
					if (null != artistLine) artistLine.setVisibility(View.GONE);
					if (null != tv) tv.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if ((null != trackInfoAlbum) && (0 < trackInfoAlbum.length())) {
					if (null != albumHeading) albumHeading.setVisibility(View.VISIBLE);
					if (null != albumLine) albumLine.setVisibility(View.VISIBLE);
					if (null != tv) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumHeading) albumHeading.setVisibility(View.GONE);
					if (null != albumLine) albumLine.setVisibility(View.GONE);
					if (null != tv) tv.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if ((null != trackInfoYear) && (0 < trackInfoYear.length())) {
					if (null != yearHeading) yearHeading.setVisibility(View.VISIBLE);
					if (null != yearLine) yearLine.setVisibility(View.VISIBLE);
					if (null != tv) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearHeading) yearHeading.setVisibility(View.GONE);
					if (null != yearLine) yearLine.setVisibility(View.GONE);
					if (null != tv) tv.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
					if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.VISIBLE);
					if (null != shoutcastLine) shoutcastLine.setVisibility(View.VISIBLE);
					if (null != tv) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.GONE);
					if (null != shoutcastLine) shoutcastLine.setVisibility(View.GONE);
					if (null != tv) tv.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if ((null != trackInfoDescription) && (0 < trackInfoDescription.length())) {
					if (null != descriptionHeading) descriptionHeading.setVisibility(View.VISIBLE);
					if (null != descriptionLine) descriptionLine.setVisibility(View.VISIBLE);
					if (null != tv) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its text;
						// scrolling earlier would find no content height.
						final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
						if (null != sv) {
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (null != descriptionHeading) descriptionHeading.setVisibility(View.GONE);
					if (null != descriptionLine) descriptionLine.setVisibility(View.GONE);
					if (null != tv) tv.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			// A missing item posts the unable-to-show runnable. Live streams are fetched over the
			// network unless their uri is the recorded bad one, in which case empty data is shown.
			// Assets are read from the APK, and anything else is read as a file by uri.
			final AudioItem item = pendingTrackItem;
			if (null == item) {
				if (null != mainHandler) {
					mainHandler.post(new Audio548851_ShowUnableRunnable(this));
				}
				return;
			}

			if (item.type.isLiveStream()) {
				if (isDifferentBadHtml(item.uri)) {
					pendingTrackItem = item;
					MetadataFetchTask.DownloadListener streamListener = new Audio548851_DownloadListener(this, item);
					MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
					metadataTask = fetchTask;
					fetchTask.execute(new String[]{item.uri});
					return;
				}
				showTrackInfo(item, PlaylistItemData.empty());
				return;
			}

			pendingTrackItem = item;
			InfoCallback listener = new Audio548851_InfoCallback(this, item);
			if (item.isAsset()) {	// local file
				AssetMetadataTask assetTask = new AssetMetadataTask(listener);
				metadataTask = assetTask;
				try {
					String uri = item.uri;
					String folder = (null != playlist) ? playlist.folder : null;
					// A non-empty folder is prefixed: folder "sounds" and uri "a.mp3" open
					// "sounds/a.mp3"; a null or empty folder uses the uri alone.
					String path = (null != folder) && !"".equals(folder) ?
						folder + "/" + uri : uri;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
				} catch (IOException ioe) {
					ioe.printStackTrace();
					metadataTask = null;
					pendingTrackItem = null;

					if (null != mainHandler) {
						mainHandler.post(new Audio548851_ShowInfoRunnable(this, item));
					}
				}
				return;
			}

			// downloaded file
			FileMetadataTask fileTask = new FileMetadataTask(listener);
			metadataTask = fileTask;
			fileTask.execute(new String[]{item.uri});
			break;
		default:
			break;
		}
	}

	/**
	 * With real data the title gains two line separators and the stream's song title, and the
	 * status block lists online state, listeners, peak, max and bitrate. Without data the title is
	 * the item's and the status block is empty. Artist, album and year are always cleared, and the
	 * description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, PlaylistItemData data) {
		String shoutcast;
		// Compared by identity with the shared empty instance, which stands for no data.
		if ((null != data) && (data != PlaylistItemData.empty())) {
			String lineSeparator =
				System.getProperty("line.separator");

			trackInfoTitle = data.getSongTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + data.getSongTitle() :
				item.title;

			shoutcast = getString(
				data.status != 0 ?
				R.string.metadata_status_online :
				R.string.metadata_status_offline) + lineSeparator +
				getString(
				R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) +
				lineSeparator + getString(
				R.string.metadata_peak_listeners, data.peakListeners) +
				lineSeparator + getString(
				R.string.metadata_max_listeners, data.maxListeners) +
				lineSeparator + getString(
				R.string.metadata_bitrate, data.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Callable from the fetch callbacks. It clears the task and pending item at once, then does
	 * all dialog work on the main handler: removes the progress dialog, fills the fields, resets
	 * the scroll and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item,
		final PlaylistItemData data)
	{
		metadataTask = null;
		this.pendingTrackItem = null;

		// Without a handler nothing is shown, though the fetch state has already been cleared.
		if (null == mainHandler) return;

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GET_TRACK_INFO);

				setTrackInfo(item, data);
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				isDifferentBadHtml(item.uri);
			}
		});
	}

	void clearMetadataTask(){
		metadataTask = null;
	}

	void clearPendingTrackItem(){
		pendingTrackItem = null;
	}

	void resetTrackInfoScroll(){
		trackInfoScrollY = 0;
	}

	/**
	 * Created during construction, so it posts to the looper of the thread that builds the
	 * activity.
	 */
	private final Handler mainHandler = new Handler();

	private boolean blinkState = false;

	/**
	 * Each tick flips the position text between visible and invisible, and only while the view is
	 * cached.
	 */
	private BlinkTimer blinkTimer =
		new BlinkTimer(new Runnable(){
			@Override
			public void run() {
				if (null != timeCurrentView) {
					timeCurrentView.setVisibility(blinkState ?
						View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		});

	/**
	 * Leaves the position text visible; with no cached view the timer is not stopped.
	 */
	private void stopBlink() {
		if ((blinkTimer != null) && (null != timeCurrentView)) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dispatches transport buttons by view id.
	 */
	@Override
	public void onClick(final View view){
		if (null != view){
			switch(view.getId()){
			case R.id.play:
				// notify audio service
				if (null != audioService) {
					// Hands this playlist to the service and plays its current index, or 0 when
					// there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio548851.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX",
						(null != playlist) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE",
						0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.next:
				// Next and previous go through the service when it holds this playlist; otherwise
				// only the local selection moves and the rows are redrawn.
				boolean matches = isTrackPlaying();
				if (matches) {
					startService(new Intent(audioService.getNextAction(), null,
						Audio548851.this, audioService.getClass()));
				} else {
					if (null != playlist) {
						playlist.advance(Playlist.AddMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Audio548851.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.pause:
				if (null != audioService)
					startService(new Intent(audioService.getPauseAction(), null,
						Audio548851.this, audioService.getClass()));
				break;
			case R.id.stop:
				if (null != audioService)
					startService(new Intent(audioService.getStopAction(), null,
						Audio548851.this, audioService.getClass()));
				break;
			case R.id.prev:
				matches = isTrackPlaying();
				if (matches) {
					startService(new Intent(audioService.getPreviousAction(), null,
						Audio548851.this, audioService.getClass()));
				} else {
					if (null != playlist) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Audio548851.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between sequential and shuffle, with a toast saying which mode is now
				// on.
				Playlist.ShuffleMode shuffle = getShuffleMode();

				switch(shuffle){
				case SEQUENTIAL:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
					break;
				default:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
					break;
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode repeat = getRepeatMode();

				switch(repeat){
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

}
