/*
 * Shows three swipeable tabs of application lists: downloaded, installed and favorites. The
 * Adapter maps positions 0 to 2 to those fragments. onCreate labels the indicator in the same
 * order, so each title sits over its page.
 */
package org.lorbevik.android.myapplications;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.lorbevik.android.R;
import org.lorbevik.android.common.LorbevikPagerActivity;
import org.lorbevik.android.common.ui.ViewPagerIndicator;
import org.lorbevik.android.myapplications.downloaded.MyDownloadsActivity;
import org.lorbevik.android.myapplications.favorites.FavoritesActivity;
import org.lorbevik.android.myapplications.installed.InstalledApplicationsActivity;

public class MyApplicationsActivity extends LorbevikPagerActivity {

	public static final String KEY_ACTIVE_TAB="org.lorbevik.android.myapplications.MyApplicationsActivity.ACTIVE_TAB";
	
	public static final String TAG_DOWNLOADED="downloaded";
	public static final String TAG_INSTALLED="installed";
	public static final String TAG_FAVORITE="favorite";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Adapter adapter = new Adapter(getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager_layout);
		// With three pages, a limit of three keeps every tab alive once it has been created.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(adapter);
		
		{
			Resources r = getResources();
			// Index order must match the positions in Adapter.getItem.
			String[] items = new String[3];
			items[0]=r.getString(R.string.downloaded);
			items[1]=r.getString(R.string.installed);
			items[2]=r.getString(R.string.favorites);
			ViewPagerIndicator indicator = (ViewPagerIndicator) findViewById(R.id.pager_indicator);
			indicator.setItems(items);
		}
	}
	
	
	
	

	public final static class Adapter extends FragmentPagerAdapter {

		public Adapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Each call builds a new fragment. getCount keeps positions within 0 to 2, so the
			// default case is not reached through the pager.
			switch (position) {
			case 0:
				fragment = new MyDownloadsActivity();
				break;
			case 1:
				fragment = new InstalledApplicationsActivity();
				break;
			case 2:
				fragment = new FavoritesActivity();
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Must equal both the number of switch cases in getItem and the number of indicator
			// titles.
			return 3;
		}
		
	}
	
	
	
}
