/*
 * Single-method callback through which a listener receives a track's TrackInfo.
 */
package com.galvavio.capaldi.aslam;

interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackinfo);
}
