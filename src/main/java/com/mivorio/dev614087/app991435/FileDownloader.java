/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast: downloading, progress, downloaded, error or cancelled. onHandleIntent
 * reads the request extras, and downloadFile resolves the target path, holds a Wi-Fi lock and
 * hands the transfer to DownloadHelper with a ProgressListener; the outcome then decides the final
 * broadcast. Cancel intents are acted on in onStartCommand, which runs on the main thread while a
 * download may be running. The current URI, timestamp and cancel flags are therefore volatile
 * fields shared between the two threads. Broadcasts carry the request's extras so receivers can
 * match them to their request.
 */
package com.mivorio.dev614087.app991435;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev614087.app991435.FileDownloader.broadcast.ERROR";
	public static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev614087.app991435.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_BROADCAST_PROGRESS = "com.mivorio.dev614087.app991435.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev614087.app991435.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev614087.app991435.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_CANCEL = "com.mivorio.dev614087.app991435.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app991435.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app991435.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614087.app991435.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app991435.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev614087.app991435.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app991435.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev614087.app991435.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app991435.extra.TOTAL_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app991435.extra.TIMESTAMP";

	/**
	 * Set in onCreate, before any intent arrives; every broadcast here goes through it.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * URI and timestamp of the request being handled, read by onStartCommand to decide whether a
	 * cancel applies to it.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;
	private volatile long timestamp;

	/**
	 * Listener of the latest download, kept so a cancel or onDestroy can flag it while the
	 * transfer runs.
	 */
	ProgressListener progressListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Request extras are copied first and EXTRA_FROM_URI is written after, so the given URI
	 * replaces any value the request carried.
	 */
	private void broadcastCancelled(final String fromUri, final Intent originalIntent)
	{
		final Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			i.putExtras(originalIntent);
		}
		i.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Same extras order as broadcastCancelled, plus the error text.
	 */
	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent)
	{
		final Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			i.putExtras(originalIntent);
		}
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns the target file after a download, or the existing file untouched when overwriting is
	 * off; returns null for missing arguments or after broadcasting an IOException. An
	 * IllegalArgumentException for an unguessable file name reaches the caller.
	 */
	private File downloadFile(final String fromUri
		, final String toPath
		, final String acceptHeader
		, final Collection<String> unacceptableMimeTypes
		, final boolean shouldOverwrite
		, final Intent originalIntent)
	{
		if (fromUri == null || toPath == null)
			return null;

		File toFile = new File(toPath);
		// When toPath is a directory, the file name is guessed from the URI alone and the file is
		// placed inside that directory.
		if (toFile.isDirectory())
		{
			final String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
			if (guessedFileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, guessedFileName);
		}

		// With overwriting off, an existing file counts as done: no lock and no broadcasts here,
		// and onHandleIntent reports it as downloaded.
		if (!shouldOverwrite)
		{
			if (toFile.exists())
				return toFile;
		}

		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try
		{
			if (wifiLock != null)
			{
				// Not reference counted, so the single release in finally frees the lock.
				wifiLock.setReferenceCounted(false);
				try
				{
					// A failed acquire is only logged; the download goes on without the lock.
					wifiLock.acquire();
				}
				catch (final UnsupportedOperationException ex)
				{
					ex.printStackTrace();
				}
			}

			final String toFilePath = toFile.getAbsolutePath();

			final Intent downloadingIntent = new Intent();
			downloadingIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null)
			{
				downloadingIntent.putExtras(originalIntent.getExtras());
			}
			downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadingIntent.putExtra(EXTRA_TO_PATH, toFilePath);
			broadcastManager.sendBroadcast(downloadingIntent);

			// A fresh listener per download starts with a clear cancel flag and zero total size.
			progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
			DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return toFile;
		}
		catch (final IOException ex)
		{
			ex.printStackTrace();
			broadcastError(fromUri, ex.getMessage(), originalIntent);
		}
		finally
		{
			// Runs on every exit from the try block, including success, IOException and any other
			// exception from DownloadHelper.
			if (wifiLock != null && wifiLock.isHeld())
			{
				wifiLock.release();
			}
		}
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Flags the running download so its listener stops sending progress once the service is
		// being destroyed.
		cancelled = true;
		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Cancels were already handled in onStartCommand; they reach this queue only because the
		// base class enqueues every intent.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// A cancel of an earlier download does not carry over to this one.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp is 0, which lets onStartCommand accept any cancel for this URI
		// regardless of its timestamp.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is on unless the request turns it off.
		final boolean shouldOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null)
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, shouldOverwrite, intent);
		// A cancel outranks the result: even a completed download is reported as cancelled rather
		// than downloaded.
		if (cancelled)
		{
			broadcastCancelled(fromUri, intent);
			return;
		}

		// Arguments were checked above, so a null file here means downloadFile already broadcast
		// an error.
		if (file != null)
		{
			final Intent i = new Intent();
			i.setAction(ACTION_BROADCAST_DOWNLOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
			{
				i.putExtras(intent.getExtras());
			}
			i.putExtra(EXTRA_FROM_URI, fromUri);
			i.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
			broadcastManager.sendBroadcast(i);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Cancel requests older than the current download are ignored
				final boolean checkTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A cancel without a URI stops whatever is running; otherwise the URI must match
				// and the timestamp must pass. With a current download stamped 200, a cancel
				// stamped 150 is ignored while 200, 250 or 0 is accepted.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && checkTimestamp))
				{
					cancelled = true;
					if (progressListener != null)
					{
						progressListener.cancelled = true;
					}
					broadcastCancelled(this.fromUri, intent);
				}
			}
		}
		// The cancel intent is still passed on; the base class queues it and onHandleIntent
		// discards it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Turns DownloadHelper callbacks on the worker thread into progress broadcasts; its cancel
	 * flag is written from other threads.
	 */
	final class ProgressListener implements DownloadHelper.Listener
	{
		private Intent originalIntent;
		private String fromUri;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(final String fromUri, final Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * For a 100 MB total, 5% is 5,242,880 bytes and is returned; for 10 MB, 524,288 is below
		 * the floor, so 2,097,152 is returned. Before setTotalBytes runs, totalBytes is 0 and the
		 * floor applies.
		 */
		@Override
		public final int getChunkSize()
		{
			// 5% of the total size, but at least 2 MB
			return Math.max((int) (0.05 * totalBytes), 2097152);
		}

		/**
		 * Sends progress only while not cancelled and hands the current cancel flag back to
		 * DownloadHelper.
		 */
		@Override
		public final boolean onProgress(final long totalDownloadedBytes)
		{
			if (!cancelled)
			{
				final Intent i = new Intent();
				i.setAction(ACTION_BROADCAST_PROGRESS);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
				{
					i.putExtras(originalIntent.getExtras());
				}
				i.putExtra(EXTRA_FROM_URI, fromUri);
				i.putExtra(EXTRA_PROGRESS_BYTES, totalDownloadedBytes);
				i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(i);
			}
			return cancelled;
		}

		/**
		 * This value feeds both the chunk size and EXTRA_TOTAL_BYTES.
		 */
		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
}
