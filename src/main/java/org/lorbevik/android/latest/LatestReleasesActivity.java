/*
 * Builds a swipeable set of release lists with one page per Constants.LatestReleaseURL value.
 * onCreate attaches the Adapter, which creates a ReleasesActivity fragment for each position and
 * hands it that constant's suffix. It then fills the indicator with the constants' title strings.
 * Both walk values() in the same order, so tab i always labels page i.
 */
package org.lorbevik.android.latest;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.LorbevikPagerActivity;
import org.lorbevik.android.common.ui.ViewPagerIndicator;

public class LatestReleasesActivity extends LorbevikPagerActivity {


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Adapter adapter = new Adapter(this, getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager_layout);
		// Keeps up to four pages on each side of the visible one alive, so swiping back does not
		// recreate a fragment and download its list again.
		pager.setOffscreenPageLimit(4);
		pager.setAdapter(adapter);
		
		Resources r = getResources();
		String[] titles = new String[Constants.LatestReleaseURL.values().length];
		Constants.LatestReleaseURL[] urls = Constants.LatestReleaseURL.values();
		// Titles follow values() order, which is the same order getItem uses to pick a suffix.
		for (int i=0; i<titles.length; i++) {
			titles[i]=r.getString(urls[i].getTitleId());
		}
		ViewPagerIndicator indicator = (ViewPagerIndicator) findViewById(R.id.pager_indicator);
		indicator.setItems(titles);
	}

	

	private static final class Adapter extends FragmentPagerAdapter {
		
		private final Context context;
		
		public Adapter(Context context, FragmentManager fm) {
			super(fm);
			this.context = context;
		}

		@Override
		public Fragment getItem(int position) {
			Constants.LatestReleaseURL urls[] = Constants.LatestReleaseURL.values();
			Bundle b = new Bundle();
			// The literal key "suffix" must match the one ReleasesActivity.onCreate reads from its
			// arguments.
			b.putString("suffix", urls[position].getSuffix());
			// The bundle becomes the new fragment's arguments; ReleasesActivity is a Fragment
			// despite its name.
			return Fragment.instantiate(context, ReleasesActivity.class.getName(), b);
		}

		@Override
		public int getCount() {
			return Constants.LatestReleaseURL.values().length;
		}

	}
	
}
