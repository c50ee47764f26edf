/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to the app as a LocalBroadcastManager broadcast. Load, expand
 * and save each record a PlaylistStatus in the volatile field and in private shared preferences,
 * so the static readStatus helpers can check progress from any context. The loaded or expanded
 * playlist goes into the static currentPlaylist as its broadcast is sent, and later EXPAND and
 * SAVE requests work on that shared playlist. Cancel requests are handled in onStartCommand on the
 * main thread, where they mark the running loader and expander cancelled so onHandleIntent stops
 * and reports a cancelled status.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio548851_PlaylistManager extends IntentService {
    /**
     * Extra keys used by request intents and by outgoing broadcasts; their prefix differs from the
     * one getPrefix returns, which matches the action, broadcast and preference names instead.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app991435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS";

    /**
     * ACTION_CANCEL takes effect in onStartCommand before the intent is queued; when it later
     * reaches onHandleIntent it does nothing.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast adds CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry the current
     * status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.broadcast.ERROR";

    /**
     * The last status is stored here under PREF_STATUS as the enum constant's name.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;

    /**
     * Set to true by ACTION_CANCEL and never cleared here, so later LOAD and EXPAND requests
     * handled by the same service instance also report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and caller; written by the two broadcast helpers
     * and setCurrentPlaylist, and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return Audio548851_PlaylistManager.currentPlaylist; }
    static void setCurrentPlaylist(Playlist currentPlaylist) { Audio548851_PlaylistManager.currentPlaylist = currentPlaylist; }

    /**
     * Starts as UNKNOWN for each new instance, while the copy in preferences keeps the last status
     * written by any instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getPrefix() { return "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager."; }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(Audio548851_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio548851_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Audio548851_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audio548851_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read only the persisted value, so they report the last status written, even by
     * an instance that is no longer running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio548851_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio548851_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio548851_PlaylistManager() {
        super("Audio548851_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMs is greater than 0, so a cached file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio548851_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop a loader or expander that is still at work, unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled only while it is pending or running, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so even a rejected request
            // briefly shows as loading.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents without this extra default to 86400000 ms, one day.
            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist newPlaylist = null;

            // A null filename is not added to the error broadcast, because broadcastError skips
            // null extras.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the resulting status itself (FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING) and returns null for every outcome except FRESH.
            newPlaylist = loadPlaylist(filename, maxAgeMs);

            // An expander left over from an earlier EXPAND request on this instance also counts
            // here if it was cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // broadcastPlaylistLoaded also makes the new playlist currentPlaylist.
            if (newPlaylist != null) {
                broadcastPlaylistLoaded(filename, newPlaylist);
            } else {
                // The status sent here is the reason set by loadPlaylist: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadIntent = new Intent();
                broadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadIntent.putExtra(EXTRA_STATUS, status.name());
                broadIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist already made current by an earlier load or expand.
            final Playlist expandingPlaylist = Audio548851_PlaylistManager.currentPlaylist;
            if (expandingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = expandingPlaylist.id;
            // A missing extra gives 0, which names no resource, so all four string-array IDs must
            // be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty check; if the save flag is set, savePlaylist then
            // rejects it and broadcasts ERROR_SAVING after the expanded broadcast.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;

            // A cancel that arrived before this point stops the request before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandingPlaylist.id);
                return;
            } else {
                Resources res = getResources();
                if (expandingPlaylist != null && res != null) {
                    // The new builder is stored in the field before use so that a cancel on the
                    // main thread can reach it while tracks are added.
                    this.expander = new Playlist.Builder(expandingPlaylist.id, expandingPlaylist.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // carry the original playlist's properties over to the expanded one
                        expander.author = expandingPlaylist.author;
                        expander.artworkUrl = expandingPlaylist.artworkUrl;
                        expander.description = expandingPlaylist.description;
                        expander.genre = expandingPlaylist.genre;
                        // The expanded playlist has the original's id and title plus tracks built
                        // from the four parallel resource arrays.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel made through onStartCommand or onDestroy while build was running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                setStatus(PlaylistStatus.EXPANDED);
            }
            // The service is told about the expanded playlist; the broadcast then makes it
            // currentPlaylist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);

            // Saving comes after the expanded broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // A null currentPlaylist or an empty or absent filename ends with ERROR_SAVING in
            // savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            final Playlist currentPlaylist = Audio548851_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, so a cancel
        // reaches work already in progress; the cancel intent is still passed on and queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * If the loader ends cancelled without failing, no status is set here, so it stays LOADING and
     * null is returned; onHandleIntent then reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist newPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMs 86400000 and a timestamp 25 hours old, cacheAge is
                    // 90000000, which is greater, so the result is STALE and null; a timestamp in
                    // the future gives a negative age and is also stale.
                    long cacheAge = now - loader.timestamp;
                    if (maxAgeMs > 0 && (cacheAge < 0 || cacheAge > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the broadcast makes this playlist
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Needed for the save-after-expand path, where the status is EXPANDED until this point.
        setStatus(PlaylistStatus.SAVING);

        // wrap the existing Playlist instance in a loader so we can save the Playlist to disk
        this.loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader == null) {
            return;
        }

        try {
            // Only IOException is caught; SAVED and the saved broadcast follow only when save
            // returns normally.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are always written together, so broadcasts and readStatus
     * report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, which only blocks the worker thread here, and the
                // value is visible to readStatus as soon as it returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist currentPlaylist) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
        // new playlist.
        Audio548851_PlaylistManager.currentPlaylist = currentPlaylist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
        broadcaster.sendBroadcast(loadedIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, as in broadcastPlaylistLoaded.
        Audio548851_PlaylistManager.currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcaster.sendBroadcast(expandedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, such as ERROR_SAVING or CANCELLED_EXPANDING.
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errIntent);
    }
}
