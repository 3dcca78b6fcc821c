/*
 * A row view for one reply, inflated from its layout and filled once with the reply's author and
 * message at construction.
 */
package org.lorbevik.android.replies;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.data.Reply;

public class ReplyItem extends LinearLayout {
    public ReplyItem(final Context context, final Reply r) {
        super(context);
        inflate(context, R.layout.reply_item, this);
        
        ((TextView) findViewById(R.id.reply_item_author)).setText(r.getAuthor());
        ((TextView) findViewById(R.id.reply_item_message)).setText(r.getMessage());
    }
}
