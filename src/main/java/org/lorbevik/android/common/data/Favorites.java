package org.lorbevik.android.common.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Favorites is a utility class that enables the access to the
 * favorites. The favorites are stored as simple java objects in
 * internal storage of the app.
 * 
 *
 */
public class Favorites {
	
	/**
	 * Must be set through setDir before any other call; list and getURL also need it to exist as a
	 * directory.
	 */
	private static File dir;

	private static final FilenameFilter fileNameFilter = new FilenameFilter() {
		
		public boolean accept(File dir, String filename) {
			return filename.startsWith("fav_");
		}
	};
		
	public static void setDir(File dir) {
		Favorites.dir = dir;
	}
	
	/**
	 * List favorited applications
	 */
	public static Application [] list() throws IOException, ClassNotFoundException {
		// Each favorite is its own file, and only names starting with "fav_" are read.
		File [] files = dir.listFiles(fileNameFilter);
		Application [] apps = new Application[files.length];
		for (int i = 0; i < files.length; i++) {
			apps[i] = get(files[i]);
		}
		
		return apps;
	}
	
	/**
	 * Add application to favorites
	 */
	public static void add(Application app, String url) throws IOException {
		File f = toFile(url);
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
		try {
			out.writeObject(app);
		}finally {
			out.close();
		}
	}
	
	/**
	 * Update application
	 */
	public static void update(Application app, String url) throws IOException {
		toFile(url).delete();
		// Deletes before writing, so if add fails the old favorite is gone too.
		add(app, url);
	}
	
	/**
	 * Get application support url by application
	 */
	public static String getURL(Application app) throws IOException, ClassNotFoundException  {
		// Stays null when no stored application equals app; every favorite file is deserialized to
		// check.
		String s = null;
		File [] files = dir.listFiles(fileNameFilter);
		for (int i = 0; i < files.length; i++) {
			Application application = get(files[i]);
			if (app.equals(application)) {
				String n = files[i].getName();
				// Reverses toFile, but a URL that held ';' comes back with '/' in its place.
				s = n.substring("fav_".length()).replace(';', '/');
				break;
			}
		}
		
		return s; 
	}
	
	/**
	 * Remove the support url from favorites
	 */
	public static void remove(String url) {
		toFile(url).delete();
	}
	
	/**
	 * Get the application saved in a file
	 */
	private static Application get(File f) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));	
		try {
			// Throws ClassCastException if the file holds anything other than an Application.
			return (Application) in.readObject();
		} finally {
			in.close();
		}
	}
	
	/**
	 * Converts URL 2 FILE
	 */
	private static File toFile(String url) {
		// "forum/topic/1" becomes "fav_forum;topic;1", since '/' cannot appear in a file name.
		return new File(dir, "fav_" + url.replace('/', ';'));
	}
	
	/**
	 * Check if support URL is in favorites
	 */
	public static boolean isFavorite(String url) {
		return toFile(url).exists();
	}
}
