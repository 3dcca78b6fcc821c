/*
 * Plain holder for one sub-forum's title, description, link and topic id. Fields read null or zero
 * until their setters run, and no setter checks its value.
 */
package org.lorbevik.android.common.data;

/**
 * One sub-forum of a ForumsList, filled by ForumListHandler.
 */
public class ForumEntry {
	private String title;
	private String description;
	private String link;
	private long topicId;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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
}
