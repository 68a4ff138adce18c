package lab.yahami.igetter.features.accountfetching;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lab.yahami.igetter.utils.AppLog;

public class AccountFetcher {
	private static final String TAG = AccountFetcher.class.getSimpleName();

	public static String fetch(String url) {
		if (url == null || url.isEmpty()) {
			return "";
		}
		// Example: "x/alice_123456_654321.jpg" yields "alice". Null, empty or non-matching input
		// returns an empty string.
		Pattern pattern = Pattern.compile("^(.*)/(.*)_(\\d{6})_(\\d{6})(.*)\\.(.{3})$");
		Matcher matcher = pattern.matcher(url);
		if (matcher.matches()) {
			AppLog.i(TAG, matcher.group(0));
			// Group 2 is the account name that precedes the two 6-digit blocks of the file name
			return matcher.group(2);
		}
		return "";
	}

	public static String getTheRealHdProfileUrl(String url) {
		if (url == null || url.isEmpty()) {
			return "";
		}
		// Only a URL with a "/s320x320/" segment changes; any other URL comes back unchanged.
		Pattern pattern = Pattern.compile("(.*)/s320x320(/.*)");
		Matcher matcher = pattern.matcher(url);
		if (matcher.matches()) {
			// Drop the "/s320x320" size segment to get the full-size picture
			return matcher.group(1) + matcher.group(2);
		} else {
			return url;
		}
	}
}
