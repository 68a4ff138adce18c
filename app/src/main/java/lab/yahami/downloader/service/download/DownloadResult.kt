/*
 * Sealed result types report a download's progress percent, an error message, or completion.
 */
package lab.yahami.downloader.service.download

sealed class DownloadResult {
    class DownloadProgress(val percent: Int):DownloadResult()
    class DownloadError(val error:String):DownloadResult()
    class DownloadDone():DownloadResult()
}
