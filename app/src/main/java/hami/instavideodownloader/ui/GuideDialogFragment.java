package hami.instavideodownloader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.instadownloader.instagetter.R;

import hami.instavideodownloader.data.DatabaseHelper;

/**
 * The tutorial: how to download a video, in a dialog closed with OK or Back. Showing it counts in
 * the settings, so the main screen shows it by itself only on the first run.
 */
public class GuideDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DatabaseHelper.getInstance(getActivity()).markGuideShown();
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.tab_howto)
				.setMessage(R.string.hami_guide_steps)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
