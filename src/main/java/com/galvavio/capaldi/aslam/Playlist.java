/*
 * Holds a playlist's metadata and tracks, and nests the two ways one is produced: PlaylistStorage
 * round-trips it through a private file, and PlaylistExpander assembles an expanded copy from
 * parallel arrays. Both use LoaderState in a volatile field, so another thread can cancel and poll
 * progress. Reading takes two steps: readHeader records the filename and timestamp, then
 * readPlaylist reopens that file and reads it whole. Each string is written with a presence flag,
 * so null fields round-trip.
 */
package com.galvavio.capaldi.aslam;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. A collapsed playlist has metadata only; a
 * PlaylistExpander gives it its tracks.
 */
public class Playlist
{
	public static class Track
	{
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String id;
	public String name;
	public String author;
	public String description;
	public String category;
	public String imageUrl;
	public String artwork;
	public String album;
	public String genre;
	/**
	 * The list reference is final but its contents are mutable and not synchronized.
	 */
	public final List<Track> tracks = new ArrayList<>();

	public Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * Saves a playlist to the app's files and reads it back: a header (the time of the save) and
	 * then the playlist. The state may be set to CANCELLED from another thread; a read or write
	 * that has not started then does nothing.
	 */
	public static class PlaylistStorage
	{
		public enum LoaderState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		private static final String MAGIC = "playlist";

		/**
		 * Volatile so a cancel set on another thread is seen by the next check.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		// When the playlist was saved, in milliseconds since the epoch
		public long timestamp;
		private final Playlist playlist;
		/**
		 * Set by readHeader and reused by readPlaylist, so readHeader must be called first.
		 */
		private String filename;

		public PlaylistStorage()
		{
			this(null);
		}

		public PlaylistStorage(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the timestamp. A missing file throws FileNotFoundException; a file that is no saved
		 * playlist leaves the state FAILED.
		 */
		public void readHeader(Context context, String filename) throws IOException
		{
			// A cancelled storage reads nothing and stays CANCELLED.
			if (isCancelled())
				return;
			// Set before opening, so callers polling isRunning see the read in progress.
			state = LoaderState.RUNNING;
			this.filename = filename;
			try (DataInputStream in = open(context))
			{
				// A wrong magic string marks the file FAILED without throwing and leaves the
				// timestamp unchanged.
				if (!readTimestamp(in))
					state = LoaderState.FAILED;
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				// Rethrown after marking FAILED, so callers get both the state and the exception,
				// including FileNotFoundException for a missing file.
				throw e;
			}
		}

		// Reads the playlist of the file whose header was read
		public Playlist readPlaylist(Context context) throws IOException
		{
			// Returns null rather than throwing when cancelled.
			if (isCancelled())
				return null;
			try (DataInputStream in = open(context))
			{
				// The header is read again only to skip it; its result is not checked here.
				readTimestamp(in);
				// Arguments are evaluated left to right, so the id is read before the name,
				// matching the write order.
				Playlist result = new Playlist(readString(in), readString(in));
				result.author = readString(in);
				result.description = readString(in);
				result.category = readString(in);
				result.imageUrl = readString(in);
				result.artwork = readString(in);
				result.album = readString(in);
				result.genre = readString(in);
				// Each track's fields are read in write order: file, title, description, type.
				for (int count = in.readInt(); count > 0; count--)
					result.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
				// A cancel that came during the read keeps the state CANCELLED, yet the playlist
				// is still returned.
				finish();
				return result;
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		// Not stopped by a cancel, so that a save is never cut short
		public void write(Context context, String filename) throws IOException
		{
			// Setting RUNNING here replaces a CANCELLED state.
			state = LoaderState.RUNNING;
			// Needs a storage built with a playlist; the no-argument constructor is for reading.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
			{
				// Taken when the write starts and kept in the field even if the write then fails.
				timestamp = System.currentTimeMillis();
				// Layout: magic string, timestamp, id, name, author, description, category,
				// imageUrl, artwork, album, genre, track count, then the tracks; readPlaylist must
				// follow this order.
				out.writeUTF(MAGIC);
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				writeString(out, playlist.author);
				writeString(out, playlist.description);
				writeString(out, playlist.category);
				writeString(out, playlist.imageUrl);
				writeString(out, playlist.artwork);
				writeString(out, playlist.album);
				writeString(out, playlist.genre);
				out.writeInt(playlist.tracks.size());
				for (Track track : playlist.tracks)
				{
					writeString(out, track.file);
					writeString(out, track.title);
					writeString(out, track.description);
					writeString(out, track.trackType);
				}
				// finish runs before the stream closes; if the final flush on close fails, the
				// catch still turns the state to FAILED.
				finish();
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		private DataInputStream open(Context context) throws IOException
		{
			return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		}

		private boolean readTimestamp(DataInputStream in) throws IOException
		{
			// A file that does not start with the magic string is rejected before its timestamp is
			// read.
			if (!MAGIC.equals(in.readUTF()))
				return false;
			timestamp = in.readLong();
			return true;
		}

		// A cancel that came meanwhile stays
		private void finish()
		{
			if (!isCancelled())
				state = LoaderState.FINISHED;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		private static void writeString(DataOutputStream out, String value) throws IOException
		{
			// A presence flag, then the value: null writes one false byte, while "abc" writes
			// true, a two-byte length 3 and three bytes.
			out.writeBoolean(value != null);
			if (value != null)
				out.writeUTF(value);
		}

		private static String readString(DataInputStream in) throws IOException
		{
			// Mirrors writeString: a false flag yields null without reading further.
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds the expanded form of a collapsed playlist: its id, name and the metadata set on the
	 * public fields, with the tracks added. cancel() may come from another thread.
	 */
	public static class PlaylistExpander
	{
		public String author;
		public String description;
		public String category;
		public String imageUrl;
		public String artwork;
		public String album;
		public String genre;
		private final Playlist playlist;
		/**
		 * Shares LoaderState with PlaylistStorage but never becomes FAILED.
		 */
		private volatile PlaylistStorage.LoaderState state = PlaylistStorage.LoaderState.PENDING;

		public PlaylistExpander(String id, String name)
		{
			playlist = new Playlist(id, name);
		}

		// One track for each file; the other arrays give its title, description and type
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// After a cancel nothing is added, but this is still returned so chained calls go on.
			if (isCancelled())
				return this;
			state = PlaylistStorage.LoaderState.RUNNING;
			// The cancel is checked before each track, so a cancel mid-loop leaves a partial list;
			// at() gives null where a parallel array is shorter, e.g. 3 files and 2 titles leave
			// the third track without a title.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			return this;
		}

		// Returns null once cancelled
		public Playlist build()
		{
			if (isCancelled())
				return null;
			// Metadata is copied at build time, so fields set after addTracks still count; build
			// without addTracks goes from PENDING straight to FINISHED.
			playlist.author = author;
			playlist.description = description;
			playlist.category = category;
			playlist.imageUrl = imageUrl;
			playlist.artwork = artwork;
			playlist.album = album;
			playlist.genre = genre;
			// A cancel after this point does not affect the playlist already returned.
			state = PlaylistStorage.LoaderState.FINISHED;
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistStorage.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistStorage.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistStorage.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistStorage.LoaderState.RUNNING;
		}

		private static String at(String[] values, int i)
		{
			// An index past the array gives null instead of throwing.
			return i < values.length ? values[i] : null;
		}
	}
}
