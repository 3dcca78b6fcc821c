/*
 * Sets up the home screen and reacts to the update checks it starts. onCreate picks a cache
 * directory, points the favorites store and the downloader at their directories, and queues
 * background tasks on the shared TaskQueue, passing this activity to both update-check tasks. It
 * then routes six menu buttons through onClick, which maps each button id to the activity it
 * opens. updateCount and updateAvailable(Version) post notifications that open the favorites list
 * or start the updater service. The back key asks for confirmation before the activity finishes.
 */
package org.lorbevik.android;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.io.File;

import org.lorbevik.android.categories.CategoriesActivity;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.UpdaterService;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.callbacks.CheckUpdateCallback;
import org.lorbevik.android.common.callbacks.VersionCallback;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.Favorites;
import org.lorbevik.android.common.data.Version;
import org.lorbevik.android.common.login.LoginDialog;
import org.lorbevik.android.common.login.Session;
import org.lorbevik.android.common.tasks.CheckAppUpdateTask;
import org.lorbevik.android.common.tasks.CheckUpdateTask;
import org.lorbevik.android.common.tasks.SupportedFileHostsTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.forum.ViewForumActivity;
import org.lorbevik.android.latest.LatestReleasesActivity;
import org.lorbevik.android.myapplications.MyApplicationsActivity;
import org.lorbevik.android.favorites.FavoritesActivity;
import org.lorbevik.android.search.SearchActivity;
import org.lorbevik.android.settings.SettingsActivity;

public class Main extends LorbevikActivity implements CheckUpdateCallback,
		VersionCallback, View.OnClickListener, LoginDialog.OnFinishListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws,
		// so this call has to stay ahead of the layout being set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.main);

		// The internal cache directory is the fallback. The external "lorbevik/.cache" folder
		// replaces it only when the external storage root is writable.
		File cacheDir = getCacheDir();
		File dir = Environment.getExternalStorageDirectory();
		if (dir.canWrite()) {
			File extCacheDir = new File(dir, "lorbevik/.cache");
			// mkdirs also creates the missing "lorbevik" parent folder along with ".cache".
			if (!extCacheDir.exists())
				extCacheDir.mkdirs();
			cacheDir = extCacheDir;
		}

		// Both static directories are set before any task is queued below, so the tasks start with
		// these locations already in place.
		Favorites.setDir(getFilesDir());
		Downloader.setCacheDir(cacheDir);

		Settings settings = new Settings(this);

		// All three tasks run through the single shared TaskQueue; the application update check is
		// added only when the user's settings enable it.
		SupportedFileHostsTask hostsTask = new SupportedFileHostsTask(settings);
		CheckUpdateTask checkTask = new CheckUpdateTask(this);
		TaskQueue queue = TaskQueue.getInstance();
		queue.execute(hostsTask);
		queue.execute(checkTask);
		if (settings.isCheckUpdates()) {
			CheckAppUpdateTask checker = new CheckAppUpdateTask(this);
			queue.execute(checker);
		}

		// Every menu button shares this activity as its listener, so adding a button needs both a
		// line here and a case in onClick.
		findViewById(R.id.main_menu_android).setOnClickListener(this);
		findViewById(R.id.main_menu_latest).setOnClickListener(this);
		findViewById(R.id.main_menu_platforms).setOnClickListener(this);
		findViewById(R.id.main_menu_myapps).setOnClickListener(this);
		findViewById(R.id.main_menu_search).setOnClickListener(this);
		findViewById(R.id.main_menu_settings).setOnClickListener(this);
	}

	public void updateAvailable(Application offline, Application online) {
	}

	/**
	 * Posts nothing when count is zero or negative. For count 3 the ticker and body read "3
	 * update(s) found.", and tapping the notification opens FavoritesActivity.
	 */
	public void updateCount(int count) {
		if (count > 0) {
			String text = count + " update(s) found.";

			String ns = Context.NOTIFICATION_SERVICE;
			String title = getResources().getString(R.string.app_name);

			Notification n = new Notification(R.drawable.icon, text,
					System.currentTimeMillis());

			// Plain assignment replaces any default flags; with auto-cancel the notification is
			// removed once tapped.
			n.flags = Notification.FLAG_AUTO_CANCEL;

			Intent i = new Intent(this, FavoritesActivity.class);

			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

			n.setLatestEventInfo(this, title, text, pi);

			NotificationManager nm = (NotificationManager) getSystemService(ns);
			// A fixed id means a later count replaces the earlier notification instead of adding a
			// second one.
			nm.notify(Constants.FAVORITES_NOTIFICATION_ID, n);
		}

	}

	public void onError(String error) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here by returning true, so the default finish never runs; only
		// the "yes" button ends the activity. Every other key falls through to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.exit_question);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Main.this.finish();
						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The notification is posted only when Util.compareVersions returns a positive value for the
	 * downloaded version against the bundled app_version string; a zero or negative result posts
	 * nothing.
	 */
	public void updateAvailable(Version version) {
		Resources resources = getResources();
		String current = resources.getString(R.string.app_version);
		String newVersion = version.getVersion();

		if (Util.compareVersions(newVersion, current) > 0) {
			Intent intent = new Intent(this, UpdaterService.class);
			intent.putExtra(UpdaterService.KEY_URL,
					version.getUrl());

			// getService is used, so tapping the notification starts UpdaterService with the
			// download URL rather than opening a screen.
			PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);

			String ns = Context.NOTIFICATION_SERVICE;
			String title = resources.getString(R.string.app_name);

			Notification n = new Notification(R.drawable.icon, resources
					.getString(R.string.update_available), System
					.currentTimeMillis());
			n.setLatestEventInfo(this, title, "Click to download update!", pi);

			n.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager nm = (NotificationManager) getSystemService(ns);
			nm.notify(Constants.APPLICATION_UPDATER_NOTIFICATION_ID, n);
		}
	}

	/**
	 * intent stays null for an id with no case, and then nothing is started. The Android forum
	 * entry passes an integer resource as the initial forum and a fixed display name.
	 */
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.main_menu_android:
			intent = new Intent(this, ViewForumActivity.class).putExtra(
					ViewForumActivity.KEY_INITIAL_F,
					getResources().getInteger(R.integer.android)).putExtra(
					ViewForumActivity.KEY_FORUM_NAME,
					"Android");
			break;
		case R.id.main_menu_latest:
			intent = new Intent(this, LatestReleasesActivity.class);
			break;
		case R.id.main_menu_platforms:
			intent = new Intent(this, CategoriesActivity.class);
			break;
		case R.id.main_menu_myapps:
			intent = new Intent(this, MyApplicationsActivity.class);
			break;
		case R.id.main_menu_search:
			intent = new Intent(this, SearchActivity.class);
			break;
		case R.id.main_menu_settings:
			intent = new Intent(this, SettingsActivity.class);
			break;
		}

		if (intent != null)
			startActivity(intent);

	}

	public void loginFinished(Session result) {
	}

}
