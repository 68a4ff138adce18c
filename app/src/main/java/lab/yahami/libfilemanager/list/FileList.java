/*
 * Lists a folder's media files and subfolders for a file browser, optionally with a "..." head
 * entry, and derives head and parent paths by splitting strings on "/". loadDirList creates the
 * folder if needed, filters entries by extension and by directory and hidden status, sorts them
 * and prepends the head. The small list and array converters exist so the head can be inserted
 * into a growable list. No instance state is kept between calls.
 */
package lab.yahami.libfilemanager.list;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lab.yahami.libfilemanager.utils.LibLog;

/**
 * Handle the FileList
 *
 */
public class FileList {
	private static final String TAG = "FileList";
	private static final String FTYPE = ".jpg";
	private static final String[] mFileTypeList = { FTYPE, ".png", ".mp4", ".wmv", ".avi", ".flv"};

	/**
	 * Returns an empty array when the folder is missing after mkdirs; if listFiles returns null,
	 * the result holds only the head or is empty. A SecurityException from mkdirs is logged and
	 * listing is still tried.
	 */
	public File[] loadDirList(File destintion, boolean showHead, boolean showHiddenfolder) {
		File[] list;

		try {
			destintion.mkdirs();
		} catch (SecurityException e) {
			LibLog.e(TAG, "unable to write on the sd card " + e.toString());
		}

		if (destintion.exists()) {

			list = destintion.listFiles(new FileFilter() {

				@Override
				public boolean accept(File arg0) {
					File sel = new File(arg0 + "/");
					boolean ret = false;

					// Media files matched by suffix are accepted whether hidden or not;
					// showHiddenfolder only decides whether hidden directories appear.
					if (showHiddenfolder) {
						ret = containsOf(sel.toString(), mFileTypeList) || sel.isDirectory();
					} else {
						ret = containsOf(sel.toString(), mFileTypeList) || (sel.isDirectory() && !sel.isHidden());
					}

					return ret;
				}
			});

			if (list != null) {
				// File compares by pathname, so folders and files are interleaved by name.
				Arrays.sort(list); // alphabetical order
			}

			List<File> lList;

			lList = arrayToListFile(list);

			if (showHead) {
				// The head is a File whose path is "/...", placed before the sorted entries;
				// MyFileArrayAdapter recognises the head row by that absolute path.
				lList = insertHeadToListFile(lList);
			}

			list = listFileToArray(lList); // converting to array

		} else {
			list = new File[0];
		}

		return list;
	}

	/**
	 * Like loadDirList but returns names only, without sorting or hidden-folder filtering.
	 */
	private String[] loadFileList(File destintion, boolean showHead) {
		String[] list;

		try {
			destintion.mkdirs();
		} catch (SecurityException e) {
			LibLog.e(TAG, "unable to write on the sd card " + e.toString());
		}

		if (destintion.exists()) {

			list = destintion.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Accepts known media files and directories
					return (containsOf(filename, mFileTypeList) || sel.isDirectory());
				}
			});

			List<String> lList;

			lList = arrayToList(list);

			if (showHead) {
				lList = insertHeadToList(lList);
			}

			list = listToArray(lList); // converting to array

		} else {
			list = new String[0];
		}

		return list;
	}

	/**
	 * An empty filter array accepts every name; otherwise a name matches by case-sensitive suffix.
	 */
	private boolean containsOf(String filename, String[] filters) {
		boolean result = false;
		if (filters.length == 0) {
			result = true;
		} else {
			for (String extension : filters) {
				if (filename.endsWith(extension)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	private File[] listFileToArray(List<File> list) {
		if (list != null) {
			return list.toArray(new File[list.size()]);
		} else {
			return null;
		}
	}

	private List<File> insertHeadToListFile(List<File> list) {
		List<File> newList = new ArrayList<File>();
		newList.add(new File("/", "..."));
		for (File item : list) {
			newList.add(item);
		}
		return newList;
	}

	private List<File> arrayToListFile(File[] list) {
		if (list != null) {
			// Arrays.asList gives a fixed-size view, which is why the head insert copies into a
			// new ArrayList.
			return Arrays.asList(list);
		} else {
			return new ArrayList<File>();
		}
	}

	private List<String> insertHeadToList(List<String> list) {
		List<String> newList = new ArrayList<String>();
		newList.add("...");
		for (String item : list) {
			newList.add(item);
		}
		return newList;
	}

	private String[] listToArray(List<String> list) {
		if (list != null) {
			return list.toArray(new String[list.size()]);
		} else {
			return null;
		}
	}

	private List<String> arrayToList(String[] list) {
		if (list != null) {
			return Arrays.asList(list);
		} else {
			return new ArrayList<String>();
		}
	}

	private String[] splitPath(String currentPath) {
		return currentPath.split("/");
	}

	/**
	 * Returns the first "/"-separated segment: "a/b" gives "a", while "/sdcard/x" gives "" because
	 * split yields a leading empty element; "/" splits to nothing and gives "/".
	 */
	public String getHeadFolderPath(String currentPath) {
		String[] splittedPath = splitPath(currentPath);

		String newtPathStr = "/";

		if (splittedPath.length > 0) {
			return splittedPath[0];
		} else {
			return newtPathStr;
		}
	}

	/**
	 * Example: "a/b/c" splits to three parts and the loop joins all but the last, giving "/a/b/";
	 * a single segment such as "a" gives "/".
	 */
	public String getParentFolderPath(String currentPath) {
		String[] splittedPath = splitPath(currentPath);
		String newtPathStr = "/";

		if (splittedPath.length == 1) {
			return newtPathStr;
		} else {

			for (int i = 0; i < splittedPath.length - 1; i++) {
				newtPathStr += splittedPath[i] + "/";
			}
		}

		return newtPathStr;
	}
}
