/*
 * Downloads and parses a single forum page from the given URL. A missing or empty download, or any
 * exception while downloading or parsing, leaves the result null, and onPostExecute reports that
 * as onError(null). Otherwise forumPageDownloaded receives the parsed page.
 */
package org.lorbevik.android.common.tasks;

import android.util.Log;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.callbacks.ForumPageCallback;
import org.lorbevik.android.common.data.ForumPage;
import org.lorbevik.android.common.xml.Parser;

public class ForumPageTask extends LorbevikTask<Object, Object, ForumPage> {

	private final ForumPageCallback callback;
	private final String url;
	
	public ForumPageTask(ForumPageCallback callback, String url) {
		this.callback = callback;
		this.url = url;
	}

	@Override
	protected ForumPage doInBackground(Object... params) {
		ForumPage result = null;
		try {
			byte[] data = Downloader.download(url);
			// A zero-length body is treated like a failed download and never reaches the parser.
			if(data != null && data.length != 0) {
				result = Parser.parseForumPage(data);
			}
		} catch(Exception e) {
			Log.e("portal.example", e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(ForumPage result) {
		super.onPostExecute(result);
		if(result != null) {
			callback.forumPageDownloaded(result);
		} else {
			callback.onError(null);
		}
	}

}
