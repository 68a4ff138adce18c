/*
 * Drives FileManagerActivity, NewFolderDialogActivity and SaveFileDialogActivity under Robolectric
 * over a tree made before each test: fm-test holding Pictures, which holds a three-byte a.jpg. The
 * helpers start the browser at a path given in the "input_path" extra, click rows and then idle
 * the main looper so posted work runs, find a file's row by comparing adapter items, and read the
 * header path. The tests cover going down and back up through the "/..." head row, the "save_path"
 * result, opening a file as a content URI, deleting on long press, making a folder with a cleaned
 * name, and the save dialog's round trip through the picker.
 */
package lab.yahami.libfilemanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import lab.yahami.igetter.AppHost;
import lab.yahami.libfilemanager.R;
import lab.yahami.libfilemanager.utils.Constants;

/** The file manager library's screens on folders made under the emulated external storage. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
    private File root;
    private File sub;

    @Before
    public void makeFolders() throws Exception {
        AppHost.startProviders(); // FileProvider's roots of this test's storage
        root = new File(Environment.getExternalStorageDirectory(), "fm-test");
        sub = new File(root, "Pictures");
        // mkdirs returns false when the folder exists already or cannot be made, so the test stops
        // here instead of running on a stale or missing tree.
        assertTrue(sub.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(sub, "a.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so the list is already filled
     * when the controller is returned.
     */
    private static ActivityController<FileManagerActivity> browser(String path) {
        return Robolectric.buildActivity(FileManagerActivity.class,
                new Intent().putExtra("input_path", path)).setup();
    }

    /**
     * The row view is null and the id is the position. Idling afterwards runs whatever the click
     * posted, such as a reload of the list.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The items are compared with File.equals, which compares paths. The File passed in must
     * therefore be built from the same path string the activity lists. Throwing when nothing
     * matches makes each bare call an assertion that the file is shown.
     */
    private static int rowOf(ListView list, File file) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(file)) return i;
        }
        throw new AssertionError(file + " not listed");
    }

    private static String header(Activity a) {
        return ((TextView) a.findViewById(R.id.buttonHeaderLeft)).getText().toString();
    }

    @Test
    public void browseIntoAFolderAndBackUpThenPickIt() {
        FileManagerActivity activity = browser(root.getPath()).get();
        ListView list = activity.getListView();
        // Below the root, row 0 is a head row whose File has the path "/...", not a real entry.
        assertEquals("/...", ((File) list.getAdapter().getItem(0)).getPath());

        click(list, rowOf(list, sub));
        assertEquals(sub.getPath(), header(activity));
        rowOf(list, new File(sub, "a.jpg"));

        click(list, 0); // the head row goes up
        assertEquals(root.getPath(), header(activity));

        // OK returns the folder shown now (root, after going back up), not only the one the
        // browser was opened on.
        activity.findViewById(R.id.buttonOK).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(root.getPath(), shadowOf(activity).getResultIntent().getStringExtra("save_path"));
    }

    @Test
    public void atTheRootTheFirstRowIsARealFolder() {
        ListView list = browser("/").get().getListView();
        // At "/" there is nothing to go up to, so no head row is added.
        assertNotEquals("/...", ((File) list.getAdapter().getItem(0)).getPath());
    }

    @Test
    public void openingAFileHandsTheViewerAReadableContentUri() {
        FileManagerActivity activity = browser(sub.getPath()).get();
        click(activity.getListView(), rowOf(activity.getListView(), new File(sub, "a.jpg")));

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // Without this flag, the viewer could not read the content URI it is handed.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void longPressAndOkDeletesTheFile() {
        FileManagerActivity activity = browser(sub.getPath()).get();
        ListView list = activity.getListView();
        File file = new File(sub, "a.jpg");
        // The listener is called directly with a null view and id 0, so only the position matters
        // to it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, file), 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(1, list.getAdapter().getCount()); // only the head row is left
    }

    @Test
    public void newFolderFromTheHeaderButtonAppearsInTheList() {
        ActivityController<FileManagerActivity> controller = browser(root.getPath());
        FileManagerActivity activity = controller.get();
        activity.findViewById(R.id.ivHeaderRight).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(root.getPath(), intent.getStringExtra(NewFolderDialogActivity.ROOT_PATH));

        NewFolderDialogActivity dialog = Robolectric.buildActivity(NewFolderDialogActivity.class, intent).setup().get();
        EditText name = dialog.findViewById(R.id.editTextNewFolder);
        // A name of only spaces counts as blank. A toast is shown and the dialog stays open.
        name.setText("   ");
        dialog.findViewById(R.id.buttonOK).performClick();
        assertEquals("Folder must not be blank", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());

        name.setText("My trip: day 1");
        dialog.findViewById(R.id.buttonOK).performClick();
        // The expected name shows the cleaning: "My trip: day 1" loses the colon and has its
        // spaces turned to underscores.
        File made = new File(root, "My_trip_day_1");
        assertTrue(made.isDirectory());
        assertTrue(dialog.isFinishing());

        controller.pause().resume(); // back from the dialog, the list is read again
        rowOf(activity.getListView(), made);
    }

    @Test
    public void saveDialogPicksAFolderAndAName() {
        Intent start = new Intent()
                .putExtra(Constants.BUNDLE_FOLDER_PATH, root.getPath())
                .putExtra(Constants.BUNDLE_FILE_NAME, "clip")
                .putExtra(Constants.BUNDLE_FILE_EXTENSION, Constants.FILE_IMAGE)
                .putExtra(Constants.BUNDLE_SAVING_INDEX, 3);
        SaveFileDialogActivity host = Robolectric.buildActivity(SaveFileDialogActivity.class, start).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(root.getPath(), ((TextView) dialog.findViewById(R.id.tvPath)).getText().toString());

        // This image starts the picker for a result, passing the folder that is shown as
        // "input_path".
        dialog.findViewById(R.id.imageView2).performClick();
        Intent pickIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        // Robolectric does not launch the started activity, so the picker is built from the
        // recorded intent.
        FileManagerActivity picker = browser(pickIntent.getStringExtra("input_path")).get();
        click(picker.getListView(), rowOf(picker.getListView(), sub));
        picker.findViewById(R.id.buttonOK).performClick();
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(sub.getPath(), picked.getStringExtra("save_path"));

        // Hands the picker's result to the host. The latest dialog is then read again, so the
        // check sees whichever dialog is showing now.
        shadowOf(host).receiveResult(pickIntent, Activity.RESULT_OK, picked);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(sub.getPath(), ((TextView) dialog.findViewById(R.id.tvPath)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText1)).setText("holiday");
        dialog.findViewById(R.id.buttonOK).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent result = shadowOf(host).getResultIntent();
        assertEquals(sub.getPath(), result.getStringExtra(Constants.BUNDLE_FOLDER_PATH));
        assertEquals("holiday", result.getStringExtra(Constants.BUNDLE_FILE_NAME));
        // The extension extra went in as Constants.FILE_IMAGE and comes back as ".jpg".
        assertEquals(".jpg", result.getStringExtra(Constants.BUNDLE_FILE_EXTENSION));
        // The saving index passes through unchanged. The default of -1 would show that it was
        // dropped.
        assertEquals(3, result.getIntExtra(Constants.BUNDLE_SAVING_INDEX, -1));
    }
}
