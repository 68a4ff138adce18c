/*
 * Shows a folder path and an editable file name, and reports the user's choice through an
 * OnDialogClickListener set with setOnDialogListener. Tapping the path or its icon hands the
 * current folder and name to onOpenDirectoryDialog and dismisses, leaving folder picking to the
 * listener. OK hides the keyboard, dismisses and passes the folder, name and remember checkbox to
 * onButtonOKPressed, while Cancel dismisses and calls onButtonCancelPressed. The extension label
 * is only displayed and never added to the reported name, and with no listener set each button
 * just closes the dialog.
 */
package lab.yahami.libfilemanager.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

import lab.yahami.libfilemanager.R;
import lab.yahami.libfilemanager.view.CustomOkCancelButtons;

public class SaveFileDialog extends AlertDialog {

    private Context mContext;
    private String mFolderPath;
    private String mFilename;
    private TextView mDialogTitle;
    private CheckBox mRemeberNewFolderPath;
    private boolean mShowRemeberCheck;
    private boolean mIsImageFile;

    public SaveFileDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * filename must not be null, as onCreate places the cursor at its end. isImageFile only picks
     * the extension label, and showRemeberCheck only picks whether the checkbox row is visible.
     */
    public SaveFileDialog(Context context, String folderPath, String filename, boolean showRemeberCheck, boolean isImageFile) {
        super(context);
        mContext = context;
        mFolderPath = folderPath;
        mFilename = filename;
        mShowRemeberCheck = showRemeberCheck;
        mIsImageFile = isImageFile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_filename);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // AlertDialog may set these flags; clearing them lets the EditText take focus and bring up
        // the soft keyboard.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TextView tvPath = (TextView) findViewById(R.id.tvPath);
        tvPath.setText(mFolderPath);
        tvPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDirectory(mFolderPath, mFilename);
            }
        });

        ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDirectory(mFolderPath, mFilename);
            }
        });

        final EditText etFilename = (EditText) findViewById(R.id.editText1);
        etFilename.setText(mFilename);
        // Places the cursor at the end of the given name.
        etFilename.setSelection(mFilename.length(), mFilename.length());
        etFilename.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Keeps mFilename in step with the typed text, so both onOKPressed and
                // openDirectory send what is currently typed.
                mFilename = s.toString();
            }

        });

        TextView tvFileExtension = (TextView) findViewById(R.id.tvFileExtension);
        tvFileExtension.setText(mIsImageFile ? ".jpg" : ".mp4");

        CustomOkCancelButtons customOkCancelButtons = (CustomOkCancelButtons) findViewById(R.id.customOkCancelButtons1);

        // OK Button
        customOkCancelButtons.getButtonOk().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden while the dialog window and its token still exist, before
                // dismiss.
                imm.hideSoftInputFromWindow(etFilename.getWindowToken(), 0);

                dismiss();
                SaveFileDialog.this.onOKPressed();
            }
        });

        // Cancel Button
        customOkCancelButtons.getButtonCancel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                SaveFileDialog.this.onCancelPressed();
            }
        });

        mDialogTitle = (TextView) findViewById(R.id.tvDialogTitle);
        mDialogTitle.setText("Location");
        TextView tvFileType = (TextView) findViewById(R.id.tvFileType);
        tvFileType.setText("Filename");

        mRemeberNewFolderPath = (CheckBox) findViewById(R.id.checkBox1);
        // Remembering the folder is on by default, and its state is read only when OK is pressed.
        mRemeberNewFolderPath.setChecked(true);

        // The whole checkbox row is shown or removed. When it is hidden the checkbox stays
        // checked, so OK still reports true.
        findViewById(R.id.relativeLayout5).setVisibility((mShowRemeberCheck) ? View.VISIBLE : View.GONE);
    }

    /**
     * Works only after onCreate has run, since mDialogTitle is looked up there and first set to
     * "Location".
     */
    public void setDialogTitle(String newTitle) {
        mDialogTitle.setText(newTitle);
    }

    protected void openDirectory(String path, String filename) {
        if (mListener != null) {
            mListener.onOpenDirectoryDialog(path, filename);
        }
        // Dismisses even without a listener, so this tap always closes the dialog.
        this.dismiss();
    }

    protected void onCancelPressed() {
        if (mListener != null) {
            mListener.onButtonCancelPressed();
        }
    }

    protected void onOKPressed() {
        // Only an exactly empty name gets a default, which is the current time in milliseconds
        // written as digits; a name made of spaces is passed on as typed.
        if (mFilename.equals("")) {
            mFilename = String.valueOf(new Date().getTime());
        }
        if (mListener != null) {
            // The folder reported is the one given to the constructor, because this dialog never
            // changes it.
            mListener.onButtonOKPressed(mFolderPath, mFilename, mRemeberNewFolderPath.isChecked());
        }
    }

    // SaveFileDialog listener
    private OnDialogClickListener mListener;

    public void setOnDialogListener(OnDialogClickListener l) {
        mListener = l;
    }

    public interface OnDialogClickListener {
        void onButtonOKPressed(String folderPath, String filename, boolean remeberFolderPath);

        void onOpenDirectoryDialog(String folderPath, String filename);

        void onButtonCancelPressed();
    }

}
