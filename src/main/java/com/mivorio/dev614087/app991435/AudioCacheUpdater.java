package com.mivorio.dev614087.app991435;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes cached and
 * DOWNLOADED with its file at PATH, and the file is saved. The broadcasts pass the start intent's
 * extras on (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
	static final String ACTION_SET_DOWNLOADED="com.mivorio.dev614087.app991435.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST="com.mivorio.dev614087.app991435.AudioCacheUpdater.broadcast.";

	/** Set when the service is stopped while a file is updated. */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		startForeground(R.id.audio_cache_updater_notification,AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent,flags,startId);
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
		final String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.AUDIO_CACHE_FILENAME");
		final String key=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.KEY");
		final String path=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.PATH");
		String result="ERROR";
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && cacheName!=null && cacheName.length()>0 &&
				    key!=null && key.length()>0 && path!=null)
		{
			try
			{
				// A registered map is the newest state of that file; otherwise the file is read.
				AudioCacheMap cache=AudioCacheService.findCache(cacheName);
				if (cache==null)
				{
					cache=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
					try (FileInputStream in=openFileInput(cacheName))
					{
						cache.readFrom(in);
					}
					catch (final FileNotFoundException ex)
					{
						// a new cache file
					}
				}
				if (this.cancelled)
					result="CANCELLED";
				else
				{
					cache.setFilePath(key,path);
					cache.setCached(key,true);
					cache.setStatus(key,CacheItem.CacheState.DOWNLOADED);
					try (FileOutputStream out=openFileOutput(cacheName,Context.MODE_PRIVATE))
					{
						cache.writeTo(out);
					}
					result="SAVED";
				}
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
