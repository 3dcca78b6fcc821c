package org.lorbevik.android.common.callbacks;

import org.lorbevik.android.common.data.Version;

/**
 * VersionCallback provides updateAvailable method for upstream updates.
 *
 */
public interface VersionCallback extends LorbevikCallback {

	/**
	 * Sent to UI whenever there is an upstream update, like a new version
	 * of the client has been deployed.
	 * 
	 * @param version upstream version
	 */
	void updateAvailable(Version version);
}
