/*
 * Event object carrying a message, a download URL, an integer status and the DownloadRunnable it
 * concerns. Instances are built through the nested Builder, whose with-methods fill matching
 * fields and whose build passes itself to the private constructor; unset fields stay null or zero.
 * The setters return the event, so fields can also be changed in a chain after building.
 */
package lab.yahami.downloader.model;

import lab.yahami.downloader.service.download.DownloadRunnable;

public class OnDownloadProgressUpdateEvent {
    private String message;
    private String downloadUrl;
    private int downloadStatus;
    private DownloadRunnable downloadRunnable;

    /**
     * Copies each builder field once; later builder calls do not affect this event.
     */
    private OnDownloadProgressUpdateEvent(Builder builder) {
        setMessage(builder.message);
        setDownloadUrl(builder.downloadUrl);
        setDownloadStatus(builder.downloadStatus);
        setDownloadRunnable(builder.downloadRunnable);
    }

    public String getMessage() {
        return message;
    }

    public OnDownloadProgressUpdateEvent setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public OnDownloadProgressUpdateEvent setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public OnDownloadProgressUpdateEvent setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
        return this;
    }

    public DownloadRunnable getDownloadRunnable() {
        return downloadRunnable;
    }

    /**
     * Holds a reference to the runnable, so its getters report its current values rather than a
     * snapshot.
     */
    public OnDownloadProgressUpdateEvent setDownloadRunnable(DownloadRunnable downloadRunnable) {
        this.downloadRunnable = downloadRunnable;
        return this;
    }

    /**
     * Each with-method overwrites its field and returns the builder; build can be called again and
     * returns a new event each time.
     */
    public static final class Builder {
        private String message;
        private String downloadUrl;
        /**
         * Stays 0 when withDownloadStatus is never called.
         */
        private int downloadStatus;
        private DownloadRunnable downloadRunnable;

        public Builder() {
        }

        public Builder withMessage(String val) {
            message = val;
            return this;
        }

        public Builder withDownloadUrl(String val) {
            downloadUrl = val;
            return this;
        }

        public Builder withDownloadStatus(int val) {
            downloadStatus = val;
            return this;
        }

        public Builder withDownloadRunnable(DownloadRunnable val) {
            downloadRunnable = val;
            return this;
        }

        public OnDownloadProgressUpdateEvent build() {
            return new OnDownloadProgressUpdateEvent(this);
        }
    }
}
