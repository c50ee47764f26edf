/*
 * Each test follows one path: a command is started on the bound AudioCacheService, the service it
 * starts in turn is picked from the recorded started intents and run, the test waits for the
 * matching broadcast, then checks the cache's entries and the files on disk. The received list,
 * the release latch and the startId counter are shared by the helpers, and nextStarted consumes
 * recorded intents, so the order of helper calls matters. tearDown clears the static cache
 * registrations so no test sees another's index.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The cache jobs through AudioCacheService's own intents and binder. The services it starts are
 * taken from the recorded started-service intents and run; their broadcasts are read on a
 * LocalBroadcastManager receiver. Downloads come from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every action and extra name; await's failure message strips it off.
	 */
	private static final String P = "com.mivorio.dev614087.app991435.";
	/**
	 * Both /track.mp3 and each half of /slow.mp3 are this size, so a finished track file and the
	 * PROGRESS total must equal it.
	 */
	private static final int TRACK_SIZE = 3 * 1024 * 1024;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Holds /slow.mp3 after its first half until the test counts down or ten seconds pass;
	 * tearDown counts down too so no server thread stays blocked.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written on a server thread and read on the test thread.
	 */
	private volatile String acceptHeader;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * A pool rather than the server's default single thread, so /track.mp3 can still be served
	 * while a /slow.mp3 exchange is blocked on the latch.
	 */
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;
	private int startId;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 takes a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(serverThreads);
		server.createContext("/track.mp3", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, TRACK_SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[TRACK_SIZE]);
			}
		});
		server.createContext("/page.mp3", exchange -> {
			// An HTML answer under an .mp3 name, so only the content type shows the download is
			// not audio.
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			byte[] page = "<html><body>Sign in to the network</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		// sends the first chunk, then waits for the test before the rest
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces twice TRACK_SIZE but sends half, so the downloader is still reading when
			// the cancel test cancels.
			exchange.sendResponseHeaders(200, 2 * TRACK_SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[TRACK_SIZE]);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[TRACK_SIZE]);
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"LOADED", "CANCELLED", "SAVED", "ERROR"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
		// Intent filters need every category an intent carries, so broadcasts sent with the
		// default category would otherwise not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		bindCache();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a process-wide singleton: no receiver may outlive its test
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		release.countDown();
		server.stop(0);
		serverThreads.shutdownNow();
		// Clears the registration for every cache file name the tests use.
		for (String name : new String[] {"audio_cache.dat", "Audio548851_cache.dat", "a.dat", "b.dat"})
			AudioCacheService.registerCache(name, null);
	}

	private void bindCache() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The LocalBinder's serviceRef yields the service itself, so tests call its methods
		// directly.
		cache = (AudioCacheService) ((LocalBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
	}

	private void start(String action, String uri) {
		// Each command gets a fresh start id, as on a device, so a service stopping itself by id
		// behaves the same.
		controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, ++startId);
	}

	/** The next intent AudioCacheService (or a service it started) sent to cls, skipping the others. */
	private Intent nextStarted(Class<?> cls) {
		// getNextStartedService removes each intent it returns, so intents for other classes
		// skipped here are lost for later calls.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (cls.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	/** Starts cls with its next recorded intent; an IntentService does its work on its own thread. */
	private <T extends Service> ServiceController<T> run(Class<T> cls) {
		Intent intent = nextStarted(cls);
		assertNotNull(cls.getSimpleName() + " was not started", intent);
		// A new instance, so start id 1 is its first.
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	/** Runs the loopers until a broadcast whose action ends with suffix arrives, and takes it. */
	private Intent await(String suffix) throws InterruptedException {
		// Ten-second deadline; each pass idles the main looper so posted broadcasts and callbacks
		// run, and the sleep leaves time to the downloader's own thread.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received)
				if (intent.getAction().endsWith(suffix)) {
					// Removed so a second await for the same suffix needs a new broadcast, as the
					// cancel test's two CANCELLED do; returning at once avoids modifying the list
					// during further iteration.
					received.remove(intent);
					return intent;
				}
			Thread.sleep(5);
		}
		List<String> got = new ArrayList<>();
		for (Intent intent : received)
			got.add(intent.getAction().substring(P.length()));
		fail("no " + suffix + " broadcast; got " + got);
		return null;
	}

	private boolean got(String suffix) {
		// Neither waits nor idles: only broadcasts already received count.
		for (Intent intent : received)
			if (intent.getAction().endsWith(suffix))
				return true;
		return false;
	}

	/** A download as a step of the other jobs: returns the cached file's path. */
	private String download(String uri) throws InterruptedException {
		start("DOWNLOAD", uri);
		run(FileDownloader.class);
		// The cached file's path comes from the DOWNLOADED broadcast's TO_PATH extra.
		return await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
	}

	@Test
	public void download_cachesTheTrack_thenSkipsItWithoutNetwork() throws Exception {
		String uri = base + "/track.mp3";
		start("DOWNLOAD", uri);
		// The foreground notification is up as soon as the command arrives, before the downloader
		// runs.
		assertNotNull("downloading notification", shadowOf(cache).getLastForegroundNotification());
		run(FileDownloader.class);
		assertEquals(uri, await("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
		Intent progress = await("FileDownloader.broadcast.PROGRESS");
		assertEquals(TRACK_SIZE, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

		assertEquals("audio/*", acceptHeader);
		assertEquals(TRACK_SIZE, new File(path).length());
		assertTrue(path.startsWith(cache.getCacheDirectory()));
		assertEquals(path, cache.getFilePath(uri));
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
		assertTrue("notification gone after the last download", shadowOf(cache).isForegroundStopped());

		// cached and on disk -> no downloader, no notification
		received.clear();
		start("DOWNLOAD", uri);
		assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(nextStarted(FileDownloader.class));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void download_ofAnHtmlAnswer_isAnErrorAndCachesNothing() throws Exception {
		String uri = base + "/page.mp3";
		start("DOWNLOAD", uri);
		run(FileDownloader.class);
		Intent error = await("AudioCache.broadcast.ERROR");

		// The error names the URI in extra.FILE and carries the refused content type in its
		// message.
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
		String path = cache.getFilePath(uri);
		assertFalse(new File(path).exists());
		// Neither the final file nor its .part file is left behind.
		assertFalse(new File(path + ".part").exists());
		assertFalse(got("DOWNLOADED"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelDownload_stopsTheRunningDownloadAndLeavesNoFile() throws Exception {
		String uri = base + "/slow.mp3";
		start("DOWNLOAD", uri);
		ServiceController<FileDownloader> downloader = run(FileDownloader.class);
		await("FileDownloader.broadcast.PROGRESS");
		String queued = base + "/track.mp3";
		start("DOWNLOAD", queued);
		// The second download reaches the same running downloader as start id 2, queued behind the
		// blocked one.
		downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);

		// The cancel reaches the downloader as start id 3; since a queued download remains, it
		// must not stop itself.
		cache.cancelDownload(uri);
		downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 3);
		assertFalse("the queued download is kept", shadowOf(downloader.get()).isStoppedBySelf());
		// Lets the slow answer finish so the downloader notices the cancel and moves on to the
		// queued track.
		release.countDown();
		await("FileDownloader.broadcast.CANCELLED");
		await("FileDownloader.broadcast.CANCELLED"); // the second one comes when the download has stopped
		assertEquals(queued, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle(); // the queued cancel request too

		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
		assertFalse(cache.isCached(uri));
		String path = cache.getFilePath(uri);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		// The queued track's DOWNLOADED was already taken by await, so any left would belong to
		// the cancelled URI.
		assertFalse(got("AudioCache.broadcast.ERROR"));
		assertFalse(got("AudioCache.broadcast.DOWNLOADED"));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// a cancel without extras, meant for whatever runs
		Robolectric.buildService(FileDownloader.class).create().get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
		// With no FROM_URI given, the CANCELLED broadcast carries none either.
		assertNull(await("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
	}

	@Test
	public void delete_removesTheCachedFile() throws Exception {
		String uri = base + "/track.mp3";
		String path = download(uri);

		start("DELETE", uri);
		Intent deleted = await("AudioCache.broadcast.DELETED");

		assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void cacheIndex_isSaved_loadedBack_andOldPageIndexMerged() throws Exception {
		String uri1 = base + "/one.mp3";
		String uri2 = base + "/two.mp3";
		// Setting the current file starts AudioCacheLoader; with no file written yet it answers
		// ERROR with an empty FILE extra.
		cache.setCurrent("audio_cache.dat");
		run(AudioCacheLoader.class);
		assertEquals("", await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE")); // no file yet

		cache.setItemValueWithStatus(uri1, 1234, CacheItem.CacheState.PAUSED);
		// SAVE_CACHE starts AudioCacheSaver, which runs in the foreground and reports the file it
		// wrote in SAVED.
		controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, ++startId);
		ServiceController<AudioCacheSaver> saver = run(AudioCacheSaver.class);
		assertNotNull("saver in the foreground", shadowOf(saver.get()).getLastForegroundNotification());
		assertEquals("audio_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		// an old per-page index holding another track
		AudioCacheMap old = new AudioCacheMap(1024, null);
		old.setStatus(uri2, CacheItem.CacheState.DOWNLOADED);
		old.writeFile(app, "Audio548851_cache.dat");

		// a new service instance reads the saved index back, keeping what it gathered before
		controller.destroy();
		// Unregistering the saved name makes the new instance read the index back from disk rather
		// than reuse the old in-memory one.
		AudioCacheService.registerCache("audio_cache.dat", null);
		bindCache();
		// Added before loading, and still QUEUED after it, so a load merges into what the service
		// holds instead of replacing it.
		cache.setItemStatus(base + "/three.mp3", CacheItem.CacheState.QUEUED);
		cache.setCurrent("audio_cache.dat");
		run(AudioCacheLoader.class);
		assertEquals("audio_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertEquals(1234, cache.getItem(uri1).value);
		assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(uri1).state);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(base + "/three.mp3").state);

		// Merging the old per-page index keeps uri1 and adds uri2 as DOWNLOADED.
		cache.loadAndMerge("Audio548851_cache.dat");
		run(AudioCacheLoader.class);
		assertEquals("Audio548851_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(cache.hasItem(uri1));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri2).state);
		File oldFile = app.getFileStreamPath("Audio548851_cache.dat");
		// The old file is deleted after LOADED arrives, so the test polls up to 1000 times 5 ms,
		// idling the main looper each time.
		for (int i = 0; i < 1000 && oldFile.exists(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("old index deleted", oldFile.exists());
		// The merged file name is then recorded with a notfound_ key in the service's preferences.
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Audio548851_cache.dat", false));
	}

	@Test
	public void downloadForAnotherCacheFile_isRecordedThereAndAutoplays() throws Exception {
		String uri = base + "/track.mp3";
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
		cache.setCurrent("a.dat");
		// The PLAY intent travels as a PendingIntent, to be sent once the download finishes.
		controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
				.putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)))
				.startCommand(0, ++startId);
		Intent downloaderIntent = nextStarted(FileDownloader.class);
		// The result must go to a.dat, the file current when the download began, not b.dat.
		cache.setCurrent("b.dat"); // the page switches cache while the download runs

		Robolectric.buildService(FileDownloader.class, downloaderIntent).create().startCommand(0, 1);
		String path = await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		// FileDownloader's DOWNLOADED alone does not touch the current cache, b.dat;
		// AudioCacheUpdater then records the entry, in the foreground.
		assertFalse(cache.hasItem(uri));
		ServiceController<AudioCacheUpdater> updater = run(AudioCacheUpdater.class);
		assertNotNull("updater in the foreground", shadowOf(updater.get()).getLastForegroundNotification());
		assertEquals(uri, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));

		Intent autoplay = shadowOf(app).getNextStartedService();
		// Other recorded started services are skipped until the PLAY intent is found.
		while (autoplay != null && !(P + "audio.action.PLAY").equals(autoplay.getAction()))
			autoplay = shadowOf(app).getNextStartedService();
		assertNotNull("autoplay intent sent", autoplay);
		// The entry in a.dat is kept, points at the downloaded file and is DOWNLOADED, and a.dat
		// was written to disk.
		CacheItem item = AudioCacheService.findCache("a.dat").getItem(uri);
		assertTrue(item.keep);
		assertEquals(path, item.fileName);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(app.getFileStreamPath("a.dat").length() > 0);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void past1024Entries_theLeastRecentlyUsedFileIsEvicted() throws Exception {
		String uri = base + "/track.mp3";
		String path = download(uri);
		received.clear();
		// 1024 new entries on top of the downloaded track pass the limit, so the oldest entry, the
		// track, is evicted and its file deleted.
		for (int i = 0; i < 1024; i++)
			cache.setItemStatus(base + "/queued" + i + ".mp3", CacheItem.CacheState.QUEUED);

		Intent deleted = await("AudioCache.broadcast.DELETED");
		assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(cache.hasItem(uri));
		assertTrue(cache.hasItem(base + "/queued0.mp3"));
		// await removed the one DELETED, so none beyond it was sent.
		assertFalse(got("AudioCache.broadcast.DELETED"));
	}
}
