/*
 * Opens each viewed audio URL in two phases: a TrackLookup thread fetches the track info and hands
 * the result to handleLookupResult, which moves the work to the UI thread with runOnUiThread. The
 * result goes to one of three handlers: lookup failed, no metadata, or track info. One MediaPlayer
 * is kept; prepareRemoteAudioPlayer must run before startRemoteAudioPlayer, and audioUrl must be
 * set first. Dialogs use the managed-dialog API, so the now-playing dialog is built once and
 * refreshed on each show.
 */
package com.galvavio.capaldi.aslam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

/**
 * The player screen. An ACTION_VIEW intent names the audio URL (and Intent.EXTRA_TITLE its title);
 * the track info is looked up while dialog 3 shows, then the track streams and dialog 2 shows what
 * plays.
 */
public class AudioplayerActivity extends Activity
{
	static final int DIALOG_NOW_PLAYING = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Empty rather than null, so nowPlaying never shows "null".
	 */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String audioUrl;
	boolean playbackRequested;
	// Set by the lookup's thread
	volatile String lookupErrorMessage;
	MediaPlayer mediaPlayer;
	// Tracks skipped since the current one started
	private int audioSkipCount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		openTrack(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent returns the newest request.
		setIntent(intent);
		openTrack(intent);
	}

	private void openTrack(Intent intent)
	{
		Uri uri = intent.getData();
		// Only ACTION_VIEW with data opens a track; other intents leave the screen as it is.
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null)
			return;
		String title = intent.getStringExtra(Intent.EXTRA_TITLE);
		// Without a title the last path segment is used, e.g. "song.mp3" for ".../music/song.mp3".
		if (title == null)
			title = uri.getLastPathSegment();
		AudioItem item = new AudioItem(title, uri.toString());
		// Shown before the lookup starts, so the dialog is up before any result can arrive.
		showDialog(DIALOG_GETTING_TRACK_INFO);
		new TrackLookup(item, new AudioItemLookupListener(this, item)).start();
	}

	// Called on the lookup's thread; the track starts on the UI thread
	void handleLookupResult(final AudioItem item, final LookupResult result)
	{
		// Failure is checked first, so a failed result is never treated as empty track info.
		if (result.failed)
			runOnUiThread(new TrackInfoUnavailableRunnable(this));
		else if (result.trackInfo == null)
			runOnUiThread(new AudioItemEmptyTrackInfoRunnable(this, item));
		else
		{
			// The listener is created on the lookup's thread; only its onTrackInfo call runs on
			// the UI thread.
			final TrackInfoListener listener = new AudioItemTrackInfoListener(this, item);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onTrackInfo(result.trackInfo);
				}
			});
		}
	}

	void prepareRemoteAudioPlayer()
	{
		// The previous player is released before being replaced, which stops its playback and
		// frees its resources.
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer player)
			{
				// Playback starts here because prepareAsync returns before the player is ready.
				player.start();
			}
		});
	}

	// Streams audioUrl; playback starts once the player is prepared
	void startRemoteAudioPlayer()
	{
		try
		{
			// setDataSource needs a player in its idle state, which prepareRemoteAudioPlayer
			// provides by creating a new one.
			mediaPlayer.setDataSource(audioUrl);
			mediaPlayer.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	void setAudioSkipCount()
	{
		audioSkipCount = 0;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_GETTING_TRACK_INFO)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		// Built once per id; later shows go through onPrepareDialog.
		if (id == DIALOG_NOW_PLAYING)
			return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(nowPlaying()).create();
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// A managed dialog is reused after creation, so title and text are updated here to match
		// the current track.
		if (id == DIALOG_NOW_PLAYING)
		{
			dialog.setTitle(trackTitle);
			((AlertDialog) dialog).setMessage(nowPlaying());
		}
	}

	private String nowPlaying()
	{
		// Three lines: artist, album and genre.
		return trackArtist + "\n" + trackAlbum + "\n" + trackGenre;
	}

	@Override
	protected void onDestroy()
	{
		// Releases the player so playback stops and its resources are freed with the screen.
		if (mediaPlayer != null)
			mediaPlayer.release();
		super.onDestroy();
	}
}
