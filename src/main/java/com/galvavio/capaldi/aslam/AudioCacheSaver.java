/*
 * Persists a registered cache map from a foreground IntentService and reports SAVED or ERROR by
 * local broadcast. Each start first calls startForeground from onStartCommand, on the main thread,
 * before the intent is queued for the worker. The static helpers are shared with
 * AudioCacheUpdater, which uses the same notification and writes the same file format.
 */
package com.galvavio.capaldi.aslam;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file of the app's files and
 * broadcasts SAVED, or ERROR when there is no such map or the write fails, with FILENAME.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.example.app.AudioCacheSaver.broadcast.";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// Runs the service in the foreground under AudioCacheService's notification channel
	static void startForeground(Service service, int id)
	{
		// On Android 8 and later the notification is shown only if a channel with this id exists.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build());
	}

	// Writes the map to the named file of the app's files
	static void write(Service service, String filename, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE replaces any existing file; closing flushes the buffer, so a failing final
		// write still surfaces as an IOException.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(service.openFileOutput(filename, MODE_PRIVATE))))
		{
			map.write(out);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Done for every start, before queueing, because a service started with
		// startForegroundService must call startForeground promptly; the same id reuses one
		// notification.
		startForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// Defaults to ERROR; only a completed write changes it.
		String outcome = "ERROR";
		// With no map registered under the name nothing is written and ERROR is broadcast.
		if (map != null)
		{
			try
			{
				// AudioCacheMap.write synchronizes on the map, so setters on other threads wait
				// until the whole map is written.
				write(this, filename, map);
				outcome = "SAVED";
			}
			catch (IOException | RuntimeException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
