/*
 * Declares no fields or methods, so instances carry only their type.
 */
package lab.yahami.downloader.model;

public class OnDownloadThreadsChangedEvent {
}
