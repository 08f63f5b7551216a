/*
 * Keeps per-URL download state for the audio cache in insertion order, bounded in size, and
 * persists it in a binary format. Item access goes through the LinkedHashMap under the map's own
 * monitor. Every setter creates the item on first use via item(), so setting any field of an
 * unknown key adds it and may evict the oldest item. The status listener is called after the lock
 * is released. write and read must stay in step field by field.
 */
package com.galvavio.capaldi.aslam;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by key (the audio URL), at most maxSize of them: past it the eldest item is
 * dropped and its file deleted, which the DeleteListener is told of. The statusListener is told of
 * every status change. Files live in a folder of java.io.tmpdir, which Android sets to the app's
 * cache folder.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0 every put is followed by removeEldestEntry seeing size 1 > 0, so the new
	 * entry is removed at once and this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final String DIRECTORY = "audio_cache";

	/**
	 * Public and unsynchronized; read always passes null, so listeners are assigned afterwards.
	 */
	public DeleteListener deleteListener;
	public CacheStatusListener.StatusCallback statusListener;
	private final int maxSize;
	/**
	 * Default insertion order: putting an existing key keeps its place and get does not reorder,
	 * so the eldest is the key added first.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			// Runs after each put; e.g. maxSize 2 and a third new key gives size 3, so the first
			// key is removed.
			if (size() <= maxSize)
				return false;
			CacheItem item = eldest.getValue();
			// Only items flagged as downloaded and holding a path get their file deleted; other
			// evicted items are just dropped from the map.
			if (item.flag && item.path.length() > 0)
			{
				File file = new File(item.path);
				// A file that is already gone counts as deleted.
				boolean success = file.delete() || !file.exists();
				// The listener runs inside the put, while this map's lock is held.
				if (deleteListener != null)
					deleteListener.onDeleted(eldest.getKey(), item.path, success);
			}
			return true;
		}
	};

	public AudioCacheMap(int maxSize, DeleteListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	// Takes in the other map's items; where both hold a key, the other's item wins
	public synchronized void merge(AudioCacheMap other)
	{
		// Holds the other map's lock so its items cannot change during the copy; putAll may evict
		// this map's eldest items past maxSize.
		synchronized (other)
		{
			items.putAll(other.items);
		}
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	// The item, or an empty one for a key that is not cached
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A fresh empty item for unknown keys, so the result is never null and changing it does
		// not add to the map.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	// The item, added if new
	private CacheItem item(String key)
	{
		// Callers must hold this map's lock; the put below can trigger eviction.
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public void setStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			item(key).status = status;
		}
		// Called after the lock is released, so the listener runs without holding the map.
		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	public synchronized void setFlag(String key, boolean flag)
	{
		item(key).flag = flag;
	}

	public synchronized void setSize(String key, int size)
	{
		item(key).size = size;
	}

	public void setProgress(String key, int progress, CacheItem.Status status)
	{
		synchronized (this)
		{
			item(key).progress = progress;
		}
		// Progress is stored first, so a listener told of the status already sees the new
		// progress.
		setStatus(key, status);
	}

	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}

	// A new path in the cache folder for the key's file, keeping the URL's extension
	public String createFilePath(String key)
	{
		// A name-based UUID of the key, so the same URL always yields the same file name.
		String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
		int slash = key.lastIndexOf('/');
		int dot = key.lastIndexOf('.');
		// Keeps an extension only when the last dot follows the last slash and is at most five
		// characters from the end: ".../a.mp3" keeps ".mp3", ".../a.flac" keeps ".flac",
		// ".../v1.2/track" keeps none.
		if (dot > slash && key.length() - dot <= 5)
			name += key.substring(dot);
		return new File(getDirectory(), name).getPath();
	}

	public String getFilePath(String key)
	{
		return getItem(key).path;
	}

	// Where the key's file is written while it downloads
	public String getTempPath(String key)
	{
		String path = getFilePath(key);
		// Empty when the key has no path, so callers can tell that no file is planned.
		return path.length() > 0 ? path + ".part" : "";
	}

	public boolean hasFile(String key)
	{
		CacheItem item = getItem(key);
		// The same test eviction uses before deleting a file.
		return item.flag && item.path.length() > 0;
	}

	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), DIRECTORY).getPath();
	}

	public synchronized void write(DataOutputStream out) throws IOException
	{
		// Layout: item count, then for each item the key, status name, flag, path, size and
		// progress; read must follow this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// Stored by name, so reordering the enum constants keeps saved files readable, but
			// renaming one makes read fail.
			out.writeUTF(item.status.name());
			out.writeBoolean(item.flag);
			out.writeUTF(item.path);
			out.writeInt(item.size);
			out.writeInt(item.progress);
		}
	}

	// A map of maxSize with the items that write() wrote; its listeners are set later
	public static AudioCacheMap read(DataInputStream in, int maxSize) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		// A count of zero or less reads no items.
		for (int count = in.readInt(); count > 0; count--)
		{
			// Going through item() means a repeated key reuses one item, and more than maxSize
			// items evicts the earliest ones, deleting their downloaded files with no listener
			// told.
			CacheItem item = map.item(in.readUTF());
			try
			{
				item.status = CacheItem.Status.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException e)
			{
				// An unknown status name is reported as an IOException, so callers treat it like
				// any unreadable file.
				throw new IOException(e);
			}
			item.flag = in.readBoolean();
			item.path = in.readUTF();
			item.size = in.readInt();
			item.progress = in.readInt();
		}
		return map;
	}
}
