/*
 * Holds one username and password in memory, loaded from Settings when the single instance is
 * first requested. The setters change only the in-memory copy; save writes both values to
 * Settings, and clear removes them there and blanks the fields.
 */
package org.lorbevik.android.common.login;

import android.content.Context;

import org.lorbevik.android.common.Settings;

/**
 * Keeps track of the current login credentials and stores them in the
 * settings.
 * 
 */
public class LoginDetails {
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_USERNAME = "username";
	private String username;
	private String password;
	/**
	 * Created on the first getInstance call and then reused; the context from that first call
	 * builds the Settings.
	 */
	private static LoginDetails instance = null;
	private final Settings settings;

	public static LoginDetails getInstance(Context context) {
		if (instance == null) {
			instance = new LoginDetails(context);
		}
		return instance;
	}

	private LoginDetails(Context context) {
		settings = new Settings(context);

		// Missing keys become empty strings, so hasSavedDetails and callers get "" rather than
		// null.
		username = settings.get(KEY_USERNAME);
		if (username == null) {
			username = "";
		}
		password = settings.get(KEY_PASSWORD);
		if (password == null) {
			password = "";
		}
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return whether both a username and a password are set
	 */
	public boolean hasSavedDetails() {
		// True only when both are non-empty; a saved username with no password gives false.
		return username.length() > 0 && password.length() > 0;
	}

	/**
	 * Saves the details to disk for a later session
	 */
	public void save() {
		settings.put(KEY_USERNAME, username);
		settings.put(KEY_PASSWORD, password);
	}

	/**
	 * Removes the saved username and password
	 */
	public void clear() {
		settings.remove(KEY_USERNAME);
		settings.remove(KEY_PASSWORD);
		username = "";
		password = "";
	}
}
