/*
 * Drives FileManagerActivity under Robolectric through a full pick. The activity starts at the
 * folder given by input_path and enters a subfolder. It then asks for a new folder through
 * NewFolderDialogActivity and returns the chosen path in its result. A second test checks where
 * browsing starts when no input_path is given.
 */
package com.widget.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.widget.filemanager.ui.NewFolderDialogActivity;
import com.widget.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The older copy of the folder picker, on the shared layouts: browse, new folder, pick. */
@RunWith(RobolectricTestRunner.class)
public class OldFileManagerActivityTest {

    @Test
    public void browseMakeAFolderAndPickIt() {
        // The test builds its own tree on the emulated external storage, so the listing holds
        // exactly one child folder, Videos.
        File root = new File(Environment.getExternalStorageDirectory(), "old-fm");
        File sub = new File(root, "Videos");
        assertTrue(sub.mkdirs());

        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class,
                new Intent().putExtra("input_path", root.getPath())).setup().get();
        ListView list = activity.getListView();
        // Row 0 is the head row, so Videos sits at position 1, which performItemClick passes as
        // both the position and the id.
        assertEquals(2, list.getAdapter().getCount()); // head row + Videos
        list.performItemClick(null, 1, 1);
        // Idling the main looper runs the work the click posted, so the listing and header show
        // Videos before the next step.
        shadowOf(Looper.getMainLooper()).idle();

        // The header's right button does not make the folder itself; it starts the dialog
        // activity, which the test builds from the captured intent so the dialog gets the same
        // extras.
        activity.findViewById(R.id.ivHeaderRight).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewFolderDialogActivity.class.getName(), intent.getComponent().getClassName());
        NewFolderDialogActivity dialog = Robolectric.buildActivity(NewFolderDialogActivity.class, intent).setup().get();
        ((EditText) dialog.findViewById(R.id.editTextNewFolder)).setText("2024");
        dialog.findViewById(R.id.buttonOK).performClick();
        // The new folder appears under sub, not root, which shows the dialog was given the folder
        // being browsed.
        assertTrue(new File(sub, "2024").isDirectory());

        // OK returns the folder being browsed, not the one just made inside it: save_path is
        // Videos.
        activity.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(sub.getPath(), shadowOf(activity).getResultIntent().getStringExtra("save_path"));
    }

    @Test
    public void startsAtTheStorageRootWithoutAnInputPath() {
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class,
                new Intent().putExtra("title", "Pick")).setup().get();
        // The header's left button shows the current path; without input_path it is the external
        // storage directory.
        assertEquals(Environment.getExternalStorageDirectory().toString(),
                ((TextView) activity.findViewById(R.id.buttonHeaderLeft)).getText().toString());
    }
}
