/*
 * Lets the user browse folders from a start path and return one as the chosen save path. The start
 * path comes from the "input_path" extra. Each listing is rebuilt by FileList.loadDirList into a
 * fresh MyFileArrayAdapter whenever mPath changes or the activity resumes. Taps walk into folders,
 * go up through item 0, or open files in another app; long taps offer deletion, and the header
 * image opens NewFolderDialogActivity or, on long press, toggles hidden entries. OK returns mPath
 * in the "save_path" extra with RESULT_OK, while Cancel and Back return RESULT_CANCELED with no
 * path.
 */
package lab.yahami.libfilemanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import lab.yahami.libfilemanager.R;
import lab.yahami.libfilemanager.list.FileList;
import lab.yahami.libfilemanager.list.MyFileArrayAdapter;
import lab.yahami.libfilemanager.utils.LibLog;
import lab.yahami.libfilemanager.view.CustomListViewHeader;
import lab.yahami.libfilemanager.view.CustomOkCancelButtons;

/**
 * This is a Activity to select file path
 */
public class FileManagerActivity extends ListActivity {

    private static final String TAG = "FileManagerActivity";
    /**
     * Default start folder, kept only when the intent carries no extras at all.
     */
    private final File mHeadPath = new File(Environment.getExternalStorageDirectory() + "//");
    /**
     * Passed to every loadDirList call and flipped by a long press on the new-folder image.
     */
    private boolean mShowHiddenFolder = false;
    private ListView mListview;
    private FileList mFileList;
    /**
     * The folder being shown; the listing, the header text, the new-folder target and the returned
     * path all read it.
     */
    private File mPath;
    private File[] mFolderList;
    private MyFileArrayAdapter mAdapter;
    private TextView mCurrentPath;
    private ImageView mButtonNewFolder;
    private Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 		// Must be call first for the oncreate
        setContentView(R.layout.view_filemanager_listview_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mPath = mHeadPath;

        // When extras exist but "input_path" is missing or empty, the external storage directory
        // is used instead of mHeadPath.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            String inputPath = data.getString("input_path");
            if (inputPath != null && !inputPath.equals("")) {
                mPath = new File(inputPath);
            } else {
                LibLog.e(TAG, "input_path is not found");
                mPath = new File(Environment.getExternalStorageDirectory().toString());
            }
        }

        CustomListViewHeader customListViewHeader = (CustomListViewHeader) findViewById(R.id.customListViewHeader1);
        CustomOkCancelButtons customOkCancelButtons = (CustomOkCancelButtons) findViewById(R.id.customOkCancelButtons1);

        // Get TextView and Button from ListViewCustomHeader
        mCurrentPath = customListViewHeader.getButtonLeft();
        // The header shows mPath; onBackPathPressed and onEnterFolderPressed update it, and
        // onResume has no need to because it leaves mPath unchanged.
        mCurrentPath.setText(mPath.toString());

        mButtonNewFolder = customListViewHeader.getRightImage();
        mButtonNewFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the new folder dialog for the current path
                Intent intent = new Intent(mContext, NewFolderDialogActivity.class);
                // NewFolderDialogActivity reads this key as the parent of the folder it creates.
                intent.putExtra(NewFolderDialogActivity.ROOT_PATH, mPath.toString());
                startActivity(intent);
            }
        });
        mButtonNewFolder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mShowHiddenFolder = !mShowHiddenFolder;
                // Calling onResume directly only rebuilds the list with the flipped flag; no
                // lifecycle change happens.
                onResume();
                return true;
            }
        });

        // Get two buttons from CustomOkCancelButtons
        customOkCancelButtons.getButtonOk().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // Returns the folder currently being viewed, not a tapped item; the caller reads
                // it under "save_path".
                resultIntent.putExtra("save_path", mPath.toString());
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
        customOkCancelButtons.getButtonCancel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });

        mListview = getListView();
        mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long arg3) {
                // Returning true consumes the long press so a normal item click does not also
                // fire.
                onLongClikedOnItem(position);
                return true;
            }
        });
    }

    /**
     * Asks for confirmation before deleting the entry at position; the adapter item is the File
     * itself.
     */
    protected void onLongClikedOnItem(final int position) {
        final File f = (File) getListAdapter().getItem(position);
        LibLog.e(TAG, f.getAbsolutePath());

        // Skips the dialog once the activity is finishing, since a dialog needs a live activity
        // window to show.
        if (!((Activity) mContext).isFinishing()) {
            AlertDialog.Builder stopDialog = new AlertDialog.Builder(mContext);
            stopDialog.setMessage(mContext.getResources().getString(R.string.confirm_delete));
            stopDialog.setPositiveButton(getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The list reloads either way; a failed delete is told in a toast.
                            // File.delete does not remove a non-empty folder.
                            if (!f.delete()) {
                                Toast.makeText(mContext, "Not able to delete " + f.getName(), Toast.LENGTH_SHORT).show();
                            }
                            onResume();
                        }
                    });

            stopDialog.setNegativeButton(getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            stopDialog.show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new FileList is made here, and onBackPathPressed and onEnterFolderPressed reuse it, so
        // they rely on onResume having run before any click.
        mFileList = new FileList();
        // onResume also runs on return from NewFolderDialogActivity, so a folder created there
        // appears without extra code. As in onBackPathPressed, "/" is listed without the head.
        mFolderList = mFileList.loadDirList(mPath, !mPath.toString().equals("/"), mShowHiddenFolder);
        mAdapter = new MyFileArrayAdapter(this, mFolderList, 0);
        setListAdapter(mAdapter);
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // To get the item model and detect whether is folder or file
        File folder = (File) getListAdapter().getItem(position);
        LibLog.e(TAG, mPath.toString());

        if (folder.isFile()) {
            // Example: a path ending in report.pdf gives extension "pdf" and type
            // "application/pdf"; an unknown extension leaves mimetype null, so the intent carries
            // no type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(folder).toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension);

            try {
                Intent viewIntent = new Intent();
                viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                // The authority is the package name plus ".provider" and must match a FileProvider
                // the app declares. Only ActivityNotFoundException is caught below, and it is
                // shown as a long toast.
                viewIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider", new File(folder.getAbsolutePath())), mimetype);
                // The viewer may read the content uri only with this grant.
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, "Not able to open " + folder.getAbsolutePath(), Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // Away from "/", item 0 is the parent entry in the listing, so tapping it goes up. At
            // "/" the listing has no such entry, so item 0 is a real folder and is entered.
            if (position == 0 && !mPath.getAbsolutePath().equals("/")) {
                onBackPathPressed();
            } else {
                onEnterFolderPressed(folder.getAbsolutePath());
            }
        }
    }

    /**
     * This is a helper method to mimic user clicking ".."
     */
    private void onBackPathPressed() {
        // go to the upper level
        mPath = new File(mFileList.getParentFolderPath(mPath.toString()));
        // At "/" the listing is built without the parent entry, which matches the position-0 check
        // in onListItemClick.
        boolean isNotRoot = !mPath.toString().equals("/");

        mFolderList = mFileList.loadDirList(mPath, isNotRoot, mShowHiddenFolder);
        setListAdapter(new MyFileArrayAdapter(this, mFolderList, 0));
        mCurrentPath.setText(mPath.toString());
        LibLog.e(TAG, mPath.toString());
    }

    private void onEnterFolderPressed(String absolutePath) {
        mPath = new File(absolutePath);
        LibLog.e(TAG, mPath.toString()); // log entering folder
        try {
            // Always passes true, because a folder entered from a listing sits below another
            // folder and is never "/" itself.
            mFolderList = mFileList.loadDirList(mPath, true, mShowHiddenFolder);
            setListAdapter(new MyFileArrayAdapter(this, mFolderList, 0));
            mCurrentPath.setText(mPath.toString()); // set the new parent folder path
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Not able to open", Toast.LENGTH_SHORT).show();
        }
    }
}
