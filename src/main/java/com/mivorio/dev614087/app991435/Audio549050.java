package com.mivorio.dev614087.app991435;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;

/**
 * An audio page whose playlist (a tone, the radio's podcast feed and its stream) is expanded,
 * loaded and saved by Audio549050_PlaylistManager; list and player are AudioPage's. Track info
 * (row menu) shows progress dialog 3 while the companions Audio549050$16..$19 look the track up,
 * then dialog 2 with their fields.
 */
public class Audio549050 extends MivorioActivity {

	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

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

	private final Handler mainHandler = new Handler();

	MetadataLoader metadataTask;
	AudioItem pendingTrackItem;
	int trackInfoScrollY;
	private View trackInfoView;

	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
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

	@Override
	public void onDestroy() {
		if (null != metadataTask)
			metadataTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		page.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return page.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (AudioPage.GROUP_TRACK_INFO != item.getGroupId())
			return super.onContextItemSelected(item);
		pendingTrackItem = page.getItem(item.getItemId());
		if (null != pendingTrackItem)
			showDialog(3);
		return true;
	}

	/** 2: the track info; 3: progress while it is looked up (cancel stops the lookup). */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (2 == id) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			return dialog;
		}
		if (3 != id)
			return super.onCreateDialog(id);
		ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.getting_track_info));
		progress.setIndeterminate(true);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (null != metadataTask)
					metadataTask.cancel(true);
				metadataTask = null;
				pendingTrackItem = null;
				removeDialog(3);
			}
		});
		return progress;
	}

	/** Dialog 3 starts the lookup of pendingTrackItem through the companions (types.md §4). */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if ((2 == id) && showingTrackInfo) {
			AudioPage.fillTrackInfo(trackInfoView, trackInfoScrollY, trackInfoTitle, trackInfoArtist,
				trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
		} else if (3 == id) {
			final AudioItem item = pendingTrackItem;
			if (null == item) {
				mainHandler.post(new Audio549050$19(this));
			} else if (item.type.isLiveStream()) {
				if (item.uri.equals(lastBadHtml)) {
					showTrackInfo(item, PlaylistItemData.empty());
				} else {
					MetadataFetchTask task = new MetadataFetchTask(new Audio549050$16(this, item));
					metadataTask = task;
					task.execute(item.uri);
				}
			} else {
				InfoCallback callback = new Audio549050$17(this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					try {
						task.execute(getAssets().openFd(page.getAssetPath(item)));
						metadataTask = task;
					} catch (IOException e) {
						mainHandler.post(new Audio549050$18(this, item));
					}
				} else {	// a file or remote file, read by uri
					FileMetadataTask task = new FileMetadataTask(callback);
					metadataTask = task;
					task.execute(item.uri);
				}
			}
		}
	}

	/** A stream's info: its title and description, and the stream block unless data is empty. */
	void showTrackInfo(final AudioItem item, final PlaylistItemData data) {
		metadataTask = null;
		pendingTrackItem = null;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoShoutcast = AudioPage.describeStream(Audio549050.this, data);
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	void resetTrackInfo() {
		metadataTask = null;
	}

	void prepareTrackInfo() {
		pendingTrackItem = null;
	}

	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}
}
