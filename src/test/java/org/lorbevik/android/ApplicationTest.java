/*
 * Drives the topic screen, ApplicationActivity, and its image viewer under Robolectric against the
 * local forum server that ForumStub starts. Before each test it resets the app's static task
 * state, routes http traffic to the server, and sets the favorites and cache folders. Each test
 * opens a topic with an intent shaped like the forum list's and steps the main looper with
 * ForumStub.waitFor until the background loads land. It then reads started intents, shown dialogs
 * and view state to check downloads, favorites, replies, web links, image viewing and failure
 * handling.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.application.ImageViewActivity;
import org.lorbevik.android.application.replies.RepliesActivity;
import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.Favorites;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Topic details. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	/**
	 * Favorites key for topic 1010. It is the topicapp.php form of the viewtopic.php url that open
	 * passes, and it is the key the favorite button is expected to store under.
	 */
	private static final String FAVORITE = "http://app2.lorbevik.org/topicapp.php?f=400&t=1010";

	@Before
	public void setUp() throws Exception {
		// reset runs first, so a task left unfinished by an earlier test cannot block this one.
		ForumStub.reset();
		ForumStub.use();
		Context app = RuntimeEnvironment.getApplication();
		Favorites.setDir(app.getFilesDir()); // as Main does
		// Image downloads go through Downloader's cache, which needs a folder before any topic
		// opens.
		Downloader.setCacheDir(app.getCacheDir());
	}

	@Test
	public void showsTopicWithGalleryAndImageViewer() throws Exception {
		ApplicationActivity a = open("1010");
		// Right after setup the progress dialog is already up, before the background load ends.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Waiting on the name ties the check to the moment the loaded topic is shown; the progress
		// dialog must be gone by then.
		ForumStub.waitFor(() -> text(a, R.id.application_name).equals("Foo Player v1.2"));
		assertFalse(progress.isShowing());
		assertEquals("alice", text(a, R.id.application_author));
		assertEquals("Requirements: Android 2.1 or newer", text(a, R.id.application_requirement));
		assertEquals("Overview: Plays foo files and streams.", text(a, R.id.application_overview));
		assertEquals("Size: 1.2 MB", text(a, R.id.application_info));
		assertEquals("Download instructions:", text(a, R.id.application_download_inst));
		assertEquals("Two mirrors, the first one on a premium host.", text(a, R.id.application_download_desc));

		Gallery gallery = (Gallery) a.findViewById(R.id.application_gallery);
		// Two gallery entries are expected, and loaded tells when each one's own image download
		// has finished and been shown.
		assertEquals(2, gallery.getCount());
		ForumStub.waitFor(() -> gallery.getChildCount() == 2 && loaded(gallery.getChildAt(0)) && loaded(gallery.getChildAt(1)));
		// Clicking the second entry starts the viewer; the started intent is reused to build it,
		// so it must carry that image's url.
		gallery.performItemClick(gallery.getChildAt(1), 1, 1);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), started.getComponent().getClassName());
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();
		View image = viewer.findViewById(R.id.show_image_img);
		ForumStub.waitFor(() -> loaded(image));
		// A tap on the loaded image must finish the viewer.
		image.performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void imageViewerLoadsAfterAPauseAndClosesOnATap() throws Exception {
		// Holds background work until runAll is called, so the pause and resume below happen
		// before the image download has run.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background); // the download is still under way at the pause
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
				.putExtra(ImageViewActivity.KEY_URL, "http://images.appsite.example/img/1011-1.png");
		// Pausing and resuming right after setup checks that the viewer still ends up showing the
		// image.
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().pause().resume().get();
		View image = viewer.findViewById(R.id.show_image_img);
		// runAll returns a count that is never negative, so each pass first drains queued work and
		// then checks visibility.
		ForumStub.waitFor(() -> background.runAll() >= 0 && loaded(image));
		// Sends a real down and up pair, so the view's touch handling, not just a direct
		// performClick, must close the viewer.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// Idling lets any finish call posted by the touch run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void buttonsDownloadFavoriteRepliesAndWeb() throws Exception {
		ApplicationActivity a = open("1010");
		ViewGroup downloads = (ViewGroup) a.findViewById(R.id.application_downlaods_layout);
		// Download rows appear only after the topic loads, one per mirror, two here.
		ForumStub.waitFor(() -> downloads.getChildCount() == 2);
		assertEquals("Mirror 1", ((TextView) downloads.getChildAt(0).findViewById(R.id.download_view_text)).getText().toString());
		// With no default browser stored, the second mirror's button starts a chooser that wraps
		// an ACTION_VIEW intent for the file url.
		downloads.getChildAt(1).findViewById(R.id.download_view_button).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://mirror.example.org/foo-player-1.2.apk", view.getDataString());

		ImageView favorite = (ImageView) a.findViewById(R.id.application_favorites_button);
		favorite.performClick();
		assertTrue(Favorites.isFavorite(FAVORITE));
		assertEquals("Foo Player v1.2", Favorites.list()[0].getName());
		// Alpha shows the favorite state: 255 when the topic is a favorite, 128 after it is
		// removed.
		assertEquals(255, favorite.getDrawable().getAlpha());
		open("1012"); // its unchecked button leaves this one's image alone
		assertEquals(255, favorite.getDrawable().getAlpha());
		favorite.performClick();
		assertFalse(Favorites.isFavorite(FAVORITE));
		assertEquals(128, favorite.getDrawable().getAlpha());

		// The replies screen gets the topic title and the replyapp.php form of the same topic url.
		a.findViewById(R.id.application_replies_button).performClick();
		Intent replies = shadowOf(a).getNextStartedActivity();
		assertEquals(RepliesActivity.class.getName(), replies.getComponent().getClassName());
		assertEquals("Foo Player v1.2", replies.getStringExtra(RepliesActivity.KEY_TITLE));
		assertEquals("http://app2.lorbevik.org/replyapp.php?f=400&t=1010", replies.getStringExtra(RepliesActivity.KEY_URL));
		// The web button opens the viewtopic.php page with a plain ACTION_VIEW intent.
		a.findViewById(R.id.application_web_button).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://app2.lorbevik.org/viewtopic.php?f=400&t=1010", web.getDataString());
	}

	@Test
	public void downloadOpensTheChosenBrowserOrTellsItIsGone() throws Exception {
		// A browser activity that handles http ACTION_VIEW is registered and stored as the
		// default, so the first mirror goes straight to it instead of through a chooser.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(browser);
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addDataScheme("http");
		pm.addIntentFilterForActivity(browser, http);
		new Settings(RuntimeEnvironment.getApplication()).setDefaultBrowser("org.example.browser", "Example");
		ApplicationActivity a = open("1010");
		ViewGroup downloads = (ViewGroup) a.findViewById(R.id.application_downlaods_layout);
		ForumStub.waitFor(() -> downloads.getChildCount() == 2);
		View button = downloads.getChildAt(0).findViewById(R.id.download_view_button);
		button.performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(browser, started.getComponent());
		assertEquals("http://files.example.com/foo-player-1.2.zip", started.getDataString());

		// With that activity gone, the same click starts nothing and shows an error dialog
		// instead.
		pm.removeActivity(browser);
		button.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The selected browser cannot be found.", shadowOf(error).getMessage().toString());
	}

	@Test
	public void failedLoadOffersRetryAndClose() throws Exception {
		// Topic 9999 is expected to fail to load, so an error dialog with retry replaces the
		// topic.
		ApplicationActivity a = open("9999");
		ForumStub.waitFor(() -> errors().size() == 1);
		assertEquals("The download failed. Try again?", shadowOf(errors().get(0)).getMessage().toString());
		// Retry runs the load again, which fails again and shows a second dialog; that dialog's
		// negative button finishes the screen.
		errors().get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ForumStub.waitFor(() -> errors().size() == 2);
		errors().get(1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void openingAStoredFavoriteRefreshesIt() throws Exception {
		// A favorite stored under the same key with an older name must be updated in place when
		// the topic opens, leaving one entry.
		Application stale = new Application();
		stale.setName("Foo Player v1.1");
		Favorites.add(stale, FAVORITE);
		ApplicationActivity a = open("1010");
		ForumStub.waitFor(() -> text(a, R.id.application_name).length() > 0);
		assertEquals(1, Favorites.list().length);
		assertEquals("Foo Player v1.2", Favorites.list()[0].getName());
		assertEquals("alice", Favorites.list()[0].getAuthor());
	}

	/** Opens the topic as ViewForumActivity does on a tap on its row. */
	private static ApplicationActivity open(String topic) {
		// KEY_SUFFIX carries only the query part and KEY_URL the full viewtopic address; for
		// example topic 1010 gives ?f=400&t=1010.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationActivity.class);
		intent.putExtra(ApplicationActivity.KEY_SUFFIX, "?f=400&t=" + topic);
		intent.putExtra(ApplicationActivity.KEY_URL, "http://app2.lorbevik.org/viewtopic.php?f=400&t=" + topic);
		return Robolectric.buildActivity(ApplicationActivity.class, intent).setup().get();
	}

	/** The shown dialogs but the progress dialog (which a fast failure may even show later). */
	private static List<AlertDialog> errors() {
		// Every shown dialog that is not a ProgressDialog is cast to AlertDialog, so the screen
		// must show no other dialog type.
		return ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog))
				.map(d -> (AlertDialog) d).collect(Collectors.toList());
	}

	private static String text(ApplicationActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * An image counts as loaded once its inner image_view_image child is VISIBLE.
	 */
	private static boolean loaded(View imageView) {
		return imageView.findViewById(R.id.image_view_image).getVisibility() == View.VISIBLE;
	}
}
