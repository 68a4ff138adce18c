package hami.util;

import java.io.File;

/**
 * File helpers of the old version's screens.
 */
public class FileUtils {

	/** True when a file or folder exists at this path; false for a null or empty path. */
	public static boolean exists(String path) {
		return path != null && !path.isEmpty() && new File(path).exists();
	}
}
