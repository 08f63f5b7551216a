/*
 * Each test starts an AudioCacheService through ServiceHost, writes cache files into the app's
 * private file area with AudioCacheMap, drives the service by direct calls or start intents, then
 * awaits its broadcasts and reads the files back. The host is given the broadcast actions it
 * records when it is built. Field initializers run per test instance, so every test gets its own
 * host and service, and tearDown destroys the host.
 */
package com.galvavio.capaldi.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Saves, loads, switches and merges cache files through AudioCacheService and its loader, saver
 * and updater.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest
{
	/**
	 * Extra key under which commands and broadcasts carry a cache file name.
	 */
	private static final String FILENAME = "com.example.app.extra.FILENAME";
	private static final String LOADED = AudioCacheService.BROADCAST_LOADED;
	private static final String SAVED = "com.example.app.AudioCache.broadcast.SAVED";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final ServiceHost host = new ServiceHost(LOADED, SAVED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADED,
			"com.example.app.AudioCacheSaver.broadcast.SAVED");
	private final AudioCacheService service = host.start(AudioCacheService.class, AudioCacheService.ACTION_START);

	@After
	public void tearDown()
	{
		host.destroy();
	}

	private void writeCache(String name, String key) throws IOException
	{
		// Capacity 10 matches the limit readCache passes to read; the single entry lets a test see
		// which file's keys reached the service.
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus(key, CacheItem.Status.DOWNLOADED);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(name, 0)))
		{
			map.write(out);
		}
	}

	private AudioCacheMap readCache(String name) throws IOException
	{
		try (DataInputStream in = new DataInputStream(host.app.openFileInput(name)))
		{
			return AudioCacheMap.read(in, 10);
		}
	}

	private void startCommand(String action, String filename)
	{
		// A null filename is stored as a null extra, which the save test uses to mean the current
		// cache.
		host.start(new Intent(action, null, host.app, AudioCacheService.class).putExtra(FILENAME, filename));
	}

	private void makeCurrent(String name)
	{
		service.setCurrentCache(name);
		// Waits for the LOADED broadcast naming this file, so later steps see its entries in the
		// service.
		assertEquals(name, host.await(LOADED).getStringExtra(FILENAME));
	}

	@Test
	public void saveWritesTheCurrentCache() throws IOException
	{
		writeCache("saved", "old");
		makeCurrent("saved");
		service.setItemStatus("new", CacheItem.Status.READY);
		// With no filename the save goes to the current file, as the SAVED broadcast shows.
		startCommand(AudioCacheService.ACTION_SAVE_CACHE, null);
		assertEquals("saved", host.await(SAVED).getStringExtra(FILENAME));
		assertTrue(readCache("saved").contains("new"));

		host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
				.putExtra("com.example.app.extra.ONLY_IF_CHANGED", true));
		// Nothing changed since the last save, so with ONLY_IF_CHANGED the service leaves no start
		// pending.
		assertEquals(0, host.startPending());

		startCommand(AudioCacheService.ACTION_SAVE_CACHE, "copy");
		assertEquals("copy", host.await(SAVED).getStringExtra(FILENAME));
		// The copy holds "old", the entry loaded from the file, so the whole current map is
		// written.
		assertTrue(readCache("copy").contains("old"));
	}

	@Test
	public void loadSwitchesToTheSavedCache() throws IOException
	{
		service.setItemStatus("unnamed", CacheItem.Status.READY);
		service.setCurrentCache("later");
		// The file does not exist yet, so switching to it ends in an error broadcast, awaited
		// before the file is written.
		host.await(AudioCacheService.BROADCAST_ERROR);
		writeCache("later", "track");
		startCommand(AudioCacheService.ACTION_LOAD_CACHE, "later");
		assertEquals("later", host.await(LOADED).getStringExtra(FILENAME));
		assertTrue(service.isCached("track"));
		// Loading merges: the entry set before the load stays cached beside the file's entry.
		assertTrue(service.isCached("unnamed"));
	}

	@Test
	public void loadAndSaveErrorsAreBroadcast() throws IOException
	{
		try (OutputStream out = host.app.openFileOutput("bad", 0))
		{
			// A short file that read rejects, so loading it broadcasts an error as the missing
			// file does.
			out.write(new byte[] { 0, 0, 0, 1, 0, 1, 'k', 0, 2, 'N', 'O' });
		}
		for (String filename : new String[] { "missing", "bad" })
		{
			startCommand(AudioCacheService.ACTION_LOAD_CACHE, filename);
			host.await(AudioCacheService.BROADCAST_ERROR);
		}
		// A name containing a path separator cannot be opened in the private file area, so the
		// save fails.
		startCommand(AudioCacheService.ACTION_SAVE_CACHE, "no/such");
		host.await(AudioCacheService.BROADCAST_ERROR);
	}

	@Test
	public void switchingSavesThePreviousCacheAndLoadsTheNext() throws IOException
	{
		writeCache("first", "one");
		writeCache("second", "two");
		makeCurrent("first");
		service.setItemStatus("added", CacheItem.Status.READY);
		makeCurrent("second");
		assertTrue(service.isCached("two"));
		// A switch replaces the entries rather than merging them, unlike ACTION_LOAD_CACHE.
		assertFalse(service.isCached("one"));
		// The previous cache, changed by "added", is saved during the switch.
		host.await(SAVED);
		assertTrue(readCache("first").contains("added"));

		// Switching back reloads "first" from the file just saved, so the added entry returns.
		service.setCurrentCache("first");
		assertTrue(service.isCached("added"));
	}

	@Test
	public void requestLoadMergesAndDeletesTheOtherFile() throws IOException
	{
		writeCache("main", "mine");
		writeCache("other", "theirs");
		makeCurrent("main");
		service.requestLoad("other");
		assertEquals("other", host.await(LOADED).getStringExtra(FILENAME));
		assertTrue(service.isCached("mine"));
		assertTrue(service.isCached("theirs"));
		// The merged file is deleted after loading; until polls until it is gone.
		host.until(() -> !host.app.getFileStreamPath("other").exists(), "deleted file");

		service.requestLoad("other");
		assertEquals(0, host.startPending());
	}

	@Test
	public void downloadEndingInAnotherCacheIsRecordedThere() throws IOException
	{
		// Downloads land under java.io.tmpdir, pointed here at the temporary folder.
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[3]);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		service.setCurrentCache("before");
		service.download(url);
		// The switch happens while the download may still run, so its completion is recorded in
		// "before", the cache it started in.
		service.setCurrentCache("after");
		String path = host.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra("com.example.app.extra.TO_PATH");
		server.stop(0);
		// "before" gets the downloaded path and flag, while the current cache "after" does not
		// list the URL.
		CacheItem item = readCache("before").getItem(url);
		assertEquals(path, item.path);
		assertTrue(item.flag);
		assertFalse(service.isCached(url));
	}

	@Test
	public void destroySavesAChangedCache() throws IOException
	{
		service.setCurrentCache("kept");
		service.setItemStatus("item", CacheItem.Status.READY);
		// Destroying saves the changed current cache through the saver, whose own broadcast is
		// awaited.
		host.destroy();
		host.await("com.example.app.AudioCacheSaver.broadcast.SAVED");
		assertTrue(readCache("kept").contains("item"));
	}
}
