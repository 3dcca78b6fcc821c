/*
 * Tests ViewForumActivity against the stubbed forum. A forum opens as its sub-forums, and a
 * sub-forum opens as paged topics with thumbnails. Scrolling to the end loads the next page behind
 * a loading row, and Back walks up the history. The sort menu reloads the topics, and a failed
 * download shows an error whose Yes retries. One ListView swaps between ForumsListAdapter and
 * TopicListAdapter, so the helpers wait on the adapter type and read the rows generically.
 */
package org.lorbevik.android.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.ForumStub;
import org.lorbevik.android.R;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.common.data.ForumEntry;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.common.tasks.ForumsListTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Forum browsing. */
@RunWith(RobolectricTestRunner.class)
public class ViewForumActivityTest {
	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
		ForumStub.use();
	}

	private static ViewForumActivity open(int f, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewForumActivity.class)
				.putExtra(ViewForumActivity.KEY_INITIAL_F, f).putExtra(ViewForumActivity.KEY_FORUM_NAME, name);
		return Robolectric.buildActivity(ViewForumActivity.class, intent).setup().get();
	}

	private static String text(ViewForumActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The rows' titles and authors; "loading" for the loading row. */
	private static List<String> rows(ListView list, boolean authors) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			rows.add(o instanceof ForumEntry ? ((ForumEntry) o).getTitle() : !(o instanceof Topic) ? "loading"
					: authors ? ((Topic) o).getAuthor() : ((Topic) o).getTitle());
		}
		return rows;
	}

	private static void click(ListView list, int position) {
		// performItemClick needs the child view, and children are numbered from the first visible
		// row, so the position is offset by getFirstVisiblePosition.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	private static ListView topicsOfApplications(ViewForumActivity a) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.view_forum_list);
		// The wait also requires laid-out children, because click() reads getChildAt, which
		// returns null before layout.
		ForumStub.waitFor(() -> list.getAdapter() instanceof ForumsListAdapter && list.getChildCount() > 0);
		click(list, 0);
		ForumStub.waitFor(() -> list.getAdapter() instanceof TopicListAdapter && list.getChildCount() > 0);
		return list;
	}

	@Test
	public void browsesSubForumsAndTopicsPagesAndGoesBack() throws Exception {
		ViewForumActivity a = open(398, "Android");
		ListView list = (ListView) a.findViewById(R.id.view_forum_list);
		ForumStub.waitFor(() -> list.getAdapter() instanceof ForumsListAdapter);
		assertEquals(List.of("Applications", "Games"), rows(list, false));

		topicsOfApplications(a);
		assertEquals("Android > Applications", text(a, R.id.view_forum_history));
		// Page one of two holds 23 topics. Two of the stub's topics are never listed.
		assertEquals("1 of 2", text(a, R.id.view_forum_page_info));
		List<String> page1 = rows(list, false);
		assertEquals(23, page1.size());
		assertEquals(List.of("Foo Player v1.2", "Bar Notes v2.0"), page1.subList(0, 2));
		assertFalse(page1.contains("Forum rules") || page1.contains("How to install an apk"));

		ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.topic_view_image);
		ForumStub.waitFor(() -> thumbnail.getVisibility() == View.VISIBLE && thumbnail.getDrawable() != null);
		// The stub image is 160 px wide, so a width of 100 or less shows the thumbnail was scaled
		// down.
		assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() <= 100); // image is 160 wide

		click(list, 0);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(ApplicationActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("?f=400&t=1010", details.getStringExtra(ApplicationActivity.KEY_SUFFIX));

		// Selecting the last row fetches page two. Straight after idling, row 23 is the loading
		// row, and once the page arrives the list holds 34 rows, ending with "Sample app 30".
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("loading", rows(list, false).get(23));
		ForumStub.waitFor(() -> list.getCount() == 34);
		assertEquals("Sample app 30", rows(list, false).get(33));

		// The first Back restores the sub-forum list at once, with no ForumsListTask in the queue.
		// The second Back is at the root and finishes the screen.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("Applications", "Games"), rows(list, false));
		assertFalse(TaskQueue.getInstance().isRunning(ForumsListTask.class));
		assertEquals("Android", text(a, R.id.view_forum_history));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void sortByAuthorReloadsTheTopics() throws Exception {
		ViewForumActivity a = open(398, "Android");
		ListView list = topicsOfApplications(a);
		assertEquals("alice", rows(list, true).get(0));
		// Menu item 8 opens the sort dialog, and item 1 of that dialog picks the author order used
		// here.
		shadowOf(a).clickMenuItem(8);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ForumStub.waitFor(() -> list.getAdapter() != null && "dave".equals(rows(list, true).get(0)));
		assertEquals("Sample app 1", rows(list, false).get(0));
		assertTrue(rows(list, true).stream().allMatch("dave"::equals));
		list.setSelection(list.getCount() - 1);
		ForumStub.waitFor(() -> list.getCount() == 34);
		// After page two, the last five authors run dave, carol, bob, alice, alice.
		assertEquals(List.of("dave", "carol", "bob", "alice", "alice"), rows(list, true).subList(29, 34));
	}

	@Test
	public void failedDownloadShowsErrorAndYesRetries() throws Exception {
		// Forum 999 is expected to fail in the stub, which brings up the download error.
		open(999, "Gone");
		ForumStub.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_error_message),
				shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Yes closes the error and a new dialog comes up for the retry.
		ForumStub.waitFor(() -> ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog().isShowing());
		assertFalse(error.isShowing());
	}

	@Test
	public void yesRefetchesThePageAddressTheScreenWasOpenedWith() throws Exception {
		// The first load fails with the stub unreachable. The stub is restored before Yes, so the
		// list loading afterwards proves the retry fetched the address given in KEY_URL again.
		ForumStub.unreachable();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewForumActivity.class)
				.putExtra(ViewForumActivity.KEY_URL, "http://app2.lorbevik.org/forumsapp.php?f=400&start=0");
		ViewForumActivity a = Robolectric.buildActivity(ViewForumActivity.class, intent).setup().get();
		ForumStub.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		ForumStub.use();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView list = (ListView) a.findViewById(R.id.view_forum_list);
		ForumStub.waitFor(() -> list.getAdapter() instanceof TopicListAdapter);
		assertEquals("Foo Player v1.2", rows(list, false).get(0));
	}
}
