/*
 * emptyItem gives the defaults: not kept, empty file name, NONE and value 0. copy duplicates all
 * four fields, so a caller can change the copy without touching the stored entry.
 */
package com.mivorio.dev614087.app991435;

/**
 * One entry of the audio cache, keyed by the track uri. keep marks a downloaded file that is held
 * for offline use; value is the saved playback position.
 */
public class CacheItem
{
	/**
	 * The names are persisted and broadcast, so they keep their spelling.
	 */
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public boolean keep;
	public String fileName="";
	public CacheState state=CacheState.NONE;
	public int value;

	public static CacheItem emptyItem()
	{
		return new CacheItem();
	}

	final CacheItem copy()
	{
		final CacheItem item=new CacheItem();
		item.keep=this.keep;
		item.fileName=this.fileName;
		item.state=this.state;
		item.value=this.value;
		return item;
	}
}
