/*
 * Runs LorbevikTasks through one shared process-wide queue. At most three run at once, and no two
 * of the same class run together. Tasks wait in FIFO order. Callers report lifecycle through
 * taskStarted and taskFinished, and each finish re-checks the queue. Every method is synchronized
 * on the single instance, so the queue and the running list change together.
 */
package org.lorbevik.android.common.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class TaskQueue {

	private static TaskQueue instance;
	
	public static synchronized TaskQueue getInstance() {
		if (instance == null) {
			instance = new TaskQueue();
		}
		return instance;
	}
	
	private static final int MAX_THREADS = 3;	
	
	/**
	 * Holds up to 1000 waiting tasks; add throws IllegalStateException once it is full.
	 */
	private final ArrayBlockingQueue<LorbevikTask> queue = new ArrayBlockingQueue<LorbevikTask>(1000);
	private final List<LorbevikTask> running = new ArrayList<LorbevikTask>();
	
	public synchronized void execute(LorbevikTask task) {
		queue.add(task);
		// The task may start right away if a slot is free, or it waits until a later taskFinished.
		executeNext();
	}
	
	@SuppressWarnings("unchecked")
	private synchronized void executeNext() {
		while (true) {
			LorbevikTask task = queue.peek();
			if (task != null && task.isCancelled()) {
				// cancelled while waiting: AsyncTask has ended it and would refuse to run it
				queue.remove();
			} else if (task != null && canRun(task)) {
				task = queue.remove();
				// This passes a single null parameter, so doInBackground receives a one-element
				// array.
				task.execute((Integer)null);
			} else {
				break;
			}
		}
	}
	
	private synchronized boolean canRun(LorbevikTask task) {
		if (running.size() < MAX_THREADS) {
			// The match is on the exact class, so two different subclasses may run side by side.
			if (!isRunning(task.getClass())) {
				return true;
			}
		}
		return false;
	}
	
	public synchronized boolean isRunning(Class<? extends LorbevikTask> taskClass) {
		for (AsyncTask t : running) {
			if (t.getClass().equals(taskClass)) {
				return true;
			}
		}
		return false;
	}
	
	public synchronized void cancelAll() {
		cancelQueued();
		cancelRunning();
	}
	
	public synchronized void cancelQueued() {
		// Queued tasks are dropped without being cancelled, so they never start or call back.
		queue.clear();
	}
	
	public synchronized void cancelRunning() {
		for (AsyncTask task : running) {
			// cancel(true) may interrupt the worker thread, but the task stays in running until
			// taskFinished removes it.
			task.cancel(true);
		}
	}
	
	public synchronized void taskStarted(LorbevikTask task) {
		running.add(task);
	}
	
	public synchronized void taskFinished(LorbevikTask task) {
		running.remove(task);
		executeNext();
	}
	
}
