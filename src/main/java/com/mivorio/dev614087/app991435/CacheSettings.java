/*
 * Both answers come from the external storage state. Keeping files accepts read-only media, while
 * downloading needs the media mounted read-write, which is all shouldDownloadQueued checks.
 */
package com.mivorio.dev614087.app991435;

import android.os.Environment;

/**
 * The cache lives on external storage: files can be kept while it is readable, and queued items
 * downloaded while it is mounted writable.
 */
public final class CacheSettings
{
	private CacheSettings()
	{
	}

	public static boolean shouldKeepFiles()
	{
		final String state=Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean shouldDownloadQueued()
	{
		return isStorageAvailable();
	}

	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
