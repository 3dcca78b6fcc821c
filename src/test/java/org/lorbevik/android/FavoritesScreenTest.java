/*
 * Opens the favorites screen with one stored favorite and checks its row, the update marker,
 * opening the topic and removing it. setUp downloads topic 1010 from the local server, parses it
 * and stores it with a changed overview, so the stored copy differs from what the server returns.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.Favorites;
import org.lorbevik.android.common.xml.Parser;
import org.lorbevik.android.favorites.FavoritesActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The favorites screen opened by the update notification (rows, update marker, open, remove). */
@RunWith(RobolectricTestRunner.class)
public class FavoritesScreenTest {
	private static final String URL = "http://app2.lorbevik.org/topicapp.php?f=400&t=1010";

	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
		ForumStub.use();
		Favorites.setDir(RuntimeEnvironment.getApplication().getFilesDir());
		Application stored = Parser.parseApplication(Downloader.download(URL));
		// The changed overview makes the stored copy differ from the server's, which the screen is
		// expected to flag with the update marker.
		stored.setOverview("Overview: an older text");
		Favorites.add(stored, URL);
	}

	@Test
	public void listsOpensAndRemovesFavorites() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FavoritesActivity.class);
		FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class, start).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.favorites_list);
		// The list is filled in the background, so the adapter may still be null until that load
		// ends.
		ForumStub.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The row is built straight from the adapter, so its fields can be read without waiting
		// for layout.
		View row = list.getAdapter().getView(0, null, list);
		ForumStub.waitFor(() -> row.findViewById(R.id.favorite_item_update).getVisibility() == View.VISIBLE);
		assertEquals("Foo Player v1.2", ((TextView) row.findViewById(R.id.favorite_item_name)).getText().toString());
		assertEquals("alice", ((TextView) row.findViewById(R.id.favorite_item_author)).getText().toString());

		list.performItemClick(row, 0, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ApplicationActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("?f=400&t=1010", opened.getStringExtra(ApplicationActivity.KEY_SUFFIX));
		// The opened url uses the forum host, not the app2 address the favorite was stored under.
		assertEquals("http://forum.lorbevik.org/viewtopic.php?f=400&t=1010", opened.getStringExtra(ApplicationActivity.KEY_URL));

		// populateItems lays out the list's child views, so there is a real row to long-press.
		shadowOf(list).populateItems();
		list.getChildAt(0).performLongClick();
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		// The second entry of the long-press menu is Remove. Clicking it deletes the favorite, and
		// the list is expected to reload empty.
		assertEquals("Remove", dialog.getItems()[1].toString());
		dialog.clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ForumStub.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 0);
		assertFalse(Favorites.isFavorite(URL));
	}
}
