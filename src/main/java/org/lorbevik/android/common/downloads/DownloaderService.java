/*
 * Android service that performs one queued download per start: it rebuilds the target path from
 * the intent extras, refuses a path that leaves LORBEVIK_DIR, then streams the HTTP response into
 * the file on a background thread while a ProgressNotification shows progress. Browser cookies
 * from CookieManager and optional credentials go with the request. After saving, a zip may be
 * unpacked when the settings ask for it. The success, failure and refused paths all call
 * DownloadQueue.stopped so the queue can start its next intent.
 */
package org.lorbevik.android.common.downloads;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.Util;

public class DownloaderService extends Service {
	
	/**
	 * Extra keys read from the start intent; the URL is required, the title names the target
	 * folder, and the credentials are used only when both are present.
	 */
	public static final String KEY_URL = "org.lorbevik.android.common.DownloaderService.URL";
	public static final String KEY_TITLE = "org.lorbevik.android.common.DownloaderService.TITLE";
	public static final String KEY_USERNAME = "org.lorbevik.android.common.DownloaderService.USERNAME";
	public static final String KEY_PASSWORD = "org.lorbevik.android.common.DownloaderService.PASSWORD";
	
	private final LocalBinder binder = new LocalBinder();
	private ProgressNotification notification;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Binder for clients in the same process, handing back this service instance.
	 */
	public class LocalBinder extends Binder {
		DownloaderService getService() {
			return DownloaderService.this;
		}
	}
	
	/**
	 * Returns false when a canonical path cannot be computed, so an unresolvable target is
	 * refused. Example: a title of "../x" resolves beside LORBEVIK_DIR, not inside it, and fails
	 * the check.
	 */
	private static boolean isInside(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			return f.getCanonicalPath().startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void onStart(final Intent intent, final int startId) {
		final Bundle extras = intent.getExtras();
		
		final String username = extras.getString(KEY_USERNAME);
		final String password = extras.getString(KEY_PASSWORD);
		
		final String url = extras.getString(KEY_URL);
		final String title = extras.getString(KEY_TITLE);
		final String fileName = url.substring(url.lastIndexOf('/') + 1);
		
		final File parentDir = new File(Constants.LORBEVIK_DIR, title == null ? fileName : title);
		final File file = new File(parentDir, fileName);
		final File baseDir = new File(Constants.LORBEVIK_DIR, ".");
		if (!isInside(baseDir, parentDir) || !isInside(baseDir, file)) {
			Log.e("lorbevik.org", "download path outside of download folder: " + file);
			// The queue still holds this intent as running, so it must be told to move on before
			// the service stops.
			DownloadQueue.getInstance().stopped(intent, this);
			stopSelf(startId);
			return;
		}
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}
		
		// Used by the worker thread below for progress, success and error reports.
		notification = new ProgressNotification(this, file);
		
		super.onStart(intent, startId);
		// Network and file work run off the main thread, so onStart returns at once.
		new Thread() {
			
			public void run() {
				try {
					download();
				} catch (Exception e) {
					Log.e("lorbevik.org", e.getMessage(), e);
					notification.error(file.getName(), getResources().getString(R.string.download_failed));
					DownloadQueue.getInstance().stopped(intent, DownloaderService.this);
					parentDir.delete();
				}
				
				// Passing the start id stops the service only if no newer start request has
				// arrived since this one.
				stopSelf(startId);
			};
			
			private void download() throws MalformedURLException,
					IOException {
				
				final CookieManager cm = CookieManager.getInstance();
				final String cookie = cm.getCookie(url);
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setDoInput(true);
				if (username != null && password != null) {
					// Authenticator.setDefault applies to the whole process, so these credentials
					// remain for later connections: they are given only to the download's own host.
					Authenticator.setDefault(new Authenticator() {
						
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							if (!Uri.parse(url).getHost().equalsIgnoreCase(getRequestingHost())) {
								return null;
							}
							return new PasswordAuthentication(username, password.toCharArray());
						}
					});
				}
				if (cookie != null) conn.addRequestProperty("Cookie", cookie);
				// The file is saved as it arrives, so only an unencoded body is accepted.
				conn.addRequestProperty("Accept-Encoding", "identity");
				conn.connect();
				
				// getContentLength returns -1 when the server sends no length, so the free-space
				// check below passes and progress is reported against -1.
				final int length = conn.getContentLength();
				
				final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				// Casting to long before multiplying keeps block count times block size from
				// overflowing int; for example, 1,000,000 blocks of 4096 bytes is about 4.1 GB.
				final long freeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
				if (length > freeSpace) {
					notification.error(title == null ? file.getName() : title, getResources().getString(R.string.no_space_on_sd));
					DownloadQueue.getInstance().stopped(intent, DownloaderService.this);
					return;
				}
				notification.create(title == null ? file.getName() : title, length);
				try {
					InputStream in = conn.getInputStream();
					try {
						BufferedOutputStream out = new BufferedOutputStream(
								new FileOutputStream(file));
						try {
							long bytesDownloaded = 0;
							byte[] buffer = new byte[1097152];
							int len;
							// Flushing after each read keeps the file on disk in step with the
							// byte count shown in the notification.
							while ((len = in.read(buffer)) > 0) {
								out.write(buffer, 0, len);
								out.flush();
								bytesDownloaded += len;
								notification.update((int) bytesDownloaded,
										length);
							}
						} finally {
							out.close();
						}
						
					} finally {
						in.close();
					}
					
					Settings settings = new Settings(DownloaderService.this);
					// Unpacking follows only a complete save; if it throws, Util.deleteNonZip is
					// called on parentDir and the download is still reported as a success.
					if (settings.isUnpackZipAutomatically() && file.getName().endsWith(".zip")) {
						notification.indeterminate(title == null ? file
								.getName() : title);
						try {
							Util.unpack(file, parentDir);
							// Delete the zip file
							Util.deleteZip(parentDir);
							
							// Point the notification at the unpacked apk, if any
							File apk = Util.getApk(parentDir);
							if (apk != null) {
								notification.setTarget(apk);
							}
							
						} catch (Exception e) {
							Util.deleteNonZip(parentDir);
						}
					}
					
					notification.success(title == null ? file.getName() : title);
					DownloadQueue.getInstance().stopped(intent, DownloaderService.this);
					
				} catch (final Exception e) {
					Log.e("lorbevik.org", e.getMessage(), e);
					notification.error(file.getName(), getResources().getString(R.string.download_failed));
					DownloadQueue.getInstance().stopped(intent, DownloaderService.this);
					
					// Logs each response header as one line of the form name :: value, value.
					Map<String, List<String>> headerFields = conn.getHeaderFields();
					if (headerFields != null) {
						for (String k : headerFields.keySet()) {
							List<String> v = headerFields.get(k);
							String p = k + " :: ";
							for (String f : v) {
								p += f + ", ";
							}
							Log.d("lorbevik.org", p);
						}
					}
				}
			}
		}.start();
	}
}
