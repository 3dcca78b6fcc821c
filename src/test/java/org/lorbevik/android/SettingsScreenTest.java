/*
 * Drives SettingsActivity under Robolectric and checks that each row shows and stores its value.
 * It covers section toggles, theme and colour pickers, switches, browser choice, clearing the
 * password and cache, and moving downloads. setUp resets ForumStub, drops the cached UI instance,
 * and seeds old/Foo/foo.apk on external storage as the current downloads location. Results are
 * compared against a Settings object reading the same store. The helpers pick, click and
 * changeLocation act on the latest dialog, then idle the main looper so work posted by the click
 * has run before the test asserts.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.callbacks.DownloadListener;
import org.lorbevik.android.common.tasks.LorbevikTask;
import org.lorbevik.android.common.ui.UI;
import org.lorbevik.android.settings.SettingsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private Application app;
	private Settings settings;
	/**
	 * oldDir holds the seeded file and is the starting downloads location. newDir is only a path
	 * until a move puts files there.
	 */
	private File oldDir;
	private File newDir;

	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
		forgetTheme();
		app = RuntimeEnvironment.getApplication();
		settings = new Settings(app);
		oldDir = new File(Environment.getExternalStorageDirectory(), "old");
		newDir = new File(Environment.getExternalStorageDirectory(), "new");
		new File(oldDir, "Foo").mkdirs();
		new File(oldDir, "Foo/foo.apk").createNewFile();
		settings.setDownloadsLocation(oldDir.getPath());
	}

	@After
	public void forgetTheme() throws Exception {
		// UI keeps its instance in a static. This also runs from setUp, so a theme picked in any
		// earlier test cannot reach this one.
		ForumStub.forget(UI.class, "instance");
	}

	@Test
	public void settingsAreChangedAndShown() throws Exception {
		// Stored downloader credentials enable the clear-password row; without them it starts
		// disabled, as the last test shows.
		settings.put("downloader.user", "bob");
		settings.put("downloader.password", "pw");
		Constants.CACHE_DIR.mkdirs();
		File cached = new File(Constants.CACHE_DIR, "img.png");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			// 52429 bytes is 52429 / 1048576 = 0.0499... MB, which shows as 0.05 MB.
			out.write(new byte[52429]);
		}
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.nonLocalizedLabel = "Example Browser";
		// A resolvable browser for a plain http view intent puts Example Browser in the browser
		// picker, at index 1.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example")), browser);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		int[][] sections = { { R.id.settings_ui_expand, R.id.settings_ui_layout },
				{ R.id.settings_premium_expand, R.id.settings_premium_layout },
				{ R.id.settings_application_expand, R.id.settings_application_layout } };
		// Each section starts collapsed and opens on its toggle. Toggling the UI section once more
		// collapses it.
		for (int[] section : sections) {
			assertEquals(View.GONE, s.findViewById(section[1]).getVisibility());
			s.findViewById(section[0]).performClick();
			assertEquals(View.VISIBLE, s.findViewById(section[1]).getVisibility());
		}
		s.findViewById(R.id.settings_ui_expand).performClick();
		assertEquals(View.GONE, s.findViewById(R.id.settings_ui_layout).getVisibility());

		TextView checkBox = (TextView) s.findViewById(R.id.settings_downloads_zip);
		// Picking the Black theme also sets the font colour to White and recolours existing text,
		// such as the zip checkbox.
		pick(s, R.id.settings_theme, 1);
		assertEquals("Black", value(s, R.id.settings_theme));
		assertEquals("White", value(s, R.id.settings_font_color));
		assertEquals(Color.WHITE, checkBox.getCurrentTextColor());
		// Plain colour gives the window the theme's black background.
		pick(s, R.id.settings_background_type, 0);
		assertEquals("Plain color", value(s, R.id.settings_background_type));
		assertEquals(Color.BLACK, ((ColorDrawable) s.getWindow().getDecorView().getBackground()).getColor());
		// Index 8 is Yellow, #ffe400, and it is applied to the text at once.
		pick(s, R.id.settings_font_color, 8);
		assertEquals("Yellow", value(s, R.id.settings_font_color));
		assertEquals(Color.parseColor("#ffe400"), checkBox.getCurrentTextColor());
		pick(s, R.id.settings_notification_color, 4);
		assertEquals("Green", value(s, R.id.settings_notification_color));

		// Each click flips a default: zip off, update check on, unmark off. That gives the values
		// asserted below.
		for (int id : new int[] { R.id.settings_downloads_zip, R.id.settings_update_check, R.id.settings_unmark_new }) {
			s.findViewById(id).performClick();
		}
		assertTrue(settings.isUnpackZipAutomatically());
		assertFalse(settings.isCheckUpdates());
		assertTrue(settings.isManuallyUnmarkItems());
		pick(s, R.id.settings_default_browser, 1);
		assertEquals("Example Browser", value(s, R.id.settings_default_browser));
		assertEquals("org.example.browser", settings.getDefaultBrowser());

		// Confirming clears the stored user and disables the row, since nothing is left to clear.
		s.findViewById(R.id.settings_clear_password).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		assertNull(settings.get("downloader.user"));
		assertFalse(s.findViewById(R.id.settings_clear_password).isEnabled());
		// The cache size is filled in asynchronously, so the test waits for it, and waits again
		// after clearing until the row reads 0.00 MB.
		ForumStub.waitFor(() -> value(s, R.id.settings_clear_cache).equals("0.05 MB"));
		s.findViewById(R.id.settings_clear_cache).performClick();
		ForumStub.waitFor(() -> value(s, R.id.settings_clear_cache).equals("0.00 MB"));
		assertFalse(cached.exists());

		List<Integer> states = new ArrayList<Integer>();
		// Records every task state reported, to show the move reports exactly a start and a finish
		// and nothing else.
		LorbevikTask.addListener(states::add);
		// The new location is stored and shown before the move question is answered.
		changeLocation(s, newDir.getPath());
		assertEquals(newDir.getPath(), settings.getDownloadsLocation());
		assertEquals(newDir.getPath(), value(s, R.id.settings_download_location));
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(s.getString(R.string.settings_move_files_question), shadowOf(question).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		String moved = s.getString(R.string.moving_files_finished);
		// The move finishes asynchronously, so the test waits until the latest dialog carries the
		// finished message before checking the files.
		ForumStub.waitFor(() -> moved.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertTrue(new File(newDir, "Foo/foo.apk").isFile());
		assertFalse(new File(oldDir, "Foo/foo.apk").exists());
		assertEquals(Arrays.asList(DownloadListener.STATE_START, DownloadListener.STATE_FINISH), states);
	}

	@Test
	public void movesFilesIntoASubfolderOfTheOldLocation() throws Exception {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The target lies inside the old location, so the move copies into its own subtree; the
		// file still ends up under apps/Foo.
		File sub = new File(oldDir, "apps");
		changeLocation(s, sub.getPath());
		click(AlertDialog.BUTTON_POSITIVE);
		String moved = s.getString(R.string.moving_files_finished);
		ForumStub.waitFor(() -> moved.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertTrue(new File(sub, "Foo/foo.apk").isFile());
	}

	@Test
	public void pickersAnswerCustomColourAndImage() throws Exception {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		pick(s, R.id.settings_font_color, 1);
		// Index 9 opens the custom colour dialog. Pressing OK without changes leaves the row at
		// Black, the colour picked just before.
		pick(s, R.id.settings_font_color, 9);
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.color_dialog_ok).performClick();
		assertEquals("Black", value(s, R.id.settings_font_color));

		// Image, at index 4, starts an activity for a result. An OK result, even with no data,
		// sets the row to Image.
		pick(s, R.id.settings_background_type, 4);
		Intent chooser = shadowOf(s).getNextStartedActivityForResult().intent;
		shadowOf(s).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals("Image", value(s, R.id.settings_background_type));
	}

	@Test
	public void nothingSavedOrNoMoveLeavesThingsAlone() throws Exception {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// setUp stored no downloader credentials, so clear password starts disabled.
		assertFalse(s.findViewById(R.id.settings_clear_password).isEnabled());
		// Choosing the current path again raises no move question, so no AlertDialog follows.
		changeLocation(s, oldDir.getPath());
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		changeLocation(s, newDir.getPath());
		// Declining the move still keeps the new location but leaves the files where they were.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(newDir.getPath(), settings.getDownloadsLocation());
		assertTrue(new File(oldDir, "Foo/foo.apk").isFile());
	}

	private static void changeLocation(SettingsActivity s, String path) {
		s.findViewById(R.id.settings_download_location).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pick_location_dialog_path)).setText(path);
		dialog.findViewById(R.id.pick_location_dialog_ok).performClick();
		// Runs what the OK click posted, such as the move question, before the caller looks for
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pick(SettingsActivity s, int row, int item) {
		s.findViewById(row).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String value(SettingsActivity s, int row) {
		// Each row contains a settings_menu_item_value text view that holds its current value.
		return ((TextView) s.findViewById(row).findViewById(R.id.settings_menu_item_value)).getText().toString();
	}
}
