/*
 * Listener that starts remote playback of one item once its track details arrive. The activity
 * takes the item's title and URL, with artist, album and genre taken from the info. Playback then
 * starts, the skip count is set and the now-playing dialog opens.
 */
package com.galvavio.capaldi.aslam;

final class AudioItemTrackInfoListener
	implements TrackInfoListener
{
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioItemTrackInfoListener(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		activity.prepareRemoteAudioPlayer();
		activity.trackTitle = item.title;
		// A null info leaves artist, album and genre as empty strings, not null.
		if(trackinfo != null)
		{
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackGenre = trackinfo.genre;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		// The comment is cleared in both branches.
		activity.trackComment = "";
		activity.audioUrl = item.url;
		activity.startRemoteAudioPlayer();
		activity.playbackRequested = true;
		activity.setAudioSkipCount();
		activity.showDialog(AudioplayerActivity.DIALOG_NOW_PLAYING);
	}

}
