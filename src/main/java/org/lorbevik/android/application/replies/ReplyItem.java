/*
 * A list row that inflates the reply_item layout into itself and fills its author and message text
 * from the given Reply.
 */
package org.lorbevik.android.application.replies;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.data.Reply;

public class ReplyItem extends LinearLayout {

	public ReplyItem(Context context, Reply reply) {
		super(context);

		// Inflating into this makes the layout's views its children, so the findViewById calls
		// below can find them.
		View.inflate(context, R.layout.reply_item, this);

		((TextView) findViewById(R.id.reply_item_author)).setText(reply.getAuthor());
		((TextView) findViewById(R.id.reply_item_message)).setText(reply.getMessage());
	}

}
