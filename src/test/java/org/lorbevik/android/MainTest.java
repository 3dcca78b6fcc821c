/*
 * Drives the main menu activity under Robolectric. Each of the six menu rows must show its title
 * and, when clicked, start its own screen. The back key must ask for confirmation before the
 * activity finishes. Both tests build the activity through its full lifecycle with setup() and
 * read the started intents from its shadow, so no screen really opens.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.categories.CategoriesActivity;
import org.lorbevik.android.forum.ViewForumActivity;
import org.lorbevik.android.latest.LatestReleasesActivity;
import org.lorbevik.android.myapplications.MyApplicationsActivity;
import org.lorbevik.android.search.SearchActivity;
import org.lorbevik.android.settings.SettingsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Before
	public void setUp() throws Exception {
		// ForumStub is reset and then put in use before every test, so no test depends on the
		// order the tests run in.
		ForumStub.reset();
		ForumStub.use();
	}

	@Test
	public void sixEntriesOpenTheirScreens() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The three arrays run in parallel: index i pairs a menu row id, its expected title string
		// and the activity class its click must start.
		int[] ids = { R.id.main_menu_android, R.id.main_menu_latest, R.id.main_menu_platforms,
				R.id.main_menu_myapps, R.id.main_menu_search, R.id.main_menu_settings };
		int[] titles = { R.string.main_menu_android, R.string.main_menu_latest, R.string.main_menu_platforms,
				R.string.main_menu_myapps, R.string.main_menu_search, R.string.main_menu_settings };
		Class<?>[] screens = { ViewForumActivity.class, LatestReleasesActivity.class, CategoriesActivity.class,
				MyApplicationsActivity.class, SearchActivity.class, SettingsActivity.class };
		for (int i = 0; i < ids.length; i++) {
			// Every row uses the same title view id, so the title is searched inside row i; a
			// lookup on the whole activity would find only one of them.
			TextView title = (TextView) main.findViewById(ids[i]).findViewById(R.id.main_menu_item_title);
			assertEquals(main.getString(titles[i]), title.getText().toString());
			assertTrue(main.findViewById(ids[i]).performClick());
			// getNextStartedActivity consumes the intent, so each pass of the loop sees only the
			// one its own click started.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (i == 0) {
				// Only the first entry carries this extra; -1 as the default makes a missing extra
				// fail against the expected value.
				assertEquals(398, started.getIntExtra(ViewForumActivity.KEY_INITIAL_F, -1));
			}
		}
	}

	@Test
	public void backAsksBeforeExit() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The first back press only opens a dialog, and the negative button must leave the
		// activity running.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is idled so that any work the positive button posted has run before
		// isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
