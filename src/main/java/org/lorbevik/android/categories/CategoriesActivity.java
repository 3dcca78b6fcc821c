/*
 * Shows the category menu as two animated grids of icon-and-label entries. One grid is built from
 * nine device-specific categories and the other from three general ones, each backed by a
 * CategoriesAdapter over a fixed CategoriesItem array. onCreate builds both arrays, connects the
 * grids to their adapters, makes this activity the click handler for both, and points Favorites
 * and Downloader at the app's private storage. A tap looks up the item in the adapter of the grid
 * that was tapped, then opens ViewForumActivity with that item's F value and its label text as the
 * forum name.
 */
package org.lorbevik.android.categories;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.data.CategoriesItem;
import org.lorbevik.android.common.data.Favorites;
import org.lorbevik.android.forum.ViewForumActivity;

/**
 * Inherits window setup, theming, task cancelling and download-listener handling from
 * LorbevikActivity; acting as the OnItemClickListener lets one onItemClick serve both grids.
 */
public class CategoriesActivity extends LorbevikActivity implements OnItemClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Goes through LorbevikActivity.setContentView, which also registers this activity as a
		// LorbevikTask download listener.
		setContentView(R.layout.menu);
		
		// Array order is grid order, so each entry's index is the position the grid reports on a
		// click. Each entry holds three resource ids: an icon, a label string and an integer
		// resource carrying its F value.
		final CategoriesItem[] deviceDependentEntries = new CategoriesItem[9];
		deviceDependentEntries[0] = new CategoriesItem();
		deviceDependentEntries[0].imageResourceId = R.drawable.android;
		deviceDependentEntries[0].textResourceId = R.string.android;
		deviceDependentEntries[0].fId = R.integer.android;
		deviceDependentEntries[1] = new CategoriesItem();
		deviceDependentEntries[1].imageResourceId = R.drawable.bb;
		deviceDependentEntries[1].textResourceId = R.string.blackberry;
		deviceDependentEntries[1].fId = R.integer.blackberry;
		deviceDependentEntries[2] = new CategoriesItem();
		deviceDependentEntries[2].imageResourceId = R.drawable.ipad;
		deviceDependentEntries[2].textResourceId = R.string.ipad;
		deviceDependentEntries[2].fId = R.integer.ipad;
		deviceDependentEntries[3] = new CategoriesItem();
		deviceDependentEntries[3].imageResourceId = R.drawable.iphone;
		deviceDependentEntries[3].textResourceId = R.string.iphone;
		deviceDependentEntries[3].fId = R.integer.iphone;
		deviceDependentEntries[4] = new CategoriesItem();
		deviceDependentEntries[4].imageResourceId = R.drawable.symbian;
		deviceDependentEntries[4].textResourceId = R.string.symbian;
		deviceDependentEntries[4].fId = R.integer.symbian;
		deviceDependentEntries[5] = new CategoriesItem();
		deviceDependentEntries[5].imageResourceId = R.drawable.webos;
		deviceDependentEntries[5].textResourceId = R.string.webos;
		deviceDependentEntries[5].fId = R.integer.webos;
		deviceDependentEntries[6] = new CategoriesItem();
		deviceDependentEntries[6].imageResourceId = R.drawable.wp7;
		deviceDependentEntries[6].textResourceId = R.string.windows_phone;
		deviceDependentEntries[6].fId = R.integer.windows_phone;
		deviceDependentEntries[7] = new CategoriesItem();
		deviceDependentEntries[7].imageResourceId = R.drawable.wm;
		deviceDependentEntries[7].textResourceId = R.string.windows_mobile;
		deviceDependentEntries[7].fId = R.integer.windows_mobile;
		deviceDependentEntries[8] = new CategoriesItem();
		deviceDependentEntries[8].imageResourceId = R.drawable.sp;
		deviceDependentEntries[8].textResourceId = R.string.windows_mobile_smartphone;
		deviceDependentEntries[8].fId = R.integer.windows_mobile_smartphone;
		
		// Built the same way as the device-specific entries, but for the second grid; its indexes
		// are separate because onItemClick resolves positions through the tapped grid's own
		// adapter.
		final CategoriesItem[] deviceIndependentEntries = new CategoriesItem[3];
		deviceIndependentEntries[0] = new CategoriesItem();
		deviceIndependentEntries[0].imageResourceId = R.drawable.gps;
		deviceIndependentEntries[0].textResourceId = R.string.gps_navigation;
		deviceIndependentEntries[0].fId = R.integer.gps;
		deviceIndependentEntries[1] = new CategoriesItem();
		deviceIndependentEntries[1].imageResourceId = R.drawable.movie;
		deviceIndependentEntries[1].textResourceId = R.string.movies;
		deviceIndependentEntries[1].fId = R.integer.movies;
		deviceIndependentEntries[2] = new CategoriesItem();
		deviceIndependentEntries[2].imageResourceId = R.drawable.book;
		deviceIndependentEntries[2].textResourceId = R.string.ebooks;
		deviceIndependentEntries[2].fId = R.integer.ebooks;
		
		CategoriesAdapter deviceDependentAdapter = new CategoriesAdapter(this, deviceDependentEntries);
		CategoriesAdapter deviceIndependentAdapter = new CategoriesAdapter(this, deviceIndependentEntries);
		
		// Both grids share one controller, so they play the same entrance animation when first
		// laid out.
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.grid_animation_controller);

		GridView deviceDependentGrid = (GridView)findViewById(R.id.main_device_dependent_grid);
		deviceDependentGrid.setAdapter(deviceDependentAdapter);
		deviceDependentGrid.setOnItemClickListener(this);
		deviceDependentGrid.setLayoutAnimation(controller);
		
		GridView deviceIndependentGrid = (GridView)findViewById(R.id.main_device_independent_grid);
		deviceIndependentGrid.setAdapter(deviceIndependentAdapter);
		deviceIndependentGrid.setOnItemClickListener(this);
		deviceIndependentGrid.setLayoutAnimation(controller);
		
		// Static storage locations are set again on every creation of this activity. Downloader
		// builds its cache file paths from this directory, so its cache methods depend on this
		// call having run.
		Favorites.setDir(getFilesDir());
		Downloader.setCacheDir(getCacheDir());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The cast holds because both grids were given a CategoriesAdapter, and the position is
		// relative to that adapter's own array.
		CategoriesAdapter adapter = (CategoriesAdapter)parent.getAdapter();
		CategoriesItem menuItem = adapter.getItem(position);
		
		Intent intent = new Intent(this, ViewForumActivity.class);
		// The forum screen receives the F value from getFValue with this activity's Resources,
		// plus the label text from textResourceId as the displayed forum name.
		intent.putExtra(ViewForumActivity.KEY_INITIAL_F, menuItem.getFValue(getResources()));
		intent.putExtra(ViewForumActivity.KEY_FORUM_NAME, getResources().getString(menuItem.textResourceId));
		startActivity(intent);
	}
}
