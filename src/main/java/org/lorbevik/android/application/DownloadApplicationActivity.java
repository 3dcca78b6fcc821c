/*
 * Shows a page in a WebView, loaded from the EXTRA_URL intent extra, with script on but file
 * access, saved form data and extra windows off. While the page loads, the WebViewClient tells
 * every listener in LorbevikTask.listeners when loading starts and ends. It also checks each
 * resource URL the page requests and passes matching download URLs to DownloaderService through a
 * new service start. Script alerts are confirmed silently by the chrome client, and loading stops
 * in onPause.
 */
package org.lorbevik.android.application;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.lorbevik.android.R;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.callbacks.DownloadListener;
import org.lorbevik.android.common.downloads.DownloaderService;
import org.lorbevik.android.common.tasks.LorbevikTask;

public class DownloadApplicationActivity extends LorbevikActivity {
	public static final String EXTRA_URL = "org.lorbevik.application.DownloadApplicationActivity.URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_application);

		WebView wv = (WebView) findViewById(R.id.download_application_webview);
		WebSettings settings = wv.getSettings();
		settings.setAllowFileAccess(false);
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setSupportMultipleWindows(false);
		settings.setSupportZoom(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				for (DownloadListener listener : LorbevikTask.listeners)
					listener.downloadStateChanged(DownloadListener.STATE_START);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				for (DownloadListener listener : LorbevikTask.listeners)
					listener.downloadStateChanged(DownloadListener.STATE_FINISH);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// handle files
				Log.d("lorbevik.org", url);
				if (url.startsWith("http://s") && url.contains(".filesonic.com/download/")) {
					Log.d("lorbevik.org", "FILE ACCESS: " + url);
					startService(url);
				}
			}
		});
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// the alert is not shown: confirm it at once, or the page's script waits for good
				result.confirm();
				return true;
			}
		});
		String url = getIntent().getExtras().getString(EXTRA_URL);
		if (url.contains("anonym.to")) {
			url = url.substring(url.indexOf("?") + 1);
		}

		wv.loadUrl(url);
	}

	@Override
	protected void onPause() {
		super.onPause();

		((WebView) findViewById(R.id.download_application_webview)).stopLoading();
	}

	/**
	 * Wraps the URL in the KEY_URL extra. The call below takes an Intent, so it resolves to
	 * Context.startService, not back to this overload.
	 */
	private void startService(String url) {
		Intent i = new Intent(this, DownloaderService.class);
		i.putExtra(DownloaderService.KEY_URL, url);

		startService(i);
	}
}
