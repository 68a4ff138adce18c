/*
 * Static helpers for the downloader: file names from URLs and paths, storage and network checks,
 * readable sizes, opening a saved video, starting a media scan and a hex MD5 digest. The path
 * helpers work as a pair: getFileName takes the last path segment, and getFolderPath strips that
 * segment off again to leave the folder.
 */
package lab.yahami.downloader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lab.yahami.downloader.mediascan.SingleMediaScanner;

public class Utils {
    private final static String TAG = Utils.class.getSimpleName();

    public final static String APP_FOLDER = "/FileDownload";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; checkAvailableStorage reports false below this.
     */
    private final static long LOW_STORAGE_THRESHOLD = 10 * 1024 * 1024; //10M * 1024K/M * 1024/K

    /**
     * Get the file name from the url.
     */
    public static String getFileNameFromUrl(String url) {
        int lastFragment = url.lastIndexOf('?');
        String fileName;

        if (lastFragment > 1) {
            fileName = url.substring(url.lastIndexOf('/', lastFragment) + 1, lastFragment);
        } else {
            fileName = url.substring(url.lastIndexOf('/') + 1);
        }

        if (fileName == null || "".equals(fileName.trim())) {
            // An empty or blank name, such as from a URL ending in '/', becomes a random UUID with
            // an ".apk" suffix.
            fileName = UUID.randomUUID() + ".apk";
        }
        return fileName;
    }

    public static boolean isSdCardWrittenable() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Get available storage
     */
    public static long getAvailableStorage() {
        String storageDirectory = Environment.getExternalStorageDirectory()
                .toString();
        Log.d(TAG, "getAvailableStorage. storageDirectory : " + storageDirectory);

        try {
            StatFs stat = new StatFs(storageDirectory);
            // Both factors are widened to long before multiplying: 1,000,000 blocks of 4096 bytes
            // is 4,096,000,000, which is past the int range.
            long avaliableSize = ((long) stat.getAvailableBlocks() * (long) stat
                    .getBlockSize());
            Log.d(TAG, "getAvailableStorage. avaliableSize : " + avaliableSize);

            return avaliableSize;
        } catch (RuntimeException ex) {
            Log.e(TAG, "getAvailableStorage - exception. return 0");
            // Returning 0 on failure makes checkAvailableStorage report low storage.
            return 0;
        }
    }

    /**
     * Check available storage
     */
    public static boolean checkAvailableStorage() {
        Log.d(TAG, "checkAvailableStorage E");
        if (getAvailableStorage() < LOW_STORAGE_THRESHOLD) {
            return false;
        }

        return true;
    }

    /**
     * Check sdcard status
     */
    public static boolean isSDCardPresent() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // have sdcard
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check network status
     * @param context
     */
    public static boolean isNetworkAvailabel(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            // Returns true at the first network that is connected or connecting; a null or empty
            // list gives false.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED
                            || info[i].getState() == NetworkInfo.State.CONNECTING) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public static String size(long size) {
        // Integer division picks the unit: 1,572,864 gives "1.5MB", 1536 gives "1KB" because whole
        // kilobytes are truncated, and 512 gives "512B".
        if (size / (1024 * 1024) > 0) {
            float tmpSize = (float) (size) / (float) (1024 * 1024);
            DecimalFormat df = new DecimalFormat("#.##");
            return "" + df.format(tmpSize) + "MB";
        } else if (size / 1024 > 0) {
            return "" + (size / (1024)) + "KB";
        } else
            return "" + size + "B";
    }

    public static String getFileName(String path) {
        if (path == null)
            return "filename null";
        path = path.trim();
        if (path.equals(""))
            return "filename n/a";

        // The greedy prefix runs to the last '/', so "/a/b/c.mp4" gives "c.mp4". A path with no
        // '/' fails to match, and a path ending in '/' gives an empty name.
        Pattern pattern = Pattern.compile(".*/([^/]*)");
        Matcher matcher = pattern.matcher(path);
        if (matcher.matches()) {
            Log.i(TAG, matcher.group(1));
            return (matcher.group(1));
        }
        return "file name n/a";
    }
    
    public static String getFolderPath(String path, String filename) {
        path = path.trim();
        if (path.equals(""))
            return "";

        // Quoting keeps dots and other regex characters in the file name literal, so "/a/b/c.mp4"
        // with "c.mp4" gives "/a/b". path must be non-null.
        filename = String.format("(.*)/%s", Pattern.quote(filename));
        
        try {
        	Pattern pattern = Pattern.compile(filename);
        	Matcher matcher = pattern.matcher(path);
        	if (matcher.matches()) {
        		Log.i(TAG, matcher.group(1));
        		return (matcher.group(1));
        	}
        } catch (PatternSyntaxException e) {
        	e.printStackTrace();
        }
        return "";
    }

    public static void playVideo(Context c, String filePath) {
        // Get mime type
        String newMimeType;
        String extension;

        extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        // MimeTypeMap returns null for an unknown extension, and the intent then carries no type.
        newMimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension);

        // Start the activity. A file:// uri throws on Android 7+, so the file goes out as a
        // content uri of the app's FileProvider with read permission granted.
        Uri path = FileProvider.getUriForFile(c, c.getPackageName() + ".provider", new File(filePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(path, newMimeType);
        c.startActivity(intent);

    }

    /**
     * Update the media information
     * @param context
     * @throws Exception
     */

    public static void refreshGallery(Context context, String filePath) throws Exception {
        // The scanner instance is not kept; the call relies on its constructor alone.
        new SingleMediaScanner (context, filePath);

    }

    private static String md5(String url) {
        String md5 = url;
        try {
            // 得到一个信息摘要器
            MessageDigest digest = MessageDigest.getInstance("md5");
            // The digest is taken over the string's bytes in the platform default charset.
            byte[] result = digest.digest(url.getBytes());
            StringBuffer buffer = new StringBuffer();
            // 把每一个byte 做一个与运算 0xff;
            for (int i=0; i<result.length; i++) {
                // 与运算
                int number = result[i] & 0xff;
                // Masking with 0xff turns a signed byte into 0 to 255, so toHexString gives at
                // most two digits; byte 0x0a gives "a", which is padded to "0a".
                String hex = Integer.toHexString(number);
                if (hex.length() == 1) {
                    buffer.append("0");
                }
                buffer.append(hex);
            }

            // 标准的md5加密后的结果
            md5 = buffer.toString().toLowerCase();
        } catch (Exception e){
            e.printStackTrace();
        }
        // On any exception the input url comes back unchanged instead of a digest.
        return md5;
    }
}
