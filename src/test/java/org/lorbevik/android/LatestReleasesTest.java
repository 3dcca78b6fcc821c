/*
 * Checks the latest releases screen, a four-page ViewPager of topic lists with a label strip. It
 * covers paging that loads more rows while scrolling, the new-item marker, retry and close on
 * failures, and how Settings keeps the latest seen time per block. Every test runs against the
 * local forum server with the app's static task state reset. Helpers find the pager's ListViews by
 * walking the view tree, wait until each has rows, and pick the applications list by its first
 * title.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.forum.TopicView;
import org.lorbevik.android.latest.LatestReleasesActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Latest releases, and the latest-time ("new") rule. */
@RunWith(RobolectricTestRunner.class)
public class LatestReleasesTest {
	/**
	 * Block key under which Settings keeps the latest seen time for the applications page.
	 */
	private static final String APPS = "mode=articles&block=aapp";

	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
		ForumStub.use();
		Downloader.setCacheDir(RuntimeEnvironment.getApplication().getCacheDir()); // as Main does
	}

	@Test
	public void labelsAndSwipesSwitchPages() throws Exception {
		LatestReleasesActivity a = Robolectric.buildActivity(LatestReleasesActivity.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager_layout);
		ViewGroup labels = (ViewGroup) a.findViewById(R.id.viewpager_indicator_layout);
		// Labels must appear in page order.
		String[] names = { "Applications", "Games", "Movies", "eBooks" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) labels.getChildAt(i)).getText().toString());
		}
		// Clicking a label moves the pager, and setting the page in code must move the selection
		// mark as well.
		labels.getChildAt(2).performClick();
		ForumStub.waitFor(() -> pager.getCurrentItem() == 2);
		assertSelected(labels, 2);
		// No wait follows, because the mark is expected to move as soon as the page is set.
		pager.setCurrentItem(1);
		assertSelected(labels, 1);
		List<String> firsts = new ArrayList<String>();
		for (ListView l : loadedLists(a)) {
			firsts.add(((Topic) l.getItemAtPosition(0)).getTitle());
		}
		// containsAll is used because the tree walk need not find the lists in page order.
		assertTrue(firsts.containsAll(List.of("Foo Player v1.2", "Space Rocks v1.4", "Night Train", "Java Pocket Guide")));
	}

	@Test
	public void releasesPageMarksNewStoresNewestAndOpensTopic() throws Exception {
		ActivityController<LatestReleasesActivity> c = Robolectric.buildActivity(LatestReleasesActivity.class).setup();
		ListView list = appsList(c.get());
		TextView info = (TextView) ((View) list.getParent()).findViewById(R.id.latest_releases_page_info);
		// The first page shows 25 rows, and the info line reads 1 of 2.
		ForumStub.waitFor(() -> list.getCount() == 25);
		ForumStub.waitFor(() -> "1 of 2".equals(info.getText().toString()));
		assertTrue(shownNew(list, 0));
		// The newest row's time in milliseconds is what the screen should store as the latest time
		// when it closes.
		long newest = Util.parseDate(((Topic) list.getItemAtPosition(0)).getTime()).getTime();
		// Reaching row 24 loads the next page: 34 rows means 25 plus 9 from page two, and reaching
		// the last row turns the info line to 2 of 2.
		list.setSelection(24);
		ForumStub.waitFor(() -> list.getCount() == 34);
		list.setSelection(33);
		ForumStub.waitFor(() -> "2 of 2".equals(info.getText().toString()));

		// A null view still opens the topic at position 0.
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(ApplicationActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("?f=400&t=1010", started.getStringExtra(ApplicationActivity.KEY_SUFFIX));
		assertEquals("http://app2.lorbevik.org/viewtopic.php?f=400&t=1010", started.getStringExtra(ApplicationActivity.KEY_URL));

		// Closing the activity stores the newest time, so a new activity no longer marks the first
		// row as new.
		c.pause().stop().destroy();
		assertEquals(newest, new Settings(c.get()).getLatest(APPS));
		ListView again = appsList(Robolectric.buildActivity(LatestReleasesActivity.class).setup().get());
		assertFalse(shownNew(again, 0));
	}

	@Test
	public void retryAfterALaterPageFailedLoadsThatPage() throws Exception {
		ListView list = appsList(Robolectric.buildActivity(LatestReleasesActivity.class).setup().get());
		ForumStub.waitFor(() -> list.getCount() == 25);
		// With the server unreachable, loading page two fails with a retry dialog. use restores
		// the server before Retry is clicked.
		ForumStub.unreachable();
		list.setSelection(24);
		ForumStub.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		ForumStub.use();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The last row must be a Topic, not the loading row, before the count is trusted.
		ForumStub.waitFor(() -> list.getCount() >= 34 && list.getItemAtPosition(list.getCount() - 1) instanceof Topic);
		assertEquals(34, list.getCount());
		assertEquals("Foo Player v1.2", ((Topic) list.getItemAtPosition(0)).getTitle());
	}

	@Test
	public void longPressOnTheLoadingRowDoesNothing() throws Exception {
		ListView list = appsList(Robolectric.buildActivity(LatestReleasesActivity.class).setup().get());
		ForumStub.waitFor(() -> list.getCount() == 25);
		// A paused executor keeps page two from finishing, so the loading row stays at position
		// 25.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the next page is still loading
		list.setSelection(24);
		ForumStub.waitFor(() -> list.getCount() > 25);
		list.setSelection(25);
		ForumStub.waitFor(() -> list.getLastVisiblePosition() >= 25);
		// The loading row does not handle a long click, so performLongClick returns false.
		assertFalse(list.getChildAt(25 - list.getFirstVisiblePosition()).performLongClick());
	}

	@Test
	public void manualUnmarkKeepsTheStoredTimeUntilARowIsUnmarked() throws Exception {
		Settings settings = new Settings(RuntimeEnvironment.getApplication());
		// With manual unmarking on, closing the screen does not store the newest time; only
		// unmarking a row does.
		settings.setManuallyUnmarkItems(true);
		ActivityController<LatestReleasesActivity> c = Robolectric.buildActivity(LatestReleasesActivity.class).setup();
		ListView list = appsList(c.get());
		assertTrue(shownNew(list, 1));
		list.getChildAt(1).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first entry of the long-press menu is Unmark new.
		assertEquals("Unmark new", dialog.getListView().getAdapter().getItem(0));
		dialog.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		long second = Util.parseDate(((Topic) list.getItemAtPosition(1)).getTime()).getTime();
		// Unmarking row 1 stores its time. That row is no longer new, since a row must be later
		// than the stored time, while the newer row 0 stays marked.
		assertEquals(second, settings.getLatest(APPS));
		assertTrue(shownNew(list, 0));
		assertFalse(shownNew(list, 1));
		c.pause().stop().destroy();
		// Destroying the activity leaves the stored time at the unmarked row's time.
		assertEquals(second, settings.getLatest(APPS));
	}

	@Test
	public void failedDownloadOffersRetryAndClose() throws Exception {
		File data = File.createTempFile("no-apps", ".txt");
		data.deleteOnExit();
		// The data holds topics for other blocks but none for the applications block, and the
		// screen is expected to report a connection problem.
		Files.write(data.toPath(), List.of("topic|2001|409|normal|erin|-3|60|agame|Space Rocks",
				"topic|3001|96|normal|gina|-8|80|movie|Night Train", "topic|4001|120|normal|hank|-12|40|ebook|Sea Stories"));
		ForumStub.use(data.getPath());
		LatestReleasesActivity a = Robolectric.buildActivity(LatestReleasesActivity.class).setup().get();
		ForumStub.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Connection problem. Try again?", shadowOf(first).getMessage().toString());
		// Retry fails again and shows a new dialog, whose negative button finishes the screen.
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ForumStub.waitFor(() -> ShadowDialog.getLatestDialog() != first);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void latestTimeRule() throws Exception {
		Settings settings = new Settings(RuntimeEnvironment.getApplication());
		// -1 means no time has been stored for the block.
		assertEquals(-1, settings.getLatest(APPS));
		// setLatest only raises the stored value: after 2000, 1000 and -1 it still reads 2000, and
		// each block key is kept apart.
		settings.setLatest(APPS, 2000);
		settings.setLatest(APPS, 1000);
		settings.setLatest(APPS, -1);
		settings.setLatest("mode=articles&block=agame", 5000);
		assertEquals(2000, settings.getLatest(APPS));
		assertEquals(5000, settings.getLatest("mode=articles&block=agame"));

		String time = "Mon Jan 05, 2026 9:00 AM";
		// A topic is new while its time is later than the stored one: a stored time one minute
		// earlier leaves it new, the same millisecond does not.
		long t = Util.parseDate(time).getTime();
		assertTrue(isNew("ebook", time));
		settings.setLatest("ebook", t - 60000);
		assertTrue(isNew("ebook", time));
		settings.setLatest("ebook", t);
		assertFalse(isNew("ebook", time));
		// A time parseDate does not read counts as not new under ebook, which has a stored time,
		// yet as new under movie, which has none.
		assertFalse(isNew("ebook", "2026-01-05 09:00"));
		assertTrue(isNew("movie", "2026-01-05 09:00"));
	}

	/**
	 * Builds a TopicView for a minimal topic under the given suffix and checks that the shown
	 * marker agrees with isNewItem.
	 */
	private static boolean isNew(String suffix, String time) {
		Topic topic = new Topic();
		topic.setTitle("T");
		topic.setType("normal");
		topic.setTime(time);
		topic.setLink("./viewtopic.php?f=400&t=1");
		TopicView v = new TopicView(RuntimeEnvironment.getApplication(), topic, suffix);
		assertEquals(v.isNewItem(), v.findViewById(R.id.topic_view_new).getVisibility() == View.VISIBLE);
		return v.isNewItem();
	}

	/**
	 * Exactly one label, the one at index, may be selected.
	 */
	private static void assertSelected(ViewGroup labels, int index) {
		for (int i = 0; i < labels.getChildCount(); i++) {
			assertEquals("label " + i, i == index, labels.getChildAt(i).isSelected());
		}
	}

	/**
	 * Depth-first walk that collects every ListView under v and does not search inside a ListView
	 * it finds.
	 */
	private static List<ListView> lists(View v) {
		List<ListView> found = new ArrayList<ListView>();
		if (v instanceof ListView) {
			found.add((ListView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				found.addAll(lists(((ViewGroup) v).getChildAt(i)));
			}
		}
		return found;
	}

	/** Waits until all four pages are filled (one ForumPageTask runs at a time, so paging waits too). */
	private static List<ListView> loadedLists(LatestReleasesActivity a) throws Exception {
		View pager = a.findViewById(R.id.pager_layout);
		// A page counts as filled once its list has at least one row, and all four must be
		// present.
		ForumStub.waitFor(() -> lists(pager).size() == 4 && lists(pager).stream().allMatch(l -> l.getCount() > 0));
		return lists(pager);
	}

	private static ListView appsList(LatestReleasesActivity a) throws Exception {
		// The applications list is the one whose first row carries the expected title; get fails
		// if none matches.
		return loadedLists(a).stream().filter(l -> "Foo Player v1.2".equals(((Topic) l.getItemAtPosition(0)).getTitle())).findFirst().get();
	}

	private static boolean shownNew(ListView list, int position) throws Exception {
		// Waits until the row at that position has been laid out before reading its marker.
		ForumStub.waitFor(() -> list.getChildCount() > position);
		return list.getChildAt(position).findViewById(R.id.topic_view_new).getVisibility() == View.VISIBLE;
	}
}
