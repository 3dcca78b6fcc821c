package org.lorbevik.android.common.callbacks;

import org.lorbevik.android.common.data.Application;

/**
 * ApplicationCallback is used to inform when an application is retrieved
 * 
 */
public interface ApplicationCallback extends LorbevikCallback {
	
	/**
	 * Whenever a full application data has been downloaded this method is
	 * called.
	 * 
	 * @param app
	 *            application
	 */
	void applicationInfoDownloaded(Application app);
}
