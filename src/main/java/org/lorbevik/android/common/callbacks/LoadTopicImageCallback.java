package org.lorbevik.android.common.callbacks;

import android.graphics.Bitmap;

import org.lorbevik.android.common.data.Topic;

/**
 * LoadTopicImageCallback provides a method which is called after
 * the image of a topic was retrieved.
 *
 */
public interface LoadTopicImageCallback extends LorbevikCallback {
	
	/**
	 * Whenever the image of a topic has been loaded this method is called.
	 * 
	 * @param topic the topic the image belongs to
	 * @param image the loaded image
	 */
	public void onTopicImageLoaded(Topic topic, Bitmap image);
}
