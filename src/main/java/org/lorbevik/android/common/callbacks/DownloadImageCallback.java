package org.lorbevik.android.common.callbacks;

import android.graphics.Bitmap;

/**
 * DownloadImageCallback provides a method which is called after
 * an image was retrieved.
 *
 */
public interface DownloadImageCallback extends LorbevikCallback {
	
	/**
	 * Whenever an image has been downloaded this method is called.
	 * 
	 * @param image the downloaded image
	 */
	void imageDownloaded(Bitmap image);
}
