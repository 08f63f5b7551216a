/*
 * Static helpers that read the current resource configuration, so their results follow rotation
 * and other configuration changes.
 */
package com.galvavio.capaldi.aslam;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layout decisions.
 */
public final class DisplayUtils
{
	private DisplayUtils()
	{
	}

	// A large or extra-large screen layout counts as a tablet
	public static boolean isTablet(Context context)
	{
		// The mask keeps only the size bits of screenLayout; the size constants rise from small
		// through normal and large to xlarge.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// The display width in pixels
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
