/*
 * Shows one endlessly scrolling list of release topics, chosen by the "suffix" argument. onCreate
 * turns that argument into a LatestReleaseURL. onCreateView wires up the list and calls reload,
 * which queues a download of the first page. ForumPageTask reports back through
 * forumPageDownloaded or onError: topics are appended to the TopicListAdapter and each page is
 * kept in pages. onScroll uses those pages to show "n of m" and queues the next page when the end
 * comes near, at most one download at a time. The newest topic date seen is written to Settings in
 * onDestroy.
 */
package org.lorbevik.android.latest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.callbacks.ForumPageCallback;
import org.lorbevik.android.common.data.ForumPage;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.common.tasks.ForumPageTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.forum.TopicListAdapter;
import org.lorbevik.android.forum.TopicView;

public class ReleasesActivity extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ForumPageCallback, AbsListView.OnScrollListener {

	public static final String KEY_SUFFIX = "org.lorbevik.android.latest.ReleasesActivity.SUFFIX";
	public static final String KEY_TITLE = "org.lorbevik.android.latest.ReleasesActivity.TITLE";
	
	/**
	 * Every page downloaded so far, used to tell which page is currently shown.
	 */
	private final List<ForumPage> pages = new ArrayList<ForumPage>();
	
	/**
	 * Root view from onCreateView; reload, forumPageDownloaded and onScroll find their views
	 * through it, so they need onCreateView to have run first.
	 */
	private View contentView;
	
    /**
     * Set from the arguments in onCreate; its suffix builds every request URL and keys the stored
     * date in Settings.
     */
    private Constants.LatestReleaseURL latestReleaseURL = null;
    
    /**
     * Stays -1 until some downloaded topic has a parsable date; onDestroy stores nothing while it
     * is -1.
     */
    private long latestDate = -1;
    
    public void setSuffix(String suffix) {
    	this.latestReleaseURL = Constants.LatestReleaseURL.fromSuffix(suffix);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.latest_releases, container, false); 
		ListView list=((ListView) contentView.findViewById(R.id.latest_releases_list));
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setOnScrollListener(this);
		reload();
		return contentView;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b=getArguments();
		String suffix = b.getString("suffix");
		this.latestReleaseURL = Constants.LatestReleaseURL.fromSuffix(suffix);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Settings s=new Settings(getActivity());
		// When items are unmarked by hand, the date is stored only from the long-click dialog;
		// otherwise the newest date seen is stored under this list's suffix.
		if (!s.isManuallyUnmarkItems() && latestDate!=-1) {
			s.setLatest(latestReleaseURL.getSuffix(), latestDate);
		}
	}

	private void reload() {
		// Hidden until onScroll has a downloaded page to report on.
		contentView.findViewById(R.id.latest_releases_page_info).setVisibility(View.INVISIBLE);
		TaskQueue queue = TaskQueue.getInstance();
		ListView list=((ListView) contentView.findViewById(R.id.latest_releases_list));
		// A fresh adapter drops all rows, and pages is cleared with it so the page records stay in
		// line with the rows.
		list.setAdapter(new TopicListAdapter(getActivity(), true, latestReleaseURL.getSuffix()));
		pages.clear();	
		// The first request carries no start parameter; later pages append "&start=" with the
		// previous page's next start.
		String url = Util.createURL("http://app2.lorbevik.org/releasesapp.php", latestReleaseURL.getSuffix());
		ForumPageTask forumPageTask = new ForumPageTask(this, url);
		queue.execute(forumPageTask);
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Adapter a = parent.getAdapter();
		if (a instanceof TopicListAdapter) {
			TopicListAdapter adapter = (TopicListAdapter) a;
			Object item = adapter.getItem(position);
			if (item instanceof Topic) {
				Topic topic = (Topic) item;
				String link = topic.getLink();
				// Keeps the query string from "?" onward, e.g. a link ending "viewtopic.php?t=5"
				// gives "?t=5". It is passed on both as the suffix and appended to the topic URL.
				int index = link.indexOf("?");
				String sfx = link.substring(index);
				Intent intent = new Intent(getActivity(), ApplicationActivity.class);
				intent.putExtra(ApplicationActivity.KEY_SUFFIX, sfx);
				intent.putExtra(ApplicationActivity.KEY_URL, "http://app2.lorbevik.org/viewtopic.php"+sfx);
		    	startActivity(intent);
			}
		}
		
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		final FragmentActivity activity = getActivity();
		final Settings settings = new Settings(activity);
		boolean handled=false;
		// the loading row is no topic: nothing to unmark
		if (!(v instanceof TopicView)) {
			return handled;
		}
		final TopicView tv=(TopicView) v;
		final TopicListAdapter adapter = (TopicListAdapter) parent.getAdapter();
		// The menu appears only for a row marked new, with manual unmarking on and a known date.
		// Otherwise false is returned so the long click is not consumed.
		if (tv.isNewItem()) {
			if (settings.isManuallyUnmarkItems()) {
				if (tv.getDate() != -1) {
					handled=true;
					String[] items=new String[1];
					items[0]=getResources().getString(R.string.unmark_new);
					AlertDialog.Builder b = new AlertDialog.Builder(activity);
					b.setItems(items,
							   new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										// Stores this topic's date as the mark for the list's
										// suffix, then redraws the rows.
										settings.setLatest(latestReleaseURL.getSuffix(), tv.getDate());
										adapter.notifyDataSetChanged();
										break;
									default:
										break;
									}
								}});
					b.create().show();
				}
			}
		}
		return handled;
	}


	@Override
	public void forumPageDownloaded(ForumPage forumPage) {
		// latestDate keeps the maximum over all pages; a page without parsable dates gives -1 and
		// cannot lower it.
		long pageLatest = getLatest(forumPage);	
		if (pageLatest > latestDate) {
			latestDate = pageLatest;
		}
		// Pages are added in download order, so getCurrent returns the most recent page.
		pages.add(forumPage);
		ListView list= ((ListView) contentView.findViewById(R.id.latest_releases_list));
		TopicListAdapter adapter = (TopicListAdapter) list.getAdapter();
		adapter.add(forumPage.getTopics());
	}
	
	/**
	 * Get the time of the newest topic on the page.
	 * @param forumPage
	 * @return the time in milliseconds, or -1 if no topic date could be parsed
	 */
	private long getLatest(ForumPage forumPage) {
		long latest=-1;
		for (Topic t : forumPage.getTopics()) {
			Date d=null;
			try {
				// A date that fails to parse leaves d null and the topic is skipped. For topic
				// times 1000 and 3000 the result is 3000.
				d=Util.parseDate(t.getTime());
			} catch (ParseException e) {
			}
			if (d!=null) {
				long time = d.getTime();
				if (time > latest) {
					latest = time;
				}
			}
		}
		
		return latest;
	}


	@Override
	public void onError(String errorMessage) {
		// Yes retries the failed page, while No or cancelling the dialog finishes the hosting
		// activity.
		final FragmentActivity activity = getActivity();
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(R.string.error);
		b.setMessage(R.string.pg_dialog_connection_problem);
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// the page that failed: the first one, or the one after the last page loaded
				String url = Util.createURL("http://app2.lorbevik.org/releasesapp.php", latestReleaseURL.getSuffix())
						+ (getCurrent() == null ? "" : "&start=" + getCurrent().getNextPageStart());
				ForumPageTask forumPageTask = new ForumPageTask(ReleasesActivity.this, url);
				TaskQueue.getInstance().execute(forumPageTask);
			}});
		b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}});
		b.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}});
		b.create().show();
	}
	
	/**
	 * Returns null before the first page arrives, which onScroll and the retry rely on.
	 */
	private ForumPage getCurrent() {
		return this.pages.size() > 0 ? this.pages.get(this.pages.size()-1) : null;
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		ForumPage forumPage = getCurrent();
		if (forumPage != null) {
			int page = forumPage.getPage();
			int maxPage = forumPage.getMaxPage();
			int nextPageStart = forumPage.getNextPageStart();
			// One past the index of the last visible row, e.g. first 10 and 5 visible give 15.
			int lastVisibleItem = firstVisibleItem + visibleItemCount;
			// find the page the last visible item belongs to
			int currentPage = 1;
			// Counts the pages that end before the last visible row. With nextPageStart values 50
			// and 100 and lastVisibleItem 60, the first passes and the second stops the loop, so
			// currentPage is 2.
			for (int i=0; i<this.pages.size() && this.pages.get(i).getNextPageStart() < lastVisibleItem; i++) {
				currentPage++;
			}
			TextView info = ((TextView) contentView.findViewById(R.id.latest_releases_page_info));
			info.setText(currentPage+" of "+maxPage);
			info.setVisibility(View.VISIBLE);			
			// check for page end
			TaskQueue queue = TaskQueue.getInstance();
			// Fires when the last visible row is within one of the end: with 50 rows,
			// lastVisibleItem 49 or 50. It also needs more pages left and no ForumPageTask already
			// running, since scrolling fires this repeatedly.
			if (lastVisibleItem > totalItemCount-2 && page < maxPage && !queue.isRunning(ForumPageTask.class)) {
				// The next request starts where the last downloaded page said the next one begins.
				String url = Util.createURL("http://app2.lorbevik.org/releasesapp.php", latestReleaseURL.getSuffix()) + "&start=" + nextPageStart;
				ListView list = (ListView) contentView.findViewById(R.id.latest_releases_list);
				TopicListAdapter adapter =  (TopicListAdapter) list.getAdapter();
				adapter.addLoadingView();
				ForumPageTask forumPageTask = new ForumPageTask(this, url);
				TaskQueue.getInstance().execute(forumPageTask);
			}
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// ignore event
		
	}


}
