/*
 * Holds a forum's name and its sub-forum entries in the order they were added. Entries can only be
 * appended, and each read returns a fresh array copy.
 */
package org.lorbevik.android.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * ForumsList holds the sub-forums of a forum. A forum without sub-forums has only a name.
 *
 */
public class ForumsList {
	
	/**
	 * Name of the forum.
	 */
	private String name;
	
	/**
	 * Sub-forums list
	 */
	private final List<ForumEntry> forumEntries = new ArrayList<ForumEntry>();
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void addForumEntry(ForumEntry item) {
		// Null and repeated entries are both accepted.
		forumEntries.add(item);
	}
	
	/**
	 * Returns a new array on each call; changing it does not alter the list's entries.
	 */
	public ForumEntry [] getForumEntries() {
		return forumEntries.toArray(new ForumEntry[forumEntries.size()]);
	}
}
