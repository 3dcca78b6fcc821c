/*
 * Scans the configured downloads folder and builds one DownloadedItem for each subdirectory that
 * is not hidden and not empty, sorted by DownloadedItem's natural order. It returns null when
 * external storage can't be read or the folder does not exist, and in that case the callback is
 * not called.
 */
package org.lorbevik.android.common.tasks;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.callbacks.ListDownloadsCallback;
import org.lorbevik.android.common.data.DownloadedItem;

public class ListDownloadsTask extends LorbevikTask<Object, Object, List<DownloadedItem>> {

	private final Context context;
	private final ListDownloadsCallback callback;

	public ListDownloadsTask(Context context, ListDownloadsCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected List<DownloadedItem> doInBackground(Object... params) {
		// Readability is checked on the external storage root, while the folder actually read
		// comes from Settings.
		File sd = Environment.getExternalStorageDirectory();
		if(sd.canRead()) {
			Settings settings = new Settings(context);
			File dir = new File(settings.getDownloadsLocation());
			if(dir.exists()) {
				List<DownloadedItem> list = new ArrayList<DownloadedItem>();
				for(File f: dir.listFiles()) {
					// listFiles gives null for plain files, so the null check filters out
					// non-directories along with isDirectory, and the length check skips empty
					// folders.
					File[] children = f.listFiles();
					if(f.isDirectory() && !f.getName().startsWith(".")
							&& (children != null && children.length > 0)) {
						list.add(new DownloadedItem(f));
					}
				}
				Collections.sort(list);
				return list;
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(List<DownloadedItem> result) {
		super.onPostExecute(result);
		if(result != null) {
			callback.listDownloadsFinished(result);
		}
	}

}
