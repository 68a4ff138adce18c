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

    private MediaScannerConnection mConnection;
    private MediaScannerConnection.MediaScannerConnectionClient mCallback;

    //Constructor:
    public SingleMediaScanner(final MediaScannerConnection.MediaScannerConnectionClient callback) {
        // The callback may be null. Each scanner event is handled here first, then forwarded to
        // it.
        this.mCallback = callback;
    }


    /**
     * Each call replaces mConnection with a new connection. The file is scanned only once that connection
     * reports it is connected; its callbacks use that call's own connection.
     */
    public void scan(Context context, final String absoluteFilePath) {
        final MediaScannerConnection[] connection = new MediaScannerConnection[1];
        mConnection = connection[0] = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                if (connection[0] != null) {
                    AppLog.i(TAG, "onMediaScannerConnected: " + absoluteFilePath);
                    // A null MIME type lets the scanner infer the type from the file extension.
                    connection[0].scanFile(absoluteFilePath, null);
                }

                if (mCallback != null) {
                    mCallback.onMediaScannerConnected();
                }
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // The uri is null for a file the scanner cannot index.
                AppLog.i(TAG, "onScanCompleted: " + uri);
                // Disconnects only when the completed path is the one this call asked for.
                if (connection[0] != null && path.equals(absoluteFilePath)) {
                    connection[0].disconnect();
                }

                if (mCallback != null) {
                    mCallback.onScanCompleted(path, uri);
                }

            }
        });

        mConnection.connect();
    }


}
