/*
 * Fetches the app's version descriptor in the background and reports it only when it parsed and
 * carries no error text. Listener notification is turned off, so this check is not announced to
 * the DownloadListeners. Failures are only logged and never reach the callback.
 */
package org.lorbevik.android.common.tasks;

import android.util.Log;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.callbacks.VersionCallback;
import org.lorbevik.android.common.data.Version;
import org.lorbevik.android.common.xml.Parser;

public class CheckAppUpdateTask extends LorbevikTask<Object, Object, Version> {

	private final VersionCallback callback;
	
	public CheckAppUpdateTask(VersionCallback callback) {
		this.callback = callback;
		notifyListeners = false;
	}
	
	@Override
	protected Version doInBackground(Object... params) {
		Version result = null;
		try {
			byte[] data = Downloader.download("http://images.portal.example/files/AppVersionChecker.php");
			if(data != null && data.length > 0) {
				result = Parser.parseVersion(data);
			}
		} catch(Exception e) {
			Log.e("portal.example", "Unable to check application update.");
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Version result) {
		super.onPostExecute(result);
		if(result != null) {
			// A null error string and an empty one both count as success.
			if(result.getError() == null || result.getError().length() == 0) {
				callback.updateAvailable(result);
			}
		}
	}
}
