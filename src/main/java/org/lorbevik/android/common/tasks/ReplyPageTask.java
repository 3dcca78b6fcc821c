package org.lorbevik.android.common.tasks;

import android.util.Log;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.callbacks.ReplyPageCallback;
import org.lorbevik.android.common.data.ReplyPage;
import org.lorbevik.android.common.xml.Parser;

public class ReplyPageTask extends LorbevikTask<Object, Object, ReplyPage> {

	
	private final ReplyPageCallback callback;
	private final String url;
	
	public ReplyPageTask(ReplyPageCallback callback, String url) {
		this.callback = callback;
		this.url = url;
	}
	
	@Override
	protected ReplyPage doInBackground(Object... params) {
		try {
			byte[] data = Downloader.download(url);
			if (data != null && data.length > 0) {
				return Parser.parseReplyPage(data);
			}
		} catch (Exception e) {
			Log.e("app.example", e.getMessage(), e);
		}
		// Any exception or empty download ends here with null, and onPostExecute reports the error.
		return null;
	}

	@Override
	protected void onPostExecute(ReplyPage result) {
		super.onPostExecute(result);
		// A null result means the download or parse failed.
		if (result != null) {
			callback.replyPageDownloaded(result);
		} else {
			callback.onError(null);
		}
	}

}
