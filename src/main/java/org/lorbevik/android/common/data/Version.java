/*
 * Holds the version string and download url offered by the server, or an error text in their
 * place. Nothing here enforces that only one side is set.
 */
package org.lorbevik.android.common.data;

/**
 * The application version the server offers, filled by VersionHandler; error is set instead when none is available.
 */
public class Version {
	private String version;
	private String url;
	private String error;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
