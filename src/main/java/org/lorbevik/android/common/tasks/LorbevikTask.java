/*
 * Base class for the app's background tasks: it registers each run with the shared TaskQueue and
 * tells the registered DownloadListeners when a run starts and finishes. onPreExecute marks the
 * task started, and both onPostExecute and onCancelled mark it finished, so a started task is
 * finished once whether it completes or is cancelled. Subclasses must call super in these hooks,
 * and they can set notifyListeners to false in their constructor to stay silent.
 */
package org.lorbevik.android.common.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.lorbevik.android.common.callbacks.DownloadListener;

public abstract class LorbevikTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	/**
	 * Static, so one registration covers every task; addListener ignores a listener that is
	 * already present.
	 */
	public static final List<DownloadListener> listeners = new ArrayList<DownloadListener>();
	/**
	 * Read in the UI-thread hooks, so it has to be set before execute(), which the subclasses do
	 * in their constructors.
	 */
	protected boolean notifyListeners = true;
	
	public static void addListener(DownloadListener dl) {
		if(!listeners.contains(dl)) {
			listeners.add(dl);
		}
	}
	
	public static void removeListener(DownloadListener dl) {
		if(listeners.contains(dl)) {
			listeners.remove(dl);
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		TaskQueue.getInstance().taskStarted(this);
		if(notifyListeners) {
			for(DownloadListener dl: listeners) {
				dl.downloadStateChanged(DownloadListener.STATE_START);
			}
		}
	}
	
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		TaskQueue.getInstance().taskFinished(this);
		if(notifyListeners) {
			for(DownloadListener dl: listeners) {
				dl.downloadStateChanged(DownloadListener.STATE_FINISH);
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		TaskQueue.getInstance().taskFinished(this);
		if(notifyListeners) {
			for(DownloadListener dl: listeners) {
				dl.downloadStateChanged(DownloadListener.STATE_FINISH);
			}
		}
	}
}
