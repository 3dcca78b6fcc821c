package org.lorbevik.android.common.callbacks;

import org.lorbevik.android.common.data.ReplyPage;

/**
 * ReplyPageCallback is used to inform when a reply page
 * is retrieved.
 *
 */
public interface ReplyPageCallback extends LorbevikCallback {
	
	/**
	 * Whenever a reply page has been downloaded this method is called.
	 * 
	 * @param replyPage reply page with comments or less
	 */
	void replyPageDownloaded(ReplyPage replyPage);
}
