package lab.yahami.igetter.features.scan_gallery;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import lab.yahami.igetter.utils.AppLog;

/**
 * + iGetter | Instagram Downloader +
 */

public class SingleMediaScanner {

    private static final String TAG = SingleMediaScanner.class.getSimpleName();

    private MediaScannerConnection mMs;
    private MediaScannerConnection.MediaScannerConnectionClient mCallback;

    //Constructor:
    public SingleMediaScanner(final MediaScannerConnection.MediaScannerConnectionClient callback) {
        // The callback may be null. Each scanner event is handled here first, then forwarded to
        // it.
        this.mCallback = callback;
    }


    /**
     * Each call replaces mMs with a new connection. The file is scanned only once that connection
     * reports it is connected.
     */
    public void scan(Context context, final String absoluteFilePath) {
        mMs = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                if (mMs != null) {
                    AppLog.i(TAG, "onMediaScannerConnected: " + absoluteFilePath);
                    // A null MIME type lets the scanner infer the type from the file extension.
                    mMs.scanFile(absoluteFilePath, null);
                }

                if (mCallback != null) {
                    mCallback.onMediaScannerConnected();
                }
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                AppLog.i(TAG, "onScanCompleted: " + uri.toString());
                // Disconnects only when the completed path is the one this call asked for.
                if (mMs != null && path.equals(absoluteFilePath)) {
                    mMs.disconnect();
                }

                if (mCallback != null) {
                    mCallback.onScanCompleted(path, uri);
                }

            }
        });

        mMs.connect();
    }


}
