/*
 * Downloads one application record in the background and passes it to the callback on the UI
 * thread. doInBackground appends the caller's suffix to the topic endpoint, downloads the bytes
 * and parses them. Any exception is logged and leaves the result null. onPostExecute turns a null
 * result into onError(null), so the caller receives exactly one of the two callbacks.
 */
package org.lorbevik.android.common.tasks;

import android.util.Log;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.callbacks.ApplicationCallback;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.xml.Parser;

public class ApplicationTask extends LorbevikTask<Object, Object, Application> {
	
	private final ApplicationCallback callback;
	/**
	 * Appended to the endpoint path as it is, with no separator added.
	 */
	private final String suffix;
	
	public ApplicationTask(ApplicationCallback callback, String suffix) {
		this.callback = callback;
		this.suffix = suffix;
	}

	@Override
	protected Application doInBackground(Object... params) {
		Application result = null;
		try {
			String url = "http://app2.portal.example/topicapp.php" + suffix;
			byte[] data = Downloader.download(url);
			if(data != null && data.length != 0) {
				result = Parser.parseApplication(data);
			}
		} catch(Exception e) {
			Log.e("portal.example", e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Application result) {
		super.onPostExecute(result);
		if(result != null) {
			callback.applicationInfoDownloaded(result);
		} else {
			callback.onError(null);
		}
	}

}
