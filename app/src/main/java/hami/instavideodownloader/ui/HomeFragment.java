package hami.instavideodownloader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.instadownloader.instagetter.R;

import java.io.File;

import hami.instavideodownloader.data.DatabaseHelper;
import hami.instavideodownloader.download.FileDownloadActivity;
import hami.instavideodownloader.url.UrlParser;
import hami.util.AppConstants;

/**
 * The Home page: a video link is typed or pasted and downloaded (FileDownloadActivity, action -1)
 * into the video folder of the settings.
 */
public class HomeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hami_home, container, false);
		final EditText urlField = (EditText) view.findViewById(R.id.editHamiVideoUrl);
		view.findViewById(R.id.buttonHamiDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = UrlParser.extractUrl(urlField.getText().toString());
				if (url.isEmpty()) {
					Toast.makeText(getActivity(), R.string.hami_hint_video_url, Toast.LENGTH_SHORT).show();
					return;
				}
				String folder = DatabaseHelper.getInstance(getActivity()).getVideoFolder();
				if (folder.isEmpty()) {
					folder = new File(Environment.getExternalStorageDirectory(),
							AppConstants.APP_FOLDERS[0]).getAbsolutePath();
				}
				Intent intent = new Intent(getActivity(), FileDownloadActivity.class);
				intent.putExtra("notification_action", -1);
				intent.putExtra("video_file_path", folder);
				intent.putExtra("video_file_name", "video_" + System.currentTimeMillis());
				intent.putExtra("video_url", url);
				startActivity(intent);
			}
		});
		return view;
	}
}
