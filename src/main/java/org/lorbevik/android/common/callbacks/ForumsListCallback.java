package org.lorbevik.android.common.callbacks;

import org.lorbevik.android.common.data.ForumsList;

/**
 * ForumsListCallback is used to inform when the
 * listing of forums is downloaded.
 *
 */
public interface ForumsListCallback extends LorbevikCallback{
	
	/**
	 * Whenever the listing of forums is downloaded this method is
	 * called.
	 * 
	 * @param forumList the list of forums top folder.
	 */
	void forumsListDownloaded(ForumsList forumList);
}
