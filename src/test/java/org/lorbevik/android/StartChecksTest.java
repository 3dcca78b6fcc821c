/*
 * Tests the background checks that launching Main starts. The supported file hosts are stored in
 * Settings. Saved favorites are compared with freshly fetched topic pages, and notification 1 is
 * posted when one has changed. An app-update check posts notification 0, and tapping it starts
 * UpdaterService to download the apk. Each test builds Main and then waits on the task queue or
 * the notification shadow, because the checks run as queued tasks and their results appear some
 * time after setup returns.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.UpdaterService;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.Favorites;
import org.lorbevik.android.common.tasks.CheckAppUpdateTask;
import org.lorbevik.android.common.tasks.CheckUpdateTask;
import org.lorbevik.android.common.tasks.SupportedFileHostsTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.common.xml.Parser;
import org.lorbevik.android.favorites.FavoritesActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

/** The checks Main starts (file hosts, favorite updates, app update). */
@RunWith(RobolectricTestRunner.class)
public class StartChecksTest {
	/**
	 * Prefix of the stubbed topic page address. Appending a topic number gives both the page that
	 * fetch() downloads and the address saved with each favorite, so the favorite and the later
	 * check read the same page.
	 */
	private static final String TOPIC = "http://app2.lorbevik.org/topicapp.php?f=400&t=";
	private Context context;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// reset and then use run before every test, in that order. appUpdateOnlyWhenOnAndNewer
		// switches the stub to its own file with use(path), so this is where each test gets the
		// default stub setup again.
		ForumStub.reset();
		ForumStub.use();
		context = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// Favorites needs its directory set before the add() calls in the tests below.
		Favorites.setDir(context.getFilesDir());
	}

	@Test
	public void fileHostsAreStoredAtStart() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		Settings settings = new Settings(context);
		// The hosts arrive from a queued task, so the test waits until at least one is stored.
		// Asserting right after setup could still see an empty array.
		ForumStub.waitFor(() -> settings.getSupportedFileHosts().length > 0);
		assertArrayEquals(new String[] { "files.example.com", "upload.example.net" }, settings.getSupportedFileHosts());
	}

	@Test
	public void changedFavoriteIsNotified() throws Exception {
		// Topic 1013 is saved exactly as fetched and so counts as unchanged. Topic 1010 gets an
		// altered overview, so the check finds exactly one difference and the text reads "1
		// update(s) found.".
		Favorites.add(fetch(1013), TOPIC + 1013);
		Application old = fetch(1010);
		old.setOverview("Overview: an older text");
		Favorites.add(old, TOPIC + 1010);
		Robolectric.buildActivity(Main.class).setup();
		ForumStub.waitFor(() -> notifications.getNotification(1) != null);
		Notification n = notifications.getNotification(1);
		assertEquals("1 update(s) found.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's PendingIntent keeps the intent it wraps, and here that intent must
		// open the favorites list.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FavoritesActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void unchangedFavoritesPostNothing() throws Exception {
		Favorites.add(fetch(1010), TOPIC + 1010);
		Robolectric.buildActivity(Main.class).setup();
		// Nothing is posted here to wait for, so the test waits for CheckUpdateTask to leave the
		// queue. Only then does a missing notification 1 mean none will come.
		ForumStub.waitFor(() -> !TaskQueue.getInstance().isRunning(CheckUpdateTask.class));
		assertNull(notifications.getNotification(1));
	}

	@Test
	public void appUpdateIsDownloaded() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		ForumStub.waitFor(() -> notifications.getNotification(0) != null);
		Notification n = notifications.getNotification(0);
		assertEquals(context.getString(R.string.update_available), n.tickerText.toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// The update notice wraps a service intent, not an activity intent.
		assertTrue(shadowOf(n.contentIntent).isServiceIntent());
		assertEquals(UpdaterService.class.getName(), tap.getComponent().getClassName());
		// Gives the external storage directory storage stats of 1000 blocks of 1000 bytes, all of
		// them free and available, before the service starts its download.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// Starts the service by hand with the intent taken from the notification, which follows
		// the same path as a tap.
		Robolectric.buildService(UpdaterService.class, tap).create().startCommand(0, 1);
		File apk = new File(Constants.UPDATE_DIR, "LorbevikMarket.apk");
		assertTrue(apk.getPath().endsWith("lorbevik/.updates/LorbevikMarket.apk"));
		boolean progress = false;
		String status = "";
		// The download reports through notifications on the main looper. The loop therefore runs
		// one looper task at a time and inflates every notification's RemoteViews after each one.
		// When the looper is idle it sleeps 20 ms so the background download can post more work.
		// It ends on a status starting with "Download finished!" or after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!status.startsWith("Download finished!") && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(20);
				continue;
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			for (Notification each : notifications.getAllNotifications()) {
				View v = each.contentView == null ? null : each.contentView.apply(context, null);
				// progress latches true once any notification shows the progress bar, so a later
				// notification without the bar cannot clear it.
				progress |= v != null && v.findViewById(R.id.download_progress_notification_progressbar) != null;
				TextView text = v == null ? null : (TextView) v.findViewById(R.id.download_text_notification_status_text);
				// status keeps its last value when a notification has no status text view.
				status = text != null ? text.getText().toString() : status;
			}
		}
		assertTrue(progress);
		assertTrue(status, status.startsWith("Download finished!"));
		// Fetches the served apk again to compare its length with the saved file. Opening the
		// saved file as a zip with a manifest entry then shows a whole apk was written.
		byte[] served = Downloader.download("http://images.appsite.example/files/LorbevikMarket.apk");
		assertEquals(served.length, apk.length());
		try (ZipFile zip = new ZipFile(apk)) {
			assertNotNull(zip.getEntry("AndroidManifest.xml"));
		}
	}

	@Test
	public void appUpdateOnlyWhenOnAndNewer() throws Exception {
		// With update checks off, notification 0 must not appear, even though the default stub
		// data produces one in appUpdateIsDownloaded.
		new Settings(context).setCheckUpdates(false);
		Robolectric.buildActivity(Main.class).setup();
		waitForStartTasks();
		assertNull(notifications.getNotification(0));

		// The stub is switched to a one-line file whose version field is 1.0. With checks back on,
		// this version must post nothing either.
		File data = File.createTempFile("same-version", ".txt");
		data.deleteOnExit();
		Files.writeString(data.toPath(), "version|1.0|http://images.appsite.example/files/LorbevikMarket.apk\n");
		ForumStub.use(data.getPath());
		new Settings(context).setCheckUpdates(true);
		Robolectric.buildActivity(Main.class).setup();
		waitForStartTasks();
		assertNull(notifications.getNotification(0));
	}

	/**
	 * Waits until none of the three start tasks is running, so a null notification afterwards is
	 * final rather than not yet posted.
	 */
	private static void waitForStartTasks() throws Exception {
		TaskQueue q = TaskQueue.getInstance();
		ForumStub.waitFor(() -> !q.isRunning(SupportedFileHostsTask.class) && !q.isRunning(CheckUpdateTask.class)
				&& !q.isRunning(CheckAppUpdateTask.class));
	}

	/**
	 * Downloads a topic page through the stubbed Downloader and parses it into an Application, the
	 * form that Favorites.add takes.
	 */
	private static Application fetch(long topic) throws Exception {
		return Parser.parseApplication(Downloader.download(TOPIC + topic));
	}
}
