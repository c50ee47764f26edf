/*
 * Robolectric tests of the Audio549032 podcast page, whose rows come from its PlaylistManager
 * service instead of a fixed list. The radio server on port 8765 starts once per class;
 * withRadioDown swaps it for one that fails every request, then restarts it. run routes
 * started-service intents: manager intents are recorded and handled synchronously on the test
 * thread, AudioService intents go to the bound service, and the rest are kept. The tests cover
 * loading, expanding and saving the feed, the refresh spinner across rotations and failures,
 * controls, modes, track info and the set-as-sound permission path.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import radio.RadioServer;

/**
 * Audio549032, the podcast page, opened as from the home screen with the real AudioService bound and
 * the intents it starts run by their services. Its playlist holds a feed of the stand-in radio
 * server (localhost:8765), so the list comes from its PlaylistManager: expanded, saved, reloaded.
 */
@RunWith(RobolectricTestRunner.class)
// all five rows on screen; Android's managed dialogs
@Config(qualifiers = "h800dp", shadows = RealManagedDialogs.class, instrumentedPackages = RealManagedDialogs.SANDBOX)
public class Audio549032Test {
	/**
	 * Prefix of the manager's actions and extras; without its trailing dot it is also the name of
	 * the manager's preferences file, where STATUS lives.
	 */
	private static final String PM = "com.mivorio.dev614087.app991435.Audio549032.PlaylistManager.";
	/**
	 * The expected rows in order; the feed puts the intro first and the radio stream last.
	 */
	private static final String[] ROWS = {"Podcast intro", "Tone A", "Tone B", "Tone C", "Podcast radio"};

	/**
	 * Static because it spans the whole class; withRadioDown replaces it and startRadio assigns it
	 * again.
	 */
	private static HttpServer radioServer;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Action names without the prefix, such as "LOAD" or "EXPAND", in the order they ran.
	 */
	private final List<String> managerActions = new ArrayList<>();
	private final List<Intent> serviceIntents = new ArrayList<>();
	private final List<Intent> otherIntents = new ArrayList<>();
	/**
	 * Every page opened is kept so that tearDown can finish the ones still alive.
	 */
	private final List<ActivityController<Audio549032>> pages = new ArrayList<>();
	private ServiceController<AudioService> serviceController;
	private AudioService service;
	/**
	 * Created directly so that run can call onHandleIntent synchronously instead of on a worker
	 * thread.
	 */
	private Audio549032_PlaylistManager manager;

	/** The track arrays fix the port: waits while another run holds it. */
	private static HttpServer bind(Callable<HttpServer> server) throws Exception {
		// The sleep in the loop update runs only after a failed bind; binding retries every 200 ms
		// for up to 180 s, then rethrows.
		for (long end = System.currentTimeMillis() + 180000; ; Thread.sleep(200)) {
			try {
				return server.call();
			} catch (BindException busy) {
				if (System.currentTimeMillis() > end) throw busy;
			}
		}
	}

	@BeforeClass
	public static void startRadio() throws Exception {
		radioServer = bind(() -> RadioServer.start(8765));
	}

	@AfterClass
	public static void stopRadio() {
		radioServer.stop(0);
	}

	/** Runs failing while a server that answers every request with an error stands in for the radio. */
	private static void withRadioDown(Runnable failing) throws Exception {
		stopRadio();
		HttpServer down = bind(() -> {
			// Bound to loopback on the same port, so the page's arrays reach it unchanged.
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
			server.createContext("/", exchange -> {
				// Status 500 with response length -1, meaning no body.
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			});
			server.start();
			return server;
		});
		try {
			failing.run();
		} finally {
			down.stop(0);
			startRadio();
		}
	}

	@Before
	public void setUp() {
		// Every track reports 10000 ms, shown as "0:10".
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		serviceController = Robolectric.buildService(AudioService.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		manager = Robolectric.buildService(Audio549032_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown() {
		// the page's receivers stay on the process-wide LocalBroadcastManager until it stops
		for (ActivityController<Audio549032> controller : pages)
			if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
		serviceController.destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the started services' intents (and what they start in turn) until none is left. */
	private void run() {
		idle();
		// getNextStartedService removes what it returns, and the idle after each intent lets its
		// broadcasts and follow-up starts arrive before the next one is taken.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String service = intent.getComponent().getClassName();
			if (service.equals(Audio549032_PlaylistManager.class.getName())) {
				// Records the action after stripping PM and "action.", so the lists compare short
				// names.
				managerActions.add(intent.getAction().substring((PM + "action.").length()));
				manager.onHandleIntent(intent);
			} else if (service.equals(AudioService.class.getName())) {
				serviceIntents.add(intent);
				this.service.onStartCommand(intent, 0, 1);
			} else {
				otherIntents.add(intent);
			}
		}
	}

	private ActivityController<Audio549032> page(Intent intent) {
		ActivityController<Audio549032> controller = Robolectric.buildActivity(Audio549032.class, intent).setup();
		pages.add(controller);
		return controller;
	}

	private Audio549032 open() {
		// A null intent lets Robolectric supply its default launch intent, as from the home
		// screen.
		Audio549032 page = page(null).get();
		run();
		return page;
	}

	private static String[] rows(Audio549032 page) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter();
		String[] titles = new String[adapter.getItemCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = adapter.getItem(i).title;
		return titles;
	}

	private static View row(Audio549032 page, int position) {
		// findViewByPosition finds only rows that are laid out, which is why the class runs with
		// h800dp so that all five rows fit.
		return ((RecyclerView) page.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	private static MenuItem menuItem(Activity page, int id) {
		return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void menu(Activity page, int id) {
		// Calls onOptionsItemSelected directly, then runs whatever that started.
		page.onOptionsItemSelected(menuItem(page, id));
		run();
	}

	private void click(Activity page, int id) {
		page.findViewById(id).performClick();
		run();
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private void rowMenu(Audio549032 page, int position, int entry) {
		pick(page, position, entry);
		run();
	}

	/** As rowMenu, but what the entry starts is left to run. */
	private static void pick(Audio549032 page, int position, int entry) {
		assertTrue(row(page, position).performLongClick());
		idle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched on the adapter item's toString against the string resource.
			if (page.getString(entry).equals(entries.getItemAtPosition(i).toString())) {
				shadowOf(entries).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no entry " + page.getString(entry));
	}

	/** The player bar. */
	private static View bar(Activity page) {
		return page.findViewById(R.id.music_controls);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean visible(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Waits for the page's track-info lookup, then returns the track-info dialog's view. */
	private static View trackInfo(Audio549032 page) {
		try {
			// pendingTask is null when the page needs no lookup; otherwise this waits up to 10 s
			// and rethrows any failure as an AssertionError.
			if (page.pendingTask != null)
				((AsyncTask<?, ?, ?>) page.pendingTask).get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.scrollview);
	}

	/** OK on the track-info dialog. */
	private static void closeTrackInfo(Audio549032 page) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Closing must clear showingTrackInfo, or a recreated page would show the dialog again.
		assertFalse(page.showingTrackInfo);
	}

	/**
	 * Checks that the stream's dialog has no status section, both while the status page fails and
	 * after, since a failed address is not asked again.
	 */
	private void streamInfoWithoutStatus(Audio549032 page) {
		rowMenu(page, 4, R.string.audio_context_menu_track_info);
		View info = trackInfo(page);
		assertEquals("Podcast radio", text(info, R.id.title_text));
		assertFalse(visible(info, R.id.shoutcast_text));
		assertEquals("The podcast's live radio stream.", text(info, R.id.description_text));
		closeTrackInfo(page);
	}

	private void setCanWrite(boolean canWrite) {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
			canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void openingExpandsTheFeedSavesItAndReopeningLoadsItAndAutoPlays() {
		// Opened without run, so that the LOAD intent can be checked before it is handled.
		ActivityController<Audio549032> controller = page(null);
		Audio549032 page = controller.get();
		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(PM + "action.LOAD", load.getAction());
		// The maximum age asked for is 86400000 ms, that is 24 hours.
		assertEquals(86400000L, load.getLongExtra("com.mivorio.dev614087.app991435.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
		manager.onHandleIntent(load);
		idle();
		// nothing saved yet: the page asks for an expansion and shows the spinner meanwhile
		MenuItem refresh = menuItem(page, R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		run();
		assertEquals(List.of("EXPAND"), managerActions);
		assertArrayEquals(ROWS, rows(page));
		assertEquals("Tone A", text(row(page, 1), R.id.row_title));
		// Row 1's uri comes from the fetched feed, pointing at the remote episode.
		assertEquals("http://localhost:8765/episodes/1.wav", Audio549032_PlaylistManager.getCurrentPlaylist().getUri(1));
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio549032_PlaylistManager.readStatus(page));
		// Expanding ends in SAVED, with the list written to the app's file.
		assertTrue(app.getFileStreamPath("Audio549032_playlist.json").exists());
		controller.pause().stop().destroy();
		run();

		// reopened with a track to play: the saved list is loaded, not expanded, and the track plays
		managerActions.clear();
		Intent intent = new Intent(app, Audio549032.class).putExtra("AutoPlayTrack", 3);
		page = page(intent).get();
		run();
		// The saved list is loaded rather than fetched, so only LOAD and then SAVE run.
		assertEquals(List.of("LOAD", "SAVE"), managerActions);
		assertArrayEquals(ROWS, rows(page));
		assertFalse(menuItem(page, R.id.refresh).isActionViewExpanded());
		assertSame(AudioService.PlaybackState.Playing, service.getState());
		// AutoPlayTrack 3 is ROWS[3], "Tone C".
		assertEquals("Tone C", service.getCurrentItem().title);
	}

	@Test
	public void refreshExpandsAgainAndTheSpinnerGoesAwayAfterARotationOrAFailure() throws Exception {
		ActivityController<Audio549032> controller = page(null);
		run();
		managerActions.clear();
		Audio549032 page = controller.get();
		page.onOptionsItemSelected(menuItem(page, R.id.refresh));
		assertTrue(menuItem(page, R.id.refresh).isActionViewExpanded());
		run();
		assertEquals(List.of("EXPAND"), managerActions);
		assertArrayEquals(ROWS, rows(page));
		assertFalse(menuItem(page, R.id.refresh).isActionViewExpanded());

		// rotated while the manager expands: the spinner comes back until the expansion is done
		page.onOptionsItemSelected(menuItem(page, R.id.refresh));
		// The EXPAND intent is taken off the queue unhandled, so the expansion is still pending
		// across the rotation.
		Intent expand = shadowOf(app).getNextStartedService();
		// The manager has not run, so EXPANDING is written by hand; the recreated page reads this
		// status to decide whether to show the spinner.
		app.getSharedPreferences(PM.substring(0, PM.length() - 1), Context.MODE_PRIVATE).edit()
			.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		controller.recreate();
		page = controller.get();
		idle();
		assertTrue(menuItem(page, R.id.refresh).isActionViewExpanded());
		manager.onHandleIntent(expand);
		run();
		assertFalse(menuItem(page, R.id.refresh).isActionViewExpanded());
		assertArrayEquals(ROWS, rows(page));

		// the feed cannot be fetched: ERROR_EXPANDING takes the spinner away, the list stays
		Audio549032 rotated = page;
		withRadioDown(() -> {
			menu(rotated, R.id.refresh);
			// A failed fetch leaves ERROR_EXPANDING, which removes the spinner but keeps the rows
			// already shown.
			assertSame(PlaylistStatus.ERROR_EXPANDING, Audio549032_PlaylistManager.readStatus(rotated));
			assertFalse(menuItem(rotated, R.id.refresh).isActionViewExpanded());
			assertArrayEquals(ROWS, rows(rotated));
		});
	}

	@Test
	public void aTapPlaysAndTheControlsPauseResumeSkipSeekShareAndStop() {
		Audio549032 page = open();
		row(page, 0).performClick();
		run();
		Intent play = serviceIntents.get(serviceIntents.size() - 1);
		assertEquals(service.getPlayAction(), play.getAction());
		// The play intent carries the tapped row's index.
		assertEquals(0, play.getIntExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", -1));
		assertSame(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(visible(bar(page), R.id.pause));
		assertFalse(visible(bar(page), R.id.play));
		assertEquals("Podcast intro", text(bar(page), R.id.track_title));
		assertEquals("0:10", text(bar(page), R.id.time_total));

		menu(page, R.id.share);
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Podcast intro", share.getStringExtra(Intent.EXTRA_TEXT));

		click(page, R.id.pause);
		assertSame(AudioService.PlaybackState.Paused, service.getState());
		assertTrue(visible(bar(page), R.id.play));
		click(page, R.id.play);
		assertSame(AudioService.PlaybackState.Playing, service.getState());

		click(page, R.id.next);
		assertEquals("Tone A", service.getCurrentItem().title);
		assertEquals("Tone A", text(bar(page), R.id.track_title));
		click(page, R.id.prev);
		assertEquals("Podcast intro", service.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
		// The seek is asked for by the user, so it reaches the service; the position may have
		// moved on since, hence the >= check.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		idle();
		assertTrue(service.getCurrentPosition() >= 5000);
		assertEquals("0:05", text(bar(page), R.id.time_current));

		// Stopping resets the seek bar and the time, clears the title and brings back the play
		// button.
		menu(page, R.id.stop);
		assertSame(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(bar(page), R.id.time_current));
		assertEquals("", text(bar(page), R.id.track_title));
		assertTrue(visible(bar(page), R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARecreate() {
		ActivityController<Audio549032> controller = page(null);
		run();
		Audio549032 page = controller.get();
		click(page, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertSame(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		menu(page, R.id.shuffle_mode_off);
		assertSame(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		// Ends with shuffle on, which the recreated page must show.
		menu(page, R.id.shuffle_mode_on);

		click(page, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertSame(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		ShadowDrawable icon = shadowOf(((ImageButton) page.findViewById(R.id.indicator_repeat)).getDrawable());
		// The repeat button's icon follows the mode; ONE_TRACK uses the repeat-one drawable.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon.getCreatedFromResId());
		click(page, R.id.indicator_repeat);
		assertSame(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(page, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		menu(page, R.id.repeat_mode_all);
		assertSame(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		controller.recreate();
		run();
		page = controller.get();
		// The menu check marks are updated only in onPrepareOptionsMenu, so it is called before
		// reading them.
		page.onPrepareOptionsMenu(((Toolbar) page.findViewById(R.id.toolbar)).getMenu());
		assertTrue(menuItem(page, R.id.shuffle_mode_on).isChecked());
		assertTrue(menuItem(page, R.id.repeat_mode_all).isChecked());
		// The modes live in the preferences file shared by the audio pages.
		assertEquals("SHUFFLE", app.getSharedPreferences("com.mivorio.dev614087.app991435.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertSame(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void trackInfoOfAnAssetARemoteEpisodeAndAStreamWithOrWithoutStatusAndTheToastWithoutATrack() throws Exception {
		ActivityController<Audio549032> controller = page(null);
		run();
		Audio549032 page = controller.get();
		rowMenu(page, 0, R.string.audio_context_menu_track_info);
		View info = trackInfo(page);
		assertEquals("Podcast intro", text(info, R.id.title_text));
		assertEquals("Test Signal Ensemble", text(info, R.id.artist_text));
		assertEquals("Reference Tones", text(info, R.id.album_text));
		assertEquals("2021", text(info, R.id.year_text));
		assertFalse(visible(info, R.id.shoutcast_text));
		closeTrackInfo(page);

		rowMenu(page, 2, R.string.audio_context_menu_track_info);
		info = trackInfo(page);
		assertEquals("Tone B", text(info, R.id.title_text));
		// Each asset has its own tags; Tone B's year differs from the intro's.
		assertEquals("2022", text(info, R.id.year_text));
		closeTrackInfo(page);

		rowMenu(page, 4, R.string.audio_context_menu_track_info);
		info = trackInfo(page);
		String separator = System.getProperty("line.separator");
		// The stream title is its name, a blank line and the song title from 7.html, joined with
		// the platform line separator.
		assertEquals("Podcast radio" + separator + separator + "Test Signal Ensemble - Tone A", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online" + separator));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
		assertFalse(visible(info, R.id.artist_text));
		assertEquals("The podcast's live radio stream.", text(info, R.id.description_text));
		closeTrackInfo(page);

		// without its status page the stream shows title and description, and is not asked again,
		// also after a rotation, which keeps the dialog
		withRadioDown(() -> streamInfoWithoutStatus(page));
		// The radio is back, but the stream's address is remembered as failed, so the lookup is
		// not tried again.
		rowMenu(page, 4, R.string.audio_context_menu_track_info);
		trackInfo(page);
		controller.recreate();
		run();
		Audio549032 rotated = controller.get();
		// The dialog open across the recreate is shown again by the new page.
		info = trackInfo(rotated);
		assertEquals("Podcast radio", text(info, R.id.title_text));
		closeTrackInfo(rotated);
		streamInfoWithoutStatus(rotated);

		// the asset, rotated before its lookup ends: looked up again before the playlist is back
		pick(rotated, 0, R.string.audio_context_menu_track_info);
		controller.recreate();
		rotated = controller.get();
		// The lookup is read before run handles the reload, showing that it does not wait for the
		// playlist.
		assertEquals("Test Signal Ensemble", text(trackInfo(rotated), R.id.artist_text));
		run();
		closeTrackInfo(rotated);

		// nothing to look up
		rotated.showDialog(3);
		idle();
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsSoundAsksForWriteSettingsThenStartsSetRingtoneServiceAndRefusesStreams() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is granted in advance, so write-settings is the only thing the page asks for.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		setCanWrite(false);
		Audio549032 page = open();
		rowMenu(page, 0, R.string.audio_context_menu_notification_sound);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.mivorio.dev614087.app991435", settings.getDataString());
		assertTrue(otherIntents.isEmpty());

		setCanWrite(true);
		// After the settings screen returns with writing allowed, the pending notification choice
		// for row 0 starts SetRingtoneService.
		shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
		run();
		Intent set = otherIntents.get(0);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		AudioItem item = set.getParcelableExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_ITEM");
		assertEquals("audio/tone_a.wav", item.uri);
		// An asset is sent with an empty folder string.
		assertEquals("", set.getStringExtra("com.mivorio.dev614087.app991435.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.mivorio.dev614087.app991435.SetRingtoneService.RINGTONE_TYPE", 0));

		rowMenu(page, 4, R.string.audio_context_menu_alarm_sound);
		// A stream is refused with a toast naming the sound type, and no further intent is
		// started.
		assertEquals("A live stream cannot be set as " + page.getString(R.string.alarm_sound) + ".", ShadowToast.getTextOfLatestToast());
		assertEquals(1, otherIntents.size());
	}
}
