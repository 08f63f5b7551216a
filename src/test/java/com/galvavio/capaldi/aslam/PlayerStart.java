/*
 * The tags and audio are registered with the shadows before the activity is built, because the
 * lookup and the player read them once it starts. After waiting, it prints either the toast or the
 * dialog's title and message, followed by whether the player is playing. Its static helpers are
 * shared with PlayerTest.
 */
package com.galvavio.capaldi.aslam;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start here: Robolectric hosts AudioplayerActivity on the URL given with -Durl=...,
 * its media shadows holding the tags given with -Dartist=, -Dalbum=, -Dgenre= (none if none
 * given). Prints what the screen shows. Run: mvn -q test -Dtest=PlayerStart -Durl=URL
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart
{
	@Test
	public void start()
	{
		String url = System.getProperty("url", "http://localhost/track.mp3");
		tag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, System.getProperty("artist"));
		tag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, System.getProperty("album"));
		tag(url, MediaMetadataRetriever.METADATA_KEY_GENRE, System.getProperty("genre"));
		holdsAudio(url);
		// ActivityController.of wraps an instance made here with the view intent, and setup drives
		// it to a resumed, visible state.
		AudioplayerActivity activity = ActivityController.of(new AudioplayerActivity(), viewIntent(url)).setup().get();
		awaitTrack(activity, url);
		if (ShadowToast.getLatestToast() != null)
		{
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
		System.out.println(activity.mediaPlayer.isPlaying() ? "Playing " + activity.audioUrl : "Not playing");
	}

	static void tag(String url, int key, String value)
	{
		if (value != null)
			ShadowMediaMetadataRetriever.addMetadata(url, key, value);
	}

	static void holdsAudio(String url)
	{
		// Registers a duration of 180000 ms with no preparation delay, so the shadow player can
		// prepare and play this URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(180000, 0));
	}

	static Intent viewIntent(String url)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	// Runs the main looper until the lookup has started the track or shown its toast
	static void awaitTrack(AudioplayerActivity activity, String url)
	{
		// The 10 s limit bounds the wait; the lookup runs on its own thread, so the loop yields to
		// it between looper runs.
		long end = System.currentTimeMillis() + 10000;
		while (!url.equals(activity.audioUrl) && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		// A final idle runs tasks posted by the step that ended the loop.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
