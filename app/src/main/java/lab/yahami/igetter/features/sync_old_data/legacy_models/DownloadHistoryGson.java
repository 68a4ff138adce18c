/*
 * Reads a legacy download-history JSON file into DownloadHistoryObject entries and keeps those
 * whose file still exists on disk. readFromFile goes through readFileToObject, which reads the
 * text with readFile and parses it with Gson. Failures along the way become an empty string or
 * null instead of an exception.
 */
package lab.yahami.igetter.features.sync_old_data.legacy_models;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lab.yahami.igetter.utils.AppLog;

public class DownloadHistoryGson {

    private static final String TAG = DownloadHistoryGson.class.getSimpleName();

    public DownloadHistoryGson() {

    }

    public List<DownloadHistoryObject> readFromFile(String filePath) {
        DownloadHistoryObject[] histories = readFileToObject(filePath);

        // Null tells callers the file was absent, empty or unparsable; an empty list means it
        // parsed but none of its files remain.
        if (histories == null) {
            return null;
        }

        List<DownloadHistoryObject> list = new ArrayList<>();
        for (int i = 0; i < histories.length; i++) {
            if (isExist(histories[i].getAbsolutePath())) {
                list.add(histories[i]);
            }

        }

        return list;


    }

    /**
     * A null path counts as missing, which also keeps null away from the File constructor.
     */
    private static boolean isExist(String absolutePath) {
        if (absolutePath == null) {
            return false;
        }
        File file = new File(absolutePath);
        return file.exists();
    }

    private DownloadHistoryObject[] readFileToObject(String filePath) {
        if (filePath == null || "".equals(filePath)) {
            AppLog.e(TAG, "filePath error, is null or blank");
            return null;
        }
        // load file text
        String jsonContent = readFile(filePath);
        // readFile reports both a missing file and a read error as an empty string, never null.
        if (jsonContent.equals("")) {
            AppLog.e(TAG, "jsonContent null");
            return null;
        }
        // Convert json string to gson object
        return convertStringToObject(jsonContent);
    }

    private DownloadHistoryObject[] convertStringToObject(String jsonStr) {
        DownloadHistoryObject[] objects;

        try {
            if ("".equals(jsonStr)) {
                return null;
            }
            Gson gson = new Gson();
            // A parse failure is caught and returned as null, the same as having no file.
            objects = gson.fromJson(jsonStr, DownloadHistoryObject[].class);
        } catch (Exception e) {
            return null;
        }


        return objects;

    }

    private String readFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            AppLog.e(TAG, filePath + " not exist");
            return "";
        }

        StringBuilder text = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;

            // readLine strips line endings, so each line is re-terminated with a newline;
            // try-with-resources closes the reader.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            return text.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

    }
}
