/*
 * Holds the reply list's rows in one mixed list of Reply objects, plus a String marker that stands
 * for a loading row. addLoadingView appends the marker, and add removes a trailing marker before
 * appending a new batch, so a downloaded page replaces the spinner. getView builds a new row view
 * on every call.
 */
package org.lorbevik.android.replies;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.common.data.Reply;

public class RepliesAdapter extends BaseAdapter {
    private final Context context;
    
    private final List<Object> replies = new ArrayList<Object>();
    
    public RepliesAdapter(final Context context) {
        this.context = context;
    }
    
    public int getCount() {
        return replies.size();
    }
    
    public Object getItem(final int position) {
        return replies.get(position);
    }
    
    public long getItemId(final int position) {
        return position;
    }
    
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = null;
        
        final Object item = getItem(position);
        if (item instanceof Reply) {
            view = new ReplyItem(context, (Reply) item);
        }
        else if (item instanceof String) {
            // Any String item, whatever its text, is drawn as the loading row.
            view = View.inflate(context, R.layout.loading_item, null);
        }
        
        return view;
    }
    
    public void add(final Reply... repl) {
        removeLoadingView();
        
        for (final Reply r : repl) {
            replies.add(r);
        }
        notifyDataSetChanged();
    }
    
    public void addLoadingView() {
        replies.add("");
        notifyDataSetChanged();
    }
    
    private void removeLoadingView() {
        // Only the last element is checked, so a marker is removed only when it is at the end.
        if (replies.size() > 0) {
            final Object last = replies.get(replies.size() - 1);
            if (last instanceof String) {
                replies.remove(replies.size() - 1);
            }
        }
    }
}
