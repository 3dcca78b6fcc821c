/*
 * Base tab screen that applies the user's theme, sizes the tab indicators to share the screen
 * width and shows a title-bar progress indicator for download state. Overriding setContentView
 * registers the activity in LorbevikTask's listener list, and onDestroy removes it, so
 * downloadStateChanged is called between those two points. onPause cancels everything in the
 * shared TaskQueue. onResume and every tab change re-run updateUI.
 */
package org.lorbevik.android.common;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.callbacks.DownloadListener;
import org.lorbevik.android.common.tasks.LorbevikTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.common.ui.UI;
import org.lorbevik.android.favorites.FavoritesActivity;
import org.lorbevik.android.myapplications.downloaded.MyDownloadsActivity;
import org.lorbevik.android.myapplications.installed.InstalledApplicationsActivity;
import org.lorbevik.android.search.SearchActivity;

public class LorbevikTabActivity extends TabActivity implements DownloadListener,
		TabHost.OnTabChangeListener {
	protected TabHost host;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature must be requested before any content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.tab_layout);

		host = getTabHost();		
		host.setOnTabChangedListener(this);
		host.setup();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		updateTabIndicators();
	}

	/**
	 * Every layout set here also registers this activity as a download listener; onDestroy undoes
	 * it.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		LorbevikTask.addListener(this);
	}

	@Override
	public void setTitle(int id) {
		TextView title = (TextView) findViewById(R.id.title);

		if (title != null) {
			title.setText(id);
			title.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateUI();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cancels pending work for the whole shared queue, not just the tasks this screen started,
		// whenever the activity leaves the foreground.
		TaskQueue.getInstance().cancelAll();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LorbevikTask.removeListener(this);
	}

	public void updateUI() {
		UI ui = UI.getInstance(getApplicationContext());
		UI.ThemeType type = ui.getThemeType();

		// Exact class comparison: these three screens keep their own window background, but
		// subclasses of them are not excluded.
		if (!getClass().equals(InstalledApplicationsActivity.class)
				&& !getClass().equals(MyDownloadsActivity.class)
				&& !getClass().equals(FavoritesActivity.class)) {
			View decorView = getWindow().getDecorView();

			if (type.equals(UI.ThemeType.COLOR))
				decorView.setBackgroundColor(UI.getInstance(this)
						.getBackgroundColor());
			else
				decorView.setBackgroundDrawable(ui.getBackgroundDrawable());
		}

		// Theme updates then go through the views under R.id.root, if the layout has one.
		View root = findViewById(R.id.root);
		if (root != null)
			ui.updateViewGroup((ViewGroup) root);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The search key opens SearchActivity and is consumed; other keys go to the default
		// handling.
		case KeyEvent.KEYCODE_SEARCH: {
			Intent i = new Intent(this, SearchActivity.class);
			startActivity(i);
			return true;
		}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		updateTabIndicators();
	}

	protected void updateTabIndicators() {
		// portrait is 320, landscape is 480
		int screenWidthInDp = ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 320
				: 480);
		
		// leave a small margin
		screenWidthInDp -= 10;

		TabWidget widget = host.getTabWidget();
		// Each tab gets an equal share of the width, rounded down. In portrait with 4 tabs, if
		// Util.dipToPx turns 310 dp into 465 px, each tab's minimum width is 116 px.
		int tabIndicatorWidthInPx = Util.dipToPx(getResources(), screenWidthInDp) / widget.getTabCount();
		for (int i = 0; i < widget.getTabCount(); i++) {
			widget.getChildTabViewAt(i).setMinimumWidth(tabIndicatorWidthInPx);
		}
	}

	@Override
	public void downloadStateChanged(int state) {
		// Only screens whose layout has the refresh text react. State values other than the two
		// below change nothing.
		TextView txtView = (TextView) findViewById(R.id.title_view_refresh_text);

		if (txtView != null) {
			switch (state) {
			case Constants.PROGRESS_ON: // loading started
				findViewById(R.id.title_view_progressbar).setVisibility(View.VISIBLE);
				txtView.setText(getResources().getString(R.string.refreshing));
				txtView.setVisibility(View.VISIBLE);
				break;
			case Constants.PROGRESS_OFF: // loading finished
				findViewById(R.id.title_view_progressbar).setVisibility(View.GONE);
				txtView.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Reapplies the theme so the newly shown tab's content gets it too.
	 */
	public void onTabChanged(String t) {
		updateUI();
	}
}
