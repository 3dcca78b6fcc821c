/*
 * Lists a topic's replies and loads further pages as the user nears the end of the list. onCreate
 * queues the first ReplyPageTask for the URL in the extras; each page that arrives is stored in
 * replyPages and its replies are appended to the adapter. onScroll uses the newest page to show a
 * "current of max" label and to decide whether to add a loading row and queue the next page.
 * Tapping a reply offers the http links in its message in a chooser. The post button asks the user
 * to log in first when there is no logged-in session.
 */
package org.lorbevik.android.application.replies;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.callbacks.ReplyPageCallback;
import org.lorbevik.android.common.data.Reply;
import org.lorbevik.android.common.data.ReplyPage;
import org.lorbevik.android.common.login.LoginDialog;
import org.lorbevik.android.common.login.Session;
import org.lorbevik.android.common.tasks.ReplyPageTask;
import org.lorbevik.android.common.tasks.TaskQueue;

public class RepliesActivity extends LorbevikActivity implements ReplyPageCallback, AbsListView.OnScrollListener,
		View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String KEY_TITLE = "org.lorbevik.android.activities.RepliesActivity.TITLE";
	public static final String KEY_URL = "org.lorbevik.android.activities.RepliesActivity.URL";
	/**
	 * Pages in arrival order; the last one is the newest and supplies the paging numbers through
	 * getCurrent.
	 */
	private final List<ReplyPage> replyPages = new ArrayList<ReplyPage>();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.replies);

		Bundle bundle = this.getIntent().getExtras();
		String title = bundle.getString(KEY_TITLE);
		String topicUrl = bundle.getString(KEY_URL);

		((TextView) this.findViewById(R.id.replies_header_text)).setText(title);

		ListView list = (ListView) findViewById(R.id.replies_list);
		list.setAdapter(new RepliesAdapter(this));
		list.setOnScrollListener(this);
		list.setOnItemClickListener(this);

		// The first page is fetched from the topic URL exactly as given in the extras.
		ReplyPageTask task = new ReplyPageTask(this, topicUrl);
		TaskQueue.getInstance().execute(task);

		findViewById(R.id.replies_post_comment_button).setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.lorbevik.android.common.LorbevikActivity#onError(java.lang.String)
	 */
	@Override
	public void onError(String errorMessage) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.lorbevik.android.common.callbacks.ReplyPageCallback#replyPageDownloaded(org.lorbevik.android.common.data .ReplyPage)
	 */
	@Override
	public void replyPageDownloaded(ReplyPage page) {
		replyPages.add(page);

		ListView list = (ListView) findViewById(R.id.replies_list);
		RepliesAdapter adapter = (RepliesAdapter) list.getAdapter();

		// The adapter removes a trailing loading row before it appends, so the placeholder added
		// in onScroll goes away when the page arrives.
		adapter.add(page.getReplies());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Null until the first page arrives, so the label and paging stay inactive until then.
		ReplyPage replyPage = getCurrent();

		if (replyPage != null) {
			int page = replyPage.getPage();
			int maxPage = replyPage.getMaxPage();
			int nextPageStart = replyPage.getNextPageStart();

			// One past the last visible row.
			int endIndex = firstVisibleItem + visibleItemCount;

			// Counts 15 rows per page: with firstVisibleItem 20 and 8 rows visible, endIndex is
			// 28, 28 / 15 = 1, and the label shows page 2.
			int currentPage = (endIndex / 15) + 1;

			TextView info = (TextView) findViewById(R.id.replies_page_info);
			info.setText(currentPage + " of " + maxPage);
			info.setVisibility(View.VISIBLE);

			// load next page...
			TaskQueue queue = TaskQueue.getInstance();
			// Loads only when the last visible row is within two rows of the end, the newest page
			// is not the last, and no ReplyPageTask is running; that last check stops repeated
			// scroll callbacks from queuing the same page twice. For example, with 30 rows,
			// endIndex 29 > 28 triggers a load.
			if (endIndex > totalItemCount - 2 && (page < maxPage) && !queue.isRunning(ReplyPageTask.class)) {

				String topicUrl = this.getIntent().getExtras().getString(KEY_URL);
				// The topic URL must already have a query string, because the offset is appended
				// with '&'.
				topicUrl += "&start=" + nextPageStart;

				ListView list = (ListView) findViewById(R.id.replies_list);
				RepliesAdapter adapter = (RepliesAdapter) list.getAdapter();
				// The loading row is added before the task is queued, so it shows while the page
				// downloads.
				adapter.addLoadingView();

				ReplyPageTask task = new ReplyPageTask(this, topicUrl);
				queue.execute(task);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.replies_post_comment_button:
			Session session = Session.getCurrentSession();

			// With no session or a logged-out one, the reply is posted only if the login dialog
			// finishes with a non-null session.
			if (session == null || !session.isLoggedIn()) {
				new LoginDialog(this, new LoginDialog.OnFinishListener() {
					@Override
					public void loginFinished(Session session) {
						if (session != null) {
							postReply();
						}
					}
				}).show();
			} else {
				postReply();
			}
		}
	}

	public ReplyPage getCurrent() {
		return replyPages.size() > 0 ? replyPages.get(replyPages.size() - 1) : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
	 * long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		RepliesAdapter adapter = (RepliesAdapter) parent.getAdapter();
		Object itemAt = adapter.getItem(position);

		// Loading rows hold Strings, so taps on them are ignored here.
		if (itemAt instanceof Reply) {
			Reply reply = (Reply) itemAt;

			final List<URL> urls = new ArrayList<URL>();

			String[] split = reply.getMessage().split(" ");

			for (String s : split) {
				if (s.contains("http://")) {
					s = s.substring(s.indexOf("http://"));
					try {
						URL url = new URL(s);
						urls.add(url);
					} catch (MalformedURLException ignored) {
					}
				}
			}

			// The dialog appears only if at least one link was found.
			if (urls.size() > 0) {
				final String[] items = new String[urls.size()];
				for (int i = 0; i < urls.size(); i++) {
					items[i] = urls.get(i).toExternalForm();
				}

				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle(R.string.replies_open_link);
				b.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(items[which]));

						// A chooser with a null title lets the user pick the app that opens the
						// link each time.
						intent = Intent.createChooser(intent, null);
						startActivity(intent);

					}
				});

				b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				b.create().show();
			}
		}
	}

	private void postReply() {
		// Only writes a debug log entry for now.
		Log.d("lorbevik.org", "posting comment...");
	}

}
