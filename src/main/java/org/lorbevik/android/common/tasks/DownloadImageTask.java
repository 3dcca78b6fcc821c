/*
 * Fetches image bytes through Downloader's cache off the main thread and decodes them to a Bitmap.
 * Back on the main thread, it sets the bitmap on the given MImageView and tells the optional
 * callback. Every failure ends as a null result, including empty data and bytes that do not
 * decode.
 */
package org.lorbevik.android.common.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.lorbevik.android.application.MImageView;
import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.callbacks.DownloadImageCallback;

/**
 * Loads one image through the Downloader cache and shows it in an MImageView. The callback, if
 * any, is told about the image or the failure as well.
 */
public class DownloadImageTask extends LorbevikTask<Object, Object, Bitmap> {

	private final MImageView view;
	private final String url;
	private final DownloadImageCallback callback;
	
	public DownloadImageTask(MImageView view, String url) {
		// With no callback, a failed load leaves the view unchanged and nobody is told.
		this(view, url, null);
	}
	
	public DownloadImageTask(MImageView view, String url, DownloadImageCallback callback) {
		this.view = view;
		this.url = url;
		this.callback = callback;
	}
	
	@Override
	protected Bitmap doInBackground(Object... params) {
		Bitmap result = null;
		try {
			byte[] data = Downloader.downloadWithCache(url);
			// Missing or empty data skips decoding. decodeByteArray returns null for bytes it
			// cannot read, which ends the same way.
			if(data != null && data.length > 0) {
				result = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch(Exception e) {
			// Errors are logged and swallowed, so onPostExecute still runs, with a null result.
			Log.e("portal.example", e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if(result != null) {
			view.setImageBitmap(result);
			if(callback != null) {
				callback.imageDownloaded(result);
			}
		} else if(callback != null) {
			// onError always receives null; the cause logged in doInBackground is not passed on.
			callback.onError(null);
		}
	}
}
