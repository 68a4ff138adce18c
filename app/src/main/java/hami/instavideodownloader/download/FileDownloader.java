package hami.instavideodownloader.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file on the calling thread, reporting progress in KB.
 */
public class FileDownloader {

	/** Progress is in KB: current downloaded, total (-1 when the server sends no length). */
	public interface DownloadListener {
		void onProgress(int current, int total);

		void onError(Exception exception);

		/** @param filePath the downloaded file */
		void onComplete(String filePath);
	}

	private static final int TIMEOUT_MS = 30000;
	private volatile boolean cancelled = false;

	/**
	 * The path of a new file folder/name+extension (the folder is created); a name taken already
	 * gets "_1", "_2", ... appended.
	 */
	public String buildFilePath(String folder, String name, String extension) {
		return createFile(folder, name, extension).getAbsolutePath();
	}

	/** See buildFilePath. */
	public File createFile(String folder, String name, String extension) {
		File dir = new File(folder);
		dir.mkdirs();
		File file = new File(dir, name + extension);
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + "_" + i + extension);
		}
		return file;
	}

	public void download(String filePath, String url, DownloadListener listener) {
		download(new File(filePath), url, listener);
	}

	/** Downloads url into file; ends with onComplete, or onError (the partial file removed). */
	public void download(File file, String url, DownloadListener listener) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			long length = connection.getContentLength();
			int totalKb = length > 0 ? (int) ((length + 1023) / 1024) : -1;

			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int reportedKb = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					if (cancelled) {
						throw new IOException("Download cancelled");
					}
					out.write(buffer, 0, read);
					done += read;
					// one report per whole KB reached
					while (reportedKb < done / 1024) {
						reportedKb++;
						listener.onProgress(reportedKb, totalKb);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			listener.onComplete(file.getAbsolutePath());
		} catch (Exception e) {
			file.delete();
			listener.onError(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Stops a running download; it ends with onError. */
	public void cancel() {
		cancelled = true;
	}
}
