/*
 * Carries the values of one download between callers, with no checks in any constructor or setter.
 * The full constructor turns its boolean status into a Keys.FileStatus code, and the shorter one
 * passes false. DownloadFileManager.addDownloadToList reads the URL and absolute path from it
 * before inserting it into the database.
 */
package lab.yahami.downloader.model;

import lab.yahami.downloader.common.Keys;

/**
 * Plain record of one download. Accessor names are mixed, e.g. getOri_name but setOriName.
 */
public class DownloadFile {
    private String url;
    /**
     * addDownloadToList rejects the record unless both this and url are non-null and non-empty, so
     * both must be set before adding.
     */
    private String absolute_path;
    private String ori_name;
    private String ori_url;
    private String image_cache;
    /**
     * Not bounded here, so any int is kept, including values outside 0 to 100.
     */
    private int percent;
    /**
     * Stored as given, with no format enforced.
     */
    private String save_time;
    private int downloadStatus;

    /**
     * Strings start as null and percent and status as 0, so the status matches the paused code
     * that the full constructor gives for false.
     */
    public DownloadFile(){
        super();
    }

    public DownloadFile(String url,
                        String absolutePath,
                        String filename,
                        String oriUrl,
                        String imageCache,
                        int percent,
                        String saveTime,
                        boolean downloadStatus) {
        this.url = url;
        this.absolute_path = absolutePath;
        this.ori_name = filename;
        this.ori_url = oriUrl;
        this.image_cache = imageCache;
        this.percent = percent;
        this.save_time = saveTime;
        // The status is stored as an int: true becomes 1 and false becomes 0. setDownloadStatus
        // accepts any int.
        this.downloadStatus = downloadStatus ? Keys.FileStatus.IS_COMPLETED : Keys.FileStatus.IS_PAUSED;
    }

    public DownloadFile(String url,
                        String absolutePath,
                        String filename,
                        String oriUrl,
                        String imageCache,
                        int percent,
                        String saveTime) {
        // The status defaults to false, stored as 0.
        this(url, absolutePath, filename, oriUrl, imageCache, percent, saveTime, false);
    }

    /**
     * Read together with getAbsolutePath by addDownloadToList's validity check.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAbsolutePath() {
        return absolute_path;
    }

    public void setAbsolutePath(String absolute_path) {
        this.absolute_path = absolute_path;
    }

    public String getOri_name() {
        return ori_name;
    }

    public void setOriName(String ori_name) {
        this.ori_name = ori_name;
    }

    public String getOriUrl() {
        return ori_url;
    }

    public void setOriUrl(String ori_url) {
        this.ori_url = ori_url;
    }

    public String getImageCache() {
        return image_cache;
    }

    public void setImageCache(String image_cache) {
        this.image_cache = image_cache;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getSaveTime() {
        return save_time;
    }

    public void setSaveTime(String save_time) {
        this.save_time = save_time;
    }

    /**
     * Returns the raw int, which may be any value passed to setDownloadStatus, not only the two
     * Keys.FileStatus codes.
     */
    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
