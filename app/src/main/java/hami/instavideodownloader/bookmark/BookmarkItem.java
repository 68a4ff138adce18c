package hami.instavideodownloader.bookmark;

/**
 * One URL of the queue of links kept for later (see BookmarkQueue).
 */
public class BookmarkItem {

	private final String url;

	public BookmarkItem(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
