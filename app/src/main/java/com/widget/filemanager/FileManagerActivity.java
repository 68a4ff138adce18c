/*
 * A list screen for picking a folder. It shows the entries of currentDir: tapping a file opens it
 * in an external viewer, tapping a folder enters it, and the first entry moves to the parent.
 * Every move reloads the list through FileList and replaces the adapter, and onResume does the
 * same, so returning from the new-folder screen or toggling hidden files shows fresh contents. The
 * OK button returns the current folder as "save_path" with RESULT_OK, while cancel and back return
 * RESULT_CANCELED. A long press on an entry asks before deleting it.
 */
package com.widget.filemanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.widget.filemanager.ui.NewFolderDialogActivity;
import com.widget.library.R;

import lab.yahami.libfilemanager.list.FileList;
import lab.yahami.libfilemanager.list.MyFileArrayAdapter;
import lab.yahami.libfilemanager.utils.LibLog;
import lab.yahami.libfilemanager.view.CustomListViewHeader;
import lab.yahami.libfilemanager.view.CustomOkCancelButtons;

import java.io.File;

public class FileManagerActivity extends ListActivity {
	private Context context;
	private boolean showHidden = false;

	/**
	 * java.io.File normalizes the path, dropping the doubled and trailing slashes appended here.
	 */
	private final File rootDir = new File(
			Environment.getExternalStorageDirectory() + "//");
	/**
	 * The folder being shown; every navigation step reassigns it, and the OK button and the
	 * new-folder screen read it.
	 */
	private File currentDir;

	private ListView listView;
	private TextView leftButton;
	private ImageView rightImage;

	private FileList fileLister;
	private File[] files;
	private MyFileArrayAdapter fileAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		setContentView(R.layout.view_filemanager_listview_dialog);
		// Starts at the external storage root unless an "input_path" extra is given. An empty or
		// missing path keeps the root.
		currentDir = rootDir;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String extraPath = extras.getString("input_path", "");
			if (!extraPath.equals(""))
				currentDir = new File(extraPath);
		}

		CustomListViewHeader customListViewHeader = (CustomListViewHeader) findViewById(R.id.customListViewHeader1);
		CustomOkCancelButtons customOkCancelButtons = (CustomOkCancelButtons) findViewById(R.id.customOkCancelButtons1);

		leftButton = customListViewHeader.getButtonLeft();
		// The header's left button shows the current path; goUp and navigateTo keep it in step.
		leftButton.setText(currentDir.toString());
		rightImage = customListViewHeader.getRightImage();
		rightImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent newFolderIntent = new Intent(context, NewFolderDialogActivity.class);
				// The new folder is created inside the folder shown at the time of the click.
				newFolderIntent.putExtra("ROOT_PATH", currentDir.toString());
				startActivity(newFolderIntent);
			}
		});
		
		// a long press toggles showing hidden files
		rightImage.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showHidden = !showHidden;
				// onResume is called directly to rebuild the list with the new flag without
				// changing folders.
				onResume();
				return true;
			}
		});

		customOkCancelButtons.getButtonOk().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("save_path",
								currentDir.toString());
						setResult(RESULT_OK, returnIntent);

						finish();
					}
				});

		customOkCancelButtons.getButtonCancel().setOnClickListener(

		new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		});

		listView = getListView();
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showDeleteDialog(position);
				return true;
			}
		});
	}

	protected void showDeleteDialog(int position) {
		// The adapter item is the File itself, so the position maps straight to the file to
		// delete.
		final File item = (File) getListAdapter().getItem(position);

		LibLog.d("FileManagerActivity", item.getAbsolutePath());

		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(context)
				.setMessage(
						context.getResources().getString(R.string.confirm_delete))
				.setPositiveButton(
						context.getResources().getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setNegativeButton(
						context.getResources().getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The button labelled with the ok string deletes the file and then
								// rebuilds the list; the result of delete is not checked, so a
								// file that stays is simply listed again.
								item.delete();
								onResume();
							}
						});

		deleteDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh FileList is kept in fileLister; goUp needs it for the parent path, so it must
		// exist before any item click.
		fileLister = new FileList();
		// As in goUp, "/" is listed without the upward entry.
		files = fileLister.loadDirList(currentDir, !currentDir.toString().equals("/"), showHidden);

		fileAdapter = new MyFileArrayAdapter(this, files, 0);
		setListAdapter(fileAdapter);
	}

	@Override
	public void onBackPressed() {
		// Back behaves like cancel: no path is returned.
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);

		this.finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		File item = (File) getListAdapter().getItem(position);
		LibLog.d("FileManagerActivity", currentDir.toString());
		if (item.isFile()) {
			String url = Uri.fromFile(item).toString();
			// The uri form percent-encodes the name so the extension can be read from it; an
			// unknown extension gives a null MIME type.
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);

			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);

			Intent viewIntent = new Intent();
			viewIntent.setAction(Intent.ACTION_VIEW);
			// A file:// uri throws on Android 7+: the viewer gets a content uri it may read.
			viewIntent.setDataAndType(FileProvider.getUriForFile(context,
					context.getPackageName() + ".provider", item), mimeType);
			// The read grant lets the viewer open the content uri. The authority above must match
			// a provider declared for this package whose paths cover the file, otherwise
			// getUriForFile throws IllegalArgumentException.
			viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(viewIntent);
		} else {
			// the first entry is the link to the parent folder unless at the filesystem root
			if (position == 0 && !currentDir.getAbsolutePath().equals("/"))
				goUp();
			else
				navigateTo(item.getAbsolutePath());
		}
	}

	private void goUp() {
		currentDir = new File(fileLister.getParentFolderPath(currentDir.toString()));

		// When the parent is "/", the list has no upward entry, so position 0 there is a real
		// folder, which matches the check in onListItemClick.
		boolean showUpward = !currentDir.toString().equals("/");

		files = fileLister.loadDirList(currentDir, showUpward, showHidden);
		fileAdapter = new MyFileArrayAdapter(this, files, 0);
		setListAdapter(fileAdapter);

		leftButton.setText(currentDir.toString());
		LibLog.d("FileManagerActivity", currentDir.toString());
	}

	private void navigateTo(String filePath) {
		currentDir = new File(filePath);

		LibLog.d("FileManagerActivity", currentDir.toString());
			try {
				// A child folder is never "/", so the upward entry is always requested here; if
				// the load throws, the adapter is not replaced and a toast is shown.
				files = fileLister.loadDirList(currentDir, true, showHidden);
				fileAdapter = new MyFileArrayAdapter(this, files, 0);
				setListAdapter(fileAdapter);

				leftButton.setText(currentDir.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Not able to open", Toast.LENGTH_SHORT)
						.show();
			}
	}
}
