/*
 * Finds media URLs and post IDs in Instagram page text with regular expressions, and keeps no
 * state between calls. The String-based searchForImageURL and searchForVideoURL scan a whole HTML
 * page, trying a JSON key first and then an Open Graph meta tag, and return the URL with its
 * extension put back, or an empty string. The deprecated list-based searches take lines like those
 * parseHTML returns. validate normalizes a post URL by matching it against a fixed set of
 * patterns.
 */
package lab.yahami.igetter.features.fetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lab.yahami.igetter.utils.AppLog;
import lab.yahami.igetter.utils.Configs;

public class UrlFetcher {
	private static final String TAG = UrlFetcher.class.getSimpleName() + Configs.TAG;

	@Deprecated
	public static String validate(String url) {
		// Stays empty when no pattern matches.
		String validatedUrl = "";
		// After trimming, a URL that ends in neither "/" nor "#" gets a "/", so the patterns below
		// only ever see those two endings.
		url = url.trim();
		if (!(url.endsWith("/") || url.endsWith("#"))) {
			url = url + "/";
		}

		final String regex0 = "^https://www.instagram.com/p/([^/#]*)$";
		final String regex1 = "^http://www.instagram.com/p/([^/#]*)$";
		final String regex2 = "^https://instagram.com/p/(.*)/$";
		final String regex3 = "^https://instagram.com/p/(.*)/#$";
		final String regex4 = "^http://instagram.com/p/([^/#]*)$";
		final String regex5 = "^https://instagram.com/p/([^/#]*)$";
		final String regex6 = "^http://instagram.com/p/(.*)/$";
		final String regex7 = "^https://instagram.com/p/(.*)/$";
		final String regex8 = "^http://instagram.com/p/(.*)/#$";
		final String regex9 = "^https://instagram.com/p/(.*)/#$";
		String[] regex = {
				regex0, regex1, regex2, regex3,
				regex4, regex5, regex6, regex7, regex8, regex9
		};

		for (int rCount = 0; rCount < regex.length; rCount++) {
			if (url.matches(regex[rCount])) {
				validatedUrl = url;
				AppLog.e(TAG, validatedUrl);
				// if url ends with # replace #
				if (validatedUrl.endsWith("#")) {
					// replace drops every "#" in the URL, not just the trailing one.
					validatedUrl = validatedUrl.replace("#", "");
				}
				// if url don't end with / add /
				if (!validatedUrl.endsWith("/")) {
					validatedUrl = validatedUrl + "/";
				}
				// remove blank space
				validatedUrl = validatedUrl.replaceAll(" ", "");
				break;
			}
		}
		return validatedUrl;
	}


	public String parseInstagramPostId(String url) {
		String postId = "";
		if (url == null) {
			postId = "";
		} else if ("".equals(url.trim())) {
			postId = "";
		} else {
			String trimmedUrl = url.trim();
			Pattern p0 = Pattern.compile("^http://instagram.com/p/(.*)/$");
			Matcher m0 = p0.matcher(trimmedUrl);
			if (m0.matches()) {
				postId = m0.group(1);
			}
		}
		return postId;
	}

	public class HTMLParsingException extends Exception {
		public HTMLParsingException(String message) {
			super(message);
		}
	}

	@Deprecated
	public static List<String> parseHTML(InputStream inputStream) throws HTMLParsingException, IOException {
		List<String> htmlStrings = new ArrayList<>();
		BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = null;
		while ((line = bufReader.readLine()) != null) {
			if (line.contains("<title>Page Not")) {
				htmlStrings.add(line);
				break;
			}
			if (line.contains("<meta")) {
				htmlStrings.add(line);
			}
			if (line.contains("</head>")) {
				break;
			}
		}

		return htmlStrings;
	}

	@Deprecated
	public static String searchForVideoURL(List<String> listOfPossibleLines) {
		String videoURLExtr = "";
		final Pattern p0 = Pattern.compile("meta property=\"og:video\" content=\"(.*)\"");

		for (String line : listOfPossibleLines) {
			Matcher m0 = p0.matcher(line);
			if (m0.find()) {
				AppLog.e(TAG, m0.group(0));
				AppLog.e(TAG, "***" + m0.group(1));
				if (!m0.group(1).matches("^http://(.*).mp4$")) {
					videoURLExtr = "";
				} else {
					videoURLExtr = m0.group(1);
				}
				break;
			}
		}
		return videoURLExtr;
	}

	public static String searchForVideoURL(String html) {
		String videoURLExtr = "";
		// <meta property="og:video:secure_url" content="
		String regex0 = "video_url\": \"(.*?).mp4";
		String regex1 = "meta property=\"og:video:secure_url\" content=\"(.*?).mp4";
		String[] regex = {regex0, regex1};
		for (int rCount = 0; rCount < regex.length; rCount++) {
			final Pattern pattern = Pattern.compile(regex[rCount]);

			Matcher matcher = pattern.matcher(html);
			if (matcher.find()) {
				AppLog.e(TAG, "original: " + matcher.group(0));
				AppLog.e(TAG, "what search for: " + matcher.group(1));
				String g1 = matcher.group(1);
				// The first match decides: if it lacks "http", an empty string is returned without
				// trying the next pattern.
				if (!g1.matches("^http(.*)$")) {
					videoURLExtr = "";
				} else {
					// Put back the ".mp4" that the pattern consumed.
					videoURLExtr = g1 + ".mp4";
				}
				break;
			}
		}
		return videoURLExtr;
	}

	@Deprecated
	public static String searchForImageURL(List<String> listOfPossibleLines) {
		String imageURLExtr = "";
		// Greedy, so with several quoted values on one line the group runs up to the last quote.
		final Pattern p0 = Pattern.compile("meta property=\"og:image\" content=\"(.*)\"");

		for (String line : listOfPossibleLines) {
			Matcher m0 = p0.matcher(line);
			if (m0.find()) {
				AppLog.e(TAG, m0.group(0));
				AppLog.e(TAG, "***" + m0.group(1));
				// Any value containing "http" is accepted here, a looser test than the video
				// check.
				if (!m0.group(1).contains("http")) {
					imageURLExtr = "";
				} else {
					imageURLExtr = m0.group(1);
				}
				break;
			}
		}

		return imageURLExtr;
	}

	public static String searchForImageURL(String html) {
		String imageURLExtr = "";
		// <meta property="og:image" content="
		String regex0 = "display_src\": \"(.*?).jpg";
		String regex1 = "meta property=\"og:image\" content=\"(.*?).jpg";
		String[] regex = {regex0, regex1};

		for (int rCount = 0; rCount < regex.length; rCount++) {
			final Pattern p = Pattern.compile(regex[rCount]);

			Matcher m0 = p.matcher(html);
			if (m0.find()) {
				AppLog.e(TAG, "original: " + m0.group(0));
				AppLog.e(TAG, "what search for: " + m0.group(1));
				String g1 = m0.group(1);
				// The first match decides; a value not starting with "http" gives an empty string.
				if (!g1.matches("^http(.*)$")) {
					imageURLExtr = "";
				} else {
					// Put back the ".jpg" that the pattern consumed.
					imageURLExtr = g1 + ".jpg";
				}
				break;
			}
		}

		return imageURLExtr;
	}

	@Deprecated
	public String searchForProfileUrl(List<String> listOfPossibleLines) {
		String profileUrl = "";
		// Takes the first profile_pic_url after an "owner" key, up to the next quote.
		final Pattern p0 = Pattern.compile(",\"owner\":.*\"profile_pic_url\":\"([^\"]*).*");

		for (String line : listOfPossibleLines) {
			Matcher m0 = p0.matcher(line);
			if (m0.find()) {
				AppLog.e(TAG, "profile_url:" + m0.group(1));
				profileUrl = m0.group(1).replaceAll("\\\\+", "");
				break;
			}
		}
		return profileUrl;
	}

}
