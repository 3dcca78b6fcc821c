/*
 * Finds the running services that are DownloaderService instances and reports them through the
 * nested Callback. doInBackground asks the ActivityManager for running services and keeps those
 * whose component class name equals DownloaderService's. The result is a fresh list that may be
 * empty, so callers must handle a list with no entries.
 */
package org.lorbevik.android.common.tasks;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.lorbevik.android.common.callbacks.LorbevikCallback;
import org.lorbevik.android.common.downloads.DownloaderService;

public class GetRunningDownloadsTask extends LorbevikTask<Object, Object, List<RunningServiceInfo>> {

	private final Context context;
	private final Callback callback;
	
	public GetRunningDownloadsTask(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected List<RunningServiceInfo> doInBackground(Object... params) {
		List<RunningServiceInfo> result = new ArrayList<RunningServiceInfo>();
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// The argument caps how many running services are returned, so a match beyond the first 50
		// services is not seen.
		List<RunningServiceInfo> services = am.getRunningServices(50);
		for(RunningServiceInfo service: services) {
			if(service.service.getClassName().equals(DownloaderService.class.getName())) {
				result.add(service);
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(List<RunningServiceInfo> result) {
		super.onPostExecute(result);
		if(result != null) {
			callback.onRunningDownloads(result);
		} else {
			callback.onError(null);
		}
	}

	/**
	 * Callback contract for this task: onRunningDownloads receives the matching services, and
	 * error reporting is inherited from LorbevikCallback.
	 */
	public interface Callback extends LorbevikCallback {
		
		public void onRunningDownloads(List<RunningServiceInfo> downloads);
	}
}
