/*
 * A dialog screen that makes one folder inside the path given as the "ROOT_PATH" extra. onCreate
 * reads that path and shows a toast and finishes when it does not exist. OK runs submitFolderName,
 * which rejects a blank name, rewrites the name through sanitizeName, creates the folder with
 * createFolderIn and closes the screen either way. Cancel also closes it.
 */
package com.widget.filemanager.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.widget.library.R;

import lab.yahami.libfilemanager.utils.LibLog;
import lab.yahami.libfilemanager.view.CustomOkCancelButtons;

import java.io.File;

public class NewFolderDialogActivity extends Activity {

	private final static String TAG = NewFolderDialogActivity.class
			.getSimpleName();
	
	private Context context;
	private String rootPath;
	private EditText folderNameInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.dialog_new_folder);

		Intent intent = getIntent();
		if (intent == null) {
			LibLog.d(TAG, "no intent data");
		}

		try {
			rootPath = intent.getExtras().getString("ROOT_PATH");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// finish only schedules closing, so the rest of onCreate still runs when the path is
		// missing.
		File rootFile = new File(rootPath);
		if (!rootFile.exists()) {
			Toast.makeText(context, "Root path not found", Toast.LENGTH_LONG)
					.show();
			finish();
		}

		CustomOkCancelButtons customOkCancelButtons = (CustomOkCancelButtons) findViewById(R.id.customOkCancelButtons2);
		customOkCancelButtons.getButtonCancel().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onBackPressed();
					}
				});

		customOkCancelButtons.getButtonOk().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						submitFolderName();
					}
				});

		folderNameInput = (EditText) findViewById(R.id.editTextNewFolder);

	}

	protected void submitFolderName() {

		if (folderNameInput == null
				|| folderNameInput.getText().toString().trim().isEmpty()) {
			Toast.makeText(this, "Folder must not be blank", Toast.LENGTH_LONG)
					.show();
		} else {
			String newFolder = sanitizeName(folderNameInput.getText().toString()
					.trim());

			boolean success = createFolderIn(rootPath, newFolder);
			if (success) {
				Toast.makeText(context, newFolder + " has been created",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "Failed to create new folder",
						Toast.LENGTH_LONG).show();
			}
			// The screen closes after both success and failure.
			onBackPressed();
		}
		
	}

	private String sanitizeName(String name) {
		String cleanName = name.trim();
		// For example, "my / file:v2" first becomes "my - file:v2", and then spaces and the listed
		// symbols turn into underscores, giving "my_-_file_v2". A run such as "a  b", which
		// becomes "a__b", collapses to "a_b". A trimmed non-empty name stays non-empty.
		cleanName = cleanName.replaceAll("[/]", "-");

		cleanName = cleanName.replaceAll("[+^:,@…*\\[\\]\\{\\}\\s]", "_");
		cleanName = cleanName.replaceAll("[_]{2,}", "_");

		return cleanName;
	}

	private boolean createFolderIn(String rootPath, String newFolder) {
		boolean success = false;

		if (rootPath == null || rootPath.isEmpty())
			LibLog.d(TAG, "createNewFolder false rootPath");
		else if (newFolder == null || newFolder.isEmpty())
			LibLog.d(TAG, "createNewFolder false newFolder");
		else {
			File newDir = new File(rootPath + "/" + newFolder);

			// An existing name gets its own toast and returns false, so the caller's failure toast
			// follows it.
			if (newDir.exists()) {
				Toast.makeText(context, newFolder + " existed",
						Toast.LENGTH_LONG).show();
				LibLog.d(TAG, "createNewFolder false folder existed");
			} else {

				// mkdir makes only the last level, so it returns false when the root folder is
				// missing or not writable.
				boolean isDirCreated = newDir.mkdir();

				if (isDirCreated) {
					success = true;
				}
			}
		}

		return success;
	}
}
