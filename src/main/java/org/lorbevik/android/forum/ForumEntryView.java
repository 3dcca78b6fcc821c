/*
 * A row view for one forum entry that fills its title and description when it is built and keeps
 * the entry so a click handler can get it back through getForumEntry.
 */
package org.lorbevik.android.forum;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.data.ForumEntry;

/**
 * <p>View for a given {@link ForumEntry}.</p>
 */
public class ForumEntryView extends LinearLayout {
  private final ForumEntry forumEntry;

  public ForumEntryView(Context context, ForumEntry forumEntry) {
    super(context);
    this.forumEntry = forumEntry;
    // Inflates the layout as children of this view, which is what lets the findViewById calls
    // below find the title and description.
    inflate(context, R.layout.forum_entry, this);
    ((TextView) findViewById(R.id.forum_entry_title)).setText(forumEntry.getTitle());
    ((TextView) findViewById(R.id.forum_entry_description)).setText(forumEntry.getDescription());
  }

  public ForumEntry getForumEntry() {
    return forumEntry;
  }
}
