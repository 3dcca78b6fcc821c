/*
 * Compares each favorite application with a freshly downloaded copy and reports the ones that
 * differ. Each changed pair is published as progress, so onProgressUpdate hands (old, new) to the
 * callback on the UI thread while the loop goes on. count is incremented on the worker thread and
 * read once, in onPostExecute.
 */
package org.lorbevik.android.common.tasks;

import android.util.Log;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.callbacks.CheckUpdateCallback;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.Favorites;
import org.lorbevik.android.common.xml.Parser;

public class CheckUpdateTask extends LorbevikTask<Object, Application, Object> {

	private final CheckUpdateCallback callback;
	/**
	 * Number of favorites found to have changed; it is only complete once doInBackground has
	 * returned.
	 */
	private int count = 0;
	
	public CheckUpdateTask(CheckUpdateCallback callback) {
		this.callback = callback;
		notifyListeners = false;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			Application[] apps = Favorites.list();
			for(Application app: apps) {
				// The inner catch means that one favorite failing to download or parse is logged
				// and skipped, and the rest are still checked.
				try {
					String url = Favorites.getURL(app);
					byte[] data = Downloader.download(url);
					Application newApp = Parser.parseApplication(data);
					// What counts as a change is decided entirely by Application.equals.
					if(!newApp.equals(app)) {
						publishProgress(app, newApp);
						count++;
					}
				} catch(Exception e) {
					Log.e("portal.example", e.getMessage(), e);
				}
			}
		} catch(Exception e) {
			Log.e("portal.example", e.getMessage(), e);
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Application... values) {
		super.onProgressUpdate(values);
		// Values arrive in the order they were published: the stored copy first, the downloaded
		// one second.
		Application oldApp = values[0];
		Application newApp = values[1];
		callback.updateAvailable(oldApp, newApp);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		callback.updateCount(count);
	}
}
