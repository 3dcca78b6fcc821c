/*
 * Launches a local forum server as a separate JVM process for each data file and reuses it for the
 * rest of the run. The app's http requests reach it through the JVM's proxy properties, which use
 * and unreachable switch between a live and a closed port. reset and forget clear the app's static
 * singletons between tests, and waitFor steps the main looper until a condition holds.
 */
package org.lorbevik.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test helper: starts the forum stand-in of stubs/ (once per data file and JVM) and points the
 * app's http requests at it through the JVM's proxy settings; waits for the app's tasks.
 */
public final class ForumStub {
	/**
	 * Keyed by String.valueOf(dataFile), so the default data sits under the text null. Entries
	 * last for the whole JVM.
	 */
	private static final Map<String, Integer> ports = new HashMap<String, Integer>();

	/** Serves the default data of stubs/. */
	public static int use() {
		return use(null);
	}

	/** Serves the given data file, or the default data when it is null. */
	public static synchronized int use(String dataFile) {
		// Synchronized, so two callers cannot start two servers for the same file.
		Integer port = ports.get(String.valueOf(dataFile));
		if (port == null) {
			port = startServer(dataFile);
			ports.put(String.valueOf(dataFile), port);
		}
		// The proxy properties are set on every call, so calling use after unreachable points
		// requests at the live server again.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** Points the app's requests at a closed port, as if the server were out of reach; use() brings it back. */
	public static void unreachable() throws java.io.IOException {
		// Binding to port 0 gets a free port, and closing the socket at once leaves nothing
		// listening there, so connections are refused.
		try (java.net.ServerSocket down = new java.net.ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(down.getLocalPort()));
		}
	}

	private static int startServer(String dataFile) {
		try {
			// Runs the tests' own java binary on ForumServer.java as a single source file, passing
			// port 0 so the server picks a free port itself.
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			ProcessBuilder pb = dataFile == null ? new ProcessBuilder(java, "stubs/ForumServer.java", "0")
					: new ProcessBuilder(java, "stubs/ForumServer.java", "0", dataFile);
			// The server's stderr goes to the test output, and its stdout is read for the port
			// line.
			final Process p = pb.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// The shutdown hook stops the server process when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			// Blocks until the server prints its first line; for example, listening on 51234 gives
			// port 51234.
			String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			if (line == null || !line.startsWith("listening on ")) {
				throw new IllegalStateException("stand-in did not start: " + line);
			}
			return Integer.parseInt(line.substring("listening on ".length()).trim());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Forgets the task queue and listeners a previous test left behind: the app keeps them in
	 * statics, and a task whose end never ran would block its class in the next test.
	 */
	public static void reset() throws Exception {
		// With instance set to null, the next use of TaskQueue creates a fresh queue.
		forget(org.lorbevik.android.common.tasks.TaskQueue.class, "instance");
		// Activities left over from earlier tests stop getting download state callbacks.
		org.lorbevik.android.common.tasks.LorbevikTask.listeners.clear();
	}

	/** Clears one of the app's static fields (a singleton), as a new app process would have it. */
	public static void forget(Class<?> owner, String field) throws Exception {
		java.lang.reflect.Field f = owner.getDeclaredField(field);
		// setAccessible allows writing a private field; the null target works because the field is
		// static.
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper until the condition holds (the app's tasks end on it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 seconds away. Each pass idles, tests the condition, then sleeps 20
		// ms, and an AssertionError is thrown once the deadline has passed.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first lets results posted by finished background work reach the views before
			// the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
