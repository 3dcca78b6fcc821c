/*
 * Carries the outcome of a login attempt: success flag, session string, numeric user and error
 * text. Fields default to false, null and zero, so a response nobody filled reads as a failed
 * login with no error text.
 */
package org.lorbevik.android.common.data;

/**
 * The server's answer to a login or session check, filled by LoginHandler.
 */
public class LoginResponse {
	private boolean success;
	private String session;
	private int user;
	private String error;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public int getUser() {
		return user;
	}

	public void setUser(int user) {
		this.user = user;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
