/*
 * Resolves the final address behind startURL while an indeterminate progress dialog is shown.
 * onPreExecute creates and shows the dialog on the UI thread, and doInBackground hands the work to
 * Util.followRedirects. onPostExecute reports either the resolved address or a localized failure
 * message, then dismisses the dialog. Only IOException is caught, and it becomes a null result and
 * so an onError call.
 */
package org.lorbevik.android.common.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.callbacks.FollowRedirectsCallback;

public class FollowRedirectsTask extends LorbevikTask<Object, Object, String> {
	
	private final Context context;
	private final String startURL;
	private final FollowRedirectsCallback callback;
	/**
	 * Created in onPreExecute and null until then, which is why it is checked before dismissing.
	 */
	private ProgressDialog dialog;
	
	public FollowRedirectsTask(Context context, String startURL, FollowRedirectsCallback callback) {
		this.context = context;
		this.startURL = startURL;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		try {
			result = Util.followRedirects(startURL);
		} catch(IOException e) {
			Log.e("portal.example", e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(context);
		dialog.setTitle(R.string.determining_url_title);
		dialog.setMessage(context.getResources().getString(R.string.determining_url_message));
		dialog.setIndeterminate(true);
		dialog.show();
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result == null) {
			callback.onError(context.getResources().getString(R.string.determining_url_failed));
		} else {
			callback.urlDetected(result);
		}
		// The dialog is dismissed after the callback has run, on both the success and the error
		// path.
		if(dialog != null) {
			dialog.dismiss();
		}
	}

}
