package com.mivorio.dev614087.app991435;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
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

	/** Set when the service is stopped while a file is read: that load is dropped. */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		this.cancelled=true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String cacheName=intent.getStringExtra(EXTRA_FILENAME);
		String result="ERROR";
		if (cacheName!=null && cacheName.length()>0)
		{
			final AudioCacheMap cache=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
			try (FileInputStream in=openFileInput(cacheName))
			{
				cache.readFrom(in);
				if (this.cancelled)
					result="CANCELLED";
				else
				{
					AudioCacheService.registerCache(cacheName,cache);
					result="LOADED";
				}
			}
			catch (final FileNotFoundException ex)
			{
				result="FILE_NOT_FOUND";
			}
			catch (final IOException | IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}
		}
		final Intent broadcast=new Intent(BROADCAST+result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
