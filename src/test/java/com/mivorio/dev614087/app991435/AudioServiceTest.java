/*
 * Drives the real AudioService under Robolectric, where the shadow MediaPlayer gives every source
 * a DURATION-long track that is ready PREPARE_DELAY ms after it is prepared, except the source
 * held in `broken`. A local receiver records every service broadcast in order, and the helpers
 * read that record back. setUp binds the service the way the pages do and keeps the bound
 * instance. Each test sends commands through onStartCommand and then moves the main looper's clock
 * with idle(), which is what lets preparation, completion and error callbacks fire.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService: controls and their broadcasts, repeat and shuffle, errors, reloading a playlist, notification. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * X is the prefix of the intent extra keys and B is the prefix of the broadcast actions; both
	 * are joined to a short name, as in X + "TRACK_INDEX".
	 */
	private static final String X = "com.mivorio.dev614087.app991435.extra.";
	private static final String B = "com.mivorio.dev614087.app991435.broadcast.";
	/**
	 * Used as the playlist id and also as the class the notification must reopen, as the
	 * notification test checks.
	 */
	private static final String PAGE = "com.mivorio.dev614087.app991435.Audio548851";
	/**
	 * Track length in ms for every ordinary source, so a track ends after PREPARE_DELAY + DURATION
	 * of looper time.
	 */
	private static final int DURATION = 10000;
	/**
	 * Milliseconds the shadow player takes to prepare; until they pass, the service only reports
	 * Preparing.
	 */
	private static final int PREPARE_DELAY = 100;

	/**
	 * Gives real, empty files, so tracks of type "file" point at paths that exist; the folder is
	 * removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every received broadcast in arrival order; the unplayable-track test clears it between
	 * rounds so that last() only sees the current round.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Entries are added on the main thread, so a broadcast is only seen after the looper has run,
	 * which is why start() idles.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/** A source that opens but fails once it plays. */
	private DataSource broken;
	/**
	 * Only consulted when a source equals `broken`, so it stays null, and unused, in tests that
	 * never set `broken`.
	 */
	private ShadowMediaPlayer.MediaInfo brokenInfo;
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// While `broken` is null, equals(null) is false and every source gets the default
		// DURATION/PREPARE_DELAY info.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> dataSource.equals(broken) ?
			brokenInfo : new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE_DELAY));
		// Listens for the five service broadcasts; adding CATEGORY_DEFAULT lets broadcasts that
		// carry that category still match the filter.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(B + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		// bound as the pages bind it
		Intent bind = new Intent("com.mivorio.dev614087.app991435.audio.action.START", null, app, AudioService.class);
		bind.putExtra(X + "PLAYER_TYPE", 0);
		// create() runs onCreate only; onStartCommand is called explicitly by start().
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The binder is a LocalBinder whose serviceRef holds the service instance, and the tests
		// drive that instance directly.
		service = (AudioService) ((LocalBinder) controller.get().onBind(bind)).serviceRef.get();
	}

	@After
	public void tearDown() {
		// Runs onDestroy so each test ends the service it created before the next one builds
		// another.
		controller.destroy();
	}

	/**
	 * Makes one empty file per track, titled "Track 0" upwards with an empty description and type
	 * "file"; for example, playlist(3) gives Track 0, Track 1 and Track 2 under id PAGE.
	 */
	private Playlist playlist(int tracks) throws IOException {
		String[] files = new String[tracks], titles = new String[tracks], descriptions = new String[tracks], types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = tmp.newFile("track" + i + ".mp3").getAbsolutePath();
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "file";
		}
		return new Playlist.Builder(PAGE, "Test").addTracks(files, titles, descriptions, types).build();
	}

	/**
	 * A negative index leaves TRACK_INDEX out, which is how the pause, stop, next and previous
	 * commands are sent; idle(0) only runs what is due now, so a preparation is still pending
	 * afterwards.
	 */
	private void start(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index >= 0)
			intent.putExtra(X + "TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	/**
	 * Advances the shadow main looper by ms and runs every task that falls due in that span;
	 * idle(0) runs only the tasks already due.
	 */
	private void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** STATE names broadcast so far, in order. */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if ((B + "STATE_CHANGED").equals(intent.getAction()))
				states.add(intent.getStringExtra(X + "STATE"));
		}
		return states;
	}

	/**
	 * Returns the latest broadcast with that action, or null if none has arrived yet.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if ((B + action).equals(intent.getAction()))
				found = intent;
		}
		return found;
	}

	private String playingTitle() {
		return service.getCurrentItem().title;
	}

	@Test
	public void playPauseResumeSeekStop() throws IOException {
		Playlist playlist = playlist(3);
		service.setPlaylist(playlist);
		// Starting from 0 with resume off makes the position after idle(2000) exactly 2000.
		service.startPosition = 0;
		service.setResume(false);

		// Right after PLAY only Preparing has been broadcast; the now-playing text and
		// TRACK_CHANGED are already sent before preparation ends.
		start(service.getPlayAction(), 1);
		assertEquals(List.of("Preparing"), states());
		assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "NOW_PLAYING_TEXT"));
		assertNotNull(last("TRACK_CHANGED"));
		idle(PREPARE_DELAY);
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(service.isPlaying() && service.isPrepared());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertEquals("Track 1", service.getNowPlayingText());
		assertEquals(DURATION, service.getDuration());

		// 2000 ms of looper time moves the shadow player's position by 2000 ms, which the pause
		// then freezes.
		idle(2000);
		start(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		int pausedAt = service.getCurrentPosition();
		assertEquals(2000, pausedAt);

		// the play button sends PLAY for the current index: the paused track goes on where it was
		start(service.getPlayAction(), playlist.getCurrentIndex());
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
		assertEquals(pausedAt, service.getCurrentPosition());

		// The seek is broadcast with its target; 1000 ms more of playback then gives 5000 + 1000 =
		// 6000.
		service.seekTo(5000);
		idle(0);
		assertEquals(5000, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));
		idle(1000);
		assertEquals(6000, service.getCurrentPosition());

		// After STOP the player is no longer prepared, and the position reads -1.
		start(service.getStopAction(), -1);
		assertEquals("Stopped", states().get(states().size() - 1));
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void playingKeepsForegroundNotificationThatReopensThePage() throws IOException {
		service.setPlaylist(playlist(1));
		start(service.getPlayAction(), 0);
		idle(PREPARE_DELAY);

		// Playing puts the service in the foreground; the content intent's saved intent names the
		// PAGE class and carries fromNotification = true.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		Intent page = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PAGE, page.getComponent().getClassName());
		assertTrue(page.getBooleanExtra("fromNotification", false));

		// STOP also leaves the foreground.
		start(service.getStopAction(), -1);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousFollowThePlayOrder() throws IOException {
		Playlist playlist = playlist(5);
		service.setPlaylist(playlist);
		start(service.getPlayAction(), 0);
		idle(PREPARE_DELAY);

		// With shuffle off, next and previous step by one index: 0 to 1 and back to 0.
		start(service.getNextAction(), -1);
		idle(PREPARE_DELAY);
		assertEquals("Track 1", playingTitle());
		assertTrue(service.isPlaying());
		start(service.getPreviousAction(), -1);
		idle(PREPARE_DELAY);
		assertEquals("Track 0", playingTitle());

		// shuffled: next walks the playlist's own shuffled order, each track once
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		List<Integer> expected = new ArrayList<>();
		int first = playlist.getCurrentIndex();
		for (int i = 1; i < 5; i++) {
			playlist.advance(Playlist.AddMode.MANUAL);
			expected.add(playlist.getCurrentIndex());
		}
		playlist.setCurrentIndex(first);
		List<Integer> played = new ArrayList<>();
		for (int i = 1; i < 5; i++) {
			start(service.getNextAction(), -1);
			idle(PREPARE_DELAY);
			// indexOf maps the service's current item back to its playlist index so it can be
			// compared with the expected list.
			played.add(playlist.indexOf(service.getCurrentItem()));
		}
		assertEquals(expected, played);
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() throws IOException {
		Playlist playlist = playlist(2);
		service.setPlaylist(playlist);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		start(service.getPlayAction(), 1);
		// PREPARE_DELAY + DURATION reaches the end of Track 1; the second idle lets the repeated
		// track finish preparing.
		idle(PREPARE_DELAY + DURATION);
		idle(PREPARE_DELAY);
		assertEquals("Track 1", playingTitle());
		assertTrue(service.isPlaying());

		// Track 1 is the last of two, so ALL_TRACKS wraps around to Track 0 at its end.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(DURATION);
		idle(PREPARE_DELAY);
		assertEquals("Track 0", playingTitle());
		assertTrue(service.isPlaying());

		// With OFF, Track 0 moves on to Track 1, and the end of the last track stops playback and
		// broadcasts Stopped.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		idle(DURATION);
		idle(PREPARE_DELAY);
		assertEquals("Track 1", playingTitle());
		idle(DURATION);
		idle(PREPARE_DELAY);
		assertTrue(service.isStopped());
		assertEquals("Stopped", states().get(states().size() - 1));
	}

	@Test
	public void unplayableTrackStopsAndSendsError() throws IOException {
		Playlist playlist = playlist(2);
		// Track 0 fails at setDataSource itself, while track 1 opens and prepares but hits a
		// scheduled error 1000 ms into playback.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).uri), new IOException("setDataSource failed"));
		broken = DataSource.toDataSource(playlist.getItem(1).uri);
		brokenInfo = new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE_DELAY);
		brokenInfo.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		service.setPlaylist(playlist);

		for (int index = 0; index < 2; index++) {
			broadcasts.clear();
			start(service.getPlayAction(), index);
			// PREPARE_DELAY + 1000 is long enough for track 1's scheduled error; track 0 fails
			// earlier, before preparing.
			idle(PREPARE_DELAY + 1000);
			Intent error = last("ERROR");
			assertNotNull("track " + index, error);
			// The error message names the failing track's title.
			assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("Track " + index));
			assertTrue(service.isStopped());
			// Stopped comes first: the page clears its title on Stopped, then shows the error
			assertTrue(broadcasts.indexOf(last("STATE_CHANGED")) < broadcasts.indexOf(error));
			assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(X + "STATE"));
		}
	}

	@Test
	public void playOfAPlaylistNotHeldLoadsItThenPlays() throws IOException {
		Playlist loaded = playlist(3);
		// The load request is addressed to the manager class by name, and the service receives it
		// wrapped in a PendingIntent.
		Intent load = new Intent("com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.action.LOAD");
		load.setClassName(app, "com.mivorio.dev614087.app991435.Audio548851_PlaylistManager");
		Intent play = new Intent("com.mivorio.dev614087.app991435.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(X + "TRACK_INDEX", 2);
		play.putExtra(X + "PLAYER_TYPE", 0);
		play.putExtra(X + "PLAYLIST_ID", PAGE);
		play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.");
		play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
		// The PLAY names a playlist id the service does not hold, together with how to reload it.
		service.onStartCommand(play, 0, 1);
		idle(0);

		// The service fires the load intent, and the shadow application records it as a started
		// service; it stays Stopped until the playlist arrives.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// Handing the loaded playlist to the static callback makes the service play the waiting
		// TRACK_INDEX 2.
		AudioService.onPlaylistLoaded(loaded);
		idle(PREPARE_DELAY);
		assertSame(loaded, service.getPlaylist());
		assertEquals("Track 2", playingTitle());
		assertTrue(service.isPlaying());
	}
}
