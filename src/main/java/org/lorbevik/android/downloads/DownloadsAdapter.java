/*
 * Shows the download queue as a list of Intents, reading each row's title and URL from the intent
 * extras. A checked array runs parallel to the items and is reset whenever the items are replaced.
 * The action mode picks which control each row shows: a checkbox when selecting, a cancel icon
 * when deleting, and neither otherwise. The row icon shows whether DownloadQueue reports that
 * intent as running.
 */
package org.lorbevik.android.downloads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.lorbevik.android.R;
import org.lorbevik.android.common.downloads.DownloadQueue;
import org.lorbevik.android.common.downloads.DownloaderService;

/**
 * <p>Download queue adapter.</p>
 */
public class DownloadsAdapter extends BaseAdapter {
  private final Context context;
  private Intent[] items;
  /**
   * Indexed by position like items, so both arrays must always have the same length; setItems
   * keeps them in step.
   */
  private boolean[] checked;
  /**
   * One of the ACTION_ constants below; it starts as ACTION_NONE, so neither the checkbox nor the
   * delete icon shows at first.
   */
  private int action = ACTION_NONE;

  public static final int ACTION_NONE = -1;
  public static final int ACTION_SELECTION = 0;
  public static final int ACTION_DELETE = 1;

  public DownloadsAdapter(Context context) {
    this.context = context;
    this.items = new Intent[] {};
    this.checked = new boolean[] {};
  }

  @Override
  public int getCount() {
    return this.items.length;
  }

  @Override
  public Intent getItem(int position) {
    return items[position];
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids are not stable across calls to setItems.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v;
    ViewHolder viewHolder;

    // A new row is inflated only when there is no view to recycle, and its child views are cached
    // in the tag. A recycled row reuses that cache instead of calling findViewById again.
    if (convertView == null) {
      v = View.inflate(context, R.layout.my_downloads_listitem, null);

      viewHolder = new ViewHolder();
      viewHolder.icon = (ImageView) v.findViewById(R.id.my_downloads_listitem_icon);
      viewHolder.title = (TextView) v.findViewById(R.id.my_downloads_listitem_title);
      viewHolder.url = (TextView) v.findViewById(R.id.my_downloads_listitem_url);
      viewHolder.checkBox = (CheckBox) v.findViewById(R.id.my_downloads_listitem_checkbox);
      viewHolder.delete = (ImageView) v.findViewById(R.id.my_downloads_listitem_cancel);
      v.setTag(viewHolder);
    } else {
      v = convertView;
      viewHolder = (ViewHolder) v.getTag();
    }

    Intent item = getItem(position);
    // Each item must carry extras holding the DownloaderService title and URL keys.
    Bundle extras = item.getExtras();
    String title = extras.getString(DownloaderService.KEY_TITLE);
    String url = extras.getString(DownloaderService.KEY_URL);

    viewHolder.title.setText(title);
    viewHolder.url.setText(url);
    // Visibility is set on every bind because recycled rows keep whatever state the previous
    // position left.
    viewHolder.checkBox.setVisibility(action == ACTION_SELECTION ? View.VISIBLE : View.GONE);
    viewHolder.checkBox.setChecked(this.checked[position]);
    viewHolder.delete.setVisibility(action == ACTION_DELETE ? View.VISIBLE : View.GONE);

    boolean running = DownloadQueue.getInstance().isRunning(item);
    int iconResId = running ? R.drawable.android : R.drawable.book;

    viewHolder.icon.setImageResource(iconResId);

    return v;
  }

  public void setItems(Intent[] items) {
    this.items = items;
    // A new array starts with every box unchecked for the new items.
    this.checked = new boolean[items.length];
    Arrays.fill(this.checked, false);
    notifyDataSetChanged();
  }

  public int getAction() {
    return action;
  }

  /**
   * This does not call notifyDataSetChanged, so rows already on screen keep their old controls
   * until the list is refreshed.
   */
  public void setAction(int action) {
    this.action = action;
  }

  private static final class ViewHolder {
    protected ImageView icon;
    protected TextView title;
    protected TextView url;
    protected CheckBox checkBox;
    protected ImageView delete;

    private ViewHolder() {
    }
  }
}
