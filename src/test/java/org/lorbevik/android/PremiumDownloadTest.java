/*
 * Follows the premium download end to end under Robolectric. A topic's download row whose host is
 * supported gets a premium button, which opens PremiumActivity's WebView. HTTP auth is answered
 * from saved or typed credentials, and the WebView's download is handed to DownloadQueue, which
 * starts DownloaderService one intent at a time. The service is run by hand through run(), and its
 * outcome is read back from the status text of its notifications. Other tests pin the queue's
 * rules, where credentials may be sent, and that Util.unpack keeps entries inside its target
 * folder.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.downloads.DownloadQueue;
import org.lorbevik.android.common.downloads.DownloaderService;
import org.lorbevik.android.premium.PremiumActivity;
import org.lorbevik.android.premium.PremiumConstants;
import org.lorbevik.android.premium.URLReceiver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The premium download; the rules of the download queue and of unpacking. */
@RunWith(RobolectricTestRunner.class)
public class PremiumDownloadTest {
	/**
	 * The zip's host is the one set as supported and the one its credentials are bound to; the
	 * apk's host is neither.
	 */
	private static final String ZIP = "http://files.example.com/foo-player-1.2.zip";
	private static final String APK = "http://mirror.example.org/foo-player-1.2.apk";
	private Application app;
	private Settings settings;

	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
		ForumStub.use();
		// Drops the queue's held instance, so each test starts with no queued or running
		// downloads.
		ForumStub.forget(DownloadQueue.class, "instance");
		// The downloads folder is removed so that file checks see only what the current test
		// writes.
		Util.deleteDir(Constants.LORBEVIK_DIR);
		app = RuntimeEnvironment.getApplication();
		settings = new Settings(app);
		// External storage is reported mounted with room to spare; the no-space test later
		// registers zero free blocks on the same path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@Test
	public void premiumButtonDownloadsIntoTheAppFolder() throws Exception {
		// Of the topic's two download rows, only the first one's host is in this list, so only its
		// premium button shows.
		settings.setSupportedFileHosts("files.example.com", "upload.example.net");
		// With automatic unpacking on, the finished zip is replaced by the apk inside it, as the
		// checks below show.
		settings.setUnpackZipAutomatically(true);
		Intent topic = new Intent(app, ApplicationActivity.class).putExtra(ApplicationActivity.KEY_SUFFIX, "?f=400&t=1010");
		ApplicationActivity details = Robolectric.buildActivity(ApplicationActivity.class, topic).setup().get();
		LinearLayout rows = (LinearLayout) details.findViewById(R.id.application_downlaods_layout);
		// The rows are added once the topic page is loaded in the background, so the test waits
		// for both.
		ForumStub.waitFor(() -> rows.getChildCount() == 2);
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.download_view_premium_button).getVisibility());
		View premium = rows.getChildAt(0).findViewById(R.id.download_view_premium_button);
		assertEquals(View.VISIBLE, premium.getVisibility());
		premium.performClick();
		Intent open = shadowOf(details).getNextStartedActivity();
		assertEquals(PremiumActivity.class.getName(), open.getComponent().getClassName());

		PremiumActivity page = Robolectric.buildActivity(PremiumActivity.class, open).setup().get();
		WebView web = (WebView) page.findViewById(R.id.premium_wv);
		assertEquals(PremiumConstants.createURL(ZIP), shadowOf(web).getLastLoadedUrl());
		// No user is saved, so the auth request opens a login dialog whose login_dialog_login view
		// is hidden here.
		Auth auth = auth(web);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.login_dialog_login).getVisibility());
		((EditText) dialog.findViewById(R.id.login_dialog_user)).setText("alice");
		((EditText) dialog.findViewById(R.id.login_dialog_password)).setText("secret");
		((CheckBox) dialog.findViewById(R.id.login_dialog_savedetails)).setChecked(true);
		// With save details checked, the positive button both answers the handler as user:password
		// and stores the password in Settings.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("alice:secret", auth.answer);
		assertEquals("secret", settings.get(PremiumActivity.KEY_DOWNLOADER_PASSWORD));

		// The download listener queues the zip and closes the page; the notification shows waiting
		// until the service is run.
		shadowOf(web).getDownloadListener().onDownloadStart(ZIP, "", "", "application/zip", 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		assertEquals(Arrays.asList(app.getString(R.string.waiting_for_download)), statuses());
		// The download runs in the background after startCommand, hence the wait on the status
		// text.
		run(shadowOf(app).getNextStartedService());
		// The app name passed to the page becomes the folder name under the downloads dir.
		File folder = new File(Constants.LORBEVIK_DIR, "Foo Player v1.2");
		ForumStub.waitFor(() -> statuses().get(0).startsWith("Download finished!"));
		File apk = new File(folder, "foo-player-1.2.apk");
		assertTrue(apk.isFile());
		assertFalse(new File(folder, "foo-player-1.2.zip").exists());
		// The notification's content intent opens the unpacked apk, not the zip.
		assertEquals(Uri.fromFile(apk), shadowOf(notifications().get(0).contentIntent).getSavedIntent().getData());
	}

	@Test
	public void authUsesSavedCredentialsOrAsks() throws Exception {
		settings.put(PremiumActivity.KEY_DOWNLOADER_USER, "bob");
		settings.put(PremiumActivity.KEY_DOWNLOADER_PASSWORD, "pw");
		ActivityController<PremiumActivity> c = Robolectric.buildActivity(PremiumActivity.class, premiumIntent()).setup();
		WebView web = (WebView) c.get().findViewById(R.id.premium_wv);
		// The saved user and password answer the first request with no dialog.
		assertEquals("bob:pw", auth(web).answer);
		assertNull(ShadowDialog.getLatestDialog());

		// After the activity restarts, the next request shows the dialog, prefilled with the saved
		// user.
		c.pause().stop().restart().start().resume();
		Auth auth = auth(web);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("bob", ((EditText) dialog.findViewById(R.id.login_dialog_user)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.login_dialog_savedetails)).setChecked(false);
		// Confirming with save details unchecked still answers the request but removes the saved
		// user from Settings.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("bob:pw", auth.answer);
		assertNull(settings.get(PremiumActivity.KEY_DOWNLOADER_USER));

		c.pause().stop().restart().start().resume();
		auth = auth(web);
		// Cancelling leaves the handler unanswered and finishes the page.
		click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(auth.answer);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void linkBroadcastOpensTheDownloaderPageWhoseAlertsAreAnswered() {
		// URLReceiver turns a broadcast whose data is a file link into a started PremiumActivity
		// for that link.
		new URLReceiver().onReceive(app, new Intent().setData(Uri.parse(ZIP)));
		Intent open = shadowOf(app).getNextStartedActivity();
		PremiumActivity page = Robolectric.buildActivity(PremiumActivity.class, open).setup().get();
		WebView web = (WebView) page.findViewById(R.id.premium_wv);
		assertEquals(PremiumConstants.createURL(ZIP), shadowOf(web).getLastLoadedUrl());
		List<Boolean> answers = new ArrayList<Boolean>();
		// The JsResult callback records the result. onJsAlert must return true and confirm the
		// alert, so the client handles the alert itself.
		JsResult alert = new JsResult(r -> answers.add(r.getResult()));
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), "Preparing...", alert));
		assertEquals(Arrays.asList(true), answers);
	}

	@Test
	public void credentialsGoOnlyToTheDownloadsHost() throws Exception {
		// The credentials travel on the service intent. After the download, the default
		// Authenticator holds them but answers only for the download's host.
		DownloadQueue.getInstance().add(app, download(ZIP, "Auth").putExtra(DownloaderService.KEY_USERNAME, "alice")
				.putExtra(DownloaderService.KEY_PASSWORD, "secret"));
		run(shadowOf(app).getNextStartedService());
		ForumStub.waitFor(() -> statuses().get(0).startsWith("Download finished!"));
		try {
			assertEquals("alice", askPassword("files.example.com").getUserName());
			assertNull(askPassword("mirror.example.org"));
		} finally {
			// The service leaves a process-wide default Authenticator in place; it is cleared so
			// later tests don't receive these credentials.
			Authenticator.setDefault(null);
		}
	}

	@Test
	public void existingFileAsksBeforeOverwriting() throws Exception {
		// A file of the same name in the target folder makes the page ask before it starts
		// anything.
		File old = new File(Environment.getExternalStorageDirectory(), "lorbevik/Foo Player v1.2/foo-player-1.2.zip");
		old.getParentFile().mkdirs();
		old.createNewFile();
		// The loop runs twice: cancelling must start no service and confirming must start one, and
		// both close the page.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			PremiumActivity page = Robolectric.buildActivity(PremiumActivity.class, premiumIntent()).setup().get();
			WebView web = (WebView) page.findViewById(R.id.premium_wv);
			shadowOf(web).getDownloadListener().onDownloadStart(ZIP, "", "", "application/zip", 0);
			// Nothing is queued while the dialog is open.
			assertNull(shadowOf(app).getNextStartedService());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(shadowOf(dialog).getMessage().toString().contains("foo-player-1.2.zip"));
			click(dialog, button);
			assertTrue(page.isFinishing());
			Intent service = shadowOf(app).getNextStartedService();
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, service != null);
		}
	}

	@Test
	public void queueRunsOneDownloadAtATimeInsideTheFolder() throws Exception {
		DownloadQueue queue = DownloadQueue.getInstance();
		// Of the three adds, only the first starts a service at once; the others wait.
		queue.add(app, download(ZIP, "First"));
		// A title that climbs out of the downloads folder is never started: the queue goes from
		// First straight to Second, and no such folder is made.
		queue.add(app, download(APK, "../lorbevik2"));
		queue.add(app, download(APK, "Second"));
		Intent first = shadowOf(app).getNextStartedService();
		assertEquals("First", first.getStringExtra(DownloaderService.KEY_TITLE));
		assertNull(shadowOf(app).getNextStartedService());
		run(first);
		// The next service starts only when the first download ends, so the test peeks for it
		// without consuming it.
		ForumStub.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertTrue(new File(Constants.LORBEVIK_DIR, "First/foo-player-1.2.zip").isFile());
		assertEquals("Second", shadowOf(app).getNextStartedService().getStringExtra(DownloaderService.KEY_TITLE));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(new File(Constants.LORBEVIK_DIR, "../lorbevik2").exists());
	}

	@Test
	public void finishedFileWithoutTitleIsInItsOwnFolderAndOpens() throws Exception {
		// With a null title the file name is used as the folder name, so the zip lands at
		// foo-player-1.2.zip/foo-player-1.2.zip, unpacking being off here.
		DownloadQueue.getInstance().add(app, download(ZIP, null));
		run(shadowOf(app).getNextStartedService());
		ForumStub.waitFor(() -> statuses().get(0).equals("Download finished! Click to open!"));
		File zip = new File(Constants.LORBEVIK_DIR, "foo-player-1.2.zip/foo-player-1.2.zip");
		assertTrue(zip.isFile());
		// The content intent views the file under its MIME type, which is application/zip here.
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(zip), open.getData());
		assertEquals("application/zip", open.getType());
	}

	@Test
	public void noSpaceOrFailedDownloadIsReportedAndFreesTheQueue() throws Exception {
		// Zero free and zero available blocks make the service report no space instead of
		// downloading.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
		DownloadQueue.getInstance().add(app, download(ZIP, "Full"));
		run(shadowOf(app).getNextStartedService());
		ForumStub.waitFor(() -> statuses().contains(app.getString(R.string.no_space_on_sd)));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// A missing file gives download_failed, and the queue must still move on.
		DownloadQueue.getInstance().add(app, download("http://files.example.com/missing.zip", "Missing"));
		run(shadowOf(app).getNextStartedService());
		ForumStub.waitFor(() -> statuses().contains(app.getString(R.string.download_failed)));
		// An unreachable port fails as well. Starting Next afterwards shows that the failure freed
		// the queue.
		DownloadQueue.getInstance().add(app, download("http://127.0.0.1:1/unreachable.zip", "Unreachable"));
		run(shadowOf(app).getNextStartedService());
		DownloadQueue.getInstance().add(app, download(APK, "Next"));
		ForumStub.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		// The looper is idled so the second failure's notification is posted; two download_failed
		// statuses mean both failures were reported.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Collections.frequency(statuses(), app.getString(R.string.download_failed)));
	}

	@Test
	public void unpackMakesFoldersAndRefusesEntriesOutside() throws Exception {
		File dest = new File(Environment.getExternalStorageDirectory(), "Zipped");
		dest.mkdirs();
		File zip = new File(dest, "a.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entries are a file, a folder entry, a file in a folder not listed on its own,
			// and one whose name leaves the destination.
			for (String name : new String[] { "a.apk", "lib/", "lib/x/b.txt", "../Zipped-x.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) {
					out.write(1);
				}
			}
		}
		// Unpack must throw on the outside entry, after having written the entries before it.
		try {
			Util.unpack(zip, dest);
			fail();
		} catch (IOException expected) {
		}
		assertTrue(new File(dest, "a.apk").isFile());
		assertTrue(new File(dest, "lib/x/b.txt").isFile());
		// Nothing may be written beside the destination folder.
		assertFalse(new File(dest.getParentFile(), "Zipped-x.txt").exists());
	}

	/**
	 * Builds the service intent the queue takes; a null title is passed as it is.
	 */
	private static Intent download(String url, String title) {
		return new Intent(RuntimeEnvironment.getApplication(), DownloaderService.class)
				.putExtra(DownloaderService.KEY_URL, url).putExtra(DownloaderService.KEY_TITLE, title);
	}

	private Intent premiumIntent() {
		return new Intent(app, PremiumActivity.class).putExtra(PremiumActivity.EXTRA_URL, ZIP)
				.putExtra(PremiumActivity.EXTRA_APPNAME, "Foo Player v1.2");
	}

	private static void run(Intent service) {
		// Robolectric records started services without running them, so the service is created and
		// handed the intent directly.
		Robolectric.buildService(DownloaderService.class, service).create().startCommand(0, 1);
	}

	private static PasswordAuthentication askPassword(String host) throws Exception {
		// Asks the default Authenticator for the host as a server auth request on port 80 would;
		// null means it gives no credentials there.
		return Authenticator.requestPasswordAuthentication(host, null, 80, "http", "downloader", "basic",
				new URL("http://" + host + "/"), Authenticator.RequestorType.SERVER);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the looper so that whatever the button posted has run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The WebView's part: the downloader page asks for HTTP auth. */
	private static Auth auth(WebView web) {
		Auth auth = new Auth();
		// The request uses the host of the page's own base URL, as the downloader page's request
		// would.
		String host = Uri.parse(PremiumConstants.LORBEVIK_URL).getHost();
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, auth, host, "downloader");
		return auth;
	}

	/**
	 * Records the answer instead of passing it on. answer stays null unless proceed is called, so
	 * a cancelled request can be told apart.
	 */
	private static class Auth extends HttpAuthHandler {
		String answer;

		@Override
		public void proceed(String user, String password) {
			answer = user + ":" + password;
		}
	}

	private List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	private List<String> statuses() {
		List<String> texts = new ArrayList<String>();
		for (Notification n : notifications()) {
			// The status text lives in the custom content view, so each notification's RemoteViews
			// is inflated into a throwaway parent and read; a notification without that view
			// counts as an empty string.
			View v = n.contentView.apply(app, new FrameLayout(app));
			TextView text = (TextView) v.findViewById(R.id.download_text_notification_status_text);
			texts.add(text == null ? "" : text.getText().toString());
		}
		return texts;
	}
}
