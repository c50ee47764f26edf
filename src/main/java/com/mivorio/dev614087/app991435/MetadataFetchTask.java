/*
 * doInBackground builds the statistics URL from the stream's protocol, host and port and reads at
 * most about 8192 characters. It strips HTML tags and parses seven comma-separated fields.
 * Failures are stored in errorCode and signalled by returning null. On the main thread,
 * onPostExecute reports the error with the url first and then always delivers data, empty on
 * failure.
 */
package com.mivorio.dev614087.app991435;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast statistics page, <scheme>://<host>:<port>/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A page that cannot be fetched is reported as -1, one that is no statistics page as -3, each with
 * the stream url; then empty data follows, so the caller can close its progress dialog.
 */
public class MetadataFetchTask extends MetadataLoader<String, PlaylistItemData> {
	public interface DownloadListener {
		void onMetadataDownloaded(PlaylistItemData data);
		void onError(String url, int errorCode);
	}

	/**
	 * These codes are passed to DownloadListener.onError with the stream url.
	 */
	static final int ERROR_NOT_FETCHED = -1;
	static final int ERROR_NOT_STATISTICS = -3;

	// Shoutcast answers other clients with the audio stream itself.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	/**
	 * Reading stops once this many characters are held; the last read may overshoot it by up to
	 * 1024.
	 */
	private static final int MAX_PAGE_CHARS = 8192;

	private final DownloadListener listener;
	private String url;
	private int errorCode;

	public MetadataFetchTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected PlaylistItemData doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			URL stream = new URL(url);
			// Keeps the stream's host and port, where -1 means the protocol's default port, and
			// replaces the path.
			HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(),
				stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status other than 200 counts as not fetched.
				if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
					errorCode = ERROR_NOT_FETCHED;
					return null;
				}
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				StringBuilder sb = new StringBuilder();
				char[] buffer = new char[1024];
				int n;
				while ((sb.length() < MAX_PAGE_CHARS) && (n = reader.read(buffer)) > 0)
					sb.append(buffer, 0, n);
				page = sb.toString();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_NOT_FETCHED;
			return null;
		}

		// The song title may itself hold commas, so it takes the rest of the line.
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			// Fewer than seven fields, or a number that will not parse, means the page is no
			// statistics page.
			if (7 != values.length) throw new NumberFormatException(page);
			return new PlaylistItemData(Integer.parseInt(values[0].trim()),
				Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
				Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
				Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (NumberFormatException e) {
			errorCode = ERROR_NOT_STATISTICS;
			return null;
		}
	}

	@Override
	protected void onPostExecute(PlaylistItemData data) {
		if (null == data) {
			listener.onError(url, errorCode);
			// Empty data is still delivered after the error, so the caller always gets
			// onMetadataDownloaded.
			data = PlaylistItemData.empty();
		}
		listener.onMetadataDownloaded(data);
	}
}
