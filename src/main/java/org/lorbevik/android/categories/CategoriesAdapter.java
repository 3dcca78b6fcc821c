/*
 * Feeds a grid or list widget from a fixed array of CategoriesItem values. For each position it
 * builds a new CategoriesView from that item's image resource, text resource and fId fields.
 */
package org.lorbevik.android.categories;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.lorbevik.android.common.data.CategoriesItem;

/**
 * Adapter of a categories grid: one CategoriesView tile per CategoriesItem.
 */
public class CategoriesAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held as given, not copied. getCount reads its length, so a null array fails on first use.
     */
    private final CategoriesItem[] items;
    
    public CategoriesAdapter(final Context context, final CategoriesItem[] items) {
        this.context = context;
        this.items = items;
    }
    
    @Override
    public int getCount() {
        return items.length;
    }
    
    @Override
    public CategoriesItem getItem(final int position) {
        return items[position];
    }
    
    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so ids stay stable only while the array order stays the
        // same.
        return position;
    }
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        CategoriesItem item = items[position];
        // convertView is never reused, so every call, including those made while scrolling, builds
        // a new tile.
        return new CategoriesView(context, item.imageResourceId, item.textResourceId, item.fId);
    }
}
