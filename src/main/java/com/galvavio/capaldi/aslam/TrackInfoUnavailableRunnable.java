package com.galvavio.capaldi.aslam;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable
	implements Runnable
{
	final AudioplayerActivity activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	TrackInfoUnavailableRunnable(AudioplayerActivity activity)
	{
		this.activity = activity;
	}
}
