/*
 * Lists forum entries after passing them once through Util.filterEntries at construction, so
 * positions and counts refer to the filtered array. Each call to getView builds a fresh
 * ForumEntryView and ignores convertView.
 */
package org.lorbevik.android.forum;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.data.ForumEntry;

/**
 * <p>Individual forum entry adapter.</p>
 */
public class ForumsListAdapter extends BaseAdapter {
  private final Context context;
  private final ForumEntry[] entries;

  public ForumsListAdapter(Context context, ForumEntry[] entries) {
    this.context = context;
    // The entries are filtered once here and cannot change afterward, since the field is final and
    // no method replaces it.
    this.entries = Util.filterEntries(entries);
  }

  @Override
  public int getCount() {
    return entries.length;
  }

  @Override
  public ForumEntry getItem(int position) {
    return entries[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return new ForumEntryView(context, getItem(position));
  }
}
