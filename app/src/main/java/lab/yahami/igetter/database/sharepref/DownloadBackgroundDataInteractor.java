/*
 * Keeps a list of SavingObject entries as one JSON string in shared preferences. Every operation
 * reads the whole string and decodes it with Gson through the SavingObjectJson wrapper. Changes
 * are made to the list in memory, and the whole wrapper is encoded and written back. Nothing is
 * cached between calls.
 */
package lab.yahami.igetter.database.sharepref;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import lab.yahami.igetter.database.model.data.SavingObject;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.libfilemanager.utils.LibLog;
import lab.yahami.utils.SharedPref;

public class DownloadBackgroundDataInteractor {
    /**
     * Returns null, not an empty list, in several cases: nothing is stored, the JSON does not
     * parse, the JSON decodes to null, or the wrapper's list was never set.
     */
    public static List<SavingObject> getHistoryDataOfDownloadInBackground(Context context){
        String TAG = "ContentValues";

        AppLog.d(TAG,"ok getHistoryDataOfDownloadInBackground");
        String listDownloadBackground = SharedPref.getInstance(context).getListDownloadBackground();
        if(listDownloadBackground == null || listDownloadBackground.isEmpty()){
            return null;
        }

        try {
            Gson gson = new Gson();
            SavingObjectJson dataJson =
                    gson.fromJson(
                            listDownloadBackground,
                            SavingObjectJson.class);
            if(dataJson == null){
                return null;
            }
            return dataJson.getSavingObjects();

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            LibLog.e(TAG,e.toString());
        }
        return null;
    }

    /**
     * Appends the object and saves the whole list. A null object leaves storage untouched and
     * returns the current list, which may be null. Duplicates are not checked, so adding the same
     * entry twice stores it twice.
     */
    public static List<SavingObject> insertHistoryDataToBackgroundList(Context context, SavingObject object){
        List<SavingObject> backgroundData = getHistoryDataOfDownloadInBackground(context);
        if(object == null){
            return backgroundData;
        }
        if(backgroundData == null){
            backgroundData = new ArrayList<>();
        }
        backgroundData.add(object);
        SharedPref.getInstance(context).setListDownloadBackground(
                new Gson()
                        .toJson(
                                new SavingObjectJson(backgroundData)
                        )
        );

        return backgroundData;
    }

    /**
     * Writes an empty wrapper instead of removing the key. Gson leaves out null fields by default,
     * so the stored text becomes "{}" and a later read returns null.
     */
    public static void clear(Context context){
        SharedPref.getInstance(context).setListDownloadBackground(
                new Gson()
                        .toJson(
                                new SavingObjectJson()
                        )
        );
    }

    /**
     * Removes only the first entry whose saved path equals path, skipping null entries and entries
     * with empty paths. Storage is rewritten only when something was removed, and a null path
     * matches nothing.
     */
    public static void delete(Context context,String path){
        List<SavingObject> backgroundData = getHistoryDataOfDownloadInBackground(context);
        if(backgroundData == null){
            return;
        }
        boolean deleted = false;
        for(int i=0; i<backgroundData.size(); i++){
            SavingObject data = backgroundData.get(i);
            if(data == null || data.getSavedPath() == null || data.getSavedPath().isEmpty()){
                continue;
            }
            if(data.getSavedPath().equals(path)){
                backgroundData.remove(i);
                deleted = true;
                // Stopping right after remove means the element that shifts into index i is never
                // skipped.
                break;
            }
        }
        if(deleted){
            SharedPref.getInstance(context).setListDownloadBackground(
                    new Gson()
                            .toJson(
                                    new SavingObjectJson(backgroundData)
                            )
            );
        }
    }
}
