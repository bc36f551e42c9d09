/*
 * Checks how AppHelper maps top-level screen classes to indexes and labels, and that a launched
 * list screen offers no up navigation. The index numbers and strings come from the app's
 * resources, so changing the screen list means changing these values too.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: top-level screens by index and label, and who may go up. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
	final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void topLevelScreensAreFoundByIndexAndLabel() {
		assertEquals(0, AppHelper.getIdentifier(app, "com.mivorio.dev459376.app653025.Podcast24665"));
		assertEquals(2, AppHelper.getIdentifier(app, "com.mivorio.dev459376.app653025.Website405175"));
		// A detail screen's class name is not top-level and gives -1.
		assertEquals(-1, AppHelper.getIdentifier(app, "com.mivorio.dev459376.app653025.Podcast24665_Episode"));
		assertEquals("Podcast24666", AppHelper.getLabel(app, 1));
		// Indexes outside the screens, both -1 and one past the last, give an empty label.
		assertEquals("", AppHelper.getLabel(app, -1));
		assertEquals("", AppHelper.getLabel(app, 3));
		assertEquals("Podcasts", AppHelper.getShareName(app, -1));
	}

	@Test
	public void aListScreenIsNoDetailScreenSoItHasNoUp() {
		// Started as the launcher would start it, so the screen is treated as a root with no
		// parent.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Podcast24666.class);
		Podcast24666 list = Robolectric.buildActivity(Podcast24666.class, intent).setup().get();
		// Lets the services and loopers the screen started reach a quiet state before the checks.
		AppHost.settle();
		assertFalse(new MivorioActivity.ParentChecker().isReachable(list, "material"));
		// The up-arrow bit must be clear in the action bar's display options.
		assertEquals(0, list.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}
}
