/*
 * A mutable record held by AudioCacheMap, whose setters write its fields under the map's lock and
 * whose write and read copy it to and from the cache file.
 */
package com.galvavio.capaldi.aslam;

/**
 * One cached audio URL: its status, whether its file is downloaded (flag), the file's path, its
 * size and the download's progress.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * The defaults describe an uncached URL: READY, no file, and an empty path rather than null.
	 */
	public Status status = Status.READY;
	public boolean flag;
	public String path = "";
	public int size;
	public int progress;

	// An item that is in no cache
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
