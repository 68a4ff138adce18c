package lab.yahami.igetter.features.fetcher;

/**
 * Each case pairs a numeric code with a message for the user; toString joins the two.
 */
public enum FetcherError {
	NONE(0, "Init status - not an error"),

	// When your phone couldn't access the Internet
	ERR_100_HTTP_FAIL(100, "Connection failed, please check your connection"),

	// When the URL cannot be parsed
	ERR_101_URL_INVALID(101, "It seems like URL is invalid"),

	// When the website didn't manage to respond to you
	ERR_102_URL_FAIL(102, "The link you followed may be broken, or the page may have been removed"),

	// When no image or video URL can be found on the page
	ERR_103_RESOURCE_NOT_FOUND(103, "Only PUBLIC accounts and posts support. Or the link you followed may be broken or not supported"),

	ERR_104_IMAGE_NOT_FOUND(104, "Image not found, the link you followed may be broken"),

	ERR_105_VIDEO_NOT_FOUND(105, "Video not found, the link you followed may be broken"),

	ERR_106_PROFILE_NOT_FOUND(106, "Profile information not found"),

	ERR_107_MEDIA_INFORMATION_BROKEN(107, "No image or video found, the link you followed may be broken or not supported");

	private final int code;
	private final String description;

	FetcherError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		// Example: ERR_101_URL_INVALID prints "It seems like URL is invalid (Code 101)".
		return String.format("%s (Code %s)", description, code);
	}
}
