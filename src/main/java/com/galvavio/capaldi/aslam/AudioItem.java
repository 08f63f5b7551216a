/*
 * An immutable pair built by the player screen from the intent's URI and title.
 */
package com.galvavio.capaldi.aslam;

/**
 * A track to play: its title and the URL of its audio.
 */
final class AudioItem
{
	final String title;
	final String url;

	AudioItem(String title, String url)
	{
		this.title = title;
		this.url = url;
	}
}
