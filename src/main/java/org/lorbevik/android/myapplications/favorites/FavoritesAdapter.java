/*
 * Adapts an array of applications to a list, building one row view for each application up front
 * and handing back that same view for its position, so changes made to a row later stay on screen.
 */
package org.lorbevik.android.myapplications.favorites;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.lorbevik.android.common.data.Application;

public class FavoritesAdapter extends BaseAdapter {

	private final Application[] apps;

	/**
	 * Parallel to apps: items[i] is the row built for apps[i].
	 */
	private final FavoriteItem[] items;

	public FavoritesAdapter(Context context, Application[] apps) {
		this.apps = apps;

		items = new FavoriteItem[apps.length];
		for (int i = 0; i < apps.length; i++) {
			items[i] = new FavoriteItem(context, apps[i]);
		}
	}

	@Override
	public int getCount() {
		return apps.length;
	}

	@Override
	public Application getItem(int position) {
		return apps[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items[position];
	}

}
