package hami.instavideodownloader.bookmark;

/**
 * One URL of the queue of links kept for later (see BookmarkQueue).
 */
public class BookmarkItem {

	private final String url;
	private final long addedAt;

	public BookmarkItem(String url, long addedAt) {
		this.url = url;
		this.addedAt = addedAt;
	}

	public String getUrl() {
		return url;
	}

	public long getAddedAt() {
		return addedAt;
	}
}
