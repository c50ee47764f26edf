/*
 * Holds the cache index in an access-ordered LinkedHashMap that services and players read and
 * update. Reads create no entries, but every setter creates a missing key through item(); that
 * insert may push the least recently used entry into evicted, and removeEvicted then deletes its
 * file and reports it through removalCallback. statusListener hears a state only when setStatus
 * changes it. writeFile and readFile store the entries in access order, so recency survives a save
 * and load.
 */
package com.mivorio.dev614087.app991435;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: track uri -> CacheItem, at most capacity entries. The least recently used entry
 * is evicted first, and its file deleted. Maps are handed between threads, so every access
 * locks the map; the listeners are called outside the lock.
 */
public class AudioCacheMap
{
	public interface RemovalCallback
	{
		void onRemoved(String key, String path, boolean succeeded);
	}

	/**
	 * Capacity 0 means every put evicts at once: after the put the size is 1 > 0, and the eldest
	 * entry is the new one itself.
	 */
	public static final AudioCacheMap EMPTY=new AudioCacheMap(0,null);

	/**
	 * Both listeners are volatile so a setter on one thread is seen by the thread that makes a
	 * change; each is read once into a local before the call.
	 */
	public volatile AudioCacheStatusListener statusListener;
	public volatile RemovalCallback removalCallback;

	private final int capacity;
	/**
	 * Filled inside removeEldestEntry while the map lock is held and drained by removeEvicted, so
	 * file deletion runs after the lock is released.
	 */
	private final List<Map.Entry<String,CacheItem>> evicted=new ArrayList<>();
	/**
	 * accessOrder true: get and put move an entry to the end, so the eldest is the least recently
	 * used one, not the first inserted.
	 */
	private final LinkedHashMap<String,CacheItem> items=new LinkedHashMap<String,CacheItem>(16,0.75f,true)
	{
		@Override
		protected boolean removeEldestEntry(final Map.Entry<String,CacheItem> eldest)
		{
			// Example with capacity 3: a fourth distinct key makes the size 4, so the eldest is
			// queued in evicted and removed, leaving 3.
			if (size()<=AudioCacheMap.this.capacity)
				return false;
			AudioCacheMap.this.evicted.add(eldest);
			return true;
		}
	};

	public AudioCacheMap(final int capacity, final RemovalCallback callback)
	{
		this.capacity=capacity;
		this.removalCallback=callback;
	}

	/**
	 * Entries of other replace those with the same key here.
	 */
	public void merge(final AudioCacheMap other)
	{
		final List<Map.Entry<String,CacheItem>> entries;
		synchronized (other)
		{
			// Other's entries are copied under its own lock, which is released before this map's
			// lock is taken, so the two monitors are never held together.
			entries=new ArrayList<>(other.items.entrySet());
		}
		synchronized (this)
		{
			// Each value is copied, so later changes in other do not show here; entries arrive in
			// other's recency order, and keys beyond this capacity evict this map's oldest
			// entries.
			for (final Map.Entry<String,CacheItem> entry : entries)
				this.items.put(entry.getKey(),entry.getValue().copy());
		}
		removeEvicted();
	}

	public synchronized boolean isCached(final String key)
	{
		// get counts as an access and moves the key to most recently used.
		final CacheItem item=this.items.get(key);
		return item!=null && item.keep;
	}

	public synchronized boolean contains(final String key)
	{
		// containsKey leaves the access order unchanged, unlike the get-based lookups.
		return this.items.containsKey(key);
	}

	/**
	 * A copy, so callers on other threads read a consistent entry; an empty item for unknown keys.
	 */
	public synchronized CacheItem getItem(final String key)
	{
		final CacheItem item=this.items.get(key);
		// An unknown key gets CacheItem.emptyItem() and no entry is created.
		return item!=null ? item.copy() : CacheItem.emptyItem();
	}

	public synchronized String getUri(final String key)
	{
		// The key is its own uri, so this only reports whether it is present: the key itself, or
		// an empty string.
		return this.items.containsKey(key) ? key : "";
	}

	public synchronized String getFilePath(final String key)
	{
		final CacheItem item=this.items.get(key);
		return item!=null && item.fileName!=null ? item.fileName : "";
	}

	public String getDirectory()
	{
		// The path is built under external storage from the package name; the directory is not
		// created here.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/"+AudioCacheMap.class.getPackage().getName()+"/files/audio_cache").getPath();
	}

	/**
	 * An unknown key is added with the new status.
	 */
	public void setStatus(final String key, final CacheItem.CacheState status)
	{
		final boolean changed;
		synchronized (this)
		{
			final CacheItem item=item(key);
			// Compared before the assignment, so setting the same state again stores silently and
			// no listener call follows.
			changed=(item.state!=status);
			item.state=status;
		}
		// A setter on an unknown key can evict another entry; that eviction is dealt with here,
		// before the status is reported.
		removeEvicted();
		if (changed)
			notifyStatus(key,status);
	}

	public synchronized CacheItem.CacheState getStatus(final String key)
	{
		final CacheItem item=this.items.get(key);
		return item!=null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * The hash of the uri keeps tracks with the same file name apart.
	 */
	public String newFilePath(final String key)
	{
		// Example: a uri whose hashCode is 255 gives the prefix ff_ before the guessed file name;
		// a negative hash gives eight hex digits.
		final String name=Integer.toHexString(key.hashCode())+"_"+URLUtil.guessFileName(key,null,null);
		return new File(getDirectory(),name).getPath();
	}

	public void setFilePath(final String key, final String path)
	{
		synchronized (this)
		{
			item(key).fileName=path;
		}
		removeEvicted();
	}

	public void setCached(final String key, final boolean cached)
	{
		synchronized (this)
		{
			item(key).keep=cached;
		}
		removeEvicted();
	}

	public void setValue(final String key, final int value)
	{
		synchronized (this)
		{
			item(key).value=value;
		}
		removeEvicted();
	}

	public void setValueAndStatus(final String key, final int value, final CacheItem.CacheState status)
	{
		synchronized (this)
		{
			// Only the state reaches the listener; a changed value by itself is never reported.
			item(key).value=value;
		}
		setStatus(key,status);
	}

	/**
	 * Writes the entries from least to most recently used to the app-private file fileName, so
	 * reading them back keeps the order.
	 */
	public synchronized void writeFile(final Context context, final String fileName) throws IOException
	{
		// MODE_PRIVATE replaces any earlier file of that name, and try-with-resources closes the
		// stream even when a write fails.
		try (DataOutputStream out=new DataOutputStream(context.openFileOutput(fileName,Context.MODE_PRIVATE)))
		{
			// Layout: the entry count, then for each entry the uri, file name, state name, keep
			// flag and value, the order readFile reads them back in.
			out.writeInt(this.items.size());
			for (final Map.Entry<String,CacheItem> entry : this.items.entrySet())
			{
				final CacheItem item=entry.getValue();
				out.writeUTF(entry.getKey());
				// writeUTF cannot take null, so a missing file name is written as an empty string
				// and comes back from readFile as empty, not null.
				out.writeUTF(item.fileName!=null ? item.fileName : "");
				out.writeUTF(item.state.name());
				out.writeBoolean(item.keep);
				out.writeInt(item.value);
			}
		}
	}

	/**
	 * Reads the app-private file fileName into a new map; a missing file throws
	 * FileNotFoundException.
	 */
	public static AudioCacheMap readFile(final Context context, final String fileName) throws IOException
	{
		// The loaded map takes the current default capacity, not the one it was saved with;
		// surplus oldest entries are evicted while reading, and removeEvicted below deletes their
		// files without a callback.
		final AudioCacheMap cache=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
		try (DataInputStream in=new DataInputStream(context.openFileInput(fileName)))
		{
			for (int count=in.readInt(); count>0; count--)
			{
				final CacheItem item=cache.item(in.readUTF());
				item.fileName=in.readUTF();
				// valueOf throws IllegalArgumentException for an unknown state name, and the
				// callers catch it along with IOException.
				item.state=CacheItem.CacheState.valueOf(in.readUTF());
				item.keep=in.readBoolean();
				item.value=in.readInt();
			}
		}
		cache.removeEvicted();
		return cache;
	}

	/**
	 * Every caller holds this map's lock, except readFile, whose map is not yet shared; inserting
	 * a missing key may evict another entry.
	 */
	private CacheItem item(final String key)
	{
		CacheItem item=this.items.get(key);
		if (item==null)
		{
			item=new CacheItem();
			this.items.put(key,item);
		}
		return item;
	}

	private void notifyStatus(final String key, final CacheItem.CacheState status)
	{
		final AudioCacheStatusListener listener=this.statusListener;
		if (listener!=null)
			listener.onStatusChanged(key,status);
	}

	/**
	 * Deletes the files of the entries evicted under the lock; an entry without a file counts as
	 * removed.
	 */
	private void removeEvicted()
	{
		final List<Map.Entry<String,CacheItem>> entries;
		synchronized (this)
		{
			if (this.evicted.isEmpty())
				return;
			// The list is copied and cleared under the lock, so each evicted entry is handled once
			// even when two threads call this together.
			entries=new ArrayList<>(this.evicted);
			this.evicted.clear();
		}
		for (final Map.Entry<String,CacheItem> entry : entries)
		{
			final String path=entry.getValue().fileName;
			final File file=new File(path!=null ? path : "");
			// A file that is already gone counts as removed; only a failed delete of an existing
			// file reports false.
			final boolean succeeded=file.delete() || !file.exists();
			final RemovalCallback callback=this.removalCallback;
			if (callback!=null)
				callback.onRemoved(entry.getKey(),path,succeeded);
		}
	}
}
