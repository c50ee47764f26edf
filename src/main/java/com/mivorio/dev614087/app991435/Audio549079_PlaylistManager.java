/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * reporting progress through a status stored in SharedPreferences and through local broadcasts.
 * LOAD reads a file with a PlaylistLoader and turns it away if it is older than a maximum age.
 * EXPAND rebuilds the static current playlist with tracks taken from string-array resources, and
 * can save the result. SAVE writes the current playlist to a file. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the loader and builder that onHandleIntent is
 * using.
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

public class Audio549079_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.Builder mExpander;
	/**
	 * Set only by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
	 */
	private volatile boolean mCancelled;
	/**
	 * Mirrors the last setStatus call; broadcastLoadFailure and broadcastError send its name as
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Static, so it outlives any one service instance; the loaded and expanded broadcasts replace
	 * it before they are sent.
	 */
	private static Playlist mCurrentPlaylist;

	public Audio549079_PlaylistManager() {
		super("Audio549079_PlaylistManager");
	}


	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * age limit is above 0; a LOAD intent without this extra gets 86400000 ms instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.action.LOAD", null,
				context, Audio549079_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status was stored. A stored name that matches no PlaylistStatus constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an EXPAND intent both
	 * builds a playlist and may save it afterwards.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}
	

	static void setCurrentPlaylist(final Playlist playlist) {
		mCurrentPlaylist = playlist;
	}
	
	/**
	 * Action and broadcast names begin with this prefix, but extra keys use a shorter prefix
	 * without the Audio549079 part, so they cannot be built from it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// While a save runs the loader is left alone, so destroying the service does not mark a
		// save in progress as cancelled.
		if (mStatus != PlaylistStatus.SAVING) {
			if ((mLoader != null) && (mLoader.isLoading() || mLoader.isSaving())) 
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((mExpander != null) && (mExpander.isPending() || mExpander.isRunning()))
			mExpander.cancel();
		
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handled here because onHandleIntent takes queued intents one at a time, so a CANCEL
		// would only reach it after the running job finished; the intent is still passed to super
		// and then ignored in onHandleIntent.
		if ((intent != null) && "com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			mCancelled = true;
			if (mLoader != null)
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (mExpander != null)
				mExpander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING); 
				final String filename = intent.getStringExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The cancel check follows even when a playlist came back, so a cancel that
				// arrived late still wins over a successful load.
				Playlist playlist = loadPlaylist(filename, maxAge);
				if (mCancelled || ((mLoader != null) && mLoader.isCancelled()) 
						|| ((mExpander != null) && mExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result sends the status that loadPlaylist left behind: STALE, NOT_FOUND
				// or ERROR_LOADING.
				if (playlist != null)
					broadcastLoadedPlaylist(playlist, filename);
				else
					broadcastLoadFailure(filename);
			} else if ("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read into a local once so the expand works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist oldPlaylist = mCurrentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = oldPlaylist.id;
				Playlist playlist = null;
				// An intent missing any of these ids passes 0 to getStringArray, which throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId= intent.getIntExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME");
				// A missing filename is null, and !"".equals(null) is true, so saveAfter can still
				// be true; savePlaylist then rejects the null name with ERROR_SAVING.
				final boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The rebuilt playlist keeps the old id and title, so receivers can match
						// it by PLAYLIST_ID.
						mExpander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.title);
						if ((mExpander != null)) {
							String [] files = res.getStringArray(filesResId);
							String [] titles = res.getStringArray(titlesResId);
							String [] descriptions = res.getStringArray(descriptionsResId);
							String [] types = res.getStringArray(trackTypesResId);
							// The properties and modes are carried over so the rebuilt
							// playlist keeps them.
							mExpander.author = oldPlaylist.author;
							mExpander.artworkUrl = oldPlaylist.artworkUrl;
							mExpander.description = oldPlaylist.description;
							mExpander.genre = oldPlaylist.genre;
							mExpander.repeatMode = oldPlaylist.repeatMode;
							mExpander.shuffleMode = oldPlaylist.shuffleMode;
							playlist = mExpander.addTracks(files, titles, descriptions, types).build(); 
						}
					}
				}
				// The builder may have been cancelled from onStartCommand while tracks were added,
				// which takes priority over a built result.
				if ((mExpander != null) && mExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the broadcast makes it
					// mCurrentPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) 
						broadcastExpandedPlaylist(playlist);

					// Saving runs after the EXPANDED broadcast, so the stored status then moves on
					// to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfter)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if ("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = mCurrentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Returns null with the status already set on every failure path, except cancellation, which
	 * leaves LOADING for onHandleIntent to replace. The age is the time read just before loading
	 * minus the loader's timestamp: with a limit of 86400000 and a timestamp 90000000 ms older,
	 * the age exceeds the limit and the result is STALE. A negative age, from a timestamp in the
	 * future, is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)  {
		long time;
		mLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (mLoader != null) {
			try {
				time = System.currentTimeMillis();
				mLoader.load(this, filename);
				if (mLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (mLoader.isCancelled() || mLoader.hasFailed())
					return playlist;
				final long age = time - mLoader.timestamp;
				if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = mLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	/**
	 * Checks its inputs itself because both SAVE and EXPAND-with-save call it, and either may pass
	 * a null playlist or filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in mLoader so onDestroy and a CANCEL can reach the loader that is saving.
		mLoader = new Playlist.PlaylistLoader(playlist);
		if (mLoader != null) {
			try {
				mLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} 
		}
	}

	
	/**
	 * Sets the field used in broadcasts and the persisted value read by the static getStatus
	 * helpers.
	 */
	private void setStatus(final PlaylistStatus status) {
		mStatus = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String prefName, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor pe = prefs.edit();
			if (pe != null) {
				pe.putString(prefName, status.name());
				// commit writes synchronously, so a getStatus call after a broadcast already sees
				// the new status; this runs on the worker thread.
				pe.commit();
			}
		}
	}
	
	private void broadcastLoadedPlaylist(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so a receiver that calls getCurrentPlaylist gets the
			// playlist named by PLAYLIST_ID.
			mCurrentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			mBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpandedPlaylist(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the static playlist changes here, after
			// AudioService.onPlaylistExpanded was already given the new one.
			mCurrentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			mBroadcastManager.sendBroadcast(intent);
		}
	}
	
	
	/**
	 * Used only when loadPlaylist returned null without a cancel; STATUS tells receivers whether
	 * it was STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private void broadcastLoadFailure(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS", mStatus.name());
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * STATUS is always sent; FILENAME and PLAYLIST_ID are added only when not null, so receivers
	 * must allow either to be absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS", mStatus.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		mBroadcastManager.sendBroadcast(intent);
		
	}
}
