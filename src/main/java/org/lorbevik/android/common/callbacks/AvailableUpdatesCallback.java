package org.lorbevik.android.common.callbacks;

import org.lorbevik.android.common.data.Topic;

/**
 * AvailableUpdatesCallback provides method to detect which topics
 * have been updated.
 *
 */
public interface AvailableUpdatesCallback extends LorbevikCallback {
	
	/**
	 * Is called with an array of topics which have received a recent update.
	 * 
	 * @param updates array of topics with updates
	 */
	void availableUpdates(Topic ... updates);
}
