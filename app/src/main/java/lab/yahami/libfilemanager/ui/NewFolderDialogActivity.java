/*
 * Asks for a folder name and creates that folder inside the path passed under ROOT_PATH. onCreate
 * reads the path and closes with a toast if it does not exist. OK runs onCheckingForNewFolder,
 * which rejects blank input, rewrites the name through verifyFileNameString and calls
 * createNewFolder. Except for blank input, a toast reports the outcome and the activity closes,
 * returning to the caller, which lists its folder again on resume.
 */
package lab.yahami.libfilemanager.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import lab.yahami.libfilemanager.R;
import lab.yahami.libfilemanager.utils.LibLog;
import lab.yahami.libfilemanager.view.CustomOkCancelButtons;

/**
 * A dialog for adding new folder
 */
public class NewFolderDialogActivity extends Activity {

	private static final String TAG = NewFolderDialogActivity.class.getSimpleName();
	/**
	 * Extra key for the parent folder, sent by FileManagerActivity.
	 */
	public static final String ROOT_PATH = "ROOT_PATH";
	private EditText mNewFolder;	// For checking change
	private String mRootPath;		// For adding folder check

	private Context mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_new_folder);
		Intent receivedIntent = getIntent();
		try {
			if(receivedIntent == null){
				LibLog.e(TAG, "no intent data");
			}
			Bundle data = receivedIntent.getExtras();
			mRootPath = data.getString(ROOT_PATH);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!new File(mRootPath).exists()){
			Toast.makeText(mContext, "Root path not found", Toast.LENGTH_LONG).show();
			finish();
		}

		// Get two buttons
		CustomOkCancelButtons customOkCancelButtons = (CustomOkCancelButtons) findViewById(R.id.customOkCancelButtons2);

		// #Listener for cancel button
		customOkCancelButtons.getButtonCancel().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		customOkCancelButtons.getButtonOk().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckingForNewFolder();
			}
		});

		mNewFolder = (EditText) findViewById(R.id.editTextNewFolder);
	}

	protected void onCheckingForNewFolder() {
		// Blank means empty after trimming, so a name made only of spaces is refused and the
		// dialog stays open.
		if(mNewFolder == null || mNewFolder.getText().toString().trim().isEmpty()){
			Toast.makeText(mContext, "Folder must not be blank", Toast.LENGTH_LONG).show();
			return;		
		}
		String folderName = verifyFileNameString(mNewFolder.getText().toString().trim());
		if(createNewFolder(mRootPath, folderName)){
			Toast.makeText(mContext, 
					folderName + " has been created", 
					Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(mContext, 
					"Failed to create new folder", 
					Toast.LENGTH_LONG).show();
		}
		// Close this dialog
		onBackPressed();
	}

	/**
	 * Rewrites the name in three steps: slashes become dashes, the listed symbols and any
	 * whitespace become underscores, then runs of underscores collapse to one. Example: "my/new
	 * folder" becomes "my-new  folder", then "my-new__folder", then "my-new_folder".
	 */
	private String verifyFileNameString(String fileName) {
		fileName = fileName.trim();
		fileName = fileName.replaceAll("[/]", "-");
		fileName = fileName.replaceAll("[+^:,@…*\\[\\]\\{\\}\\s]", "_");
		fileName = fileName.replaceAll("[_]{2,}", "_");
		return fileName;
	}
	/**
	 * Creates the folder newFolder inside path
	 * @return true if the folder was created
	 */
	private boolean createNewFolder(String path, String newFolder) {
		// These checks come before any file access, and each failure returns false, which the
		// caller reports as a failed create.
		if(path == null || path.isEmpty()){
			LibLog.e(TAG, "createNewFolder false rootPath");
			return false;
		}
		if(newFolder == null || newFolder.isEmpty()){
			LibLog.e(TAG, "createNewFolder false newFolder");
			return false;
		}
		// Make sure the folder doesn't exist
		File f = new File(path + "/" + newFolder);
		// An existing entry of any kind blocks creation, and its own toast is followed by the
		// caller's failure toast. Otherwise mkdir creates just this one level and returns false if
		// it cannot.
		if (f.exists()) {
			Toast.makeText(mContext, 
					newFolder + " existed", 
					Toast.LENGTH_LONG).show();
			LibLog.e(TAG, "createNewFolder false folder existed");
			return false;
		}
		// Create it
		return f.mkdir();
	}

}
