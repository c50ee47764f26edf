/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome by local broadcast. A LOAD reads a file through
 * Playlist.PlaylistLoader, an EXPAND rebuilds the current playlist with tracks from four
 * string-array resources through Playlist.Builder, and a SAVE writes the current playlist to a
 * file. The static current playlist is the shared state: a successful load or expand replaces it,
 * and expand and save read it. Every status change is mirrored into private SharedPreferences so
 * other components can poll it through the static helpers. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, by setting a flag and cancelling the running loader or
 * builder.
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

public class Audio549058_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist; a
     * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader, builder, status and cancel flag are volatile because onStartCommand and
     * onDestroy read or change them on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL sets it, it is never cleared, so every later LOAD handled by this instance,
     * and any later EXPAND with a current playlist, ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio549058_PlaylistManager() {
        super("Audio549058_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would fall back to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.action.LOAD", null, context, Audio549058_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name used here starts with this prefix; the extra keys use a
     * different one, so they do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving each return true
     * while an expand runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the value persisted by setStatus, so it works from any component with a
     * ContextWrapper, not only the running service; with no stored value it returns UNKNOWN,
     * otherwise valueOf parses the enum name that saveStatus wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status name tells receivers which operation failed, for example CANCELLED_LOADING or
     * ERROR_SAVING; filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when cancelled, failed, stale, not found or on an IO error. On cancel the
     * status is left as it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The start time, not the finish time, is compared with the file's timestamp.
                long startTimeMilliseconds = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: start 10000 and timestamp 4000 give age 6000, which is stale for
                    // maxAge 5000 but fresh for maxAge 0 or 8000; a timestamp of 12000 gives age
                    // -2000, stale for any positive maxAge.
                    long age = startTimeMilliseconds - this.loader.timestamp;
                    // With a positive maxAge, a playlist that is too old or dated in the future is stale
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent publishes the
                        // playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast; only a completed save sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING is stored before writing so isSaving reports true during the write.
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the status is stored before the caller goes on to broadcast.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString(key, playlistStatus.name());
            editor.commit();
        }
    }

    /**
     * The field feeds broadcasts from this instance; the stored copy feeds getStatus for other
     * components.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast helper can rely on this
        // manager being set.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when it is loading or saving and the status is not
        // SAVING, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isLoading() && !this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A builder that is pending or running is cancelled so its expand ends early.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME");
                // A null or empty filename ends the job with ERROR_LOADING and an error broadcast
                // without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The max age defaults to 86400000 ms only when the intent has no such extra;
                // createLoadIntent always supplies 0.
                Playlist loadedPlaylist = loadPlaylist(filename, intent.getLongExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                // Cancellation is checked after the load and wins over any result, because
                // loadPlaylist leaves the status unchanged on cancel; the service-wide flag, the
                // loader and the builder can each signal it.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    // The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist already see the loaded one.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if ("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Reading the static field once keeps the source fixed even if the current
                // playlist is replaced during the build.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistID = sourcePlaylist.id;
                    // Each resource ID defaults to 0 when absent; the four IDs name string arrays
                    // that are read below and handed to addTracks together.
                    int filesResID = intent.getIntExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving after the expand needs the SAVE_AFTER_EXPANDING flag and a filename
                    // other than the empty string.
                    if (!"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    // A CANCEL received before the build stops the expand here, reporting the
                    // source playlist's ID.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the source's ID and title, and author, artwork
                            // URL, description and genre are copied onto it below.
                            this.expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.author = sourcePlaylist.author;
                                expander.artworkUrl = sourcePlaylist.artworkUrl;
                                expander.description = sourcePlaylist.description;
                                expander.genre = sourcePlaylist.genre;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build wins over any built playlist and is
                    // reported as CANCELLED_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // Order: status, AudioService notice, replacement of the current playlist
                        // and broadcast, then the optional save, whose own status, SAVING then
                        // SAVED or ERROR_SAVING, replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries no ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current static playlist; a null playlist or a missing filename
                // leads to ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a job that
     * onHandleIntent is still running; super still queues the CANCEL, which onHandleIntent then
     * ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev614087.app991435.Audio549058.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf requests the service's end, after which onDestroy runs its own cancel
            // checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
