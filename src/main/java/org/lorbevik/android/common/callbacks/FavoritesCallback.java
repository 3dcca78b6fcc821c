package org.lorbevik.android.common.callbacks;

import org.lorbevik.android.common.data.Application;

/**
 * FavoritesCallback provides the method needed to get a favorite's list.
 * 
 */
public interface FavoritesCallback extends LorbevikCallback {
	
	/**
	 * Called with the favorited applications once they have been listed.
	 */
	void listFavorites(Application[] apps);
}
