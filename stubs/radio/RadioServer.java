/**
 * Stand-in for the outside radio and podcast servers the audio pages use (not part of the app): a
 * small HTTP server on 127.0.0.1 serving the bundled tones.
 * <ul>
 * <li>/track.wav, /episodes/1.wav .. /episodes/3.wav: audio files (audio/wav), the tagged tones of
 *     src/main/assets/audio</li>
 * <li>/stream: a live stream, an endless WAV body sent in real time</li>
 * <li>/7.html: the Shoutcast v1 status of /stream, counting the clients connected to it</li>
 * <li>/feed.xml: an RSS 2.0 podcast feed whose item enclosures are the episodes above</li>
 * </ul>
 * Run: java -cp target/classes radio.RadioServer [port [assets folder]] (default 8765,
 * src/main/assets/audio).
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class RadioServer {
	static final int DEFAULT_PORT = 8765;
	static final int MAX_LISTENERS = 32;
	static final String[] EPISODES = {"tone_a.wav", "tone_b.wav", "tone_c.wav"};

	private final File folder;
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peakListeners = new AtomicInteger();
	private final Set<InetAddress> uniqueListeners = ConcurrentHashMap.newKeySet();

	private RadioServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		HttpServer server = start(port, new File(args.length > 1 ? args[1] : "src/main/assets/audio"));
		System.out.println("Radio stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the server on 127.0.0.1:port (0 = any free port) with the tones of src/main/assets/audio. */
	public static HttpServer start(int port) throws IOException {
		return start(port, new File("src/main/assets/audio"));
	}

	public static HttpServer start(int port, File folder) throws IOException {
		RadioServer radio = new RadioServer(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/track.wav", e -> radio.sendFile(e, EPISODES[0]));
		server.createContext("/episodes/", radio::sendEpisode);
		server.createContext("/stream", radio::sendStream);
		server.createContext("/7.html", radio::sendStatus);
		server.createContext("/feed.xml", radio::sendFeed);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "radio");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	private void sendEpisode(HttpExchange e) throws IOException {
		String name = e.getRequestURI().getPath().substring("/episodes/".length());
		int n = name.matches("[1-9]\\.wav") ? name.charAt(0) - '1' : EPISODES.length;
		if (n < EPISODES.length)
			sendFile(e, EPISODES[n]);
		else
			send(e, 404, "text/plain", "no such episode".getBytes(StandardCharsets.UTF_8));
	}

	private void sendFile(HttpExchange e, String name) throws IOException {
		send(e, 200, "audio/wav", Files.readAllBytes(new File(folder, name).toPath()));
	}

	/**
	 * A Shoutcast v1 server gives 7.html only to clients whose User-Agent contains Mozilla and
	 * streams audio to the rest; this stub sends the status page to every client, with status
	 * always 1 and bitrate always 64.
	 */
	private void sendStatus(HttpExchange e) throws IOException {
		String[] tag = tag(EPISODES[0]);
		String body = "<html><body>" + listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS
			+ "," + uniqueListeners.size() + ",64," + tag[1] + " - " + tag[0] + "</body></html>";
		send(e, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
	}

	/** The samples of the first episode over and over, paced like a live 8 kHz 8-bit mono stream. */
	private void sendStream(HttpExchange e) throws IOException {
		byte[] file = Files.readAllBytes(new File(folder, EPISODES[0]).toPath());
		byte[] samples = Arrays.copyOfRange(file, 44, 44 + 8000);
		byte[] header = Arrays.copyOf(file, 44);
		Arrays.fill(header, 4, 8, (byte)0xff);	// RIFF and data sizes: unknown, endless
		Arrays.fill(header, 40, 44, (byte)0xff);

		uniqueListeners.add(e.getRemoteAddress().getAddress());
		peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
		e.getResponseHeaders().set("Content-Type", "audio/wav");
		e.getResponseHeaders().set("icy-name", "Radio stand-in");
		// A Shoutcast v1 server answers a stream request with an ICY 200 OK status line; this stub
		// sends an ordinary HTTP 200, chunked because length 0 is given, with icy-name as its only
		// icy header.
		e.sendResponseHeaders(200, 0);
		try (OutputStream out = e.getResponseBody()) {
			out.write(header);
			for (int i = 0; ; i = (i + 800) % samples.length) {
				out.write(samples, i, 800);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException gone) {
			// the listener left
		} finally {
			listeners.decrementAndGet();
		}
	}

	private void sendFeed(HttpExchange e) throws IOException {
		String base = "http://" + e.getRequestHeaders().getFirst("Host");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
			+ "<title>Tone Podcast</title>\n<link>" + base + "/</link>\n"
			+ "<description>Short test tones, one per episode.</description>\n"
			+ "<itunes:author>Radio stand-in</itunes:author>\n<copyright>Public domain</copyright>\n");
		for (int i = 0; i < EPISODES.length; i++) {
			String[] tag = tag(EPISODES[i]);
			long length = new File(folder, EPISODES[i]).length();
			xml.append("<item>\n<title>").append(tag[0]).append("</title>\n<description>")
				.append(tag[2]).append(", ").append(tag[3]).append(" by ").append(tag[1]).append("</description>\n")
				.append("<enclosure url=\"").append(base).append("/episodes/").append(i + 1)
				.append(".wav\" length=\"").append(length).append("\" type=\"audio/wav\"/>\n")
				.append("<guid>").append(base).append("/episodes/").append(i + 1).append(".wav</guid>\n</item>\n");
		}
		xml.append("</channel>\n</rss>\n");
		send(e, 200, "application/rss+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Title, artist, album and year of the file's ID3v1 tag. */
	private String[] tag(String name) throws IOException {
		byte[] file = Files.readAllBytes(new File(folder, name).toPath());
		int t = file.length - 128;
		return new String[]{text(file, t + 3, 30), text(file, t + 33, 30), text(file, t + 63, 30), text(file, t + 93, 4)};
	}

	private static String text(byte[] b, int offset, int length) {
		return new String(b, offset, length, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
	}

	private static void send(HttpExchange e, int code, String type, byte[] body) throws IOException {
		e.getResponseHeaders().set("Content-Type", type);
		e.sendResponseHeaders(code, body.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(body);
		}
	}
}
