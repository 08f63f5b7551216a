/*
 * Loads a saved cache map off the main thread and reports the outcome by a local broadcast.
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so loads queue in
 * arrival order. The static read is shared with AudioCacheUpdater, which reads the same file when
 * no map is registered. The MERGE_AND_DELETE flag is not acted on here; it is only echoed back so
 * the receiver can decide what to do with the loaded map.
 */
package com.galvavio.capaldi.aslam;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into an AudioCacheMap, registers it with
 * AudioCacheService.putCache under that name and broadcasts LOADED; a missing file gives
 * FILE_NOT_FOUND and an unreadable one ERROR. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * The outcome name is appended to this prefix, giving one broadcast action per result.
	 */
	private static final String BROADCAST_PREFIX = "com.example.app.AudioCacheLoader.broadcast.";
	static final String EXTRA_FILENAME = "com.example.app.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.example.app.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	// Reads the named file of the app's files into a map of the default cache size
	static AudioCacheMap read(Service service, String filename) throws IOException
	{
		// try-with-resources closes the file whether the read returns or throws. openFileInput
		// throws FileNotFoundException when no such file exists, which callers tell apart from
		// other IOExceptions.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(service.openFileInput(filename))))
		{
			return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Without an intent there is nothing to load and no broadcast is sent.
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Starts as success and only the catch blocks change it, so exactly one broadcast follows
		// every intent.
		String outcome = "LOADED";
		try
		{
			// putCache is called only when read returns; a read that throws registers nothing.
			AudioCacheService.putCache(filename, read(this, filename));
		}
		catch (FileNotFoundException e)
		{
			// Its clause comes before the IOException one because it is a subclass, so a missing
			// file gets its own outcome instead of ERROR.
			outcome = "FILE_NOT_FOUND";
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			// RuntimeExceptions are caught too, so a malformed file still ends in an ERROR
			// broadcast rather than leaving the receiver waiting.
			outcome = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// Defaults to false when the request did not carry the flag.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
