/*
 * Passes one item's lookup result to the activity, and records a status message on the activity
 * only for the unreadable and invalid-source error codes.
 */
package com.galvavio.capaldi.aslam;

final class AudioItemLookupListener
	implements TrackLookup.LookupListener
{
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioItemLookupListener(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult lookupresult)
	{
		// The item captured at construction goes along with the result.
		activity.handleLookupResult(item, lookupresult);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only these two codes keep their message
		if(code == TrackLookup.ERROR_UNREADABLE || code == TrackLookup.ERROR_INVALID_SOURCE)
			activity.lookupErrorMessage = message;
	}
}
