/*
 * Keeps a page's tracks with a current index and a separate play order. advance() and previous()
 * step through that order; shuffle() rebuilds it as a random permutation in SHUFFLE mode, and the
 * repeat mode decides whether the ends wrap. Builder turns parallel arrays of files, titles,
 * descriptions and types into items, downloading feed entries (RSS, m3u or pls) on a worker thread
 * that polls a cancel flag, and then build() copies its settings into a new playlist.
 * PlaylistLoader writes a playlist and its save time to a JSON file and reads it back through
 * toJson and fromJson, tracking progress in a volatile state that the main thread can set to
 * CANCELLED.
 */
package com.mivorio.dev614087.app991435;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of AudioItems built from a page's four parallel track arrays, with a current
 * index, a play order (shuffle), repeat and shuffle modes, the last known player state and an
 * identity (id and the Builder's key).
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL: the user asks for the next track. */
	public enum AddMode { MANUAL }

	public String id;
	public String title;
	/** Asset sub-folder; assets open as folder + "/" + uri, or by their uri alone when it is "". */
	public String folder = "";
	public String author, artworkUrl, description, genre;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	/** Never null: pages save its name(). */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/** The asset path of uri in folder: folder + "/" + uri, or uri alone when folder is null or "". */
	static String assetPath(String folder, String uri) {
		return ((null == folder) || folder.isEmpty()) ? uri : folder + "/" + uri;
	}

	/**
	 * Copied from Builder.key by build() and kept in the saved JSON.
	 */
	String key;
	/**
	 * Nothing in this class adds or removes items, so order and every index stay valid for the
	 * playlist's life.
	 */
	private final List<AudioItem> items;
	/** Item indexes in shuffled play order, followed while shuffleMode is SHUFFLE. */
	private int[] order;
	/**
	 * -1 means no current track: getCurrentItem then returns null, and advance() and previous()
	 * start from the first entry of the play order.
	 */
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
		// Starts as the identity order 0..size-1 until shuffle() runs.
		this.order = naturalOrder(items.size());
	}

	public int size() {
		return items.size();
	}

	/** Null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Not range-checked: any int is stored, and an out-of-range value acts like -1 in
		// advance() and previous() because playPosition finds no match.
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if ((uri != null) && uri.equals(items.get(i).uri)) return i;
		return -1;
	}

	/** Moves back in play order; before the first track only ALL_TRACKS wraps to the last. */
	public void previous() {
		if (items.isEmpty()) return;
		int[] order = playOrder();
		int position = playPosition(order);
		// When the current index is not in the order (for example -1), play jumps to the first
		// entry instead of stepping back.
		if (position < 0) currentIndex = order[0];
		else if (position > 0) currentIndex = order[position - 1];
		else if (repeatMode == RepeatMode.ALL_TRACKS) currentIndex = order[order.length - 1];
	}

	/** Moves on in play order; after the last track only ALL_TRACKS wraps to the first. */
	public void advance(AddMode mode) {
		if (items.isEmpty()) return;
		// Example with order {2,0,1} and currentIndex 0: position is 1, so the next index is
		// order[2] = 1. From 1 (position 2), ALL_TRACKS goes to order[0] = 2, and the other modes
		// stay on 1.
		int[] order = playOrder();
		int position = playPosition(order);
		if (position < 0) currentIndex = order[0];
		else if (position + 1 < order.length) currentIndex = order[position + 1];
		else if (repeatMode == RepeatMode.ALL_TRACKS) currentIndex = order[0];
	}

	/** SHUFFLE: a random order that starts with the current item; SEQUENTIAL: the list's order. */
	public void shuffle() {
		// Resetting first means SEQUENTIAL always leaves the identity order, and SHUFFLE always
		// starts from a known order.
		order = naturalOrder(items.size());
		if (shuffleMode != ShuffleMode.SHUFFLE) return;
		Random random = new Random();
		// Fisher–Yates: each step swaps slot i with a random slot in 0..i, which gives every
		// permutation the same chance.
		for (int i = order.length - 1; i > 0; i--)
			swap(i, random.nextInt(i + 1));
		int position = playPosition(order);
		// Moves the current track to the front so play continues from it. With no current index
		// (-1, as when build() calls this), the random order is kept as it is.
		if (position > 0) swap(0, position);
	}

	/** The same items in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		// Compares the stored order arrays, not playOrder(), so the result follows the last
		// shuffle() even if the mode has changed since.
		if ((other == null) || (other.order.length != order.length)) return false;
		for (int i = 0; i < order.length; i++)
			if (!items.get(order[i]).isSameAs(other.items.get(other.order[i]))) return false;
		return true;
	}

	/**
	 * The same logical playlist: equal id and key. An expanded playlist is built without a key, so
	 * a missing key matches any.
	 */
	public boolean isSameAs(Playlist other) {
		return (other != null) && equal(id, other.id)
			&& ((key == null) || (other.key == null) || key.equals(other.key));
	}

	/** The same instance, or the same items in the same order. */
	public boolean hasSameContents(Playlist other) {
		if (other == this) return true;
		// Compares list order only, so two playlists shuffled differently still have the same
		// contents.
		if ((other == null) || (other.items.size() != items.size())) return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(other.items.get(i))) return false;
		return true;
	}

	public static void debugCheck() {
	}

	/** True when any entry of the types array is a feed (note the order: types, then files). */
	public static boolean isExpandable(Context ctx, int typesArrayRes, int filesArrayRes) {
		String[] types = ctx.getResources().getStringArray(typesArrayRes);
		String[] files = ctx.getResources().getStringArray(filesArrayRes);
		for (int i = 0; i < types.length; i++)
			if (AudioItem.Type.parse(types[i], (i < files.length) ? files[i] : null) == AudioItem.Type.FEED) return true;
		return false;
	}

	/** The shuffled order while shuffleMode is SHUFFLE, else the list's order. */
	private int[] playOrder() {
		// In SEQUENTIAL mode each call builds a fresh identity array, so the stored shuffled order
		// is left untouched.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order : naturalOrder(items.size());
	}

	/** Where the current item stands in order; -1 when it is not there. */
	private int playPosition(int[] order) {
		for (int i = 0; i < order.length; i++)
			if (order[i] == currentIndex) return i;
		return -1;
	}

	private void swap(int i, int j) {
		int t = order[i];
		order[i] = order[j];
		order[j] = t;
	}

	private static int[] naturalOrder(int size) {
		int[] order = new int[size];
		for (int i = 0; i < size; i++)
			order[i] = i;
		return order;
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// JSONObject.put removes a key whose value is null, so unset strings are absent from the
		// file, and string() reads them back as null.
		json.put("id", id).put("title", title).put("key", key).put("folder", folder);
		json.put("author", author).put("artworkUrl", artworkUrl).put("description", description).put("genre", genre);
		// Enums are stored by name() and restored with valueOf, so renaming a constant makes older
		// files fail to load.
		json.put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name()).put("expandMode", expandMode.name());
		json.put("currentIndex", currentIndex);
		JSONArray jsonItems = new JSONArray();
		for (AudioItem item : items)
			jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
				.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
		json.put("items", jsonItems);
		JSONArray jsonOrder = new JSONArray();
		// Saved as it is whatever the shuffle mode, so a restored playlist keeps its shuffled
		// sequence.
		for (int index : order)
			jsonOrder.put(index);
		return json.put("order", jsonOrder);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray jsonItems = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < jsonItems.length(); i++) {
			JSONObject jsonItem = jsonItems.getJSONObject(i);
			AudioItem item = new AudioItem(string(jsonItem, "uri"), string(jsonItem, "title"), string(jsonItem, "description"),
				AudioItem.Type.valueOf(jsonItem.getString("type")));
			item.artist = string(jsonItem, "artist");
			item.album = string(jsonItem, "album");
			item.year = string(jsonItem, "year");
			items.add(item);
		}
		Playlist playlist = new Playlist(items);
		playlist.id = string(json, "id");
		playlist.title = string(json, "title");
		playlist.key = string(json, "key");
		// A missing folder becomes "" rather than null, matching the field's default.
		playlist.folder = json.optString("folder", "");
		playlist.author = string(json, "author");
		playlist.artworkUrl = string(json, "artworkUrl");
		playlist.description = string(json, "description");
		playlist.genre = string(json, "genre");
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
		playlist.currentIndex = json.getInt("currentIndex");
		JSONArray jsonOrder = json.getJSONArray("order");
		// The constructor gave order the same length as items, so a mismatched array is rejected
		// here rather than leaving slots unset or running past the end.
		if (jsonOrder.length() != items.size()) throw new JSONException("play order does not fit the items");
		for (int i = 0; i < jsonOrder.length(); i++)
			playlist.order[i] = jsonOrder.getInt(i);
		return playlist;
	}

	/** A missing (null) value stays null. */
	private static String string(JSONObject json, String name) {
		// isNull is checked first because optString would return the text "null" for a JSON null.
		return json.isNull(name) ? null : json.optString(name);
	}

	/**
	 * Builds a playlist from track arrays. Pages add resource arrays synchronously; a
	 * PlaylistManager adds the arrays on its worker thread, where feed entries are fetched and
	 * expanded, and the main thread may cancel() meanwhile.
	 */
	public static class Builder {
		/**
		 * addTracks sets RUNNING and build() sets DONE; other threads read this through the
		 * volatile state field.
		 */
		private static final int PENDING = 0, RUNNING = 1, DONE = 2;

		public String key;
		public String id;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author, artworkUrl, description, genre;

		private String title;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile, so isPending and isRunning on the main thread see the worker's updates.
		 */
		private volatile int state = PENDING;
		/**
		 * Set by cancel() on the main thread; the worker polls it between entries, buffer reads
		 * and XML events.
		 */
		private volatile boolean cancelled;
		/**
		 * Touched only by the thread that runs addTracks and build(). Once it is true, the
		 * remaining entries are skipped and build() returns null.
		 */
		private boolean failed;

		/**
		 * Leaves id, title and key null; an RSS feed's channel title can then fill title.
		 */
		public Builder(Context ctx) {
		}

		public Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the entries of four parallel string arrays; no network. */
		public Builder addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = ctx.getResources();
			// Passes expand as false, so feed entries in resources are skipped rather than
			// fetched.
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
				res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
		}

		/** Adds the entries, expanding each feed into the tracks it lists. */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			return addTracks(files, titles, descriptions, types, true);
		}

		/** Null when an entry could not be expanded or the build was cancelled. */
		public Playlist build() {
			// DONE is set first, even when the result is null, so isRunning no longer reports a
			// build that has ended.
			state = DONE;
			if (failed || cancelled) return null;
			// A copy, so later addTracks calls on this builder do not change the built playlist.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.title = title;
			playlist.key = key;
			playlist.author = author;
			playlist.artworkUrl = artworkUrl;
			playlist.description = description;
			playlist.genre = genre;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// currentIndex is still -1 here, so a SHUFFLE playlist gets a fully random order and a
			// SEQUENTIAL one keeps the list order.
			playlist.shuffle();
			return playlist;
		}

		public boolean isPending() {
			return state == PENDING;
		}

		public boolean isRunning() {
			return state == RUNNING;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}

		private Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
			state = RUNNING;
			for (int i = 0; (i < files.length) && !failed && !cancelled; i++) {
				// entry() gives "" for missing titles, descriptions or types, so those arrays may
				// be shorter; files sets the count.
				String entryTitle = entry(titles, i), entryDescription = entry(descriptions, i);
				AudioItem.Type type = AudioItem.Type.parse(entry(types, i), files[i]);
				if (type != AudioItem.Type.FEED) {
					items.add(new AudioItem(files[i], entryTitle, entryDescription, type));
				} else if (expand) {
					try {
						// A feed with zero usable tracks counts as a failure, for example an m3u
						// list holding a line that is not a web URI, or XML with no rss element.
						failed = expandFeed(files[i], entryTitle, entryDescription) == 0;
					} catch (IOException | XmlPullParserException | RuntimeException e) {
						e.printStackTrace();
						failed = true;
					}
				}
			}
			return this;
		}

		private static String entry(String[] values, int i) {
			return ((values != null) && (i < values.length)) ? values[i] : "";
		}

		/** Adds the tracks of an RSS 2.0 feed or an m3u/pls list; returns how many. */
		private int expandFeed(String url, String entryTitle, String entryDescription) throws IOException, XmlPullParserException {
			byte[] body = fetch(url);
			// When cancelled, fetch() returns whatever it had read, so that partial body is
			// dropped here.
			if (cancelled) return 0;
			// The byte order mark is removed and whitespace trimmed only to sniff the format; RSS
			// is parsed from the raw bytes, so the parser can take the encoding from the XML
			// declaration.
			String text = new String(body, "UTF-8").replace("\uFEFF", "").trim();
			if (text.startsWith("<")) return addRssItems(body, entryTitle, entryDescription);
			// Case-insensitive check of the first 10 characters, the length of "[playlist]".
			if (text.regionMatches(true, 0, "[playlist]", 0, 10)) return addPlsItems(text, entryTitle, entryDescription);
			return addM3uItems(text, entryTitle, entryDescription);
		}

		/** GET following redirects (also between http and https); reads in chunks, polling cancel. */
		private byte[] fetch(String url) throws IOException {
			// Redirects are followed by hand because HttpURLConnection will not cross between http
			// and https on its own.
			for (int redirects = 0; ; redirects++) {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml, */*;q=0.1");
				try {
					int code = connection.getResponseCode();
					String location = connection.getHeaderField("Location");
					// After 10 redirects, a further 3xx is no longer followed and ends in the HTTP
					// error below; a 3xx without a Location header ends the same way.
					if ((code / 100 == 3) && (location != null) && (redirects < 10)) {
						// Location may be relative, so it is resolved against the current URL; a
						// path-only value keeps the current scheme and host.
						url = new URL(new URL(url), location).toString();
						// The finally block still disconnects this connection before the next
						// round.
						continue;
					}
					if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + url);
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					try (InputStream in = connection.getInputStream()) {
						byte[] buffer = new byte[8192];
						// A cancel stops reading mid-body; the partial bytes are returned, and
						// expandFeed discards them.
						for (int n; !cancelled && ((n = in.read(buffer)) != -1); )
							body.write(buffer, 0, n);
					}
					return body.toByteArray();
				} finally {
					connection.disconnect();
				}
			}
		}

		/** Each item with an audio enclosure becomes a remote track; the channel fills what the template left empty. */
		private int addRssItems(byte[] body, String entryTitle, String entryDescription) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// Namespace processing is off, so prefixed tags keep names like "itunes:author", which
			// the checks below match as literal text.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new ByteArrayInputStream(body), null);
			int added = 0;
			// inItem and inImage tell item and channel-image fields apart from channel fields with
			// the same tag names; rss records whether the document was an RSS feed at all.
			boolean inItem = false, inImage = false, rss = false;
			String itemTitle = null, itemDescription = null, enclosure = null;
			for (int event = parser.next(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next()) {
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("rss".equals(name)) rss = true;
					else if ("item".equals(name)) {
						inItem = true;
						// Fields are reset for each item, so one item's enclosure or title never
						// carries over to the next.
						itemTitle = itemDescription = enclosure = null;
					} else if ("image".equals(name)) inImage = true;
					else if ("enclosure".equals(name) && inItem) {
						String type = parser.getAttributeValue(null, "type");
						// An enclosure with no type is accepted; one with a non-audio type is
						// skipped, which leaves the item without a track.
						if ((type == null) || type.startsWith("audio/")) enclosure = parser.getAttributeValue(null, "url");
					} else if ("title".equals(name)) {
						String text = parser.nextText().trim();
						if (inItem) itemTitle = text;
						else if (!inImage && (title == null)) title = text;
					} else if ("description".equals(name) || "itunes:summary".equals(name)) {
						String text = parser.nextText().trim();
						if (inItem) {
							// A description tag always wins, while itunes:summary only fills an
							// empty slot, whichever of the two comes first.
							if ((itemDescription == null) || "description".equals(name)) itemDescription = text;
						} else if (!inImage && (description == null)) description = text;
					} else if ("itunes:author".equals(name) && !inItem && (author == null)) author = parser.nextText().trim();
					else if ("itunes:image".equals(name) && !inItem && (artworkUrl == null)) artworkUrl = parser.getAttributeValue(null, "href");
					else if ("url".equals(name) && inImage && (artworkUrl == null)) artworkUrl = parser.nextText().trim();
					else if ("itunes:category".equals(name) && (genre == null)) genre = parser.getAttributeValue(null, "text");
				} else if (event == XmlPullParser.END_TAG) {
					if ("item".equals(name)) {
						inItem = false;
						if (enclosure != null) {
							// Items fall back to the entry's own title and description when the
							// feed leaves theirs empty.
							items.add(new AudioItem(enclosure, isEmpty(itemTitle) ? entryTitle : itemTitle,
								(itemDescription != null) ? itemDescription : entryDescription, AudioItem.Type.REMOTE));
							added++;
						}
					} else if ("image".equals(name)) inImage = false;
				}
			}
			// An XML document with no rss element counts as zero tracks, which addTracks treats as
			// a failure.
			return rss ? added : 0;
		}

		/** Each URL line becomes a stream, titled by the #EXTINF line before it. */
		private int addM3uItems(String text, String entryTitle, String entryDescription) {
			int added = 0;
			String lineTitle = null;
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF")) {
					// The title is the text after the first comma, so "#EXTINF:-1,Morning Show"
					// gives "Morning Show". With no comma, indexOf returns -1 and the whole line
					// is kept.
					lineTitle = line.substring(line.indexOf(',') + 1).trim();
				} else if ((line.length() > 0) && !line.startsWith("#")) {
					// One line that is not a web URI rejects the whole list: returning 0 makes
					// addTracks mark the build failed.
					if (!AudioItem.isWebUri(line)) return 0;
					items.add(new AudioItem(line, isEmpty(lineTitle) ? entryTitle : lineTitle, entryDescription, AudioItem.Type.STREAM));
					// Cleared so that an #EXTINF title names only the next URL line.
					lineTitle = null;
					added++;
				}
			}
			return added;
		}

		/** FileN entries become streams, titled by TitleN. */
		private int addPlsItems(String text, String entryTitle, String entryDescription) {
			Map<String, String> values = new HashMap<>();
			for (String line : text.split("\r?\n")) {
				int equals = line.indexOf('=');
				// Keys are lower-cased, so File1 and file1 match; lines without '=' such as the
				// [playlist] header are skipped.
				if (equals > 0) values.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
			}
			int added = 0;
			// Numbering must run without gaps from 1: with File1 and File3, only File1 is added.
			for (int n = 1; values.containsKey("file" + n); n++, added++) {
				String lineTitle = values.get("title" + n);
				items.add(new AudioItem(values.get("file" + n), isEmpty(lineTitle) ? entryTitle : lineTitle, entryDescription, AudioItem.Type.STREAM));
			}
			return added;
		}

		private static boolean isEmpty(String s) {
			return (s == null) || (s.length() == 0);
		}
	}

	/**
	 * Keeps one playlist as JSON with its save time in an app-private file. load() reads the file
	 * and createPlaylist() hands over the playlist; the main thread may set state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * volatile, so the main thread's CANCELLED and the worker's progress are seen across
		 * threads.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** Save time of the loaded file, ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no file; unreadable JSON ends in hasFailed(). */
		public void load(Context ctx, String filename) throws IOException {
			state = LoaderState.LOADING;
			StringBuilder text = new StringBuilder();
			// openFileInput throws FileNotFoundException for a missing file, which is caught below
			// as an IOException.
			try (Reader in = new InputStreamReader(ctx.openFileInput(filename), "UTF-8")) {
				char[] buffer = new char[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// Returns with the state left at CANCELLED and no playlist set.
					if (isCancelled()) return;
					text.append(buffer, 0, n);
				}
			} catch (IOException e) {
				// Marks FAILED before rethrowing, so callers that poll hasFailed() also see the
				// outcome unless a cancel came first.
				end(LoaderState.FAILED);
				throw e;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = fromJson(json.getJSONObject("playlist"));
				timestamp = json.getLong("timestamp");
				// Assigned only after every field has parsed, so a bad file leaves any earlier
				// playlist in place.
				playlist = loaded;
				end(LoaderState.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				end(LoaderState.FAILED);
			}
		}

		/** The loaded playlist, null if none was loaded. */
		public Playlist createPlaylist(Context ctx) {
			return playlist;
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context ctx, String filename) throws IOException {
			state = LoaderState.SAVING;
			try {
				long now = System.currentTimeMillis();
				// Needs a playlist, from the constructor or an earlier load(); the timestamp is
				// written beside it, not inside it.
				String text = new JSONObject().put("timestamp", now).put("playlist", playlist.toJson()).toString();
				// Checked before the file is opened, so a cancelled save leaves the old file
				// untouched. The exception is caught below, where end() keeps the state at
				// CANCELLED.
				if (isCancelled()) throw new InterruptedIOException("saving " + filename + " cancelled");
				try (Writer out = new OutputStreamWriter(ctx.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
					out.write(text);
				}
				// Updated only after the write has finished without an exception.
				timestamp = now;
				end(LoaderState.DONE);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** A cancel from the main thread is not overwritten. */
		private void end(LoaderState result) {
			// Example: if cancel() is called during load, the state is CANCELLED, and a later
			// end(DONE) is ignored.
			if (state != LoaderState.CANCELLED) state = result;
		}
	}
}
