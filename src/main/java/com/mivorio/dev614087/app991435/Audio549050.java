/*
 * Connects an AudioPage to Audio549050_PlaylistManager's static current playlist and adds the
 * track-info flow. The row menu stores the chosen item and shows dialog 3. Preparing dialog 3
 * starts page.lookUp, and the companions' callbacks fill the trackInfo fields and show dialog 2.
 * These fields, the pending item and lastBadHtml go into the saved state, so prepare can rebuild
 * either dialog after recreation.
 */
package com.mivorio.dev614087.app991435;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * An audio page whose playlist (a tone, the radio's podcast feed and its stream) is expanded,
 * loaded and saved by Audio549050_PlaylistManager; list and player are AudioPage's. Track info
 * (row menu) shows progress dialog 3 while the companions Audio549050_* look the track up,
 * then dialog 2 with their fields.
 */
public class Audio549050 extends MivorioActivity
	implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

	/**
	 * Static, so every instance of this page shares one helper; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

	/**
	 * The anonymous overrides make the page read and write the manager's static current playlist
	 * instead of keeping one of its own.
	 */
	private final AudioPage page = new AudioPage(this, Audio549050_PlaylistManager.class,
		Audio549050_PlaylistManager.getActionPrefix(), "Audio549050/playlist_2",
		new int[]{R.array.Audio549050_track_files, R.array.Audio549050_track_titles,
			R.array.Audio549050_track_descriptions, R.array.Audio549050_track_types},
		R.layout.audio_list_row_audio549050)
	{
		@Override
		void setManagerPlaylist(Playlist playlist) {
			Audio549050_PlaylistManager.setCurrentPlaylist(playlist);
		}

		@Override
		Playlist getManagerPlaylist() {
			return Audio549050_PlaylistManager.getCurrentPlaylist();
		}
	};

	/**
	 * Set when dialog 3 is prepared and nulled once a companion delivers a result. While it is
	 * non-null, onCancel and onDestroy cancel it.
	 */
	MetadataLoader metadataTask;
	/**
	 * A non-null value means a lookup is wanted or running for this row.
	 */
	AudioItem pendingTrackItem;
	int trackInfoScrollY;

	/**
	 * The download listener's onError writes it, and every later lookUp receives it. It is
	 * volatile because the writer and the reader may run on different threads.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * onPrepareDialog fills dialog 2 only while this is set, and onDismiss clears it.
	 */
	boolean showingTrackInfo;

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean isToolbarEnabled() { return true; }

	@Override protected boolean isDetailActivity() { return false; }

	@Override protected boolean getHandleCustomWindowColor() { return false; }

	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549050_activity_title);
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
			// Each key must match the one written in onSaveInstanceState. A missing key gives
			// null, false or 0.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		}
		setToolbarTitle(R.string.Audio549050_activity_title);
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
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position comes live from the page, not from the field, so a dialog the user
		// has scrolled reopens at the same place.
		state.putInt("TrackInfoScrollY", page.getTrackInfoScrollY());
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	public void onDestroy() {
		// Cancels with interruption, so a lookup still running is asked to stop before the page
		// goes away.
		if (null != metadataTask)
			metadataTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		page.onCreateOptionsMenu(menu, Audio549050_PlaylistManager.isExpanding(this));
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
		// Items outside the track-info group go to the superclass. The item id picks the row
		// through page.getItem. The event counts as handled even when no row is found, and then no
		// dialog opens.
		if (AudioPage.GROUP_TRACK_INFO != item.getGroupId())
			return super.onContextItemSelected(item);
		pendingTrackItem = page.getItem(item.getItemId());
		if (null != pendingTrackItem)
			showDialog(3);
		return true;
	}

	/** 2: the track info; 3: progress while it is looked up. */
	@Override
	protected Dialog onCreateDialog(int id) {
		return page.createDialog(id, this, this);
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
			page.fillTrackInfo(trackInfoScrollY, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
				trackInfoShoutcast, trackInfoDescription);
		} else if (3 == id) {
			AudioItem item = pendingTrackItem;
			// With no pending item, the toast path is posted instead of run at once, so
			// removeDialog(3) runs after this prepare call has returned.
			if (null == item)
				page.mainHandler.post(new Audio549050_ShowUnableRunnable(this));
			else
				metadataTask = page.lookUp(item, lastBadHtml, new Audio549050_DownloadListener(this, item),
					new Audio549050_InfoCallback(this, item), new Audio549050_ShowInfoRunnable(this, item));
		}
	}

	/** A stream's info: its title and description, and the stream block unless data is empty. */
	void showTrackInfo(final AudioItem item, final PlaylistItemData data) {
		// Clearing happens at once on the calling thread; every dialog and field change is posted
		// to mainHandler.
		metadataTask = null;
		pendingTrackItem = null;
		page.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// Only this path fills the shoutcast field, using describeStream. Artist, album
				// and year stay empty.
				trackInfoShoutcast = AudioPage.describeStream(Audio549050.this, data);
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/**
	 * These helpers are package-private so the Audio549050_* companions can reset the page's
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
