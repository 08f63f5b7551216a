/*
 * A callback that AudioCacheMap tells of each key's new status.
 */
package com.galvavio.capaldi.aslam;

public interface CacheStatusListener
{
	interface StatusCallback
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
