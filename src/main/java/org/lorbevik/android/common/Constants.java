/*
 * Holds app-wide fixed values: service endpoint addresses, the namespace for custom XML
 * attributes, per-category F numbers, menu item ids, storage paths, progress and notification ids,
 * a log tag, and the LatestReleaseURL enum, which pairs a request suffix with a title string.
 * These values have no behavior of their own. The enum's two lookups scan its four constants in
 * declaration order.
 */
package org.lorbevik.android.common;

import android.os.Environment;

import java.io.File;

import org.lorbevik.android.R;

public class Constants
{
	public static final String VERSION = "http://images.appsite.example/files/AppVersionChecker.php";
	public static final String TOPIC = "http://app2.appsite.example/topicapp.php";
	public static final String REPLIES = "http://app2.appsite.example/replyapp.php";
	public static final String FORUMS = "http://app2.appsite.example/forumsapp.php";
	public static final String FORUMS_LIST = "http://app2.appsite.example/forumslistapp.php";
	public static final String LATEST_RELEASES = "http://app2.appsite.example/releasesapp.php";
	public static final String SEARCH = "http://app2.appsite.example/searchapp.php";
	public static final String SUPPORTED_FILEHOSTS = "http://app2.appsite.example/filehosts.xml";
	public static final String LOGIN = "http://app2.appsite.example/loginapp.php";
	
	public static final String TOPIC_WS = "http://app2.appsite.example/viewtopic.php";
	public static final String BASE_URL = "http://app2.appsite.example/";
	
	/**
	 * CategoriesView passes this namespace when it reads its image, text and F attributes from
	 * layout XML.
	 */
	public static final String NAMESPACE = "http://forum.appsite.example";
	
	public static final long SYMBIAN_F = 1211L;
	public static final long ANDROID_F = 398L;
	public static final long IPAD_F = 944L;
	public static final long IPHONE_F = 312L;
	public static final long BLACKBERRY_F = 1149L;
	public static final long GPS_NAVIGATION_F = 626L;
	public static final long EBOOKS_F = 106L;
	public static final long MOVIES_F = 105L;
	public static final long WINDOWS_MOBILE_SMARTPHONE_F = 280L;
	public static final long WEBOS_F = 555L;
	public static final long WINDOWS_PHONE_F = 1065L;
	public static final long WINDOWS_MOBILE_F = 378L;
	
	public static final String MIME_FILE = "";
	public static final String MIME_DIR = "vnd.android.cursor.dir/lysesoft.andexplorer.directory";
	
	/**
	 * Menu ids count up from 0, each one more than the one before, so MENU_SORT_BY is 8; inserting
	 * an entry in the middle of the chain shifts every id after it.
	 */
	public static final int MENU_ADVANCED_SEARCH = 0;
	public static final int MENU_BASIC_SEARCH = MENU_ADVANCED_SEARCH + 1;
	public static final int MENU_WEBSITE = MENU_BASIC_SEARCH + 1;
	public static final int MENU_ADD_REMOVE_FAVORITES = MENU_WEBSITE + 1;
	public static final int MENU_REPLIES = MENU_ADD_REMOVE_FAVORITES + 1;
	public static final int MENU_LATEST_APPS = MENU_REPLIES + 1;
	public static final int MENU_LATEST_GAMES = MENU_LATEST_APPS + 1;
	public static final int MENU_LATEST_OTHERS = MENU_LATEST_GAMES + 1;
	public static final int MENU_SORT_BY = MENU_LATEST_OTHERS + 1;
	
	/**
	 * Resolved once, when this class is initialized, from the external storage root. These are
	 * only paths; nothing here creates the directories. CUSTOM_BG_FILE sits two levels down, as
	 * custom_bg.png inside .bg inside lorbevik.
	 */
	public static final File LORBEVIK_DIR = new File(Environment.getExternalStorageDirectory(), "lorbevik");
	public static final File UPDATE_DIR = new File(Constants.LORBEVIK_DIR, ".updates");
	public static final File CACHE_DIR = new File(Constants.LORBEVIK_DIR, ".cache");
	public static final File CUSTOM_BG_DIR = new File(Constants.LORBEVIK_DIR, ".bg");
	public static final File CUSTOM_BG_FILE = new File(Constants.CUSTOM_BG_DIR, "custom_bg.png");
	
	/**
	 * Download states passed to downloadStateChanged: 0 shows the refresh indicator and 1 hides
	 * it.
	 */
	public static final int PROGRESS_ON = 0;
	public static final int PROGRESS_OFF = PROGRESS_ON + 1;
	
	/**
	 * Notification ids 0 and 1 are distinct, so one notification does not replace the other.
	 */
	public static final int APPLICATION_UPDATER_NOTIFICATION_ID = 0;
	public static final int FAVORITES_NOTIFICATION_ID = APPLICATION_UPDATER_NOTIFICATION_ID + 1;
	
	public static final String LOG = "appsite.example";
	
	
	public enum LatestReleaseURL {
		ANDROID_APPS("mode=articles&block=aapp", R.string.applications),
		ANDROID_GAMES("mode=articles&block=agame", R.string.games),
		MOVIES("mode=articles&block=movie", R.string.movies),
		EBOOKS("mode=articles&block=ebook", R.string.ebooks);
		
		private final String suffix;
		private final int titleId;
		
		private LatestReleaseURL(String suffix, int titleId) 
		{
			this.suffix = suffix;
			this.titleId = titleId;
		}
		
		public String getSuffix() 
		{
			return suffix;
		}
		
		public int getTitleId() {
			return titleId;
		}
		
		/**
		 * Returns the first constant whose title id matches, or null when none does, so callers
		 * must handle null.
		 */
		public static LatestReleaseURL fromTitle(int titleId) {
			for (LatestReleaseURL url:LatestReleaseURL.values()) {
				if (url.getTitleId() == titleId) return url;
			}
			return null;
		}
		
		/**
		 * The stored suffix is compared with equals, so a null argument returns null instead of
		 * throwing.
		 */
		public static LatestReleaseURL fromSuffix(String suffix) {
			for (LatestReleaseURL url:LatestReleaseURL.values()) {
				if (url.getSuffix().equals(suffix)) return url;
			}
			return null;
		}
	};
	
}
