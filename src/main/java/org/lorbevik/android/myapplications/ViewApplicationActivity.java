/*
 * Shows one application and what can be done with it. It looks for an installed package and a
 * downloaded APK under Constants.LORBEVIK_DIR, both matching the package name and versionCode of
 * the PackageInfo passed in the intent. onResume repeats the lookup every time, so the screen is
 * current again after coming back from the system installer or uninstaller. It shows the name,
 * version and icon and enables the buttons that fit the result. onClick starts an update search,
 * the installer, the uninstaller, or deletion of the download.
 */
package org.lorbevik.android.myapplications;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.data.DownloadedItem;
import org.lorbevik.android.myapplications.installed.UpdateSearchResultActivity;
import org.lorbevik.android.search.Search;

public class ViewApplicationActivity extends LorbevikActivity implements View.OnClickListener {

	public static final String KEY_PACKAGEINFO = "org.lorbevik.android.installedapps.ViewApplicationActivity.PACKAGEINFO";
	public static final String KEY_DOWNLOADED_ITEM = "org.lorbevik.android.installedapps.ViewApplicationActivity.DOWNLOADED_ITEM";
    
	/**
	 * Matching installed package, or null; recomputed in every onResume.
	 */
	private PackageInfo installedInfo = null;
	/**
	 * Archive info of the matching downloaded APK, or null; recomputed in every onResume.
	 */
	private PackageInfo downloadedInfo = null;
	/**
	 * Directory of the download, taken from the intent extra or found by scanning the download
	 * directories.
	 */
	private DownloadedItem downloadedItem = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_application);
	}
    
    
	@Override
	protected void onResume() {
		super.onResume();
		Bundle bundle = getIntent().getExtras();
		Object ref = bundle.get(KEY_PACKAGEINFO);
		Object item = bundle.get(KEY_DOWNLOADED_ITEM);
		// Without a PackageInfo extra nothing can be looked up; the dialog cannot be cancelled, so
		// OK is the only way out and it closes the screen.
		if (ref == null) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.error);
			b.setMessage(R.string.invalid_package);	
			b.setCancelable(false);
			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					ViewApplicationActivity.this.finish();
				}
			});
			b.create().show();
		}
		else {
			PackageInfo reference = (PackageInfo) ref;
			if (item!=null) {
				this.downloadedItem = (DownloadedItem) item;
			}
			else {
				this.downloadedItem = getDownloadedItem(reference);
			}
			
			CharSequence name = null;
			String version = null;
			Drawable icon = null;
			
			PackageManager pm = getPackageManager();
			this.installedInfo = getInstalledPackageInfo(reference);
			this.downloadedInfo = getDownloadedPackageInfo(reference);
			// With neither a matching installed version nor a matching download there is nothing
			// to show, so the screen closes at once.
			if (this.installedInfo == null && this.downloadedInfo == null) {
				finish();
			}
			else {
				// The installed package supplies the label and icon when present. For a download
				// only, the item's own name is preferred over the archive's label.
				if (this.installedInfo != null) {
					name = this.installedInfo.applicationInfo.loadLabel(pm);
					version = this.installedInfo.versionName;
					icon = this.installedInfo.applicationInfo.loadIcon(pm);
				}
				else if (this.downloadedInfo != null) {
					if (this.downloadedItem != null) {
						name = this.downloadedItem.getName();
					}
					else {
						name = this.downloadedInfo.applicationInfo.loadLabel(pm);
					}
					version = this.downloadedInfo.versionName;
					icon = this.downloadedInfo.applicationInfo.loadIcon(pm);
				}
				boolean installed = (this.installedInfo != null);
				boolean downloaded = (this.downloadedInfo != null);
				
				((ImageView) findViewById(R.id.view_application_icon)).setImageDrawable(icon);
				((TextView) findViewById(R.id.view_application_name)).setText(name);
				((TextView) findViewById(R.id.view_application_version)).setText(version);
				{
					View button = findViewById(R.id.view_application_search);
					button.setOnClickListener(this);
				}
				{
					View button = findViewById(R.id.view_application_uninstall);
					button.setOnClickListener(this);
					// Uninstall is only possible when this version is installed.
					button.setEnabled(installed);
				}
				{
					View button = findViewById(R.id.view_application_install);
					button.setOnClickListener(this);
					// Install needs a download and no installed copy of this version.
					button.setEnabled(downloaded && !installed);
				}
				{
					View button = findViewById(R.id.view_application_delete);
					button.setOnClickListener(this);
					// Delete is enabled whenever a matching download exists.
					button.setEnabled(downloaded);
				}

			}
		}

	}

    @Override
	public void onClick(View v) {
    	switch(v.getId()) {
    	case R.id.view_application_search:
    		{
    	    	// Prefers the installed package; at least one is non-null because the buttons are
    	    	// only wired up when something was found.
    	    	PackageInfo pi = (this.installedInfo != null) ? this.installedInfo : this.downloadedInfo;
    			String applicationName = pi.applicationInfo.loadLabel(getPackageManager()).toString();
    			Search search = new Search();
    			search.setKeyWord(applicationName);
    			// Sets a fixed sort and forum from Search.SpinnerValues, and passes this version's
    			// name under KEY_MINVERSION.
    			search.setSort(Search.SpinnerValues.SORT2.values[1].queryValues[0]);
    			search.setForum(Search.SpinnerValues.FORUM_VALUES[0].queryValues);
    			Intent intent = new Intent(this, UpdateSearchResultActivity.class);
    			intent.putExtra(UpdateSearchResultActivity.KEY_SEARCH, search);
    			intent.putExtra(UpdateSearchResultActivity.KEY_MINVERSION, pi.versionName);
    	    	startActivity(intent);
    		}
    		break;
    	case R.id.view_application_install:
    		// Hands the APK from the download directory to the system installer using ACTION_VIEW
    		// and the package-archive MIME type.
    		File apk = Util.getApk(this.downloadedItem.getDirectory());
    	    Intent intent = new Intent();
    	    intent.setAction (Intent.ACTION_VIEW);
    	    intent.setDataAndType (Uri.fromFile(apk), "application/vnd.android.package-archive");
    	    startActivity(intent);
    		break;
    	case R.id.view_application_uninstall:
    	    // A "package:" URI with ACTION_DELETE asks the system to uninstall that package.
    	    Uri packageURI = Uri.parse("package:"+installedInfo.packageName);
    	    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
    	    startActivity(uninstallIntent);
    		break;
    	case R.id.view_application_delete:
    		deleteItem();
    		break;
    	default:
    		break;
    	}
    }

    
    
    private void deleteItem() {
    	AlertDialog.Builder b = new AlertDialog.Builder(this);
    	b.setTitle(this.downloadedItem.getFullName());
    	b.setMessage(R.string.confirm_delete);
    	b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After deleting the directory, the screen closes if this version is not
				// installed, because nothing would be left to show. The check uses downloadedInfo
				// as the reference, so it matches on the same package name and versionCode.
				Util.deleteDir(ViewApplicationActivity.this.downloadedItem.getDirectory());
				findViewById(R.id.view_application_delete).setEnabled(false);
				if (getInstalledPackageInfo(ViewApplicationActivity.this.downloadedInfo) == null) {
					ViewApplicationActivity.this.finish();
				}
			}
    	});
    	b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
    	});    	
    	b.create().show();
    }    

    private PackageInfo getDownloadedPackageInfo(PackageInfo reference) {
    	PackageInfo ret = null;
    	PackageManager pm = getPackageManager();
    	// listFiles gives null when the directory is missing or unreadable, so the result is then
    	// null. Names starting with "." are skipped, and the first matching APK wins.
    	File[] dirs = Constants.LORBEVIK_DIR.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (!dir.getName().startsWith(".")) {
					File apk = Util.getApk(dir);	
					if (apk != null) {
						PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
						// Both package name and versionCode must match; other versions of the same
						// package are ignored.
						if (info != null && info.packageName.equals(reference.packageName) && info.versionCode == reference.versionCode) {
							ret = info;
							break;
						}
					}
				}
			}
		}
		return ret;
	}
    
	private DownloadedItem getDownloadedItem(PackageInfo reference) {
		DownloadedItem ret = null;
		PackageManager pm = getPackageManager();
		File[] dirs = Constants.LORBEVIK_DIR.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (!dir.getName().startsWith(".")) {
					File apk = Util.getApk(dir);	
					if (apk != null) {
						PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
						// Same match as getDownloadedPackageInfo, but it returns the whole
						// directory wrapped as a DownloadedItem.
						if (info != null && reference.versionCode == info.versionCode && info.applicationInfo.packageName.equals(reference.applicationInfo.packageName)) {
							ret = new DownloadedItem(dir);
							break;
						}
					}
				}
			}
		}
		return ret;
	}
	
	private PackageInfo getInstalledPackageInfo(PackageInfo reference) {
    	PackageInfo ret = null;
    	PackageManager pm = getPackageManager();
    	// Flags 0 return basic package data; the first package with the same name and versionCode
    	// is returned, otherwise null.
    	List<PackageInfo> packageList = pm.getInstalledPackages(0);
    	for(PackageInfo pi : packageList) {   
    		if (pi.packageName.equals(reference.packageName) && pi.versionCode == reference.versionCode) {
    			ret = pi;
    			break;
    		}
    	}
		return ret;
	}
    
}
