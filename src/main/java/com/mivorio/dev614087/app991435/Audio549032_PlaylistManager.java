/*
 * A background worker loads, expands and saves a playlist on one queue thread and reports each
 * outcome through local broadcasts. Callers start it with intents whose action picks the job, and
 * onHandleIntent runs these jobs one at a time. A cancel intent is acted on at once in
 * onStartCommand by setting flags that the worker checks after its blocking calls return. The
 * loaded or expanded playlist is kept in a static field shared by every instance; expansion and
 * plain saves work from that field. Every status change is written to private shared preferences,
 * so other components can query progress through the static status helpers.
 */
package com.mivorio.dev614087.app991435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549032_PlaylistManager extends IntentService {
	/**
	 * Each action and broadcast name is the shared prefix plus a suffix, so receivers can build
	 * the same strings from getActionPrefix.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public  static final String ERROR_BROADCAST_ACTION = getActionPrefix() + "broadcast.ERROR";
	public  static final String PLAYLIST_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public  static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public  static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public  static final String PLAYLIST_SAVED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_ARRAY_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ARRAY_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app991435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The preferences file name is the action prefix with its trailing dot removed, since the
	 * prefix always ends in one character that is cut off.
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so a file
	 * loaded through this intent is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio549032_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Static, so it outlives each service instance and is read by the EXPAND and SAVE branches as
	 * well as by callers through the getter.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio549032_PlaylistManager() {
		super("Audio549032_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is cancelled here unless a save is in progress, so a save is allowed to
		// finish while the service shuts down.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A cancel is handled here instead of in the queue, because a queued cancel would only
			// run after the job it should stop; the flag stays set for the rest of this instance.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// its action, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// With the default one day, a file stamped 90000000 ms before now has age
					// greater than 86400000, so loadPlaylist returns null with status STALE.
					Playlist playlist = loadPlaylist(filename, millisecs);
					// A cancel, by the flag, the loader or the expander, is reported as CANCELLED_LOADING.
					// cancelled is never reset, so later intents to this instance also see it.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
					else {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = getCurrentPlaylist();
				
				if (playlist != null) {				
					final String playlistId = playlist.id;
					// Missing resource ids default to 0 and are passed to getStringArray
					// unchanged.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
					final int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, so with the flag set it reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfter = (! "".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					
					// Checked before any work starts so that a cancel which arrived earlier stops
					// expansion without reading the resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder is stored in the field before it runs, so onStartCommand
							// and onDestroy can cancel it while addTracks and build are in
							// progress.
							expander = new Playlist.Builder(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesArrayResId);
								final String[] titles = res.getStringArray(titlesArrayResId);
								final String[] descriptions = res.getStringArray(descriptionsArrayResId);
								final String[] types = res.getStringArray(typesArrayResId);
								
								// The builder takes the current playlist's properties before the
								// resource arrays are passed to addTracks.
								expander.author = playlist.author;
								expander.artworkUrl = playlist.artworkUrl;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								newPlaylist = expander.addTracks(files, titles, descriptions, types)
									.build();
							}
						}
					}
					
					// A cancel is checked before a null result so that an interrupted build
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs only after the expanded playlist has become current, and
						// it is given that same playlist.
						if (saveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Status moves to SAVED or ERROR_SAVING, and the matching broadcast follows once the status is
	 * set, because broadcastError reads the status field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a later cancel in onStartCommand reaches this
			// save rather than an older load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load succeeds, is not cancelled and passes the age check;
	 * every other path returns null and leaves the reason in status. A cancel leaves status at
	 * LOADING, which the caller then turns into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load
				// and not from its end.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.hasFailed()) {
					if (!loader.isCancelled()) {
						long age = now - loader.timestamp;
						// A timestamp later than now gives a negative age and is also treated as
						// stale; a maxAgeMillis of 0 or less skips the check.
						if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							result = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
					}
				} else
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Each status is also persisted, so readStatus in another component sees the most recent value
	 * even after this instance is gone.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	/**
	 * The filename and playlist id are added only when they are not null, so receivers must treat
	 * both extras as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The key is read only when present, so a fresh install yields UNKNOWN; Enum.valueOf
		// throws if the stored text is not a constant name.
		if (prefs != null)
			if (prefs.contains(PREFS_KEY_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is on disk before the worker
				// moves to its next step.
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expansion can
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The value ends with a dot, which the constants above rely on when they append suffixes and
	 * which PREFS_NAME removes.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.";
	}

}
