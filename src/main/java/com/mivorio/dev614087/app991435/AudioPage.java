/*
 * Follows the hosting activity's lifecycle: onCreate builds the controls, onStart binds the
 * service, registers for broadcasts and asks the manager for the saved playlist, and onStop undoes
 * all three. The playlist field is set only by show(), which runs on manager broadcasts and on
 * service connection and prefers the service's own instance when it matches. Dialog 2 must be
 * created by createDialog before fillTrackInfo or getTrackInfoScrollY use its view; lookUp runs
 * while dialog 3 is prepared and may answer at once.
 */
package com.mivorio.dev614087.app991435;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The list and player of an audio page whose tracks include a feed (Audio549050, Audio549083). Its
 * own PlaylistManager loads the saved playlist on every start, expands the track arrays when there
 * is none (or on refresh) and saves the result; the playlist comes over through the manager's
 * static current playlist. A tapped row plays through AudioService; play, pause, previous and next
 * drive the service, and its state broadcasts update the controls. The track-info dialogs (2: the
 * info, 3: progress) are made here and dialog 3's lookup is started here; the page keeps the fields
 * its companions fill.
 */
abstract class AudioPage extends BroadcastReceiver implements ServiceConnection,
	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/** Row context menu group of "Track info"; the item id is the row. */
	static final int GROUP_TRACK_INFO = 6;

	/**
	 * Extra names the manager service reads, such as FILENAME and the resource ids sent with
	 * EXPAND.
	 */
	private static final String MANAGER_EXTRA = "com.mivorio.dev614087.app991435.PlaylistManager.extra.";
	private static final String EXTRA = "com.mivorio.dev614087.app991435.extra.";
	/**
	 * Actions that AudioService broadcasts; the manager's actions use prefix instead.
	 */
	private static final String BROADCAST = "com.mivorio.dev614087.app991435.broadcast.";

	private final Activity activity;
	private final Class<?> managerClass;
	private final String prefix;
	private final String key;
	/**
	 * Named after the activity's simple class name, so each page has its own playlist file.
	 */
	private final String filename;
	private final int[] trackArrays;
	private final int rowLayoutRes;

	/**
	 * The manager's playlist, or the service's instance when they match; null until the first
	 * show.
	 */
	private Playlist playlist;
	/**
	 * Set on connect and cleared on stop or disconnect; the players check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * bindService's result, so onStop unbinds only after a bind that took.
	 */
	private boolean serviceBound;
	private RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the spinner was asked for before the options menu existed.
	 */
	private boolean progressWhenReady;
	/** Dialog 2's content, the latest made. */
	View trackInfoView;

	/**
	 * Uses the looper of the thread that constructs the page.
	 */
	final Handler mainHandler = new Handler();

	/**
	 * prefix is the manager's getActionPrefix(); trackArrays are the files, titles, descriptions
	 * and types arrays. The playlist file is named after the page.
	 */
	AudioPage(Activity activity, Class<?> managerClass, String prefix, String key,
		int[] trackArrays, int rowLayoutRes)
	{
		this.activity = activity;
		this.managerClass = managerClass;
		this.prefix = prefix;
		this.key = key;
		this.filename = activity.getClass().getSimpleName() + "_playlist.json";
		// Indexes 0 to 3 are read in expand as the files, titles, descriptions and types arrays.
		this.trackArrays = trackArrays;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** The manager's static setCurrentPlaylist. */
	abstract void setManagerPlaylist(Playlist playlist);

	/** The manager's static getCurrentPlaylist. */
	abstract Playlist getManagerPlaylist();

	/** From the page's onCreate: the music controls (no seek bar, shuffle or repeat) and the list. */
	void onCreate() {
		ViewStub stub = activity.findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// NO_ID keeps the id that the inflated layout's root declares instead of giving it the
		// stub's id.
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next})
			activity.findViewById(id).setOnClickListener(this);
		activity.findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		// Below, the seek bar's whole parent row is hidden, not just the bar.
		activity.findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		((View)activity.findViewById(R.id.seekbar).getParent()).setVisibility(View.GONE);
		setTrackTitle(activity.getString(R.string.no_track));

		recyclerView = activity.findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/** From onStart: binds AudioService, listens to it and to the manager, and loads the playlist. */
	void onStart() {
		Intent bind = new Intent("com.mivorio.dev614087.app991435.audio.action.START", null,
			activity, AudioService.class);
		// Player type 0 is sent again with every play intent.
		bind.putExtra(EXTRA + "PLAYER_TYPE", 0);
		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later.
		serviceBound = activity.bindService(bind, this, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		filter.addAction(BROADCAST + "ERROR");
		// ERROR is listened for twice: the service's plain action and the manager's prefixed one,
		// which onReceive tells apart.
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(prefix + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);

		// a saved playlist up to a day old (the manager's default), else PLAYLIST_NOT_LOADED
		Intent load = new Intent(prefix + "action.LOAD", null, activity, managerClass);
		load.putExtra(MANAGER_EXTRA + "FILENAME", filename);
		// The answer comes back as PLAYLIST_LOADED, which shows the list, or PLAYLIST_NOT_LOADED,
		// which starts an expansion.
		activity.startService(load);
	}

	void onStop() {
		// unbindService throws IllegalArgumentException for a connection that was never bound,
		// hence the check.
		if (serviceBound)
			activity.unbindService(this);
		serviceBound = false;
		audioService = null;
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
		// The receiver that would hear PLAYLIST_EXPANDED is gone, so the spinner stops; the
		// expanding flag of onCreateOptionsMenu can bring it back.
		hideRefreshAction();
	}

	/**
	 * From onCreateOptionsMenu: the shared menu with refresh only, spinning when asked before or
	 * when the manager is still expanding (the page was recreated meanwhile).
	 */
	void onCreateOptionsMenu(Menu menu, boolean expanding) {
		activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		for (int id : new int[]{R.id.share, R.id.shuffle_mode, R.id.repeat_mode, R.id.goto_current_track, R.id.stop})
			menu.removeItem(id);
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (progressWhenReady || expanding)
			showRefreshAction();
	}

	/**
	 * From onToolbarSwatchReady: the player bar takes the toolbar's colour (-1: none, it keeps its
	 * own), the controls the text colour (-1: the toolbar theme's).
	 */
	void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (-1 != swatchColor)
			activity.findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
		int themeId = ThemeUtils.getAttrResId(activity, R.attr.toolbar_theme);
		// The theme colour is used only when the attribute resolves to a non-zero resource;
		// otherwise textColor stays -1 and is applied as is.
		if ((-1 == textColor) && (0 != themeId))
			textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(activity, themeId));
		for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next})
			((ImageView)activity.findViewById(id)).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		((TextView)activity.findViewById(R.id.track_title)).setTextColor(textColor);
	}

	boolean onOptionsItemSelected(MenuItem item) {
		// Any other item is left for the activity to handle.
		if (R.id.refresh != item.getItemId())
			return false;
		expand();
		return true;
	}

	AudioItem getItem(int position) {
		// Null before a playlist is shown; the position goes to Playlist.getItem unchecked.
		return (null != playlist) ? playlist.getItem(position) : null;
	}

	/**
	 * From onCreateDialog: 2, the track info (closing it calls infoClosed), or 3, progress while it
	 * is looked up (cancelling it calls lookupCancelled); null for other ids.
	 */
	Dialog createDialog(int id, DialogInterface.OnDismissListener infoClosed,
		DialogInterface.OnCancelListener lookupCancelled)
	{
		if (2 == id) {
			// A new view each time the dialog is built, replacing the one that fillTrackInfo and
			// getTrackInfoScrollY use.
			trackInfoView = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
			// OK has no listener, so it only dismisses, and the dismissal runs infoClosed.
			Dialog dialog = new android.support.v7.app.AlertDialog.Builder(activity)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
			dialog.setOnDismissListener(infoClosed);
			return dialog;
		}
		if (3 != id)
			return null;
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage(activity.getString(R.string.getting_track_info));
		progress.setIndeterminate(true);
		// Only a cancel, such as the back key, runs lookupCancelled; a plain dismiss does not.
		progress.setOnCancelListener(lookupCancelled);
		return progress;
	}

	/**
	 * From onPrepareDialog(3): starts the lookup of item and returns its task, or null when there is
	 * none: a stream whose address gave no status page (badUrl) shows its info at once, and an asset
	 * that cannot be opened posts assetMissing.
	 */
	MetadataLoader lookUp(AudioItem item, String badUrl, MetadataFetchTask.DownloadListener streamListener,
		InfoCallback callback, Runnable assetMissing)
	{
		if (item.type.isLiveStream()) {
			// A null badUrl never matches; the stream's uri must be non-null for equals.
			if (item.uri.equals(badUrl)) {
				// The listener runs right here, before lookUp returns null, so the info dialog is
				// requested while dialog 3 is still being prepared.
				streamListener.onMetadataDownloaded(PlaylistItemData.empty());
				return null;
			}
			MetadataFetchTask task = new MetadataFetchTask(streamListener);
			// The result or the error comes back later through streamListener.
			task.execute(item.uri);
			return task;
		}
		if (!item.isAsset()) {	// a file or remote file, read by uri
			FileMetadataTask task = new FileMetadataTask(callback);
			task.execute(item.uri);
			return task;
		}
		AssetMetadataTask task = new AssetMetadataTask(callback);
		try {
			// after a rotation the lookup restarts before the playlist is back
			String folder = (null != playlist) ? playlist.folder : null;
			// openFd throws IOException when the asset is missing or cannot be opened as a
			// descriptor, for example when it is stored compressed.
			task.execute(activity.getAssets().openFd(Playlist.assetPath(folder, item.uri)));
			return task;
		} catch (IOException e) {
			// assetMissing runs later on the handler's thread, after onPrepareDialog has returned.
			mainHandler.post(assetMissing);
			return null;
		}
	}

	/** Where dialog 2 is scrolled to, saved with its fields; 0 before it exists. */
	int getTrackInfoScrollY() {
		return (null != trackInfoView) ? trackInfoView.findViewById(R.id.scrollview).getScrollY() : 0;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be the in-process LocalBinder; its serviceRef gives the service.
		audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
		// A playlist that arrived before the connection is shown again, so that it can switch to
		// the service's matching instance.
		if (null != playlist)
			show(playlist);
		else
			refreshControls();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		audioService = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) ||
			(prefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
		{
			Playlist p = getManagerPlaylist();
			if (null != p)
				show(p);
			// Only an expansion stops the spinner; a plain load leaves a running expansion's
			// spinner alone.
			if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
				hideRefreshAction();
		} else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
			// With no saved playlist, or one too old, the track arrays are expanded.
			expand();
		} else if ((prefix + "broadcast.ERROR").equals(action)) {
			// a failed expansion ends with ERROR_EXPANDING; the old list stays
			if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS")))
				hideRefreshAction();
		} else if (isTrackPlaying()) {	// the service plays this page's playlist
			// Service broadcasts count only while the service holds this page's playlist; the
			// service's ERROR puts its message in the title line.
			if ((BROADCAST + "STATE_CHANGED").equals(action))
				refreshControls();
			else
				setTrackTitle(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		}
	}

	@Override
	public void onRowClick(int position) {
		// Taps are ignored until the service is connected.
		if (null != audioService) {
			audioService.setResume(false);
			play(position);
		}
	}

	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (null != item) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public void onClick(View view) {
		if ((null == audioService) || (null == playlist))
			return;
		switch (view.getId()) {
		case R.id.play:
			play(playlist.getCurrentIndex());
			break;
		case R.id.pause:
			// Pause goes to the service as a start intent with its pause action.
			activity.startService(new Intent(audioService.getPauseAction(), null, activity, AudioService.class));
			break;
		case R.id.next:
		case R.id.prev:
			boolean next = (R.id.next == view.getId());
			if (isTrackPlaying()) {
				activity.startService(new Intent(next ? audioService.getNextAction() :
					audioService.getPreviousAction(), null, activity, AudioService.class));
			} else if (next) {	// the service is on another playlist: only the selection moves
				// advance with MANUAL and previous move only this playlist's selection; the
				// service keeps playing its own list.
				playlist.advance(Playlist.AddMode.MANUAL);
			} else {
				playlist.previous();
			}
			break;
		default:
			break;
		}
	}

	/** Hands this playlist to the service and plays index (-1: the service's current or first track). */
	private void play(int index) {
		// The playlist is handed over first, so the play intent, handled later in onStartCommand,
		// finds it in the service.
		audioService.setPlaylist(playlist);
		// 0 starts the chosen track from its beginning.
		audioService.startPosition = 0;
		Intent intent = new Intent(audioService.getPlayAction(), null, activity, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		activity.startService(intent);
	}

	/** True while the service holds this page's playlist (playing, paused or stopped). */
	private boolean isTrackPlaying() {
		// False while unbound or before any playlist is shown.
		return (null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Lists p; the service's copy when it holds the same tracks, so that its rows show the
	 * service's current track and state, and the controls match the service.
	 */
	private void show(Playlist p) {
		Playlist held = (null != audioService) ? audioService.getPlaylist() : null;
		// Once held is adopted, later selection changes here act on the service's own object.
		playlist = (p.isSameAs(held) && p.hasSameContents(held)) ? held : p;
		// The adapter is made once; later lists are swapped into it.
		if (null == recyclerView.getAdapter())
			recyclerView.setAdapter(new PlaylistAdapter(activity, this, this, playlist, rowLayoutRes));
		else
			((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
		refreshControls();
	}

	/** Pause replaces play while the service prepares or plays this playlist; rows redraw. */
	private void refreshControls() {
		// A service on another playlist counts as Stopped here, so this page shows play and the
		// no_track title.
		AudioService.PlaybackState state = isTrackPlaying() ? audioService.getState() :
			AudioService.PlaybackState.Stopped;
		boolean playing = (AudioService.PlaybackState.Playing == state) ||
			(AudioService.PlaybackState.Preparing == state);
		activity.findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		activity.findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		setTrackTitle((AudioService.PlaybackState.Stopped != state) ? audioService.getNowPlayingText() :
			activity.getString(R.string.no_track));
		// Every row is rebound, since the current track or the state may have changed.
		if (null != recyclerView.getAdapter())
			recyclerView.getAdapter().notifyDataSetChanged();
	}

	private void setTrackTitle(String s) {
		((TextView)activity.findViewById(R.id.track_title)).setText(s);
	}

	/** EXPAND of the track arrays with an empty template of this playlist, saved afterwards. */
	private void expand() {
		Playlist.Builder builder = new Playlist.Builder(activity);
		builder.key = key;
		builder.id = activity.getClass().getName();
		// The empty template is the manager's current playlist before EXPAND is sent, so the
		// expansion starts from this page's key and id.
		setManagerPlaylist(builder.build());

		Intent intent = new Intent(prefix + "action.EXPAND", null, activity, managerClass);
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", trackArrays[0]);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", trackArrays[1]);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2]);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3]);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", filename);
		// The expanded list is written to the same file that LOAD reads in onStart.
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		activity.startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshAction();
	}

	/** The refresh item spins while expanding; asked before the menu exists, it spins once it does. */
	private void showRefreshAction() {
		// Example: PLAYLIST_NOT_LOADED can call expand before onCreateOptionsMenu; the flag is
		// then set, and the menu spins as soon as it is made.
		progressWhenReady = (null == refreshMenuItem);
		if (null != refreshMenuItem)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}

	private void hideRefreshAction() {
		progressWhenReady = false;
		if (null != refreshMenuItem)
			MenuItemCompat.collapseActionView(refreshMenuItem);
	}

	/** The stream block of track info: song, status, listeners, peak, maximum, bitrate; "" without data. */
	static String describeStream(Context ctx, PlaylistItemData data) {
		// Compared by reference with the shared empty instance, which lookUp passes for a stream
		// with no status page.
		if ((null == data) || (PlaylistItemData.empty() == data))
			return "";
		String song = data.getSongTitle();
		// Example: with song "A" and a non-zero status the text starts with A and then the online
		// line; an empty song drops its line.
		return ((song.length() > 0) ? song + "\n" : "") +
			ctx.getString((0 != data.status) ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n" +
			ctx.getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + "\n" +
			ctx.getString(R.string.metadata_peak_listeners, data.peakListeners) + "\n" +
			ctx.getString(R.string.metadata_max_listeners, data.maxListeners) + "\n" +
			ctx.getString(R.string.metadata_bitrate, data.bitrate);
	}

	/**
	 * From onPrepareDialog(2): fills dialog 2 scrolled to scrollY: the title (or track_has_no_title)
	 * and each section that has text; the others are hidden.
	 */
	void fillTrackInfo(int scrollY, String title, String artist, String album, String year, String stream,
		String description)
	{
		// trackInfoView is null until createDialog(2) has run.
		View view = trackInfoView;
		((TextView)view.findViewById(R.id.title_text)).setText(isEmpty(title) ?
			view.getContext().getString(R.string.track_has_no_title) : title);
		fillSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
		fillSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, album);
		fillSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, year);
		fillSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, stream);
		fillSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, description);
		// scrollY is the offset taken from getTrackInfoScrollY on the earlier dialog and saved
		// with the fields.
		view.findViewById(R.id.scrollview).scrollTo(0, scrollY);
	}

	private static void fillSection(View view, int heading, int line, int text, String value) {
		// A null or empty value hides the heading, the line and the text together.
		int visibility = isEmpty(value) ? View.GONE : View.VISIBLE;
		view.findViewById(heading).setVisibility(visibility);
		view.findViewById(line).setVisibility(visibility);
		TextView tv = view.findViewById(text);
		// The text is set even when hidden, so a section never keeps an earlier track's value.
		tv.setText(value);
		tv.setVisibility(visibility);
	}

	static boolean isEmpty(String s) {
		return (null == s) || (0 == s.length());
	}
}
