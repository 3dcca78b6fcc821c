/*
 * Holds one topic row exactly as read, with type and time kept as raw strings. TopicView later
 * decides from the time whether the row is marked as new.
 */
package org.lorbevik.android.common.data;

/**
 * One topic of a forum page: a row of a topic list, filled by ForumHandler.
 */
public class Topic {
	private String type;
	private String time;
	private String title;
	private String link;
	private long topicId;
	private String author;
	/**
	 * Numeric fields default to zero, so a row whose id or view count was never set reads as 0.
	 */
	private long views;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public long getViews() {
		return views;
	}

	public void setViews(long views) {
		this.views = views;
	}
}
