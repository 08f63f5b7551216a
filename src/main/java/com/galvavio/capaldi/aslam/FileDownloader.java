/*
 * IntentService handles requests one at a time on a worker thread, while onStartCommand runs on
 * the main thread as each arrives; the cancelled set is the state shared between them. A cancel
 * marks its URI at once, so a queued download for it is dropped when reached and a running one
 * stops at its next read. The cancel intent itself is also queued and clears the mark when it is
 * reached. TO_PATH receives data only through the rename of a completely read .part file.
 */
package com.galvavio.capaldi.aslam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells of it with local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and
 * AUDIO_CACHE_FILENAME. The file is written to TO_PATH + ".part" and renamed when complete. A
 * CANCEL for a URI is taken at once in onStartCommand and stops its running or queued download.
 */
public class FileDownloader extends IntentService
{
	public static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.example.app.FileDownloader.broadcast.";
	static final String EXTRA_FROM_URI = "com.example.app.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.example.app.extra.TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = "com.example.app.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.app.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.app.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_PROGRESS_BYTES = "com.example.app.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.example.app.extra.TOTAL_BYTES";
	static final String EXTRA_ERROR_MESSAGE = "com.example.app.extra.ERROR_MESSAGE";
	/**
	 * Applies separately to connecting and to each read, in milliseconds.
	 */
	private static final int TIMEOUT_MILLIS = 30000;
	// Bytes read between two PROGRESS broadcasts
	private static final long PROGRESS_STEP = 64 * 1024;

	// URIs whose downloads are to stop
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(String.valueOf(intent.getStringExtra(EXTRA_FROM_URI)));
		// Cancel intents are also queued for the worker, which clears their mark.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		// The downloads queued before the cancel have been handled, so its URI is free again
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled.remove(String.valueOf(uri));
			return;
		}
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// remove both tests and clears the mark, so one cancel drops one download.
		if (cancelled.remove(String.valueOf(uri)))
		{
			broadcast(intent, "CANCELLED");
			return;
		}
		// Sent before connecting, so receivers hear DOWNLOADING even when the connection fails
		// right after.
		broadcast(intent, "DOWNLOADING");
		// Partial data goes to this file so TO_PATH only ever holds a complete download.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Any code but 200, e.g. 404 or 206, is treated as a failure.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + uri);
			String type = connection.getContentType();
			// Keeps only the media type: "audio/mpeg; charset=x" gives "audio/mpeg"; a missing
			// header gives "", which fails only if the list holds "".
			String mimeType = type == null ? "" : type.split(";")[0].trim();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (unacceptable != null && unacceptable.contains(mimeType))
				throw new IOException("Unacceptable type " + mimeType + " for " + uri);
			// -1 when the server gives no length; it is passed on unchanged as the PROGRESS total.
			long total = connection.getContentLength();
			long done = 0;
			long reported = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
				{
					// Checked before each chunk is written, so a cancel takes effect within one
					// 8192-byte buffer.
					if (cancelled.remove(uri))
					{
						// The partial file is removed; returning here still closes both streams
						// and disconnects in finally.
						part.delete();
						broadcast(intent, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// With 8192-byte reads, a PROGRESS goes out about every eight reads, at 65536,
					// 131072 bytes and so on.
					if (done - reported >= PROGRESS_STEP)
					{
						reported = done;
						broadcastProgress(intent, done, total);
					}
				}
			}
			// A final report is always sent, so receivers see the full count even when the last
			// step was under 64 KiB.
			broadcastProgress(intent, done, total);
			File file = new File(toPath);
			// A failed rename is reported as an error, and the catch deletes the .part file.
			if (!part.renameTo(file))
				throw new IOException("Cannot write " + toPath);
			Intent downloaded = new Intent(BROADCAST_PREFIX + "DOWNLOADED");
			// DOWNLOADED carries every request extra, not only the identifying ones.
			downloaded.putExtras(intent);
			send(downloaded);
		}
		catch (IOException | RuntimeException e)
		{
			// Partial data is removed on any failure.
			part.delete();
			Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
			// String.valueOf gives "null" when the exception has no message.
			error.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
			send(copyIds(intent, error));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcastProgress(Intent request, long done, long total)
	{
		Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
		progress.putExtra(EXTRA_PROGRESS_BYTES, done);
		progress.putExtra(EXTRA_TOTAL_BYTES, total);
		// TO_PATH is added so receivers can find the file.
		progress.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		send(copyIds(request, progress));
	}

	private void broadcast(Intent request, String name)
	{
		Intent broadcast = new Intent(BROADCAST_PREFIX + name);
		broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		send(copyIds(request, broadcast));
	}

	/**
	 * Every broadcast gets the two identifying extras, so receivers can match it to its request
	 * and its cache.
	 */
	private static Intent copyIds(Intent request, Intent broadcast)
	{
		broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return broadcast;
	}

	private void send(Intent broadcast)
	{
		// Sent only within the app's process; the category lets receivers filtering on DEFAULT
		// match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
