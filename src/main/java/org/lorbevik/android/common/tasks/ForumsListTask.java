/*
 * Fetches the forums list for the value f and passes the parsed ForumsList to the callback.
 * onError(null) is called instead when the download is missing or empty, or when anything throws.
 */
package org.lorbevik.android.common.tasks;

import android.util.Log;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.callbacks.ForumsListCallback;
import org.lorbevik.android.common.data.ForumsList;
import org.lorbevik.android.common.xml.Parser;

public class ForumsListTask extends LorbevikTask<Object, Object, ForumsList> {
	
	private final ForumsListCallback callback;
	/**
	 * Sent to the server as the request parameter named f.
	 */
	private final long f;
	
	public ForumsListTask(ForumsListCallback callback, long f) {
		this.callback = callback;
		this.f = f;
	}

	@Override
	protected ForumsList doInBackground(Object... params) {
		ForumsList result = null;
		try {
			String url = "http://app2.portal.example/forumslistapp.php";
			// Util.createURL attaches f to the base address as the query parameter "f".
			url = Util.createURL(url, "f", f);
			byte[] data = Downloader.download(url);
			if(data != null && data.length != 0) {
				result = Parser.parseForumsList(data);
			}
		} catch(Exception e) {
			Log.e("portal.example", e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(ForumsList result) {
		super.onPostExecute(result);
		if(result != null) {
			callback.forumsListDownloaded(result);
		} else {
			callback.onError(null);
		}
	}


}
