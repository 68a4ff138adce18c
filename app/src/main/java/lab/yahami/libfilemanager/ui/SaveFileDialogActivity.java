/*
 * Shows a save-file dialog over a plain background layout and returns the user's chosen folder,
 * file name and remember flag to the caller as the activity result. onCreate reads the title,
 * folder, name, extension, remember flag and saving index from intent extras, using defaults for
 * missing or empty strings. It then opens a non-cancelable SaveFileDialog with the video or image
 * listener, chosen by extension. Browsing opens FileManagerActivity for a result, and
 * onActivityResult rebuilds the dialog on the returned folder. mTempFolderPath, mTempFileName and
 * the remember flag carry state across that round trip.
 */
package lab.yahami.libfilemanager.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import lab.yahami.libfilemanager.R;
import lab.yahami.libfilemanager.utils.Constants;
import lab.yahami.libfilemanager.utils.LibLog;

public class SaveFileDialogActivity extends AppCompatActivity {
    private static final String TAG = SaveFileDialogActivity.class.getSimpleName();

    /**
     * These request codes tell onActivityResult which listener, title and browseFolders value to
     * restore; the values only need to differ.
     */
    private static final int REQUEST_CODE_CHOOSE_FOLDER_FOR_VIDEO = 1234;
    private static final int REQUEST_CODE_CHOOSE_FOLDER_FOR_IMAGE = 1235;

    /**
     * Holds this activity, set in onCreate; the listeners check it before building a result or
     * launching the picker.
     */
    private Context mContext;

    private String mTitleDialog;
    /**
     * The folder currently offered: overwritten before the picker opens, used as the fallback when
     * no new path comes back, and compared with the returned path to set the remember flag.
     */
    private String mTempFolderPath;
    private String mTempFileName;
    private String mFileExtension;
    private boolean mIsRemeberPathCheckBoxOn = false;
    /**
     * Never changed here; it is echoed back in the OK result, and getInt yields 0 when the extra
     * is absent.
     */
    private int mSavingIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_background);

        mContext = this;

        // Without extras the activity finishes without calling setResult, so the caller receives
        // the default RESULT_CANCELED.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            LibLog.e(TAG, "bundle extras is null");
            finish();
            return;
        }

        // Each string extra below falls back to a default when it is null or empty.
        mTitleDialog = bundle.getString(Constants.BUNDLE_DIALOG_TITLE);
        if (mTitleDialog == null || "".equals(mTitleDialog)) {
            mTitleDialog = getString(R.string.dialog_title);
        }

        mTempFolderPath = bundle.getString(Constants.BUNDLE_FOLDER_PATH);
        if (mTempFolderPath == null || "".equals(mTempFolderPath)) {
            mTempFolderPath = Environment.getExternalStorageDirectory().toString();
        }

        mTempFileName = bundle.getString(Constants.BUNDLE_FILE_NAME);
        if (mTempFileName == null || "".equals(mTempFileName)) {
            mTempFileName = "filename";
        }

        mFileExtension = bundle.getString(Constants.BUNDLE_FILE_EXTENSION);
        if (mFileExtension == null || "".equals(mFileExtension)) {
            mFileExtension = Constants.FILE_IMAGE;
        }

        // getBoolean and getInt return false and 0 when the key is missing.
        mIsRemeberPathCheckBoxOn = bundle.getBoolean(Constants.BUNDLE_PATH_REMMBER);
        mSavingIndex = bundle.getInt(Constants.BUNDLE_SAVING_INDEX);

        // The match ignores case, so ".MP4" takes the video flow with browseFolders false; any
        // other extension, ".png" included, takes the image flow with browseFolders true.
        if (mFileExtension.equalsIgnoreCase(Constants.FILE_VIDEO)) {
            showSaveFileDialog(mTempFolderPath, mTempFileName, mIsRemeberPathCheckBoxOn, mChoosePathForSavingVideoListener, mTitleDialog, false);
        } else {
            showSaveFileDialog(mTempFolderPath, mTempFileName, mIsRemeberPathCheckBoxOn, mChoosePathForSavingImageListener, mTitleDialog, true);
        }
    }

    private void showSaveFileDialog(String filePath,
                                    String fileName,
                                    boolean pathRemember,
                                    SaveFileDialog.OnDialogClickListener onButtonListener,
                                    String title,
                                    boolean browseFolders) {
        // The dialog cannot be dismissed by touch or back, so it closes only through its own
        // buttons, and the title is applied after show().
        SaveFileDialog saveFileDialog = new SaveFileDialog(mContext, filePath, fileName, pathRemember, browseFolders);
        saveFileDialog.setCancelable(false);
        saveFileDialog.setOnDialogListener(onButtonListener);
        saveFileDialog.show();
        saveFileDialog.setDialogTitle(title);
    }

    private SaveFileDialog.OnDialogClickListener mChoosePathForSavingImageListener = new SaveFileDialog.OnDialogClickListener() {
        @Override
        public void onButtonOKPressed(String path, String filename, boolean isRemeberPathCheckBoxOn) {
            try {
                if (mContext == null) {
                    return;
                }
                // The result carries mFileExtension from the incoming extras, or its default,
                // together with the dialog's path, name, checkbox state and the unchanged saving
                // index.
                Intent intent = new Intent();
                intent.putExtra(Constants.BUNDLE_FOLDER_PATH, path);
                intent.putExtra(Constants.BUNDLE_FILE_NAME, filename);
                intent.putExtra(Constants.BUNDLE_FILE_EXTENSION, mFileExtension);
                intent.putExtra(Constants.BUNDLE_PATH_REMMBER, isRemeberPathCheckBoxOn);
                intent.putExtra(Constants.BUNDLE_SAVING_INDEX, mSavingIndex);
                setResult(RESULT_OK, intent);
                finish();
            } catch (NullPointerException e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        }

        @Override
        public void onButtonCancelPressed() {
            LibLog.d(TAG, "keep current file");
            // RESULT_FIRST_USER lets the caller tell "keep current file" apart from
            // RESULT_CANCELED, which comes from missing extras or an exception.
            setResult(RESULT_FIRST_USER, null);
            finish();
        }

        @Override
        public void onOpenDirectoryDialog(String path, String filename) {
            if (mContext == null) {
                return;
            }
            // The path and name are stored before launching so onActivityResult can reopen the
            // dialog with the same name and fall back to this folder.
            mTempFolderPath = path;
            mTempFileName = filename;
            Intent intent = new Intent(mContext, FileManagerActivity.class);
            intent.putExtra("input_path", mTempFolderPath);
            ((Activity)mContext).startActivityForResult(intent, REQUEST_CODE_CHOOSE_FOLDER_FOR_IMAGE);
        }
    };

    /**
     * Matches the image listener except for its request code and the null Intent sent with
     * RESULT_CANCELED.
     */
    private SaveFileDialog.OnDialogClickListener mChoosePathForSavingVideoListener = new SaveFileDialog.OnDialogClickListener() {
        @Override
        public void onButtonOKPressed(String path, String filename, boolean isRemeberPathCheckBoxOn) {
            try {
                if (mContext == null) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(Constants.BUNDLE_FOLDER_PATH, path);
                intent.putExtra(Constants.BUNDLE_FILE_NAME, filename);
                intent.putExtra(Constants.BUNDLE_FILE_EXTENSION, mFileExtension);
                intent.putExtra(Constants.BUNDLE_PATH_REMMBER, isRemeberPathCheckBoxOn);
                intent.putExtra(Constants.BUNDLE_SAVING_INDEX, mSavingIndex);
                setResult(RESULT_OK, intent);
                finish();
            } catch (NullPointerException e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED, null);
                finish();
            }
        }

        @Override
        public void onButtonCancelPressed() {
            setResult(RESULT_FIRST_USER, null);
            finish();
        }

        @Override
        public void onOpenDirectoryDialog(String path, String filename) {
            if (mContext == null) {
                return;
            }
            mTempFolderPath = path;
            mTempFileName = filename;
            Intent intent = new Intent(mContext, FileManagerActivity.class);
            intent.putExtra("input_path", mTempFolderPath);
            ((Activity)mContext).startActivityForResult(intent, REQUEST_CODE_CHOOSE_FOLDER_FOR_VIDEO);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LibLog.e(TAG, "onActivityResult: " + requestCode + "/" + resultCode);
        String choosenPath = Environment.getExternalStorageDirectory().toString();
        if (resultCode == RESULT_OK) {
            if (data != null) {
                // On success the picker's folder is read from the "save_path" extra; getString
                // gives null if that key is absent.
                choosenPath = data.getExtras().getString("save_path");
                LibLog.i(TAG, "choosenPath: " + choosenPath);
            } else {
                choosenPath = mTempFolderPath;
                Toast.makeText(mContext, "Failed to get new path, use the last path \"" + mTempFolderPath + "\"", Toast.LENGTH_LONG).show();
                LibLog.e(TAG, "Failed to get new path, use last path " + mTempFolderPath);
            }
        } else {
            LibLog.e(TAG, "onActivityResult: " + requestCode + "/" + resultCode);
            // Any non-OK result, such as the picker being cancelled, keeps the folder that was
            // shown before browsing.
            choosenPath = mTempFolderPath;
        }

        // The remember flag turns on when a different folder was picked and stays on once set.
        // With mTempFolderPath "/sdcard", picking "/sdcard/DCIM" sets it to true; returning
        // "/sdcard" leaves a false flag false.
        mIsRemeberPathCheckBoxOn = (choosenPath != null && !choosenPath.equals(mTempFolderPath)) || (mIsRemeberPathCheckBoxOn);

        boolean browseFolders = requestCode != REQUEST_CODE_CHOOSE_FOLDER_FOR_VIDEO;
        SaveFileDialog saveFileDialog = new SaveFileDialog(mContext, choosenPath, mTempFileName, mIsRemeberPathCheckBoxOn, browseFolders);
        // The reopened dialog takes its title from string resources, not from mTitleDialog, and
        // uses the same listener as before browsing.
        if (requestCode == REQUEST_CODE_CHOOSE_FOLDER_FOR_VIDEO) {
            saveFileDialog.setCancelable(false);
            saveFileDialog.setOnDialogListener(mChoosePathForSavingVideoListener);
            saveFileDialog.show();
            saveFileDialog.setDialogTitle(getString(R.string.button_save_video));
        } else if (requestCode == REQUEST_CODE_CHOOSE_FOLDER_FOR_IMAGE) {
            saveFileDialog.setCancelable(false);
            saveFileDialog.setOnDialogListener(mChoosePathForSavingImageListener);
            saveFileDialog.show();
            saveFileDialog.setDialogTitle(getString(R.string.button_save_image));
        }
    }

    /**
     * Without a call to super, the back key does nothing, so the activity ends only through the
     * dialog's callbacks.
     */
    @Override
    public void onBackPressed() {
    }
}
