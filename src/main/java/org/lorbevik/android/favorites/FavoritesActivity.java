/*
 * Lists the user's favorite applications and opens one on tap, or from a long-press menu that can
 * also remove it. Each resume clears the list and queues two tasks on the shared TaskQueue, with
 * this activity as the callback of both. The favorites task hands its results to listFavorites,
 * which installs a new adapter. The update check reports through updateAvailable, which marks the
 * matching rows. Opening builds an ApplicationActivity intent from the query part of the
 * favorite's stored URL.
 */
package org.lorbevik.android.favorites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.lorbevik.android.R;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.callbacks.CheckUpdateCallback;
import org.lorbevik.android.common.callbacks.FavoritesCallback;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.Favorites;
import org.lorbevik.android.common.tasks.CheckUpdateTask;
import org.lorbevik.android.common.tasks.FavoritesTask;
import org.lorbevik.android.common.tasks.TaskQueue;

public class FavoritesActivity extends LorbevikActivity implements FavoritesCallback,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CheckUpdateCallback {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites);
        
        final ListView list = (ListView) findViewById(R.id.favorites_list);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        // The field is declared in LorbevikActivity. It is set here after the layout and listeners
        // are in place.
        ignoreTaskCancel = true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        ((ListView) findViewById(R.id.favorites_list)).setAdapter(null);
        
        final FavoritesTask favTask = new FavoritesTask(this);
        final CheckUpdateTask checkTask = new CheckUpdateTask(this);
        
        final TaskQueue queue = TaskQueue.getInstance();
        // updateAvailable casts the list's adapter and counts its rows, so it relies on
        // listFavorites having installed an adapter first.
        queue.execute(favTask);
        queue.execute(checkTask);
    }
    
    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int pos, final long id) {
        final FavoritesAdapter adapter = (FavoritesAdapter) parent.getAdapter();
        final Object item = adapter.getItem(pos);
        // Failures in building the URL or opening the application are only logged.
        if (item instanceof Application) {
            final Application app = (Application) item;
            try {
                openApplication(Favorites.getURL(app));
            }
            catch (final Exception e) {
                Log.e("lorbevik.org", e.getMessage(), e);
            }
        }
    }
    
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int pos,
            final long id) {
        final FavoritesAdapter adapter = (FavoritesAdapter) parent.getAdapter();
        final Application application = adapter.getItem(pos);
        
        // The positions in this array are the "which" values handled below: 0 opens the
        // application and 1 removes it.
        final String[] items = new String[]{"Open", "Remove"};
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                try {
                    final String url = Favorites.getURL(application);
                    switch (which) {
                    case 0:
                        openApplication(url);
                        break;
                    
                    case 1:
                        Favorites.remove(url);
                        
                        // After a removal the list is reloaded by queuing a fresh FavoritesTask,
                        // whose result replaces the adapter through listFavorites.
                        final FavoritesTask task = new FavoritesTask(FavoritesActivity.this);
                        TaskQueue.getInstance().execute(task);
                        break;
                    }
                }
                catch (final Exception e) {
                    Log.e("lorbevik.org", e.getMessage(), e);
                }
            }
        });
        
        b.create().show();
        return true;
    }
    
    private void openApplication(final String url) {
        // The suffix runs from the first '?' to the end, so "viewtopic.php?t=5" gives "?t=5". A
        // URL without '?' makes indexOf return -1, and substring then throws; both callers catch
        // that exception.
        final String suffix = url.substring(url.indexOf('?'));
        
        final Intent intent = new Intent(this, ApplicationActivity.class);
        intent.putExtra(ApplicationActivity.KEY_SUFFIX, suffix);
        // The same suffix is passed on its own and also appended to the forum topic address, so
        // both extras carry one query.
        intent.putExtra(ApplicationActivity.KEY_URL,
                "http://forum.lorbevik.org/viewtopic.php" + suffix);
        startActivity(intent);
    }
    
    @Override
    public void onError(final String errorMessage) {
    }
    
    @Override
    public void listFavorites(final Application[] apps) {
        final FavoritesAdapter adapter = new FavoritesAdapter(this, apps);
        final ListView list = (ListView) findViewById(R.id.favorites_list);
        list.setAdapter(adapter);
    }
    
    @Override
    public void updateAvailable(final Application previous, final Application current) {
        final ListView list = (ListView) findViewById(R.id.favorites_list);
        final FavoritesAdapter adapter = (FavoritesAdapter) list.getAdapter();
        // Every row whose application equals previous is marked. getView returns the adapter's
        // prebuilt row, so the marker appears on the view the list already shows.
        for (int i = 0; i < adapter.getCount(); i++) {
            final Application app = adapter.getItem(i);
            if (app.equals(previous)) {
                final FavoriteItem item = (FavoriteItem) adapter.getView(i, null, null);
                item.updateAvailable();
            }
        }
    }
    
    @Override
    public void updateCount(final int count) {
    }
}
