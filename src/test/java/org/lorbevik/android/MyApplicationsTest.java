/*
 * Checks the three lists of the my-applications screen against a prepared file system and package
 * manager: the downloads folder, the installed third-party packages and the saved favorites. It
 * also checks how DownloadedItem splits a folder name into a name and a version. Each test builds
 * the screen with setup() and waits with ForumStub.waitFor until the list's adapter is set,
 * because the lists are filled by background tasks. It then reads rows by calling the adapter's
 * getView directly. Clicks and long presses are checked through the started intents and the items
 * of the latest alert dialog.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.DownloadedItem;
import org.lorbevik.android.common.data.Favorites;
import org.lorbevik.android.common.tasks.CheckUpdateTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.common.xml.Parser;
import org.lorbevik.android.myapplications.MyApplicationsActivity;
import org.lorbevik.android.myapplications.ViewApplicationActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** My applications' Downloaded, Installed and Favorites pages; DownloadedItem's names. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationsTest {
	/**
	 * The Robolectric application context; its package manager and file dirs are what the screen
	 * reads in these tests.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
		ForumStub.use();
	}

	@Test
	public void downloadedPageListsFoldersAndActsOnThem() throws Exception {
		// Fixture: one folder with an apk, one with a zip, one apk with no archive info, a folder
		// with only a text file, an empty folder and a hidden folder.
		File dir = downloads(ctx);
		File apk = file(dir, "Foo Player v1.2/foo.apk");
		File zip = file(dir, "Bar Notes v2.0/bar.zip");
		file(dir, "Broken v1/broken.apk");
		File docs = file(dir, "Docs/readme.txt").getParentFile();
		new File(dir, "Empty").mkdirs();
		file(dir, ".hidden/x.apk");
		PackageInfo foo = packageInfo("com.example.foo", "Foo Player", "1.2");
		// Only foo.apk gets archive info, so the Broken v1 apk has none and falls back to the
		// generic android icon, while Foo's row gets an icon of its own.
		shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), foo);

		MyApplicationsActivity activity = Robolectric.buildActivity(MyApplicationsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.downloads_list);
		ForumStub.waitFor(() -> list.getAdapter() != null);
		// The rows come out sorted, and the empty and hidden folders are not listed. Names come
		// from DownloadedItem, which drops spaces, so "Foo Player v1.2" shows as "FooPlayer v1.2".
		assertEquals(Arrays.asList("BarNotes v2.0", "Broken v1", "Docs ", "FooPlayer v1.2"), rows(list));
		View fooRow = list.getAdapter().getView(3, null, list);
		// The date column shows the folder's modification time, not the apk's, formatted by
		// Util.formatDate.
		assertEquals(Util.formatDate(apk.getParentFile().lastModified()), text(fooRow, R.id.installed_application_date));
		assertEquals(R.drawable.archive, iconRes(list, 0));
		assertEquals(R.drawable.android_app, iconRes(list, 1));
		// -1 is the value iconRes returns for a row with no drawable at all, as the Docs folder
		// has.
		assertEquals(-1, iconRes(list, 2));
		// Foo's icon must come from some resource other than the generic android one; any id above
		// zero passes.
		assertTrue(iconRes(list, 3) > 0 && iconRes(list, 3) != R.drawable.android_app);

		// Clicking a row that has archive info opens ViewApplicationActivity with that PackageInfo
		// as a parcelable extra.
		list.performItemClick(fooRow, 3, 3);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewApplicationActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("com.example.foo", ((PackageInfo) view.getParcelableExtra(ViewApplicationActivity.KEY_PACKAGEINFO)).packageName);
		// The zip row has no package to show, so its click offers a chooser over an intent for the
		// zip file itself. The row view passed is null because the click listener does not read
		// it.
		list.performItemClick(null, 0, 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Uri.fromFile(zip), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

		// Long-press menus differ by row kind: Install for an apk, Open archive for a zip, and
		// only Open directory and Delete for a folder with neither.
		assertEquals(Arrays.asList("Open directory", "Install", "Delete"), longPress(list, 3));
		assertEquals(Arrays.asList("Open directory", "Open archive", "Delete"), longPress(list, 0));
		assertEquals(Arrays.asList("Open directory", "Delete"), longPress(list, 2));
		// Item 1 of the Docs menu is Delete, which asks again. The positive button confirms, and
		// idling the looper lets the deletion and the reload run.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(docs.exists());
		// Deleting rebuilds the list, so the test waits for an adapter again before reading the
		// rows without Docs.
		ForumStub.waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("BarNotes v2.0", "Broken v1", "FooPlayer v1.2"), rows(list));
	}

	@Test
	public void installedPageListsThirdPartyAppsByLabel() throws Exception {
		// Two third-party packages are installed, plus one flagged FLAG_SYSTEM that must be left
		// out of the list.
		shadowOf(ctx.getPackageManager()).installPackage(packageInfo("com.example.foo", "Foo Player", "1.1"));
		shadowOf(ctx.getPackageManager()).installPackage(packageInfo("com.example.alpha", "alpha tool", "3"));
		PackageInfo system = packageInfo("com.example.sys", "Aaa System", "1");
		system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		shadowOf(ctx.getPackageManager()).installPackage(system);

		MyApplicationsActivity activity = Robolectric.buildActivity(MyApplicationsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.installed_applications_list);
		ForumStub.waitFor(() -> list.getAdapter() != null);
		List<String> rows = rows(list);
		assertFalse(rows.toString(), rows.contains("Aaa System 1"));
		int foo = rows.indexOf("Foo Player 1.1");
		// The lowercase label must sort before the capitalised one, so the ordering ignores case;
		// a plain String compare would put "Foo" first, because 'F' (70) is less than 'a' (97).
		assertTrue(rows.toString(), rows.indexOf("alpha tool 3") >= 0 && rows.indexOf("alpha tool 3") < foo);

		// An installed row opens the same view screen as a downloaded apk, carrying that package's
		// PackageInfo.
		list.performItemClick(null, foo, foo);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewApplicationActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("com.example.foo", ((PackageInfo) view.getParcelableExtra(ViewApplicationActivity.KEY_PACKAGEINFO)).packageName);
	}

	@Test
	public void leavingBeforeTheListsArriveDoesNotCrash() throws Exception {
		// A favorite is saved first so that the favorites page has a task to start as well.
		Favorites.setDir(ctx.getFilesDir());
		Application stale = new Application();
		stale.setName("Foo Player v1.1");
		Favorites.add(stale, "http://app2.lorbevik.org/topicapp.php?t=1010");
		List<Runnable> held = new ArrayList<Runnable>(); // the page tasks, run once the screen is gone
		// Every AsyncTask is handed to the list instead of being run, so the screen can be
		// destroyed while its page tasks are still pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Robolectric.buildActivity(MyApplicationsActivity.class).setup().pause().stop().destroy();
		// The held tasks run only after destroy, with the main looper idled after each so that
		// their result callbacks reach the dead screen; any exception there fails the test. The
		// size is read on every pass, so a task queued by an earlier one also runs.
		for (int i = 0; i < held.size(); i++) {
			held.get(i).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Restores the default executor so that later tests run their tasks normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The screen queues four background tasks in this setup; the count is taken after the run
		// loop, so any task queued during the run is included.
		assertEquals(4, held.size());
	}

	@Test
	public void favoritesPageMarksChangedOnesAndOpensThem() throws Exception {
		Favorites.setDir(ctx.getFilesDir()); // as Main does at start
		Application stale = new Application();
		stale.setName("Foo Player v1.1");
		stale.setAuthor("alice");
		// The first favorite is built by hand and the second from the downloaded and parsed topic,
		// so only the first can differ from what the update check finds.
		Favorites.add(stale, "http://app2.lorbevik.org/topicapp.php?t=1010");
		String barUrl = "http://app2.lorbevik.org/topicapp.php?t=1012";
		Favorites.add(Parser.parseApplication(Downloader.download(barUrl)), barUrl);

		MyApplicationsActivity activity = Robolectric.buildActivity(MyApplicationsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.favorites_list);
		ForumStub.waitFor(() -> list.getAdapter() != null);
		int foo = favoriteRows(list).indexOf("Foo Player v1.1 alice");
		int bar = favoriteRows(list).indexOf("Bar Notes v2.0 bob");
		assertTrue(favoriteRows(list).toString(), foo >= 0 && bar >= 0);
		// The marker is set by a CheckUpdateTask on the TaskQueue. The wait therefore lasts until
		// Foo's marker shows and no such task is still running; only then does bar's GONE mean
		// anything.
		ForumStub.waitFor(() -> marker(list, foo) == View.VISIBLE && !TaskQueue.getInstance().isRunning(CheckUpdateTask.class));
		assertEquals(View.GONE, marker(list, bar));

		list.performItemClick(null, foo, foo);
		Intent app = shadowOf(activity).getNextStartedActivity();
		assertEquals(ApplicationActivity.class.getName(), app.getComponent().getClassName());
		// The click splits the stored topic link: KEY_SUFFIX holds only the query string, and
		// KEY_URL holds the same topic on viewtopic.php.
		assertEquals("?t=1010", app.getStringExtra(ApplicationActivity.KEY_SUFFIX));
		assertEquals("http://app2.lorbevik.org/viewtopic.php?t=1010", app.getStringExtra(ApplicationActivity.KEY_URL));

		// The favorites long press offers Open and Remove. Item 1 removes the favorite at once,
		// with no confirmation, and the list then reloads down to the one entry left.
		assertEquals(Arrays.asList("Open", "Remove"), longPress(list, bar));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(Favorites.isFavorite(barUrl));
		ForumStub.waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
	}

	@Test
	public void downloadedItemTakesNameAndVersionFromFolderName() {
		// Each case is a folder name, the expected name and the expected version. Spaces are
		// dropped from the name. A lone "v2" is both name and version. In "Foo v1 v2" only the
		// last word is the version and v1 is dropped from the name.
		String[][] cases = { { "Foo Bar v1.2", "FooBar", "v1.2" }, { "Docs", "Docs", "" }, { "v2", "v2", "v2" },
				{ "Video Player", "VideoPlayer", "" }, { "Foo v1 v2", "Foo", "v2" } };
		for (String[] c : cases) {
			DownloadedItem item = new DownloadedItem(new File(ctx.getCacheDir(), c[0]));
			// The folder name is the assert message, so a failure names the case that broke.
			assertEquals(c[0], c[1], item.getName());
			assertEquals(c[0], c[2], item.getVersion());
		}
	}

	/**
	 * Builds a package with a non-localized label, so the label shows without string resources,
	 * and with the same name in both packageName fields.
	 */
	static PackageInfo packageInfo(String pkg, String label, String version) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = version;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		return pi;
	}

	/** The download location, emptied of what earlier tests left there. */
	static File downloads(Context ctx) {
		// The path comes from Settings, so it is the same folder the screen reads. The folder is
		// removed, not recreated, and file() makes the parent folders again.
		File dir = new File(new Settings(ctx).getDownloadsLocation());
		Util.deleteDir(dir);
		return dir;
	}

	static File file(File dir, String path) throws Exception {
		File f = new File(dir, path);
		// Creates the parent folders and an empty file; only names and file kinds matter to these
		// tests, never contents.
		f.getParentFile().mkdirs();
		new FileOutputStream(f).close();
		return f;
	}

	private static int marker(ListView list, int i) {
		// Builds a fresh row view for item i, so the marker reflects the adapter's current data
		// and not a recycled view.
		return list.getAdapter().getView(i, null, list).findViewById(R.id.favorite_item_update).getVisibility();
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Name and version are joined by one space, which is why a folder with no version,
			// such as Docs, reads with a trailing space.
			rows.add(text(row, R.id.installed_application_name) + " " + text(row, R.id.installed_application_version));
		}
		return rows;
	}

	/**
	 * Favorite rows read as name, a space and author, which is how the tests find a favorite's
	 * index.
	 */
	private static List<String> favoriteRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.favorite_item_name) + " " + text(row, R.id.favorite_item_author));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int iconRes(ListView list, int i) {
		ImageView icon = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.installed_application_item_icon);
		// getCreatedFromResId gives the resource the drawable was loaded from, which lets the
		// tests tell rows apart by icon.
		return icon.getDrawable() == null ? -1 : shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static List<String> longPress(ListView list, int i) {
		// Calls the listener directly with a null view. The menu is then read from the latest
		// alert dialog, which is the one this long press opened.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		List<String> items = new ArrayList<String>();
		for (CharSequence s : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
			items.add(s.toString());
		}
		return items;
	}
}
