/*
 * Callbacks a download runnable uses to report progress, pause, failure, an existing file or
 * completion to its owner.
 */
package lab.yahami.downloader.service.threads;

public interface DownloadRunnableListener {

    public <T> void updateProcess(final T downloadable);

    public <T> void pauseDownload(T downloadable);

    public <T> void errorDownload(String error, int errCode, T downloadable);

    public <T> void alreadyExisted(T downloadable);

    public <T> void finishDownload(T downloadable);

}
