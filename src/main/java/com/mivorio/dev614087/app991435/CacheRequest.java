/*
 * Lookups by key, starting and cancelling downloads, deletion, and setters for an entry's state,
 * kept flag and value. setItemValueWithStatus sets value and state in one call.
 */
package com.mivorio.dev614087.app991435;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. Keys are track uris.
 */
public interface CacheRequest
{
	boolean isCached(String uri);
	boolean hasItem(String uri);
	CacheItem getItem(String key);
	String getItemUri(String key);
	String getFilePath(String key);
	String getCacheDirectory();
	boolean download(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent autoplayIntent);
	boolean downloadSimple(String fromUri);
	void cancelDownload(String key);
	boolean deleteItem(String key);
	void setItemStatus(String cacheKey, CacheItem.CacheState status);
	void setItemCached(String cacheKey, boolean cached);
	void setItemValue(String cacheKey, int cacheItemValue);
	void setItemValueWithStatus(String cacheKey, int cacheItemValue, CacheItem.CacheState status);
	void setCurrent(String cacheName);
}
