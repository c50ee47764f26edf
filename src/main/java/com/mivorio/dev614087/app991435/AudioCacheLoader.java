/*
 * Does its work on the IntentService worker thread, one start intent at a time, and reports only
 * by local broadcast. The static broadcast helper is shared with AudioCacheSaver and
 * AudioCacheUpdater, so all three send an action made of their own prefix plus a result word,
 * carrying a copy of the start intent's extras.
 */
package com.mivorio.dev614087.app991435;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService under that name before telling about it. Every broadcast carries the start
 * intent's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	static final String EXTRA_FILENAME="com.mivorio.dev614087.app991435.extra.FILENAME";
	private static final String BROADCAST="com.mivorio.dev614087.app991435.AudioCacheLoader.broadcast.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * The result broadcast of the cache services: action with the start intent's extras.
	 */
	static void broadcast(final Context context, final String action, final Intent intent)
	{
		final Intent broadcast=new Intent(action);
		// A receiver whose filter does not list CATEGORY_DEFAULT will not match this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String cacheName=intent.getStringExtra(EXTRA_FILENAME);
		// ERROR stays the result for any IOException other than a missing file, and for
		// IllegalArgumentException, which readFile raises on an unknown state name.
		String result="ERROR";
		try
		{
			AudioCacheService.registerCache(cacheName,AudioCacheMap.readFile(this,cacheName));
			result="LOADED";
		}
		catch (final FileNotFoundException ex)
		{
			result="FILE_NOT_FOUND";
		}
		catch (final IOException | IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		// Exactly one broadcast goes out per intent, whatever happened, e.g. the action prefix
		// followed by FILE_NOT_FOUND.
		broadcast(this,BROADCAST+result,intent);
	}
}
