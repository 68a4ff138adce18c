/*
 * Fetches an image with HttpURLConnection, buffers the whole body in memory, decodes it into a
 * Bitmap and reports through the listener: progress calls while reading, then onComplete, or
 * onError for any failure along the way.
 */
package lab.yahami.igetter.features.imagedownload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image URL into a Bitmap, reporting progress and the result to its listener.
 * The work runs on the calling thread: DownloadInteractorImpl calls it from its Single on the io
 * scheduler.
 */
public class BasicImageDownloader {

    private final OnImageLoaderListener mListener;

    public BasicImageDownloader(OnImageLoaderListener listener) {
        mListener = listener;
    }

    public void download(String imageUrl, boolean displayProgress) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Integer division maps every 2xx status to 2, so 200 through 299 pass while 404 gives
            // 4 and ends in onError.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + imageUrl);
            }
            // This is -1 when the server sends no length, and then progress is skipped rather than
            // guessed.
            int length = connection.getContentLength();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                int lastPercent = -1;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                    if (displayProgress && length > 0) {
                        // Widened to long so 100 times the byte count cannot overflow int; 4,096
                        // of 16,384 bytes gives 25.
                        int percent = (int) (100L * bytes.size() / length);
                        // Reports only when the whole percent changes, so there are at most 101
                        // calls per image instead of one per 8 KB read.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            mListener.onProgressChange(percent);
                        }
                    }
                }
            }
            byte[] data = bytes.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // decodeByteArray returns null, not an exception, for bytes it cannot decode.
            if (bitmap == null) {
                throw new IOException("Not an image: " + imageUrl);
            }
            mListener.onComplete(bitmap);
        } catch (Exception e) {
            mListener.onError(new ImageError(e));
        } finally {
            // connection is still null only when building the URL or opening it failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public interface OnImageLoaderListener {
        void onError(ImageError error);

        void onProgressChange(int percent);

        void onComplete(Bitmap result);
    }

    public static class ImageError extends Throwable {
        public ImageError(Throwable cause) {
            super(cause);
        }
    }
}
