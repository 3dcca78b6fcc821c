/*
 * Tests ViewApplicationActivity, which is opened with a PackageInfo extra. It shows the package
 * name and version, and enables its search, uninstall, install and delete buttons depending on
 * whether the package is installed or only a downloaded apk. The search button leads to
 * UpdateSearchResultActivity, which lists forum topics whose title version is newer than the given
 * one. The last test runs AvailableUpdatesTask directly on a hand-built stub file to pin that
 * version rule. Helpers at the end install a package, open the screen, follow the search click and
 * read texts and enabled states.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.common.callbacks.AvailableUpdatesCallback;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.common.tasks.AvailableUpdatesTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.myapplications.ViewApplicationActivity;
import org.lorbevik.android.myapplications.installed.UpdateSearchResultActivity;
import org.lorbevik.android.search.Search;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The application screen and its update search; the update search's version rule. */
@RunWith(RobolectricTestRunner.class)
public class ViewApplicationTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
		ForumStub.use();
	}

	@Test
	public void installedAppSearchesNewerVersionsAndUninstalls() throws Exception {
		ViewApplicationActivity a = open(installed("1.1"));
		assertEquals("Foo Player", text(a, R.id.view_application_name));
		assertEquals("1.1", text(a, R.id.view_application_version));
		// For an installed package only search and uninstall are enabled. The order is the one
		// enabled() reads: search, uninstall, install, delete.
		assertEquals(Arrays.asList(true, true, false, false), enabled(a));

		a.findViewById(R.id.view_application_uninstall).performClick();
		Intent delete = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// The uninstall request names the package through a package: URI.
		assertEquals(Uri.parse("package:com.example.foo"), delete.getData());

		UpdateSearchResultActivity updates = searchUpdate(a);
		ListView list = (ListView) updates.findViewById(R.id.updates_list);
		// With 1.1 installed, the stub forum holds exactly one newer topic. Clicking it opens
		// ApplicationActivity with that topic's query suffix.
		ForumStub.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getCount());
		assertEquals("Foo Player v1.2", ((Topic) list.getAdapter().getItem(0)).getTitle());
		list.performItemClick(null, 0, 0);
		Intent app = shadowOf(updates).getNextStartedActivity();
		assertEquals(ApplicationActivity.class.getName(), app.getComponent().getClassName());
		assertEquals("?f=400&t=1010", app.getStringExtra(ApplicationActivity.KEY_SUFFIX));
	}

	@Test
	public void noNewerVersionShowsErrorThatCloses() throws Exception {
		// With 1.2 installed, nothing in the stub is newer, so the search has to end in an error.
		UpdateSearchResultActivity updates = searchUpdate(open(installed("1.2")));
		// ProgressDialog is itself an AlertDialog and shows while the search runs. Without the
		// instanceof check, the wait could stop on it and read the wrong message.
		ForumStub.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No results found!", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the click run before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(updates.isFinishing());
	}

	@Test
	public void downloadedAppInstallsAndDeletes() throws Exception {
		// A downloaded apk is simulated by creating the file in a folder under downloads and
		// registering archive info for its path. The screen's name then reads "FooPlayer", not the
		// "Foo Player" label that was passed in.
		File apk = MyApplicationsTest.file(MyApplicationsTest.downloads(ctx), "Foo Player v1.2/foo.apk");
		PackageInfo pi = MyApplicationsTest.packageInfo("com.example.foo", "Foo Player", "1.2");
		shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), pi);
		ViewApplicationActivity a = open(pi);
		assertEquals("FooPlayer", text(a, R.id.view_application_name));
		assertEquals("1.2", text(a, R.id.view_application_version));
		// A downloaded, uninstalled apk enables search, install and delete, but not uninstall.
		assertEquals(Arrays.asList(true, false, true, true), enabled(a));

		a.findViewById(R.id.view_application_install).performClick();
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		// Install is requested as ACTION_VIEW on the file URI with the apk MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());

		a.findViewById(R.id.view_application_delete).performClick();
		// Delete asks for confirmation. Confirming removes the apk's whole parent folder, not only
		// the file, and finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(apk.getParentFile().exists());
		assertTrue(a.isFinishing());
	}

	@Test
	public void noPackageShowsInvalidPackage() {
		// as the Downloaded page sends an apk the host cannot read
		ViewApplicationActivity a = open(null);
		// No task runs on this path, so the dialog is already there right after setup and no wait
		// is needed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.invalid_package), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void updateSearchTakesTheVersionWordAndComparesNumerically() throws Exception {
		// Builds a stub file with two forum lines, then one topic line per title with ids 1 to 6,
		// plus a fill line whose title carries v1.0.
		File data = File.createTempFile("updates", ".txt");
		StringBuilder sb = new StringBuilder("forum|398|0|Android|a\nforum|400|398|Applications|a\n");
		String[] titles = { "Foo Player V1.10", "Foo Player v1.9.1", "Foo Player v1.9", "Foo Player v1.9.0", "Foo Player 2.0",
				"Foo Player Video v2.1" };
		for (int i = 0; i < titles.length; i++) {
			sb.append("topic|" + (i + 1) + "|400|normal|alice|-" + (100 + i) + "|1|aapp|" + titles[i] + "\n");
		}
		sb.append("fill|10|400|25|alice|-1|1|aapp|Foo Player v1.0\n");
		java.nio.file.Files.write(data.toPath(), sb.toString().getBytes("UTF-8"));
		ForumStub.use(data.getPath());
		data.deleteOnExit();

		Search search = new Search();
		search.setKeyWord("Foo Player");
		search.setSort("d");
		final List<String> found = new ArrayList<String>();
		// Runs the task with "1.9" as the current version. Errors go into found as well, so a
		// failure also ends the wait and then breaks the equality check below.
		TaskQueue.getInstance().execute(new AvailableUpdatesTask(new AvailableUpdatesCallback() {
			public void availableUpdates(Topic... topics) {
				for (Topic t : topics) {
					found.add(t.getTitle());
				}
			}

			public void onError(String errorMessage) {
				found.add(errorMessage);
			}
		}, search, "1.9"));
		ForumStub.waitFor(() -> !found.isEmpty());
		// Worked through against 1.9: "V1.10" is kept because the v is matched in either case and
		// 10 beats 9 as a number, though "1.10" sorts lower as a string. "v1.9.1" is kept. "v1.9"
		// and "v1.9.0" count as equal and are dropped. "2.0" has no v-word and is dropped. "Video
		// v2.1" is kept. v1.0 is older and is dropped. The kept titles stay in stub order.
		assertEquals(Arrays.asList("Foo Player V1.10", "Foo Player v1.9.1", "Foo Player Video v2.1"), found);
	}

	private static PackageInfo installed(String version) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The package is registered with the shadow package manager and read back, so the screen
		// gets the PackageInfo as the manager reports it.
		shadowOf(ctx.getPackageManager()).installPackage(MyApplicationsTest.packageInfo("com.example.foo", "Foo Player", version));
		return ctx.getPackageManager().getPackageInfo("com.example.foo", 0);
	}

	private ViewApplicationActivity open(PackageInfo pi) {
		// A null PackageInfo is allowed and gives the invalid-package path.
		Intent intent = new Intent(ctx, ViewApplicationActivity.class).putExtra(ViewApplicationActivity.KEY_PACKAGEINFO, pi);
		return Robolectric.buildActivity(ViewApplicationActivity.class, intent).setup().get();
	}

	private static UpdateSearchResultActivity searchUpdate(ViewApplicationActivity a) {
		a.findViewById(R.id.view_application_search).performClick();
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(UpdateSearchResultActivity.class.getName(), search.getComponent().getClassName());
		// Builds the result screen from the started intent itself, so the extras pass through just
		// as they would on a real start.
		return Robolectric.buildActivity(UpdateSearchResultActivity.class, search).setup().get();
	}

	private static String text(ViewApplicationActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<Boolean> enabled(ViewApplicationActivity a) {
		List<Boolean> l = new ArrayList<Boolean>();
		for (int id : new int[] { R.id.view_application_search, R.id.view_application_uninstall,
				R.id.view_application_install, R.id.view_application_delete }) {
			l.add(a.findViewById(id).isEnabled());
		}
		return l;
	}
}
