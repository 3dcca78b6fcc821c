/*
 * A growing topic list whose last row may be a placeholder for loading. Topics are stored as Topic
 * objects, and the placeholder is a String, so getView tells them apart by type. add removes a
 * trailing placeholder before appending, which keeps the loading row at the end rather than
 * leaving it between pages. Topic rows show the new marker only when showNew was given, using the
 * suffix to look up the reference time.
 */
package org.lorbevik.android.forum;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.data.Topic;

/**
 * <p>Forum topic list adapter.</p>
 */
public class TopicListAdapter extends BaseAdapter {
  private final Context context;
  /**
   * Holds Object so Topic rows and the String placeholder can share one list.
   */
  private final List<Object> topics = new ArrayList<Object>();
  private final boolean showNew;
  private String suffix;

  public TopicListAdapter(Context context) {
    this.context = context;
    this.showNew = false;
    suffix = null;
  }

  public TopicListAdapter(Context context, boolean showNew, String suffix) {
    this.context = context;
    this.showNew = showNew;
    this.suffix = suffix;
  }

  /**
   * Only views built after this call use the new suffix; rows already created keep the old one.
   */
  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  @Override
  public int getCount() {
    return topics.size();
  }

  @Override
  public Object getItem(int position) {
    return topics.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = null;

    Object o = getItem(position);
    if (o instanceof Topic) {
      if (showNew) {
        // The suffix constructor compares the topic's time with the stored latest value to decide
        // whether to show the new badge.
        v = new TopicView(context, (Topic) o, suffix);
      } else {
        v = new TopicView(context, (Topic) o);
      }
    } else if (o instanceof String) {
      // a String entry stands for the trailing "loading" row
      v = View.inflate(context, R.layout.loading_item, null);
    }

    return v;
  }

  public void add(Topic... ts) {
    removeLoadingView();

    // Only topics that pass Util.filterTopics are appended.
    List<Topic> filtered = Util.filterTopics(ts);
    for (Topic t : filtered) {
      topics.add(t);
    }

    notifyDataSetChanged();
  }

  public void addLoadingView() {
    // Nothing checks for an existing placeholder, so two calls in a row leave two loading rows;
    // add then removes only the last one.
    topics.add("");
    notifyDataSetChanged();
  }

  private void removeLoadingView() {
    if (topics.size() > 0) {
      Object last = topics.get(topics.size() - 1);
      if (last instanceof String) {
        topics.remove(topics.size() - 1);
      }
    }
  }
}
