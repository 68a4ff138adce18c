/*
 * Downloads images and videos described by a SavingObject and writes them under external storage,
 * storing the saved path on the item. Images come either as an RxJava Single backed by
 * BasicImageDownloader or through Picasso targets with a callback; each image path ends in
 * saveBitmapWithFile, which writes a JPEG at quality 100. Videos stream over an HttpsURLConnection
 * on a new thread, reporting kilobyte progress to an IVideoCallback, while the final success or
 * error is posted to the main looper. Picasso targets sit in the shared mTargets set from
 * onPrepareLoad until they are loaded or fail.
 */
package lab.yahami.igetter.mvp.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.Single;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import lab.yahami.igetter.database.model.data.SavingObject;
import lab.yahami.igetter.database.model.igmodel.IG_5_Dimensions;
import lab.yahami.igetter.features.imagedownload.BasicImageDownloader;
import lab.yahami.igetter.mvp.ICallback;
import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;
import lab.yahami.igetter.utils.AppLog;

public class DownloadInteractorImpl implements DownloadInteractor {
    final static String TAG = DownloadInteractorImpl.class.getSimpleName();
    /**
     * Used only to obtain the Picasso instance.
     */
    private Context mContext;
    /** Picasso holds targets only weakly; each loading target is kept here until its load ends. */
    private final Set<Target> mTargets = new HashSet<>();

    DownloadInteractorImpl(Context context) {
        mContext = context;
    }

    @Override
    public Single<SavingObject> downloadImage(SavingObject item) {
        // Nothing is downloaded until the Single is subscribed; each subscription starts a new
        // BasicImageDownloader run.
        return Single.create(emitter -> {
            BasicImageDownloader.OnImageLoaderListener listener = new BasicImageDownloader.OnImageLoaderListener() {
                @Override
                public void onError(BasicImageDownloader.ImageError error) {
                    // A missing cause is replaced by a generic Throwable so the emitter never
                    // receives null.
                    emitter.onError(error.getCause() != null ? error.getCause() : new Throwable("Unknown download error"));
                }

                @Override
                public void onProgressChange(int percent) {
                    AppLog.d(TAG, "onProgressChange "+percent);
                }

                @Override
                public void onComplete(Bitmap result) {
                    /* save the image */
                    final String path = saveBitmapWithFile(result, item.getFolderPath(), item.getFileNameWithExt());
                    // saveBitmapWithFile returns null on any exception while writing, which is
                    // turned into an error here.
                    if (path == null) {
                        emitter.onError(new Throwable("Download failed (null bitmap)"));
                    }
                    else {
                        // The item itself is mutated and emitted, so subscribers see the new saved
                        // path on the same object.
                        item.setSavedPath(path);
                        emitter.onSuccess(item);
                    }
                }
            };

            // The second argument is passed as true; its meaning is defined by
            // BasicImageDownloader.
            new BasicImageDownloader(listener).download(item.getDownloadUrl(), true);
        });
    }

    @Deprecated
    public Single<SavingObject> downloadImageViaPicasso(SavingObject item) {

        // Picasso variant of the Single download; the target emits success or error once the
        // bitmap is loaded and saved, or fails to load.
        return Single.create(emitter -> {
            /* Do download - get bitmap */
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    mTargets.remove(this);
                    onSavingBitmap(bitmap);
                }

                private void onSavingBitmap(Bitmap bitmap) {
                    /* save the image */
                    final String path = saveBitmapWithFile(bitmap, item.getFolderPath(), item.getFileNameWithExt());
                    if (path == null) {
                        emitter.onError(new Throwable("Download failed (null)"));
                    }
                    else {
                        item.setSavedPath(path);
                        emitter.onSuccess(item);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    mTargets.remove(this);
                    emitter.onError(new Throwable("Failed to load bitmap"));
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    AppLog.i(TAG, "downloadImage onPrepareLoad");
                    // Called before the image arrives: the load goes on, so keep the target.
                    mTargets.add(this);
                }
            };

            // Zero means no known size; the resize branch below needs both sides positive.
            int width = 0, height = 0;
            try {
                // Any null link in this getter chain throws a NullPointerException, which leaves
                // width and height at 0.
                IG_5_Dimensions dimensions = item.getCurrentSavingMedia().getInstaMedia().getDimensions();
                width = dimensions.getWidth();
                height = dimensions.getHeight();
                AppLog.e(TAG, width+"x"+height);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // For example, a 1080x1350 media is resized to exactly 1080x1350, while a missing
            // dimension loads the image at its own size.
            if (width > 0 && height > 0) {
                Picasso.with(mContext)
                        .load(item.getDownloadUrl())
                        .resize(width, height) // width, height
                        .into(target);
            }
            else {
                Picasso.with(mContext).load(item.getDownloadUrl()).into(target);
            }
        });
    }

    @Override
    public void downloadImage(SavingObject item, ICallback callback) {
        // Bound to the main looper so callback results reach the caller on the UI thread, even
        // though saving runs on a new thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Picasso.with(mContext).load(item.getDownloadUrl()).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                mTargets.remove(this);
                // Writing the file happens off the thread that delivered the bitmap, and each
                // result is posted back through the handler.
                new Thread(() -> {
                    /* save the image */
                    final String path = saveBitmapWithFile(bitmap, item.getFolderPath(), item.getFileNameWithExt());

                    // On failure the saved path is set to null before onError is posted.
                    item.setSavedPath(path);
                    if (path == null) {
                        handler.post(() -> {
                            if (callback != null) callback.onError(item, "Download failed");
                        });
                    }
                    else {
                        handler.post(() -> {
                            if (callback != null) callback.onSuccess(item);
                        });
                    }
                }).start();
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mTargets.remove(this);
                // Unlike the success path, this error is invoked directly rather than posted
                // through the handler.
                if (callback != null) callback.onError(item, "Image is not ready to download");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Called before the image arrives: the load goes on, so keep the target.
                mTargets.add(this);
            }
        });
    }

    /**
     * Inserts a JPEG into the MediaStore under DCIM/InstaDownloader and returns a path built from
     * that relative folder, or null if any step throws.
     */
    private String saveImageWithMediaStore(Context context, Bitmap bitmap, String filename){
        OutputStream outputStream = null;
        boolean success = false;
        File path = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/InstaDownloader");
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // requireNonNull turns a failed insert into a NullPointerException, which the catch
            // below reports as failure.
            outputStream = resolver.openOutputStream(Objects.requireNonNull(imageUri));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            outputStream.flush();
            success = true;
            path = new File("relative_path/" + Environment.DIRECTORY_DCIM + "/InstaDownloader", filename);
        } catch (Exception e) {
            AppLog.e(TAG, e.toString());
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    AppLog.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        }

        return success ? path.toString() : null;
    }

    /**
     * Writes the bitmap as a JPEG to path/filename and returns the full path, or null on any
     * exception.
     */
    final String saveBitmapWithFile(Bitmap bitmap, String path, String filename) {
        OutputStream outputStream = null;
        boolean success = false;
        File fullPath = null;
        try {
            // A path already under external storage is kept as is; otherwise it is made relative
            // to it, e.g. "IG/Images" becomes "<external>/IG/Images".
            String parentPath = Environment.getExternalStorageDirectory()+ File.separator;
            if (!path.startsWith(parentPath)) {
                path = parentPath + path;
            }
            /* log for troubleshooting */
            AppLog.i(TAG, "path: " + path);
            AppLog.i(TAG, "filename: " + filename);

            File dir = new File(path + File.separator);
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // stream throws and the method returns null.
            dir.mkdirs();
            fullPath = new File(path, filename);
            AppLog.i(TAG, "fullPath: " + fullPath);
            outputStream = new FileOutputStream(fullPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            success = true;
        } catch (Exception e) {
            AppLog.e(TAG, e.toString());
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    AppLog.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        }
        // success is set only after flush, so a failure to close the stream still returns the
        // path.
        return success ? fullPath.toString() : null;
    }

    @Override
    public void downloadVideo(SavingObject item, IVideoCallback<SavingObject> callback) {
        // Progress is reported from the worker thread, while success and error are posted to the
        // main looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            /* do download */
            final String path = downloadVideo(callback, item);

            // The saved path is stored before the result is posted, and it becomes null when the
            // download failed.
            item.setSavedPath(path);
            if (path != null) {
                if (callback != null)
                    handler.post(() -> callback.onSuccess(item));
            }
            else {
                if (callback != null)
                    handler.post(() -> callback.onError(item, "Download failed"));
            }
        }).start();
    }

    /**
     * Streams the video at the item's download URL into a file and returns its full path, or null
     * if anything throws.
     */
    private String downloadVideo(IVideoCallback callback, SavingObject item) {
        OutputStream fos = null;
        InputStream is = null;

        boolean success = false;
        File fullPath = null;
        try {
            // folder path
            String path = item.getFolderPath();
            // Prefix and trailing separator are both added when missing, e.g. "IG/Videos" becomes
            // "<external>/IG/Videos/".
            if (!item.getFolderPath().startsWith(Environment.getExternalStorageDirectory().toString()))
                path = Environment.getExternalStorageDirectory() + File.separator + item.getFolderPath();

            if (!item.getFolderPath().endsWith(File.separator)) {
                path = path + File.separator;
            }
            AppLog.i(TAG, "folderPath:" + path);

            // make dirs
            File output = new File(path);
            output.mkdirs();

            // file path
            fullPath = new File(output, item.getFileNameWithExt());
            AppLog.i(TAG, "fullPath:" + fullPath.getAbsolutePath());

            // download
            URL url = new URL(item.getDownloadUrl());
            // A URL that is not https yields a connection of another type, so this cast throws and
            // the method returns null.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.connect();
            // getContentLength is -1 when the server sends no length.
            int totalSize = conn.getContentLength();
            is = conn.getInputStream();
            fos = new FileOutputStream(fullPath);

            // First reads whatever is already buffered; Math.max keeps the length at zero if the
            // stream has already ended and read returns -1.
            byte[] mybuff = new byte[is.available()];
            int read = is.read(mybuff);
            fos.write(mybuff, 0, Math.max(read, 0));

            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            int current = 0;
            // The loop ends when read returns -1 at end of stream.
            while ((bytesRead = is.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
                current += bytesRead;
                // Integer division in kilobytes: 3072 bytes read of 10240 gives 3 of 10, and an
                // unknown length of -1 gives totalKb 0.
                final int currentKb = current / 1024,
                        totalKb = totalSize / 1024;

                // Called on the download thread, not through the main-looper handler.
                if (callback != null) callback.onProgressChanged(item, currentKb, totalKb);
            }
            // Reached only after the whole stream was copied; any exception before this leaves
            // success false.
            success = true;
        } catch (Exception e) {
            AppLog.e(TAG, e.toString());
            e.printStackTrace();
        } finally {
            // The file stream is closed before the network stream, each in its own try so one
            // failure does not skip the other.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    AppLog.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
            // Close InputStream
            if (is != null) {
                try {
                    is.close();
                } catch (ArrayIndexOutOfBoundsException | IOException e){
                    AppLog.e(TAG, e.toString());
                    e.printStackTrace();
                    // Input stream close failures, including ArrayIndexOutOfBoundsException, are
                    // also sent through CrashlyticsHelper.
                    CrashlyticsHelper.report(TAG, "[Still] downloadVideo", e.getMessage());
                }
            }
        }
        return success ? fullPath.toString() : null;
    }
}
