/*
 * Loads the stored favorites list off the UI thread and passes it to the callback. If
 * Favorites.list() throws, the exception is logged and the callback is not called at all, so no
 * error is reported.
 */
package org.lorbevik.android.common.tasks;

import android.util.Log;

import org.lorbevik.android.common.callbacks.FavoritesCallback;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.Favorites;

public class FavoritesTask extends LorbevikTask<Object, Object, Application[]> {
	
	private final FavoritesCallback callback;
	
	public FavoritesTask(FavoritesCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Application[] doInBackground(Object... params) {
		Application[] result = null;
		try {
			result = Favorites.list();
		} catch(Exception e) {
			Log.e("portal.example", e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Application[] result) {
		super.onPostExecute(result);
		if(result != null) {
			callback.listFavorites(result);
		}
	}
}
