package org.lorbevik.android.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * ReplyPage holds the replies on a topic. The page is considered
 * a subset and may only contain a few replies.
 *
 */
public class ReplyPage {
	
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
	 * Size of replies.
	 */
	private int replyCount;
	
	/**
	 * Replies list
	 */
	private final List<Reply> replies = new ArrayList<Reply>();
	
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
	
	public int getReplyCount() {
		return replyCount;
	}
	
	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}
	
	/**
	 * replyCount is set separately and does not follow the number of replies added here.
	 */
	public void addReply(Reply item) {
		replies.add(item);
	}
	
	/**
	 * Returns a new array on each call; changing it does not alter the page's replies.
	 */
	public Reply [] getReplies() {
		return replies.toArray(new Reply[replies.size()]);
	}
}
