/*
 * Mutable holder for one fetched page of topics plus the paging numbers around it, filled field by
 * field. Topics can only be appended and are handed out as copies. page, maxPage, nextPageStart
 * and topicCount are independent numbers, so the caller must keep them consistent.
 */
package org.lorbevik.android.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * ForumPage holds the topics of a forum, a release block or a search result. The page is
 * considered a subset and may only contain a few topics.
 *
 */
public class ForumPage {
	
	/**
	 * Current page, also the starting page number.
	 */
	private int page;
	
	/**
	 * Get the last page with replies, the end page number.
	 */
	private int maxPage;
	
	/**
	 * Get the start of the next page if available.
	 */
	private int nextPageStart;
	
	/**
	 * Number of topics on all pages.
	 */
	private int topicCount;
	
	/**
	 * Name of the forum.
	 */
	private String name;
	
	/**
	 * Topics list
	 */
	private final List<Topic> topics = new ArrayList<Topic>();
	
	public int getPage() {
		return page;
	}
	
	public void setPage(int page) {
		this.page = page;
	}
	
	public int getMaxPage() {
		return maxPage;
	}
	
	public void setMaxPage(int maxPage) {
		this.maxPage = maxPage;
	}
	
	public int getNextPageStart() {
		return nextPageStart;
	}
	
	public void setNextPageStart(int nextPageStart) {
		this.nextPageStart = nextPageStart;
	}
	
	public int getTopicCount() {
		return topicCount;
	}
	
	public void setTopicCount(int topicCount) {
		this.topicCount = topicCount;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * topicCount is set separately and does not follow the number of topics added here.
	 */
	public void addTopic(Topic item) {
		// Null items and duplicates are accepted and kept in insertion order.
		topics.add(item);
	}
	
	/**
	 * Returns a new array on each call; changing it does not alter the page's topics.
	 */
	public Topic [] getTopics() {
		// The array is pre-sized, so toArray fills it instead of allocating another. An empty page
		// gives a zero-length array, never null.
		return topics.toArray(new Topic[topics.size()]);
	}
}
