/*
 * Runs playlist work on the IntentService worker thread and reports each outcome as a local
 * broadcast. onHandleIntent picks a branch by action: LOAD reads a file through a PlaylistLoader
 * and checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources and can then save it, and SAVE writes the current playlist. Every status change goes
 * through setStatus, which keeps it in a field and in shared preferences, so the static helpers
 * such as isBusy can read it without a service instance. CANCEL is caught in onStartCommand on the
 * main thread and sets flags that the worker checks once loading or building returns.
 */
package com.mivorio.dev614087.app991435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549064_PlaylistManager extends IntentService {
	static final String ACTION_BASE = "com.mivorio.dev614087.app991435.Audio549064.PlaylistManager.";

	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	private static final String EXTRA_BASE = "com.mivorio.dev614087.app991435.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Error broadcasts carry EXTRA_STATUS, which holds the status name at the moment of failure,
	 * plus the filename and playlist id when known.
	 */
	private static final String ACTION_ERROR = BROADCAST_BASE + "ERROR";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	// 24 hours default
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String PLAYLIST_SETTINGS_FILE = "com.mivorio.dev614087.app991435.Audio549064.PlaylistManager";
	private static final String PLAYLIST_SETTINGS_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance in the process; the loaded and expanded
	 * broadcasts set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.Builder playlistBuilder;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore; 
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio549064_PlaylistManager() {
		super("Audio549064_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted;
	 * without this extra, onHandleIntent would fall back to 24 hours.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio549064_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is young enough; otherwise it
	 * returns null with the status already set. Example: with a max age of 86,400,000 ms and a
	 * timestamp 25 hours old, the age is 90,000,000 ms, so the status is STALE and the result is
	 * null; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist result = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return result;
		}
		
		try {
			final long now = System.currentTimeMillis();
			
			playlistStore.load(this, playlistFileName);
			// Returns null. If the loader was cancelled, onHandleIntent reports a cancelled load. If
			// it failed, it reports not loaded, with the status ERROR_LOADING.
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			
			long age = now - playlistStore.timestamp;
			
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Only a fresh playlist is built and passed to AudioService; a stale one is never
				// built.
				result = playlistStore.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call even when
	 * no service instance is alive; EXPANDING counts as both busy and saving.
	 */
	static boolean isBusy(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		switch (status) {
		case LOADING:
		case EXPANDING:
			return true;
		}
		return false;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		switch (status) {
		case SAVING:
		case EXPANDING:
			return true;
		}
		return false;
	}

	/**
	 * A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes
	 * valueOf() throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(PLAYLIST_SETTINGS_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PLAYLIST_SETTINGS_STATUS)) {
			String status = settings.getString(PLAYLIST_SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(status);
		}
		return PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// onDestroy writes no status, so the stored value stays at whatever the worker last set.
		if (status != PlaylistStatus.SAVING && playlistStore != null 
				&& (playlistStore.isLoading() || playlistStore.isSaving())) {
			// Cancel the loader unless a save is in progress
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.Service#onStartCommand(Intent intent, int flags, int startId)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is intercepted here because onHandleIntent handles queued intents one at a
			// time, and a CANCEL queued behind a running load would arrive only after that load
			// ends; super still queues it, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written first so isBusy reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a 24-hour limit; 0 or a negative value turns the age check
			// off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load returns, and it wins even when a playlist was
			// produced, giving CANCELLED_LOADING through the error broadcast.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
				// Cancelled while loading
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				broadcastPlaylistLoaded(p, filename);
			} else {
				// A null result here carries whichever of STALE, NOT_FOUND or ERROR_LOADING
				// loadPlaylist set.
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static is copied into a local once, so the whole expansion works from one master
			// even if setCurrentPlaylist changes it meanwhile.
			Playlist master = currentPlaylist;
			if (master == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist result = null;
			final String id = master.id;
			// Each id defaults to 0, which names no resource, so getStringArray would throw
			// Resources.NotFoundException; callers must supply all four.
			final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test when the flag is set, and savePlaylist then reports
			// ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, master.id);
				return;
			} else if (master != null) {
				Resources res = getResources();
				if (res != null) {
					playlistBuilder = new Playlist.Builder(master.id, master.title);
					if (playlistBuilder != null) {
						String[] files = res.getStringArray(resFiles);
						String[] titles = res.getStringArray(resTitles);
						String[] descriptions = res.getStringArray(resDescriptions);
						String[] trackTypes = res.getStringArray(resTrackTypes);
						playlistBuilder.author = master.author;
						playlistBuilder.artworkUrl = master.artworkUrl;
						playlistBuilder.description = master.description;
						playlistBuilder.genre = master.genre;
						// The new playlist keeps the master's id, title, author, artwork,
						// description and genre, and takes its tracks from the four resource
						// arrays.
						result = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during the build takes priority over any result.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears about the result before the broadcast, and
				// broadcastPlaylistExpanded makes it the current playlist.
				AudioService.onPlaylistExpanded(result);
				broadcastPlaylistExpanded(result);
				if (save) {
					// Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING.
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// This saves the static current playlist; if it is null, or the filename is null or
			// empty, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}
	
	/**
	 * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast. While the save
	 * runs, the SAVING status keeps onDestroy from cancelling this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so setStatus must be called before this so receivers can tell
		// which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist result) {
		if (result != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so a receiver that calls
			// getCurrentPlaylist sees the new one.
			currentPlaylist = result;
			intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_SETTINGS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PLAYLIST_SETTINGS_STATUS, status);
	}

}
