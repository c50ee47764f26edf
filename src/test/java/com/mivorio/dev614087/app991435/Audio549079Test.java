/*
 * Drives the Audio549079 page as the home list opens it, under Robolectric with the real
 * AudioService bound through the same START intent used to create it. deliver() passes
 * AudioService intents to onStartCommand, idling after each, and keeps every other started service
 * in otherServices for the ringtone tests. A loopback HttpServer serves the tone_a bytes and a
 * counted stream status page, and open() rewrites rows 2 and 3 of the service's playlist to it.
 * trackInfo() removes dialog 2, selects the row's track-info entry, waits for any lookup and
 * returns the latest dialog. tearDown() takes the page through pause, stop and destroy before
 * stopping the server and the service.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio549079 page, opened from home with the real AudioService bound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")	// every row on screen
public class Audio549079Test {

	/**
	 * Prefix of the extra keys on intents bound for SetRingtoneService.
	 */
	private static final String RINGTONE = "com.mivorio.dev614087.app991435.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> serviceController;
	private AudioService service;
	private ActivityController<Audio549079> controller;
	private Audio549079 page;
	/**
	 * Collects across the whole test, so the latest ringtone request is always its last element.
	 */
	private final List<Intent> otherServices = new ArrayList<>();

	private HttpServer server;
	private String base;
	/**
	 * Must be set before a stream lookup; the handler reads it on the server thread.
	 */
	private volatile String statusPage;
	/**
	 * Counts status-page requests, which shows whether a stream was asked again.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();

	@Before
	public void setUp() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The same intent creates the service and yields its binder, so the page binds to this
		// instance.
		Intent bind = new Intent("com.mivorio.dev614087.app991435.audio.action.START", null, app, AudioService.class);
		serviceController = Robolectric.buildService(AudioService.class, bind).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));

		final byte[] track;
		try (InputStream in = app.getAssets().open("audio/tone_a.wav")) {
			track = in.readAllBytes();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.wav", e -> {
			// The remote file is sent with an audio content type.
			e.getResponseHeaders().add("Content-Type", "audio/wav");
			e.sendResponseHeaders(200, track.length);
			e.getResponseBody().write(track);
			e.close();
		});
		server.createContext("/7.html", e -> {
			statusRequests.incrementAndGet();
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			e.sendResponseHeaders(200, body.length);
			e.getResponseBody().write(body);
			e.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// unregisters the page's receivers from LocalBroadcastManager, which outlives the test
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop(0);
		serviceController.destroy();
	}

	/** Opens the page as the home screen does. */
	private void open() {
		// Picks the home list entry whose text equals the page title; with several matches the
		// last wins.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView)home.findViewById(R.id.pages);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (home.getString(R.string.Audio549079_activity_title).equals(list.getAdapter().getItem(i).toString()))
				position = i;
		}
		// The home screen starts the page; that intent is replayed through buildActivity so the
		// page gets exactly what home sent.
		list.performItemClick(null, position, position);
		controller = Robolectric.buildActivity(Audio549079.class, shadowOf(home).getNextStartedActivity()).setup();
		page = controller.get();
		idle();
		// the remote file and the stream of the arrays, served by this test's server
		service.getPlaylist().getItem(2).uri = base + "/track.wav";
		service.getPlaylist().getItem(3).uri = base + "/stream";
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the page's started-service intents to the bound AudioService; keeps the others. */
	private void deliver() {
		Intent intent;
		// Idling after each intent lets the page react to one command before the next reaches the
		// service.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
				service.onStartCommand(intent, 0, 1);
			else
				otherServices.add(intent);
			idle();
		}
	}

	private View view(int id) {
		return page.findViewById(id);
	}

	private String text(int id) {
		return ((TextView)view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		deliver();
	}

	private void menu(int id) {
		shadowOf(page).clickMenuItem(id);
		deliver();
	}

	private View row(int position) {
		RecyclerView recycler = (RecyclerView)view(R.id.recycler);
		// No measure or layout here: the class qualifier gives the screen room for every row.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row and picks the context-menu entry of group (1 ringtone … 6 track info). */
	private void rowMenu(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				page.onContextItemSelected(item);
				idle();
				return;
			}
		}
		// Raised when the row's menu has no entry of that group, so a missing action fails the
		// test.
		throw new AssertionError("no entry of group " + group);
	}

	/** Long-press → Track info, then the lookup runs and dialog 2 opens. */
	private AlertDialog trackInfo(int position) throws Exception {
		// Robolectric's showDialog runs onPrepareDialog only when it creates the dialog: build a new one
		page.removeDialog(2);
		rowMenu(position, 6);
		// metadataTask is null when the page answers without a background lookup, for example for
		// a stream already in lastBadHtml.
		if (page.metadataTask != null)
			page.metadataTask.get(10, TimeUnit.SECONDS);
		idle();
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	private static String field(AlertDialog dialog, int id) {
		TextView view = (TextView)dialog.findViewById(id);
		// A hidden view yields null, so assertNull means the row is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private String pref(String key) {
		// Both pages write their modes to this same preferences file.
		return app.getSharedPreferences("com.mivorio.dev614087.app991435.AudioActivity", 0).getString(key, null);
	}

	@Test
	public void playlistShowsAndTheControlsDriveTheService() {
		open();
		RecyclerView recycler = (RecyclerView)view(R.id.recycler);
		assertEquals(4, recycler.getAdapter().getItemCount());
		assertEquals("Tone C", ((TextView)row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Radio Stream", ((TextView)row(3).findViewById(R.id.row_title)).getText().toString());
		assertEquals(page.getString(R.string.Audio549079_activity_title), page.getTitle().toString());
		assertEquals(AudioManager.STREAM_MUSIC, page.getVolumeControlStream());
		// The control bar takes the toolbar's background colour.
		assertEquals(((ColorDrawable)view(R.id.toolbar).getBackground()).getColor(),
				((ColorDrawable)view(R.id.music_controls).getBackground()).getColor());

		// Row 0 is Tone C in this page's playlist.
		row(0).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals("Tone C", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Plain Tone", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone C", service.getCurrentItem().title);

		SeekBar seekBar = (SeekBar)view(R.id.seekbar);
		// fromUser is true, so the page seeks the service; 5000 ms shows as "0:05".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		idle();
		assertEquals(5000, service.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));

		menu(R.id.share);
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(page.getString(R.string.listening_to, "Tone C"), share.getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 shares row 2 by title and URI even though Tone C is playing.
		rowMenu(2, 4);
		share = shadowOf(page).getNextStartedActivity();
		assertEquals(page.getString(R.string.listening_to, "Remote Track " + base + "/track.wav"), share.getStringExtra(Intent.EXTRA_TEXT));

		// Stop clears the title and returns the seek bar and current time to zero.
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void shuffleRepeatAndPlaybackSurviveRecreate() throws Exception {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

		// First tap gives ONE_TRACK, second ALL_TRACKS with its toast; the menu then sets
		// ONE_TRACK directly.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		assertEquals(page.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		row(1).performClick();
		deliver();
		// Row 1 plays while dialog 2 shows row 0's info, so after recreate the dialog and the
		// playing track differ.
		AlertDialog info = trackInfo(0);
		controller.recreate();
		page = controller.get();
		idle();
		assertEquals("Plain Tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		Menu menu = ((Toolbar)view(R.id.toolbar)).getMenu();
		// The toolbar menu checks the saved modes again after recreate.
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertNull(menu.findItem(R.id.refresh));	// nothing to expand in this playlist
		// the framework re-creates a managed dialog that was showing (Robolectric's showDialog keeps
		// its own list, which is not saved): the page rebuilds dialog 2 from its saved fields
		assertTrue(page.showingTrackInfo);
		// showingTrackInfo survives recreate; showing dialog 2 must rebuild it from the page's
		// saved fields.
		page.showDialog(2);
		AlertDialog restored = (AlertDialog)ShadowDialog.getLatestDialog();
		// A new dialog instance, not the one shown before recreate.
		assertTrue(restored != info);
		assertEquals("Tone C", field(restored, R.id.title_text));
		assertEquals("Harmonic Bells", field(restored, R.id.artist_text));
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndAStream() throws Exception {
		open();
		AlertDialog dialog = trackInfo(0);
		assertEquals("Tone C", field(dialog, R.id.title_text));
		assertEquals("Harmonic Bells", field(dialog, R.id.artist_text));
		assertEquals("Chime Studies", field(dialog, R.id.album_text));
		assertEquals("2023", field(dialog, R.id.year_text));
		assertNull(field(dialog, R.id.shoutcast_text));
		assertEquals("A chime bundled with the app.", field(dialog, R.id.description_text));

		dialog = trackInfo(2);
		assertEquals("Remote Track", field(dialog, R.id.title_text));
		assertEquals("Test Signal Ensemble", field(dialog, R.id.artist_text));

		statusPage = "<html><body>3,1,5,32,4,128,Band - Song</body></html>";
		dialog = trackInfo(3);
		String nl = System.getProperty("line.separator");
		assertEquals("Radio Stream" + nl + nl + "Band - Song", field(dialog, R.id.title_text));
		assertTrue(field(dialog, R.id.shoutcast_text).startsWith(page.getString(R.string.metadata_status_online)));
		assertNull(field(dialog, R.id.artist_text));

		// an asset that cannot be opened: title and description only
		service.getPlaylist().folder = "missing";
		dialog = trackInfo(0);
		assertEquals("Tone C", field(dialog, R.id.title_text));
		assertNull(field(dialog, R.id.artist_text));
		assertEquals("A chime bundled with the app.", field(dialog, R.id.description_text));

		// dialog 3 restored with nothing pending
		page.showDialog(3);
		idle();
		assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		// dialog 3 restored with an asset while the manager still loads the playlist
		app.getSharedPreferences("com.mivorio.dev614087.app991435.Audio549079.PlaylistManager", 0).edit()
			.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		service.getPlaylist().folder = "";
		controller.recreate();
		page = controller.get();
		// pendingItem is the item dialog 3 looks up when shown; removing dialog 2 first makes the
		// result build a fresh one.
		page.pendingItem = service.getPlaylist().getItem(0);
		page.removeDialog(2);
		page.showDialog(3);
		// Showing dialog 3 with an item pending starts metadataTask; waiting then idling shows its
		// result.
		page.metadataTask.get(10, TimeUnit.SECONDS);
		idle();
		assertEquals("Harmonic Bells", field((AlertDialog)ShadowDialog.getLatestDialog(), R.id.artist_text));
	}

	@Test
	public void soundIsSetAfterTheWriteSettingsScreenAndTheStoragePermission() {
		// External storage is mounted before the request, for the ringtone step after permission.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		// Group 2 asks to set row 1 as the notification sound.
		rowMenu(1, 2);
		AlertDialog ask = (AlertDialog)ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.mivorio.dev614087.app991435", settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
		// After the settings screen the page also asks for the storage permission before starting
		// the service.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is handed back with the request code the page used, as the framework would.
		page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		deliver();
		Intent set = otherServices.get(otherServices.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("audio/tone_plain.wav", ((AudioItem)set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
		assertEquals("", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

		// now allowed: straight to the service; a live stream is refused
		rowMenu(0, 3);
		deliver();
		set = otherServices.get(otherServices.size() - 1);
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
		// Group 1 on the stream row must start nothing, so the count is taken first.
		int started = otherServices.size();
		rowMenu(3, 1);
		deliver();
		assertEquals(started, otherServices.size());
		assertEquals(page.getString(R.string.unable_to_set_live_stream, page.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
	}

	// What this page does differently from Audio548851

	@Test
	public void aStreamWithoutStatisticsPageIsNotQueriedAgain() throws Exception {
		open();
		// A status page without the comma-separated statistics is treated as a failed one.
		statusPage = "<html><body>Shoutcast administrator login</body></html>";
		AlertDialog dialog = trackInfo(3);
		assertEquals(1, statusRequests.get());
		// The failing stream's URI is remembered after one request.
		assertEquals(base + "/stream", page.lastBadHtml);
		assertEquals("Radio Stream", field(dialog, R.id.title_text));
		assertNull(field(dialog, R.id.shoutcast_text));
		// The dialog still shows the playlist's description for the stream.
		assertEquals("The live stream of the radio server.", field(dialog, R.id.description_text));

		dialog.dismiss();
		statusPage = "<html><body>3,1,5,32,4,128,Band - Song</body></html>";
		dialog = trackInfo(3);
		// Still one request: the remembered stream is not asked again even though its page would
		// now parse.
		assertEquals(1, statusRequests.get());
		assertEquals("Radio Stream", field(dialog, R.id.title_text));
	}
}
