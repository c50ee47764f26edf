/*
 * Receives a cache entry's new state, only when AudioCacheMap.setStatus actually changes it.
 */
package com.mivorio.dev614087.app991435;

public interface AudioCacheStatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState status);
}
