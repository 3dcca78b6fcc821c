package org.lorbevik.android.common.downloads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import org.lorbevik.android.common.Constants;

/**
 * DownloadQueue handles multiple downloads in a queue, running
 * one download at a time.
 * 
 * Workflow downloader calls to add the intent and
 * DownloaderService calls to remove them from queue once it finishes.
 * 
 *
 */
public class DownloadQueue {
	
	/**
	 * One shared queue per process; all access goes through synchronized methods.
	 */
	private static DownloadQueue instance = null;
	
	public static synchronized DownloadQueue getInstance() {
		if (instance == null) {
			instance = new DownloadQueue();
		}
		
		return instance;
	}
	
	private ArrayBlockingQueue<Intent> queue = null;
	private Intent running = null;
	private int maxServices = 1;
	
	private DownloadQueue() {
		// Capacity is 50; once it is full, add throws IllegalStateException from
		// ArrayBlockingQueue.add.
		queue = new ArrayBlockingQueue<Intent>(50);
	}
	
	/**
	 * Place an intent in the queue itself. If there is nothing to
	 * take from queue (no running downloads), then run the intent.
	 */
	public synchronized void add(Context context, Intent service) {
		Log.d("lorbevik.org", "download added to queue");
		Log.d("lorbevik.org", "running downloads: "+running);
		queue.add(service);
		execute(context);
	}
	
	/**
	 * Queue has been altered, execute the task
	 */
	private void execute(Context context) {
		Intent service = null;
		// Starts queued intents only while none is running, so at most one download runs. Rejected
		// intents are dropped and the next is tried.
		while ((service = queue.peek()) != null && running == null) {
			service = queue.remove();
			
			Bundle extras = service.getExtras();
			
			String url = extras.getString(DownloaderService.KEY_URL);
			String title = extras.getString(DownloaderService.KEY_TITLE);
			
			String filename = url.substring(url.lastIndexOf('/') + 1);
			File parentDir = new File(Constants.LORBEVIK_DIR, title == null ? filename : title);
			// Target is LORBEVIK_DIR/title/filename (without a title, LORBEVIK_DIR/filename/filename);
			// DownloaderService builds the same path from the same extras.
			File file = new File(parentDir, filename);
			File baseDir = new File(Constants.LORBEVIK_DIR, ".");
			if (!isInside(baseDir, parentDir) || !isInside(baseDir, file)) {
				Log.e("lorbevik.org", "download path outside of download folder: " + file);
				continue;
			}
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			
			ProgressNotification notification = new ProgressNotification(context, file);
			notification.createWaiting(title == null ? filename : title);
			
			context.startService(service);
			running = service;
			Log.d("lorbevik.org", "download started");
			Log.d("lorbevik.org", "running downloads: "+running);
		}
	}
	
	private static boolean isInside(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			// Canonical paths resolve ".." and symlinks. The trailing separator keeps a sibling
			// such as "lorbevikX" from matching "lorbevik", and the base folder itself also counts
			// as outside.
			return f.getCanonicalPath().startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}
	
	/**
	 * Remove the intent from running, trigger execute
	 * and call the next intent in queue.
	 */
	public synchronized void stopped(Intent service, Context context) {
		Log.d("lorbevik.org", "download finished");
		Log.d("lorbevik.org", "running downloads: "+running);
		// Clears the slot whichever intent is passed, then starts the next queued one.
		running = null;
		execute(context);
	}
	
	/**
	 * Sets the maximum number of services; values below 1 are ignored.
	 * Downloads currently still run one at a time.
	 */
	public void setMaxServices(int maxServices) {
		if (maxServices >= 1) this.maxServices = maxServices;
	}
	
	public synchronized Intent [] getRunningServices() {
		return running == null ? new Intent[0] : new Intent[] {running};
	}
	
	public synchronized Intent [] getWaitingServices() {
		Intent [] services = new Intent[queue.size()];
		queue.toArray(services);
		return services;
	}
	
	public synchronized boolean isRunning(Intent intent) {
		// Intent does not override equals, so only the same instance matches.
		return running != null && running.equals(intent);
	}
}
