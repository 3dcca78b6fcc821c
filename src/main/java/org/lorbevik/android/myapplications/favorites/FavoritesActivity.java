/*
 * Lists favorite applications and marks those with a newer version. Each resume clears the list
 * and queues two tasks, one whose callback delivers the favorites and one that reports updates;
 * listFavorites installs a new adapter and updateAvailable flags matching rows in it. A tap opens
 * the application's page, and a long press offers Open or Remove, where Remove deletes the
 * favorite and reloads the list.
 */
package org.lorbevik.android.myapplications.favorites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.lorbevik.android.R;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.common.callbacks.CheckUpdateCallback;
import org.lorbevik.android.common.callbacks.FavoritesCallback;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.Favorites;
import org.lorbevik.android.common.tasks.CheckUpdateTask;
import org.lorbevik.android.common.tasks.FavoritesTask;
import org.lorbevik.android.common.tasks.TaskQueue;

public class FavoritesActivity extends  Fragment implements FavoritesCallback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CheckUpdateCallback {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.favorites, container, false);
		ListView list = (ListView)content.findViewById(R.id.favorites_list);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		
		return content;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
        
	    ListView list = (ListView) getActivity().findViewById(R.id.favorites_list);
	    // The old adapter is dropped so stale rows do not show while the tasks run.
	    list.setAdapter(null);

        FavoritesTask favTask = new FavoritesTask(this);
		CheckUpdateTask checkTask = new CheckUpdateTask(this);
        
        TaskQueue queue = TaskQueue.getInstance();
        queue.execute(favTask);
        queue.execute(checkTask);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		FavoritesAdapter adapter = (FavoritesAdapter) parent.getAdapter();
		Application item = adapter.getItem(pos);
		if (item instanceof Application) {
			try {
				openApplication(Favorites.getURL(item));
			} catch (Exception e) {
				Log.e("lorbevik.org", e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
		FavoritesAdapter adapter = (FavoritesAdapter) parent.getAdapter();
		final Application application = adapter.getItem(pos);
		// Position 0 opens the application and 1 removes it, matching the switch in the click
		// handler.
		final String[] items = new String[] {"Open", "Remove"};

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String url = Favorites.getURL(application);
					
					switch (which) {
					case 0:
						openApplication(url);
						break;
					case 1:
						// Removing is followed by a fresh favorites task so the list drops the
						// row.
						Favorites.remove(url);
						FavoritesTask task = new FavoritesTask(FavoritesActivity.this);
						TaskQueue.getInstance().execute(task);
						break;
					}
				} catch (Exception e) {
					Log.e("lorbevik.org", e.getMessage(), e);
				}
			}
		});
		b.create().show();

		return true;
	}
	
	
	/**
	 * The query part of a favorites URL, from the '?' on, is passed as the suffix and also
	 * appended to the topic viewer address to form the page URL; a URL without '?' makes substring
	 * throw, which both callers catch and log.
	 */
	private void openApplication(String url) {
		String suffix = url.substring(url.indexOf('?'));
		Intent intent = new Intent(getActivity(), ApplicationActivity.class);
		intent.putExtra(ApplicationActivity.KEY_SUFFIX,
				suffix);
		intent.putExtra(ApplicationActivity.KEY_URL,
				"http://app2.lorbevik.org/viewtopic.php" + suffix);
		startActivity(intent);
	}

	@Override
	public void onError(String errorMessage) {
		
	}

	@Override
	public void listFavorites(Application[] apps) {
		
		FragmentActivity activity = getActivity();
		// Left before the list arrived: onResume lists again when the page returns.
		if (activity == null) {
			return;
		}
		FavoritesAdapter adapter = new FavoritesAdapter(activity, apps);
		ListView list = (ListView)activity.findViewById(R.id.favorites_list);
		list.setAdapter(adapter);
	}

	@Override
	public void updateCount(int count) {
	}

	@Override
	public void updateAvailable(Application previous, Application current) {
		// The update check can finish after the page was left, when there is no activity to look
		// the list up in.
		if (getActivity() == null) {
			return;
		}
		ListView list = (ListView) getActivity().findViewById(R.id.favorites_list);
		FavoritesAdapter adapter = (FavoritesAdapter) list.getAdapter();
		
		// Every row whose application equals the previous version is flagged; getView returns the
		// adapter's prebuilt row, so the change shows on the view already in the list.
		for (int i = 0; i < adapter.getCount(); i++) {
			Application app = adapter.getItem(i);
			if (app.equals(previous)) {
				FavoriteItem item = (FavoriteItem) adapter.getView(i, null, null);
				item.updateAvailable();
			}
			
		}
		
	}
	
}
