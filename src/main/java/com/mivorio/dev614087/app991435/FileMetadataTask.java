/*
 * doInBackground picks the source: a ranged HTTP request for URLs, otherwise a RandomAccessFile
 * seek to the end. The last TAG_SIZE bytes go to readTag. lastBytes keeps a sliding window over a
 * stream, because a server may ignore the range. onPostExecute hands the result to the
 * InfoCallback on the UI thread, and any IOException becomes null.
 */
package com.mivorio.dev614087.app991435;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the tags of a track given as a path, file: URI or http(s) URL: the ID3v1 tag, the last 128
 * bytes of the file ("TAG", title, artist, album, year, comment, genre). The callback gets null
 * when the track has no such tag or cannot be read.
 */
public class FileMetadataTask extends MetadataLoader<String, TrackInfo> {
	/**
	 * Length of an ID3v1 tag, always at the end of the file.
	 */
	static final int TAG_SIZE = 128;

	// ID3v1 genre numbers
	private static final String[] GENRES = ("Blues,Classic Rock,Country,Dance,Disco,Funk,Grunge,Hip-Hop," +
		"Jazz,Metal,New Age,Oldies,Other,Pop,R&B,Rap,Reggae,Rock,Techno,Industrial,Alternative,Ska," +
		"Death Metal,Pranks,Soundtrack,Euro-Techno,Ambient,Trip-Hop,Vocal,Jazz+Funk,Fusion,Trance," +
		"Classical,Instrumental,Acid,House,Game,Sound Clip,Gospel,Noise,AlternRock,Bass,Soul,Punk," +
		"Space,Meditative,Instrumental Pop,Instrumental Rock,Ethnic,Gothic,Darkwave,Techno-Industrial," +
		"Electronic,Pop-Folk,Eurodance,Dream,Southern Rock,Comedy,Cult,Gangsta,Top 40,Christian Rap," +
		"Pop/Funk,Jungle,Native American,Cabaret,New Wave,Psychadelic,Rave,Showtunes,Trailer,Lo-Fi," +
		"Tribal,Acid Punk,Acid Jazz,Polka,Retro,Musical,Rock & Roll,Hard Rock").split(",");

	private final InfoCallback callback;

	public FileMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		String uri = uris[0];
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
				// Only the end is needed; a server without ranges sends it all.
				connection.setRequestProperty("Range", "bytes=-" + TAG_SIZE);
				try {
					return readTag(lastBytes(connection.getInputStream()));
				} finally {
					connection.disconnect();
				}
			}
			RandomAccessFile file = new RandomAccessFile(
				uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri, "r");
			try {
				// A file shorter than a tag cannot hold one.
				if (file.length() < TAG_SIZE) return null;
				byte[] tag = new byte[TAG_SIZE];
				file.seek(file.length() - TAG_SIZE);
				file.readFully(tag);
				return readTag(tag);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}

	/** The last TAG_SIZE bytes of the stream, null if it is shorter. */
	static byte[] lastBytes(InputStream in) throws IOException {
		// When the buffer fills, the last TAG_SIZE bytes move to the front and reading goes on.
		// For example, at 8320 bytes the tail is copied down and filled becomes 128, so memory
		// stays fixed for any stream length.
		byte[] buffer = new byte[8192 + TAG_SIZE];
		int filled = 0;
		int n;
		while ((n = in.read(buffer, filled, buffer.length - filled)) > 0) {
			filled += n;
			if (filled == buffer.length) {
				System.arraycopy(buffer, filled - TAG_SIZE, buffer, 0, TAG_SIZE);
				filled = TAG_SIZE;
			}
		}
		if (filled < TAG_SIZE) return null;
		byte[] tag = new byte[TAG_SIZE];
		System.arraycopy(buffer, filled - TAG_SIZE, tag, 0, TAG_SIZE);
		return tag;
	}

	static TrackInfo readTag(byte[] tag) {
		// Without the "TAG" marker there is no tag.
		if ((null == tag) || (tag[0] != 'T') || (tag[1] != 'A') || (tag[2] != 'G')) return null;
		TrackInfo info = new TrackInfo();
		// Fixed fields: title at bytes 3 to 32, artist at 33 to 62, album at 63 to 92, year at 93
		// to 96.
		info.title = text(tag, 3, 30);
		info.artist = text(tag, 33, 30);
		info.album = text(tag, 63, 30);
		info.year = text(tag, 93, 4);
		// Masked to read the byte as 0 to 255. A number past the table's end gives a null genre.
		int genre = tag[127] & 0xff;
		info.genre = genre < GENRES.length ? GENRES[genre] : null;
		return info;
	}

	private static String text(byte[] tag, int offset, int length) {
		// The text stops at the first NUL, is decoded as ISO-8859-1 and trimmed, and an empty
		// result becomes null.
		int end = offset;
		while ((end < offset + length) && (0 != tag[end])) end++;
		String s = new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
		return s.isEmpty() ? null : s;
	}
}
