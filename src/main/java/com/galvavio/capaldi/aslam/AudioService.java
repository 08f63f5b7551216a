/*
 * Holds the latest playlist in a volatile static, so any thread reads the last one written.
 */
package com.galvavio.capaldi.aslam;

/**
 * Told by the playlist managers of each playlist they load or expand; it keeps the latest.
 */
final class AudioService
{
	private static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	static Playlist getPlaylist()
	{
		return playlist;
	}
}
