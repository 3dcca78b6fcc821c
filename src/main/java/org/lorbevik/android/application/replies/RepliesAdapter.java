/*
 * Feeds the replies list from one list that mixes Reply objects with String placeholders; a
 * placeholder is drawn as a loading row. addLoadingView appends a placeholder, and add drops a
 * trailing placeholder before appending replies. Both notify the list so it redraws.
 */
package org.lorbevik.android.application.replies;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.common.data.Reply;

public class RepliesAdapter extends BaseAdapter {

	/**
	 * Holds Reply items and "" placeholders, in display order.
	 */
	private final List<Object> replies;
	private final Context context;

	public RepliesAdapter(Context context) {
		this.replies = new ArrayList<Object>();
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;

		// A new view is built for every call; convertView is never reused.
		Object item = this.getItem(position);

		if (item instanceof Reply) {
			Reply reply = (Reply) this.getItem(position);
			view = new ReplyItem(context, reply);
		} else if (item instanceof String) {
			view = View.inflate(context, R.layout.loading_item, null);
		}

		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return replies.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return replies.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids are not stable when items change.
		return position;
	}

	/**
	 * add replies to this adapter
	 * 
	 * @param repl
	 */
	public void add(Reply... repl) {
		// Runs before the new replies are appended, so the placeholder leaves the end and never
		// sits between pages.
		removeLoadingView();

		for (Reply r : repl) {
			replies.add(r);
		}
		notifyDataSetChanged();
	}

	/**
	 * add a dummy loading view
	 */
	public void addLoadingView() {
		replies.add("");
		notifyDataSetChanged();
	}

	/**
	 * remove the loading view from the adapter, this is a hack
	 */
	private void removeLoadingView() {
		// Removes only a String in the last slot; an empty list or a Reply at the end is left
		// alone.
		if (replies.size() > 0) {
			Object last = replies.get(replies.size() - 1);
			if (last instanceof String) {
				replies.remove(replies.size() - 1);
			}
		}
	}

}
