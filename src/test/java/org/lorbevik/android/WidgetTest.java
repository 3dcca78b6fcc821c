/*
 * Checks that LatestReleasesWidget.onUpdate fills a bound widget with the three newest app titles
 * and the three newest game titles from the stubbed forum. It also stamps a "Last refresh: " line
 * and opens LatestReleasesActivity when the title is clicked. Widget id 5 is bound first in
 * ShadowAppWidgetManager, because getViewFor returns the views stored for a bound id.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.latest.LatestReleasesActivity;
import org.lorbevik.android.widget.LatestReleasesWidget;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The latest releases widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
		ForumStub.use();
	}

	@Test
	public void showsNewestReleasesAndOpensLatest() {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager host = shadowOf(manager);
		host.bindAppWidgetId(5, new ComponentName(app, LatestReleasesWidget.class));
		// onUpdate is called directly, and the rows are asserted right afterwards with no waiting,
		// so the titles must already be set when it returns.
		new LatestReleasesWidget().onUpdate(app, manager, new int[] { 5 });
		View v = host.getViewFor(5);
		int[] rows = { R.id.latest_releases_widget_app_item1, R.id.latest_releases_widget_app_item2,
				R.id.latest_releases_widget_app_item3, R.id.latest_releases_widget_game_item1,
				R.id.latest_releases_widget_game_item2, R.id.latest_releases_widget_game_item3 };
		// Game titles without a version word are shown exactly as given.
		String[] titles = { "Foo Player v1.2", "Bar Notes v2.0", "Quick Launcher v3.1", "Space Rocks v1.4",
				"Tile Match", "Kart Rush" };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(titles[i], ((TextView) v.findViewById(rows[i])).getText().toString());
		}
		assertTrue(((TextView) v.findViewById(R.id.latest_releases_widget_last_update)).getText().toString()
				.startsWith("Last refresh: "));
		v.findViewById(R.id.latest_releases_widget_title).performClick();
		// A widget has no activity, so the started intent is read from the application's shadow.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LatestReleasesActivity.class.getName(), started.getComponent().getClassName());
	}
}
