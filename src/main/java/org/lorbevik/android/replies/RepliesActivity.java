/*
 * Shows the replies of one forum topic as a scrolling list and fetches further pages as the user
 * nears the end. The title and the first page URL arrive as intent extras. Each downloaded page is
 * appended to replyPages and its replies to the adapter. The newest page tells onScroll how many
 * pages exist and which start offset to request next. Tapping a reply offers the links in it, and
 * the post button first asks for a login when there is no logged-in session.
 */
package org.lorbevik.android.replies;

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

public class RepliesActivity extends LorbevikActivity implements ReplyPageCallback,
        AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * These keys are read in onCreate. KEY_URL is read again in onScroll to build the request for
     * each later page.
     */
    public static final String KEY_TITLE = "org.lorbevik.android.activities.RepliesActivity.TITLE";
    public static final String KEY_URL = "org.lorbevik.android.activities.RepliesActivity.URL";
    
    /**
     * Pages are kept in download order, and only the last one is consulted, through getCurrent.
     */
    private final List<ReplyPage> replyPages = new ArrayList<ReplyPage>();
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replies);
        
        // The starting intent must carry both extras; getExtras returns null when it has none.
        final Bundle extras = getIntent().getExtras();
        final String title = extras.getString(KEY_TITLE);
        final String url = extras.getString(KEY_URL);
        
        ((TextView) findViewById(R.id.replies_header_text)).setText(title);
        
        final ListView list = (ListView) findViewById(R.id.replies_list);
        list.setAdapter(new RepliesAdapter(this));
        list.setOnScrollListener(this);
        list.setOnItemClickListener(this);
        
        // The first page is requested with the bare URL; later pages add a start offset in
        // onScroll.
        final ReplyPageTask task = new ReplyPageTask(this, url);
        TaskQueue.getInstance().execute(task);
        
        findViewById(R.id.replies_post_comment_button).setOnClickListener(this);
    }
    
    @Override
    public void onError(final String errorMessage) {
    }
    
    @Override
    public void replyPageDownloaded(final ReplyPage page) {
        // The page is stored before its replies reach the adapter, so the next scroll callback
        // sees its offset and page count. adapter.add also drops the trailing loading row.
        replyPages.add(page);
        
        final ListView list = (ListView) findViewById(R.id.replies_list);
        final RepliesAdapter adapter = (RepliesAdapter) list.getAdapter();
        adapter.add(page.getReplies());
    }
    
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
            final int visibleItemCount, final int totalItemCount) {
        
        // Nothing is shown or fetched until the first page has arrived.
        final ReplyPage replyPage = getCurrent();
        if (replyPage != null) {
            final int page = replyPage.getPage();
            final int maxPage = replyPage.getMaxPage();
            final int nextPageStart = replyPage.getNextPageStart();
            final int lastVisibleItem = firstVisibleItem + visibleItemCount;
            // lastVisibleItem is one past the last visible row, and 15 rows make one page. For
            // example, firstVisibleItem 20 with 8 visible rows gives 28 / 15 + 1 = 2.
            final int currentPage = lastVisibleItem / 15 + 1; // 15 replies per page
            
            // Update the number of pages.
            final TextView info = (TextView) findViewById(R.id.replies_page_info);
            info.setText(new StringBuilder(String.valueOf(currentPage)).append(" of ")
                    .append(maxPage).toString());
            info.setVisibility(View.VISIBLE);
            
            // Get the next page?
            final TaskQueue queue = TaskQueue.getInstance();
            // A fetch starts when the visible end reaches at least totalItemCount - 1, more pages
            // remain, and no page task is running. The running check stops repeated scroll
            // callbacks from queuing the same page twice.
            if (lastVisibleItem > totalItemCount - 2 && page < maxPage
                    && !queue.isRunning(ReplyPageTask.class)) {
                String url = getIntent().getExtras().getString(KEY_URL);
                // For example, a base URL ending in "?t=5" with nextPageStart 15 becomes
                // "?t=5&start=15".
                url = new StringBuilder(String.valueOf(url)).append("&start=").append(nextPageStart).toString();
                
                final ListView list = (ListView) findViewById(R.id.replies_list);
                final RepliesAdapter adapter = (RepliesAdapter) list.getAdapter();
                // A placeholder row is appended now, and adapter.add removes it when the page
                // arrives.
                adapter.addLoadingView();
                
                final ReplyPageTask task = new ReplyPageTask(this, url);
                queue.execute(task);
            }
        }
    }
    
    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {

    }
    
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.replies_post_comment_button:
            final Session session = Session.getCurrentSession();
            // With no session, or one that is not logged in, a login dialog is shown first. Its
            // listener posts only when it receives a non-null session.
            if (session == null || !session.isLoggedIn()) {
                // Log in first.
                new LoginDialog(this, new LoginDialog.OnFinishListener() {
                    public void loginFinished(final Session session) {
                        if (session != null) {
                            // Now let's post the comment. ;)
                            postReply();
                        }
                    }
                }).show();
            }
            else {
                postReply();
            }
            break;
        }
    }
    
    public ReplyPage getCurrent() {
        // Returns null until a page has been downloaded.
        return replyPages.size() > 0 ? replyPages.get(replyPages.size() - 1) : null;
    }
    
    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int position,
            final long id) {
        final RepliesAdapter adapter = (RepliesAdapter) parent.getAdapter();
        final Object item = adapter.getItem(position);
        if (item instanceof Reply) {
            final Reply reply = (Reply) item;
            
            // Find potential links within the message.
            final List<URL> urls = new ArrayList<URL>();
            final String[] tokens = reply.getMessage().split(" ");
            for (final String token : tokens) {
                if (token.contains("http://")) {
                    // Potential link.
                    String url = token.substring(token.indexOf("http://"));
                    // Candidates that java.net.URL rejects are skipped without notice.
                    try {
                        urls.add(new URL(url));
                    }
                    catch (final MalformedURLException e) {
                        // Not a valid URL.
                    }
                }
            }
            
            // With no links found, tapping a reply does nothing.
            if (urls.size() > 0) {
                // Found at least one link inside the message.
                String[] items = new String[urls.size()];
                for (int i = 0; i < urls.size(); i++) {
                    // The dialog entries keep the order of urls, so the listener's "which" indexes
                    // straight back into items.
                    items[i] = urls.get(i).toExternalForm();
                }
                
                final AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.replies_open_link);
                b.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(items[which]));
                        
                        // The chooser, with no title, lets the user pick which app opens the link.
                        final Intent router = Intent.createChooser(intent, null);
                        startActivity(router);
                    }
                });
                b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                });
                
                b.create().show();
            }
        }
    }
    
    private void postReply() {
        Log.d("lorbevik.org", "posting comment...");
    }
}
