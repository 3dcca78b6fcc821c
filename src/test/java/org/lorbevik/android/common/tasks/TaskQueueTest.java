/*
 * Tests TaskQueue with Gate tasks whose background work blocks on a latch, so the test decides
 * when each task ends. Two rules are checked: at most one task per class and three in all run at
 * once, and waiting tasks start in the order they were queued. A task cancelled while it waits
 * never starts. Every test releases all its latches at the end, because the queue is a shared
 * singleton.
 */
package org.lorbevik.android.common.tasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.ForumStub;
import org.robolectric.RobolectricTestRunner;

/** Rule under every download: the task queue runs one task of a class at a time, at most 3. */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
	/**
	 * The started flag is set in onPreExecute and ended in onPostExecute. Both are volatile
	 * because the test polls them from its own thread.
	 */
	static class Gate extends LorbevikTask<Object, Object, Object> {
		final CountDownLatch open = new CountDownLatch(1);
		volatile boolean started, ended;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			started = true;
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// cancel(true) interrupts this wait, which then returns null.
				open.await();
			} catch (InterruptedException e) {
				// cancelled
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			ended = true;
		}
	}

	/**
	 * A, B, C and D exist only to be distinct classes, since the queue's limit is per class.
	 */
	static class A extends Gate {
	}

	static class B extends Gate {
	}

	static class C extends Gate {
	}

	static class D extends Gate {
	}

	private TaskQueue queue;

	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
		queue = TaskQueue.getInstance();
	}

	/**
	 * Called from finally so that a failed assertion still releases every gate. It then waits
	 * until none of the gate classes runs, which keeps blocked tasks from holding the shared queue
	 * for the next test.
	 */
	private void openAll(Gate... tasks) throws Exception {
		for (Gate g : tasks) {
			g.open.countDown();
		}
		ForumStub.waitFor(() -> !queue.isRunning(A.class) && !queue.isRunning(B.class) && !queue.isRunning(C.class)
				&& !queue.isRunning(D.class));
	}

	@Test
	public void oneTaskPerClassAndAtMostThree() throws Exception {
		Gate a1 = new A(), a2 = new A(), b1 = new B(), c1 = new C(), d1 = new D();
		try {
			queue.execute(a1);
			queue.execute(a2);
			queue.execute(b1);
			assertTrue(a1.started);
			// a2 waits behind a1 of the same class. b1 also waits even though no B runs, because
			// it was queued behind a2.
			assertFalse(a2.started || b1.started);
			a1.open.countDown();
			ForumStub.waitFor(() -> a2.started && b1.started);
			// With a2 and b1 running, c1 makes three, so d1 must wait. Ending a2 frees a slot and
			// d1 starts.
			queue.execute(c1);
			queue.execute(d1);
			assertTrue(c1.started);
			assertFalse(d1.started);
			a2.open.countDown();
			ForumStub.waitFor(() -> d1.started);
		} finally {
			openAll(a1, a2, b1, c1, d1);
		}
	}

	@Test
	public void aTaskCancelledWhileWaitingIsSkipped() throws Exception {
		Gate a1 = new A(), a2 = new A(), b1 = new B();
		try {
			queue.execute(a1);
			queue.execute(a2);
			queue.execute(b1);
			assertFalse(b1.started);
			// a2 is cancelled while it still waits. When a1 ends, the queue skips a2 and starts
			// b1.
			a2.cancel(true);
			a1.open.countDown();
			ForumStub.waitFor(() -> a1.ended && b1.started);
			assertFalse(a2.started);
		} finally {
			openAll(a1, a2, b1);
		}
	}
}
