package com.mivorio.dev614087.app991435;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest
{
	/**
	 * Also names the private SharedPreferences file that holds the per-cache not-found flags.
	 */
	private static final String TAG="AudioCacheService";
	/**
	 * Passed as the first constructor argument to every AudioCacheMap this service creates.
	 */
	private static final int DEFAULT_CACHE_SIZE=1024;

	/**
	 * Name the current map belongs to; empty until setCurrent. FileDownloaderReceiver compares a
	 * download's AUDIO_CACHE_FILENAME extra with it to decide whether the result belongs to this
	 * map.
	 */
	private String currentFileName="";
	/**
	 * Name of the save in flight. startSaving refuses a second save of the same name until a saver
	 * receiver branch resets it to empty.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight. loadFile refuses a second load of the same name until a loader
	 * receiver branch resets it to empty.
	 */
	private String loadingFileName;
	/**
	 * Name to load once the running save ends. Each saver receiver branch loads it and resets it,
	 * and loadFile or a LOADED broadcast for that name clears it.
	 */
	private String pendingFileName="";
	/**
	 * Compared with lastActivityTime by isModifiedSinceSave; only a SAVED broadcast for the
	 * current save moves it forward.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on every status change and on each handled LOADED, so any of these makes the map
	 * count as modified until the next successful save.
	 */
	private long lastActivityTime;
	/**
	 * Keys with a download in flight. Created lazily and set back to null when emptied, so null
	 * means none; isPending treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast when
	 * not null.
	 */
	private AudioCacheStatusListener listener;

	/**
	 * Set in onCreate; every broadcast this service sends or receives goes through it, so
	 * everything stays inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Attached to each map this service adopts, so a removal the map reports becomes a DELETED
	 * broadcast, or an ERROR broadcast carrying the unable_to_delete_file text with the path.
	 */
	private AudioCacheMap.RemovalCallback removalCallback=new AudioCacheMap.RemovalCallback()
	{
		@Override
		public void onRemoved(final String key, final String path, boolean succeeded)
		{
			if (succeeded)
				broadcastDeleted(key,path);
			else
				broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
		}
	};
	/**
	 * Starting map; onCreate replaces it when it is null or the shared EMPTY map.
	 */
	private AudioCacheMap currentCache=new AudioCacheMap(DEFAULT_CACHE_SIZE,removalCallback);
	/**
	 * Attached to each adopted map; relays every status change as a STATUS_CHANGE broadcast
	 * carrying the key and the status.
	 */
	private AudioCacheStatusListener statusListener=new AudioCacheStatusListener()
	{
		@Override
		public void onStatusChanged(final String key, final CacheItem.CacheState status)
		{
			// This stamp is what makes isModifiedSinceSave true after any status change, so
			// saveIfChanged will persist the map.
			AudioCacheService.this.lastActivityTime=System.currentTimeMillis();
			final Intent intent=new Intent();
			intent.setAction("com.mivorio.dev614087.app991435.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as the enum constant's name string, not the enum value.
			intent.putExtra("com.mivorio.dev614087.app991435.extra.STATUS",status.name());
			intent.putExtra("com.mivorio.dev614087.app991435.extra.FILE",key);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
			if (AudioCacheService.this.listener!=null)
				AudioCacheService.this.listener.onStatusChanged(key,status);
		}
	};
	/**
	 * Registered in onCreate and unregistered in onDestroy; null means not registered, which
	 * guards against registering twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Raised once per download started through download and lowered by finish, cancel or error
	 * results for pending keys. It is clamped at zero, and reaching zero saves the map if it
	 * changed and stops foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Static name-to-map registry, so it outlives any single service instance; created lazily as a
	 * ConcurrentHashMap, and null until the first registration.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	static int defaultCacheSize() { return DEFAULT_CACHE_SIZE; }

	/**
	 * An empty or null name is ignored; a null map removes the name. For example,
	 * registerCache("music", null) drops an earlier "music" entry, so findCache("music") then
	 * returns null.
	 */
	public static void registerCache(final String cacheName, final AudioCacheMap cacheMap)
	{
		if (cacheName==null || cacheName.length()<=0)
			return;
		if (cacheMaps==null)
			cacheMaps=new ConcurrentHashMap<>();
		if (cacheMaps==null)
			return;
		if (cacheMap!=null)
			cacheMaps.put(cacheName, cacheMap);
		else
			cacheMaps.remove(cacheName);
	}

	/**
	 * Returns null for an empty name and before anything has been registered.
	 */
	public static AudioCacheMap findCache(final String cacheName)
	{
		if (cacheName==null || cacheName.length()<=0 || cacheMaps==null)
			return null;
		return cacheMaps.get(cacheName);
	}

	/**
	 * Persists the flag under "notfound_" plus the name, e.g. "notfound_music". apply() writes in
	 * the background, so a flag set here may not be on disk yet if the process dies at once.
	 */
	private static void markNotFound(final Context context, final String cacheName)
	{
		if (cacheName==null || cacheName.length()<=0)
			return;
		final SharedPreferences prefs=context.getSharedPreferences(TAG,Context.MODE_PRIVATE);
		if (prefs==null)
			return;
		final SharedPreferences.Editor editor=prefs.edit();
		if (editor!=null)
		{
			editor.putBoolean("notfound_".concat(cacheName),true);
			editor.apply();
		}
	}

	/**
	 * False for an empty name. No method in this class clears the flag, so once markNotFound has
	 * run, loadAndMerge skips that name from then on.
	 */
	private static boolean isNotFound(final Context context, final String cacheName)
	{
		if (cacheName==null || cacheName.length()<=0)
			return false;
		final SharedPreferences prefs=context.getSharedPreferences(TAG,Context.MODE_PRIVATE);
		if (prefs==null)
			return false;
		return prefs.getBoolean("notfound_".concat(cacheName),false);
	}

	/**
	 * Saves the current map under the current name only when a status change or load happened
	 * after the last successful save; startSaving drops the call while the name is still empty.
	 */
	private void saveIfChanged()
	{
		if (!isModifiedSinceSave())
			return;
		startSaving(this.currentFileName,this.currentCache);
	}

	/**
	 * Registers the map under its own name before the save starts, so that name resolves to this
	 * map while currentCache moves on to the next cache.
	 */
	private void saveCurrentCache()
	{
		registerCache(this.currentFileName,this.currentCache);
		saveCache(this.currentFileName);
	}

	private void switchCache(final String cacheName, final boolean merge)
	{
		AudioCacheMap cache=findCache(cacheName);
		if (cache==null)
		{
			// No registered map: the current map (when merging) or an empty placeholder stands in
			// and the file load is started. The LOADED broadcast later calls switchCache again for
			// the same name, which merges the stand-in into the loaded map.
			if (!merge || this.currentCache==null)
				this.currentCache=new AudioCacheMap(DEFAULT_CACHE_SIZE,this.removalCallback);
			this.currentCache.statusListener=this.statusListener;
			registerCache(cacheName,this.currentCache);
			loadFile(cacheName);
		}
		else
		{
			// Callbacks are set on every adoption, so changes made to a map that came from the
			// registry still reach this service's broadcasts.
			cache.removalCallback=this.removalCallback;
			cache.statusListener=this.statusListener;
			if (merge && this.currentCache!=null && cache!=this.currentCache)
				cache.merge(this.currentCache);
			this.currentCache=cache;
		}
		this.currentFileName=cacheName;
	}

	/**
	 * Always saves the current map, whatever name it is given, so a SAVE_CACHE with another name
	 * writes the current map under that name.
	 */
	private void saveCache(final String cacheName)
	{
		startSaving(cacheName,this.currentCache);
	}

	/**
	 * Starts at most one load per name at a time. Empty names are ignored; the loader service gets
	 * the name in the FILENAME extra.
	 */
	final void loadFile(final String cacheName)
	{
		if (cacheName==null || cacheName.length()<=0)
			return;
		if (cacheName.equals(this.loadingFileName)) //already loading
			return;
		final Intent intent=new Intent(this,AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.FILENAME",cacheName);
		// Set before startService, so a repeated call for the same name returns early until a
		// LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast handler resets it.
		this.loadingFileName=cacheName;
		startService(intent);
		if (cacheName.equals(this.pendingFileName))
			this.pendingFileName="";
	}

	/**
	 * Asks the loader for another cache file in MERGE_AND_DELETE mode. Empty names, names flagged
	 * not found and the current name are skipped. loadingFileName is not set here, so repeated
	 * calls each start a load. The LOADED handler then merges the current map into the loaded one
	 * and deletes that file.
	 */
	public final void loadAndMerge(final String cacheName)
	{
		if (cacheName.length()<=0 || isNotFound(this,cacheName) || cacheName.equals(this.currentFileName))
			return;
		final Intent intent=new Intent(this,AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.FILENAME",cacheName);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.MERGE_AND_DELETE",true);
		startService(intent);
	}

	/**
	 * Refuses an empty name, a null map, or a name already being saved. The map is registered
	 * under the name before the saver starts, and savingFileName holds the name until a saver
	 * broadcast for it arrives.
	 */
	private void startSaving(final String cacheName, final AudioCacheMap cache)
	{
		if (cacheName==null || cacheName.length()<=0 || cache==null)
			return;
		if (cacheName.equals(this.savingFileName)) //already saving
			return;
		final Intent intent=new Intent(this,AudioCacheSaver.class);
		registerCache(cacheName,cache);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.FILENAME",cacheName);
		this.savingFileName=cacheName;
		// ContextCompat chooses startForegroundService on API 26 and above, and plain startService
		// below.
		ContextCompat.startForegroundService(this,intent);
	}

	@Override
	public final boolean isCached(final String uri)
	{
		if (this.currentCache!=null)
			return this.currentCache.isCached(uri);
		return false;
	}

	@Override
	public final boolean hasItem(final String uri)
	{
		if (this.currentCache!=null)
			return this.currentCache.contains(uri);
		return false;
	}

	/**
	 * Falls back to CacheItem.emptyItem() when there is no map, which only happens after onDestroy
	 * has set currentCache to null.
	 */
	@Override
	public final CacheItem getItem(final String key)
	{
		if (this.currentCache!=null)
			return this.currentCache.getItem(key);
		return CacheItem.emptyItem();
	}

	@Override
	public final String getItemUri(final String key)
	{
		if (this.currentCache!=null)
			return this.currentCache.getUri(key);
		return "";
	}

	@Override
	public final String getFilePath(final String key)
	{
		if (this.currentCache!=null)
			return this.currentCache.getFilePath(key);
		return "";
	}

	@Override
	public final String getCacheDirectory()
	{
		if (this.currentCache!=null)
			return this.currentCache.getDirectory();
		return "";
	}

	/**
	 * Each bind gets a new LocalBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	/**
	 * Returning true makes the system call onRebind, rather than onBind, when clients bind again
	 * later.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Order matters: the broadcast manager must exist before the receivers are registered, and on
	 * API 26 and above the low-importance "audio_cache" channel must exist before download posts a
	 * notification built on that channel.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager=LocalBroadcastManager.getInstance(this);

		this.notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			final NotificationChannel channel=new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// EMPTY is the shared empty map; it is replaced so that callbacks are never attached to
		// that shared instance.
		if (this.currentCache==null || this.currentCache==AudioCacheMap.EMPTY)
			this.currentCache=new AudioCacheMap(DEFAULT_CACHE_SIZE,this.removalCallback);
		this.currentCache.statusListener=this.statusListener;

		if (this.downloaderReceiver==null)
		{
			final IntentFilter downloaderFilter=new IntentFilter("com.mivorio.dev614087.app991435.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev614087.app991435.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev614087.app991435.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev614087.app991435.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev614087.app991435.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver=new FileDownloaderReceiver();
			if (this.downloaderReceiver!=null)
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver,downloaderFilter);
		}

		if (this.saverReceiver==null)
		{
			final IntentFilter saveFilter=new IntentFilter("com.mivorio.dev614087.app991435.AudioCacheSaver.broadcast.SAVED");
			saveFilter.addAction("com.mivorio.dev614087.app991435.AudioCacheSaver.broadcast.CANCELLED");
			saveFilter.addAction("com.mivorio.dev614087.app991435.AudioCacheSaver.broadcast.ERROR");
			saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver=new AudioCacheSaverReceiver();
			if (this.saverReceiver!=null)
			{
				this.localBroadcastManager.registerReceiver(this.saverReceiver,saveFilter);
				// Reset to empty only when the receiver is newly registered, so on a fresh service
				// no save counts as running.
				this.savingFileName="";
			}
		}

		if (this.loaderReceiver==null)
		{
			final IntentFilter loadFilter=new IntentFilter("com.mivorio.dev614087.app991435.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.mivorio.dev614087.app991435.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.mivorio.dev614087.app991435.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.mivorio.dev614087.app991435.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver=new AudioCacheLoaderReceiver();
			if (this.loaderReceiver!=null)
			{
				this.localBroadcastManager.registerReceiver(this.loaderReceiver,loadFilter);
				// Reset to empty only when the receiver is newly registered, so on a fresh service
				// no load counts as running.
				this.loadingFileName="";
			}
		}

		if (this.updaterReceiver==null)
		{
			final IntentFilter updateFilter=new IntentFilter("com.mivorio.dev614087.app991435.AudioCacheUpdater.broadcast.SAVED");
			updateFilter.addAction("com.mivorio.dev614087.app991435.AudioCacheUpdater.broadcast.CANCELLED");
			updateFilter.addAction("com.mivorio.dev614087.app991435.AudioCacheUpdater.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver=new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver!=null)
				this.localBroadcastManager.registerReceiver(this.updaterReceiver,updateFilter);
		}
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the service
	 * started. START_NOT_STICKY means the system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action=intent.getAction();
		//noinspection IfCanBeSwitch
		if (action.equals("com.mivorio.dev614087.app991435.AudioCache.action.START"))
			;
		else if (action.equals("com.mivorio.dev614087.app991435.AudioCache.action.SAVE_CACHE"))
		{
			String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FILENAME");
			// A missing FILENAME falls back to the current name. SAVE_CACHE with ONLY_IF_CHANGED
			// set and no activity since the last save does nothing; without the flag it always
			// saves.
			if ((cacheName==null || cacheName.length()==0) && this.currentFileName!=null && this.currentFileName.length()>0)
				cacheName=this.currentFileName;
			if (!intent.getBooleanExtra("com.mivorio.dev614087.app991435.extra.ONLY_IF_CHANGED",false) || isModifiedSinceSave())
				saveCache(cacheName);
		}
		else if (action.equals("com.mivorio.dev614087.app991435.AudioCache.action.LOAD_CACHE"))
		{
			String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FILENAME");
			if ((cacheName==null || cacheName.length()==0) && this.currentFileName!=null && this.currentFileName.length()>0)
				cacheName=this.currentFileName;
			loadFile(cacheName);
		}
		else if (action.equals("com.mivorio.dev614087.app991435.AudioCache.action.SET_ITEM"))
			;
		else if (action.equals("com.mivorio.dev614087.app991435.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FROM_URI");
			final boolean overWrite=intent.getBooleanExtra("com.mivorio.dev614087.app991435.extra.OVERWRITE",false);
			final boolean autoPlay=intent.getBooleanExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY",false);
			final PendingIntent autoplayIntent=intent.getParcelableExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY_INTENT");
			download(fromUri,overWrite,autoPlay,autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev614087.app991435.AudioCache.action.DELETE"))
		{
			// DELETE takes the key from the FROM_URI extra, the same extra DOWNLOAD uses.
			final String fileName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FROM_URI");
			deleteItem(fileName);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Receivers are unregistered first, so no late broadcast touches the map while it is being
	 * detached.
	 */
	@Override
	public void onDestroy()
	{
		if (this.downloaderReceiver!=null)
		{
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver=null;
		}
		if (this.saverReceiver!=null)
		{
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver=null;
			this.savingFileName="";
		}
		if (this.loaderReceiver!=null)
		{
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver=null;
			this.loadingFileName="";
		}
		if (this.updaterReceiver!=null)
		{
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver=null;
		}
		// Must run before currentCache is set to null, since startSaving reads it. The map stays
		// reachable through the static registry after this service is gone.
		saveIfChanged();
		if (this.currentCache!=null)
		{
			this.currentCache.statusListener=null;
			this.currentCache.removalCallback=null;
		}
		this.currentCache=null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returns true when a download for the key is already pending, when the cached file already
	 * exists, or when a new download has started. Returns false for an empty key, no map, or no
	 * storage. The overWrite argument only decides whether the cached-file shortcut is tried; the
	 * downloader always gets OVERWRITE false.
	 */
	@Override
	public final boolean download(final String fromUri, final boolean overWrite, final boolean autoPlay, final PendingIntent autoplayIntent)
	{
		if (isPending(fromUri))
			return true;

		if (this.currentCache==null || fromUri==null || fromUri.length()<=0)
			return false;
		// A key marked cached whose file is gone falls through to a new download.
		if (!overWrite && this.currentCache.isCached(fromUri))
		{
			final String filePath=this.currentCache.getFilePath(fromUri);
			if (new File(filePath).exists())
			{
				this.currentCache.setStatus(fromUri,CacheItem.CacheState.READY);
				broadcastAlreadyCached(fromUri,filePath);
				return true;
			}
		}
		if (!CacheSettings.isStorageAvailable())
			return false;
		// Marked QUEUED before the directory and path are set up, so status listeners see the
		// request at once.
		this.currentCache.setStatus(fromUri,CacheItem.CacheState.QUEUED);
		//noinspection ResultOfMethodCallIgnored
		new File(this.currentCache.getDirectory()).mkdirs();
		// A new path is chosen and stored in the map before the downloader starts, so the TO_PATH
		// extra and the map agree.
		final String toPath=this.currentCache.newFilePath(fromUri);
		this.currentCache.setFilePath(fromUri,toPath);
		final Intent intent=new Intent(this,FileDownloader.class);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI",fromUri);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.TO_PATH",this.currentCache.getFilePath(fromUri));
		intent.putExtra("com.mivorio.dev614087.app991435.extra.ACCEPT_HEADER","audio/*");
		intent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY",autoPlay);
		// Tags the download with the cache current at request time; if another cache is current
		// when it finishes, FileDownloaderReceiver sends the result to the updater instead.
		intent.putExtra("com.mivorio.dev614087.app991435.extra.AUDIO_CACHE_FILENAME",this.currentFileName);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.TIMESTAMP",System.currentTimeMillis());
		if (autoplayIntent!=null)
			intent.putExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY_INTENT",autoplayIntent);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.OVERWRITE",false);
		final ArrayList<String> unacceptableMimeTypes=new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev614087.app991435.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
		// Every accepted download calls startForeground and raises activeDownloads, with an empty
		// content text until progress arrives.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		startService(intent);
		// Recorded after the downloader starts, so a second request for the same key returns true
		// at the isPending check.
		addPendingDownload(fromUri);
		return true;
	}

	@Override
	public final boolean downloadSimple(final String fromUri)
	{
		return download(fromUri,false,false,null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. This method changes no state itself; the
	 * item keeps its status until a broadcast handled by FileDownloaderReceiver moves it.
	 */
	@Override
	public final void cancelDownload(final String key)
	{
		if (this.currentCache==null || key==null || key.length()<=0)
			return;
		final CacheItem.CacheState state=this.currentCache.getStatus(key);
		if (state==CacheItem.CacheState.QUEUED || state==CacheItem.CacheState.DOWNLOADING)
		{
			final Intent intent=new Intent("com.mivorio.dev614087.app991435.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
			intent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI",key);
			intent.putExtra("com.mivorio.dev614087.app991435.extra.TIMESTAMP",System.currentTimeMillis());
			intent.putExtra("com.mivorio.dev614087.app991435.extra.AUDIO_CACHE_FILENAME",this.currentFileName);
			startService(intent);
		}
	}

	/**
	 * Returns true for any cached key once storage is available, even when the file deletion later
	 * fails. With an existing file, deletion runs in a FileDeleteTask, and the item is marked
	 * uncached and READY in its callback. With a missing file the item is reset at once. With an
	 * empty path nothing changes.
	 */
	@Override
	public final boolean deleteItem(final String key)
	{
		if (this.currentCache==null || key==null || key.length()<=0 || !CacheSettings.isStorageAvailable())
			return false;
		if (!this.currentCache.isCached(key))
			return false;
		final String path=this.currentCache.getFilePath(key);
		if (path!=null && path.length()>0)
		{
			if (new File(path).exists())
			{
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
				{
					@Override
					public void onFileDeleted(boolean succeeded)
					{
						if (succeeded)
						{
							// Marks the item uncached and READY only after the file is really
							// gone, so a failed delete leaves the map entry pointing at the file.
							AudioCacheService.this.currentCache.setCached(key,false);
							AudioCacheService.this.currentCache.setStatus(key,CacheItem.CacheState.READY);
							broadcastDeleted(key,path);
						}
						else
							broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
					}
				}).execute(path);
			}
			else
			{
				this.currentCache.setCached(key,false);
				this.currentCache.setStatus(key,CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	/**
	 * The item setters below delegate to the current map and do nothing once onDestroy has cleared
	 * it.
	 */
	@Override
	public final void setItemStatus(final String cacheKey, final CacheItem.CacheState status)
	{
		if (this.currentCache!=null)
			this.currentCache.setStatus(cacheKey,status);
	}

	@Override
	public final void setItemCached(final String cacheKey, final boolean cached)
	{
		if (this.currentCache!=null)
			this.currentCache.setCached(cacheKey, cached);
	}

	@Override
	public final void setItemValue(final String cacheKey, final int cacheItemValue)
	{
		if (this.currentCache!=null)
			this.currentCache.setValue(cacheKey,cacheItemValue);
	}

	@Override
	public final void setItemValueWithStatus(final String cacheKey, final int cacheItemValue,
	                                   final CacheItem.CacheState status)
	{
		if (this.currentCache!=null)
			this.currentCache.setValueAndStatus(cacheKey,cacheItemValue,status);
	}

	/**
	 * The same name does nothing. When no name has been set yet, the map built before any name
	 * existed is merged into the named one. Otherwise the current map is registered and saved
	 * under its old name, then the switch happens without merging. After onDestroy the map is null
	 * and the switch runs without merging.
	 */
	@Override
	public final void setCurrent(final String cacheName)
	{
		if (cacheName.length()<=0)
			return;
		if (this.currentCache!=null)
		{
			if (cacheName.equals(this.currentFileName))
				return;
			if (this.currentFileName==null || this.currentFileName.length()<=0)
			{
				switchCache(cacheName,true);
				return;
			}
			saveCurrentCache();
		}
		switchCache(cacheName,false);
	}

	final void broadcastErrorMessage(final String fileName, final String message)
	{
		final Intent intent=new Intent();
		intent.setAction("com.mivorio.dev614087.app991435.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.ERROR_MESSAGE",message);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.FILE",fileName);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error: FILE is empty and no ERROR_MESSAGE extra is sent.
	 */
	final void broadcastError()
	{
		final Intent intent=new Intent();
		intent.setAction("com.mivorio.dev614087.app991435.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.FILE","");
		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(final String fromUri, final String toPath)
	{
		final Intent intent=new Intent();
		intent.setAction("com.mivorio.dev614087.app991435.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI",fromUri);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.TO_PATH",toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		final Intent intent=new Intent();
		intent.setAction("com.mivorio.dev614087.app991435.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI",fromUri);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.TO_PATH",toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		final Intent intent=new Intent();
		intent.setAction("com.mivorio.dev614087.app991435.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI",fromUri);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.TO_PATH",toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String cacheName)
	{
		final Intent intent=new Intent();
		intent.setAction("com.mivorio.dev614087.app991435.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.FILENAME",cacheName);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String cacheName)
	{
		final Intent intent=new Intent();
		intent.setAction("com.mivorio.dev614087.app991435.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app991435.extra.FILENAME",cacheName);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * False for a null key or when no download is pending.
	 */
	final boolean isPending(final String uri)
	{
		return (this.pendingDownloads!=null && uri!=null && this.pendingDownloads.contains(uri));
	}

	/**
	 * ArraySet ignores duplicates, so download and the DOWNLOADING broadcast for the same key add
	 * it only once.
	 */
	private void addPendingDownload(final String uri)
	{
		if (this.pendingDownloads==null)
			this.pendingDownloads=new ArraySet<>();
		this.pendingDownloads.add(uri);
	}

	/**
	 * For example, activity at 5000 ms and last save at 4000 ms means modified; after a SAVED at
	 * 6000 ms it is not, until the next status change.
	 */
	private boolean isModifiedSinceSave()
	{
		return (this.lastActivityTime>this.lastSaveTime);
	}

	/**
	 * Built once and reused. The PROGRESS branch changes text and progress on this same builder,
	 * so later notifications carry the last progress values set.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder==null)
		{
			this.notificationBuilder=new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Every call uses the same notification id, so all downloads share one foreground notification
	 * while the counter tracks how many are running.
	 */
	private void showForegroundNotification(Notification notification)
	{
		++this.activeDownloads;
		startForeground(R.id.audio_download_notification,notification);
	}

	/**
	 * Handles results from the updater service, which is started for downloads that finished while
	 * another cache was current. The key comes in the KEY extra. Only keys still pending lower
	 * activeDownloads, which keeps a download from being counted down twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action=intent.getAction();
			if ("com.mivorio.dev614087.app991435.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.KEY");
				if (fromUri==null || fromUri.length()<=0)
					return;
				final String toPath=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.PATH");
				// When AUTOPLAY is set, the supplied PendingIntent is fired. CanceledException,
				// thrown when that PendingIntent is no longer valid, is ignored.
				if (intent.getBooleanExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY",false))
				{
					final PendingIntent pendingIntent=intent.getParcelableExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY_INTENT");
					if (pendingIntent!=null)
					{
						try
						{
							pendingIntent.send();
						}
						catch(PendingIntent.CanceledException e)
						{
						}
					}
				}
				// Worked case: the key is in the current map but the download belonged to another
				// cache. FileDownloaderReceiver has already removed it and lowered the counter, so
				// here isPending is false and only DOWNLOADED is broadcast.
				if (isPending(fromUri))
				{
					if (AudioCacheService.this.pendingDownloads!=null)
					{
						AudioCacheService.this.pendingDownloads.remove(fromUri);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads=null;
					}
					broadcastDownloaded(fromUri,toPath);
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads<=0)
					{
						AudioCacheService.this.activeDownloads=0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(fromUri,toPath);
			}
			else
			if ("com.mivorio.dev614087.app991435.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancel or error from the updater only clears pending state; no AudioCache
				// broadcast is sent for it.
				final String fromUri=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.KEY");
				if (fromUri==null || fromUri.length()<=0)
					return;
				if (isPending(fromUri))
				{
					if (AudioCacheService.this.pendingDownloads!=null)
					{
						AudioCacheService.this.pendingDownloads.remove(fromUri);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads=null;
					}
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads<=0)
					{
						AudioCacheService.this.activeDownloads=0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else
			if ("com.mivorio.dev614087.app991435.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String fromUri=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.KEY");
				if (fromUri==null || fromUri.length()<=0)
					return;
				if (isPending(fromUri))
				{
					if (AudioCacheService.this.pendingDownloads!=null)
					{
						AudioCacheService.this.pendingDownloads.remove(fromUri);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads=null;
					}
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads<=0)
					{
						AudioCacheService.this.activeDownloads=0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts. Each result is applied to the current map when the download's
	 * cache name is the current one, or when the current map already has the key; otherwise it is
	 * ignored, except that DOWNLOADED goes to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action=intent.getAction();
			final String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.AUDIO_CACHE_FILENAME");
			// true when the download belongs to the cache that is currently loaded
			final boolean loaded=(cacheName!=null && cacheName.equals(AudioCacheService.this.currentFileName));

			//noinspection IfCanBeSwitch
			if ("com.mivorio.dev614087.app991435.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FROM_URI");
				if (fromUri==null || fromUri.length()<=0)
					return;
				// Ignores downloads for other caches unless the current map has the key.
				if (!loaded && !AudioCacheService.this.currentCache.contains(fromUri))
					return;
				final String toPath=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.TO_PATH");
				AudioCacheService.this.currentCache.setStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
				// Also re-adds downloads started outside download, so results for them still lower
				// the counter.
				addPendingDownload(fromUri);
				final Intent broadcast=new Intent();
				broadcast.setAction("com.mivorio.dev614087.app991435.AudioCache.broadcast.DOWNLOADING");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev614087.app991435.extra.FROM_URI",fromUri);
				broadcast.putExtra("com.mivorio.dev614087.app991435.extra.TO_PATH",toPath);
				AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
			}
			if ("com.mivorio.dev614087.app991435.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FROM_URI");
				if (fromUri==null || fromUri.length()<=0)
					return;
				// Applied when the key belongs here. A download for another cache whose key also
				// exists in the current map runs both this block and the updater hand-off below.
				if (loaded || AudioCacheService.this.currentCache.contains(fromUri))
				{
					final String toPath=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.TO_PATH");
					AudioCacheService.this.currentCache.setCached(fromUri,true);
					AudioCacheService.this.currentCache.setStatus(fromUri,CacheItem.CacheState.DOWNLOADED);

					if (intent.getBooleanExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY",false))
					{
						final PendingIntent pendingIntent=intent.getParcelableExtra("com.mivorio.dev614087.app991435.extra.AUTOPLAY_INTENT");
						if (pendingIntent!=null)
						{
							try
							{
								pendingIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Read before the key is removed. A download for the current cache counts as
					// pending even if its key is not in the set, so the counter is still lowered.
					boolean pending=loaded || isPending(fromUri);
					if (AudioCacheService.this.pendingDownloads!=null)
					{
						AudioCacheService.this.pendingDownloads.remove(fromUri);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads=null;
					}
					broadcastDownloaded(fromUri,toPath);
					if (pending)
					{
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads<=0)
						{
							AudioCacheService.this.activeDownloads=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				if (!loaded)
				{
					// the download belongs to another cache file, let the updater record it there
					final String toPath=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.TO_PATH");
					if (cacheName!=null && !cacheName.isEmpty() && fromUri!=null && !fromUri.isEmpty() &&
							    toPath!=null && !toPath.isEmpty())
					{
						final Intent updaterIntent=new Intent("com.mivorio.dev614087.app991435.AudioCacheUpdater.action.SET_DOWNLOADED",null,
								                                       getApplicationContext(),AudioCacheUpdater.class);
						// Copies all downloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, then
						// sets the cache name, KEY and PATH on top of them.
						if (intent!=null)
							updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.mivorio.dev614087.app991435.extra.AUDIO_CACHE_FILENAME",cacheName);
						updaterIntent.putExtra("com.mivorio.dev614087.app991435.extra.KEY",fromUri);
						updaterIntent.putExtra("com.mivorio.dev614087.app991435.extra.PATH",toPath);
						ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
					}
				}
			}
			else
			if ("com.mivorio.dev614087.app991435.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FROM_URI");
				if (fromUri==null || fromUri.length()<=0)
					return;
				if (!loaded && !AudioCacheService.this.currentCache.contains(fromUri))
					return;
				// Missing byte counts default to 0; both are cast to int for setProgress.
				final long progress=intent.getLongExtra("com.mivorio.dev614087.app991435.extra.PROGRESS_BYTES",0);
				final long total=intent.getLongExtra("com.mivorio.dev614087.app991435.extra.TOTAL_BYTES",0);
				final String path=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.TO_PATH");
				String label="";
				if (path!=null)
				{
					// The label is the last path segment, split on '/' and then on '\\'. For
					// example, "/data/cache/a.mp3" gives "a.mp3", and a path with no separator is
					// used whole.
					int i=path.lastIndexOf('/');
					if (i<0)
						i=path.lastIndexOf('\\');
					if (i>=0)
						label=path.substring(i+1);
					else
						label=path;
				}
				final Notification notification=getNotificationBuilder()
						                                .setContentText(label)
						                                .setProgress((int)total,(int)progress,false)
						                                .build();
				// Using the foreground notification's id updates that notification in place
				// instead of posting a new one.
				AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,notification);
			}
			else
			if ("com.mivorio.dev614087.app991435.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FROM_URI");
				if (fromUri==null || fromUri.length()<=0)
					return;
				if (!loaded && !AudioCacheService.this.currentCache.contains(fromUri))
					return;
				// Status is updated before pending and counter handling, so a status change
				// reaches listeners even when the key was not pending.
				AudioCacheService.this.currentCache.setStatus(fromUri,CacheItem.CacheState.CANCELLED);
				boolean pending=loaded || isPending(fromUri);
				if (pending)
				{
					if (AudioCacheService.this.pendingDownloads!=null)
					{
						AudioCacheService.this.pendingDownloads.remove(fromUri);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads=null;
					}
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads<=0)
					{
						AudioCacheService.this.activeDownloads=0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else
			if ("com.mivorio.dev614087.app991435.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FROM_URI");
				if (fromUri==null || fromUri.length()<=0)
					return;
				if (!loaded && !AudioCacheService.this.currentCache.contains(fromUri))
					return;
				AudioCacheService.this.currentCache.setStatus(fromUri,CacheItem.CacheState.ERROR);
				final String message=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.ERROR_MESSAGE");
				// A non-empty downloader message is forwarded with the key; otherwise a generic
				// error with an empty FILE is sent.
				if (message!=null && message.length()>0)
					broadcastErrorMessage(fromUri,message);
				else
					broadcastError();
				boolean pending=loaded || isPending(fromUri);
				if (pending)
				{
					if (AudioCacheService.this.pendingDownloads!=null)
					{
						AudioCacheService.this.pendingDownloads.remove(fromUri);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads=null;
					}
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads<=0)
					{
						AudioCacheService.this.activeDownloads=0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. LOADED either merges a file requested by loadAndMerge or completes
	 * the switch to the current name. CANCELLED, FILE_NOT_FOUND and ERROR only act on the name in
	 * loadingFileName, except for the merge-mode cases.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action=intent.getAction();
			//noinspection IfCanBeSwitch
			if ("com.mivorio.dev614087.app991435.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FILENAME");
				if (cacheName!=null && cacheName.length()>0)
				{
					AudioCacheMap newCache=null;
					if (intent.getBooleanExtra("com.mivorio.dev614087.app991435.extra.MERGE_AND_DELETE",false))
					{
						// merge the loaded cache with the current one, then delete its file
						if (!cacheName.equals(AudioCacheService.this.currentFileName))
							newCache=findCache(cacheName);
						// Only runs when a map for that name is registered and it is not the
						// current name; otherwise the broadcast is dropped.
						if (newCache!=null)
						{
							newCache.removalCallback=AudioCacheService.this.removalCallback;
							newCache.statusListener=AudioCacheService.this.statusListener;
							if (newCache!=AudioCacheService.this.currentCache && AudioCacheService.this.currentCache!=null)
								newCache.merge(AudioCacheService.this.currentCache);
							// The loaded map becomes current and is registered under the current
							// name, since it now holds both sets of items.
							AudioCacheService.this.currentCache=newCache;
							registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);
							// getFileStreamPath resolves the name inside the app's private files
							// directory. The delete runs in the background and its result is
							// ignored.
							final File file=getFileStreamPath(cacheName);
							final String path=file.getAbsolutePath();
							if (file.exists())
							{
								new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
								{
									@Override
									public void onFileDeleted(boolean success)
									{
									}
								}).execute(path);
							}
							// The merged name is flagged not found and removed from the registry,
							// so loadAndMerge will not load it again.
							markNotFound(AudioCacheService.this,cacheName);
							if (AudioCacheService.cacheMaps!=null)
								AudioCacheService.cacheMaps.remove(cacheName);
							// Stamping activity makes the next saveIfChanged write the merged map
							// under the current name.
							AudioCacheService.this.lastActivityTime=System.currentTimeMillis();
							broadcastLoaded(cacheName);
						}
					}
					else
					{
						// A normal load is applied only if its name is still current; a load for a
						// name that is no longer current is dropped here.
						if (cacheName.equals(AudioCacheService.this.currentFileName))
							switchCache(cacheName,true);
						else
							return;
						if (cacheName.equals(AudioCacheService.this.pendingFileName))
							AudioCacheService.this.pendingFileName="";
						AudioCacheService.this.lastActivityTime=System.currentTimeMillis();
						broadcastLoaded(cacheName);
						AudioCacheService.this.loadingFileName="";
					}
				}
			}
			else
			if ("com.mivorio.dev614087.app991435.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FILENAME");
				if (cacheName!=null && cacheName.equals(AudioCacheService.this.loadingFileName))
				{
					broadcastCancelled(cacheName);
					AudioCacheService.this.loadingFileName="";
				}
			}
			else
			if ("com.mivorio.dev614087.app991435.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FILENAME");
				// In merge mode a missing file is flagged, so later loadAndMerge calls skip it. In
				// normal mode a generic error is sent when the name is the one being loaded.
				if (intent.getBooleanExtra("com.mivorio.dev614087.app991435.extra.MERGE_AND_DELETE",false))
					markNotFound(AudioCacheService.this,cacheName);
				else
				if (cacheName!=null && cacheName.equals(AudioCacheService.this.loadingFileName))
				{
					broadcastError();
					AudioCacheService.this.loadingFileName="";
				}
			}
			else
			if ("com.mivorio.dev614087.app991435.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FILENAME");
				// Errors in merge mode are ignored; only the tracked normal load reports one.
				if (!intent.getBooleanExtra("com.mivorio.dev614087.app991435.extra.MERGE_AND_DELETE",false))
				{
					if (cacheName!=null && cacheName.equals(AudioCacheService.this.loadingFileName))
					{
						broadcastError();
						AudioCacheService.this.loadingFileName="";
					}
				}
			}
		}
	}

	/**
	 * Each outcome for the name being saved clears savingFileName and then loads pendingFileName.
	 * Only SAVED moves lastSaveTime forward, so after a cancel or an error the map still counts as
	 * modified.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action=intent.getAction();
			//noinspection IfCanBeSwitch
			if ("com.mivorio.dev614087.app991435.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FILENAME");
				if (cacheName!=null && cacheName.equals(AudioCacheService.this.savingFileName))
				{
					// Any status change after this time makes isModifiedSinceSave true again.
					AudioCacheService.this.lastSaveTime=System.currentTimeMillis();
					final Intent broadcast=new Intent();
					broadcast.setAction("com.mivorio.dev614087.app991435.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev614087.app991435.extra.FILENAME",cacheName);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
					AudioCacheService.this.savingFileName="";
					if (AudioCacheService.this.pendingFileName!=null && AudioCacheService.this.pendingFileName.length()>0)
					{
						// loadFile clears pendingFileName only when it gets past its own guards;
						// the reset below also drops a name that was already loading.
						loadFile(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName="";
					}
				}
			}
			else
			if ("com.mivorio.dev614087.app991435.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FILENAME");
				if (cacheName!=null && cacheName.equals(AudioCacheService.this.savingFileName))
				{
					broadcastCancelled(cacheName);
					AudioCacheService.this.savingFileName="";
					if (AudioCacheService.this.pendingFileName!=null && AudioCacheService.this.pendingFileName.length()>0)
					{
						loadFile(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName="";
					}
				}
			}
			else
			if ("com.mivorio.dev614087.app991435.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String cacheName=intent.getStringExtra("com.mivorio.dev614087.app991435.extra.FILENAME");
				if (cacheName!=null && cacheName.equals(AudioCacheService.this.savingFileName))
				{
					broadcastError();
					AudioCacheService.this.savingFileName="";
					if (AudioCacheService.this.pendingFileName!=null && AudioCacheService.this.pendingFileName.length()>0)
					{
						loadFile(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName="";
					}
				}
			}
		}
	}
}
