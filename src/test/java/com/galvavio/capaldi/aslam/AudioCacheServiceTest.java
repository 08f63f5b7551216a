/*
 * setUp starts an HttpServer on a free local port whose handler chooses the reply by path:
 * /missing gives 404, /slow trickles data, .html paths are typed as HTML, and anything else
 * returns SONG. It then starts AudioCacheService and takes the bound instance, so tests can call
 * it directly as well as through start intents. The handler counts requests, which lets a test
 * prove a cached URL is not fetched twice. tearDown destroys the host before stopping the server.
 */
package com.galvavio.capaldi.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads from a small HTTP server on 127.0.0.1 through AudioCacheService and FileDownloader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String EXTRA = "com.example.app.extra.";
	/**
	 * All-zero body of 100000 bytes; tests compare file lengths with it, not content.
	 */
	private static final byte[] SONG = new byte[100000];

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private int requests;
	private String base;
	private final ServiceHost host = new ServiceHost(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DOWNLOADING,
			AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
			AudioCacheService.BROADCAST_ALREADY_CACHED, "com.example.app.FileDownloader.broadcast.CANCELLED");
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException
	{
		// Downloads land under java.io.tmpdir, pointed at the temporary folder so their files go
		// with it after each test.
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		// Port 0 takes any free port; the real one is read back when base is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			String path = exchange.getRequestURI().getPath();
			// The failure test relies on the text/html type to make a download fail.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.startsWith("/missing"))
				exchange.sendResponseHeaders(404, -1);
			else if (path.startsWith("/slow"))
			{
				// Trickles a kilobyte every 20 ms until the client leaves
				exchange.sendResponseHeaders(200, 10000000);
				try (OutputStream out = exchange.getResponseBody())
				{
					// 500 writes of 1024 bytes come to 512000 bytes over about 10 s, far short of
					// the ten million declared, so the transfer never completes on its own.
					for (int i = 0; i < 500; i++)
					{
						out.write(new byte[1024]);
						out.flush();
						Thread.sleep(20);
					}
				}
				catch (IOException | InterruptedException e)
				{
					// the download was cancelled
				}
			}
			else
			{
				exchange.sendResponseHeaders(200, SONG.length);
				exchange.getResponseBody().write(SONG);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// onBind(null) returns a LocalServiceBinder whose getService gives the running instance;
		// the cast is unchecked.
		service = ((LocalServiceBinder<AudioCacheService>) host.start(AudioCacheService.class, AudioCacheService.ACTION_START).onBind(null)).getService();
	}

	@After
	public void tearDown()
	{
		host.destroy();
		server.stop(0);
	}

	private Intent request(String action, String url)
	{
		return new Intent(action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
	}

	private List<String> statuses(String url)
	{
		List<String> statuses = new ArrayList<>();
		// Scans everything the host recorded, keeping only status changes for this URL in the
		// order they were sent.
		for (Intent intent : host.broadcasts)
			if (intent.getAction().equals(AudioCacheService.BROADCAST_STATUS_CHANGE) && url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))
				statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
		return statuses;
	}

	private String download(String url)
	{
		host.start(request(AudioCacheService.ACTION_DOWNLOAD, url));
		// Blocks until the download broadcast and returns the saved path from TO_PATH.
		return host.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH");
	}

	@Test
	public void downloadFetchesTheFileAndAutoplays()
	{
		String url = base + "song.mp3";
		// getBroadcast makes the autoplay intent a broadcast, so sending it appears in the shadow
		// app's broadcast list checked below.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		host.start(request(AudioCacheService.ACTION_DOWNLOAD, url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// The service enters the foreground while the download runs and leaves it once it ends.
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);
		String path = host.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH");

		assertEquals(SONG.length, new File(path).length());
		assertTrue(path.startsWith(folder.getRoot().getPath()));
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
		assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cachedUrlIsNotFetchedAgain()
	{
		String url = base + "song.mp3";
		String path = download(url);
		host.start(request(AudioCacheService.ACTION_DOWNLOAD, url));
		assertEquals(path, host.await(AudioCacheService.BROADCAST_ALREADY_CACHED).getStringExtra(EXTRA + "TO_PATH"));
		// A repeat request keeps the item READY and starts nothing, and the server saw only one
		// request.
		assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
		assertEquals(0, host.startPending());
		assertEquals(1, requests);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadsEndInError() throws IOException
	{
		int closedPort;
		// Binding port 0 and closing the socket leaves a port with nothing listening, so
		// connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		String[] urls = { base + "missing.mp3", base + "page.html", "http://127.0.0.1:" + closedPort + "/song.mp3" };
		// Each entry is the text expected in the error for the URL at the same index.
		String[] messages = { "HTTP 404", "text/html", "Connection refused" };
		for (int i = 0; i < urls.length; i++)
		{
			host.start(request(AudioCacheService.ACTION_DOWNLOAD, urls[i]));
			Intent error = host.await(AudioCacheService.BROADCAST_ERROR);
			String message = error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
			assertTrue(message, message.contains(messages[i]));
			assertEquals(urls[i], error.getStringExtra(AudioCacheService.EXTRA_FILE));
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(urls[i]).status);
			// No file is left at the final path after a failure.
			assertFalse(new File(service.getFilePath(urls[i])).exists());
			assertTrue(shadowOf(service).isForegroundStopped());
		}
	}

	@Test
	public void cancelStopsARunningDownload()
	{
		String url = base + "slow.mp3";
		host.start(request(AudioCacheService.ACTION_DOWNLOAD, url));
		// Waits until data is flowing, so the cancel hits a running transfer.
		host.await(AudioCacheService.BROADCAST_DOWNLOADING);
		service.cancelDownload(url);
		host.await("com.example.app.FileDownloader.broadcast.CANCELLED");
		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
		// The partial file at the temp path is removed on cancel.
		assertFalse(new File(service.getTempPath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());

		// cancelled, but ending after a switch to another cache
		service.setCurrentCache("first");
		host.start(request(AudioCacheService.ACTION_DOWNLOAD, url));
		host.await(AudioCacheService.BROADCAST_DOWNLOADING);
		service.cancelDownload(url);
		// The switch comes after the cancel but before its broadcast; the service still has to
		// leave the foreground.
		service.setCurrentCache("second");
		host.await("com.example.app.FileDownloader.broadcast.CANCELLED");
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile()
	{
		String url = base + "song.mp3";
		String path = download(url);
		// mockStatic replaces ConnectivityChecker's static methods with Mockito defaults while the
		// delete command starts, and closing restores them.
		try (MockedStatic<ConnectivityChecker> offline = mockStatic(ConnectivityChecker.class))
		{
			host.start(request(AudioCacheService.ACTION_DELETE, url));
		}
		assertEquals(path, host.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.hasFile(url));
		// Deleting removes the file but keeps the entry, reset to READY.
		assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
	}

	@Test
	public void boundClientReadsAndSetsTheCurrentItems()
	{
		String url = base + "song.mp3";
		String path = download(url);
		assertTrue(service.isCached(url));
		assertTrue(service.hasFile(url));
		assertEquals(path, service.getFilePath(url));
		assertEquals(path + ".part", service.getTempPath(url));
		assertEquals(new File(path).getParent(), service.getCacheDirectory());

		// Earlier broadcasts are dropped so only those from the calls below are recorded.
		host.broadcasts.clear();
		service.setItemProgress(url, 40, CacheItem.Status.DOWNLOADING);
		service.setItemSize(url, 250);
		service.setItemFlag(url, false);
		CacheItem item = service.getCacheItem(url);
		assertEquals("DOWNLOADING", host.await(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals(40, item.progress);
		assertEquals(250, item.size);
		assertFalse(service.hasFile(url));
		assertFalse(service.isCached(base + "other.mp3"));
	}

	@Test
	public void pastTheMaximumTheEldestFileIsDeleted()
	{
		String url = base + "song.mp3";
		String path = download(url);
		// Adding getDefaultCacheSize() more entries pushes the map past its limit, so the first
		// entry, the oldest, loses its file and its place.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
			service.setItemStatus(base + "track" + i + ".mp3", CacheItem.Status.READY);
		assertEquals(url, host.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
	}
}
