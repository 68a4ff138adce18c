/*
 * Asks the system media scanner to index one file. The constructor stores the path, then opens and
 * connects a connection. Once connected, the callback scans that path, and when a scan of the same
 * path completes, it disconnects.
 */
package lab.yahami.downloader.mediascan;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class SingleMediaScanner {
    private MediaScannerConnection mMs;
    private String mAbsoluteFilePath;

    private MediaScannerConnection.MediaScannerConnectionClient mediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file.
            mMs.scanFile(mAbsoluteFilePath, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            if (path.equals(mAbsoluteFilePath))
                mMs.disconnect();
        }
    };

    public SingleMediaScanner(Context context, String absoluteFilePath) {
        this.mAbsoluteFilePath = absoluteFilePath;
        mMs = new MediaScannerConnection(context, mediaScannerConnectionClient);
        mMs.connect();
    }
}
