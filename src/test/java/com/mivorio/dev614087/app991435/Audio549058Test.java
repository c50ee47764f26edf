/*
 * Drives Audio549058 as a user would: the page is opened from its entry on the home screen, and a
 * real AudioService is bound to it. Robolectric does not run started services, so deliver() passes
 * each AudioService intent to onStartCommand and stops at the first intent meant for anything
 * else. ShadowMediaPlayer reports every source as 10 seconds long. The tests cover the playlist
 * and transport controls, seeking, stored shuffle and repeat modes, sharing, and track info, using
 * a local HttpServer for remote files and stream status pages. They also cover setting an alarm
 * sound after the write-settings screen, and auto-play on open.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs of Audio549058 through its own code, with the real AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealManagedDialogs.class, instrumentedPackages = RealManagedDialogs.SANDBOX)
public class Audio549058Test {

	/**
	 * Prefix of intent extra keys, such as X + "TRACK_INDEX" in the PLAY intent.
	 */
	private static final String X = "com.mivorio.dev614087.app991435.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> serviceController;
	private AudioService service;
	private ActivityController<Audio549058> controller;
	private Audio549058 page;
	/** The last PLAY intent delivered. */
	private Intent played;

	/**
	 * MediaInfo(10000, 0) gives a 10000 ms duration with no preparation delay, which is why the
	 * total time reads "0:10". Registering the service's binder makes the page's bindService
	 * connect to this same service instance.
	 */
	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		serviceController = Robolectric.buildService(AudioService.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent()));
	}

	/**
	 * The service outlives each page, so it is destroyed here after every test.
	 */
	@After
	public void tearDown() {
		serviceController.destroy();
	}

	/** Opens the page from the home screen, the intent given the extras (null: none). */
	private void open(Bundle extras) {
		// Clicks the home list row whose text equals the page title. If no row matches, no
		// activity is started, `intent` is null and the test fails there.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView pages = home.findViewById(R.id.pages);
		for (int i = 0; i < pages.getCount(); i++) {
			if (home.getString(R.string.Audio549058_activity_title).equals(pages.getItemAtPosition(i).toString()))
				shadowOf(pages).performItemClick(i);
		}
		Intent intent = shadowOf(home).getNextStartedActivity();
		if (extras != null)
			intent.putExtras(extras);
		controller = Robolectric.buildActivity(Audio549058.class, intent).setup();
		page = controller.get();
		// Idling runs the work the page posted while starting, such as the service connection,
		// before the title is checked.
		idle();
		assertEquals(page.getString(R.string.Audio549058_activity_title), page.getTitle().toString());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the page's intents for AudioService to it as the system would; returns the next other one. */
	private Intent deliver() {
		// Each AudioService intent is handled and followed by idle(), so the page sees the
		// service's callbacks before the next intent runs. A PLAY intent is also kept in `played`.
		// The first other intent is returned and any intents after it stay queued.
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!AudioService.class.getName().equals(intent.getComponent().getClassName()))
				return intent;
			if (service.getPlayAction().equals(intent.getAction()))
				played = intent;
			service.onStartCommand(intent, 0, 1);
			idle();
		}
		return null;
	}

	private String text(int id) {
		return ((TextView)page.findViewById(id)).getText().toString();
	}

	/**
	 * Scrolling and idling make sure the row is laid out. Otherwise
	 * findViewHolderForAdapterPosition returns null.
	 */
	private View row(int position) {
		RecyclerView recycler = page.findViewById(R.id.recycler);
		recycler.scrollToPosition(position);
		idle();
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row and picks the entry of its context menu. */
	private void rowMenu(int position, int entry) {
		// The context menu is shown as an AlertDialog list whose items are MenuItems, so an entry
		// is found by comparing its title with the string resource.
		assertTrue(row(position).performLongClick());
		ListView list = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (page.getString(entry).equals(((MenuItem)list.getItemAtPosition(i)).getTitle().toString())) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + page.getString(entry));
	}

	/** The page's options menu as the toolbar shows it. */
	private Menu menu() {
		// The menu is rebuilt and the looper idled so that checked states and visibility reflect
		// the page's current modes.
		page.invalidateOptionsMenu();
		idle();
		return ((Toolbar)page.findViewById(R.id.toolbar)).getMenu();
	}

	private void select(int id) {
		menu().performIdentifierAction(id, 0);
		idle();
	}

	private String sharedText() {
		// This uses up the next started activity, so each share must be read before another
		// activity starts.
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Waits for the page's track-info lookup, then lets the main thread show its result. */
	private void finishLookup() throws Exception {
		// infoTask stays null when the page answers without a background lookup. get() blocks
		// until the background work ends, and idle() then lets its result reach the dialog.
		if (page.infoTask != null)
			((AsyncTask<?, ?, ?>)page.infoTask).get(10, TimeUnit.SECONDS);
		idle();
	}

	/** Texts of the shown track-info dialog's visible sections, title first. */
	private static String shownInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Sections are joined with " | " in a fixed order, and hidden ones are left out. For
		// example, a stream whose status page cannot be read gives "Radio | Live.".
		StringBuilder shown = new StringBuilder(((TextView)dialog.findViewById(R.id.title_text)).getText());
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView section = dialog.findViewById(id);
			if (section.getVisibility() == View.VISIBLE)
				shown.append(" | ").append(section.getText());
		}
		return shown.toString();
	}

	/** shownInfo(), then the dialog is closed with OK. */
	private String trackInfo() {
		String shown = shownInfo();
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(page.showingTrackInfo);
		return shown;
	}

	@Test
	public void playlistShowsAndTheControlsDriveTheService() {
		open(null);
		RecyclerView recycler = page.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		assertEquals("First Tone", ((TextView)row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Remote Track", ((TextView)row(2).findViewById(R.id.row_title)).getText().toString());
		assertEquals(page.getString(R.string.no_track), text(R.id.track_title));
		assertEquals(AudioManager.STREAM_MUSIC, page.getVolumeControlStream());
		assertNull(menu().findItem(R.id.refresh));	// not expandable: no refresh

		// a tap plays the row
		row(1).performClick();
		deliver();
		// The index in the PLAY intent is the tapped row's adapter position.
		assertEquals(1, played.getIntExtra(X + "TRACK_INDEX", -1));
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
		assertEquals("Second Tone", text(R.id.track_title));
		// "0:10" comes from the 10000 ms duration set in setUp.
		assertEquals("0:10", text(R.id.time_total));

		// dragging the seek bar seeks; the time then runs on
		SeekBar seekBar = page.findViewById(R.id.seekbar);
		// fromUser true makes the listener treat this as a drag and seek the service to 5000 ms,
		// shown as "0:05".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		idle();
		assertEquals(5000, service.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));
		// Advancing the clock 2 s lets the page's periodic update move the bar to at least 6000
		// and rewrite the time from it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(seekBar.getProgress() >= 6000);
		assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));

		page.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(service.isPaused());
		int pausedAt = service.getCurrentPosition();
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());

		page.findViewById(R.id.play).performClick();
		deliver();
		assertTrue(service.isPlaying());
		// Play after a pause resumes from the paused position, within one second, and does not
		// start again from zero.
		assertTrue(service.getCurrentPosition() - pausedAt < 1000);	// goes on where it was

		page.findViewById(R.id.next).performClick();
		deliver();
		assertEquals("Remote Track", text(R.id.track_title));
		// From the Remote Track at index 2, two presses of previous go back to index 0.
		page.findViewById(R.id.prev).performClick();
		page.findViewById(R.id.prev).performClick();
		deliver();
		assertEquals("First Tone", text(R.id.track_title));

		// Stop resets the bar to 0 and "0:00", and empties the title instead of showing the
		// no-track text.
		select(R.id.stop);
		deliver();
		assertTrue(service.isStopped());
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
		open(null);
		// Modes are stored by their enum names, and shuffle off is stored as "SEQUENTIAL".
		SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev614087.app991435.AudioActivity", 0);

		page.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		// Starting from the stored default, each click of the repeat button moves to the next mode
		// in this order and shows its toast.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < modes.length; i++) {
			page.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(page.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(modes[i], service.getRepeatMode());
		}

		// The menu items change the service and the preferences just as the buttons do.
		select(R.id.repeat_mode_all);
		select(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

		// a new page starts with the remembered modes
		controller.pause().stop().destroy();
		open(null);
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
	}

	@Test
	public void shareAndGoToCurrentTrack() {
		open(null);
		select(R.id.share);
		// With nothing playing, only the app name is shared. A playing remote track adds its title
		// and its uri.
		assertEquals("Listening to " + page.getString(R.string.app_name), sharedText());

		row(2).performClick();
		deliver();
		select(R.id.share);
		assertEquals("Listening to Remote Track http://localhost:8765/track.wav", sharedText());

		rowMenu(0, R.string.audio_context_menu_share);
		// Sharing from a row's menu gives only that row's title.
		assertEquals("Listening to First Tone", sharedText());

		select(R.id.goto_current_track);
		assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetSurvivesRecreate() throws Exception {
		open(null);
		rowMenu(0, R.string.audio_context_menu_track_info);
		finishLookup();
		// the item's title (not the tag's "Tone A"), the tags of the asset, its description
		String info = "First Tone | Test Signal Ensemble | Reference Tones | 2021 | A short tone bundled with the app.";
		assertEquals(info, shownInfo());

		// A track is played before recreate so that the test checks both the reopened info dialog
		// and the playback controls after the restart.
		row(1).performClick();
		deliver();
		controller.recreate();
		page = controller.get();
		idle();
		assertEquals(info, trackInfo());
		assertEquals("Second Tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void trackInfoOfRemoteFilesStreamsAndTheFailures() throws Exception {
		// Port 0 lets the system pick a free port. status[0] is a mutable holder read by the
		// handler: null gives a 404 with no body, and any other value is sent with a 200.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String[] status = {null};
		server.createContext("/7.html", e -> {
			byte[] body = status[0] == null ? null : status[0].getBytes(StandardCharsets.UTF_8);
			e.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				e.getResponseBody().write(body);
			e.close();
		});
		// Serves the bytes of the bundled tone_b asset, so the remote lookup reads real audio
		// tags.
		server.createContext("/track.wav", e -> {
			try (InputStream tone = app.getAssets().open("audio/tone_b.wav")) {
				byte[] body = tone.readAllBytes();
				e.sendResponseHeaders(200, body.length);
				e.getResponseBody().write(body);
			}
			e.close();
		});
		// The handler waits on the latch, for at most 10 seconds, so the lookup is still running
		// when the progress dialog is cancelled. countDown afterwards releases the server thread.
		CountDownLatch cancelled = new CountDownLatch(1);
		server.createContext("/slow.wav", e -> {
			try {
				cancelled.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			e.sendResponseHeaders(404, -1);
			e.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			open(null);
			// items the arrays don't hold, looked up as the row menu's Track info does
			AudioItem remote = new AudioItem(base + "/track.wav", "Far Tone", "Served.", AudioItem.Type.REMOTE);

			// cancelling the progress stops the lookup
			page.pendingItem = new AudioItem(base + "/slow.wav", "Slow Tone", "", AudioItem.Type.REMOTE);
			// The dialog shown is the ProgressDialog that starts the lookup of pendingItem.
			// Cancelling it cancels the task, clears pendingItem and closes the dialog.
			page.showDialog(3);
			AsyncTask<?, ?, ?> lookup = (AsyncTask<?, ?, ?>)page.infoTask;
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			idle();
			cancelled.countDown();
			assertTrue(lookup.isCancelled());
			assertNull(page.pendingItem);
			assertFalse(progress.isShowing());

			page.pendingItem = remote;
			page.showDialog(3);
			finishLookup();
			// The title and description come from the AudioItem, while the artist, album and year
			// come from the served file's tags.
			assertEquals("Far Tone | Test Signal Ensemble | Reference Tones | 2022 | Served.", trackInfo());

			// a stream with a status page: its song and listeners
			status[0] = "<html><body>3,1,5,32,2,128,Band - Song</body></html>";
			AudioItem stream = new AudioItem(base + "/stream", "Radio", "Live.", AudioItem.Type.STREAM);
			page.pendingItem = stream;
			page.showDialog(3);
			finishLookup();
			String n = System.getProperty("line.separator");
			assertEquals("Radio" + n + n + "Band - Song | Stream is online" + n + "Listeners: 3 (2 unique)" + n
					+ "Peak listeners: 5" + n + "Maximum listeners: 32" + n + "Bitrate: 128 kbps | Live.", trackInfo());

			// without one the stream is remembered as bad and not asked again
			status[0] = null;
			page.pendingItem = stream;
			page.showDialog(3);
			finishLookup();
			// A failed status page stores the stream's uri in lastBadHtml. Asking again for the
			// same uri starts no task, and after idling the dialog shows only the title and
			// description.
			assertEquals(stream.uri, page.lastBadHtml);
			assertEquals("Radio | Live.", trackInfo());
			page.pendingItem = stream;
			page.showDialog(3);
			assertNull(page.infoTask);
			idle();
			assertEquals("Radio | Live.", trackInfo());

			// an asset that can't be opened: title and description only, no toast
			page.pendingItem = new AudioItem("audio/missing.wav", "Lost Tone", "Gone.", AudioItem.Type.ASSET);
			// An asset that cannot be opened still shows the dialog, with the item's own title and
			// description.
			page.showDialog(3);
			idle();
			assertEquals("Lost Tone | Gone.", trackInfo());
			assertFalse(ShadowToast.showedToast(page.getString(R.string.unable_to_get_track_info)));

			// nothing pending: the progress closes with a toast
			page.showDialog(3);
			progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			idle();
			assertFalse(progress.isShowing());
			assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setAsAlarmAfterTheWriteSettingsScreen() {
		// Write settings is refused while storage access is granted and mounted, so the
		// write-settings check is the only thing that stops the alarm being set. Confirming the
		// dialog opens the system screen for this package, and no SetRingtoneService intent is
		// sent yet.
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(null);

		rowMenu(1, R.string.audio_context_menu_alarm_sound);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(page).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		assertEquals("package:com.mivorio.dev614087.app991435", settings.getDataString());
		assertNull(deliver());

		// Once the op is allowed, a RESULT_CANCELED from the settings screen is enough: the page
		// checks the permission again and then starts SetRingtoneService with the alarm type, row
		// 1's asset and an empty folder.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(page).receiveResult(settings, Activity.RESULT_CANCELED, null);	// the screen answers by its back key
		Intent set = deliver();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_TYPE", -1));
		AudioItem item = set.getParcelableExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_ITEM");
		assertEquals("audio/tone_b.wav", item.uri);
		assertEquals("", set.getStringExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void autoPlayOnOpenAndToolbarColours() {
		Bundle extras = new Bundle();
		// The AutoPlayTrack extra makes the page send PLAY for that row by itself, and deliver()
		// runs it.
		extras.putInt("AutoPlayTrack", 2);
		open(extras);
		deliver();
		assertEquals(2, played.getIntExtra(X + "TRACK_INDEX", -1));
		assertEquals("Remote Track", text(R.id.track_title));

		// The music controls take the toolbar's colour, and the play button gets a colour filter.
		int toolbar = ((ColorDrawable)page.findViewById(R.id.toolbar).getBackground()).getColor();
		assertEquals(toolbar, ((ColorDrawable)page.findViewById(R.id.music_controls).getBackground()).getColor());
		assertNotNull(((android.widget.ImageView)page.findViewById(R.id.play)).getColorFilter());
	}
}
