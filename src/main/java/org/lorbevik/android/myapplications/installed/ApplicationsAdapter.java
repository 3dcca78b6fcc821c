/*
 * Backs a list widget with a List of PackageInfo, building one ApplicationItem row for the package
 * at each position.
 */
package org.lorbevik.android.myapplications.installed;

import java.util.List;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of the installed applications list: one ApplicationItem row per package.
 */
public class ApplicationsAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference and read on every call; a null list fails at getCount.
     */
    private final List<PackageInfo> infos;
    
    public ApplicationsAdapter(final Context context, final List<PackageInfo> infos) {
        this.context = context;
        this.infos = infos;
    }
    
    @Override
    public int getCount() {
        return infos.size();
    }
    
    @Override
    public PackageInfo getItem(final int position) {
        return infos.get(position);
    }
    
    @Override
    public long getItemId(final int position) {
        // The position is the id, so it changes whenever the list order changes.
        return position;
    }
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Builds a fresh row every time; convertView is not reused.
        return new ApplicationItem(context, infos.get(position));
    }
}
