/*
 * Sends user and password as URL-encoded query parameters to the login endpoint, parses the reply
 * and turns a successful LoginResponse into a Session for the callback. An error text in the
 * response is passed on as it is. A missing response, from an empty download or any exception, is
 * reported as an empty message.
 */
package org.lorbevik.android.common.tasks;

import android.util.Log;

import java.net.URLEncoder;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.callbacks.LoginCallback;
import org.lorbevik.android.common.data.LoginResponse;
import org.lorbevik.android.common.login.Session;
import org.lorbevik.android.common.xml.Parser;

public class LoginTask extends LorbevikTask<Object, Object, LoginResponse> {

	private final String user;
	private final String password;
	private final LoginCallback callback;
	
	public LoginTask(String user, String password, LoginCallback callback) {
		this.user = user;
		this.password = password;
		this.callback = callback;
	}

	@Override
	protected LoginResponse doInBackground(Object... params) {
		LoginResponse result = null;
		try {
			// String.valueOf turns a null user or password into the text "null" instead of
			// failing.
			String url = "http://app2.portal.example/loginapp.php?username=" + URLEncoder.encode(String.valueOf(user), "utf-8")
					+ "&password=" + URLEncoder.encode(String.valueOf(password), "utf-8");
			byte[] data = Downloader.download(url);
			Log.d("portal.example", new String(data, "utf-8"));
			if(data != null && data.length != 0) {
				result = Parser.parseLoginResponse(data);
			}
		} catch(Exception e) {
			Log.e("portal.example", e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(LoginResponse result) {
		super.onPostExecute(result);
		if(result != null) {
			// Any non-null error, even an empty one, counts as failure, so Session.create is only
			// reached when getError() is null.
			if(result.getError() != null) {
				callback.onError(result.getError());
			} else {
				callback.loginFinished(Session.create(result));
			}
		} else {
			callback.onError("");
		}
	}
}
