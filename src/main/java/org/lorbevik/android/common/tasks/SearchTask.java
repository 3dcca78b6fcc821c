/*
 * Builds a request URL from a Search, downloads it in the background and parses the bytes as a
 * forum page. The callback then gets either the parsed page or an error message. A null Search URL
 * result, an empty download, or any exception all end as a null result.
 */
package org.lorbevik.android.common.tasks;

import android.util.Log;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.callbacks.ForumPageCallback;
import org.lorbevik.android.common.data.ForumPage;
import org.lorbevik.android.common.xml.Parser;
import org.lorbevik.android.search.Search;

public class SearchTask extends LorbevikTask<Object, Object, ForumPage> {

	private final ForumPageCallback callback;
	private final Search search;
	
	public SearchTask(ForumPageCallback callback, Search search) {
		this.callback = callback;
		this.search = search;
	}
	
	@Override
	protected ForumPage doInBackground(Object... params) {
		try {
			// The Search builds the URL inside the try, so an exception there is logged and
			// reported like a failed download.
			String url = search.toURL();
			byte[] data = Downloader.download(url);
			if (data != null && data.length > 0) {
				return Parser.parseForumPage(data);
			}
		} catch (Exception e) {
			Log.e("app.example", e.getMessage(), e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(ForumPage result) {
		super.onPostExecute(result);
		if (result != null) {
			callback.forumPageDownloaded(result);
		} else {
			// The same message is sent whether the download failed, the parse threw, or the body
			// was empty.
			callback.onError("No results found!");
		}
	}


}
