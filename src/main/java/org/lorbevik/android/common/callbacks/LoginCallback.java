package org.lorbevik.android.common.callbacks;

import org.lorbevik.android.common.login.Session;

/**
 * LoginCallback provides the method called after a login attempt
 * is made.
 *
 */
public interface LoginCallback extends LorbevikCallback {
	
	/**
	 * Whenever a login is tried this method is called.
	 * 
	 * @param session session with the login status and session id.
	 */
	void loginFinished(Session session);
}
