/*
 * Hosts a ViewPager with a label strip, keeps the window background in line with the current UI
 * theme, and shows or hides title-bar progress views as downloads start and stop. onCreate links
 * pager and indicator in both directions and adds this activity to LorbevikTask's static listener
 * set. onDestroy removes it again, and that pair must stay balanced so the set never keeps a
 * destroyed activity. onResume applies the theme again each time the screen returns.
 */
package org.lorbevik.android.common;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.callbacks.DownloadListener;
import org.lorbevik.android.common.tasks.LorbevikTask;
import org.lorbevik.android.common.ui.UI;
import org.lorbevik.android.common.ui.UI.ThemeType;
import org.lorbevik.android.common.ui.ViewPagerIndicator;

/**
 * Fragment counterpart of LorbevikActivity. updateUI and downloadStateChanged are duplicated here
 * and must be kept in step with it.
 */
public class LorbevikPagerActivity extends FragmentActivity implements DownloadListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature has to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// The layout is fixed here, so the listener is registered directly instead of through a
		// setContentView override.
		setContentView(R.layout.pager_layout);
		
		// The indicator's labels scroll the pager, and the pager's page marks its label.
		final ViewPagerIndicator indicator = (ViewPagerIndicator) findViewById(R.id.pager_indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager_layout);
		indicator.setViewPager(pager);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				indicator.setSelectedItem(position);
			}
		});
		
		// Registered only after setContentView, because a state change calls findViewById on the
		// title views.
		LorbevikTask.addListener(this);		
	}
	
	/**
	 * Unlike LorbevikActivity, tasks are not cancelled on pause, and the UI refresh always runs on
	 * resume.
	 */
	@Override 
	protected void onResume() {
		super.onResume();
		updateUI();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Without this the static listener set would keep calling a destroyed activity.
		LorbevikTask.removeListener(this);
	}
	
	public void updateUI () {
		UI ui = UI.getInstance(getApplicationContext());
		ThemeType type = ui.getThemeType();
		View decorView = getWindow().getDecorView();
		// COLOR themes paint a flat colour. Any other theme uses the background drawable.
		if (type.equals(ThemeType.COLOR))
		{
			decorView.setBackgroundColor(UI.getInstance(this).getBackgroundColor());
		} else {
			decorView.setBackgroundDrawable(ui.getBackgroundDrawable());
		}
		// Theme colours are pushed down the view tree from R.id.root. A layout without that id
		// only gets the window background.
		View rootView = findViewById(R.id.root);
		if (rootView != null) {
			ui.updateViewGroup((ViewGroup)rootView);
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
		// Any state other than PROGRESS_ON and PROGRESS_OFF matches no case and changes nothing.
		switch (state) {
			case Constants.PROGRESS_ON: 
				// The layout must hold title_view_progressbar whenever it holds the text view,
				// since only the text view is checked for null.
				findViewById(R.id.title_view_progressbar).setVisibility(View.VISIBLE);
				tv.setText(getResources().getString(R.string.refreshing));
				tv.setVisibility(View.VISIBLE);
				break;
			case Constants.PROGRESS_OFF:
				// GONE rather than INVISIBLE, so the hidden views give up their space in the title
				// bar.
				findViewById(R.id.title_view_progressbar).setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
				break;
		}
	}
}
