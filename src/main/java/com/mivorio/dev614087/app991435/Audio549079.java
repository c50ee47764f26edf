/*
 * Shows a track list in a RecyclerView above a player control bar and drives playback by binding
 * to AudioService and sending it action intents. The list comes either straight from resource
 * arrays or from Audio549079_PlaylistManager, which loads, expands and saves it in the background
 * and reports back through local broadcasts that PlaylistManagerReceiver turns into an adopted
 * playlist pushed to the service. AudioServiceReceiver keeps the seek bar, play and pause buttons,
 * blinking time and title in step with the service's state broadcasts, but only while this
 * playlist is the service's playlist. Row context menu actions go through write-settings and
 * storage permission steps before SetRingtoneService, or go to AudioCacheService for downloads.
 * Shuffle and repeat modes persist in shared preferences and take precedence over values held by
 * the playlist or service. Binding and receiver registration happen in onStart and are undone in
 * onStop, so the activity only listens while started.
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
 * List screen of the Audio template. Plays tracks through AudioService and works with the
 * playlist manager, SetRingtoneService and AudioCacheService.
 */
public class Audio549079 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Lowercasing "Audio" and appending the suffix always yields the fixed name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        return getString(R.string.Audio549079_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in a string array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static ParentHelper, queried with the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static boolean defaultEnabled = true;

    /**
     * Static, so one ParentHelper serves every instance of this activity.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();

    /**
     * Holds the last toolbar swatch color given to onToolbarSwatchReady, which paints the control
     * bar with it.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever text setTrackTitle last wrote, even when the title view was not found.
     * Several places compare it with the no_track string to decide whether the title may be
     * replaced or cleared, and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * Compared with a track uri by isNewHtml, and carried across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * The refresh action item, held only while needRefresh keeps it in the menu; while it is null,
     * showRefreshAction defers the expansion.
     */
    private MenuItem refreshItem;

    private CacheRequest cacheRequest;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only once the connection callback arrives, unlike audioBindRequested, which is set as
     * soon as bindService is called.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    /**
     * Lets onStop unbind a binding that was requested but has not yet connected, and keeps onStart
     * and playTrack from binding twice.
     */
    private boolean audioBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Asks for track 0 to be played once the service and playlist are both available; the
     * connection callback and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Toggled on each blinker tick so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * then expands the item. Saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True when the playlist is handled by the playlist manager (load, expand, save) instead of
     * being built once from resources; onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefresh;

    /**
     * The ringtone action waiting on a permission (1 ringtone, 2 notification, 3 alarm), matching
     * the context menu group ids; -1 means nothing is pending. Every permission outcome resets it.
     */
    private int pendingType = -1;
    /**
     * Row index paired with pendingType; -1 when nothing is pending. onActivityResult only resumes
     * when both are set.
     */
    private int pendingTrackIndex = -1;
    /**
     * Scroll offset of the track info dialog, read back when the dialog is prepared and saved in
     * onSaveInstanceState so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; reset to -1 once
     * acted on so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 until onCreate reads the app color; it is passed to AppInfo.getLabel when building the
     * fallback share text.
     */
    int appColor = -1;

    /**
     * Taken from the binder when the connection arrives and cleared in onDestroy; null before
     * binding completes, so every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Bound cache service, or null; code that needs it either calls it directly or falls back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    /**
     * The track info strings below feed dialog 2. populateTrackInfo fills them, onPrepareDialog
     * displays them, and onSaveInstanceState carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The metadata read started for dialog 3; it is cancelled when that progress dialog is
     * cancelled or the activity is destroyed.
     */
    MetadataLoader metadataTask;
    /**
     * The track whose info is being fetched. It is parcelled in onSaveInstanceState, so onCreate
     * treats a recreation during a fetch as restoring the info dialog.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 is on screen; both of its close paths reset it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * The activity's playlist. After reconciliation it may be the very object the service holds,
     * so index changes made by either side are seen by both.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created with the activity on the main thread, and used to post dialog work there from
     * metadata callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The view fields below are looked up lazily with findViewById; onStop clears titleView and
     * seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Rotation of the default display at creation time, -1 if no display was returned.
     */
    private int displayRotation = -1;

    // Toolbar styles
    private int iconColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from iconColor and the toolbar theme.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Set when the non-configuration instance is retained and reset on the next onPause.
     */
    private boolean configRetained;

    /**
     * Handles binding to AudioService: it stores the service, reconciles its playlist with the
     * activity's playlist, and runs any autoplay request waiting for the connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a LocalBinder whose serviceRef yields the service instance; since
            // later code null-checks audioService, a missing reference just leaves the service
            // unused.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            audioBound = true;
            // The UI refresh comes before playlist reconciliation, so it reflects whatever
            // playlist the service already held.
            updatePlayerUi();

            // Reconnecting to a service that is paused on this playlist restarts the blinking time
            // at once, before any pause broadcast arrives.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePl = audioService.getPlaylist();

                // A service without tracks takes the activity's playlist. When the service already
                // holds this playlist, the activity adopts the service's object instead and hands
                // it to the adapter, so both share one current index; a different playlist in the
                // service is left untouched.
                if (servicePl == null || servicePl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                } else {
                    if (playlist.isSameAs(servicePl)) {
                        playlist = servicePl;
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePl);
                    }
                }

                // An explicit track from the launching intent wins over the plain autoplay flag,
                // and both are cleared so the request runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences, which take precedence over the
            // playlist's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connection the cache service is pointed at the shared cache file and then merges
            // in this screen's own cache file, in that order.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadAndMerge("Audio549079_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Makes the current time flash while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current time view and flips blinkVisible, so the view
            // alternates on successive ticks.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service's position into the seek bar and time label; a position
            // of -1 means none is known and the label shows 0:00.
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself only while playing, so it stops on its own after a
                // pause or stop; updatePlayerUi starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other row starts
     * playback through playTrack.
     */
    @Override
    public void onRowClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each action is encoded in the menu item's group id and the row in its item id: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes them the same way.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        // Track info is offered only when the row resolves to an item; otherwise a generic header
        // is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, as decided by hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareItemEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateRowContextMenu stores the track position as the item id and the action as the group
        // id. -1 is not a track, so it goes to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Track info is handled ahead of the switch: it stores the item and shows progress dialog
        // 3, whose onPrepareDialog starts the metadata read.
        if (item.getGroupId() == 6) {     // track info
            if (this.playlist != null) {
                AudioItem sel = this.playlist.getItem(position);
                if (sel != null) {
                    pendingItem = sel;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (item.getGroupId()) {
            case 1:     // ringtone
                // Ringtone, notification and alarm share one path: first the system write-settings
                // permission, then the storage permission in checkStoragePermission, and finally
                // setAsRingtone. A disabled option does nothing but is still reported as handled.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:     // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:     // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:     // share
                if (shareItemEnabled) {
                    // Sharing a row sends its formatted now-playing text as plain text; toasts
                    // cover a missing item or playlist, and no share sheet opens in those cases.
                    Intent i = null;
                    if (this.playlist != null) {
                        AudioItem sel = this.playlist.getItem(position);
                        if (sel != null) {
                            String subject = getNowPlayingText(sel);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        AppInfo.getLabel(Audio549079.this, appColor));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(Audio549079.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio549079.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;

            // Downloads the track and then plays it: the play intent is wrapped in a PendingIntent
            // that the cache service fires when the download completes. Live streams and
            // uncacheable items are skipped silently.
            case 11:    // download, then play
                if (this.playlist != null) {
                    AudioItem sel = this.playlist.getItem(position);
                    if (sel != null && sel.isCacheable() && !sel.type.isLiveStream()) {
                        // Extras are not part of a PendingIntent's identity, so a fresh request
                        // code keeps the play intent for one download from replacing another's.
                        int requestCode = NotificationIds.next();
                        Playlist localPlaylist = this.playlist;
                        String title = sel.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev614087.app991435.audio.action.PLAY",
                                null, Audio549079.this, AudioService.class);
                        playIntent.putExtra(
                                "com.mivorio.dev614087.app991435.extra.TRACK_INDEX", position);
                        playIntent.putExtra(
                                "com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);

                        if (localPlaylist != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev614087.app991435.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }
                        // The playlist manager prefix and a PendingIntent that loads the saved
                        // playlist JSON go along with the play intent, presumably so the service
                        // can rebuild the list if it starts without this activity.
                        playIntent.putExtra(
                                "com.mivorio.dev614087.app991435.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio549079_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.mivorio.dev614087.app991435.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio549079_PlaylistManager
                                .createLoadIntent(this,
                                        "Audio549079_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        NotificationIds.next(),
                                        playlistLoadIntent,
                                        0));

                        PendingIntent autoPlayPi = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with an equivalent DOWNLOAD intent
                        // carrying the uri, the autoplay flag and the PendingIntent.
                        if (autoPlayPi != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                        sel.uri, false, true, autoPlayPi);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev614087.app991435.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev614087.app991435.extra.FROM_URI", sel.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev614087.app991435.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev614087.app991435.extra.AUTOPLAY_INTENT", autoPlayPi);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same as case 11 without autoplay: queue the file only, with the direct call or the
            // intent chosen by whether the cache service is bound.
            case 12:    // queue the download only
                if (this.playlist != null) {
                    AudioItem sel = this.playlist.getItem(position);
                    if (sel != null && sel.isCacheable() && !sel.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadSimple(sel.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev614087.app991435.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev614087.app991435.extra.FROM_URI", sel.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev614087.app991435.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Deleting a cached file needs no cacheability check; it uses the direct call or a
            // DELETE intent.
            case 19:    // delete downloaded file
                if (this.playlist != null) {
                    AudioItem sel = this.playlist.getItem(position);
                    if (sel != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(sel.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev614087.app991435.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev614087.app991435.extra.FROM_URI", sel.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling has no intent fallback, so it only acts while the cache service is bound.
            case 13:    // cancel download
                if (this.playlist != null && cacheService != null) {
                    AudioItem sel = this.playlist.getItem(position);
                    if (sel != null) {
                        cacheService.cancelDownload(sel.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the row through playTrack.
            case 14:
            case 15:    // play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // pause track
                // Pause and stop only act while this playlist is the service's playlist and the
                // position is its current index.
                if (audioService != null && this.playlist != null &&
                        this.playlist.isSameAs(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position)) {
                    // The start position and resume flag are reset before the pause intent is
                    // sent, exactly as for stop below.
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    Intent playIntent = new Intent(
                            audioService.getPauseAction(),
                            null, Audio549079.this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            case 17:    // stop track
                if (audioService != null && this.playlist != null &&
                        this.playlist.isSameAs(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    Intent playIntent = new Intent(
                            audioService.getStopAction(),
                            null, Audio549079.this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            // Restart from the beginning. For the row that is playing in the service, playback
            // seeks to 0 and the cached value for its uri is reset to 0. For any other row only
            // that cached value is reset, which needs a bound cache service. The list is redrawn
            // only when something changed.
            case 18:    // play from beginning
                if (audioService != null && this.playlist != null) {
                    boolean doRefresh = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(
                                    this.playlist.getUri(position), 0);
                        }
                        doRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(
                                this.playlist.getUri(position), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Unknown groups go to the base class; every handled group returns true below.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop need a connected service; previous and
     * next fall back to moving the local playlist when this playlist is not the service's.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        final int id = view.getId();

        // Play hands the activity's playlist to the service and plays its current index, or index
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, Audio549079.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null, Audio549079.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null, Audio549079.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist the service moves the track; otherwise only
            // the local current index moves, nothing plays, and the list is redrawn to show the
            // new row.
            if (isPlaylistActive()) {
                startService(new Intent(
                        audioService.getPreviousAction(),
                        null, Audio549079.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(
                        audioService.getNextAction(),
                        null, Audio549079.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
            // a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new, and a null uri never does.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the cache
     * service's path for it exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds share text from an item. With a title, any of artist, album and year are added in
     * parentheses, comma separated: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". Remote items append a space and the uri. Without a title the uri alone is used.
     * The result is always wrapped in the listening_to string, so a null item yields that string
     * with empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so a remote item always gets a space
                // before the uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the dialog 2 fields from an item and optional stream metadata. Artist, album and year
     * are always cleared here, so those sections stay hidden and only title, stream status and
     * description can show.
     */
    static void populateTrackInfo(
            Audio549079 activity, AudioItem item, PlaylistItemData itemExtra) {
        // Missing or empty extra data leaves only the item title, and an empty trackInfoShoutcast
        // hides that section.
        if (itemExtra == null || itemExtra == PlaylistItemData.empty()) {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        } else {
            final String nl = System.getProperty("line.separator");
            if (itemExtra.getSongTitle().length() > 0) {
                // When the stream reports a song title it follows the item title after a blank
                // line.
                activity.trackInfoTitle = item.title + nl + nl + itemExtra.getSongTitle();
            } else {
                activity.trackInfoTitle = item.title;
            }
            // Builds five lines: offline when status is 0 and online otherwise, then current and
            // unique listeners, peak listeners, max listeners and bitrate.
            activity.trackInfoShoutcast =
                    activity.getString(itemExtra.status == 0 ?
                            R.string.metadata_status_offline : R.string.metadata_status_online) + nl +
                    activity.getString(R.string.metadata_current_listeners,
                            itemExtra.currentListeners, itemExtra.uniqueListeners) + nl +
                    activity.getString(R.string.metadata_peak_listeners,
                            itemExtra.peakListeners) + nl +
                    activity.getString(R.string.metadata_max_listeners,
                            itemExtra.maxListeners) + nl +
                    activity.getString(R.string.metadata_bitrate,
                            itemExtra.bitrate);
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Called when metadata is ready. The task and pending item are cleared at once, so a
     * recreation after this point does not start another fetch. The dialog swap is posted to the
     * main thread: progress dialog 3 is removed, the fields filled, the scroll reset and dialog 2
     * shown.
     */
    void showTrackInfo(final AudioItem item, final PlaylistItemData itemExtra) {
        this.metadataTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    populateTrackInfo(Audio549079.this, item, itemExtra);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the task reference without cancelling the task.
     */
    void clearMetadataTask() {
        metadataTask = null;
    }

    void clearPendingTrackItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Listens to AudioService broadcasts; all of them are ignored unless this activity's playlist
     * is the service's current playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev614087.app991435.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra(
                        "com.mivorio.dev614087.app991435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the extra to name a PlaybackState exactly; a missing or
                // unknown value throws.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing resets progress to 0:00, stops blinking, shows the pause button
                    // and takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets progress and buttons, and clears the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetProgressDisplay(Audio549079.this);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app991435.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev614087.app991435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev614087.app991435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev614087.app991435.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and the
                // title shows something other than no_track, the new text is dropped and the title
                // cleared.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev614087.app991435.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.mivorio.dev614087.app991435.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev614087.app991435.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is started, so it
     * is there when the manager handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.action.SAVE",
                null, Audio549079.this, Audio549079_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME",
                "Audio549079_playlist.json");
        Audio549079_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Rebuilds the list from resources. A new empty playlist carrying the key, class-name id and
     * the current modes goes into the manager's slot; the manager fills it from the four resource
     * arrays and saves it afterwards. The refresh spinner stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio549079_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio549079/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio549079_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.mivorio.dev614087.app991435.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549079_track_files);
        intent.putExtra(
                "com.mivorio.dev614087.app991435.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549079_track_titles);
        intent.putExtra(
                "com.mivorio.dev614087.app991435.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549079_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev614087.app991435.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549079_track_types);
        intent.putExtra(
                "com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME",
                "Audio549079_playlist.json");
        intent.putExtra(
                "com.mivorio.dev614087.app991435.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and reuses it after that, restores the scroll position, and
     * then serves any pending autoplay request.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio549079));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePl = audioService.getPlaylist();
                final boolean matches = playlist.isSameAs(servicePl);
                // Autoplay never interrupts playback. Since && binds tighter than ||, it plays
                // when the service is stopped, or when it is paused on another playlist; a service
                // playing, or paused on this playlist, is left alone.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is consumed even when it did not play.
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                final Playlist servicePl = audioService.getPlaylist();
                final boolean matches = playlist.isSameAs(servicePl);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            // Reached only with a connected service and a playlist, so both autoplay requests are
            // finished here.
            autoPlayPending = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. Callers assign
     * activity.playlist first, so the contents check compares the service's list with the new one.
     */
    private static void applyPlaylist(Audio549079 activity, Playlist playlist) {
        if (activity.audioService == null || playlist == null) {
            return;
        }

        final Playlist servicePl = activity.audioService.getPlaylist();
        if (servicePl != null) {
            Playlist.debugCheck();
            // When contents differ and the service's list is the same playlist, the current track
            // is carried over. The service's current index is kept if its item matches the
            // service's current item; otherwise that item is searched in the new list by item and
            // then by uri. An index that is not valid in the new list is not applied.
            if (!servicePl.hasSameContents(activity.playlist)) {
                if (!servicePl.isSameAs(playlist)) {
                    return;
                }
                int index = servicePl.getCurrentIndex();
                if (index == -1 ||
                        !AudioItem.areSame(
                                servicePl.getItem(index),
                                activity.audioService.getCurrentItem())) {
                    AudioItem currentItem = activity.audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // Whenever the service holds a playlist, its playback state is copied into the new
            // one; a service without a playlist skips this and simply receives the new one.
            playlist.playbackState = activity.audioService.getState();
        }
        activity.audioService.setPlaylist(playlist);
        activity.audioService.startPosition = 0;
    }

    /**
     * Moves the current index and asks the service to play that index. The item is looked up
     * through the adapter, so nothing plays before refreshList has created one or while the
     * service is not connected, although the index still moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResume(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forget the cached title view so it is looked up again.
            titleView = null;

            // Without a live connection the same intent is used to bind; the connection callback
            // then refreshes the UI.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(playIntent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending action and asks before opening the system write-settings screen. Its
     * result returns through onActivityResult with request code 50; cancelling or declining clears
     * the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app991435"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Returns from the system's write settings screen (request code 50).
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If access was granted the pending action continues to the storage permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the pending action types that checkStoragePermission passes as
     * request codes, each mapped to a RingtoneManager type. A denied or empty result does nothing.
     * The pending action is cleared on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the choice it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending action before checking, because the async permission callbacks read it.
     * Without the permission, a rationale dialog may come first, and the request code is the
     * action type. With the permission the ringtone is set at once and the pending action cleared.
     */
    private void checkStoragePermission(final int type, final int index) {
        pendingType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio549079.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
     * without.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int id;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks in order that storage is mounted, that there is a playlist and a valid item, that the
     * item is not a live stream, and that a ringtone has telephony; each failure shows its own
     * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
     * answers through broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            Playlist localPlaylist = playlist;
            if (localPlaylist != null) {
                if (localPlaylist.isValidIndex(index)) {
                    item = localPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio549079.this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_FOLDER",
                                localPlaylist.folder);
                        intent.putExtra("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and saved state
     * still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh action now if its menu item exists; otherwise it sets the flag so
     * onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean noRefreshItem = refreshItem == null;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenActionReady = noRefreshItem;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Collapsing also clears the deferred request, so a later menu rebuild does not show the
        // spinner again.
        startProgressWhenActionReady = false;
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Static helper used from the receiver; it finds the seek bar if it is not cached yet, then
     * zeroes it and the time label.
     */
    private static void resetProgressDisplay(Audio549079 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    /**
     * The common gate for service-driven UI: true only when a service is connected and holds the
     * same playlist as this activity.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up again on each call, since onStop clears it. While this playlist is
     * active, a prepared service sets the bar's range and both times and starts the progress
     * ticker, and the title is only filled when it is unset or shows no_track. Otherwise every
     * control is reset to the no-track state.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormat.format(dur) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The seek listener checks again at touch time, so a drag only seeks while this
                // playlist is still the service's; it updates the label in either case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only when playing and this playlist is active; otherwise play shows.
     * One of the two is always visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL uses the off tint (accentColor) and SHUFFLE the on tint (iconColor); the default
     * branch applies the off look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = accentColor;
                    break;

                case SHUFFLE:
                    tintColor = iconColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both playlists. The local list is reshuffled each time shuffle is turned
     * on. The mode is saved under "PLAYLIST_MODE" with a synchronous commit, so getShuffleMode
     * returns it from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        final Playlist localPlaylist = this.playlist;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }
        final Playlist servicePl = audioService != null
                ? audioService.getPlaylist() : null;
        if (servicePl != null) {
            servicePl.shuffleMode = shuffleMode;
            // Only generate a new random order if the playlist is different
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (localPlaylist == null || !servicePl.hasSameOrder(localPlaylist))) {
                servicePl.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK get the on tint with their own icons and OFF the off tint; the
     * closing setColorFilter replaces any filter set inside the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIconView = findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            int tintColor;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIconView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(ThemeUtils.
                            getAttrColor(this, R.attr.colorPrimary));
                    tintColor = iconColor;
                    break;

                case ONE_TRACK:
                    repeatIconView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = iconColor;
                    break;

                case OFF:
                    repeatIconView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = accentColor;
                    break;

                default:
                    repeatIconView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, the playlist, the indicator and the "REPEAT_MODE" preference;
     * a null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A named preferences file shared by all instances; the list position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app991435.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because readRepeatPref reads with an OFF default, the playlist,
     * service and OFF fallbacks only apply when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeat = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode: the stored "PLAYLIST_MODE" value, with a SEQUENTIAL default,
     * comes before the playlist or service mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffle = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * An argument of -1 derives the icon color from the toolbar theme and leaves iconColor as it
     * was when no theme attribute exists. accentColor is the theme's secondary color for
     * iconColor, or iconColor itself without a theme. Buttons and texts take iconColor; the
     * shuffle and repeat indicators take accentColor.
     */
    private void applyThemeColors(int currentColor) {
        if (currentColor == -1) {
            int theme = ThemeUtils.getAttrResId(
                    this, R.attr.toolbar_theme);
            if (theme != 0) {
                currentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                iconColor = currentColor;
            }
        } else {
            iconColor = currentColor;
        }

        accentColor = iconColor;
        int theme = ThemeUtils.getAttrResId(
                this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, theme), iconColor);
        }

        ImageView musicIcon = findViewById(R.id.play);
        if (musicIcon != null) {
            musicIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        musicIcon = findViewById(R.id.pause);
        if (musicIcon != null) {
            musicIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        musicIcon = findViewById(R.id.prev);
        if (musicIcon != null) {
            musicIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        musicIcon = findViewById(R.id.next);
        if (musicIcon != null) {
            musicIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        musicIcon = findViewById(R.id.indicator_shuffle);
        if (musicIcon != null) {
            musicIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        musicIcon = findViewById(R.id.indicator_repeat);
        if (musicIcon != null) {
            musicIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the control bar stub is inflated before the button lookups below,
        // which would otherwise find nothing.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio549079_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is required by the layout; it is used without a null check here and in
        // later methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1) {
            appColor = AppInfo.getColor(this);
        }
        // True when a track info dialog was showing or being prepared.
        boolean restoringTrackInfo;
        // Restores the dialog state, scroll, title text, refresh flags and expandability saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled pending item means a metadata fetch was running, so the info dialog
            // counts as being restored.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable list is requested from it and a
        // plain one is built directly from the four resource arrays and shown. When a load is
        // already running, the activity waits for its broadcast, recomputes expandability on a
        // fresh start, and shows the spinner if an expansion is underway.
        if (!Audio549079_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio549079_track_types,
                    R.array.Audio549079_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is one day. While a track info dialog is being
                // restored, a max age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio549079/playlist_5";
                Playlist.Builder loadedBuilder = builder.addTracks(this,
                        R.array.Audio549079_track_files,
                        R.array.Audio549079_track_titles,
                        R.array.Audio549079_track_descriptions,
                        R.array.Audio549079_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio549079_track_types,
                        R.array.Audio549079_track_files);
            }
            if (Audio549079_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // The first color pass uses the toolbar theme; onToolbarSwatchReady can repaint later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo so a recreation
     * does not reopen it. Dialog 3 is the indeterminate progress shown while metadata is read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:     // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {   // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling dialog 3 cancels the running read and removes the dialog, so
                        // the next showDialog(3) builds it again and onPrepareDialog starts a new
                        // read.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needRefresh is set, and a deferred spinner request is applied once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata read and drops the service reference before the base class finishes
     * destroying.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and re-expands the playlist. The repeat entries need a
     * playlist and fall through to the base class without one. The shuffle entries apply their
     * mode and still report unhandled, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service: its now-playing text unless empty or no_track,
                // plus the uri for a remote current item. Without a prepared service it uses the
                // playlist's current item, and with no text at all a listening_to message with the
                // app label.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String subject = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appColor))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the list position here keeps it even if the process ends while the activity is in
        // the background.
        saveListPosition();
        configRetained = false;
    }

    /**
     * Shows the heading, rule and text for a non-empty value and hides all three otherwise. The
     * text is only replaced for non-empty values, so hidden sections keep their old text.
     */
    private static void bindInfoSection(View heading, View line, TextView text, String value) {
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (text != null) {
            if (hasValue) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields; a missing title shows the track_has_no_title
        // string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                bindInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        trackInfoView.findViewById(R.id.artist_text),
                        trackInfoArtist);
                bindInfoSection(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        trackInfoView.findViewById(R.id.album_text),
                        trackInfoAlbum);
                bindInfoSection(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        trackInfoView.findViewById(R.id.year_text),
                        trackInfoYear);
                bindInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        trackInfoView.findViewById(R.id.shoutcast_text),
                        trackInfoShoutcast);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                bindInfoSection(trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line),
                        descriptionText,
                        trackInfoDescription);
                // The saved scroll offset is applied in a posted runnable so it runs after layout,
                // and only when the description section is shown.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0
                        && descriptionText != null) {
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoLoadListener(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, PlaylistItemData.empty());
                    return;
                }
                this.pendingItem = item;
                InfoCallback listener = new TrackInfoCallbackListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask reader = new AssetMetadataTask(listener);
                    metadataTask = reader;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // If the asset cannot be opened, the read is abandoned and the info is
                        // shown without metadata.
                        reader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                    }
                    return;
                }
                FileMetadataTask reader = new FileMetadataTask(listener);
                metadataTask = reader;
                reader.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new UnableToLoadInfoTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, using the same
     * preference-first getters as the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a read is running, which onCreate uses to restore
        // the info dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int textColor) {
        // A swatch color of -1 leaves the control bar background unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The text color always reaches applyThemeColors, where -1 again means derive from the
        // toolbar theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds even a pending bind, unregisters the three receivers, drops cached
     * views and collapses the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio549079_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * After a restart an expandable playlist is refreshed based on the manager's status: EXPANDED
     * expands again and SAVED reloads anything up to one day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status =
                    Audio549079_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The manager loads the saved playlist file unless it is older than maxAgeMillis, and answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.action.LOAD",
                null, this, Audio549079_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.FILENAME",
                "Audio549079_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start, so changes made elsewhere take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; the flags guard against a second bind while one is pending
        // or live.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev614087.app991435.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app991435.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, matching onStop, which
        // unregisters and nulls it. All three use the local broadcast manager, so only broadcasts
        // sent through it within the app arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev614087.app991435.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app991435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app991435.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app991435.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app991435.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app991435.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }
        // Until the service connects this shows the no-track state; the connection callback
        // refreshes again.
        updatePlayerUi();
    }

    /**
     * Needs the time view to be cached; it stops the blinker and leaves the time visible whichever
     * phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives SetRingtoneService results; neither the success nor the error broadcast changes the
     * UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set.
            } else if ("com.mivorio.dev614087.app991435.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here.
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the service is playing. It returns true when anything changed, and onPostExecute
     * then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and recycler view the task reads.
         */
        Audio549079 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsRefresh = false;

            // Nothing is checked without both a playlist and a bound cache service; the loop also
            // stops early once cancelled.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.shouldKeepFiles();
                boolean autoDownload = CacheSettings.shouldDownloadQueued();
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // active one so no row counts as current.
                    AudioItem activeItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(activeItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A kept item loses its cached flag unless keeping files is on and
                                // its file still exists.
                                if (cacheItem.keep) {
                                    if (!(keepFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemCached(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when auto download is on, while
                                // PLAYING or STREAMING marks on any row that is not the current
                                // track are reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!matches || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service adds no mark.
                            if (matches && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the kept and downloaded reconciliation runs
                    // and no play states are marked.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            return needsRefresh;
        }

    }

    /**
     * Receives playlist manager results and adopts new playlists for the activity, the list and,
     * where allowed, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service is only updated when it holds
                // no playlist or the one this activity had before.
                boolean manageService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the user's choices override whatever the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio549079_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;    // preserve the user selections
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio549079.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again straight away, and the player UI and pause
                    // blinking are brought up to date.
                    savePlaylist();
                    if (manageService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED without the save, since the expand request
                // already asked the manager to save, and the spinner is hidden even when no
                // playlist came back.
                boolean manageService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio549079_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;    // preserve the user selections
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio549079.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (manageService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving.
            } else if ("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.mivorio.dev614087.app991435.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw;
                    // only ERROR_EXPANDING changes the UI, by hiding the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

}
