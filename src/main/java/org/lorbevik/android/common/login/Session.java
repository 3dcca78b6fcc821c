/*
 * Holds the session id and user number from a login response, keeps the latest one as a static
 * current session, and asks the server whether it is still valid. create replaces the current
 * session. isLoggedIn runs check, which downloads a login response for this session's id and user,
 * parses it, and counts the session as valid when the response has no error.
 */
package org.lorbevik.android.common.login;

import android.util.Log;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.data.LoginResponse;
import org.lorbevik.android.common.xml.Parser;
import org.xml.sax.SAXException;

/**
 * Manages a session given from the server if it is still
 * active and invalidates it if required.
 */
public class Session {
	private String sessionId = null;
	/**
	 * -1 marks no user; check then returns false without making a request.
	 */
	private int user = -1;

	public static Session getCurrentSession() {
		return currentSession;
	}

	public static Session create(LoginResponse response) {

		currentSession = new Session(response.getSession(), response.getUser());
		return currentSession;

	}

	/**
	 * Any exception from check, whether from the network or from parsing, clears the current
	 * session and makes the result false. The result also needs currentSession to be non-null,
	 * even though check tested this instance.
	 */
	public boolean isLoggedIn() {
		boolean checkOK = false;
		try {
			checkOK = check();
		} catch (final Exception e) {
			currentSession = null;
			Log.e("appforum.example", "Checking current session failed: ", e);
		}
		return currentSession != null && checkOK;
	}

	/**
	 * Constructs a session holding data from the server which is required to
	 * download
	 * 
	 * @param sessionId
	 * @param user
	 */
	public Session(String sessionId, int user) {
		this.sessionId = sessionId;
		this.user = user;
	}

	/**
	 * Gets the session ID
	 * 
	 * @return the session ID
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Gets the user
	 * 
	 * @return the user
	 */
	public int getUser() {
		return user;
	}

	/**
	 * Returns a url compliant query with both session and user data to use for
	 * downloads and such.
	 * 
	 * @return the query string
	 */
	public String getUrlSuffix() {
		// The values are appended as stored; id "abc" and user 7 give "session=abc&user=7".
		return "session=" + sessionId + "&user=" + user;
	}

	/**
	 * Detects whether the application is still logged in or whether it has to
	 * logout / login again
	 * 
	 * @return whether the session is still valid
	 * 
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	private boolean check() throws IOException,
			ParserConfigurationException, SAXException {
		boolean valid = false;

		if (sessionId == null || user == -1) {
			
			return false;
		}

		final byte[] data = Downloader
				.download("http://app2.appforum.example/loginapp.php?session="
						+ sessionId + "&user=" + user);
		final LoginResponse response = Parser.parseLoginResponse(data);

		// Only the error field decides; a response with no error counts as valid whatever else it
		// holds.
		if (response.getError() == null) {
			valid = true;
		}

		return valid;
	}

	/**
	 * Null until create is called; isLoggedIn sets it back to null when the check throws.
	 */
	private static Session currentSession = null;
}
