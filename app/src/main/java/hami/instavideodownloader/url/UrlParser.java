package hami.instavideodownloader.url;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds links in text.
 */
public class UrlParser {

	private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>]+",
			Pattern.CASE_INSENSITIVE);

	/** The first http(s) link in text (e.g. a copied "Look at https://... !"), else "". */
	public static String extractUrl(String text) {
		if (text == null) {
			return "";
		}
		Matcher matcher = URL.matcher(text);
		return matcher.find() ? matcher.group() : "";
	}
}
