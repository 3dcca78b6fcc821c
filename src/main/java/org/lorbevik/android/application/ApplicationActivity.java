/*
 * Shows one application's details, loaded from the address suffix passed in the launching intent.
 * onCreate queues an ApplicationTask for that suffix and shows a progress dialog through handler
 * message 0. applicationInfoDownloaded fills the views, adds one DownloadView per download,
 * dismisses the dialog with message 1 and refreshes the stored favorite. The same suffix, appended
 * to fixed topic and reply page addresses, forms the favorites key and the replies link. Favorites
 * can be toggled from both the options menu and a toggle button, and a failed load offers a retry.
 */
package org.lorbevik.android.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.lorbevik.android.R;
import org.lorbevik.android.application.replies.RepliesActivity;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.callbacks.ApplicationCallback;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.Favorites;
import org.lorbevik.android.common.tasks.ApplicationTask;
import org.lorbevik.android.common.tasks.DownloadImageTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.common.ui.MBToggleButton;
import org.lorbevik.android.common.ui.UI;

public class ApplicationActivity extends LorbevikActivity implements
		ApplicationCallback, AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Intent extra keys: KEY_SUFFIX is read unconditionally in onCreate, while KEY_URL is the
	 * optional web page opened by the website actions.
	 */
	public static final String KEY_URL = "com.example.android.lorbevik.org.activities.ApplicationActivity.URL";
	public static final String KEY_SUFFIX = "com.example.android.lorbevik.org.activities.ApplicationActivity.SUFFIX";

	/**
	 * Assigned in applicationInfoDownloaded and null until the download has finished.
	 */
	private Application application;
	/**
	 * Kept so the favorite item's title can be swapped after each toggle without rebuilding the
	 * menu.
	 */
	private MenuItem favoriteMenu;
	private String suffix;

	/**
	 * Message 0 creates and shows the progress dialog, and message 1 dismisses it. The dialog is
	 * held in this handler between the two messages. Cancelling it finishes the activity, so
	 * backing out while loading leaves the screen.
	 */
	private final Handler handler = new Handler() {
		ProgressDialog pgDialog = null;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Resources resources = getResources();
				pgDialog = new ProgressDialog(ApplicationActivity.this);
				pgDialog.setIndeterminate(true);
				pgDialog.setTitle(R.string.pg_dialog_downloading);
				pgDialog.setMessage(resources
						.getString(R.string.pg_dialog_please_wait));
				pgDialog.setCancelable(true);
				pgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						ApplicationActivity.this.finish();
					}
				});
				pgDialog.show();
				break;
			case 1:
				if (pgDialog != null) {
					pgDialog.dismiss();
				}
				break;
			}
		}
	};

	private Settings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.application);

		((Gallery) findViewById(R.id.application_gallery))
				.setOnItemClickListener(this);

		// getExtras() is dereferenced directly, so the launching intent must carry extras.
		suffix = getIntent().getExtras().getString(KEY_SUFFIX);

		ApplicationTask task = new ApplicationTask(this, suffix);
		TaskQueue queue = TaskQueue.getInstance();
		queue.execute(task);

		// The dialog is shown through the handler right after the task is queued, and
		// applicationInfoDownloaded removes it with message 1.
		handler.sendEmptyMessage(0);

		settings = new Settings(this);

		findViewById(R.id.application_favorites_button).setOnClickListener(this);
		findViewById(R.id.application_replies_button).setOnClickListener(this);
		findViewById(R.id.application_web_button).setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The initial title reflects whether the topic address is already stored as a favorite.
		if (Favorites
				.isFavorite("http://app2.lorbevik.org/topicapp.php" + suffix)) {
			// The favorite toggle's title is swapped when the state changes.
			favoriteMenu = menu.add(0, Constants.MENU_ADD_REMOVE_FAVORITES, 0, R.string.menu_rem_favorite);
		} else {
			favoriteMenu = menu.add(0, Constants.MENU_ADD_REMOVE_FAVORITES, 0, R.string.menu_add_favorite);
		}
		menu.add(0, Constants.MENU_WEBSITE, 0, R.string.menu_website);
		menu.add(0, Constants.MENU_REPLIES, 0, R.string.menu_replies);

		return false; // no display by default
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Constants.MENU_WEBSITE:
			// The website action does nothing when the launching intent has no URL extra.
			String url = getIntent().getExtras().getString(KEY_URL);

			if (url != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
			break;
		case Constants.MENU_ADD_REMOVE_FAVORITES:
			// Reuses the url variable declared in the case above, which Java allows because a
			// switch body is one scope.
			url = "http://app2.lorbevik.org/topicapp.php" + suffix;

			if (Favorites.isFavorite(url)) {
				Favorites.remove(url);
				Toast
						.makeText(this, R.string.removed_from_favs,
								Toast.LENGTH_LONG).show();
				favoriteMenu.setTitle(R.string.menu_add_favorite);
			} else {
				try {
					Favorites.add(application, url);
					Toast.makeText(this, R.string.added_to_favs,
							Toast.LENGTH_LONG).show();
					favoriteMenu.setTitle(R.string.menu_rem_favorite);
				} catch (Exception e) {
					Log.e("lorbevik.org", "Unable to add application to the favorites", e);
					showErrorDialog("Unable to add application to the favorites");
				}
			}
			break;
		case Constants.MENU_REPLIES:
			Intent intent = new Intent(this, RepliesActivity.class);
			intent.putExtra(RepliesActivity.KEY_TITLE, application.getName());
			intent.putExtra(RepliesActivity.KEY_URL,
					"http://app2.lorbevik.org/replyapp.php" + suffix);
			startActivity(intent);
			break;
		}

		return true; // handled the event
	}

	private void showErrorDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The error text is ignored and a generic message is shown instead. "Yes" queues a fresh
	 * ApplicationTask for the same suffix, and "no" finishes the activity.
	 */
	public void onError(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.download_error_message);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ApplicationTask task = new ApplicationTask(
								ApplicationActivity.this, suffix);
						TaskQueue queue = TaskQueue.getInstance();
						queue.execute(task);
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ApplicationActivity.this.finish();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The application is stored first, because the favorites and replies actions read this field.
	 */
	public void applicationInfoDownloaded(Application application) {
		this.application = application;
		((TextView) findViewById(R.id.application_download_inst)).setText(Html
				.fromHtml("<u>Download instructions:</u>"));

		Gallery gallery = (Gallery) findViewById(R.id.application_gallery);
		// With no image URLs the gallery is hidden instead of getting an empty adapter.
		if (application.getImageURLs().length > 0) {
			GalleryAdapter adapter = new GalleryAdapter(this, application
					.getImageURLs());

			gallery.setAdapter(adapter);
		} else {
			gallery.setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.application_name))
				.setText(application.getName());
		((TextView) findViewById(R.id.application_author))
				.setText(application.getAuthor());
		((TextView) findViewById(R.id.application_requirement))
				.setText(Util.formatTitleText("Requirements", application
						.getRequirement()));
		((TextView) findViewById(R.id.application_overview))
				.setText(Util.formatTitleText("Overview", application
						.getOverview()));
		((TextView) findViewById(R.id.application_info)).setText(application
				.getInfo());
		((TextView) findViewById(R.id.application_download_desc))
				.setText(application.getDownloadDescription());

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout layout = (LinearLayout) findViewById(R.id.application_downlaods_layout);
		// Each download gets its own full-width row in the same order as getDownloads returns
		// them.
		for (Application.Download d : application.getDownloads()) {
			layout.addView(new DownloadView(this, application.getName(), d, settings),
					layoutParams);
		}

		// The progress dialog is dismissed only after every view has been filled.
		handler.sendEmptyMessage(1);

		String url = "http://app2.lorbevik.org/topicapp.php" + suffix;
		// An entry that is already a favorite is refreshed with the newly downloaded data; an
		// IOException is only logged.
		if (Favorites.isFavorite(url)) {
			try {
				Favorites.update(application, url);
			} catch (IOException e) {
				Log.e("lorbevik.org", e.getMessage(), e);
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The clicked position indexes the adapter's URL array, and that image is opened full
		// screen.
		GalleryAdapter adapter = (GalleryAdapter) parent.getAdapter();
		String url = adapter.getItem(position);

		Intent intent = new Intent(this, ImageViewActivity.class);
		intent.putExtra(ImageViewActivity.KEY_URL, url);
		startActivity(intent);
	}

	/**
	 * After each click the toggle's checked state matches favorite membership, following the same
	 * rules as the options menu action.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.application_favorites_button:
			String url = "http://app2.lorbevik.org/topicapp.php" + suffix;
			MBToggleButton btn = (MBToggleButton)v;
			if (Favorites.isFavorite(url)) {
				Favorites.remove(url);
				btn.setChecked(false);
			} else {
				try {
					Favorites.add(application, url);
					btn.setChecked(true);
				} catch (Exception e) {
					Log.e("lorbevik.org", "Unable to add application to the favorites", e);
					showErrorDialog("Unable to add application to the favorites");
				}
			}
			break;
		case R.id.application_replies_button:
			Intent intent = new Intent(this, RepliesActivity.class);
			intent.putExtra(RepliesActivity.KEY_TITLE, application.getName());
			intent.putExtra(RepliesActivity.KEY_URL,
					"http://app2.lorbevik.org/replyapp.php" + suffix);
			startActivity(intent);
			break;
		case R.id.application_web_button:
			url = getIntent().getExtras().getString(KEY_URL);

			if (url != null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
			break;

		}
	}

	/**
	 * Serves the application's image URLs to the gallery, using each position as its item id.
	 */
	private final static class GalleryAdapter extends BaseAdapter {
		private final String[] urls;
		private final Context context;

		public GalleryAdapter(Context context, String[] urls) {
			this.context = context;
			this.urls = urls;
		}

		public int getCount() {
			return urls.length;
		}

		public String getItem(int position) {
			return urls[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is not reused: each call builds a new image view and queues a new download
		 * for that URL.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			MImageView imageView = new MImageView(context);
			imageView.setBackgroundColor(UI.getInstance(context)
					.getBackgroundColor());

			DownloadImageTask task = new DownloadImageTask(imageView,
					urls[position]);
			TaskQueue queue = TaskQueue.getInstance();
			queue.execute(task);

			return imageView;
		}
	}
}
