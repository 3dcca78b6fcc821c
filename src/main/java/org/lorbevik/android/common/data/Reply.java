/*
 * Holds the author and message text of one reply; both stay null until set.
 */
package org.lorbevik.android.common.data;

/**
 * One reply of a ReplyPage, filled by ReplyHandler.
 */
public class Reply {
	private String author;
	private String message;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
