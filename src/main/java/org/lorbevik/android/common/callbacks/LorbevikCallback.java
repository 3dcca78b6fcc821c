package org.lorbevik.android.common.callbacks;

/**
 * LorbevikCallback is the root interface for all lorbevik callback
 * operations.
 * 
 */
public interface LorbevikCallback {

	/**
	 * If anything goes wrong report it to this method and close the progress
	 * dialog.
	 * 
	 * @param cause
	 *            cause of error, a dialog may be displayed
	 */
	void onError(String cause);
}
