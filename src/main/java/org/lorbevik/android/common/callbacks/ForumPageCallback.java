package org.lorbevik.android.common.callbacks;

import org.lorbevik.android.common.data.ForumPage;

/**
 * ForumPageCallback is used to inform when a forum page
 * is retrieved.
 *
 */
public interface ForumPageCallback extends LorbevikCallback {
	
	/**
	 * Whenever a forum page is downloaded this method is called.
	 * 
	 * @param page forum page
	 */
	void forumPageDownloaded(ForumPage page);
}
