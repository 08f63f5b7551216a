/*
 * Closes the track-info dialog on the activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.galvavio.capaldi.aslam;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable
	implements Runnable
{
	final AudioplayerActivity activity;

	@Override
	public final void run()
	{
		activity.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	TrackInfoUnavailableRunnable(AudioplayerActivity activity)
	{
		this.activity = activity;
	}
}
