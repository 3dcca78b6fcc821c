/*
 * Downloads one file per start request into its own folder under Constants.LORBEVIK_DIR, naming it
 * from the Content-Disposition extra or from the URL's last path segment. onStart works out the
 * folder and file on the calling thread. A worker thread then runs download, which sends the
 * WebView's cookies, streams the body to disk through readData and calls unzip. Progress, success
 * and failure all go to one ProgressNotification. Any exception deletes the whole folder, and the
 * service stops itself once the thread ends either way.
 */
package org.lorbevik.android.common;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.ClientProtocolException;
import org.lorbevik.android.R;
import org.lorbevik.android.common.downloads.ProgressNotification;

public class BrowserDownloaderService extends Service {
	public static final String KEY_URL = "org.lorbevik.android.common.BrowserDownloaderService.URL";
	public static final String KEY_USERAGENT = "org.lorbevik.android.common.BrowserDownloaderService.USERAGENT";
	public static final String KEY_CONTENTDISP = "org.lorbevik.android.common.BrowserDownloaderService.CONTENT_DISPOSITION";
	public static final String KEY_TITLE = "org.lorbevik.android.common.BrowserDownloaderService.TITLE";
	public static final String KEY_MIMETYPE = "org.lorbevik.android.common.BrowserDownloaderService.MIME_TYPE";
	public static final String KEY_CONTENT_LENGTH = "org.lorbevik.android.common.BrowserDownloaderService.CONTENT_LENGTH";

	private ProgressNotification notification;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Keeps only the last path component, so a name cannot reach outside parentDir: "../../x.apk"
	 * gives "x.apk", and a bare "." or ".." gives the empty string.
	 */
	private static String baseName(String name) {
		String base = new File(name).getName();
		if (base.equals(".") || base.equals(".."))
			return "";
		return base;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Bundle extras = intent.getExtras();
		String url = extras.getString(KEY_URL);
		String title = extras.getString(KEY_TITLE);
		String cdisp = extras.getString(KEY_CONTENTDISP);

		final File file;
		final File parentDir = new File(Constants.LORBEVIK_DIR,
				title == null ? baseName(url.substring(url.lastIndexOf('/') + 1)) : title);
		if (!parentDir.exists())
			parentDir.mkdirs();

		String filename = null;
		// A quoted name is taken between the first and last quote, so `attachment;
		// filename="a.zip"` gives a.zip. With one quote or none, endIndex is not greater than
		// startIndex. The text after the '=' that follows "filename" is then cut at the next ';',
		// so `attachment; filename=a.apk; x=1` gives a.apk.
		if (cdisp.contains("attachment;") && cdisp.contains("filename")) {
			int startIndex = cdisp.indexOf("\"");
			int endIndex = cdisp.lastIndexOf("\"");
			if (endIndex > startIndex) {
				filename = cdisp.substring(startIndex + 1, endIndex);
			} else {
				filename = cdisp.substring(cdisp.indexOf('=', cdisp.indexOf("filename")) + 1).split(";")[0].trim();
			}
		} else {
			filename = url.substring(url.lastIndexOf('/') + 1);
		}

		file = new File(parentDir, baseName(filename));
		notification = new ProgressNotification(this, file);
		new Thread() {
			@Override
			public void run() {
				try {
					download();
				} catch (Exception e) {
					Log.e("lorbevik.org", e.getMessage(), e);
					notification.error(title == null ? file.getName() : title,
							getResources().getString(R.string.download_failed));
					Util.deleteDir(parentDir);
				}
				stopSelf();				
			}

			private void download() throws ClientProtocolException, IOException {
				// Shows the notification with a total of zero before the response length is known.
				notification.create(title == null ? file.getName() : title,
						0);

				CookieManager cookieManager = CookieManager.getInstance();
				URLConnection conn = new URL(url).openConnection();
				conn.setConnectTimeout(3000);
				// Carries over the cookies the WebView holds for this URL, so the request shares
				// the browser page's session.
				conn.setRequestProperty("Cookie", cookieManager.getCookie(url));
				conn.connect();

				InputStream in = conn.getInputStream();
				try {
					int length = conn.getContentLength();
					// An unknown length ends the download with an error notice. Because it returns
					// rather than throws, the folder is not deleted.
					if (length == -1) {
						notification.error(
								title == null ? file.getName() : title,
								getResources().getString(
										R.string.download_failed));
						return;
					}

					notification.create(title == null ? file.getName() : title,
							length);

					readData(in, length);
					unzip();

					notification.success(title == null ? file.getName() : title);
				} finally {
					in.close();
				}
			}

			private void readData(InputStream in, long length)
					throws IllegalStateException, IOException {
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(file));
				try {

					int len;
					long downloaded = 0;
					byte[] buffer = new byte[1097152];
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
						out.flush();

						downloaded += len;
						// Progress goes to the notification after each chunk. Length came from an
						// int, so casting it back loses nothing.
						notification.update((int) downloaded, (int) length);
					}
				} finally {
					out.close();
				}
			}

			// Runs only when the setting is on and the file name ends in ".zip". Failures here are
			// caught, so download still reports success afterwards. On success the zip is removed
			// and any APK found is passed to setTarget; on failure Util.deleteNonZip runs on the
			// folder instead.
			private void unzip() {
				boolean unpackZips = new Settings(BrowserDownloaderService.this)
						.isUnpackZipAutomatically();
				if (unpackZips && file.getName().endsWith(".zip")) {
					notification.indeterminate(title == null ? file.getName()
							: title);
					try {
						Util.unpack(file, parentDir);
						Util.deleteZip(parentDir);
						File apk = Util.getApk(parentDir);
						if (apk != null)
							notification.setTarget(apk);
					} catch (Exception e) {
						Util.deleteNonZip(parentDir);
					}
				}
			}
		}.start();
	}
}
