package org.lorbevik.android.common.callbacks;

public interface DownloadListener {
	
	/**
	 * The only values passed as state to downloadStateChanged.
	 */
	static final int STATE_FINISH = 1;
	static final int STATE_START = 0;
	
	/**
	 * Called when the download state changes.
	 */
	public void downloadStateChanged(int state);
}
