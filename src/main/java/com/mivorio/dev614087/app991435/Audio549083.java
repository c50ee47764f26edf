/*
 * Connects an AudioPage to Audio549083_PlaylistManager's static current playlist and runs the same
 * lookup flow as the other audio pages: the row menu stores the item and shows dialog 3, whose
 * preparation starts page.lookUp. Dialog 2 is arranged differently here. The row title and the tag
 * title are merged into one title, year is left out, and the last section shows the track's
 * address under a relabelled heading.
 */
package com.mivorio.dev614087.app991435;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * An audio page whose playlist (a tone, the radio's podcast feed and its stream) is expanded,
 * loaded and saved by Audio549083_PlaylistManager; list and player are AudioPage's. Track info
 * (row menu) shows progress dialog 3 while the companions Audio549083_* look the track up,
 * then dialog 2 with their fields: the track's title (and its tag title), artist, album,
 * stream block and address.
 */
public class Audio549083 extends MivorioActivity
	implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

	/**
	 * Static, so every instance shares one helper; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

	/**
	 * The overrides route the page's playlist through the manager's static current playlist.
	 */
	private final AudioPage page = new AudioPage(this, Audio549083_PlaylistManager.class,
		Audio549083_PlaylistManager.getActionPrefix(), "Audio549083/playlist_6",
		new int[]{R.array.Audio549083_track_files, R.array.Audio549083_track_titles,
			R.array.Audio549083_track_descriptions, R.array.Audio549083_track_types},
		R.layout.audio_list_row_audio549083)
	{
		@Override
		void setManagerPlaylist(Playlist playlist) {
			Audio549083_PlaylistManager.setCurrentPlaylist(playlist);
		}

		@Override
		Playlist getManagerPlaylist() {
			return Audio549083_PlaylistManager.getCurrentPlaylist();
		}
	};

	/**
	 * Set when dialog 3 is prepared and nulled once a result arrives. onCancel and onDestroy
	 * cancel it while it is non-null.
	 */
	MetadataLoader metadataTask;
	AudioItem pendingTrackItem;
	int trackInfoScrollY;

	/**
	 * Written from the download listener's error path and handed to every later lookUp; it is
	 * volatile because the writer and the reader may be on different threads.
	 */
	volatile String lastBadHtml;
	/**
	 * trackUrl fills dialog 2's last section. trackTitle is the tag title and itemTitle the row
	 * title, and the two are merged when dialog 2 is prepared.
	 */
	String trackUrl;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackShoutcast;
	String itemTitle;
	boolean showingTrackInfo;

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean isToolbarEnabled() { return true; }

	@Override protected boolean isDetailActivity() { return false; }

	@Override protected boolean getHandleCustomWindowColor() { return false; }

	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549083_activity_title);
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (null != savedInstanceState) {	// the dialogs come back after onStart, prepared from these
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// Some keys differ from the field names ("EditingMetadata" holds showingTrackInfo,
			// "TrackComment" holds trackShoutcast). Restore and save must use the same strings,
			// and a missing key gives null, false or 0.
			showingTrackInfo = savedInstanceState.getBoolean("EditingMetadata");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			trackUrl = savedInstanceState.getString("TrackUrl");
			trackTitle = savedInstanceState.getString("TrackTitle");
			trackArtist = savedInstanceState.getString("TrackArtist");
			trackAlbum = savedInstanceState.getString("TrackAlbum");
			trackShoutcast = savedInstanceState.getString("TrackComment");
			itemTitle = savedInstanceState.getString("ItemTitle");
		}
		setToolbarTitle(R.string.Audio549083_activity_title);
		page.onCreate();
	}

	@Override
	public void onStart() {
		super.onStart();
		page.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		page.onStop();
	}

	/** A lookup in progress, the known-bad stream and dialog 2 survive a rotation. */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putParcelable("GettingTrackInfo", pendingTrackItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("EditingMetadata", showingTrackInfo);
		// The live scroll position comes from the page, so a scrolled dialog reopens at the same
		// place.
		state.putInt("TrackInfoScrollY", page.getTrackInfoScrollY());
		state.putString("TrackUrl", trackUrl);
		state.putString("TrackTitle", trackTitle);
		state.putString("TrackArtist", trackArtist);
		state.putString("TrackAlbum", trackAlbum);
		state.putString("TrackComment", trackShoutcast);
		state.putString("ItemTitle", itemTitle);
	}

	@Override
	public void onDestroy() {
		// Cancels with interruption, so a running lookup is asked to stop before the page goes
		// away.
		if (null != metadataTask)
			metadataTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		page.onCreateOptionsMenu(menu, Audio549083_PlaylistManager.isExpanding(this));
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return page.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		page.onToolbarSwatchReady(swatchColor, textColor);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (AudioPage.GROUP_TRACK_INFO != item.getGroupId())
			return super.onContextItemSelected(item);
		// The item id picks the row through page.getItem. The event counts as handled even when no
		// row is found, and then no dialog opens.
		pendingTrackItem = page.getItem(item.getItemId());
		if (null != pendingTrackItem)
			showDialog(3);
		return true;
	}

	/** 2: the track info; 3: progress while it is looked up. */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = page.createDialog(id, this, this);
		// This runs only when dialog 2 is built, and it is built again after removeDialog or
		// recreation, so every built dialog gets the address heading.
		if (2 == id)	// the last section holds the track's address
			((TextView)page.trackInfoView.findViewById(R.id.description_heading)).setText(R.string.Audio549083_track_info_address);
		return dialog;
	}

	/** Dialog 2 closed. */
	@Override
	public void onDismiss(DialogInterface dialog) {
		showingTrackInfo = false;
	}

	/** Dialog 3 cancelled: the lookup stops. */
	@Override
	public void onCancel(DialogInterface dialog) {
		// The task is cancelled before its reference is dropped. removeDialog discards the cached
		// dialog, so the next showDialog(3) builds and prepares a new one.
		if (null != metadataTask)
			metadataTask.cancel(true);
		clearMetadataTask();
		clearPendingTrackItem();
		removeDialog(3);
	}

	/** Dialog 3 starts the lookup of pendingTrackItem through the companions. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if ((2 == id) && showingTrackInfo) {
			// An empty tag title, or one equal to the row title, shows the row title alone.
			// Otherwise both are shown: row title "Radio" with tag title "Song" gives
			// "Radio\n\nSong".
			boolean sameTitle = AudioPage.isEmpty(trackTitle) || trackTitle.equals(itemTitle);
			// Year is passed as null, and trackUrl takes the slot shown under the relabelled
			// address heading.
			page.fillTrackInfo(trackInfoScrollY, sameTitle ? itemTitle : itemTitle + "\n\n" + trackTitle,
				trackArtist, trackAlbum, null, trackShoutcast, trackUrl);
		} else if (3 == id) {
			AudioItem item = pendingTrackItem;
			// With no pending item the toast path is posted, so removeDialog(3) runs after this
			// prepare call returns.
			if (null == item)
				page.mainHandler.post(new Audio549083_ShowUnableRunnable(this));
			else
				metadataTask = page.lookUp(item, lastBadHtml, new Audio549083_DownloadListener(this, item),
					new Audio549083_InfoCallback(this, item), new Audio549083_ShowInfoRunnable(this, item));
		}
	}

	/** A stream's info: its title and address, and the stream block unless data is empty. */
	void showTrackInfo(final AudioItem item, final PlaylistItemData data) {
		// Clearing happens at once on the calling thread; every dialog and field change is posted
		// to mainHandler.
		metadataTask = null;
		pendingTrackItem = null;
		page.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				trackUrl = item.uri;
				// An empty tag title makes onPrepareDialog show itemTitle alone.
				trackTitle = "";
				trackArtist = "";
				trackAlbum = "";
				// Only this path fills the stream block, using describeStream; artist and album
				// stay empty.
				trackShoutcast = AudioPage.describeStream(Audio549083.this, data);
				itemTitle = item.title;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/**
	 * These helpers are package-private so the Audio549083_* companions can reset the page's
	 * state.
	 */
	void clearMetadataTask() {
		metadataTask = null;
	}

	void clearPendingTrackItem() {
		pendingTrackItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
}
