/*
 * Refreshes the stored list of supported file hosts in the background. It passes the last-check
 * time to the downloader and writes nothing back to the caller. It only updates Settings when data
 * arrives.
 */
package org.lorbevik.android.common.tasks;

import android.util.Log;

import java.util.List;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.xml.Parser;

public class SupportedFileHostsTask extends LorbevikTask<Object, Object, Object> {

	private final Settings settings;
	
	public SupportedFileHostsTask(Settings settings) {
		this.settings = settings;
		// Sets the flag inherited from LorbevikTask to false before the task ever runs.
		this.notifyListeners = false;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		long lastChecked = settings.getFileHostLastChecked();
		try {
			byte[] data = Downloader.download("http://app2.app.example/filehosts.xml", lastChecked);
			// Unlike the page tasks, a zero-length but non-null download still reaches the parser.
			if (data != null) {
				List<String> hosts = Parser.parseFileHosts(data);
				settings.setSupportedFileHosts(hosts.toArray(new String[hosts.size()]));
				// The timestamp is written only after the host list is stored. If parsing throws,
				// the old time stays and the next run asks again from that point.
				settings.setFileHostLastChecked(System
						.currentTimeMillis());
			}
		} catch (Exception e) {
			Log.e("app.example", e.getMessage(), e);
		}
		return null;
	}

}
