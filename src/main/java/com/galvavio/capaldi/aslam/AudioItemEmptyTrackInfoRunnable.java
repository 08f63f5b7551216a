/*
 * Runnable that starts remote playback of an item with no track details: it closes the track-info
 * dialog, copies the item's title and URL into the activity, empties the other track fields, then
 * starts playback and shows the now-playing dialog.
 */
package com.galvavio.capaldi.aslam;

final class AudioItemEmptyTrackInfoRunnable
	implements Runnable
{
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioItemEmptyTrackInfoRunnable(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		activity.prepareRemoteAudioPlayer();
		activity.setAudioSkipCount();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.audioUrl = item.url;
		activity.startRemoteAudioPlayer();
		// Set only after startRemoteAudioPlayer has been called.
		activity.playbackRequested = true;
		activity.showDialog(AudioplayerActivity.DIALOG_NOW_PLAYING);
	}

}
