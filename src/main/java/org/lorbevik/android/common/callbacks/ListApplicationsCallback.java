package org.lorbevik.android.common.callbacks;

import android.content.pm.PackageInfo;

import java.util.List;

/**
 * Delivers the installed-application search result; failures arrive through the inherited onError.
 */
public interface ListApplicationsCallback extends LorbevikCallback {
	
	/**
	 * Called upon finish of installed application search.
	 * 
	 * @param applications List of applications considered to be installed
	 */
	public void searchFinished(List<PackageInfo> applications);
}
