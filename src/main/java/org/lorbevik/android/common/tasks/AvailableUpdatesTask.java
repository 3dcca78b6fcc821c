/*
 * Pages through the results of a forum search and keeps the topics whose title carries a version
 * newer than minVersion. Each pass downloads search.toURL(), parses a ForumPage and filters its
 * topics through getVersion and Util.compareVersions. It then moves the search start to the next
 * page, so the passed Search object is changed as the loop runs. The loop stops when the parsed
 * page number reaches the page count or when a download returns null.
 */
package org.lorbevik.android.common.tasks;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.callbacks.AvailableUpdatesCallback;
import org.lorbevik.android.common.data.ForumPage;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.common.xml.Parser;
import org.lorbevik.android.search.Search;

public class AvailableUpdatesTask extends LorbevikTask<Object, Object, Topic[]> {

	private final AvailableUpdatesCallback callback;
	private final Search search;
	private final String minVersion;
	
	public AvailableUpdatesTask(AvailableUpdatesCallback callback, Search search, String minVersion) {
		this.callback = callback;
		this.search = search;
		this.minVersion = minVersion;
	}
	
	@Override
	protected Topic[] doInBackground(Object... params) {
		Topic[] result = null;
		try {
			List<Topic> found = new ArrayList<Topic>();
			int page = 0;
			// This is only a seed so that the first pass runs; after that it is replaced by the
			// page count of each parsed page.
			int maxPage = 10;
			while(page < maxPage) {
				String url = search.toURL();
				byte[] data = Downloader.download(url);
				if(data != null) {
					ForumPage fp = Parser.parseForumPage(data);
					page = fp.getPage();
					maxPage = fp.getMaxPage();
					Topic[] topics = fp.getTopics();
					for(Topic t: topics) {
						String v = getVersion(t);
						if(v != null && Util.compareVersions(v, minVersion) > 0) {
							found.add(t);
						}
					}
					// Advancing the shared Search is what makes the next toURL() call fetch a
					// different page.
					search.setStart(fp.getNextPageStart());
				} else {
					break;
				}
			}
			// If nothing matched, the result is an empty array, which onPostExecute reports
			// through onError just as it does a failure (null).
			result = found.toArray(new Topic[found.size()]);
		} catch(Exception e) {
			Log.e("portal.example", e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Returns the text after the first space-separated token that starts with "v" or "V" followed
	 * by a digit, so "Tool v2.1 beta" gives "2.1". Returns null when no token matches, and such
	 * topics are never collected.
	 */
	private String getVersion(Topic topic) {
		String title = topic.getTitle();
		String[] tokens = title.split(" ");
		if(tokens.length > 0) {
			for(String s: tokens) {
				if(s.toLowerCase().startsWith("v") && s.length() > 1 && Character.isDigit(s.charAt(1))) {
					return s.substring(1);
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Topic[] result) {
		super.onPostExecute(result);
		if(result != null && result.length > 0) {
			callback.availableUpdates(result);
		} else {
			callback.onError("No results found!");
		}
	}

}
