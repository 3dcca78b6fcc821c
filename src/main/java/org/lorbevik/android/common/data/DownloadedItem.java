/*
 * Describes one download folder: its files, and a display name and version split out of the folder
 * name; items sort by the full folder name.
 */
package org.lorbevik.android.common.data;

import java.io.File;
import java.io.Serializable;

public class DownloadedItem implements Comparable<DownloadedItem>, Serializable {
	
	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = -8130779940447577292L;
	
	private String fullName;
	private String name = null;
	private String version = null;
	private File[] files;
	private final File directory;
	
	public DownloadedItem(File directory) {
		this.directory = directory;
		setFullName(directory.getName());
		setFiles(directory.listFiles());
	}
	
	public String getFullName() {
		return fullName;
	}
	
	/**
	 * Words starting with a lowercase v become the version, the last such word winning, and the
	 * other words are joined without spaces. Example: "My App v1.2" gives name "MyApp" and version
	 * "v1.2"; "v1 v2" gives name "v1 v2" and version "v2".
	 */
	private void setFullName(String fullName) {
		this.fullName = fullName;
		String n = "";
		String v = "";
		String [] words = fullName.split(" ");
		for (String word : words) {
			if (word.startsWith("v")) {
				v = word;
			} else {
				n += word;
			}
		}
		
		if (n.length() != 0) {
			name = n.trim();
		} else {
			name = fullName;
		}
		
		if (v.length() != 0) {
			version = v.trim();
		} else {
			version = "";
		}
	}
	
	public File[] getFiles() {
		return files;
	}
	
	private void setFiles(File[] files) {
		this.files = files;
	}
	
	public File getDirectory() {
		return directory;
	}
	
	public String getName() {
		return name;
	}
	
	public String getVersion() {
		return version;
	}
	
	@Override
	public int compareTo(DownloadedItem item) {
		return getFullName().compareTo(item.getFullName());
	}
}
