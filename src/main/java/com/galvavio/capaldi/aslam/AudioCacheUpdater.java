/*
 * Writes a late download result into whichever cache file it belongs to, whether that cache is in
 * memory or only on disk. The registered map is preferred so memory and file stay in step;
 * otherwise the file is read with AudioCacheLoader.read, or an empty map is started when there is
 * no file. The item is updated and the whole map saved with AudioCacheSaver.write. Runs in the
 * foreground like the saver, with its own notification id.
 */
package com.galvavio.capaldi.aslam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended after the current cache changed into the cache it belongs to,
 * AUDIO_CACHE_FILENAME: KEY is marked downloaded to PATH in that cache (the registered map, else
 * the file's), and the file is written. Broadcasts SAVED with the request's extras, or ERROR with
 * KEY. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.example.app.AudioCacheUpdater.broadcast.";
	static final String EXTRA_KEY = "com.example.app.extra.KEY";
	static final String EXTRA_PATH = "com.example.app.extra.PATH";
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		// Starts as SAVED and is turned into ERROR in the catch, so exactly one broadcast goes
		// out.
		Intent broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
				map = readOrCreate(filename);
			// Path and flag are set before the status, so a status listener sees DOWNLOADED only
			// once the file details are in place; a new key is added here and may evict the map's
			// eldest item.
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			// Copies every request extra, including KEY, PATH and AUDIO_CACHE_FILENAME, onto the
			// broadcast.
			broadcast.putExtras(intent);
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			// On failure only KEY is carried.
			broadcast.setAction(BROADCAST_PREFIX + "ERROR");
			broadcast.putExtra(EXTRA_KEY, key);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * A missing file means the cache was never saved, so an empty map is started; any other read
	 * error propagates and ends in ERROR.
	 */
	private AudioCacheMap readOrCreate(String filename) throws IOException
	{
		try
		{
			return AudioCacheLoader.read(this, filename);
		}
		catch (FileNotFoundException e)
		{
			// Uses the same size as a loaded map, with no delete listener.
			return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		}
	}
}
