/*
 * download() checks the HTTP status and content type, then streams the body in 8192-byte reads
 * into a ".part" file and reports progress by chunk. On success it renames the temporary file to
 * the target. On an IOException the temporary file is deleted and the exception rethrown, and on
 * cancel it is deleted too. The connection is always disconnected.
 */
package com.mivorio.dev614087.app991435;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a uri into a file. The body goes to a temporary file beside the target, which is renamed
 * only when the download is complete, so a partial file is never taken for a finished one.
 */
public final class DownloadHelper
{
	public interface Listener
	{
		int getChunkSize();

		/**
		 * Returns true to cancel the download.
		 */
		boolean onProgress(long totalDownloadedBytes);

		void setTotalBytes(long totalBytes);
	}

	private DownloadHelper()
	{
	}

	/**
	 * Returns normally when the listener cancels (nothing is left on disk) or when the file is
	 * complete; every failure is an IOException.
	 */
	public static void download(final String fromUri, final File toFile, final String acceptHeader,
	                            final Collection<String> unacceptableMimeTypes, final Listener listener) throws IOException
	{
		final URLConnection connection=new URL(fromUri).openConnection();
		if (acceptHeader!=null)
			connection.setRequestProperty("Accept",acceptHeader);
		// The ".part" file sits next to the target so the rename stays in the same directory.
		final File tempFile=new File(toFile.getPath()+".part");
		boolean cancelled=false;
		try
		{
			if (connection instanceof HttpURLConnection)
			{
				final HttpURLConnection http=(HttpURLConnection)connection;
				final int code=http.getResponseCode();
				// Any status outside 200 to 299 is a failure.
				if (code<200 || code>=300)
					throw new IOException("HTTP "+code+" "+http.getResponseMessage()+": "+fromUri);
			}
			String mimeType=connection.getContentType();
			if (mimeType!=null && unacceptableMimeTypes!=null)
			{
				// Parameters are stripped before comparing, so "audio/mpeg; charset=x" is compared
				// as "audio/mpeg".
				mimeType=mimeType.split(";")[0].trim();
				for (final String unacceptable : unacceptableMimeTypes)
				{
					if (mimeType.equalsIgnoreCase(unacceptable))
						throw new IOException("Unacceptable content type "+mimeType+": "+fromUri);
				}
			}
			// An unknown length (-1) is reported as 0.
			listener.setTotalBytes(Math.max(0,connection.getContentLength()));

			final byte[] buffer=new byte[8192];
			long downloaded=0;
			long reported=0;
			try (InputStream in=connection.getInputStream(); OutputStream out=new FileOutputStream(tempFile))
			{
				int count;
				while (!cancelled && (count=in.read(buffer))>=0)
				{
					out.write(buffer,0,count);
					downloaded+=count;
					// Progress is reported once at least a chunk of new bytes has arrived. For
					// example, with a chunk of 65536 and full 8192-byte reads, it is reported
					// every 8 reads.
					if (downloaded-reported>=listener.getChunkSize())
					{
						reported=downloaded;
						cancelled=listener.onProgress(downloaded);
					}
				}
				// the last, partial chunk
				if (!cancelled && downloaded>reported)
					cancelled=listener.onProgress(downloaded);
			}
			// The target appears only after a download that finished and was not cancelled.
			if (!cancelled && !tempFile.renameTo(toFile))
				throw new IOException("Unable to rename "+tempFile+" to "+toFile);
		}
		catch (final IOException ex)
		{
			//noinspection ResultOfMethodCallIgnored
			tempFile.delete();
			throw ex;
		}
		finally
		{
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection)connection).disconnect();
		}
		// A cancelled download leaves no temporary file behind.
		if (cancelled)
			//noinspection ResultOfMethodCallIgnored
			tempFile.delete();
	}
}
