/*
 * Turns one AudioItem's URL into a LookupResult. start spawns a thread whose run opens the source,
 * reads artist, album and genre, and hands the outcome to the listener. The retriever is released
 * in every case, after the listener has already been called.
 */
package com.galvavio.capaldi.aslam;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads an item's tags with MediaMetadataRetriever on a thread of its own and reports to the
 * listener from that thread. A failure is reported first as a status with a negative code, then as
 * a failed result.
 */
final class TrackLookup
	implements Runnable
{
	interface LookupListener
	{
		void onResult(LookupResult lookupresult);

		void onStatus(String message, int code);
	}

	// The URL is not one the retriever takes
	static final int ERROR_INVALID_SOURCE = -1;
	// The source could not be opened or read
	static final int ERROR_UNREADABLE = -3;

	private final AudioItem item;
	private final LookupListener listener;

	TrackLookup(AudioItem item, LookupListener listener)
	{
		this.item = item;
		this.listener = listener;
	}

	/**
	 * Each call starts another thread, so calling it twice runs two lookups and reports twice.
	 */
	void start()
	{
		new Thread(this, "TrackLookup").start();
	}

	@Override
	public void run()
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Network sources need the form that takes request headers
			if (item.url.startsWith("http://") || item.url.startsWith("https://"))
				retriever.setDataSource(item.url, new HashMap<String, String>());
			else
				retriever.setDataSource(item.url);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// When all three tags are absent the result carries null rather than a TrackInfo of
			// empty strings.
			TrackInfo trackInfo = null;
			if (artist != null || album != null || genre != null)
				trackInfo = new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre));
			listener.onResult(new LookupResult(trackInfo, false));
		}
		catch (IllegalArgumentException e)
		{
			// This catch comes before the RuntimeException one because IllegalArgumentException is
			// its subclass, and Java rejects a subclass catch after its superclass.
			fail(e, ERROR_INVALID_SOURCE);
		}
		catch (RuntimeException e)
		{
			fail(e, ERROR_UNREADABLE);
		}
		finally
		{
			try
			{
				// release declares IOException here, so it is caught and printed rather than
				// thrown after the result has been reported.
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void fail(RuntimeException e, int code)
	{
		// String.valueOf turns a null message into the text "null", so onStatus never receives
		// null.
		listener.onStatus(String.valueOf(e.getMessage()), code);
		listener.onResult(new LookupResult(null, true));
	}

	private static String orEmpty(String value)
	{
		return value == null ? "" : value;
	}
}
