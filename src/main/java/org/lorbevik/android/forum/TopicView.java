/*
 * A topic row that shows the title, author and a post time made relative to today, and starts
 * loading the topic image in the background. The optional suffix constructor compares the post
 * time with a stored latest value and shows a new marker. The image task runs on TaskQueue, and
 * its result comes back through onTopicImageLoaded. The task is cancelled when the view is
 * detached.
 */
package org.lorbevik.android.forum;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.callbacks.LoadTopicImageCallback;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.common.tasks.LoadTopicImageTask;
import org.lorbevik.android.common.tasks.TaskQueue;

/**
 * <p>Forum topic view.</p>
 */
public class TopicView extends LinearLayout implements LoadTopicImageCallback {
  private LoadTopicImageTask topicImageTask = null;
  private boolean newItem = false;
  /**
   * The post time in milliseconds, or -1 when the suffix constructor was not used or the time
   * could not be parsed.
   */
  private long date = -1L;

  public TopicView(Context context, Topic topic) {
    super(context);
    init(topic);
  }

  public TopicView(Context context, Topic topic, String suffix) {
    super(context);
    init(topic);

    // When latest is -1, every topic counts as new.
    long latest = new Settings(context).getLatest(suffix);

    try {
      // Only the default format is tried here, with no "yyyy-MM-dd HH:mm" fallback, so a time in
      // that form leaves date at -1. The topic then counts as new only when latest is -1.
      Date d = Util.parseDate(topic.getTime());
      date = d.getTime();
    } catch (ParseException pe) {
    }

    if (latest == -1 || date > latest) {
      findViewById(R.id.topic_view_new).setVisibility(View.VISIBLE);
      newItem = true;
    }
  }

  public boolean isNewItem() {
    return newItem;
  }

  public long getDate() {
    return date;
  }

  private void init(Topic topic) {
    inflate(getContext(), R.layout.topic_view, this);

    ((TextView) findViewById(R.id.topic_view_title)).setText(topic.getTitle());
    ((TextView) findViewById(R.id.topic_view_author)).setText(topic.getAuthor());

    // The task is kept in a field so onDetachedFromWindow can cancel it.
    topicImageTask = new LoadTopicImageTask(topic, this);
    TaskQueue.getInstance().execute(topicImageTask);

    Date d = null;
    // If the default format fails, the fixed pattern is tried. If both fail, the raw time string
    // is shown unchanged.
    try {
      d = Util.parseDate(topic.getTime());
    } catch (Exception e) {
      try {
        d = Util.parseDate(topic.getTime(), "yyyy-MM-dd HH:mm");
      } catch (Exception e2) {
      }
    }

    TextView tv = (TextView) findViewById(R.id.topic_view_posttime);
    if (d != null) {
      tv.setText(getDateString(d));
    } else {
      tv.setText(topic.getTime());
    }
  }

  private String getDateString(Date d) {
    String s;

    if (d == null) {
      s = "";
    } else {
      int[] today = getDateElements(System.currentTimeMillis());
      int[] then = getDateElements(d.getTime());

      // Today and Yesterday apply only within the current year and month. For example, on 15 March
      // a post from 14 March matches yesterday's day 14 and shows Yesterday, but on 1 March a post
      // from 28 February differs in month and goes to formatDate.
      if (today[0] == then[0] && today[1] == then[1]) {
        if (today[2] == then[2]) {
          return "Today";
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.DAY_OF_MONTH, -1);

        int[] yesterday = getDateElements(c.getTimeInMillis());
        if (yesterday[2] == then[2]) {
          return "Yesterday";
        }
      }

      s = Util.formatDate(d);
    }

    return s;
  }

  /**
   * Returns year, month and day of month in the default time zone. Month is zero-based, as
   * Calendar gives it, but it is only compared, never shown.
   */
  private int[] getDateElements(long d) {
    int[] elements = new int[3];

    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(d);

    elements[0] = c.get(Calendar.YEAR);
    elements[1] = c.get(Calendar.MONTH);
    elements[2] = c.get(Calendar.DAY_OF_MONTH);

    return elements;
  }

  @Override
  public void onError(String errorMessage) {
  }

  @Override
  public void onTopicImageLoaded(Topic topic, Bitmap bmp) {
    // A null bitmap leaves the image view as the layout defines it.
    if (bmp != null) {
      ImageView iv = (ImageView) findViewById(R.id.topic_view_image);
      iv.setImageBitmap(bmp);
      iv.setVisibility(View.VISIBLE);

      Log.d("lorbevik.org", "image downloaded: " + bmp.getWidth() + "x" + bmp.getHeight());
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Cancelling on detach keeps a late result from reaching a view that is gone, and clearing the
    // field prevents a second cancel.
    if (topicImageTask != null && !topicImageTask.isCancelled()) {
      topicImageTask.cancel(true);
      topicImageTask = null;
    }
  }
}
