/*
 * Downloads one URL into a file and reports the outcome to an optional listener. run sends a GET
 * and checks its status, then resumes from the existing file length, skips an already complete
 * file or drops an unusable partial file. It checks free external storage and copies the body into
 * the file. Writes go through a RandomAccessFile subclass whose write feeds onProgressUpdate,
 * which computes percent and speed. onPostExecute then calls at most one of alreadyExisted,
 * pauseDownload, errorDownload or finishDownload, chosen from errStausCode and the interrupt flag.
 */
package lab.yahami.downloader.service.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import lab.yahami.downloader.service.httpclient.AndroidHttpClient;
import lab.yahami.downloader.service.threads.DownloadRunnableListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DownloadRunnable implements Serializable, Runnable {

    private final static String TAG = DownloadRunnable.class.getSimpleName() + " hamitest";
    private static final int BUFFER_SIZE = 8192;
    /**
     * Codes stored in errStausCode; ERROR_ALREADY_EXISTED is negative and onPostExecute checks it
     * before the interrupt flag.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_SD_NO_MEMORY = 1;
    public static final int ERROR_BLOCK_INTERNET = 2;
    public static final int ERROR_FILE_PATH = 3;
    public static final int ERROR_UNKNOWN = 4;
    public static final int ERROR_ALREADY_EXISTED = -1;
    /**
     * Milliseconds of zero measured speed before copy stops: 30 * 1000 = 30000.
     */
    public static final int TIME_OUT = 30 * 1000;
    private Context context;

    private AndroidHttpClient client = null;
    private RandomAccessFile outputStream;
    private URL URL;
    private int errStausCode = ERROR_NONE;
    /**
     * Volatile, so a write from another thread, as cancelDownload makes, is seen by the copy loop.
     */
    private volatile boolean interrupt = false;

    /**
     * Bytes written in this session only; previousFileSize holds what was already on disk before a
     * ranged request.
     */
    private long downloadSize;
    private long downloadPercent;
    /**
     * Last percent that triggered updateProcess, used to throttle reports.
     */
    private long previousPercent;

    private long previousFileSize;
    /**
     * Content length from the first response; -1 when the server sends none.
     */
    private long totalSize;
    /**
     * Bytes per millisecond since run began, counting this session's bytes only.
     */
    private long networkSpeed;
    private long startTime;
    private long totalTime;
    private DownloadRunnableListener mDownloadThreadListener;

    private File file;

    private String url;

    /**
     * Cause of a failure, passed as text to errorDownload.
     */
    private Throwable exception;

    /**
     * Without a listener the download still runs but reports nothing.
     */
    public DownloadRunnable(Context context, String url, String downloadFolderCache, String downloadFileName) throws MalformedURLException {
        this(context, url, downloadFolderCache, downloadFileName, null);
    }

    public DownloadRunnable(Context context, String url, String downloadFolderCache, String downloadFileName, DownloadRunnableListener downloadThreadListener) throws MalformedURLException {
        this.url = url;
        // Parsing here makes a malformed url throw from the constructor.
        URL = new URL(url);
        mDownloadThreadListener = downloadThreadListener;


        // The target is fixed at construction; its existing length decides whether to resume, skip
        // or restart.
        file = new File(downloadFolderCache, downloadFileName);
        Log.i(TAG, ">>>" + file.getAbsolutePath());
        this.context = context;
    }

    public String getFilePath() {
        return this.file.getAbsolutePath();
    }

    public String getUrl() {
        return url;
    }

    public long getDownloadPercent() {
        return this.downloadPercent;
    }

    /**
     * Includes bytes that were already on disk before a ranged request.
     */
    public long getDownloadSize() {
        return this.downloadSize + previousFileSize;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public long getDownloadSpeed() {
        return this.networkSpeed;
    }

    public long getTotalTime() {
        return this.totalTime;
    }

    @Override
    public void run() {
        startDownload();
    }

    private void startDownload() {
        // TASK START
        startTime = System.currentTimeMillis();

        // doInBackground and onPostExecute both run on the thread that calls run.
        this.onPostExecute(doInBackground());
    }

    /**
     * Any exception from download becomes ERROR_UNKNOWN with the exception kept; the null returned
     * is not read by onPostExecute.
     */
    private Long doInBackground() {
        try {
            return download();
        } catch (Exception e) {
            if (client != null) {
                client.close();
            }

            exception = e;
            errStausCode = ERROR_UNKNOWN;

            return null;
        }
    }

    /**
     * Two arguments (0, total) record the total size; one argument is this session's running byte
     * count.
     */
    protected void onProgressUpdate(Long... progress) {
        if (progress.length > 1) {
            totalSize = progress[1];

            // An unknown length of -1 reports an error at once; the copy still goes on after this
            // call.
            if (totalSize <= -1) {
                if (mDownloadThreadListener != null) {
                    mDownloadThreadListener.errorDownload(null, ERROR_UNKNOWN, this);
                }
            }

        } else {
            long downloadTime = System.currentTimeMillis() - startTime;
            totalTime = downloadTime;

            downloadSize = progress[0];
            // Example: 400 bytes on disk, 100 new bytes and a total of 1000 give (400 + 100) * 100
            // / 1000 = 50.
            downloadPercent = (previousFileSize + downloadSize) * 100 / totalSize;
            // Integer bytes per millisecond: 500000 bytes over 2000 ms gives 250.
            networkSpeed = downloadSize / downloadTime;

            // Reports only when percent reaches 100 or rises more than a random 3 to 5 points
            // above the last report: from 10 with a pick of 3, 14 triggers and 13 does not.
            if ((downloadPercent >= 100) || (downloadPercent > previousPercent + (new Random().nextInt(3) + 3))) {
                previousPercent = downloadPercent;

                // No progress is sent after cancellation.
                if (mDownloadThreadListener != null && !interrupt) {
                    mDownloadThreadListener.updateProcess(this);
                }
            }
        }
    }

    /**
     * The order decides the outcome: an already complete file wins over interrupt, and interrupt
     * is reported as a pause before any error code is checked. The out-of-space and lost-network
     * cases set interrupt, so they end in pauseDownload.
     */
    protected void onPostExecute(Long result) {
        // Closes a client left open by an error or early return; download nulls the client only on
        // success.
        if (client != null) {
            client.close();
        }
        if (errStausCode == ERROR_ALREADY_EXISTED) {
            if (mDownloadThreadListener != null) {
                Log.i(TAG, "alreadyExisted");
                mDownloadThreadListener.alreadyExisted(this);
            }
        } else if (interrupt) {
            if (mDownloadThreadListener != null) {
                Log.i(TAG, "intterupt is true, let it know cancel");
                mDownloadThreadListener.pauseDownload(this);
            }
        } else if (errStausCode != ERROR_NONE) {
            if (exception != null) {
                Log.d(TAG, "Download failed: " + exception);
            }

            if (mDownloadThreadListener != null) {
                Log.i(TAG, "onPost errorDownload: " + errStausCode);
                mDownloadThreadListener
                        .errorDownload(exception != null ? exception.toString() : null, errStausCode, this);
            }
        } else {
            if (mDownloadThreadListener != null) {
                Log.i(TAG, "onPost finishDownload");
                mDownloadThreadListener.finishDownload(this);
            }
        }
    }

    /**
     * Only sets the flag; the copy loop stops at its next check, and the result is reported as a
     * pause.
     */
    public void cancelDownload() {
        interrupt = true;
    }

    private long download() throws Exception {

        // Clears any earlier cancel, so the runnable can be run again after a pause.
        interrupt = false;

        client = AndroidHttpClient.newInstance("DownloadTask");

        // create GET request
        HttpGet getRequest = new HttpGet(url);

        // Execute GET request
        HttpResponse httpResponse = client.execute(getRequest);
        // A reply other than 2xx is an error page, not the file: it ends as ERROR_UNKNOWN.
        if (httpResponse.getStatusLine().getStatusCode() / 100 != 2) {
            throw new IOException("HTTP " + httpResponse.getStatusLine().getStatusCode());
        }
        // Length of the whole resource, from the first request, which has no Range header.
        totalSize = httpResponse.getEntity().getContentLength();
        Log.d(TAG, "totalSize: " + totalSize);

        // Example: with 300 bytes on disk and a total of 1000, the request is sent again with
        // Range bytes=300-, and copy appends after those 300 bytes.
        if (file.length() > 0 && totalSize > 0 && totalSize > file.length()) {
            // resume a partial download from the current file length
            getRequest.addHeader("Range", "bytes=" + file.length() + "-");
            previousFileSize = file.length();
            // The first response is dropped with its client; the ranged request runs on a new one.
            client.close();
            httpResponse = (client = AndroidHttpClient.newInstance("DownloadTask"))
                    .execute(getRequest);
            Log.d(TAG, "File is not complete, download now.");

            Log.d(TAG, "File length:" + file.length() + " totalSize:"
                    + totalSize);
        } else if (file.exists() && (totalSize == file.length())) {
            Log.d(TAG, "Output file already exists. Skipping download.");
            errStausCode = ERROR_ALREADY_EXISTED;
            return 0L;
        } else if (file.length() > 0) {
            // A partial file that cannot be resumed (no length, or longer than the remote one) is
            // dropped, so the full content is not appended after it.
            file.delete();
        }

        // Free bytes on external storage, or 0 if they cannot be read.
        long storage = getAvailableStorage();

        Log.i(TAG, "storage:" + storage + " totalSize:" + totalSize);
        // Example: a total of 1000 with 300 on disk and 500 free gives 700 > 500, so the download
        // stops with ERROR_SD_NO_MEMORY.
        if ((totalSize - file.length()) > storage) {
            // 判断SD卡上是否有足够的空间
            errStausCode = ERROR_SD_NO_MEMORY;
            interrupt = true;
            client.close();
            return 0L;
        }

        try {
            // Opened in rw mode so existing bytes are kept; copy seeks to the end before writing.
            outputStream = new ProgressReportingRandomAccessFile(file, "rw");
        } catch (FileNotFoundException e) {
            errStausCode = ERROR_FILE_PATH;
            e.printStackTrace();
            Log.d(TAG, "OutputStream Error " + e.getMessage());
            exception = e;
            return 0L;
        }
        // Called before any write; a total of -1 triggers the early error report in
        // onProgressUpdate.
        onProgressUpdate(0L, totalSize);
        InputStream inputStream = null;
        try {
            inputStream = httpResponse.getEntity().getContent();
        } catch (IOException e) {
            e.printStackTrace();
            errStausCode = ERROR_UNKNOWN;
            client.close();
            Log.d(TAG, "InputStream Error" + e.getMessage());
            exception = e;
            return 0L;
        }
        Log.i(TAG, "copy now");
        // copy closes both streams itself.
        long copySize = copy(inputStream, outputStream);
        // Bytes copied plus the resumed prefix must equal the total, unless the length is unknown
        // or the copy was interrupted. A short body throws, and doInBackground turns it into
        // ERROR_UNKNOWN.
        if ((copySize + previousFileSize) != totalSize && totalSize != -1
                && !interrupt) {
            throw new IOException("Download incomplete: " + copySize + " != "
                    + totalSize);
        }
        outputStream.close();

        client.close();
        // Once nulled, onPostExecute does not close the client again.
        client = null;

        Log.d(TAG, "Download stopped.");

        return copySize;
    }

    /**
     * Each write adds its byte count to a running total for this session and passes it to
     * onProgressUpdate, so progress is tracked inside the copy loop.
     */
    private final class ProgressReportingRandomAccessFile extends RandomAccessFile {
        /**
         * Starts at 0 for each stream, so bytes from before a resume are counted through
         * previousFileSize instead.
         */
        private long progress = 0;

        public ProgressReportingRandomAccessFile(File file, String mode) throws FileNotFoundException {
            super(file, mode);
        }

        @Override
        public void write(byte[] buffer, int offset, int count)
                throws IOException {
            super.write(buffer, offset, count);
            progress += count;
            onProgressUpdate(progress);
        }
    }

    /**
     * Appends from the stream until end of data or until interrupt is set and returns the bytes
     * copied in this call. Both streams are closed on every exit path, and a failing close sets
     * ERROR_UNKNOWN.
     */
    public long copy(InputStream input, RandomAccessFile out) throws Exception,
            IOException {

        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        long stalledTime = -1;

        long size = 0;
        int byteCount;
        Log.d(TAG, "length" + out.length());
        // Writing after the existing content is how a ranged response continues the file.
        out.seek(out.length());
        try {
            while (!interrupt) {
                byteCount = in.read(buffer, 0, BUFFER_SIZE);
                if (byteCount == -1) {
                    break;
                }
                out.write(buffer, 0, byteCount);
                size += byteCount;

                // Checked after each chunk; losing the network sets ERROR_BLOCK_INTERNET and
                // interrupt, so it is reported as a pause.
                if (!isOnline()) {
                    interrupt = true;
                    errStausCode = ERROR_BLOCK_INTERNET;
                    break;
                }

                // networkSpeed is updated by onProgressUpdate during the write. While it stays 0,
                // the first such chunk starts a timer, and after TIME_OUT ms the loop is stopped
                // at its next check.
                if (networkSpeed == 0) {
                    // give up when no traffic arrives within TIME_OUT
                    if (stalledTime > 0) {
                        if (System.currentTimeMillis() - stalledTime > TIME_OUT) {
                            errStausCode = ERROR_BLOCK_INTERNET;
                            interrupt = true;
                        }
                    } else {
                        stalledTime = System.currentTimeMillis();
                    }
                } else {
                    // Any nonzero speed resets the stall timer.
                    stalledTime = -1;
                }
            }
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                errStausCode = ERROR_UNKNOWN;
                Log.e(TAG, e.toString());
            }

            try {
                in.close();
            } catch (IOException e) {
                errStausCode = ERROR_UNKNOWN;
                Log.e(TAG, e.toString());
            }
        }

        return size;
    }

    /**
     * Free bytes are available blocks times block size, each widened to long before multiplying so
     * the product does not overflow int. A RuntimeException from StatFs gives 0, which fails the
     * space check for any positive remaining size.
     */
    public static long getAvailableStorage() {
        String storageDirectory = Environment.getExternalStorageDirectory()
                .toString();
        Log.d(TAG, "getAvailableStorage. storageDirectory : "
                + storageDirectory);
        try {
            StatFs stat = new StatFs(storageDirectory);
            long avalibleSize = ((long) stat.getAvailableBlocks() * (long) stat
                    .getBlockSize());
            Log.d(TAG, "getAvailableStorage. avaliableSize : " + avalibleSize);
            return avalibleSize;
        } catch (RuntimeException ex) {
            Log.e(TAG, "getAvailableStorage - exception. return 0");
            return 0;
        }
    }

    /**
     * True while the active network is connected or connecting; no active network or any exception
     * gives false.
     */
    private boolean isOnline() {
        boolean status = false;
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (networkInfo != null) {
                status = networkInfo.isConnectedOrConnecting();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return status;
    }
}
