/*
 * Exercises the metadata tasks end to end: a stream's status lookup against a local HttpServer,
 * and ID3v1 tag reading from an asset, temp files, a file URI and HTTP. Each test starts a task
 * and calls finish(), which waits for the background work and then idles the main looper so the
 * result reaches the listener or list in the order the tasks ran. Server handler threads read
 * statusPage and file after the test thread sets them, hence volatile.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The track-info lookups: a stream's Shoutcast 7.html statistics, and the ID3v1 tags of assets, files and URLs. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private volatile String statusPage;
	private volatile byte[] file;
	private String base;

	@Before
	public void startServer() throws IOException {
		// Port 0 binds any free loopback port and backlog 0 means the system default; base is
		// built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Like Shoutcast: browsers get the status page, other clients the audio.
		server.createContext("/7.html", e -> {
			String agent = e.getRequestHeaders().getFirst("User-Agent");
			if (statusPage == null) {
				e.sendResponseHeaders(404, -1);
			} else {
				// Only a User-Agent containing Mozilla gets the status page, so parsing succeeds
				// only if the task sends one; other clients get text with no statistics.
				byte[] body = (agent != null && agent.contains("Mozilla") ? statusPage : "ID3 audio bytes")
						.getBytes(StandardCharsets.UTF_8);
				e.sendResponseHeaders(200, body.length);
				e.getResponseBody().write(body);
			}
			e.close();
		});
		server.createContext("/file.mp3", e -> {	// ignores Range: the whole file comes
			e.sendResponseHeaders(200, file.length);
			e.getResponseBody().write(file);
			e.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Waits for the task's work, then lets the main thread deliver its result. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get throws TimeoutException after 10 seconds; without idle the result posted to the main
		// thread would never be delivered.
		task.get(10, TimeUnit.SECONDS);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records the calls of a stream lookup in order. */
	private static class Listener implements MetadataFetchTask.DownloadListener {
		final List<Object> calls = new ArrayList<>();

		@Override
		public void onMetadataDownloaded(PlaylistItemData data) {
			calls.add(data);
		}

		@Override
		public void onError(String url, int errorCode) {
			calls.add(url + " " + errorCode);
		}
	}

	@Test
	public void streamStatisticsAreParsedFromThe7HtmlPage() throws Exception {
		// Fields in order: 3 current, 1 status, 5 peak, 32 max, 4 unique, 128 bitrate, then the
		// title, whose own commas must survive, so only the first six commas split fields.
		statusPage = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "3,1,5,32,4,128,Band, The - Song, with commas</body></html>";
		Listener listener = new Listener();
		// /;stream.mp3 matches no context here, so the statistics can only come from the task
		// asking /7.html on the same host.
		finish(new MetadataFetchTask(listener).execute(base + "/;stream.mp3"));

		assertEquals(1, listener.calls.size());
		PlaylistItemData data = (PlaylistItemData)listener.calls.get(0);
		assertEquals(3, data.currentListeners);
		assertEquals(1, data.status);
		assertEquals(5, data.peakListeners);
		assertEquals(32, data.maxListeners);
		assertEquals(4, data.uniqueListeners);
		assertEquals(128, data.bitrate);
		assertEquals("Band, The - Song, with commas", data.getSongTitle());
	}

	@Test
	public void streamWithoutStatisticsReportsTheStreamUrlThenEmptyData() throws Exception {
		String stream = base + "/stream";
		statusPage = "<html><body>Shoutcast admin login</body></html>";
		Listener listener = new Listener();
		finish(new MetadataFetchTask(listener).execute(stream));
		// A page without statistics gives -3 and the 404 gives -1, each followed by the one shared
		// empty object, hence assertSame.
		assertEquals(stream + " -3", listener.calls.get(0));
		assertSame(PlaylistItemData.empty(), listener.calls.get(1));

		statusPage = null;
		listener = new Listener();
		finish(new MetadataFetchTask(listener).execute(stream));
		assertEquals(stream + " -1", listener.calls.get(0));
		assertSame(PlaylistItemData.empty(), listener.calls.get(1));
	}

	@Test
	public void assetTagsAreReadFromTheId3v1Tag() throws Exception {
		List<TrackInfo> results = new ArrayList<>();
		// ID3v1 keeps its tag in a file's last 128 bytes; a tone without one gives null, which the
		// list keeps.
		finish(new AssetMetadataTask(results::add).execute(context.getAssets().openFd("audio/tone_c.wav")));
		finish(new AssetMetadataTask(results::add).execute(context.getAssets().openFd("audio/tone_plain.wav")));

		TrackInfo info = results.get(0);
		assertEquals("Tone C", info.title);
		assertEquals("Harmonic Bells", info.artist);
		assertEquals("Chime Studies", info.album);
		assertEquals("2023", info.year);
		assertEquals("Classical", info.genre);
		assertNull(results.get(1));
	}

	@Test
	public void fileTagsAreReadFromPathsFileUrisAndUrls() throws Exception {
		File tagged = File.createTempFile("tagged", ".wav");
		File plain = File.createTempFile("plain", ".wav");
		try (InputStream a = context.getAssets().open("audio/tone_a.wav");
				InputStream p = context.getAssets().open("audio/tone_plain.wav")) {
			Files.write(tagged.toPath(), a.readAllBytes());
			Files.write(plain.toPath(), p.readAllBytes());
		}
		// a remote file longer than the reader's buffer, tag at its very end
		byte[] tag = Files.readAllBytes(tagged.toPath());
		// 40000 zero bytes with the 128 tag bytes copied to offsets 39872 to 39999.
		file = new byte[40000];
		System.arraycopy(tag, tag.length - 128, file, file.length - 128, 128);

		List<TrackInfo> results = new ArrayList<>();
		finish(new FileMetadataTask(results::add).execute(tagged.getAbsolutePath()));
		// toURI gives a file: URI string, the second form of input the task accepts.
		finish(new FileMetadataTask(results::add).execute(plain.toURI().toString()));
		finish(new FileMetadataTask(results::add).execute(base + "/file.mp3"));

		assertEquals("Tone A", results.get(0).title);
		assertEquals("Test Signal Ensemble", results.get(0).artist);
		assertEquals("Other", results.get(0).genre);
		assertNull(results.get(1));
		assertEquals("Reference Tones", results.get(2).album);
		assertEquals("2021", results.get(2).year);
		tagged.delete();
		plain.delete();
	}
}
