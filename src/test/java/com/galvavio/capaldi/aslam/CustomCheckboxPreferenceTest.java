/*
 * Builds by hand a row with the title and checkbox ids a preference layout uses, binds a
 * CustomCheckboxPreference to it, and checks that the single-line title may now wrap.
 */
package com.galvavio.capaldi.aslam;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest
{
	@Test
	public void titleWrapsAfterBinding()
	{
		Context context = RuntimeEnvironment.getApplication();
		LinearLayout row = new LinearLayout(context);
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		// Starts single-line, so a max line count above one can only come from binding.
		title.setSingleLine(true);
		row.addView(title);
		CheckBox checkBox = new CheckBox(context);
		checkBox.setId(android.R.id.checkbox);
		row.addView(checkBox);

		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A title long enough to need a second line on a narrow screen");
		// createInstanceForTests wraps the row so the holder finds the two views by their android
		// ids.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

		assertTrue(title.getMaxLines() > 1);
	}
}
