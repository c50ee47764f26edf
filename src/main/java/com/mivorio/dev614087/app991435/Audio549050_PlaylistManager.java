/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * Each job writes its progress to a status field and to SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks work without a service instance. Each job reports its
 * outcome as a local broadcast. The loaded or expanded playlist is kept in a static field, so
 * EXPAND and SAVE need a prior LOAD or setCurrentPlaylist. A CANCEL request is handled on the main
 * thread in onStartCommand, which flags the running loader or builder while the worker is busy.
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
public class Audio549050_PlaylistManager extends IntentService {

    /**
     * Set in onCreate. Every result and error broadcast goes through it, so receivers must
     * register with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every service instance and by the static accessors, and it
     * outlives a stopped service while the process lives. EXPAND reads it as its source and SAVE
     * writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * is volatile. The LOAD and EXPAND branches check it after or before their work.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status last written by setStatus. broadcastError and the not-loaded
     * broadcast read it, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the current or last load or save, so onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Holds the builder for the current or last expand, so a cancel from the main thread can reach
     * it. The LOAD branch also checks whether it was cancelled.
     */
    private volatile Playlist.Builder playlistExpander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio549050_PlaylistManager() {
        super("Audio549050_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this class with the LOAD action, so onHandleIntent takes the
        // load branch.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio549050_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check, because loadPlaylist tests the age only
        // when maxAgeMillis is above zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_BASE_NAME = "com.mivorio.dev614087.app991435.Audio549050";

    private static final String ACTION_LOAD = ACTION_BASE_NAME
            + ".PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = ACTION_BASE_NAME
            + ".PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = ACTION_BASE_NAME
            + ".PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE_NAME
            + ".PlaylistManager.action.EXPAND";

    /**
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS are also used as keys in the outgoing
     * broadcasts, not only in request intents.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app991435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app991435.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS";

    private static final
    String PREFS_FILE = ACTION_BASE_NAME + ".PlaylistManager";

    /**
     * Receivers filter on these actions. Every broadcast also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_BASE_NAME = ACTION_BASE_NAME + ".PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_NAME + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE_NAME + ".ERROR";

    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * The status is kept in SharedPreferences so static callers can query it without a service
     * instance. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // A missing key leaves UNKNOWN, so a fresh install reports UNKNOWN rather than failing.
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Every action constant is this prefix plus a suffix, for example the prefix followed by
     * "action.LOAD" gives ACTION_LOAD.
     */
    public static String getActionPrefix() {
        return ACTION_BASE_NAME + ".PlaylistManager.";
    }

    /**
     * Lets a caller install a playlist that later EXPAND or SAVE requests will work on, without a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null unless the file was read and is fresh. Every outcome except a cancel leaves a
     * matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the file is read, so the age is measured from the start
                // of the load.
                long msNow = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load sets no status here and returns null. onHandleIntent then sees
                // the cancelled loader and records CANCELLED_LOADING.
                if (!playlistStore.isCancelled()) {
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    } else {
                        long msLastModified = playlistStore.timestamp;
                        long msAge = msNow - msLastModified;
                        // For example, with the default maxAgeMillis of 86400000 and a file
                        // timestamp 90000000 ms before msNow, the age exceeds the limit and gives
                        // STALE. A timestamp later than msNow gives a negative age and is also
                        // STALE.
                        if (maxAgeMillis > 0 && (msAge < 0 || msAge > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = playlistStore.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is told before onHandleIntent stores the playlist in
                            // currentPlaylist and sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // it.
                broadcastSaved(filename);
                success = true;
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
            }
        } else
            success = false;
        // Both rejected input and an IOException end here. The error broadcast carries
        // ERROR_SAVING and the filename, if there is one.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Updates the field and the preferences together, so the in-service view and the static
        // readStatus view agree.
        writeStatus(PREFS_KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends whatever status is current, so each caller sets the specific error status before
        // calling this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, so it reflects the last job even after the service has stopped.
        return Audio549050_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio549050_PlaylistManager.readStatus(contextWrapper);
        // EXPANDING counts as loading too, so callers that wait for loading also wait for an
        // expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio549050_PlaylistManager.readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand may end with a save when
        // SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onHandleIntent, so the manager exists before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not flagged as cancelled when the service is destroyed. Only loader
        // work outside the SAVING status is stopped.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancels the builder only while it is pending or running, so a finished builder keeps its
        // state.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading is true for the whole job, including a
                // rejected filename.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, that is 24 hours. createLoadIntent
                // passes 0 to turn the age check off.
                final long maxMillisAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxMillisAge);

                    // A cancel can come from the service flag, the loader, or a builder left
                    // cancelled by an earlier expand. Any of them makes the load count as
                    // cancelled even if a playlist was read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes the source for later EXPAND and SAVE
                            // requests.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries whatever status loadPlaylist left. That is STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes isLoading, isSaving and isExpanding all return true until the
                // job sets another status.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four resource ids default to 0 when absent. Each must name a
                    // string-array resource for getStringArray to return tracks.
                    int res_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int res_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int res_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int res_tracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off save-after-expand. A null filename passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the expand starts ends the job before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(res_files);
                                String[] titles = res.getStringArray(res_titles);
                                String[] descriptions = res.getStringArray(res_descriptions);
                                String[] tracktypes = res.getStringArray(res_tracktypes);

                                // The expander is built from id and title only, so these fields are
                                // copied over for the expanded playlist to keep them.
                                playlistExpander.author = playlist.author;
                                playlistExpander.artworkUrl = playlist.artworkUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.genre = playlist.genre;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, tracktypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during addTracks or build wins
                    // over a finished result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saves the expanded playlist through the same path as SAVE, so its status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. Setting it here also marks the job before the
                // arguments are checked.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * We don't handle ACTION_CANCEL here, but in onStartCommand.
		         */
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives. Handling
            // CANCEL here reaches a running job instead of waiting in the queue behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop after the running job has been flagged. onDestroy then
                // repeats the cancel checks on the loader and builder.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included. It therefore reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
