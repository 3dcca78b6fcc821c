/*
 * Tests SearchActivity. Its start button or editor action packs the form into a Search extra and
 * starts ViewForumActivity, and the tests build that result screen themselves from the started
 * intent. Covered are paging of the results, the advanced panel from the options menu with its day
 * limit and sub-forum checkbox, and the error dialog when nothing matches.
 */
package org.lorbevik.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.ForumStub;
import org.lorbevik.android.R;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.forum.ViewForumActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Search. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	private SearchActivity search;

	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
		ForumStub.use();
		// Each test gets a fresh form. results() consumes one started intent per call.
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	private ViewForumActivity results(String keyword) {
		((EditText) search.findViewById(R.id.search_keyword)).setText(keyword);
		search.findViewById(R.id.search_start_button).performClick();
		Intent started = shadowOf(search).getNextStartedActivity();
		assertEquals(ViewForumActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(ViewForumActivity.class, started).setup().get();
	}

	private static String title(ListView list, int position) {
		return ((Topic) list.getItemAtPosition(position)).getTitle();
	}

	@Test
	public void startListsTheMatchingTopicsAndPagesOnScroll() throws Exception {
		ViewForumActivity a = results("sample");
		ListView list = (ListView) a.findViewById(R.id.view_forum_list);
		// Page one of the "sample" results holds 25 topics. The test also waits for children so
		// that setSelection acts on a laid-out list.
		ForumStub.waitFor(() -> list.getCount() == 25 && list.getChildCount() > 0);
		assertEquals("Sample app 1", title(list, 0));
		assertEquals("1 of 2", ((TextView) a.findViewById(R.id.view_forum_page_info)).getText().toString());
		// Row 24 is the last row, and selecting it loads page two, for 30 rows in all.
		list.setSelection(24);
		ForumStub.waitFor(() -> list.getCount() == 30);
		assertEquals("Sample app 30", title(list, 29));
	}

	@Test
	public void advancedSearchShowsItsFieldsAndLimitsTheDays() throws Exception {
		View advanced = search.findViewById(R.id.search_advanced_layout);
		search.openOptionsMenu();
		// Menu item 0 shows the advanced fields.
		shadowOf(search).clickMenuItem(0);
		assertEquals(View.VISIBLE, advanced.getVisibility());
		search.findViewById(R.id.search_limit_spinner).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ViewForumActivity a = results("foo player");
		// Spinner item 1 sets getDays() to 1, and with that limit the stub returns a single match.
		assertEquals(1, ((Search) a.getIntent().getSerializableExtra(ViewForumActivity.KEY_SEARCH)).getDays());
		ListView list = (ListView) a.findViewById(R.id.view_forum_list);
		ForumStub.waitFor(() -> list.getCount() > 0);
		assertEquals(1, list.getCount());
		assertEquals("Foo Player v1.2", title(list, 0));

		shadowOf(search).clickMenuItem(1);
		// The hide from menu item 1 is checked only after a second of looper time, so it is not
		// expected at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, advanced.getVisibility());
	}

	@Test
	public void advancedSearchSendsTheSubForumsChoice() {
		search.openOptionsMenu();
		shadowOf(search).clickMenuItem(0);
		CheckBox subForums = (CheckBox) search.findViewById(R.id.search_subforums_checkbox);
		// The same form is submitted twice. The Search URL must carry sc=0 when the box is
		// unchecked and sc=1 when it is checked.
		for (boolean checked : new boolean[] { false, true }) {
			subForums.setChecked(checked);
			search.findViewById(R.id.search_start_button).performClick();
			Intent started = shadowOf(search).getNextStartedActivity();
			String url = ((Search) started.getSerializableExtra(ViewForumActivity.KEY_SEARCH)).toURL();
			assertTrue(url, url.contains(checked ? "&sc=1&" : "&sc=0&"));
		}
	}

	@Test
	public void noResultsShowsAnErrorWhoseOkClosesTheResults() throws Exception {
		EditText keyword = (EditText) search.findViewById(R.id.search_keyword);
		keyword.setText("nothing like this");
		// An IME_NULL editor action starts the search just as the button does.
		keyword.onEditorAction(EditorInfo.IME_NULL);
		Intent started = shadowOf(search).getNextStartedActivity();
		ViewForumActivity a = Robolectric.buildActivity(ViewForumActivity.class, started).setup().get();
		ForumStub.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		// The error dialog shows while the screen stays open, and only its OK finishes the screen.
		assertFalse(a.isFinishing());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
