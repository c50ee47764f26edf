/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome to the app through local broadcasts. onHandleIntent dispatches on the action: load goes
 * through loadPlaylist; expand builds a new playlist from string-array resources on top of the
 * static currentPlaylist; save writes currentPlaylist through savePlaylist. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static helpers can read it
 * while the service is not running. Cancel requests arrive in onStartCommand on the main thread,
 * which flags the service and cancels the current loader or builder while the worker thread may
 * still be using them.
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

public class Audio549083_PlaylistManager extends IntentService {

    // Service state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader from the most recent load or save, replaced on each call; volatile because onDestroy
     * and onStartCommand read it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Builder from the most recent expand, published before building so a cancel request can reach
     * it mid-build.
     */
    private volatile Playlist.Builder expander;
    /**
     * Static, so it outlives service instances; set when a loaded or expanded broadcast is sent
     * and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request in onStartCommand and never cleared here; a new service
     * instance starts with false.
     */
    private volatile boolean cancelled;

    // Action strings
    public static final String ACTION_LOAD = "com.mivorio.dev614087.app991435.Audio549083.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev614087.app991435.Audio549083.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev614087.app991435.Audio549083.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev614087.app991435.Audio549083.PlaylistManager.action.CANCEL";

    // Broadcast strings
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app991435.Audio549083.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app991435.Audio549083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app991435.Audio549083.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app991435.Audio549083.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev614087.app991435.Audio549083.PlaylistManager.broadcast.ERROR";

    // Extra strings
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app991435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS";
    /**
     * onHandleIntent defaults this to 86400000 ms (one day); createLoadIntent passes 0, which
     * loadPlaylist treats as accepting any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public Audio549083_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio549083_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper relies on it being
        // non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any load or expansion that is still in progress
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())
                ) {
            // Cancels the loader by writing its state field directly; this is skipped while status
            // is SAVING, so a save in progress keeps running.
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only a builder that is pending or running is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so the load,
     * expand and save actions never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist = null;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty file name gives ERROR_LOADING and an error broadcast; a null
                // name is left out of the broadcast extras.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    loadedPlaylist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked only after loadPlaylist returns, so a playlist
                    // already passed to AudioService is still reported as CANCELLED_LOADING. The
                    // builder check also catches an expand cancelled earlier in the same instance.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(loadedPlaylist, fileName);
                        } else {
                            // A null result arrives with the status loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, and the not-loaded broadcast
                            // carries that status.
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once so that the rest of the expand works on one playlist
                // even if another thread replaces it.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing resource-id extra yields 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; a null name passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // An earlier cancel request stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's id and title. Its author,
                            // artwork, description and genre are copied below, so only the tracks
                            // come from the resources.
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.author = playlist.author;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                // The four arrays are handed over in parallel, in files, titles,
                                // descriptions and types order.
                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // The builder's cancel flag is checked before the result, so a playlist that
                    // finished building after a cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // The status is set before AudioService is notified and the broadcast is
                        // sent. An optional save then overwrites it with SAVED or ERROR_SAVING, so
                        // the stored status is not EXPANDED in that case.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither a file name nor an id to report,
                    // so the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; a null playlist or a null or empty file name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread while the worker may be busy, which is why cancel is handled here
     * rather than in onHandleIntent. The intent is still passed to super, and onHandleIntent then
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 makes the load accept the saved playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio549083_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * The preferences file name and the "STATUS" key must match writeStatus. An absent key gives
     * UNKNOWN, and an unrecognised stored name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614087.app991435.Audio549083.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * The status is kept in memory and also saved to preferences, so the static helpers can
     * read it while the service is not running.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    /**
     * These helpers report the last status written by any instance, not whether a service is
     * running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the status is stored before the broadcast that usually
     * follows.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app991435.Audio549083.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current time is taken before load, so time spent reading does not count toward the age.
     * For example, with a max age of 86400000 and a timestamp two hours old, age is 7200000, which
     * is within the limit, so the result is FRESH. A timestamp in the future gives a negative age
     * and STALE unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, fileName);
                // A loader that was cancelled but did not fail matches neither branch, so the
                // status stays LOADING and null is returned.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // A non-positive max age accepts a playlist of any age
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        // AudioService receives the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the storage field with a loader wrapping the playlist, which is why onDestroy
     * leaves the loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) return;
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matches the prefix of the action and broadcast constants but not of the extra keys, which
     * lack the Audio549083 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app991435.Audio549083.PlaylistManager.";
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers calling getCurrentPlaylist
            // see the loaded one.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the file name and playlist id are added only when
        // non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
