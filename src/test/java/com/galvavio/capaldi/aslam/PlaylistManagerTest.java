/*
 * Runs the same tests against AudioplayerPlaylistManager and
 * Audioplayer_1594457733_4a178e028b_PlaylistManager, each described by a Manager holding its
 * class, action prefix, extra prefix and static accessors. setUp clears the shared playlist,
 * registers a local receiver for the five result broadcasts and creates the service without
 * starting it. Each test then hands intents straight to onHandleIntent on the test thread, so jobs
 * run one at a time and their broadcasts can be checked right after. The stored status is read
 * after each job and compared with the broadcast.
 */
package com.galvavio.capaldi.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs each job of both playlist managers through the intents their callers send.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/** What tells the two managers apart: their class, names and static calls. */
	static final class Manager
	{
		final Class<? extends IntentService> type;
		final String prefix;
		final String extraPrefix;
		/**
		 * Curried so the parameter table can hold a two-argument factory: first the context, then
		 * the playlist name.
		 */
		final Function<Context, Function<String, Intent>> loadIntent;
		/**
		 * Needs only a context, so the status can be checked after a job without the service
		 * instance.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		final Supplier<Playlist> playlist;
		final Consumer<Playlist> setPlaylist;

		Manager(Class<? extends IntentService> type, String prefix, String extraPrefix,
				Function<Context, Function<String, Intent>> loadIntent, Function<ContextWrapper, PlaylistStatus> status,
				Supplier<Playlist> playlist, Consumer<Playlist> setPlaylist)
		{
			this.type = type;
			this.prefix = prefix;
			this.extraPrefix = extraPrefix;
			this.loadIntent = loadIntent;
			this.status = status;
			this.playlist = playlist;
			this.setPlaylist = setPlaylist;
		}

		/**
		 * Supplies the test name through the {0} pattern below.
		 */
		@Override
		public String toString()
		{
			return type.getSimpleName();
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers()
	{
		// The two managers differ in their extra prefix and static method names; the tests reach
		// them only through Manager.
		return Arrays.asList(new Object[][] {
			{ new Manager(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getPrefix(),
					"com.galvavio.capaldi.player.PlaylistManager.extra.",
					context -> name -> AudioplayerPlaylistManager.newLoadIntent(context, name),
					AudioplayerPlaylistManager::getStatus, AudioplayerPlaylistManager::getLoadedPlaylist,
					AudioplayerPlaylistManager::setLoadedPlaylist) },
			{ new Manager(Audioplayer_1594457733_4a178e028b_PlaylistManager.class,
					Audioplayer_1594457733_4a178e028b_PlaylistManager.getActionPrefix(),
					"com.galvavio.capaldi.aslam.PlaylistManager.extra.",
					context -> name -> Audioplayer_1594457733_4a178e028b_PlaylistManager.createLoadIntent(context, name),
					Audioplayer_1594457733_4a178e028b_PlaylistManager::getStatus,
					Audioplayer_1594457733_4a178e028b_PlaylistManager::getSharedPlaylist,
					Audioplayer_1594457733_4a178e028b_PlaylistManager::setSharedPlaylist) } });
	}

	private final Manager manager;
	private final ContextWrapper context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private IntentService service;

	public PlaylistManagerTest(Manager manager)
	{
		this.manager = manager;
	}

	@Before
	public void setUp()
	{
		// The playlist is set through a static method and so outlives a test; each one starts from
		// null.
		manager.setPlaylist.accept(null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(manager.prefix + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// Only created: the test drives jobs itself instead of through the IntentService queue.
		service = Robolectric.buildService(manager.type).create().get();
	}

	private static Playlist collapsedPlaylist()
	{
		// Every descriptive field is set but there are no tracks, the state that expand fills in.
		Playlist playlist = new Playlist("jazz-1", "Late jazz");
		playlist.author = "Ann";
		playlist.description = "Slow tunes";
		playlist.category = "Jazz";
		playlist.imageUrl = "http://localhost/jazz.png";
		playlist.artwork = "jazz.png";
		playlist.album = "Nights";
		playlist.genre = "Jazz";
		return playlist;
	}

	private Intent action(String name)
	{
		return new Intent(manager.prefix + "action." + name, null, context, manager.type);
	}

	private String extra(String name)
	{
		return manager.extraPrefix + name;
	}

	// Handles the intent as the service's worker thread does, and delivers what it broadcast
	private Intent handle(Intent intent)
	{
		// Cleared first so the last broadcast returned belongs to this job.
		broadcasts.clear();
		try
		{
			// onHandleIntent is protected, so it is called by reflection; the method found on
			// IntentService dispatches to the manager's override.
			java.lang.reflect.Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		}
		catch (ReflectiveOperationException e)
		{
			// InvocationTargetException is a ReflectiveOperationException, so an exception thrown
			// by the job also fails the test here.
			throw new AssertionError(e);
		}
		// LocalBroadcastManager delivers on the main looper, so idling it moves this job's
		// broadcasts into the list.
		shadowOf(Looper.getMainLooper()).idle();
		// If the job broadcast nothing, get(-1) throws and the test fails.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private void assertBroadcast(String name, PlaylistStatus status, Intent broadcast)
	{
		assertEquals(manager.prefix + "broadcast." + name, broadcast.getAction());
		// Read after the job, so this is the status the job left stored.
		assertEquals(status, manager.status.apply(context));
	}

	private Intent expandIntent()
	{
		// Borrows four framework string arrays as files, titles, descriptions and track types,
		// matched by index.
		return action("EXPAND")
				.putExtra(extra("FILES_RES_ID"), android.R.array.imProtocols)
				.putExtra(extra("TITLES_RES_ID"), android.R.array.phoneTypes)
				.putExtra(extra("DESCRIPTIONS_RES_ID"), android.R.array.emailAddressTypes)
				.putExtra(extra("TRACK_TYPES_RES_ID"), android.R.array.organizationTypes);
	}

	@Test
	public void savedPlaylistLoadsBackWithItsTracks()
	{
		Playlist playlist = collapsedPlaylist();
		playlist.tracks.add(new Playlist.Track("http://localhost/a.mp3", "A", "First", "audio"));
		manager.setPlaylist.accept(playlist);
		assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, handle(action("SAVE").putExtra(extra("FILENAME"), "jazz")));

		// Cleared so the load must restore the playlist from the file.
		manager.setPlaylist.accept(null);
		Intent loaded = handle(manager.loadIntent.apply(context).apply("jazz"));
		assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, loaded);
		assertEquals("jazz-1", loaded.getStringExtra(extra("PLAYLIST_ID")));
		Playlist back = manager.playlist.get();
		// The loaded playlist is also the one AudioService hands out.
		assertSame(back, AudioService.getPlaylist());
		assertEquals("Late jazz", back.name);
		assertEquals("Ann", back.author);
		assertEquals("Nights", back.album);
		assertEquals(1, back.tracks.size());
		assertEquals("http://localhost/a.mp3", back.tracks.get(0).file);
		assertEquals("audio", back.tracks.get(0).trackType);
	}

	@Test
	public void loadReportsWhyNothingLoaded()
	{
		Intent missing = handle(manager.loadIntent.apply(context).apply("missing"));
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, missing);
		assertEquals("NOT_FOUND", missing.getStringExtra(extra("STATUS")));

		// An empty name is an error rather than not found.
		assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, handle(manager.loadIntent.apply(context).apply("")));
		assertNull(manager.playlist.get());
	}

	@Test
	public void olderThanTheMaxAgeIsStale() throws Exception
	{
		manager.setPlaylist.accept(collapsedPlaylist());
		handle(action("SAVE").putExtra(extra("FILENAME"), "old"));
		manager.setPlaylist.accept(null);
		// Sleeping 20 ms makes the saved file older than the 5 ms maximum age passed next.
		Thread.sleep(20);
		Intent stale = handle(manager.loadIntent.apply(context).apply("old").putExtra(extra("MAX_AGE_MILLISECS"), 5L));
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, stale);
		assertNull(manager.playlist.get());
	}

	@Test
	public void unreadableFileLeavesTheLoadUnfinished() throws Exception
	{
		try (java.io.OutputStream out = context.openFileOutput("notes", Context.MODE_PRIVATE))
		{
			// A file that is not a saved playlist; the load broadcasts not-loaded while the status
			// stays LOADING.
			out.write(new byte[] { 0, 4, 'n', 'o', 't', 'e' });
		}
		Intent notLoaded = handle(manager.loadIntent.apply(context).apply("notes"));
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.LOADING, notLoaded);
	}

	@Test
	public void expandGivesTheLoadedPlaylistItsTracksAndSavesIt()
	{
		manager.setPlaylist.accept(collapsedPlaylist());
		Intent expanded = handle(expandIntent().putExtra(extra("FILENAME"), "expanded").putExtra(extra("SAVE_AFTER_EXPANDING"), true));
		// With SAVE_AFTER_EXPANDING the job sends two broadcasts: the expanded one first, then the
		// save result that handle returns as the last.
		assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals("jazz-1", broadcasts.get(0).getStringExtra(extra("PLAYLIST_ID")));
		assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, expanded);

		Resources resources = context.getResources();
		String[] files = resources.getStringArray(android.R.array.imProtocols);
		Playlist playlist = manager.playlist.get();
		assertSame(playlist, AudioService.getPlaylist());
		assertEquals("jazz-1", playlist.id);
		assertEquals("Ann", playlist.author);
		// One track per entry of the files array.
		assertEquals(files.length, playlist.tracks.size());
		Playlist.Track last = playlist.tracks.get(files.length - 1);
		assertEquals(files[files.length - 1], last.file);
		assertEquals(resources.getStringArray(android.R.array.phoneTypes)[files.length - 1], last.title);
		assertEquals(resources.getStringArray(android.R.array.emailAddressTypes)[0], playlist.tracks.get(0).description);
		assertEquals(resources.getStringArray(android.R.array.organizationTypes)[0], playlist.tracks.get(0).trackType);

		// Loading the saved file back shows the tracks were saved with the expansion.
		handle(manager.loadIntent.apply(context).apply("expanded"));
		assertEquals(files.length, manager.playlist.get().tracks.size());
	}

	@Test
	public void expandOrSaveWithNothingLoadedIsAnError()
	{
		// With no playlist loaded, both expand and save fail with their own error status.
		assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, handle(expandIntent()));
		Intent error = handle(action("SAVE").putExtra(extra("FILENAME"), "nothing"));
		assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, error);
		assertEquals("nothing", error.getStringExtra(extra("FILENAME")));

		manager.setPlaylist.accept(collapsedPlaylist());
		// Even with a playlist, a save without FILENAME is an error.
		assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, handle(action("SAVE")));
	}

	@Test
	public void cancelEndsTheLoadAndTheExpand()
	{
		manager.setPlaylist.accept(collapsedPlaylist());
		handle(action("SAVE").putExtra(extra("FILENAME"), "jazz"));
		// CANCEL goes through onStartCommand as a caller's start would, and it affects both the
		// load and the expand that follow.
		service.onStartCommand(action("CANCEL"), 0, 1);

		assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, handle(manager.loadIntent.apply(context).apply("jazz")));
		Intent error = handle(expandIntent());
		assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, error);
		assertEquals("jazz-1", error.getStringExtra(extra("PLAYLIST_ID")));
		// The cancelled expand sends only its error broadcast, which carries the id of the
		// playlist still loaded.
		assertEquals(1, broadcasts.size());
	}
}
