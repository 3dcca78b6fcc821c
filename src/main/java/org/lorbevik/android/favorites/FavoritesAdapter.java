/*
 * Backs the favorites list with a fixed array of applications and builds one FavoriteItem row per
 * application up front. getView ignores convertView and returns the prebuilt row for the position,
 * so state set on a row, such as the update marker, stays with it.
 */
package org.lorbevik.android.favorites;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.lorbevik.android.common.data.Application;

public class FavoritesAdapter extends BaseAdapter {
    private final Application[] apps;
    private final FavoriteItem[] items;
    
    public FavoritesAdapter(final Context context, final Application[] apps) {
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
    public Application getItem(final int position) {
        return apps[position];
    }
    
    @Override
    public long getItemId(final int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return items[position];
    }
}
