/*
 * Plays one item of the held Playlist at a time through a single MediaPlayer. onStartCommand turns
 * start intents into play, pause, stop and skip calls. A PLAY for a playlist the service does not
 * hold is parked in pendingPlaylistId and pendingIndex while a PendingIntent asks for it to be
 * loaded. The static onPlaylistLoaded hook then installs the playlist on the main thread and plays
 * it. play() picks the index, prepare() replaces the player and starts asynchronous preparation,
 * onPrepared seeks and starts, and onCompletion moves on by repeat mode. Every state change goes
 * through setState, which copies the state to the playlist, switches the foreground notification
 * and broadcasts it.
 */
package com.mivorio.dev614087.app991435;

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
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Started and bound media-player service. It holds the "now playing" playlist of a page and plays
 * one of its items at a time with one MediaPlayer. Pages bind with the START action, read the
 * service through LocalBinder.serviceRef and control it with start intents (play, pause, stop,
 * previous, next). Every change is reported through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepare() until onPrepared. Playing and Paused mean a prepared player
	 * exists. Stopped follows stop() or fail(), and in that state the player has been released.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * These prefixes build the action names, extra keys and broadcast actions, so clients must use
	 * exactly the same strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app991435.audio.action.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app991435.extra.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app991435.broadcast.";
	/**
	 * Id of the notification channel that buildNotification creates on Android O and later.
	 */
	private static final String CHANNEL_ID = "audio_playback";

	/** The running service, for the static hooks the playlist managers call. */
	private static volatile AudioService instance;

	/** Position (ms) the next prepared track starts at. */
	public int startPosition = 0;
	/** True: a track that was stopped or paused before starts again where it was left. */
	private boolean resume = false;
	/**
	 * Set by pause() and stop(). onPrepared uses resumePosition only when resume is true and the
	 * prepared item's uri equals resumeUri.
	 */
	private String resumeUri;
	private int resumePosition;

	/**
	 * Bound to the main looper so that work posted from a playlist manager's worker thread runs
	 * where onStartCommand and the player callbacks run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * Comes from the PLAYER_TYPE extra on bind or PLAY, keeps its last value otherwise, and is
	 * echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType = 0;

	/** A PLAY for a playlist the service did not hold, waiting for onPlaylistLoaded. */
	private String pendingPlaylistId;
	/**
	 * Stays -1 when PLAY carried no index; play() then falls back to the playlist's current index.
	 */
	private int pendingIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		// Lets the static hooks reach the running service. onDestroy clears it only if it still
		// points here.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The current value is the default, so a bind without the extra keeps the type already
		// set.
		playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		// Each bind gets a new binder that holds the service weakly.
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With a null intent no action matches, so nothing happens.
		String action = (null != intent) ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			// -1 when absent; play() treats any invalid index as "the current item".
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			// A PLAY without a playlist id, or for the playlist already held, plays at once.
			if ((null != id) && ((null == playlist) || !id.equals(playlist.id))) {
				// The playlist is no longer in memory: its manager loads it and hands it over
				// through onPlaylistLoaded.
				pendingPlaylistId = id;
				pendingIndex = index;
				// Without a load intent the PLAY stays pending until a playlist with that id is
				// handed over.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				if (null != loadIntent) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// Cleared so that a later load of this playlist does not start playback.
						pendingPlaylistId = null;
						broadcastError(e.toString());
					}
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (null != playlist) {
				// Moves the playlist first, then plays whatever index it now reports. If that is
				// the same track already playing, play() leaves it alone.
				playlist.advance(Playlist.AddMode.MANUAL);
				play(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action)) {
			if (null != playlist) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releasing the player here also ends any async preparation still running.
		releasePlayer();
		if (this == instance)
			instance = null;
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public void setResume(boolean resume) {
		this.resume = resume;
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		// A missing or empty title falls back to the no_track string.
		if ((null == currentItem) || (null == currentItem.title) || currentItem.title.isEmpty())
			return getString(R.string.no_track);
		return currentItem.title;
	}

	public int getCurrentPosition() {
		// -1 while Preparing or Stopped, when the player has not reached onPrepared.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return PlaybackState.Playing == state;
	}

	public boolean isPaused() {
		return PlaybackState.Paused == state;
	}

	public boolean isStopped() {
		return PlaybackState.Stopped == state;
	}

	/**
	 * Preparing is excluded, so the position, duration and seek calls only reach a player that
	 * onPrepared has started.
	 */
	public boolean isPrepared() {
		return (null != player) && (isPlaying() || isPaused());
	}

	public boolean isStreaming() {
		// Only true while not stopped; a stopped live item no longer counts as streaming.
		return !isStopped() && (null != currentItem) && currentItem.type.isLiveStream();
	}

	public void seekTo(int ms) {
		if (isPrepared()) {
			player.seekTo(ms);
			// The broadcast carries the requested position, not the one the player reports after
			// seeking.
			Intent intent = newBroadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
			send(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist this reports OFF. setRepeatMode does nothing in that case.
		return (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (null != playlist)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (null != playlist) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Called by a playlist manager on its worker thread once it has loaded a playlist. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Read once, so the posted runnable works on the same service even if instance changes
		// before it runs.
		final AudioService service = instance;
		if ((null != service) && (null != loaded)) {
			// Posted so the pending fields and the playlist are only touched on the main thread.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A load for a different id is ignored, as is one arriving after the PLAY was
					// dropped. For example, with "A" pending, loading "B" changes nothing.
					if ((null != service.pendingPlaylistId) && service.pendingPlaylistId.equals(loaded.id)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						service.play(service.pendingIndex);
					}
				}
			});
		}
	}

	/**
	 * Called by a playlist manager on its worker thread after an expansion, with the expanded
	 * playlist: a PLAY waiting for it plays as after a load.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		// Same path as a load: it plays only if its id matches the pending PLAY.
		onPlaylistLoaded(expanded);
	}

	/** Plays item index of the held playlist (its current item when index is invalid). */
	private void play(int index) {
		if (null == playlist)
			return;
		if (!playlist.isValidIndex(index))
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		AudioItem item = playlist.getItem(index);
		// A null item leaves both the current index and the playback untouched.
		if (null == item)
			return;
		// The playlist records the requested index even when the same track simply carries on.
		playlist.setCurrentIndex(index);

		// The same track while Preparing or Playing is not restarted. Paused resumes from the
		// player's own position.
		if (!isStopped() && item.isSameAs(currentItem)) {
			// the same track goes on; a paused one resumes where it was
			if (isPaused()) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		prepare(item);
	}

	private void prepare(AudioItem item) {
		// The old player is released before the new one is made, so only one ever exists.
		// Callbacks are checked against player by identity.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU awake during playback with the screen off.
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		// TRACK_CHANGED and the new text go out before preparation, so pages update while the
		// track loads.
		setState(PlaybackState.Preparing);
		send(newBroadcast("TRACK_CHANGED"));
		Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		send(text);
		try {
			if (item.isAsset()) {
				// The asset path comes from the playlist's folder and the item's uri.
				AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				// local path, file: URI, http(s) file or live stream
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError follows on the player's callback thread.
			player.prepareAsync();
		} catch (Exception e) {
			// Any failure to set the source ends in fail(): the player is released, the state
			// becomes Stopped and ERROR is broadcast.
			fail(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A callback from a player that has since been replaced is ignored.
		if (mp != player)
			return;
		// Example: a track at uri X is paused at 42000 ms, then stopped; with resume set,
		// preparing X again starts at 42000. Any other uri starts at startPosition.
		int start = (resume && (null != resumeUri) && resumeUri.equals(currentItem.uri)) ?
			resumePosition : startPosition;
		// 0 or less plays from the beginning with no seek.
		if (start > 0)
			mp.seekTo(start);
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A stale player, or a playlist that has gone, ends the service.
		if ((mp != player) || (null == playlist)) {
			stop();
			return;
		}
		if (Playlist.RepeatMode.ONE_TRACK == playlist.repeatMode) {
			// With ONE_TRACK the same item is prepared again, and onPrepared picks its start point
			// as for any other track.
			prepare(currentItem);
			return;
		}
		// With repeat OFF, an advance that leaves the index where it was stops playback. For
		// example, at the last index 4, if advance stays at 4, playback stops.
		int last = playlist.getCurrentIndex();
		playlist.advance(Playlist.AddMode.MANUAL);
		AudioItem next = playlist.getCurrentItem();
		if ((null == next) ||
			((Playlist.RepeatMode.OFF == playlist.repeatMode) && (playlist.getCurrentIndex() == last)))
		{
			stop();
		} else {
			prepare(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		fail("MediaPlayer error " + what + "/" + extra);
		return true;
	}

	private void pause() {
		if (isPlaying()) {
			player.pause();
			// Records where the track was left for a later resume.
			resumeUri = currentItem.uri;
			resumePosition = player.getCurrentPosition();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// The position is saved only from a prepared player. stopSelf ends the started service,
		// though bound clients keep it alive until they unbind.
		if (isPrepared()) {
			resumeUri = currentItem.uri;
			resumePosition = player.getCurrentPosition();
		}
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/** The track cannot be played: stop, then report why (the page shows it as the title). */
	private void fail(String reason) {
		// Unlike stop(), this does not call stopSelf, so the service keeps running with no player.
		releasePlayer();
		setState(PlaybackState.Stopped);
		// With no current item the error message uses an empty title.
		String title = (null != currentItem) ? currentItem.title : "";
		broadcastError(getString(R.string.unable_to_play_track, title, reason));
	}

	private void releasePlayer() {
		if (null != player) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist keeps its own copy of the state.
		if (null != playlist)
			playlist.playbackState = newState;

		// Foreground only starts on Playing and only ends on Stopped, so Paused and Preparing keep
		// the notification that was already shown.
		if (PlaybackState.Playing == newState)
			startForeground(R.id.audio_playback_notification, buildNotification());
		else if (PlaybackState.Stopped == newState)
			stopForeground(true);

		// Carries the state's enum name and the player type.
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		send(intent);
	}

	/** Notification of the playing track; tapping it reopens the playlist's page. */
	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Called on every Playing state change. Creating a channel with an existing id does
			// not add a second one.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setOngoing(true);
		if ((null != playlist) && (null != playlist.id)) {
			// The playlist id is used as the class name of the page activity to open.
			Intent page = new Intent().setClassName(this, playlist.id);
			page.putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT: each new notification replaces the extras
			// of the same PendingIntent.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, page,
				PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcastError(String message) {
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		send(intent);
	}

	private Intent newBroadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		// A receiver's filter must list CATEGORY_DEFAULT for these broadcasts to match it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent) {
		// Local broadcasts only reach receivers registered in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
