package com.mivorio.dev614087.app991435;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app-private file of that
 * name. It is started as a foreground service, so every start puts up its notification at once.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST="com.mivorio.dev614087.app991435.AudioCacheSaver.broadcast.";

	/** Set when the service is stopped while a file is written. */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		startForeground(R.id.audio_cache_saver_notification,buildNotification(this));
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
		final String cacheName=intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		final AudioCacheMap cache=AudioCacheService.findCache(cacheName);
		String result="ERROR";
		if (this.cancelled)
			result="CANCELLED";
		else if (cache!=null)
		{
			try (FileOutputStream out=openFileOutput(cacheName,Context.MODE_PRIVATE))
			{
				cache.writeTo(out);
				result="SAVED";
			}
			catch (final IOException ex)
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
