package org.lorbevik.android.common.callbacks;

/**
 * FollowRedirectsCallback is used when a download triggers a redirect
 * to get the final URL.
 *
 */
public interface FollowRedirectsCallback extends LorbevikCallback {
	
	/**
	 * Final URL after the last redirect.
	 * 
	 * @param url url to be used
	 */
	void urlDetected(String url);
}
