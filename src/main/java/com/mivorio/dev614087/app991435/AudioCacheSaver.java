/*
 * Saves a registered cache map to its file on the IntentService worker thread and reports SAVED or
 * ERROR through AudioCacheLoader.broadcast. onStartCommand puts the service in the foreground
 * before the base class queues the intent; onHandleIntent then looks up the map by the FILENAME
 * extra and calls writeFile. Subclasses pass their own worker name and notification id through the
 * package-private constructor.
 */
package com.mivorio.dev614087.app991435;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app-private file of that
 * name. It is started as a foreground service, so every start puts up its notification at once;
 * AudioCacheUpdater shares that start with its own notification id.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST="com.mivorio.dev614087.app991435.AudioCacheSaver.broadcast.";

	private final int notificationId;

	public AudioCacheSaver()
	{
		this("AudioCacheSaver",R.id.audio_cache_saver_notification);
	}

	/**
	 * Each class has its own notification id, so the saver and the updater post separate
	 * foreground notifications.
	 */
	AudioCacheSaver(final String name, final int notificationId)
	{
		super(name);
		this.notificationId=notificationId;
	}

	/**
	 * The channel "audio_cache" is created by AudioCacheService, which starts this service.
	 */
	static Notification buildNotification(final Context context)
	{
		return new NotificationCompat.Builder(context,"audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs for every start command, before the intent is queued, so the notification is up
		// while work waits on the worker thread.
		startForeground(this.notificationId,buildNotification(this));
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String cacheName=intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		final AudioCacheMap cache=AudioCacheService.findCache(cacheName);
		String result="ERROR";
		// A name with no registered map throws nothing; it only broadcasts ERROR.
		if (cache!=null)
		{
			try
			{
				cache.writeFile(this,cacheName);
				result="SAVED";
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
			}
		}
		AudioCacheLoader.broadcast(this,BROADCAST+result,intent);
	}
}
