package lab.yahami.downloader.database;

import java.util.List;

/**
 * It’s to access or manipulate the database
 */
public interface IDatabaseExecutor {

    /**
     * Adds a new DownloadFile
     *
     * @return true if the DownloadFile was added to the database
     * successfully, otherwise false
     */
    public <T> boolean insertNewProcessingFile(T file);

    /**
     * Updates the download file in the database
     *
     * @param file - DownloadFile to update
     * @return the number of rows updated
     */
    public <T> int updateProcessingFile(T file);
    /**
     * In DatabaseExecutor this first deletes every row and then inserts the given files. It
     * returns how many were inserted.
     */
    public <T> int insertProcessingFiles(T[] files);

    /**
     * Read all DownloadFiles
     *
     * @return a List of DownloadFiles
     */
    public <T> List<T> queryFileList();
    /**
     * Matches a url whatever its status. queryAProcessingFile excludes status 1, and
     * queryADownloadedFile matches only status 1.
     */
    public <T> T queryAFile(String url);
    public <T> T queryAProcessingFile(String url);
    public <T> T queryADownloadedFile(String url);
    /**
     * Both lists come newest first. They are empty when nothing matches.
     */
    public <T> List<T> queryDownloadedList();
    public <T> List<T> queryProcessingList();

}
