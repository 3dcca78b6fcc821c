/*
 * Base activity for the app's screens: it removes the window title, applies the current background
 * theme, cancels queued tasks when the screen pauses, opens search on the search key, and shows or
 * hides a refresh indicator when LorbevikTask reports download state. Subclasses must call
 * setContentView, because that is where the activity registers itself as a download listener;
 * onDestroy removes it again. The ignoreTaskCancel flag turns off both the theme refresh in
 * onResume and the task cancelling in onPause.
 */
package org.lorbevik.android.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.common.callbacks.DownloadListener;
import org.lorbevik.android.common.tasks.LorbevikTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.common.ui.UI;
import org.lorbevik.android.common.ui.UI.ThemeType;
import org.lorbevik.android.search.SearchActivity;

public class LorbevikActivity extends Activity implements DownloadListener
{
	/**
	 * When true, queued tasks keep running while the screen is paused, and the UI refresh on
	 * resume is skipped.
	 */
	protected boolean ignoreTaskCancel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before content is set, so subclasses may call
		// setContentView only after this super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		LorbevikTask.addListener(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		checkDefaultBrowser();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (!ignoreTaskCancel)
		{
			updateUI();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (!ignoreTaskCancel)
		{
			TaskQueue.getInstance().cancelAll();
		}		
	}
	
	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
		
		LorbevikTask.removeListener(this);
	}

	/**
	 * This is an overload, not an override: calls with a String argument land here, while other
	 * CharSequence arguments reach Activity's own setTitle. Both variants do nothing when the
	 * layout has no title view.
	 */
	public void setTitle (String title) {
		TextView titleView = (TextView)findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	@Override
	public void setTitle (int title) {
		TextView titleView = (TextView)findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	public void updateUI () {
		UI ui = UI.getInstance(getApplicationContext());
		ThemeType type = ui.getThemeType();
		View decorView = getWindow().getDecorView();
		if (type.equals(ThemeType.COLOR))
		{
			// COLOR themes paint a plain color on the window background; every other theme type
			// uses the UI's drawable.
			decorView.setBackgroundColor(UI.getInstance(this).getBackgroundColor());
		} else {
			decorView.setBackgroundDrawable(ui.getBackgroundDrawable());
		}
		View rootView = findViewById(R.id.root);
		if (rootView != null) {
			// The cast assumes the layout's root view is a ViewGroup.
			ui.updateViewGroup((ViewGroup)rootView);
		}
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_SEARCH :
				Intent intent = new Intent(this, SearchActivity.class);
				startActivity(intent);
				// Returning true consumes the search key, so the default key handling does not
				// run.
				return true;
				
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void downloadStateChanged(int state) {
		TextView tv = (TextView)findViewById(R.id.title_view_refresh_text);
		
		/*
		 * ignore downloadstate changes if no title view exists
		 */
		if (tv == null) {
			return;
		}
		// States other than the two progress constants fall through with no change.
		switch (state) {
			case Constants.PROGRESS_ON: 
				findViewById(R.id.title_view_progressbar).setVisibility(View.VISIBLE);
				tv.setText(getResources().getString(R.string.refreshing));
				tv.setVisibility(View.VISIBLE);
				break;
			case Constants.PROGRESS_OFF:
				findViewById(R.id.title_view_progressbar).setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
				break;
		}
		
	}
	
	private void checkDefaultBrowser() 
	{
		Settings settings = new Settings(this);
		String defaultBrowser = settings.getDefaultBrowser();
		if (!defaultBrowser.equals(Settings.VALUE_SYSTEM_DEFAULT)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://appsite.example"));
			// Lists installed activities that can open an http link, so the saved browser package
			// can be checked for still being present.
			List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
			ResolveInfo info = null;
			for (ResolveInfo ri:infos) {
				if (ri.activityInfo.packageName.equals(defaultBrowser)) {
					info = ri;
					break;
				}
			}
			if (info == null)
			{
				// fall back to the system default browser when the chosen one is gone
				String name = getResources().getString(R.string.system_default);
				settings.setDefaultBrowser(Settings.VALUE_SYSTEM_DEFAULT, name);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) 
	{
		
		super.onConfigurationChanged(config);
		// Drawables are recomputed for the new configuration before updateUI reapplies them.
		UI.getInstance(this).recalculateDrawables(false);
		updateUI();
	}
}
