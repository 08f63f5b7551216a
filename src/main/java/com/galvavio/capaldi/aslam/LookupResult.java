/*
 * An immutable result passed from the lookup thread to the player screen; final fields make its
 * values visible to the UI thread once constructed.
 */
package com.galvavio.capaldi.aslam;

/**
 * How a TrackLookup ended: failed, or with the track info (null when the track has no metadata).
 */
final class LookupResult
{
	final TrackInfo trackInfo;
	final boolean failed;

	LookupResult(TrackInfo trackInfo, boolean failed)
	{
		this.trackInfo = trackInfo;
		this.failed = failed;
	}
}
