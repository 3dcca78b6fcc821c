/*
 * Shows a forum browser in which each history level is either a list of sub-forums or a paged list
 * of topics, and it also has a search-results mode. Downloads run as tasks on the shared TaskQueue
 * and report back through forumsListDownloaded, forumPageDownloaded and onError. A forums list
 * with entries is shown as sub-forums; an empty one makes the activity request that forum's first
 * topic page. Each topic page is appended to the list, and scrolling near the end requests the
 * next page from the offset the latest page reported. Tapping a topic opens ApplicationActivity,
 * and the back key pops one history level and shows it again.
 */
package org.lorbevik.android.forum;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.callbacks.ForumPageCallback;
import org.lorbevik.android.common.callbacks.ForumsListCallback;
import org.lorbevik.android.common.data.ForumEntry;
import org.lorbevik.android.common.data.ForumPage;
import org.lorbevik.android.common.data.ForumsList;
import org.lorbevik.android.common.data.HistoryItem;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.common.tasks.ForumPageTask;
import org.lorbevik.android.common.tasks.ForumsListTask;
import org.lorbevik.android.common.tasks.LorbevikTask;
import org.lorbevik.android.common.tasks.SearchTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.search.Search;

public class ViewForumActivity extends LorbevikActivity implements AdapterView.OnItemClickListener, ForumsListCallback,
        ForumPageCallback, AbsListView.OnScrollListener {
    /**
     * Intent extra keys read in onCreate. KEY_SEARCH must hold a Search object, KEY_URL a page
     * address, KEY_FORUM_NAME the first breadcrumb name, and KEY_INITIAL_F an int forum id.
     */
    public static final String KEY_INITIAL_F = "com.example.android.lorbevik.org.activities.ViewForum.INITIAL_F";
    public static final String KEY_FORUM_NAME = "com.example.android.lorbevik.org.activities.ViewForum.FORUM_NAME";
    public static final String KEY_URL = "com.example.android.lorbevik.org.activities.ViewForum.URL";
    public static final String KEY_SEARCH = "com.example.android.lorbevik.org.activities.ViewForum.SEARCH";

    /**
     * Breadcrumb stack whose last element is the level on screen. Each item can hold its
     * downloaded ForumsList, so returning to it needs no new request. onCreate always adds one
     * item, and the back key never removes the last one.
     */
    private final List<HistoryItem> history = new ArrayList<HistoryItem>();
    /**
     * Topic pages received for the current level, in arrival order. onScroll uses the last page to
     * decide whether more exist, and the whole list to work out which page is on screen.
     */
    private final List<ForumPage> forumPages = new ArrayList<ForumPage>();
    /**
     * Start offset of the page after the latest one, copied from ForumPage.getNextPageStart and
     * reset to 0 when a forums list arrives.
     */
    private int nextPageStart = 0;
    /**
     * Page address from the intent, or null. When set, onScroll overwrites it with each next-page
     * address, and the retry in onError fetches whatever it holds.
     */
    private String url;

    /**
     * Non-null only when the screen was opened with a search; it switches paging, reloads and the
     * error dialog into search mode.
     */
    private Search search = null;

    /**
     * Query suffix chosen in the sort dialog, null until one is picked.
     */
    private String sortBy = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_forum);

        ListView listView = (ListView) findViewById(R.id.view_forum_list);

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        Bundle extras = getIntent().getExtras();
        // A Search extra takes priority over a URL or forum id. Search results get f = -1 and type
        // SEARCH_RESULT, so they are never looked up as a forum.
        Object o = extras.get(KEY_SEARCH);
        if (o != null && o instanceof Search) {
            this.search = (Search) o;
            SearchTask task = new SearchTask(this, this.search);
            TaskQueue.getInstance().execute(task);

            HistoryItem item = new HistoryItem();
            item.name = "Search results";
            item.f = -1L;
            item.type = HistoryItem.SEARCH_RESULT;
            this.history.add(item);
        } else {
            this.url = extras.getString(KEY_URL);
            String forumName = extras.getString(KEY_FORUM_NAME);
            // getInt returns -1 when KEY_INITIAL_F is absent, and that value becomes the root
            // level's forum id.
            int initialF = extras.getInt(KEY_INITIAL_F, -1);

            HistoryItem item = new HistoryItem();
            item.name = forumName;
            item.type = HistoryItem.TOPIC_LIST;
            item.f = initialF;
            this.history.add(item);
            
            // With a page address the topic page is fetched directly, skipping the forums list;
            // otherwise loadCurrent downloads the list for initialF.
            if (this.url != null) {
            	ForumPageTask task = new ForumPageTask(this, this.url);
            	TaskQueue.getInstance().execute(task);
            } else {
            	this.loadCurrent();
            }
        }

        // The page counter stays hidden until a topic page arrives and updatePageInfo or onScroll
        // shows it.
        hidePageInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Constants.MENU_SORT_BY, Menu.NONE, R.string.sort_by);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Constants.MENU_SORT_BY:
                Resources r = this.getResources();
                // The order of these labels must match the which indexes below: 0 post time gives
                // t, 1 author a, 2 replies r, 3 subject s, 4 views v.
                String[] items = new String[] {
                        r.getString(R.string.post_time),
                        r.getString(R.string.author),
                        r.getString(R.string.replies),
                        r.getString(R.string.subject),
                        r.getString(R.string.Views)
                };

                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String sk = null;
                        switch (which) {
                            case 0:
                                sk = "t";
                                break;
                            case 1:
                                sk = "a";
                                break;
                            case 2:
                                sk = "r";
                                break;
                            case 3:
                                sk = "s";
                                break;
                            case 4:
                                sk = "v";
                                break;
                        }

                        if (sk != null) {
                            // Cleared pages make the next load start over from the first page.
                            // forumsListDownloaded appends sortBy to the first-page URL it builds,
                            // and onScroll to the URLs of the further pages.
                            sortBy = "&st=0&sk=" + sk + "&sd=d&sort=Go";
                            forumPages.clear();
                            loadCurrent();
                        }
                    }
                });
                AlertDialog a = dialog.create();
                a.show();
                break;
        }
        return true;
    }

    /**
     * Forum id of the top history item; history must not be empty.
     */
    private long getCurrentF() {
        HistoryItem item = this.history.get(this.history.size() - 1);
        return item.f;
    }

    /**
     * A cached forums list is replayed through forumsListDownloaded without a download; otherwise
     * downloadCurrent fetches it. After going back from a sub-forum, the parent's stored list is
     * therefore shown at once.
     */
    private void loadCurrent() {
        this.clearList();
        if (this.history.size() > 0) {
            HistoryItem item = this.history.get(this.history.size() - 1);
            if (item.forumsList != null) {
                this.forumsListDownloaded(item.forumsList);
            } else {
                this.downloadCurrent();
            }
        } else {
            this.downloadCurrent();
        }
    }

    /**
     * Queues a SearchTask in search mode, or a ForumsListTask for the current forum id, and drops
     * the stored pages so onScroll does not page from the previous content.
     */
    private void downloadCurrent() {
        this.clearList();

        LorbevikTask task;
        if (this.search != null) {
            task = new SearchTask(this, this.search);
        } else {
            task = new ForumsListTask(this, this.getCurrentF());
        }

        TaskQueue.getInstance().execute(task);
        this.forumPages.clear();
    }

    /**
     * Removing the adapter empties the list while a level loads; forumPageDownloaded then sees a
     * null adapter and creates a fresh TopicListAdapter.
     */
    private void clearList() {
        ListView listView = (ListView) findViewById(R.id.view_forum_list);
        listView.setAdapter(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Adapter adapter = parent.getAdapter();
        // The adapter type tells what is showing: a sub-forum tap pushes a new history level, a
        // topic tap opens the topic.
        if (adapter instanceof ForumsListAdapter) {
            ForumsListAdapter forumsListAdapter = (ForumsListAdapter) adapter;
            ForumEntry item = forumsListAdapter.getItem(position);

            HistoryItem historyItem = new HistoryItem();
            historyItem.name = item.getTitle();
            // The entry's getTopicId value becomes the new level's forum id; its type is not set
            // here but by forumsListDownloaded when it marks a sub-forum list.
            historyItem.f = item.getTopicId();

            this.history.add(historyItem);

            this.loadCurrent();
        } else if (adapter instanceof TopicListAdapter) {
            TopicListAdapter forumPageAdapter = (TopicListAdapter) adapter;
            Object item = forumPageAdapter.getItem(position);
            if (item instanceof Topic) {
                Topic currentTopic = (Topic) item;

                // Only the query part of the link, from the ? onward, is kept. For a link ending
                // in viewtopic.php?t=5 the suffix is ?t=5, which is passed both alone and appended
                // to the fixed topic script address.
                String link = currentTopic.getLink();
                int queryStart = link.indexOf("?");
                String suffix = link.substring(queryStart);

                Intent intent = new Intent(ViewForumActivity.this, ApplicationActivity.class);
                intent.putExtra(ApplicationActivity.KEY_SUFFIX, suffix);
                intent.putExtra(ApplicationActivity.KEY_URL,
                        "http://app2.lorbevik.org/viewtopic.php" + suffix);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back pops one level while more than one remains, reloads the new top level and returns
        // true to consume the key. At the root it finishes the activity and still passes the key
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.history.size() > 1) {
                this.history.remove(this.history.size() - 1);
                // The page counter is hidden because the level being restored may be a sub-forum
                // list with no pages.
                this.hidePageInfo();
                this.loadCurrent();
                return result;
            }
            this.finish();
        }
        result = super.onKeyDown(keyCode, event);

        return result;
    }

    private void hidePageInfo() {
        View view = findViewById(R.id.view_forum_page_info);
        view.setVisibility(View.GONE);
    }

    /**
     * Shows the page numbers of fp, for example 2 of 7.
     */
    private void updatePageInfo(ForumPage fp) {
        int page = fp.getPage();
        int maxPage = fp.getMaxPage();

        TextView infoView = (TextView) findViewById(R.id.view_forum_page_info);
        infoView.setText(page + " of " + maxPage);
        infoView.setVisibility(View.VISIBLE);
    }

    /**
     * Joins history names with " > ", e.g. Forums > Games > Strategy, with no separator after the
     * last name.
     */
    private void updateHistoryText() {
        StringBuilder historyText = new StringBuilder();
        for (int i = 0; i < this.history.size(); i++) {
            HistoryItem hi = this.history.get(i);
            historyText.append(hi.name);

            if (i < this.history.size() - 1) {
                historyText.append(" > ");
            }
        }
        ((TextView) findViewById(R.id.view_forum_history)).setText(historyText.toString());
    }

    @Override
    public void forumsListDownloaded(ForumsList forumsList) {
        // A new list restarts paging: the offset and stored pages are reset, and the list is
        // cached in the top history item so loadCurrent can replay it.
        this.nextPageStart = 0;
        this.forumPages.clear();
        this.history.get(this.history.size() - 1).forumsList = forumsList;

        ForumEntry[] entries = forumsList.getForumEntries();
        // A FORUM_LIST level holds sub-forums. With no entries, the forum is taken to hold
        // topics, and its first page (start=0) is requested instead.
        if (entries.length > 0) {
            this.history.get(this.history.size() - 1).type = HistoryItem.FORUM_LIST;
            this.updateHistoryText();

            ForumsListAdapter adapter = new ForumsListAdapter(this, entries);
            ListView listView = (ListView) findViewById(R.id.view_forum_list);
            listView.setAdapter(adapter);
            listView.startLayoutAnimation();
        } else {
            this.clearList();

            // For forum 12 this builds the listing script address with f set to 12 and start to 0
            // through Util.createURL, then adds the sort suffix when one is chosen.
            String[] names = new String[] { "f", "start" };
            long[] values = new long[] { this.getCurrentF(), 0 };
            String u = Util.createURL("http://app2.lorbevik.org/forumsapp.php", names, values)
                + (this.sortBy == null ? "" : this.sortBy);
            ForumPageTask task = new ForumPageTask(this, u);
            TaskQueue.getInstance().execute(task);
        }

    }

    @Override
    public void forumPageDownloaded(ForumPage forumPage) {
        // Each page is stored before the topic check, so an empty page is kept too.
        this.forumPages.add(forumPage);

        ListView listView = (ListView) findViewById(R.id.view_forum_list);

        Topic[] topics = forumPage.getTopics();
        // An empty page is reported through onError, whose dialog offers a retry or, in search
        // mode, closes the screen.
        if (topics.length == 0) {
            this.onError("No results found.");
        } else {
            ListAdapter currentAdapter = listView.getAdapter();
            // An attached topic adapter is extended so later pages appear below earlier ones; a
            // null adapter or a forums adapter is replaced by a new TopicListAdapter.
            if (currentAdapter != null && !(currentAdapter instanceof ForumsListAdapter)) {
                TopicListAdapter forumPageAdapter = (TopicListAdapter) currentAdapter;
                forumPageAdapter.add(topics);
            } else {
                TopicListAdapter forumPageAdapter = new TopicListAdapter(this);
                forumPageAdapter.add(topics);
                listView.setAdapter(forumPageAdapter);
                listView.startLayoutAnimation();
            }

            updateHistoryText();
            updatePageInfo(forumPage);

            // onScroll builds the next request from this offset.
            this.nextPageStart = forumPage.getNextPageStart();
        }
    }

    @Override
    public void onError(String errorMessage) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.error);

        // A null message falls back to the generic download error string.
        if (errorMessage == null) {
            ad.setMessage(R.string.download_error_message);
        } else {
            ad.setMessage(errorMessage);
        }

        // In search mode the only button closes the screen. Otherwise Yes retries the current
        // level (a screen opened with a page address fetches that address again) and No just
        // dismisses.
        if (this.search != null) {
            ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ViewForumActivity.this.finish();
                }
            });
        } else {
            ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (url != null) {
                        TaskQueue.getInstance().execute(new ForumPageTask(ViewForumActivity.this, url));
                    } else {
                        loadCurrent();
                    }
                }
            });
            ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog a = ad.create();
        a.show();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Runs on every scroll event and does nothing until a topic page has been stored.
        if (this.forumPages.size() > 0) {
            ForumPage fp = this.forumPages.get(this.forumPages.size() - 1);
            int page = fp.getPage();
            int maxPage = fp.getMaxPage();

            // lastVisibleItem is one past the last visible position.
            int lastVisibleItem = firstVisibleItem + visibleItemCount;

            // Counts stored pages that end before lastVisibleItem to find the page on screen. With
            // pages ending at 25 and 50 and lastVisibleItem 30, 25 adds one and 50 stops the loop,
            // so currentPage is 2.
            int currentPage = 1;
            for (int i = 0; i < this.forumPages.size(); i++) {
                int pageEnd = this.forumPages.get(i).getNextPageStart();
                if (pageEnd < lastVisibleItem) {
                    currentPage++;
                } else {
                    break;
                }
            }

            TextView infoView = (TextView) findViewById(R.id.view_forum_page_info);
            // The maximum comes from the latest page, so the counter reads e.g. 2 of 7 while
            // scrolling back through loaded pages.
            infoView.setText(currentPage + " of " + maxPage);
            infoView.setVisibility(View.VISIBLE);

            // Loading starts when the visible end is within the last two items and the latest page
            // is below maxPage. With 50 items, lastVisibleItem 49 exceeds 48 and triggers a
            // request.
            if (lastVisibleItem > totalItemCount - 2) {
                if (page < maxPage) {
                    TaskQueue queue = TaskQueue.getInstance();

                    LorbevikTask<Object, Object, ForumPage> task = null;

                    if (this.search != null) {
                        // The isRunning checks stop repeated scroll events from queuing a second
                        // request of the same kind while one runs.
                        if (!queue.isRunning(SearchTask.class)) {
                            // Search paging moves the Search start on by the latest page's topic
                            // count, e.g. from 0 to 25 after a 25-topic page.
                            this.search.setStart(this.search.getStart() + fp.getTopics().length);
                            task = new SearchTask(this, search);
                        }
                    } else {
                        if (!queue.isRunning(ForumPageTask.class)) {
                            String suffix = "&start=" + this.nextPageStart;
                            String urlToLoad;
                            if (this.url != null) {
                                // The &start= parameter and everything after it are replaced. An
                                // address ending in &start=25&x=1 becomes one ending in &start=50
                                // when nextPageStart is 50, and one without &start= simply gets
                                // the suffix.
                                int idx = this.url.indexOf("&start=");
                                if (idx == -1) {
                                    url = url + suffix;
                                } else {
                                    url = url.substring(0, idx) + suffix;
                                }
                                urlToLoad = url;
                            } else {
                                String[] names = new String[] { "f", "start" };
                                long[] values = new long[] { this.getCurrentF(), nextPageStart };
                                urlToLoad = Util.createURL("http://app2.lorbevik.org/forumsapp.php", names, values)
                                    + (this.sortBy == null ? "" : this.sortBy);
                            }
                            task = new ForumPageTask(this, urlToLoad);
                        }
                    }

                    if (task != null) {
                        ListView listView = (ListView) findViewById(R.id.view_forum_list);
                        TopicListAdapter adapter = (TopicListAdapter) listView.getAdapter();
                        // The loading row is added and the task queued only when an adapter is
                        // attached; otherwise no request is made.
                        if (adapter != null) {
                            adapter.addLoadingView();
                            queue.execute(task);
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing is done on state changes; all paging is driven from onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
