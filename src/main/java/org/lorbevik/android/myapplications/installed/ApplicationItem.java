/*
 * Builds one list row for an installed package: the constructor inflates the row layout into this
 * LinearLayout, then fills the label, version and icon from the PackageInfo through the context's
 * PackageManager. The label and version are kept in fields, so the getters return them later
 * without asking the PackageManager again.
 */
package org.lorbevik.android.myapplications.installed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorbevik.android.R;

public class ApplicationItem extends LinearLayout {

    private String version;
    private final String applicationName;

    public ApplicationItem(Context context, PackageInfo info) {
        super(context);
        View.inflate(context, R.layout.installed_application_item, this);
        PackageManager pm = context.getPackageManager();

        TextView nameTextView = (TextView) findViewById(R.id.installed_application_name);
        TextView versionTextView = (TextView) findViewById(R.id.installed_application_version);
        ImageView iconView = (ImageView) findViewById(R.id.installed_application_item_icon);

        // populate with real data
        this.applicationName = info.applicationInfo.loadLabel(pm).toString();
        nameTextView.setText(this.applicationName);
        // Without a versionName the version field stays null and the text view keeps what the
        // layout gives it, so getVersion can return null.
        if (info.versionName != null) {
            this.version = info.versionName;
            versionTextView.setText(this.version);
        }
        iconView.setImageDrawable(info.applicationInfo.loadIcon(pm));
    }
    
    public String getVersion() {
        return this.version;
    }
    
    public String getApplicationName() {
        return this.applicationName;
    }

}
