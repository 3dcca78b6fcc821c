/*
 * Serializable record of one application's text details, image URLs and named download links,
 * filled in through setters and add methods and read back as new arrays. Favorites writes it to
 * disk with Java serialization and later finds it again with equals, so the serialVersionUID
 * values and the fields decide whether stored favorites still load and match.
 */
package org.lorbevik.android.common.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Application holds the download information for a particular
 * android application in lorbevik.org
 * 
 *
 */
public class Application implements Serializable {
	
	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = -1895668228691228933L;

	/**
	 * Text fields start as empty strings, so equals can call equals on them without a null check
	 * as long as no setter is given null.
	 */
	private String name = "";
	private String author = "";
	private String requirement = "";
	private String overview = "";
	private final List<String> imageURLs = new ArrayList<String>();
	private String info = "";
	private String downloadDescription = "";
	private final List<Download> downloads = new ArrayList<Download>();
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getRequirement() {
		return requirement;
	}
	
	public void setRequirement(String requirement) {
		this.requirement = requirement;
	}
	
	public String getOverview() {
		return overview;
	}
	
	public void setOverview(String overview) {
		this.overview = overview;
	}
	
	public String getInfo() {
		return info;
	}
	
	public void setInfo(String info) {
		this.info = info;
	}
	
	public String getDownloadDescription() {
		return downloadDescription;
	}

	public void setDownloadDescription(String downloadDescription) {
		this.downloadDescription = downloadDescription;
	}

	public void addImageURL(String url) {
		imageURLs.add(url);
	}
	
	/**
	 * Copies into a new array on each call, so changing the returned array leaves the stored list
	 * unchanged.
	 */
	public String[] getImageURLs() {
		return imageURLs.toArray(new String[imageURLs.size()]);
	}
	
	public void addDownload(Download download) {
		downloads.add(download);
	}
	
	public Download[] getDownloads() {
		return downloads.toArray(new Download[downloads.size()]);
	}
	
	/**
	 * Compares every text field except info, plus both lists in order; the lists match only when
	 * their Download elements are pairwise equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o instanceof Application) {
			Application app = (Application) o;
			result = app.getName().equals(name)
					&& app.getAuthor().equals(author)
					&& app.getOverview().equals(overview)
					&& app.getRequirement().equals(requirement)
					&& app.downloads.equals(downloads)
					&& app.imageURLs.equals(imageURLs)
					&& app.getDownloadDescription().equals(downloadDescription);
		}
		
		return result;
	}

	/**
	 * Consistent with equals, because any two applications that compare equal also have equal
	 * names.
	 */
	@Override
	public int hashCode() {
		// Equal applications have equal names.
		return name.hashCode();
	}
	
	/**
	 * One download entry with a display name and a link; both must be set before equals runs on
	 * either side, since it dereferences them.
	 */
	public static final class Download implements Serializable {
		
		/**
		 * SerialVersionUID
		 */
		private static final long serialVersionUID = 8140765324852232912L;
		
		public String name;
		public String link;
		
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			
			if (o instanceof Download) {
				Download d = (Download) o;
				result = d.name.equals(name) && d.link.equals(link);
			}
			
			return result;
		}
	}
}
