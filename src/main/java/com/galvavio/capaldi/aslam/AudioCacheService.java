/*
 * Keeps a map of cached audio downloads and keeps it in step with separate worker services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read named cache
 * files, and AudioCacheUpdater records downloads that belong to another cache file. Public methods
 * and onStartCommand start those workers with intents. The four receivers registered in onCreate
 * take their result broadcasts, update the shared cacheMap, pendingDownloads and activeDownloads,
 * and send this service's own AudioCache broadcasts. The static caches registry holds maps by name
 * for all instances. lastChangeTime and lastSaveTime track unsaved changes. When the last active
 * download ends, the service saves and leaves the foreground.
 */
package com.galvavio.capaldi.aslam;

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

public class AudioCacheService extends Service implements CacheStatusListener
{
	/**
	 * Handles AudioCacheLoader results in two modes. With MERGE_AND_DELETE set, started by
	 * requestLoad, another named cache is folded into the current one, and its file is deleted.
	 * Without it, started by loadCache, a load of the current cache is completed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fName = intent.getStringExtra("com.example.app.extra.FILENAME");
				if ((fName != null) && (fName.length() > 0))
				{
					// Merge mode acts only for a name other than currentCacheName that already has
					// a map in the caches registry. Otherwise merged stays false and nothing is
					// broadcast.
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						boolean merged = false;
						if (!fName.equals(currentCacheName))
						{
							AudioCacheMap oldCache = getCache(fName);
							if (oldCache != null)
							{
								merged = true;
								oldCache.deleteListener = deleteListener;
								oldCache.statusListener = cacheStatusListener;
								// The loaded map takes in the current map's entries and then
								// becomes the current map. Listeners are reattached first so that
								// status changes during the merge are broadcast and stamped as
								// changes.
								if ((oldCache != cacheMap) && (cacheMap != null))
								{
									oldCache.merge(cacheMap);
								}
								cacheMap = oldCache;
								// Registers the merged map under the current name. If
								// currentCacheName is empty, putCache ignores the call and the map
								// is current but unregistered.
								putCache(currentCacheName, cacheMap);
								File file = getFileStreamPath(fName);
								final String path = file.getAbsolutePath();
								// The merged cache file is deleted on a background task. Its
								// result is ignored because the entries already live in the
								// current map.
								if (file.exists())
								{
									FileDeleteTask.DeleteCallback dc = new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onDeleteResult(boolean success)
										{
											// the result of deleting the merged cache file is ignored
										}
									};
									FileDeleteTask deleter = new FileDeleteTask(dc);
									deleter.execute(path);
								}
								// Persists a not-found mark so requestLoad never starts another
								// merge load for this name, even in a later process.
								markNotFound(AudioCacheService.this, fName);
								if (caches != null)
								{
									// Drops the registry entry for the merged name so the merged
									// map is registered only under the current name.
									caches.remove(fName);
								}
							}
						}
						if (merged)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fName);
						}
					}
					else if (fName.equals(currentCacheName))
					{
						// A plain load is accepted only while fName is still the current cache, so
						// a load for a cache that was switched away from is ignored. switchCache
						// with needsMerge true merges the current map into whatever map is now
						// registered under fName, if that differs, and makes it current.
						switchCache(fName, true);
						if (fName.equals(pendingCacheName))
						{
							pendingCacheName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fName);
						// Clearing loadingFileName lets a later loadCache for the same name start
						// again, because loadCache skips the name that is in flight.
						loadingFileName = "";
					}
				}
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fName = intent.getStringExtra("com.example.app.extra.FILENAME");
				// A cancel is reported only if it belongs to the load in flight. Cancels for merge
				// loads are dropped without a broadcast.
				if ((fName != null) && (fName.equals(loadingFileName)))
				{
					broadcastCancelled(fName);
					loadingFileName = "";
				}
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fName = intent.getStringExtra("com.example.app.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
				// A missing file in merge mode is marked so requestLoad will skip it from now on.
				// In plain mode, a missing file for the load in flight is reported as a generic
				// error.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, fName);
				}
				else if ((fName != null) && (fName.equals(loadingFileName)))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fName = intent.getStringExtra("com.example.app.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
				// Errors in merge mode are dropped and nothing is marked, so a later requestLoad
				// for the same name tries again.
				if (!mergeAndDelete)
				{
					if ((fName != null) && (fName.equals(loadingFileName)))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Each outcome counts only when it matches savingFileName,
	 * the save in flight. Each outcome clears savingFileName so the next save of that name can
	 * start, and then starts any load queued in pendingCacheName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fName = intent.getStringExtra("com.example.app.extra.FILENAME");
				if ((fName != null) && (fName.equals(savingFileName)))
				{
					// Stamping lastSaveTime makes hasUnsavedChanges false until
					// cacheStatusListener or a load stamps a later lastChangeTime.
					lastSaveTime = System.currentTimeMillis();
					Intent i = new Intent();
					i.setAction("com.example.app.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.example.app.extra.FILENAME", fName);
					localBroadcaster.sendBroadcast(i);
					savingFileName = "";
					// A queued cache load waits until the save is over and then runs, and the
					// queue is cleared. The same step follows a cancel or error, so a failed save
					// never blocks the queued load.
					if ((pendingCacheName != null) && (pendingCacheName.length() > 0))
					{
						loadCache(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
			else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fName = intent.getStringExtra("com.example.app.extra.FILENAME");
				if ((fName != null) && (fName.equals(savingFileName)))
				{
					broadcastCancelled(fName);
					savingFileName = "";
					if ((pendingCacheName != null) && (pendingCacheName.length() > 0))
					{
						loadCache(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
			else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fName = intent.getStringExtra("com.example.app.extra.FILENAME");
				if ((fName != null) && (fName.equals(savingFileName)))
				{
					broadcastError();
					savingFileName = "";
					if ((pendingCacheName != null) && (pendingCacheName.length() > 0))
					{
						loadCache(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded
	 * because they belong to another cache file. Autoplay fires first. The pending bookkeeping
	 * runs only if this service still tracks the key.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.app.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					String toPath = intent.getStringExtra("com.example.app.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
					if (autoplay)
					{
						// The PendingIntent was attached by the original download request. A
						// CanceledException means its target no longer accepts it, and playback is
						// skipped.
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ce)
							{
							}
						}
					}
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							// pendingDownloads is null when it holds nothing. addPendingDownload
							// recreates the set, and isPendingDownload treats null as empty.
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, toPath);
						// Each finished tracked download takes one from the counter. At zero or
						// below it is clamped to 0, unsaved changes are saved, and
						// stopForeground(true) removes the download notification.
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, toPath);
					}
				}
			}
			else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.app.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.app.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. An event touches cacheMap when it was tagged with the
	 * current cache name or when its key is already in cacheMap. DOWNLOADED events for other cache
	 * files are also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
			// currentCacheName is checked at receive time, not at request time. After a
			// setCurrentCache switch, a download started under the old name counts as another
			// cache.
			boolean forCurrentCache = (cacheFilename != null) && cacheFilename.equals(currentCacheName);
			if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (forCurrentCache || cacheMap.contains(key)))
				{
					String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
					// Marks the key pending but does not increment activeDownloads. Only
					// startDownload does that, through startForegroundNotification.
					cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
					addPendingDownload(key);
					Intent i = new Intent();
					i.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.example.app.extra.FROM_URI", key);
					i.putExtra("com.example.app.extra.TO_PATH", toPath);
					localBroadcaster.sendBroadcast(i);
				}
			}
			if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if (forCurrentCache || cacheMap.contains(key))
					{
						String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
						// The flag is set before the DOWNLOADED status so that status listeners
						// see the item as having a file.
						cacheMap.setFlag(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ce)
								{
								}
							}
						}
						// pending is computed before the key is removed below. After removal,
						// isPendingDownload would always return false and the counter would never
						// go down.
						final boolean pending = forCurrentCache || isPendingDownload(key);
						// The key leaves the pending set even when pending is false, so a later
						// startDownload for it is not treated as a duplicate.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, toPath);
						if (pending)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Forwards every extra of the original broadcast, plus the cache name, key and
					// path, so the updater can record the file in the named cache's file. For a
					// key in cacheMap, this runs in addition to the local update above.
					if (!forCurrentCache)
					{
						// the download belongs to another cache file, so let the updater record it there
						String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
						if ((cacheFilename != null) && (!cacheFilename.isEmpty()) && (key != null)
								&& (!key.isEmpty()) && (toPath != null) && (!toPath.isEmpty()))
						{
							Intent updaterIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							updaterIntent.putExtra("com.example.app.extra.KEY", key);
							updaterIntent.putExtra("com.example.app.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Shows progress in the shared download notification. The path is cut to its last
				// component after '/', or after '\' if there is no '/'. For example,
				// "/x/y/song.mp3" becomes "song.mp3", and a path with no separator is shown whole.
				String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (forCurrentCache || cacheMap.contains(key)))
				{
					long bytesDownloaded = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0L);
					String pth = intent.getStringExtra("com.example.app.extra.TO_PATH");
					if (pth == null)
					{
						pth = "";
					}
					else
					{
						int i = pth.lastIndexOf('/');
						if (i < 0)
						{
							i = pth.lastIndexOf('\\');
						}
						if (i >= 0)
						{
							pth = pth.substring(i + 1);
						}
					}
					NotificationCompat.Builder builder = getNotificationBuilder();
					builder.setContentText(pth)
						.setProgress((int) totalBytes, (int) bytesDownloaded, false);
					Notification notification = builder.build();
					// Uses the same id as startForeground, so this updates the foreground
					// notification instead of posting a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if (forCurrentCache || cacheMap.contains(key))
					{
						cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
					}
					// Unlike DOWNLOADING, a download counts as pending here even if its key is not
					// in the set, when it was tagged with the current cache name. So the counter
					// still goes down for downloads begun under this name.
					final boolean pending = (forCurrentCache || isPendingDownload(key));
					if (pending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if (forCurrentCache || cacheMap.contains(key))
					{
						cacheMap.setStatus(key, CacheItem.Status.ERROR);
						String msg = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
						// Without a message, only the generic error broadcast is sent. With one,
						// the broadcast carries both the message and the key.
						if ((msg == null) || (msg.length() <= 0))
						{
							broadcastError();
						}
						else
						{
							Intent i = new Intent();
							i.setAction(AudioCacheService.BROADCAST_ERROR);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, msg);
							i.putExtra(AudioCacheService.EXTRA_FILE, key);
							localBroadcaster.sendBroadcast(i);
						}
					}
					final boolean pending = (forCurrentCache || isPendingDownload(key));
					if (pending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Number of downloads started through startForegroundNotification and not yet finished. The
	 * service stays in the foreground while this is above zero.
	 */
	private int activeDownloads;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Size argument passed to each new AudioCacheMap created here, and returned by
	 * getDefaultCacheSize.
	 */
	static final private int DEFAULT_CACHE_SIZE = 1024;
	/**
	 * Actions of the local broadcasts this service sends. DOWNLOADED, DOWNLOADING, DELETED and
	 * ALREADY_IN_CACHE carry FROM_URI and TO_PATH. STATUS_CHANGE carries EXTRA_STATUS as the enum
	 * name and EXTRA_FILE as the key.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.example.app.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.example.app.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_STATUS_CHANGE = "com.example.app.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DELETED = "com.example.app.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "com.example.app.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "com.example.app.AudioCache.broadcast.ERROR";
	/**
	 * Intent actions handled by onStartCommand. START and SET_ITEM do nothing beyond starting the
	 * service.
	 */
	public static final String ACTION_START = "com.example.app.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.example.app.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.example.app.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.example.app.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE = "com.example.app.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.example.app.AudioCache.action.LOAD_CACHE";
	public static final String BROADCAST_ALREADY_CACHED = "com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String EXTRA_STATUS = "com.example.app.extra.STATUS";
	public static final String EXTRA_FILE = "com.example.app.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.example.app.extra.ERROR_MESSAGE";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Null whenever no key is pending. Every removal site sets it back to null once it is empty.
	 */
	private Set<String> pendingDownloads;	// set of keys being downloaded
	/**
	 * Static, so it outlives each service instance. It is created lazily by putCache, and
	 * onDestroy only detaches the listeners of its maps.
	 */
	private static Map<String, AudioCacheMap> caches;	// map of cache name to cache
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of a cache load deferred until a save ends. "" means no load is deferred.
	 */
	private String pendingCacheName = "";
	/**
	 * Given to each AudioCacheMap created here and reattached on switches and merges. Deletions
	 * done inside a map become DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(final String key, final String pth, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, pth);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, pth));
			}
		}
	};
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
	/**
	 * Assigned in onCreate. Every broadcast helper and receiver needs it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager localBroadcaster;
	/**
	 * Names of the save and load in flight, or "" when there is none. They drop duplicate requests
	 * and match result broadcasts to the request that caused them.
	 */
	private String savingFileName;
	private String loadingFileName;
	/**
	 * Epoch milliseconds. A change later than the last save means the current map has unsaved
	 * changes.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Optional extra callback, called after the broadcast for each status change. When null it is
	 * skipped.
	 */
	private CacheStatusListener.StatusCallback listener;					// notified of status changes
	/**
	 * Name the current map is registered and saved under. New downloads are tagged with it, and ""
	 * means no named cache is current yet.
	 */
	private String currentCacheName = "";

	/**
	 * Attached to whichever map is current. Each status change stamps lastChangeTime, so
	 * saveIfChanged will write it later, and then broadcasts STATUS_CHANGE.
	 */
	private CacheStatusListener.StatusCallback cacheStatusListener = new CacheStatusListener.StatusCallback()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
			i.putExtra(AudioCacheService.EXTRA_FILE, key);
			localBroadcaster.sendBroadcast(i);
			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Creates the set on first use. Adding a key that is already pending leaves the set unchanged.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final void broadcastLoaded(String fname)
	{
		Intent i = new Intent();
		i.setAction(AudioCacheService.BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.app.extra.FILENAME", fname);
		localBroadcaster.sendBroadcast(i);
	}

	final void broadcastCancelled(String fname)
	{
		Intent i = new Intent();
		i.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.app.extra.FILENAME", fname);
		localBroadcaster.sendBroadcast(i);
	}

	private void broadcastAlreadyInCache(String key, String pth)
	{
		Intent i = new Intent();
		i.setAction(AudioCacheService.BROADCAST_ALREADY_CACHED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.app.extra.FROM_URI", key);
		i.putExtra("com.example.app.extra.TO_PATH", pth);
		localBroadcaster.sendBroadcast(i);
	}

	// broadcast that a file has been deleted from the cache
	final void broadcastDeleted(final String key, final String pth)
	{
		Intent i = new Intent();
		i.setAction(AudioCacheService.BROADCAST_DELETED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.app.extra.FROM_URI", key);
		i.putExtra("com.example.app.extra.TO_PATH", pth);
		localBroadcaster.sendBroadcast(i);
	}

	// broadcast that a file has been downloaded to the cache
	final void broadcastDownloaded(final String key, final String pth)
	{
		Intent i = new Intent();
		i.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.app.extra.FROM_URI", key);
		i.putExtra("com.example.app.extra.TO_PATH", pth);
		localBroadcaster.sendBroadcast(i);
	}

	/**
	 * Generic error with no EXTRA_ERROR_MESSAGE. Receivers must handle its absence.
	 */
	final void broadcastError()
	{
		Intent i = new Intent();
		i.setAction(AudioCacheService.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILE, "");
		localBroadcaster.sendBroadcast(i);
	}

	final void broadcastErrorMessage(String file, String message)
	{
		Intent i = new Intent();
		i.setAction(AudioCacheService.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		i.putExtra(AudioCacheService.EXTRA_FILE, file);
		localBroadcaster.sendBroadcast(i);
	}

	/**
	 * This getter and the query methods below return "", false or CacheItem.empty() when cacheMap
	 * is null, which is the state after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		String result = "";
		if (cacheMap != null)
		{
			result = cacheMap.getDirectory();
		}
		return result;
	}

	public final String getFilePath(String key)
	{
		String result = "";
		if (cacheMap != null)
		{
			result = cacheMap.getFilePath(key);
		}
		return result;
	}

	public final CacheItem getCacheItem(String key)
	{
		CacheItem result;
		if (cacheMap != null)
		{
			result = cacheMap.getItem(key);
		}
		else
		{
			result = CacheItem.empty();
		}
		return result;
	}

	/**
	 * Built once and reused for every download. Text and progress set by one caller stay on it
	 * until overwritten, which is why startDownload clears the text. The "audio_cache" channel is
	 * created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	public final String getTempPath(String key)
	{
		String result = "";
		if (cacheMap != null)
		{
			result = cacheMap.getTempPath(key);
		}
		return result;
	}

	public final boolean hasFile(String key)
	{
		boolean result = false;
		if (cacheMap != null)
		{
			result = cacheMap.hasFile(key);
		}
		return result;
	}

	public final boolean isCached(String key)
	{
		boolean result = false;
		if (cacheMap != null)
		{
			result = cacheMap.contains(key);
		}
		return result;
	}

	/**
	 * For example, a change at 5000 ms with the last save at 4000 ms gives true. A save stamped at
	 * 6000 ms then gives false.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Safe for a null key and a null set.
	 */
	final boolean isPendingDownload(String key)
	{
		return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
	}

	/**
	 * Starts a plain load of a named cache file. A second request for the name already loading is
	 * ignored. The result arrives in AudioCacheLoaderReceiver, whose plain branch accepts it only
	 * if cName is still current.
	 */
	final void loadCache(String cName)
	{
		if ((cName != null) && (cName.length() > 0))
		{
			if (!cName.equals(loadingFileName))
			{
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.example.app.extra.FILENAME", cName);
				loadingFileName = cName;
				startService(i);
				if (cName.equals(pendingCacheName))
				{
					pendingCacheName = "";
				}
			}
		}
	}

	/**
	 * Each receiver is registered only if it is not set yet, and onDestroy unregisters and nulls
	 * it. cacheMap is replaced when it is null or the EMPTY map, and the status listener is
	 * attached either way.
	 */
	public void onCreate()
	{
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The shared EMPTY map must never become the current map, because listeners are attached
		// to cacheMap below.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
		{
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		cacheMap.statusListener = cacheStatusListener;
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcaster.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcaster.registerReceiver(saverReceiver, filter);
			savingFileName = "";
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcaster.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Hands bound clients this instance, so they call the public methods directly on the main
		// thread.
		return new LocalServiceBinder<AudioCacheService>(AudioCacheService.this);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first so no broadcast can reach them after cacheMap is nulled
		// below.
		if (downloaderReceiver != null)
		{
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saving after the saver receiver is gone means this save's SAVED broadcast is not
		// observed by this instance.
		saveIfChanged();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Maps in the static registry outlive this instance. Their listeners are cleared so they
		// no longer call into this destroyed service.
		if (caches != null)
		{
			for (AudioCacheMap cache : caches.values())
			{
				cache.statusListener = null;
				cache.deleteListener = null;
			}
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// SAVE_CACHE and LOAD_CACHE fall back to currentCacheName when FILENAME is missing or
		// empty. If both are empty, saveCache and loadCache ignore the request.
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
			// nothing to do
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fName = intent.getStringExtra("com.example.app.extra.FILENAME");
			if (((fName == null) || (fName.length() < 1)) && (currentCacheName != null) && (currentCacheName.length() > 0))
			{
				fName = currentCacheName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only after unsaved changes. Without it, the
			// current map is always saved under fName, which may differ from the current name.
			if ((!onlyIfChanged) || (hasUnsavedChanges()))
			{
				saveNamedCache(fName);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fName = intent.getStringExtra("com.example.app.extra.FILENAME");
			if (((fName == null) || (fName.length() < 1)) && (currentCacheName != null) && (currentCacheName.length() > 0))
			{
				fName = currentCacheName;
			}
			loadCache(fName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// nothing to do
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
			startDownload(key, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
			deleteCache(key);
		}
		// Not restarted by the system after being killed. Pending work is not resumed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returns null for a null or empty name, before any putCache call, and for an unknown name.
	 */
	public static AudioCacheMap getCache(String name)
	{
		AudioCacheMap result = null;
		if ((name != null) && (name.length() > 0))
		{
			if (caches != null)
			{
				result = caches.get(name);
			}
		}
		return result;
	}

	/**
	 * Writes the boolean "notfound_" plus the file name into the "AudioCacheService" preferences,
	 * which requestLoad reads. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String fName)
	{
		if ((fName != null) && (fName.length() > 0))
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					final String NOTFOUND_PREFIX = "notfound_";
					editor.putBoolean(NOTFOUND_PREFIX + fName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * An empty name is ignored. A null cache removes that name's entry instead of storing null,
	 * because ConcurrentHashMap refuses null values.
	 */
	public static void putCache(String name, AudioCacheMap cache)
	{
		if ((name != null) && (name.length() > 0))
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cache != null)
			{
				caches.put(name, cache);
			}
			else
			{
				caches.remove(name);
			}
		}
	}

	private void saveCache(String cName, AudioCacheMap cache)
	{
		if ((cName != null) && (cName.length() > 0) && (cache != null))
		{
			// A save of the name already in flight is dropped, not queued. The map is registered
			// under cName before the saver starts, and the outcome arrives in
			// AudioCacheSaverReceiver.
			if (!cName.equals(savingFileName))
			{
				Intent i = new Intent(this, AudioCacheSaver.class);
				putCache(cName, cache);
				i.putExtra("com.example.app.extra.FILENAME", cName);
				savingFileName = cName;
				ContextCompat.startForegroundService(AudioCacheService.this, i);
			}
		}
	}

	// Delete the file associated with the given key, if present, and mark the item as not downloaded
	public final boolean deleteCache(final String key)
	{
		boolean result = false;
		if ((cacheMap != null) && (key != null) && (key.length() > 0))
		{
			// Returns true whenever the map says it has a file, even though the actual delete
			// finishes later on a task. Failure is reported only through an ERROR broadcast. If
			// the path is empty, it returns true and changes nothing.
			if (cacheMap.hasFile(key))
			{
				final String path = cacheMap.getFilePath(key);
				if ((path != null) && (path.length() > 0))
				{
					final File file = new File(path);
					if (file.exists())
					{
						FileDeleteTask.DeleteCallback dc = new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onDeleteResult(boolean success)
							{
								// Flag and status are reset only after a successful delete, so a
								// failed delete leaves the entry still marked as holding its file.
								if (success)
								{
									cacheMap.setFlag(key, false);
									cacheMap.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);
								}
								else
								{
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						};
						FileDeleteTask deleter = new FileDeleteTask(dc);
						deleter.execute(path);
					}
					else
					{
						// The file is already gone from disk, so the entry is reset at once and no
						// DELETED broadcast is sent.
						cacheMap.setFlag(key, false);
						cacheMap.setStatus(key, CacheItem.Status.READY);
					}
				}
				result = true;
			}
		}
		return result;
	}

	public final void requestLoad(String fname)
	{
		// Starts a merge-mode load of another cache file unless the name is current or was once
		// marked not found. A name marked by markNotFound, either after a merge or a missing file,
		// is skipped from then on. The merge itself happens in AudioCacheLoaderReceiver.
		if (fname.length() > 0)
		{
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				final String NOTFOUND_PREFIX = "notfound_";
				notFound = preferences.getBoolean(NOTFOUND_PREFIX + fname, false);
			}
			if (!notFound)
			{
				if (!fname.equals(currentCacheName))
				{
					Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					i.putExtra("com.example.app.extra.FILENAME", fname);
					i.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
					startService(i);
				}
			}
		}
	}

	// Saves the current cache, if there are unsaved changes
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			// With no current name, saveCache ignores the empty name and the changes stay unsaved.
			saveCache(currentCacheName, cacheMap);
		}
	}

	/**
	 * Saves the current map under any name, and registers it under that name too.
	 */
	private void saveNamedCache(String cName)
	{
		saveCache(cName, cacheMap);
	}

	public final void setCurrentCache(String name)
	{
		// For example, switching from "a" to "b" registers and saves the map under "a", then
		// switches to "b" with no merge. Switching from "" keeps the unnamed map's entries by
		// merging. Switching to the same name does nothing.
		if (name.length() > 0)
		{
			boolean needsMerge = false;
			if (cacheMap != null)
			{
				if (!name.equals(currentCacheName))
				{
					if ((currentCacheName != null) && (currentCacheName.length() > 0))
					{
						putCache(currentCacheName, cacheMap);
						saveNamedCache(currentCacheName);
					}
					else
					{
						needsMerge = true;
					}
				}
				else
				{
					name = "";
				}
			}
			if (name.length() > 0)
			{
				switchCache(name, needsMerge);
			}
		}
	}

	/**
	 * An unknown name gets a fresh, empty map, or with needsMerge the unnamed map itself, that is
	 * registered and then loaded. A known map is reused, and the listeners are reattached to it.
	 */
	private void switchCache(String cName, boolean needsMerge)
	{
		AudioCacheMap oldCache = getCache(cName);
		if (oldCache == null)
		{
			// A null cacheMap, as after onDestroy, also gets a fresh map, even when needsMerge is
			// set.
			cacheMap = ((needsMerge) && (cacheMap != null)) ? cacheMap : new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			cacheMap.statusListener = cacheStatusListener;
			putCache(cName, cacheMap);
			loadCache(cName);			// if needsMerge is set, it will be handled in onReceive.LOADED
		}
		else
		{
			oldCache.deleteListener = deleteListener;
			oldCache.statusListener = cacheStatusListener;
			// An existing map takes in the current entries only when merging was asked for and the
			// two maps differ, so merging a map into itself is avoided.
			if ((needsMerge) && (cacheMap != null) && (oldCache != cacheMap))
			{
				oldCache.merge(cacheMap);
			}
			cacheMap = oldCache;
		}
		// Set last, so receivers that compare with currentCacheName see the new name only once
		// cacheMap is in place.
		currentCacheName = cName;
	}

	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	// Set the file size
	public final void setItemSize(String key, int sz)
	{
		// These item setters are no-ops once onDestroy has nulled cacheMap.
		if (cacheMap != null)
		{
			cacheMap.setSize(key, sz);
		}
	}

	// Set the item's transfer progress
	public final void setItemProgress(String key, int prog, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, prog, status);
		}
	}

	// Set the item's status
	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	// Set the item's flag
	public final void setItemFlag(String key, boolean flag)
	{
		if (cacheMap != null)
		{
			cacheMap.setFlag(key, flag);
		}
	}

	private void startForegroundNotification(Notification notification)
	{
		// Each call adds one active download. Repeated startForeground calls with the same id
		// update the single download notification.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean result = false;
		// A key that is already pending reports success without starting a second download.
		if (isPendingDownload(key))
		{
			result = true;
		}
		else
		{
			final NotificationCompat.Builder builder = getNotificationBuilder();
			final Notification notification = builder.setContentText("").build();
			if ((cacheMap != null) && (key != null) && (key.length() > 0))
			{
				// An existing file is reused unless overwrite is set. If the map records a file
				// that no longer exists on disk, the code goes on to download it again.
				if ((!overwrite) && (cacheMap.hasFile(key)))
				{
					String path = cacheMap.getFilePath(key);
					File file = new File(path);
					if (file.exists())
					{
						result = true;
						cacheMap.setStatus(key, CacheItem.Status.READY);
						broadcastAlreadyInCache(key, path);
					}
				}
				// download unless the file is already in the cache
				if (!result)
				{
					// When offline, nothing starts and false is returned. Otherwise the service
					// enters the foreground before FileDownloader starts, so activeDownloads
					// counts this download.
					if (ConnectivityChecker.isConnected())
					{
						result = true;
						startForegroundNotification(notification);
						cacheMap.setStatus(key, CacheItem.Status.QUEUED);
						File directory = new File(cacheMap.getDirectory());
						directory.mkdirs();
						String path = cacheMap.createFilePath(key);
						cacheMap.setPath(key, path);
						Intent i = new Intent(this, FileDownloader.class);
						i.putExtra("com.example.app.extra.FROM_URI", key);
						i.putExtra("com.example.app.extra.TO_PATH", cacheMap.getFilePath(key));
						i.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
						i.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
						// Tags the download with the current cache name. FileDownloaderReceiver
						// uses it to tell this cache's downloads from those to forward to
						// AudioCacheUpdater.
						i.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentCacheName);
						i.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null)
						{
							i.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						i.putExtra("com.example.app.extra.OVERWRITE", false);
						ArrayList<String> unacceptable = new ArrayList<>();
						unacceptable.add("text/html");
						i.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
						startService(i);
						// Marked pending only after the service is started. A repeat call made
						// later then returns early at the isPendingDownload check.
						addPendingDownload(key);
					}
				}
			}
		}
		return result;
	}

	public final void cancelDownload(String key)
	{
		if ((cacheMap != null) && (key != null) && (key.length() > 0))
		{
			CacheItem.Status status = cacheMap.getStatus(key);
			// Only queued or running downloads are cancelled. The pending set and counter are
			// updated later, when FileDownloader's CANCELLED broadcast arrives.
			if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
			{
				Intent i = new Intent("com.example.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				i.putExtra("com.example.app.extra.FROM_URI", key);
				i.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
				i.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				startService(i);
			}
		}
	}

	// Start a download under the current cache
	public final boolean download(String key)
	{
		// Same as startDownload with no overwrite and no autoplay.
		return startDownload(key, false, false, null);
	}
}
