/*
 * Runs the Audio549064 page under Robolectric against a real AudioService, with the service's
 * binder registered so the page binds to this same instance. Intents the page starts wait in a
 * queue until deliver() passes the AudioService ones to onStartCommand, so a test controls when
 * each command reaches the service. A loopback HttpServer serves the tone_c bytes as a remote
 * track and a stream status page whose body the test thread sets through statusPage. A typical
 * path is open(), then select() on a row's context menu, then finishLookup() to wait for the
 * background lookup, then info() to read and drop the track-info dialog.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of page Audio549064 through the page and the real AudioService,
 * and what the page does unlike Audio548851: its track-info companions show TrackInfo.genre in the
 * Year row, and a stream whose status page fails is remembered by its own DownloadListener.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio549064Test {

	/**
	 * Prefix of the extra keys on the page's AudioService intents, as in X + "TRACK_INDEX".
	 */
	private static final String X = "com.mivorio.dev614087.app991435.extra.";
	/**
	 * Prefix of the extra keys on intents bound for SetRingtoneService.
	 */
	private static final String RINGTONE = "com.mivorio.dev614087.app991435.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> serviceController;
	private AudioService service;
	private ActivityController<Audio549064> controller;
	private Audio549064 page;
	/** The track-info lookup the last context-menu selection started. */
	private MetadataLoader lookup;
	private HttpServer server;
	private String base;
	/**
	 * Written by the test thread and read on the HttpServer handler thread, hence volatile; null
	 * makes /7.html answer 404.
	 */
	private volatile String statusPage;

	@Before
	public void setUp() throws IOException {
		// Every data source reports a 10000 ms duration, which is why the total time reads "0:10".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		serviceController = Robolectric.buildService(AudioService.class).create();
		service = serviceController.get();
		// Without this binding the page would not reach the service whose state the tests assert.
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioService.class), service.onBind(new Intent()));

		// The radio server's remote track (tone_c) and stream status page, on loopback.
		byte[] track;
		// Real tagged audio bytes let a lookup of the remote track read title and artist over
		// HTTP.
		try (InputStream in = app.getAssets().open("audio/tone_c.wav")) {
			track = in.readAllBytes();
		}
		// Port 0 lets the system pick a free port, so base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.wav", e -> {
			e.sendResponseHeaders(200, track.length);
			e.getResponseBody().write(track);
			e.close();
		});
		server.createContext("/7.html", e -> {
			String body = statusPage;
			if (body == null) {
				// A length of -1 sends the status line with no body.
				e.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				e.sendResponseHeaders(200, bytes.length);
				e.getResponseBody().write(bytes);
			}
			e.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		serviceController.destroy();
		server.stop(0);
	}

	/**
	 * A negative autoPlayTrack leaves the AutoPlayTrack extra out; setup() runs the lifecycle up
	 * to resume, and deliver() then passes on what the page started during startup.
	 */
	private void open(int autoPlayTrack) {
		Intent intent = new Intent(app, Audio549064.class);
		if (autoPlayTrack >= 0)
			intent.putExtra("AutoPlayTrack", autoPlayTrack);
		controller = Robolectric.buildActivity(Audio549064.class, intent).setup();
		page = controller.get();
		deliver();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the started AudioService intents to the service; returns the other started services. */
	private List<Intent> deliver() {
		List<Intent> others = new ArrayList<>();
		// Each getNextStartedService call removes one intent from the queue, so every intent is
		// handled once; Robolectric does not run started services itself, hence the direct
		// onStartCommand.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
				service.onStartCommand(intent, 0, 1);
			else
				others.add(intent);
		}
		// Idling after the loop lets callbacks the service posted reach the page before a test
		// asserts.
		idle();
		return others;
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView)page.findViewById(R.id.recycler);
		// A fixed 480 by 1600 layout makes the list create holders for its rows; without a layout
		// pass findViewHolderForAdapterPosition finds none.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private AudioItem item(int position) {
		// Tests assign uri on the returned item to point a row at the loopback server.
		return ((PlaylistAdapter)((RecyclerView)page.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** Long press on a row, then the entry of that group (the action) of its context menu. */
	private void select(int position, int group) {
		// Mimics a long press: the row fills the menu, and the first entry whose group matches is
		// handed to onContextItemSelected.
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				page.onContextItemSelected(menu.getItem(i));
				// Read straight after the selection, before idling, so it is the task this
				// selection started, or null if none started.
				lookup = page.trackInfoTask;
				idle();
				return;
			}
		}
		fail("no context menu entry of group " + group);
	}

	/** Lets the page's running track-info lookup finish and deliver its result. */
	private void finishLookup() throws Exception {
		// Blocks up to 10 seconds for the background work; the idle then runs the result delivery
		// posted to the main thread.
		lookup.get(10, TimeUnit.SECONDS);
		idle();
	}

	/**
	 * The track-info dialog now showing. It is then removed: Robolectric's showDialog prepares a
	 * dialog only when it creates it, Android on every show.
	 */
	private Dialog info() {
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// Dialog id 2 is the track-info dialog.
		page.removeDialog(2);
		return info;
	}

	private static String text(Object views, int id) {
		View view = (views instanceof Dialog) ? ((Dialog)views).findViewById(id) : ((Activity)views).findViewById(id);
		// A hidden view yields null, so assertNull means the row is not shown, not that it is
		// empty.
		return (view.getVisibility() == View.VISIBLE) ? ((TextView)view).getText().toString() : null;
	}

	private Intent shared() {
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void playlistTapPauseResumeNextPreviousSeekStop() {
		open(-1);
		// Four playlist items; row 0 is Tone B.
		assertEquals(4, ((RecyclerView)page.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone B", ((TextView)row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals(AudioManager.STREAM_MUSIC, page.getVolumeControlStream());

		row(1).performClick();
		// peek leaves the intent in the queue, so deliver() still hands it to the service.
		Intent play = shadowOf(app).peekNextStartedService();
		assertEquals(service.getPlayAction(), play.getAction());
		assertEquals(1, play.getIntExtra(X + "TRACK_INDEX", -1));
		deliver();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Tone C", text(page, R.id.track_title));
		assertEquals("0:10", text(page, R.id.time_total));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());

		page.findViewById(R.id.pause).performClick();
		deliver();
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		page.findViewById(R.id.play).performClick();
		deliver();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Tone C", service.getCurrentItem().title);

		page.findViewById(R.id.next).performClick();
		deliver();
		assertEquals("Remote Track", text(page, R.id.track_title));
		page.findViewById(R.id.prev).performClick();
		deliver();
		assertEquals("Tone C", text(page, R.id.track_title));

		SeekBar seekBar = (SeekBar)page.findViewById(R.id.seekbar);
		// fromUser is true, so the page seeks the service; 4000 ms shows as "0:04".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		idle();
		assertEquals(4000, service.getCurrentPosition());
		assertEquals("0:04", text(page, R.id.time_current));

		shadowOf(page).clickMenuItem(R.id.stop);
		deliver();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(page, R.id.time_current));
		// Stop clears the title and returns the seek bar and current time to zero.
		assertEquals("", text(page, R.id.track_title));
	}

	@Test
	public void shuffleRepeatShareAndCurrentTrack() {
		open(-1);
		SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev614087.app991435.AudioActivity", 0);
		// The shuffle indicator writes PLAYLIST_MODE, switches the service's playlist and shows a
		// toast.
		page.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		shadowOf(page).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		// Starting from OFF, each tap steps ONE_TRACK, ALL_TRACKS, then back to OFF, and the
		// preference follows each step.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
			page.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(mode, service.getRepeatMode());
		}
		shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		// nothing chosen yet: the app's name; a remote track playing: its title and URL
		shadowOf(page).clickMenuItem(R.id.share);
		assertEquals(app.getString(R.string.listening_to, AppInfo.getLabel(app, AppInfo.getColor(app))),
			shared().getStringExtra(Intent.EXTRA_TEXT));
		row(2).performClick();
		deliver();
		shadowOf(page).clickMenuItem(R.id.share);
		// The URI here is the playlist's own for row 2, since this test never points it at the
		// loopback server.
		assertEquals("Listening to Remote Track http://localhost:8765/track.wav", shared().getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 shares the chosen row's track, not the one playing.
		select(1, 4);
		assertEquals("Listening to Tone C", shared().getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAssetRemoteFileAndStream() throws Exception {
		open(-1);
		// Only /track.wav and /7.html are served; a stream lookup asks the status page rather than
		// /stream.
		item(2).uri = base + "/track.wav";
		item(3).uri = base + "/stream";

		// the asset's tags; this page's InfoCallback puts the genre (ID3v1 12) in the Year row
		select(0, 6);
		finishLookup();
		Dialog info = info();
		assertEquals("Tone B", text(info, R.id.title_text));
		assertEquals("Test Signal Ensemble", text(info, R.id.artist_text));
		assertEquals("Reference Tones", text(info, R.id.album_text));
		assertEquals("Other", text(info, R.id.year_text));
		assertEquals("A short tone bundled with the app.", text(info, R.id.description_text));

		select(2, 6);
		finishLookup();
		info = info();
		assertEquals("Remote Track", text(info, R.id.title_text));
		assertEquals("Harmonic Bells", text(info, R.id.artist_text));
		assertEquals("Classical", text(info, R.id.year_text));

		// The title keeps its comma, so the song is everything after the sixth comma.
		statusPage = "<html><body>3,1,5,32,2,128,Song, with comma</body></html>";
		select(3, 6);
		finishLookup();
		info = info();
		String nl = System.getProperty("line.separator");
		// The title row joins station title, a blank line and the song with the platform line
		// separator.
		assertEquals("Radio Stream" + nl + nl + "Song, with comma", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
		assertNull(text(info, R.id.artist_text));

		// a status page that fails is remembered; the stream is not asked again
		statusPage = null;
		select(3, 6);
		finishLookup();
		info();
		// lastBadHtml holds the URI of the stream whose status page failed.
		assertEquals(base + "/stream", page.lastBadHtml);
		select(3, 6);
		// The remembered stream starts no lookup, so the dialog shows at once with the title only.
		assertNull(lookup);
		info = info();
		assertEquals("Radio Stream", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));

		// an asset that cannot be opened: title and description only
		item(1).uri = "audio/missing.wav";
		select(1, 6);
		info = info();
		assertEquals("Tone C", text(info, R.id.title_text));
		assertNull(text(info, R.id.year_text));
		assertEquals("Another short tone bundled with the app.", text(info, R.id.description_text));

		// the progress shown with nothing to look up closes with a toast
		page.showDialog(3);
		idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationSoundAfterTheWriteSettingsScreen() {
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED denies writing settings, so the page asks before setting a sound.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open(-1);
		// Group 2 sets the row's sound as the notification sound.
		select(0, 2);
		AlertDialog ask = (AlertDialog)ShadowDialog.getLatestDialog();
		// The positive button sends the user to the system screen for this package.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult screen = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		assertEquals("package:com.mivorio.dev614087.app991435", screen.intent.getDataString());
		// Request code 50 carries the result back; no service has been started yet.
		assertEquals(50, screen.requestCode);
		assertTrue(deliver().isEmpty());

		// allowed on that screen
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// RESULT_OK with the permission now allowed makes the page start SetRingtoneService for
		// the row it kept.
		shadowOf(page).receiveResult(screen.intent, Activity.RESULT_OK, null);
		Intent set = deliver().get(0);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("audio/tone_b.wav", ((AudioItem)set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
		assertEquals("", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
	}

	@Test
	public void autoPlayThenStateSurvivesRecreate() throws Exception {
		// AutoPlayTrack 1 makes the page start playing Tone C on its own, with no tap.
		open(1);
		deliver();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Tone C", service.getCurrentItem().title);
		select(0, 6);
		// The lookup has finished, so dialog 2 is showing when the page is recreated.
		finishLookup();

		// After recreate the page rebinds to the same service and restores the dialog that was
		// showing.
		controller.recreate();
		page = controller.get();
		deliver();
		assertEquals("Tone C", text(page, R.id.track_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone B", text(info, R.id.title_text));
		assertEquals("Other", text(info, R.id.year_text));
	}
}
