/*
 * Checks the span count ColumnGridLayoutManager ends with after a real layout pass. Each test
 * picks a screen configuration through Robolectric qualifiers, and the shared helper lays out a
 * fixed 1600 px wide view under it.
 */
package com.galvavio.capaldi.aslam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	// Lays out a RecyclerView 1600 px wide with 3 columns asked for, and returns the count it got
	private static int spanCountAfterLayout()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(layoutManager);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
		activity.setContentView(frame);
		// Idling the main looper runs the pending measure and layout, so getSpanCount is read
		// after the layout pass.
		shadowOf(Looper.getMainLooper()).idle();
		return layoutManager.getSpanCount();
	}

	/**
	 * At mdpi one dp is one pixel, so the 1200 dp width is 1200 px.
	 */
	@Test
	@Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
	public void tabletColumnsFollowTheWidth()
	{
		// The target column is 1200 / 3 = 400 px, which 1600 px meets with 4 columns
		assertEquals(4, spanCountAfterLayout());
	}

	@Test
	@Config(qualifiers = "w400dp-h800dp-normal-port-mdpi")
	public void phoneKeepsTheGivenCount()
	{
		// On the normal-sized portrait configuration the count passed to the constructor is kept.
		assertEquals(3, spanCountAfterLayout());
	}
}
