package org.lorbevik.android.common.data;

/**
 * HistoryItem represents a navigation item in the
 * history list
 * 
 * 
 */
public class HistoryItem {
	
	/**
	 * Allowed values for the type field.
	 */
	public static final int FORUM_LIST = 0;
	public static final int TOPIC_LIST = 1;
	public static final int SEARCH_RESULT = 2;
	
	public String name;
	public int type;
	public long f;
	public ForumsList forumsList = null;
}
