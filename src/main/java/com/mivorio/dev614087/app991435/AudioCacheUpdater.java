/*
 * Runs on the inherited foreground worker thread and changes one entry of a named cache file. The
 * map comes from AudioCacheService when one is registered, else from the file, else it is a new
 * empty map; three setters then mark the entry, and writeFile stores the whole map.
 */
package com.mivorio.dev614087.app991435;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes cached and
 * DOWNLOADED with its file at PATH, and the file is saved. It is started in the foreground like
 * AudioCacheSaver. The broadcasts pass the start intent's extras on (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	private static final String BROADCAST="com.mivorio.dev614087.app991435.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater",R.id.audio_cache_updater_notification);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// The file name comes from the AUDIO_CACHE_FILENAME extra, not the FILENAME extra that the
		// parent class reads.
		final String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.AUDIO_CACHE_FILENAME");
		final String key=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.KEY");
		// ERROR stays when readFile finds an unknown state name (IllegalArgumentException) or any
		// read or write fails.
		String result="ERROR";
		try
		{
			// A registered map is the newest state of that file; otherwise the file is read.
			AudioCacheMap cache=AudioCacheService.findCache(cacheName);
			if (cache==null)
			{
				try
				{
					cache=AudioCacheMap.readFile(this,cacheName);
				}
				catch (final FileNotFoundException ex)
				{
					// a new cache file
					cache=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
				}
			}
			cache.setFilePath(key,intent.getStringExtra("com.mivorio.dev614087.app991435.extra.PATH"));
			cache.setCached(key,true);
			// setStatus comes last, so a listener on a registered map hears DOWNLOADED only after
			// the path and keep flag are set.
			cache.setStatus(key,CacheItem.CacheState.DOWNLOADED);
			cache.writeFile(this,cacheName);
			result="SAVED";
		}
		catch (final IOException | IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		AudioCacheLoader.broadcast(this,BROADCAST+result,intent);
	}
}
