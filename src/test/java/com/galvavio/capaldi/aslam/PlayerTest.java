/*
 * Opens AudioplayerActivity on a view intent for one of two URLs, using PlayerStart's helpers to
 * register shadow tags and audio and to wait for the lookup. It then checks the track-info dialog,
 * the player and the fields the activity keeps. Failures are injected as exceptions on the
 * metadata retriever shadow.
 */
package com.galvavio.capaldi.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	private static final String TAGGED = "http://localhost/music/tagged.mp3";
	private static final String UNTAGGED = "https://localhost/music/untagged.ogg";

	private static ActivityController<AudioplayerActivity> open(String url)
	{
		ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class, PlayerStart.viewIntent(url)).setup();
		PlayerStart.awaitTrack(controller.get(), url);
		return controller;
	}

	private static void assertShows(String title, String text)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(text, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void taggedTrackShowsItsTagsAndPlays()
	{
		PlayerStart.tag(TAGGED, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		PlayerStart.tag(TAGGED, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		PlayerStart.holdsAudio(TAGGED);
		AudioplayerActivity activity = open(TAGGED).get();
		// The title is the URL's last path segment, and the message puts artist, album and genre
		// on three lines, so the missing album leaves an empty middle line.
		assertShows("tagged.mp3", "Ann\n\nJazz");
		assertTrue(activity.mediaPlayer.isPlaying());
		assertTrue(activity.playbackRequested);
	}

	@Test
	public void untaggedTrackPlaysWithEmptyTagsUnderTheGivenTitle()
	{
		PlayerStart.holdsAudio(UNTAGGED);
		// EXTRA_TITLE replaces the file name as the dialog title.
		Intent intent = PlayerStart.viewIntent(UNTAGGED).putExtra(Intent.EXTRA_TITLE, "Morning");
		AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class, intent).setup().get();
		PlayerStart.awaitTrack(activity, UNTAGGED);
		// With no tags at all, the message is three empty lines joined: "\n\n".
		assertShows("Morning", "\n\n");
		assertEquals(UNTAGGED, activity.audioUrl);
		assertTrue(activity.mediaPlayer.isPlaying());
	}

	@Test
	public void unreadableTrackToastsAndKeepsTheLookupsMessage()
	{
		// A RuntimeException takes the ERROR_UNREADABLE path, whose status message the activity
		// keeps.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TAGGED), new RuntimeException("setDataSource failed"));
		AudioplayerActivity activity = open(TAGGED).get();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog drops the dialog without dismissing it
		assertNull(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO));
		assertEquals("setDataSource failed", activity.lookupErrorMessage);
		// No player is created when the lookup fails.
		assertNull(activity.mediaPlayer);
	}

	@Test
	public void invalidSourceKeepsTheLookupsMessage()
	{
		// IllegalArgumentException takes the ERROR_INVALID_SOURCE path; its message is kept the
		// same way and playback is never requested.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TAGGED), new IllegalArgumentException("invalid path"));
		AudioplayerActivity activity = open(TAGGED).get();
		assertEquals("invalid path", activity.lookupErrorMessage);
		assertFalse(activity.playbackRequested);
	}

	@Test
	public void secondUrlReleasesTheFirstPlayer()
	{
		PlayerStart.holdsAudio(TAGGED);
		PlayerStart.holdsAudio(UNTAGGED);
		ActivityController<AudioplayerActivity> controller = open(TAGGED);
		MediaPlayer first = controller.get().mediaPlayer;
		// newIntent delivers the second URL to the same activity instance.
		controller.newIntent(PlayerStart.viewIntent(UNTAGGED));
		PlayerStart.awaitTrack(controller.get(), UNTAGGED);
		// END is the shadow player's state after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertNotSame(first, controller.get().mediaPlayer);
		assertTrue(controller.get().mediaPlayer.isPlaying());
		// The title comes from the new URL's file name, not the first track's.
		assertEquals("untagged.ogg", controller.get().trackTitle);
	}
}
