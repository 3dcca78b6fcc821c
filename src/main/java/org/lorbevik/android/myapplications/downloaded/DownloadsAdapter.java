/*
 * Backs a list widget with a List of DownloadedItem, creating one DownloadsListItem row per
 * position.
 */
package org.lorbevik.android.myapplications.downloaded;

import java.util.List;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.lorbevik.android.common.data.DownloadedItem;

/**
 * Adapter of the downloads list: one DownloadsListItem row per downloaded item.
 */
public class DownloadsAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept by reference, so each call reads the list's current size and contents.
     */
    private final List<DownloadedItem> items;
    
    public DownloadsAdapter(final Context context, final List<DownloadedItem> items) {
        this.context = context;
        this.items = items;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    @Override
    public DownloadedItem getItem(final int position) {
        return items.get(position);
    }
    
    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they shift when items are removed from the list.
        return position;
    }
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Builds a new row on every call and ignores convertView.
        return new DownloadsListItem(context, items.get(position));
    }
}
