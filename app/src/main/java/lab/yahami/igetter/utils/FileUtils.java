/*
 * Static helpers that map app-relative paths onto external storage and act on the files found
 * there. getAbsolutePath is the shared resolver: alreadyExists and copy pass their inputs through
 * it, while deleteFilesInFolder and loadFileList do their own prefixing with only the storage
 * root. Name sanitising, MIME lookup from a URL's extension and creation of the downloads
 * subfolder complete the set. The only shared state is the constant folder name.
 */
package lab.yahami.igetter.utils;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();
    private static final String APP_FOLDER_NAME = "InstaDownloader";

    /**
     * Returns false both when the path does not exist and when File.delete fails, so a caller
     * cannot tell the two cases apart; only an actual removal returns true.
     */
    public static boolean delete(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            AppLog.e(TAG, "not exist " + file.getAbsolutePath());
            return false;
        }

        if (!file.delete())
            return false;
        AppLog.e(TAG, "file deleted " + file.getAbsolutePath());
        return true;
    }

    /**
     * Gives the resolved absolute path only when that file exists, else null; null or empty input
     * also gives null rather than the "" that getAbsolutePath would return.
     */
    public static String alreadyExists(String fileAbsolutePath) {
        if (fileAbsolutePath != null && !"".equals(fileAbsolutePath)) {
            String finalPath = getAbsolutePath(fileAbsolutePath);
            if (new File(finalPath).exists()) {
                return finalPath;
            }
        }
        return null;
    }

    /**
     * A path not already under the storage root gets "<storage>/InstaDownloader" prefixed, so
     * "a.jpg" becomes "<storage>/InstaDownloader/a.jpg"; an absolute path on storage (such as a
     * file saved under getDefaultAppFolderPath) is kept. Null or empty input gives "".
     */
    public static String getAbsolutePath(String fileRelativePath) {
        if (fileRelativePath != null && !"".equals(fileRelativePath)) {
            String finalPath;

            // The check includes the trailing separator, so only paths inside the storage root
            // count as absolute and are kept as they are.
            if (!fileRelativePath.startsWith(
                    Environment.getExternalStorageDirectory() + File.separator)) {
                finalPath = (Environment.getExternalStorageDirectory() + File.separator +
                        APP_FOLDER_NAME + File.separator + fileRelativePath);
            } else {
                finalPath = fileRelativePath;
            }
            AppLog.i(TAG, finalPath);
            return finalPath;
        } else return "";
    }

    /**
     * The argument is only tested for null or empty and its content is not otherwise used:
     * non-empty input yields "<storage>/InstaDownloader", anything else yields the bare storage
     * root.
     */
    public static String getAbsoluteFolderPath(String fileRelativePath) {
        if (fileRelativePath != null && !"".equals(fileRelativePath))
            return Environment.getExternalStorageDirectory() + File.separator + APP_FOLDER_NAME;
        else return Environment.getExternalStorageDirectory().toString();
    }

    /**
     * This sits under the public downloads directory name, not directly under storage, so it
     * differs from the folder getAbsolutePath prefixes.
     */
    public static String getDefaultAppFolderPath() {
        return Environment.getExternalStorageDirectory() + File.separator +
                Environment.DIRECTORY_DOWNLOADS + File.separator + APP_FOLDER_NAME;
    }

    public static void createDefaultFolder() {
        String pathToread = FileUtils.getDefaultAppFolderPath();
        File folder = new File(pathToread);
        if (!folder.exists()) {
            try {
                // mkdir creates only the last path segment, so this succeeds only when the
                // downloads directory above it already exists.
                folder.mkdir();
            } catch (RuntimeException e) {
                e.printStackTrace();
                CrashlyticsHelper.report(TAG, "createDefaultFolder", e.toString());
            }
        }
    }

    public static boolean deleteFilesInFolder(String folderPath) {
        if (folderPath == null || "".equals(folderPath.trim())) {
            AppLog.e(TAG, "folderPath invalid");
            return false;
        }

        // Unlike getAbsolutePath, a relative folder gets only the storage root prefixed, not the
        // app folder: "x/y" becomes "<storage>/x/y".
        if(!folderPath.startsWith(Environment.getExternalStorageDirectory().toString())) {
            folderPath = Environment.getExternalStorageDirectory() + File.separator + folderPath;
        }

        File folder = new File(folderPath);

        if (!folder.exists()) {
            AppLog.e(TAG, "folder not exist: " + folderPath);
            return false;
        } else if (!folder.isDirectory()) {
            AppLog.e(TAG, "folder not Dir: " + folderPath);
            return false;
        }

        String[] fileNames = folder.list();
        // An empty folder counts as success and returns true.
        if (fileNames == null || fileNames.length == 0) {
            AppLog.e(TAG, "non files in: " + folderPath);
            return true;
        }

        // Deletes one level only; File.delete does not recurse, so non-empty subdirectories stay,
        // and the per-entry results do not affect the returned true.
        for (int i = 0; i < fileNames.length; i++) {
            new File(folder, fileNames[i]).delete();
        }

        return true;
    }

    //Replace illegal characters in the file name
    public static String verifyFileNameString(String fileName) {
        // Example: " a/b?c d.jpg " trims to "a/b?c d.jpg", then "a-b?c d.jpg", then "a-bc d.jpg",
        // then the space and dot become "_" giving "a-bc_d_jpg"; since dots are replaced too, any
        // extension has to be appended after this call.
        return fileName.trim()
                .replaceAll("[/]", "-") // replace / with -
                .replaceAll("\\\\" + "+", "") // remove \ char
                .replaceAll("[?]", "") // remove ?
                .replaceAll("[+.^:,@…*\\(\\)\\[\\]\\{\\}\\s]", "_") // replace + . ^ : , , @, * with _
                .replaceAll("[_]{2,}", "_"); // collapse multiple _ occurrences
    }

    /**
     * Both paths go through getAbsolutePath, so relative names land in
     * "<storage>/InstaDownloader"; FileOutputStream creates or truncates the target,
     * try-with-resources closes both streams, and any IOException reaches the caller.
     */
    public static String copy(String sourceFileRelativePath, String targetFileRelativePath) throws IOException {
        try (InputStream in = new FileInputStream(new File(getAbsolutePath(sourceFileRelativePath)));
             OutputStream out = new FileOutputStream(new File(getAbsolutePath(targetFileRelativePath)))) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which the > 0 test stops on.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        return getAbsolutePath(targetFileRelativePath);
    }


    public static String getMimeType(String url) throws Exception {
        // The type depends only on the URL's extension; getMimeTypeFromExtension returns null for
        // an extension it does not know.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }


    /**
     * Returns null for null or empty input, on a SecurityException, when the folder is missing
     * after mkdirs, or when listing fails; otherwise full paths of the media files, empty if there
     * are none.
     */
    public static List<String> loadFileList(String currentPath) {
        String newPath = currentPath;
        List<String> list = null;

        if (newPath == null || newPath.isEmpty()) {
            return null;
        }

        if(!newPath.startsWith(Environment.getExternalStorageDirectory().toString())) {
            newPath = Environment.getExternalStorageDirectory() + File.separator + newPath;
        }

        String[] fileList;

        File destination = new File(newPath);

        try {
            // mkdirs creates a missing folder so a new path lists as empty instead of failing.
            destination.mkdirs();
        } catch (SecurityException e) {
            AppLog.e(TAG, "unable to write on the sd card " + e.toString());
            return null;
        }

        if (destination.exists()) {

            fileList = destination.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {

                    File sel = new File(dir, filename);

                    String[] filters = new String[]{".jpg", ".png", ".mp4", ".wmv", ".avi", ".flv"};

                    // Directories are always rejected; files match by case-sensitive suffix, so
                    // "A.JPG" is skipped.
                    return !sel.isDirectory() && isTypesOf(filename, filters);
                }

                private boolean isTypesOf(String filename, String[] filters) {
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
            });

            if (fileList == null) {
                return null;
            }

            list = new ArrayList<String>();
            for (String fName : fileList) {
                // Each name is joined back onto the resolved folder path, so callers get absolute
                // paths.
                list.add(newPath + File.separator + fName);
            }
        }

        return list;
    }
}
