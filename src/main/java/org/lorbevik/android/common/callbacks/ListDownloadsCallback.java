/*
 * Receives the downloaded items once a listing of downloads completes; failures arrive through
 * onError.
 */
package org.lorbevik.android.common.callbacks;

import java.util.List;

import org.lorbevik.android.common.data.DownloadedItem;

public interface ListDownloadsCallback extends LorbevikCallback {
	
	public void listDownloadsFinished(List<DownloadedItem> items);
}
