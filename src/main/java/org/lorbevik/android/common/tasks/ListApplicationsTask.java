/*
 * Lists the installed packages that are not system apps, sorted by their visible label, and hands
 * the list to the callback. The sort runs in doInBackground because every comparison loads labels
 * through the PackageManager.
 */
package org.lorbevik.android.common.tasks;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.lorbevik.android.common.callbacks.ListApplicationsCallback;

public class ListApplicationsTask extends LorbevikTask<Object, Object, List<PackageInfo>> {

	private final PackageManager pm;
	private final ListApplicationsCallback callback;
	
	public ListApplicationsTask(PackageManager pm, ListApplicationsCallback callback) {
		this.pm = pm;
		this.callback = callback;
	}
	
	@Override
	protected List<PackageInfo> doInBackground(Object... params) {
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		List<PackageInfo> thirdParty = new ArrayList<PackageInfo>();
		for(PackageInfo info: packages) {
			// A package counts as third party only when its FLAG_SYSTEM bit is clear.
			if((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
				thirdParty.add(info);
			}
		}
		// Labels are loaded again in every comparison, so one comparison costs two label lookups.
		// Lowercasing makes the order ignore case, so "alpha" sorts before "Beta".
		Collections.sort(thirdParty, new Comparator<PackageInfo>() {
			public int compare(PackageInfo a, PackageInfo b) {
				String label1 = a.applicationInfo.loadLabel(pm).toString().toLowerCase();
				String label2 = b.applicationInfo.loadLabel(pm).toString().toLowerCase();
				return label1.compareTo(label2);
			}
		});
		return thirdParty;
	}
	
	@Override
	protected void onPostExecute(List<PackageInfo> result) {
		super.onPostExecute(result);
		// The list is never null here, so the callback always fires once the task finishes
		// normally.
		if(result != null) {
			callback.searchFinished(result);
		}
	}

}
