/*
 * Builds one row of the downloads list from a downloaded item: the name and version come from the
 * item, the date from its directory's last-modified time, and the icon from what the directory
 * holds. An APK gives the icon stored in that archive, or a generic app icon when the package
 * manager cannot parse it; with no APK but a compressed file the archive icon is used; otherwise
 * the icon set in the layout stays.
 */
package org.lorbevik.android.myapplications.downloaded;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.data.DownloadedItem;

public class DownloadsListItem extends LinearLayout {

	public DownloadsListItem(Context context, DownloadedItem item) {
		super(context);
		inflate(context, R.layout.installed_application_item, this);
		
		String name = item.getName();
		String version = item.getVersion();
		
		// Null when the directory holds no APK, which sends the icon choice on to the
		// compressed-file check.
		File apk = Util.getApk(item.getDirectory());
		
		ImageView iconView = (ImageView)findViewById(R.id.installed_application_item_icon);
		if (apk != null) {
			PackageManager pm = getContext().getPackageManager();
			
			PackageInfo pi = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
			if (pi != null) {
				// loadIcon reads the icon from the archive only once its path is set.
				pi.applicationInfo.sourceDir = apk.getAbsolutePath();
				pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
				iconView.setImageDrawable(pi.applicationInfo.loadIcon(pm));
			} else {
				iconView.setImageResource(R.drawable.android_app);
			}
		} else if (Util.getCompressedFile(item.getFiles()) != null){
			iconView.setImageResource(R.drawable.archive);
		} 
		
		
		String date = Util.formatDate(item.getDirectory().lastModified());
		
		((TextView)findViewById(R.id.installed_application_name)).setText(name);
		((TextView)findViewById(R.id.installed_application_version)).setText(version);
		((TextView)findViewById(R.id.installed_application_date)).setText(date);
	}
}
