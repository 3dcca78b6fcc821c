/*
 * Runs a search for available updates and lists the forum topics it returns. onCreate takes the
 * Search and the minimum version from the intent extras, queues an AvailableUpdatesTask on the
 * shared TaskQueue and shows a progress dialog through the handler. availableUpdates fills a
 * TopicListAdapter and dismisses the dialog; onError dismisses it and shows an error that closes
 * the screen. Tapping a topic opens ApplicationActivity on the forum page its link names.
 */
package org.lorbevik.android.myapplications.installed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.lorbevik.android.R;
import org.lorbevik.android.application.ApplicationActivity;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.callbacks.AvailableUpdatesCallback;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.common.tasks.AvailableUpdatesTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.forum.TopicListAdapter;
import org.lorbevik.android.search.Search;

public class UpdateSearchResultActivity extends LorbevikActivity implements AvailableUpdatesCallback,
        AdapterView.OnItemClickListener {
    public static final String KEY_MINVERSION = "org.lorbevik.android.installedapps.UpdateSearchActivity.MIN_VERSION";

    public static final String KEY_SEARCH = "org.lorbevik.android.installedapps.UpdateSearchActivity.SEARCH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updates);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry an extras bundle, since getExtras is used without a null
        // check.
        Search search = (Search) extras.get(KEY_SEARCH);
        String minVersion = extras.getString(KEY_MINVERSION);
        AvailableUpdatesTask task = new AvailableUpdatesTask(this, search, minVersion);
        TaskQueue.getInstance().execute(task);
        ListView list = (ListView) findViewById(R.id.updates_list);
        list.setOnItemClickListener(this);
        // The dialog is requested through the handler rather than shown here, so it appears once
        // the main looper processes message 0.
        handler.sendEmptyMessage(0);
    }

    public void onError(String errorMessage) {
        // The progress dialog goes away first; OK on the error dialog then closes the screen.
        handler.sendEmptyMessage(1);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.error);
        b.setMessage(errorMessage);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        b.create().show();

    }

    @Override
    public void availableUpdates(Topic... topics) {
        TopicListAdapter adapter = new TopicListAdapter(this);
        adapter.add(topics);
        ((ListView) findViewById(R.id.updates_list)).setAdapter(adapter);
        handler.sendEmptyMessage(1);
    }

    // message 0 shows the progress dialog, message 1 dismisses it
    private final Handler handler = new Handler() {

        // The one dialog this handler owns. A message 1 that arrives before any message 0 finds it
        // null and does nothing.
        ProgressDialog pgDialog = null;

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                Resources r = getResources();

                pgDialog = new ProgressDialog(UpdateSearchResultActivity.this);
                pgDialog.setIndeterminate(true);
                pgDialog.setTitle("Searching...");
                pgDialog.setMessage(r.getString(R.string.pg_dialog_please_wait));
                // Cancelling the dialog, for instance with Back, closes the whole screen rather
                // than leaving an empty list.
                pgDialog.setCancelable(true);
                pgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                pgDialog.show();
                break;
            case 1:
                if (pgDialog != null) {
                    pgDialog.dismiss();
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        TopicListAdapter adapter = (TopicListAdapter) parent.getAdapter();
        Object item = adapter.getItem(position);
        // Only Topic items open a page; any other item the adapter returns is ignored.
        if (item instanceof Topic) {
            Topic topic = (Topic) item;
            String link = topic.getLink();
            // The suffix keeps the query string with its leading '?'. A link ending in
            // viewtopic.php?t=42 gives "?t=42", which is passed on by itself and also appended to
            // the fixed viewtopic page address.
            String suffix = link.substring(link.indexOf("?"));
            Intent intent = new Intent(this, ApplicationActivity.class);
            intent.putExtra(ApplicationActivity.KEY_SUFFIX, suffix);
            intent.putExtra(ApplicationActivity.KEY_URL,
                    "http://app2.forum.example/viewtopic.php" + suffix);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The progress dialog goes with the screen, so its window does not leak.
        handler.handleMessage(handler.obtainMessage(1));
        super.onDestroy();
    }

}
