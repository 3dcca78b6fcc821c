/*
 * Moves the whole folder tree from oldLocation to newLocation behind a progress dialog, then shows
 * an alert with the result. moveDir recurses through directories, and moveFile copies each file
 * byte for byte and then deletes the source. Both publish the current name, so onProgressUpdate
 * can show it in the dialog. Any exception stops the move and is signalled by a non-null result,
 * which onPostExecute turns into the failure message.
 */
package org.lorbevik.android.common.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Constants;

public class MoveFilesTask extends LorbevikTask<Object, Object, Object> {

	private final Context context;
	private final String oldLocation;
	private final String newLocation;
	/**
	 * Created in onPreExecute and used by onProgressUpdate, so progress display relies on
	 * onPreExecute having run first.
	 */
	private ProgressDialog dialog;
	
	public MoveFilesTask(Context context, String oldLocation, String newLocation) {
		this.context = context;
		this.oldLocation = oldLocation;
		this.newLocation = newLocation;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		try {
			moveDir(new File(oldLocation), new File(newLocation));
		} catch(Exception e) {
			Log.e("portal.example", e.getMessage(), e);
			// Any non-null value marks failure; null means every file was moved.
			return new Object();
		}
		return null;
	}
	
	private void moveDir(File src, File dst) throws IOException {
		publishProgress(src.getName());
		String name = src.getName();
		// Directories named like the cache, update or custom background folders are left where
		// they are, with their contents. The match is by name only, at any depth.
		if(!name.equals(Constants.CACHE_DIR.getName())
				&& !name.equals(Constants.UPDATE_DIR.getName())
				&& !name.equals(Constants.CUSTOM_BG_DIR.getName())) {
			if(!dst.exists()) {
				dst.mkdirs();
			}
			for(File child: src.listFiles()) {
				if(child.isFile()) {
					moveFile(child, new File(dst, child.getName()));
				} else if(!child.equals(new File(newLocation))) {
					moveDir(child, new File(dst, child.getName()));
				}
			}
			// A directory is only deleted when it is empty, so a source that still holds skipped
			// folders stays in place.
			src.delete();
		}
	}
	
	private void moveFile(File src, File dst) throws IOException {
		publishProgress(src.getName());
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				int len = 0;
				byte[] buffer = new byte[2048];
				// Copies in 2048-byte chunks until read signals end of stream with -1.
				while((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				// The source is removed only after every byte has been written, so a failure in
				// the middle of a copy leaves it intact.
				src.delete();
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setTitle(R.string.moving_files);
		dialog.show();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(dialog != null) {
			dialog.dismiss();
		}
		Resources r = context.getResources();
		String title;
		String msg;
		// A null result from doInBackground means success, and anything else selects the error
		// title and message.
		if(result == null) {
			title = r.getString(R.string.app_name);
			msg = r.getString(R.string.moving_files_finished);
		} else {
			title = r.getString(R.string.error);
			msg = r.getString(R.string.moving_files_failed);
		}
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(title);
		b.setMessage(msg);
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
			}
		});
		b.create().show();
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		// Every value published by moveDir and moveFile is a file or directory name, so this cast
		// holds.
		dialog.setMessage((String)values[0]);
	}
}
