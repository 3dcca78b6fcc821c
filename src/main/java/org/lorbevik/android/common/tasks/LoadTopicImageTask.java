/*
 * Builds a small thumbnail for a topic. It takes the query part of the topic link, fetches the
 * application record for it, downloads the record's first image through the cache and decodes it
 * scaled down. Decoding runs twice: once to read only the dimensions, then again with a sample
 * size chosen from the width. Listener notification is off, and a null callback is allowed.
 */
package org.lorbevik.android.common.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.callbacks.LoadTopicImageCallback;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.common.xml.Parser;

public class LoadTopicImageTask extends LorbevikTask<Object, Object, Bitmap> {

	private final Topic topic;
	private final LoadTopicImageCallback callback;
	
	public LoadTopicImageTask(Topic topic, LoadTopicImageCallback callback) {
		this.topic = topic;
		this.callback = callback;
		notifyListeners = false;
	}
	
	@Override
	protected Bitmap doInBackground(Object... params) {
		Bitmap result = null;
		try {
			String link = topic.getLink();
			// The query, starting at "?", is reused unchanged after the application endpoint.
			int end = link.indexOf("?");
			String suffix = link.substring(end);
			String topicURL = "http://app2.portal.example/topicapp.php" + suffix;
			byte[] data = Downloader.download(topicURL);
			if(data != null && data.length > 0) {
				Application app = Parser.parseApplication(data);
				String[] imageURLs = app.getImageURLs();
				if(imageURLs.length > 0) {
					byte[] imgData = Downloader.downloadWithCache(imageURLs[0]);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// With inJustDecodeBounds set, this decode only fills outWidth and outHeight
					// and allocates no bitmap.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opts);
					opts.inJustDecodeBounds = false;
					int maxWidth = 100;
					if(opts.outWidth > maxWidth) {
						// Ceiling division keeps the decoded width at about 100 pixels or less: a
						// 350-pixel-wide image gives (350 + 99) / 100 = 4, so about 88 pixels.
						opts.inSampleSize = (opts.outWidth + maxWidth - 1) / maxWidth;
						float aspectRatio = (float)opts.outWidth / opts.outHeight;
						opts.outWidth = maxWidth;
						opts.outHeight = (int)(opts.outWidth / aspectRatio);
					}
					result = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opts);
				}
			}
		} catch(Exception e) {
			Log.e("portal.example", e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// A null callback means the decoded image and any failure are silently dropped.
		if(callback != null) {
			if(result != null) {
				callback.onTopicImageLoaded(topic, result);
			} else {
				callback.onError(null);
			}
		}
	}
}
