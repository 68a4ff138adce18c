/*
 * Builds list-row thumbnails in three tiers. displayImage first checks an in-memory LRU map, and
 * on a miss hands the work to a shared two-thread pool. There loadThumbnail reads a JPEG from the
 * disk cache folder, or makes the picture and writes it there. The finished bitmap goes into the
 * memory cache and is posted to the main thread, where the ImageView's tag decides whether it is
 * still wanted. Keys join the path with the file's modification time, so an edited file gets a
 * fresh thumbnail.
 */
package lab.yahami.libfilemanager.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import lab.yahami.libfilemanager.utils.LibLog;

/**
 * Thumbnails for the file list rows: a downsampled picture of an image file, a frame of a video
 * file. Made off the UI thread, kept in memory and as JPEG files in the cache folder given to
 * getInstance (relative to the app's cache dir), then set on the row's ImageView unless the row
 * has been reused for another file meanwhile.
 */
public class ThumbnailsLoader {
    private static final String TAG = "ThumbnailsLoader";
    /**
     * Smallest side the sampled decode aims to keep: halving stops before either side would fall
     * below 96 pixels.
     */
    private static final int THUMB_SIZE = 96;
    private static final String[] VIDEO_TYPES = {".mp4", ".wmv", ".avi", ".flv"};

    private static ThumbnailsLoader sInstance;

    private final File mCacheDir;
    /**
     * Holds at most 64 bitmaps, since LruCache counts entries when sizeOf is not overridden; it
     * belongs to one instance, so a new instance from getInstance starts empty.
     */
    private final LruCache<String, Bitmap> mMemoryCache = new LruCache<>(64);
    /**
     * Static, so every instance shares the same two worker threads; as daemon threads they do not
     * keep the process alive.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ThumbnailsLoader(File cacheDir) {
        mCacheDir = cacheDir;
    }

    /**
     * Throws IllegalStateException when the cache folder cannot be made; the caller then shows an
     * icon instead.
     */
    public static synchronized ThumbnailsLoader getInstance(Context context, String cacheDirName) {
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), cacheDirName);
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IllegalStateException("unable to create " + cacheDir);
        }
        // A call with another folder name replaces the single instance, while calls with the same
        // name reuse it along with its memory cache.
        if (sInstance == null || !sInstance.mCacheDir.equals(cacheDir)) {
            sInstance = new ThumbnailsLoader(cacheDir);
        }
        return sInstance;
    }

    public void displayImage(final String filePath, final ImageView imageView, final int position) {
        // The tag is set before the cache lookup so that a task still running for this view's
        // previous file finds a different tag and leaves the view alone; position only appears in
        // the log.
        final String key = filePath + "@" + new File(filePath).lastModified();
        imageView.setTag(key);
        Bitmap cached = mMemoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadThumbnail(filePath, key);
                // On failure the view keeps whatever image it already had.
                if (bitmap == null) {
                    LibLog.e(TAG, "no thumbnail for row " + position + ": " + filePath);
                    return;
                }
                mMemoryCache.put(key, bitmap);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // the row may show another file by now
                        if (key.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap loadThumbnail(String filePath, String key) {
        // The file name is the hex hash of the path-plus-time key, so it changes when the file is
        // modified; a cached file that fails to decode is rebuilt and overwritten below.
        File cacheFile = new File(mCacheDir, Integer.toHexString(key.hashCode()) + ".jpg");
        if (cacheFile.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        Bitmap bitmap = isVideo(filePath)
                ? ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND)
                : decodeSampled(filePath);
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } catch (IOException e) {
                LibLog.e(TAG, "unable to cache thumbnail " + e);
            }
        }
        return bitmap;
    }

    /**
     * endsWith is case-sensitive, so "clip.MP4" is not matched and goes through decodeSampled
     * instead.
     */
    private static boolean isVideo(String filePath) {
        for (String type : VIDEO_TYPES) {
            if (filePath.endsWith(type)) {
                return true;
            }
        }
        return false;
    }

    private static Bitmap decodeSampled(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int sample = 1;
        // Example: 1000x800 moves to sample 2 (500x400), 4 (250x200), then 8 (125x100); at 16 the
        // width would be 62, below 96, so it decodes at 1/8. A picture under 192 on either side
        // keeps sample 1.
        while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
