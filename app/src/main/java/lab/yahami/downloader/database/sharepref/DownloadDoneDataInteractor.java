/*
 * Keeps a list of finished download paths as one JSON string in SharedPref, with Gson and
 * DownloadDoneJson as the wrapper. Reads parse the stored string, inserts read, append and write
 * the whole list back, and clear writes an empty wrapper.
 */
package lab.yahami.downloader.database.sharepref;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import lab.yahami.libfilemanager.utils.LibLog;
import lab.yahami.utils.SharedPref;

public class DownloadDoneDataInteractor {
    private static final String TAG = DownloadDoneDataInteractor.class.getSimpleName();

    /**
     * Returns null rather than an empty list when nothing is stored, the JSON fails to parse, it
     * parses to null, or the wrapper's list is null, so callers must check.
     */
    public static List<String> getDownloadDoneFiles(Context context){
        String downloadJson = SharedPref.getInstance(context).getListDownloadDone();

        if(downloadJson == null || downloadJson.isEmpty()){
            return null;
        }

        try {
            Gson gson = new Gson();
            DownloadDoneJson json = gson.fromJson(downloadJson, DownloadDoneJson.class);

            if(json == null){
                return null;
            }else {
                return json.getDownloadDonePaths();
            }
        }catch (JsonSyntaxException e){
            e.printStackTrace();
            LibLog.e(TAG, e.toString());

            return null;
        }
    }

    public static void insertDownloadDoneFiles(Context context, String downloaded){
        List<String> path = getDownloadDoneFiles(context);

        if(path == null){
            path = new ArrayList<>();
        }

        path.add(downloaded);
        
        Gson gson = new Gson();
        SharedPref.getInstance(context).setListDownloadDone(gson.toJson(new DownloadDoneJson(path)));
    }

    public static void clear(Context context){
        Gson gson = new Gson();
        // The no-arg wrapper has a null list, which Gson leaves out, so the stored string becomes
        // {} and later reads return null.
        SharedPref.getInstance(context).setListDownloadDone(gson.toJson(new DownloadDoneJson()));
    }
}
