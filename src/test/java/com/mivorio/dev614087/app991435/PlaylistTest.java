/*
 * Tests the playlist model through its public calls: stepping under each repeat and shuffle mode,
 * null-safe identity checks, a save and load round trip through a JSON file in app storage, and
 * the expansion of feed entries fetched over HTTP. Feed tests use a local HttpServer that serve
 * creates on first use and adds paths to; stopServer shuts it after each test, so every test
 * starts without one. The playlist helper builds n asset tracks from their index, so two playlists
 * of the same size have equal contents and order.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model: play order and repeat, identity, the JSON store and feed expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Null until the first serve call in a test; every path that test registers shares it.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		// A zero delay stops the server at once so its port is freed; tests that never served
		// leave it null.
		if (server != null) server.stop(0);
	}

	private static Playlist playlist(int size) {
		// Four parallel arrays of equal length, as addTracks takes them: file, title, description
		// and type per track.
		String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".mp3";
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "asset";
		}
		return new Playlist.Builder("Page", "Title").addTracks(files, titles, descriptions, types).build();
	}

	private String serve(String path, int status, String contentType, String body) {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			server.start();
		}
		server.createContext(path, exchange -> respond(exchange, status, contentType, body));
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * For a 3xx status the body is the redirect target, not content: serve("/moved", 301, null,
	 * feed) answers with Location set to the feed URL and no body. Any other status sends the
	 * UTF-8 bytes with their exact length.
	 */
	private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
		if (status / 100 == 3) exchange.getResponseHeaders().set("Location", body);
		// In HttpExchange a length of -1 means no body at all, while a positive length announces a
		// fixed-length body.
		exchange.sendResponseHeaders(status, (status / 100 == 3) ? -1 : bytes.length);
		if (status / 100 != 3) try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		exchange.close();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist p = playlist(3);
		p.setCurrentIndex(2);
		// With repeat OFF and no wrap, advancing from the last index (2) leaves it at 2.
		p.advance(Playlist.AddMode.MANUAL);
		assertEquals("OFF stays at the last track", 2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the current track, so the index stays 2.
		p.advance(Playlist.AddMode.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.advance(Playlist.AddMode.MANUAL);
		assertEquals("ALL_TRACKS wraps", 0, p.getCurrentIndex());
		// Going back from index 0 wraps to the last index, 2, under ALL_TRACKS.
		p.previous();
		assertEquals("ALL_TRACKS wraps backwards", 2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		// OFF does not wrap backwards either: index 0 stays 0.
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		// Index -1 means no current track; with a sequential order the first in play order is
		// index 0.
		p.setCurrentIndex(-1);
		p.advance(Playlist.AddMode.MANUAL);
		assertEquals("no current track: the first in play order", 0, p.getCurrentIndex());
		// Indices outside 0..size-1 give null rather than throwing.
		assertNull(p.getItem(3));
		assertNull(p.getItem(-1));
	}

	@Test
	public void shuffleStartsWithTheCurrentItemAndVisitsEveryItemOnce() {
		Playlist p = playlist(20);
		Playlist sequential = playlist(20);
		p.setCurrentIndex(7);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The current item, 7, must stay current and come first in the new play order.
		p.shuffle();
		assertEquals(7, p.getCurrentIndex());
		Set<Integer> seen = new HashSet<>();
		seen.add(p.getCurrentIndex());
		// Nineteen advances after item 7 must reach each of the other 19 items once; a repeat
		// makes seen.add return false.
		for (int i = 1; i < 20; i++) {
			p.advance(Playlist.AddMode.MANUAL);
			assertTrue("visited twice: " + p.getCurrentIndex(), seen.add(p.getCurrentIndex()));
		}
		// hasSameContents ignores order, while hasSameOrder also compares the play order.
		assertTrue(p.hasSameContents(sequential));
		assertFalse("the odds of an unchanged order are 1 in 19!", p.hasSameOrder(sequential));

		p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// Shuffling in SEQUENTIAL mode restores the list order.
		p.shuffle();
		assertTrue(p.hasSameOrder(sequential));
	}

	@Test
	public void shuffleOffFollowsTheListOrderAgain() {
		Playlist p = playlist(20);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;	// as the pages turn it off
		p.setCurrentIndex(0);
		// Although play order was shuffled and not shuffled again, advance must follow list
		// indices 1 to 19 once the mode is SEQUENTIAL.
		for (int i = 1; i < 20; i++) {
			p.advance(Playlist.AddMode.MANUAL);
			assertEquals(i, p.getCurrentIndex());
		}
		p.advance(Playlist.AddMode.MANUAL);
		assertEquals("OFF stops after the last item", 19, p.getCurrentIndex());
		// Going back from 19 must give the list neighbour, 18, not the shuffled one.
		p.previous();
		assertEquals(18, p.getCurrentIndex());
	}

	@Test
	public void identityChecksAreNullSafe() {
		Playlist p = playlist(2);
		assertFalse(p.isSameAs(null));
		assertFalse(p.hasSameOrder(null));
		assertFalse(p.hasSameContents(null));
		// A builder from a Context alone, with nothing set, still builds a non-null playlist with
		// no items.
		Playlist keyed = new Playlist.Builder(RuntimeEnvironment.getApplication()).build();
		assertTrue("an empty builder gives an empty playlist", (keyed != null) && (keyed.size() == 0));
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		// The id matches the one the playlist helper gives p, and the key names a saved template;
		// p itself has no key.
		builder.id = "Page";
		builder.key = "Page/playlist_0";
		keyed = builder.build();
		assertTrue("an expanded playlist (no key) is the same as its keyed template", p.isSameAs(keyed));
		// Two keyed playlists with the same id but different keys are not the same.
		builder.key = "Page/playlist_1";
		assertFalse(keyed.isSameAs(builder.build()));
		// A different id with no key differs from p, whose id is "Page".
		builder.id = "Other";
		builder.key = null;
		assertFalse(p.isSameAs(builder.build()));

		AudioItem item = p.getItem(0);
		assertFalse(item.isSameAs(null));
		assertFalse(item.isSameAs(AudioItem.empty()));
		// An empty item does not match even another empty item.
		assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
		// areSame takes nulls: two nulls are the same, and a null and an item are not.
		assertTrue(AudioItem.areSame(null, null));
		assertFalse(AudioItem.areSame(null, item));
		// Items from separately built playlists match when built from the same file, title and
		// type: track0.mp3, "Track 0", asset.
		assertTrue(AudioItem.areSame(item, playlist(1).getItem(0)));
	}

	@Test
	public void savedPlaylistLoadsBackWhole() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Playlist.Builder builder = new Playlist.Builder("Page", "Title");
		builder.key = "Page/playlist_0";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		builder.author = "Author";
		builder.genre = "Genre";
		// The four types cover an asset, a file, an untyped http URL and a stream, so each kind
		// must survive the round trip.
		Playlist p = builder.addTracks(new String[] {"a.mp3", "/sdcard/b.mp3", "http://127.0.0.1/c.mp3", "http://127.0.0.1:8000/"},
			new String[] {"A", "B", "C", "D"}, new String[] {"a", "b", "c", "d"}, new String[] {"asset", "file", "", "stream"}).build();
		p.getItem(1).artist = "Artist";
		p.setCurrentIndex(3);
		// This time and the time read after loading bound the saved timestamp.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(p).save(ctx, "test_playlist.json");

		// A loader made without a playlist reads the file, and createPlaylist then builds a
		// playlist from what it read.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(ctx, "test_playlist.json");
		assertFalse(loader.hasFailed() || loader.isCancelled());
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist q = loader.createPlaylist(ctx);
		assertTrue(q.hasSameContents(p));
		assertTrue("play order kept", q.hasSameOrder(p));
		assertTrue(q.isSameAs(p));
		assertEquals(3, q.getCurrentIndex());
		assertEquals("Title", q.title);
		// Fields never set come back as they were built: folder as the empty string and
		// description as null.
		assertEquals("", q.folder);
		assertEquals("Author", q.author);
		assertNull(q.description);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
		// Playback state is not restored; a loaded playlist starts Stopped.
		assertEquals(AudioService.PlaybackState.Stopped, q.playbackState);
		assertEquals("Artist", q.getItem(1).artist);
		assertEquals(AudioItem.Type.FILE, q.getItem(1).type);
		assertTrue("an untyped URL is a remote file", q.getItem(2).isCacheable() && q.getItem(2).isRemote());
		assertTrue(q.getItem(3).type.isLiveStream());
		assertTrue(q.getItem(0).isAsset());

		// the item also travels in intents and saved state as a Parcelable
		Parcel parcel = Parcel.obtain();
		q.getItem(1).writeToParcel(parcel, 0);
		// Rewinds to position 0 so reading starts where writing began; without it createFromParcel
		// reads past the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameAs(q.getItem(1)));
		assertEquals("Artist", copy.artist);
		assertEquals(AudioItem.Type.FILE, copy.type);

		// With the file deleted, load must throw FileNotFoundException; returning normally reaches
		// the AssertionError instead.
		ctx.deleteFile("test_playlist.json");
		try {
			new Playlist.PlaylistLoader().load(ctx, "test_playlist.json");
			throw new AssertionError("a missing file must throw");
		} catch (java.io.FileNotFoundException expected) {
		}
	}

	@Test
	public void feedsExpandInPlace() {
		// Two audio items, a video item and channel metadata. Only the audio enclosures are
		// expected as tracks, and in feed order, so Episode 2 comes before the e1 track.
		String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Show</title><description>About the show</description><itunes:author>Host</itunes:author>"
			+ "<image><url>http://127.0.0.1/art.png</url><title>Art</title></image>"
			+ "<item><title>Episode 2</title><itunes:summary>Second</itunes:summary>"
			+ "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
			+ "<item><title>Video</title><enclosure url=\"http://127.0.0.1/v.mp4\" type=\"video/mp4\"/></item>"
			+ "<item><title></title><description>First</description>"
			+ "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";
		String feed = serve("/feed", 200, "application/rss+xml", rss);
		// The podcast entry points at /moved, so the builder must follow the 301 to reach the
		// feed.
		String moved = serve("/moved", 301, null, feed);
		// EXTINF gives a title to the first URL only; the blank line must add no track.
		String m3u = serve("/radio.m3u", 200, "audio/x-mpegurl",
			"#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1:8001/\n\nhttp://127.0.0.1:8002/\n");
		String pls = serve("/radio.pls", 200, "audio/x-scpls",
			"[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:8003/\nTitle1=Radio Three\nFile2=http://127.0.0.1:8004/\n");

		Playlist p = new Playlist.Builder("Page", null).addTracks(
			new String[] {"intro.mp3", moved, m3u, pls},
			new String[] {"Intro", "Podcast", "Radios", "More radios"},
			new String[] {"", "Feed description", "", ""},
			new String[] {"asset", "feed", "feed", "feed"}).build();

		assertNotNull(p);
		// Seven tracks: the intro, two audio items from the feed (the video is dropped), two M3U
		// URLs and two PLS files.
		assertEquals(7, p.size());
		assertEquals("intro.mp3", p.getUri(0));
		assertEquals("http://127.0.0.1/e2.mp3", p.getUri(1));
		assertEquals("Episode 2", p.getItem(1).title);
		assertEquals("Second", p.getItem(1).description);
		assertEquals("an item without a title takes the entry's", "Podcast", p.getItem(2).title);
		assertEquals("First", p.getItem(2).description);
		assertTrue(p.getItem(2).isCacheable());
		// The playlist was built with a null title; the channel's title, author, description and
		// image URL fill it in.
		assertEquals("Show", p.title);
		assertEquals("Host", p.author);
		assertEquals("About the show", p.description);
		assertEquals("http://127.0.0.1/art.png", p.artworkUrl);
		assertEquals("Radio One", p.getItem(3).title);
		// An M3U URL without an EXTINF title takes the entry's title, "Radios", and File2, which
		// has no Title2, likewise takes "More radios".
		assertEquals("Radios", p.getItem(4).title);
		assertEquals("http://127.0.0.1:8003/", p.getUri(5));
		assertEquals("Radio Three", p.getItem(5).title);
		assertEquals("More radios", p.getItem(6).title);
		for (int i = 3; i < 7; i++)
			assertTrue(p.getItem(i).type.isLiveStream());

		// A 404 and an HTML page that is not a feed must each make build return null for the whole
		// builder, not just drop that entry.
		String missing = serve("/missing", 404, "text/html", "<html>not here</html>");
		String html = serve("/page", 200, "text/html", "<html><body>no feed</body></html>");
		for (String bad : new String[] {missing, html}) {
			Playlist.Builder builder = new Playlist.Builder("Page", null);
			assertNull(bad, builder.addTracks(new String[] {"intro.mp3", bad}, new String[] {"", ""}, new String[] {"", ""},
				new String[] {"asset", "feed"}).build());
		}
	}

	@Test
	public void aBuilderCancelledWhileReadingBuildsNothing() {
		final Playlist.Builder builder = new Playlist.Builder("Page", null);
		// serve starts the server and gives the URL; the context is then replaced by a handler
		// that streams its answer in two parts.
		String feed = serve("/slow", 200, null, "");
		server.removeContext("/slow");
		server.createContext("/slow", exchange -> {
			// Length 0 sends a chunked body of open length; the flush gets the first URL to the
			// reader before cancel runs.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write("#EXTM3U\nhttp://127.0.0.1:8001/\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			builder.cancel();	// as the main thread does while the worker reads
			out.write("http://127.0.0.1:8002/\n".getBytes(StandardCharsets.UTF_8));
			out.close();
		});
		// A new builder is pending before addTracks is called.
		assertTrue(builder.isPending());
		builder.addTracks(new String[] {feed, "late.mp3"}, new String[] {"", ""}, new String[] {"", ""}, new String[] {"feed", "asset"});
		assertTrue(builder.isCancelled());
		assertNull(builder.build());
		// After a cancelled build, the builder is neither pending nor running.
		assertFalse(builder.isPending() || builder.isRunning());
	}
}
