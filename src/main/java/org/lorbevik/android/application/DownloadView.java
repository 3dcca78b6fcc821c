/*
 * Builds one row for a single download entry: its name, a download button and a premium button.
 * The download button opens the link in a browser picked by pickBrowser from the user's browser
 * setting. The premium button opens PremiumActivity with the link and application name. That
 * button is made visible only when PremiumConstants accepts the link for the current settings.
 */
package org.lorbevik.android.application;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.premium.PremiumActivity;
import org.lorbevik.android.premium.PremiumConstants;

public class DownloadView extends RelativeLayout implements View.OnClickListener {

	private final String appName;
	private final Application.Download download;

	public DownloadView(Context context, String appName, Application.Download download, Settings settings) {
		super(context);
		this.appName = appName;
		this.download = download;

		inflate(context, R.layout.download_view, this);

		TextView textView = (TextView) findViewById(R.id.download_view_text);
		textView.setText(download.name);

		findViewById(R.id.download_view_button).setOnClickListener(this);
		
		ImageButton premiumButton = (ImageButton) findViewById(R.id.download_view_premium_button);
		premiumButton.setOnClickListener(this);
		
		// The listener is attached above whether or not the link is supported; this check only
		// controls visibility and the icon.
		if (PremiumConstants.isSupported(settings, download.link)) {
			premiumButton.setVisibility(View.VISIBLE);
			premiumButton.setImageResource(R.drawable.premium_lorbevik);
		}

	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_view_button:
		    // Settings are read at click time, so a browser changed in settings takes effect
		    // without rebuilding the row.
		    Settings s = new Settings(getContext());
		    String defaultBrowser = s.getDefaultBrowser();
		    Intent intent = pickBrowser(defaultBrowser);
		    // A null intent means pickBrowser found no match and has already shown an error
		    // dialog.
		    if (intent != null)
		    	getContext().startActivity(intent);
		    break;
		case R.id.download_view_premium_button:
			intent = new Intent(getContext(), PremiumActivity.class);
			intent.putExtra("org.mobilsm.android.premium.URL", download.link);
			intent.putExtra("org.lorbevik.android.premium.APP_NAME", appName);
			getContext().startActivity(intent);
			break;
		}
	}

	/**
	 * key must not be null, since equals is called on it. With the system-default value, the link
	 * is wrapped in a chooser. Any other value is treated as a package name: the first resolved
	 * activity from that package becomes the explicit target. If the saved package has no matching
	 * activity, an error dialog is shown and null is returned.
	 */
	private Intent pickBrowser(String key) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(download.link));

	    if (!key.equals(Settings.VALUE_SYSTEM_DEFAULT)) {
		    PackageManager pm = getContext().getPackageManager();
		
		    // figure out target component
		    List<ResolveInfo> lri = pm.queryIntentActivities(intent, 0);
		    ResolveInfo ri = null;
		
		    for (ResolveInfo x : lri) {
		        if (x.activityInfo.packageName.equals(key)) {
		        	ri = x;
		        	break;
		        }
		    }
		
	        if (ri != null) {
	            ComponentName component = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
	            intent.setComponent(component);
	        }
	        else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.internal_error);
				builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
	
				AlertDialog dialog = builder.create();
				dialog.show();
				return null;
			}
	    }
	    else {
	    	String title = getContext().getResources().getString(R.string.settings_browser_select);
	        // The chooser lists every activity that can view the link, under the localized "select
	        // browser" title.
	        intent = Intent.createChooser(intent, title);
	    }
	    
	    return intent;
	}
}
