/*
 * Shows the installed packages in a list fragment and opens a detail screen for the tapped one.
 * Each onResume queues a ListApplicationsTask on the shared TaskQueue, with this fragment as the
 * callback. searchFinished then swaps in a fresh ApplicationsAdapter and restores the scroll
 * position that index and top saved from the previous adapter. onItemClick reads the PackageInfo
 * back from that adapter and hands it to ViewApplicationActivity.
 */
package org.lorbevik.android.myapplications.installed;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.common.callbacks.ListApplicationsCallback;
import org.lorbevik.android.common.tasks.ListApplicationsTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.myapplications.ViewApplicationActivity;

public class InstalledApplicationsActivity extends Fragment implements ListApplicationsCallback,
        AdapterView.OnItemClickListener {

    /**
     * Scroll position of the list before its adapter was last replaced. index is the first visible
     * row and top is that row's pixel offset; both stay -1 until a second listing arrives.
     */
    int index = -1;
    int top = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.installed_applications, container, false);
        ListView list = (ListView) contentView.findViewById(R.id.installed_applications_list);
        list.setOnItemClickListener(this);
        return contentView;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
        ListApplicationsTask task = new ListApplicationsTask(getActivity().getPackageManager(), this);
        TaskQueue.getInstance().execute(task);
    }

    @Override
    public void onError(String errorMessage) {

    }

    @Override
    public void searchFinished(List<PackageInfo> infos) {
        FragmentActivity activity = getActivity();
        // Left before the listing arrived: onResume lists again when the page returns.
        if (activity == null) {
            return;
        }
        ListView list = (ListView) activity.findViewById(R.id.installed_applications_list);
        // remember the scroll position so it can be restored after the adapter is replaced
        if (list.getAdapter() != null) {
            this.index = list.getFirstVisiblePosition();
            View firstV = list.getChildAt(0);
            this.top = firstV != null ? firstV.getTop() : 0;
        }
        ApplicationsAdapter adapter = new ApplicationsAdapter(activity, infos);
        list.setAdapter(adapter);
        if (this.index != -1 && this.top != -1) {
            list.setSelectionFromTop(this.index, this.top);
        }

    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ApplicationsAdapter adapter = (ApplicationsAdapter) parent.getAdapter();
        PackageInfo packageInfo = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), ViewApplicationActivity.class);
        // The PackageInfo itself travels in the intent as a Parcelable extra.
        intent.putExtra(ViewApplicationActivity.KEY_PACKAGEINFO, packageInfo);
        startActivity(intent);
    }

}
