package org.lorbevik.android.common.callbacks;

import org.lorbevik.android.common.data.Application;

/**
 * Does not extend LorbevikCallback, so implementors receive no onError call.
 */
public interface CheckUpdateCallback {
	
	public void updateCount(int count);
	
	/**
	 * Called once an application's update is available.
	 * 
	 * @param current the installed application
	 * @param update the update available
	 */
	public void updateAvailable(Application current, Application update);
}
