/*
 * Checks CategoriesActivity's two grids of platform tiles: device-dependent and
 * device-independent. Every tile shows its name and an icon, and a click starts ViewForumActivity
 * with that tile's forum id and name as extras. A second test builds a single CategoriesView and
 * calls its onClick directly.
 */
package org.lorbevik.android.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.ForumStub;
import org.lorbevik.android.R;
import org.lorbevik.android.forum.ViewForumActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Platforms. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {
	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
	}

	@Test
	public void tilesOpenTheirForumsNamed() {
		CategoriesActivity c = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
		int[] grids = { R.id.main_device_dependent_grid, R.id.main_device_independent_grid };
		// names and forums are parallel arrays: names[g][i] and forums[g][i] describe the same
		// tile, in the grid adapter's order.
		String[][] names = { { "Android", "BlackBerry", "iPad", "iPhone", "Symbian", "webOS", "Windows Phone",
				"Windows Mobile", "Windows Mobile Smartphone" }, { "GPS navigation", "Movies", "eBooks" } };
		int[][] forums = { { 398, 1149, 944, 312, 1211, 555, 1065, 378, 280 }, { 626, 105, 106 } };
		for (int g = 0; g < 2; g++) {
			GridView grid = (GridView) c.findViewById(grids[g]);
			assertEquals(names[g].length, grid.getAdapter().getCount());
			for (int i = 0; i < names[g].length; i++) {
				// getView with a null convertView builds a fresh tile for every position, so the
				// check does not depend on which tiles the grid has laid out.
				View tile = grid.getAdapter().getView(i, null, grid);
				assertEquals(names[g][i], ((TextView) tile.findViewById(R.id.main_menu_item_text)).getText().toString());
				assertNotNull(((ImageView) tile.findViewById(R.id.main_menu_item_image)).getDrawable());
				grid.performItemClick(tile, i, i);
				// Each click is checked straight away, so one started intent is taken per tile and
				// none pile up.
				Intent started = shadowOf(c).getNextStartedActivity();
				assertEquals(ViewForumActivity.class.getName(), started.getComponent().getClassName());
				assertEquals(forums[g][i], started.getIntExtra(ViewForumActivity.KEY_INITIAL_F, -1));
				assertEquals(names[g][i], started.getStringExtra(ViewForumActivity.KEY_FORUM_NAME));
			}
		}
	}

	@Test
	public void tileOwnClickSendsItsForum() {
		CategoriesActivity c = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
		// The tile gets the drawable, string and forum 398 and is clicked with itself as the view.
		// Its started intent is read from the application's shadow.
		CategoriesView tile = new CategoriesView(c, R.drawable.android, R.string.android, 398);
		tile.onClick(tile);
		Intent started = shadowOf(c.getApplication()).getNextStartedActivity();
		assertEquals(398, started.getIntExtra(ViewForumActivity.KEY_INITIAL_F, -1));
	}
}
