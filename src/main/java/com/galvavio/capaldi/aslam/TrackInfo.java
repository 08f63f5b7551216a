/*
 * TrackLookup builds one only when at least one of the three tags was found, and reports null
 * otherwise.
 */
package com.galvavio.capaldi.aslam;

/**
 * A track's metadata; a tag the file lacks is empty.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
