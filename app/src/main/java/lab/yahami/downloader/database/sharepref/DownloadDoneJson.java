/*
 * Gson wrapper that maps a JSON field named download_done to a list of path strings; the list
 * starts null and is created on the first add or clear.
 */
package lab.yahami.downloader.database.sharepref;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DownloadDoneJson {
    @SerializedName("download_done")
    private List<String> downloadDonePaths;

    public DownloadDoneJson(){

    }

    public DownloadDoneJson(List<String> downloadDonePaths) {
        setDownloadDonePaths(downloadDonePaths);
    }

    public List<String> getDownloadDonePaths() {
        return downloadDonePaths;
    }

    public void setDownloadDonePaths(List<String> downloadDonePaths) {
        this.downloadDonePaths = downloadDonePaths;
    }

    /**
     * Returns the same list it holds, not a copy, so later changes the caller makes show up here.
     */
    public List<String> addPath(String path){
        if(downloadDonePaths == null){
            downloadDonePaths = new ArrayList<>();
        }

        downloadDonePaths.add(path);

        return downloadDonePaths;
    }

    public void clearPaths(){
        if(downloadDonePaths == null){
            downloadDonePaths = new ArrayList<>();
        }else{
            downloadDonePaths.clear();
        }
    }
}
