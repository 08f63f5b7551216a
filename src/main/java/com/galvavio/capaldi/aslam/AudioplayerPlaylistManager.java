/*
 * Background service that loads, expands and saves playlists one request at a time, handling LOAD,
 * EXPAND and SAVE intents on the IntentService worker thread. Each outcome is reported through a
 * local broadcast. Each status change is also written to shared preferences, so other components
 * can query it through the static helpers without binding. The last loaded or expanded playlist
 * sits in a static field that EXPAND and SAVE read. CANCEL is acted on in onStartCommand on the
 * main thread, where it flags the running storage or expander; this is why those shared fields are
 * volatile.
 */
package com.galvavio.capaldi.aslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService
{
	private static final String PREFIX = "com.galvavio.capaldi.player.Audioplayer_1594455759_9e65ff33d5.PlaylistManager.";
	private static final String PREFS_NAME = "com.galvavio.capaldi.player.Audioplayer_1594455759_9e65ff33d5.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.galvavio.capaldi.player.PlaylistManager.extra.";

	/**
	 * Actions read in onHandleIntent; CANCEL does its real work earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String KEY_STATUS = "STATUS";
	/**
	 * Default maximum age for LOAD when the intent carries no age extra.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	private static final String TAG = "Audioplayer_1594455759_9e65ff33d5_PlaylistManager";
	/**
	 * Static, so it outlives a single service instance; it is set by a successful LOAD or EXPAND
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Written on the worker thread and read in onDestroy and broadcastError; setStatus keeps it in
	 * step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, and marked cancelled from the main thread by onStartCommand
	 * or onDestroy.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by CANCEL it stays true for this instance, so later LOAD and EXPAND intents handled
	 * by it end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioplayerPlaylistManager()
	{
		super(TAG);
	}

	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
		// is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads only the header first and reads the full playlist only if the header's timestamp is
	 * fresh enough. Returns null when the file is missing, stale, unreadable, or cancelled or
	 * failed after the header. In that cancelled or failed case the caller's LOADING status is
	 * left unchanged. Example: maxAgeMillis 86400000 with a timestamp one hour old gives age
	 * 3600000, which is accepted as FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistStorage();

		try
		{
			// Taken before the header read, so time spent reading does not count toward the age.
			long now = System.currentTimeMillis();
			loader.readHeader(this, filename);

			if (loader.isCancelled() || loader.isFailed())
				return playlist;

			long age = now - loader.timestamp;
			
			// A timestamp later than now makes age negative, which counts as STALE unless the age
			// check is turned off.
			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
			{
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The service is told about the playlist before the broadcast in onHandleIntent is
				// sent.
				AudioService.onPlaylistLoaded(playlist);
			}
			else
				setStatus(PlaylistStatus.STALE);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status so callers outside the service can see progress; it is UNKNOWN if
	 * no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	public static String getPrefix()
    {
		return PREFIX;
    }
	
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		AudioplayerPlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStorage(playlist);

			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Invalid input or a failed write ends here
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the shared preference together, so the static query helpers and
	 * broadcastError report the same value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes the value synchronously, so it is stored before any broadcast that
				// follows setStatus.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so every caller sets the failure status before calling this
	 * method.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Like the other is-helpers, this checks the persisted status, not an instance field.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method needs this, so no intent can be handled before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't stop the storage halfway through saving
		if (status != PlaylistStatus.SAVING)
		{
			// The storage is cancelled by setting its state directly; the expander uses its own
			// cancel method.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				
				if (filename != null && filename.equals("") == false)
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Any cancel signal wins, even when the playlist was read, and the result is
					// reported as CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
							return;
						}

						// The status extra gives the reason, for example STALE or NOT_FOUND set by
						// loadPlaylist.
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadIntent);
						return;
					}

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Reached when the filename extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever the last LOAD or EXPAND left in the static field; with
				// none, it reports ERROR_EXPANDING with no ids.
				Playlist playlist = loadedPlaylist;
				
				if (playlist != null)
				{
					String collapsedPlaylistId = playlist.id;
					Playlist expandedPlaylist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this check, so with the flag set, savePlaylist
					// later rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					Resources resources = getResources();
					
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.imageUrl = playlist.imageUrl;
						// The four resource arrays are passed to addTracks side by side.
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}

					// Checked after build, so a cancel that comes during addTracks throws away the
					// result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the collapsed playlist, so a later SAVE writes the expanded
						// one.
						loadedPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				return;
			}
			
			if (ACTION_SAVE.equals(action))
			{
				// With no loaded playlist, savePlaylist turns this into ERROR_SAVING and an error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}

			if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is done directly in onStartCommand()
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();

				// Stopping the service also runs onDestroy, which cancels any storage or expander
				// still pending or running.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here and later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
