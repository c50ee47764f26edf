/*
 * Runs playlist manager requests synchronously by calling onHandleIntent on the test thread and
 * then idling the main looper so their local broadcasts arrive. A receiver listens for the five
 * broadcasts of all seven managers. The tests check the broadcasts, the STATUS each manager stores
 * in its shared preferences, the file in the app's private files directory, and each manager's
 * static current playlist. That static playlist outlives a test, so listen() clears it first.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers' jobs (LOAD, EXPAND, SAVE, CANCEL, the static status readers), driven
 * through Audio548851_PlaylistManager; the other managers only where their code differs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.mivorio.dev614087.app991435.Audio548851.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev614087.app991435.PlaylistManager.extra.";
	private static final String FILE = "Audio548851_playlist.json";
	private static final String PAGE = "com.mivorio.dev614087.app991435.Audio548851";
	/**
	 * Suffixes substituted into the "Audio" class, preference and action names, one per manager.
	 */
	private static final String[] PAGES = {"548851", "549032", "549050", "549058", "549064", "549079", "549083"};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		// The current playlist is static and would otherwise carry over from an earlier test.
		Audio548851_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String page : PAGES)
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				filter.addAction("com.mivorio.dev614087.app991435.Audio" + page + ".PlaylistManager.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Two asset tracks under id PAGE with a null title.
	 */
	private static Playlist playlist() {
		return new Playlist.Builder(PAGE, null).addTracks(new String[] {"a.mp3", "b.mp3"},
			new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
	}

	private Audio548851_PlaylistManager manager() {
		return Robolectric.buildService(Audio548851_PlaylistManager.class).create().get();
	}

	/** Runs one request on the test thread, as the worker would, and returns what it broadcast. */
	private List<Intent> handle(Audio548851_PlaylistManager manager, Intent intent) {
		broadcasts.clear();
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(broadcasts);
	}

	private Intent request(String action, String filename) {
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio548851_PlaylistManager.class);
		// Leaving filename null sends the request without a FILENAME extra, which the LOAD test
		// below uses.
		if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	/**
	 * A null status skips the STATUS check, for broadcasts that are not expected to carry one.
	 */
	private static void assertBroadcast(Intent intent, String name, PlaylistStatus status) {
		assertEquals(PREFIX + "broadcast." + name, intent.getAction());
		if (status != null) assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
	}

	private void writeFile(String name, String text) throws Exception {
		try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/** Moves the saved timestamp back by ageMs. */
	private void age(long ageMs) throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
		writeFile(FILE, json.put("timestamp", loader.timestamp - ageMs).toString());
	}

	@Test
	public void saveThenLoadAFreshFile() {
		Audio548851_PlaylistManager manager = manager();
		Playlist saved = playlist();
		saved.setCurrentIndex(1);
		Audio548851_PlaylistManager.setCurrentPlaylist(saved);
		// SAVE sends exactly one PLAYLIST_SAVED naming the file and stores SAVED.
		List<Intent> sent = handle(manager, request("SAVE", FILE));
		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), "PLAYLIST_SAVED", null);
		assertEquals(FILE, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio548851_PlaylistManager.readStatus(app));

		Audio548851_PlaylistManager.setCurrentPlaylist(null);
		// A fresh LOAD restores equal contents and the saved current index of 1, and stores FRESH.
		sent = handle(manager, request("LOAD", FILE));
		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), "PLAYLIST_LOADED", null);
		assertEquals(PAGE, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio548851_PlaylistManager.readStatus(app));
		Playlist loaded = Audio548851_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.hasSameContents(saved));
		assertEquals(1, loaded.getCurrentIndex());
	}

	@Test
	public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
		Audio548851_PlaylistManager manager = manager();
		Audio548851_PlaylistManager.setCurrentPlaylist(playlist());
		handle(manager, request("SAVE", FILE));
		age(25 * 60 * 60 * 1000L);
		List<Intent> sent = handle(manager, request("LOAD", FILE));
		assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		assertEquals(FILE, sent.get(0).getStringExtra(EXTRA + "FILENAME"));

		// the player's reload takes a file of any age
		Audio548851_PlaylistManager.setCurrentPlaylist(null);
		sent = handle(manager, Audio548851_PlaylistManager.createLoadIntent(app, FILE));
		assertBroadcast(sent.get(0), "PLAYLIST_LOADED", null);
		assertNotNull(Audio548851_PlaylistManager.getCurrentPlaylist());

		// A missing file is reported as NOT_FOUND.
		sent = handle(manager, request("LOAD", "Audio548851_missing.json"));
		assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

		// Truncated JSON yields ERROR_LOADING, which is both broadcast and stored.
		writeFile("Audio548851_bad.json", "{\"timestamp\": 1, \"playlist\": [");
		sent = handle(manager, request("LOAD", "Audio548851_bad.json"));
		assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio548851_PlaylistManager.readStatus(app));

		// A LOAD without FILENAME sends ERROR rather than PLAYLIST_NOT_LOADED.
		sent = handle(manager, request("LOAD", null));
		assertBroadcast(sent.get(0), "ERROR", PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void expandBroadcastsThenSaves() {
		Audio548851_PlaylistManager manager = manager();
		// The current playlist acts as the template: its id, key and author are kept, and the
		// tracks come from the array resources.
		Playlist.Builder template = new Playlist.Builder(app);
		template.id = PAGE;
		template.key = "Audio548851/playlist_0";
		template.author = "Author";
		Audio548851_PlaylistManager.setCurrentPlaylist(template.build());
		// any four string arrays do: the framework's have no feed, so nothing goes to the network
		Intent expand = request("EXPAND", FILE);
		expand.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes);
		expand.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		List<Intent> sent = handle(manager, expand);

		// With SAVE_AFTER_EXPANDING, PLAYLIST_EXPANDED comes first, followed by PLAYLIST_SAVED.
		assertEquals(2, sent.size());
		assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", null);
		assertEquals(PAGE, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertBroadcast(sent.get(1), "PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, Audio548851_PlaylistManager.readStatus(app));
		Playlist expanded = Audio548851_PlaylistManager.getCurrentPlaylist();
		assertEquals(app.getResources().getStringArray(android.R.array.emailAddressTypes).length, expanded.size());
		assertEquals("the template's properties are carried over", "Author", expanded.author);
		assertTrue(app.getFileStreamPath(FILE).exists());

		// With no template left, the same EXPAND request ends in ERROR_EXPANDING.
		Audio548851_PlaylistManager.setCurrentPlaylist(null);
		sent = handle(manager, expand);
		assertBroadcast(sent.get(0), "ERROR", PlaylistStatus.ERROR_EXPANDING);
	}

	@Test
	public void cancelStopsLoadingAndExpanding() {
		Audio548851_PlaylistManager manager = manager();
		Audio548851_PlaylistManager.setCurrentPlaylist(playlist());
		handle(manager, request("SAVE", FILE));
		// CANCEL arrives through onStartCommand, as a cancel would while the worker is busy, and
		// both following requests come back cancelled with a single ERROR each.
		manager.onStartCommand(request("CANCEL", null), 0, 1);

		List<Intent> sent = handle(manager, request("LOAD", FILE));
		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), "ERROR", PlaylistStatus.CANCELLED_LOADING);

		sent = handle(manager, request("EXPAND", FILE));
		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio548851_PlaylistManager.readStatus(app));
	}

	/**
	 * Each manager's own code: an unreadable file is an ERROR_LOADING (not a cancel, nor LOADING
	 * for ever), a PLAY waiting for the playlist gets the expanded one, and a cancelled
	 * expansion ends at CANCELLED_EXPANDING with one broadcast.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void everyManagerEndsItsLoadAndExpansionWithTheRightStatus() throws Exception {
		for (String page : PAGES) {
			String prefix = "com.mivorio.dev614087.app991435.Audio" + page + ".PlaylistManager.";
			// Each manager class is found by swapping the page suffix into PAGE's name;
			// onHandleIntent is protected, so it is called by reflection.
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(PAGE.replace("548851", page) + "_PlaylistManager");
			IntentService manager = Robolectric.buildService(type).create().get();
			Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			// The preference file is named after the action prefix without its trailing dot.
			SharedPreferences status = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);

			// Content that is not JSON must end as ERROR_LOADING in both the broadcast and the
			// stored status.
			writeFile("Audio" + page + "_bad.json", "not json");
			Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio" + page + "_bad.json");
			broadcasts.clear();
			onHandleIntent.invoke(manager, load);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(page, prefix + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
			assertEquals(page, "ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals(page, "ERROR_LOADING", status.getString("STATUS", null));

			// A PLAY for index 1 of a playlist the service does not hold leaves it waiting; after
			// the expansion, the service must hold the very same playlist object, positioned at
			// index 1.
			AudioService service = Robolectric.buildService(AudioService.class).create().get();
			Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
			play.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", 1);
			play.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_ID", PAGE.replace("548851", page));
			service.onStartCommand(play, 0, 1);
			Playlist.Builder template = new Playlist.Builder(app);
			template.id = PAGE.replace("548851", page);
			type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, template.build());
			Intent expand = new Intent(prefix + "action.EXPAND");
			for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
				expand.putExtra(EXTRA + array + "_RES_ID", android.R.array.emailAddressTypes);
			onHandleIntent.invoke(manager, expand);
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(page, type.getDeclaredMethod("getCurrentPlaylist").invoke(null), service.getPlaylist());
			assertEquals(page, 1, service.getPlaylist().getCurrentIndex());

			// Cancel, then expand again: one broadcast and a stored CANCELLED_EXPANDING.
			manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
			broadcasts.clear();
			onHandleIntent.invoke(manager, expand);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(page, 1, broadcasts.size());
			assertEquals(page, "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals(page, "CANCELLED_EXPANDING", status.getString("STATUS", null));
			service.onDestroy();
		}
	}

	@Test
	public void staticReadersFollowTheStoredStatus() {
		// Writes each status to every manager's preferences and derives the expected answers;
		// EXPANDING counts as both loading and saving, so for EXPANDING all three readers are
		// true, while SAVED makes all three false.
		for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
			for (String page : PAGES)
				app.getSharedPreferences("com.mivorio.dev614087.app991435.Audio" + page + ".PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", status.name()).commit();
			boolean loading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
			boolean saving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
			boolean expanding = status == PlaylistStatus.EXPANDING;

			assertSame(status, Audio548851_PlaylistManager.readStatus(app));
			assertEquals(loading, Audio548851_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(saving, Audio548851_PlaylistManager.isSavingOrExpanding(app));
			assertEquals(expanding, Audio548851_PlaylistManager.isExpanding(app));

			assertSame(status, Audio549032_PlaylistManager.readStatus(app));
			assertEquals(loading, Audio549032_PlaylistManager.isLoading(app));
			assertEquals(saving, Audio549032_PlaylistManager.isSaving(app));
			assertEquals(expanding, Audio549032_PlaylistManager.isExpanding(app));

			assertSame(status, Audio549050_PlaylistManager.readStatus(app));
			assertEquals(loading, Audio549050_PlaylistManager.isLoading(app));
			assertEquals(saving, Audio549050_PlaylistManager.isSaving(app));
			assertEquals(expanding, Audio549050_PlaylistManager.isExpanding(app));

			// Some managers name these readers differently (getStatus, isBusy,
			// isLoadingOrExpanding), but all follow the same rules.
			assertSame(status, Audio549058_PlaylistManager.getStatus(app));
			assertEquals(loading, Audio549058_PlaylistManager.isLoading(app));
			assertEquals(saving, Audio549058_PlaylistManager.isSaving(app));
			assertEquals(expanding, Audio549058_PlaylistManager.isExpanding(app));

			assertSame(status, Audio549064_PlaylistManager.readStatus(app));
			assertEquals(loading, Audio549064_PlaylistManager.isBusy(app));
			assertEquals(saving, Audio549064_PlaylistManager.isSaving(app));
			assertEquals(expanding, Audio549064_PlaylistManager.isExpanding(app));

			assertSame(status, Audio549079_PlaylistManager.getStatus(app));
			assertEquals(loading, Audio549079_PlaylistManager.isLoading(app));
			assertEquals(saving, Audio549079_PlaylistManager.isSaving(app));
			assertEquals(expanding, Audio549079_PlaylistManager.isExpanding(app));

			assertSame(status, Audio549083_PlaylistManager.readStatus(app));
			assertEquals(loading, Audio549083_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(saving, Audio549083_PlaylistManager.isSavingOrExpanding(app));
			assertEquals(expanding, Audio549083_PlaylistManager.isExpanding(app));
		}
	}

	@Test
	public void thePlayerReloadsItsPlaylistThroughTheManager() {
		Audio548851_PlaylistManager manager = manager();
		Audio548851_PlaylistManager.setCurrentPlaylist(playlist());
		handle(manager, request("SAVE", FILE));
		Audio548851_PlaylistManager.setCurrentPlaylist(null);

		// The service starts with no playlist, and the PLAY carries the manager's load request as
		// a PendingIntent.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra("com.mivorio.dev614087.app991435.extra.TRACK_INDEX", 1);
		play.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_ID", PAGE);
		play.putExtra("com.mivorio.dev614087.app991435.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(app, 0, Audio548851_PlaylistManager.createLoadIntent(app, FILE), 0));
		service.onStartCommand(play, 0, 1);
		assertNull(service.getPlaylist());

		// The service fired the PendingIntent, and the shadow application recorded it as a started
		// LOAD.
		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(PREFIX + "action.LOAD", load.getAction());
		// Handling that LOAD gives the service the reloaded playlist with the requested index 1,
		// and the stored status no longer reads as loading.
		handle(manager, load);
		Playlist playing = service.getPlaylist();
		assertEquals(PAGE, playing.id);
		assertEquals(1, playing.getCurrentIndex());
		assertFalse(Audio548851_PlaylistManager.isLoadingOrExpanding(app));
	}
}
