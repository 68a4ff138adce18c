package hami.instavideodownloader.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.instadownloader.instagetter.R;

import hami.instavideodownloader.bookmark.BookmarkItem;
import hami.instavideodownloader.bookmark.BookmarkQueue;
import hami.instavideodownloader.data.DatabaseHelper;
import hami.util.NotificationHelper;

/**
 * The Bookmark page: the links of the URL queue (UrlQueueService adds copied links); a tap opens
 * one.
 */
public class BookmarkFragment extends Fragment {

	private ArrayAdapter<String> adapter;
	private View emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hami_list, container, false);
		ListView list = (ListView) view.findViewById(R.id.listHami);
		emptyView = view.findViewById(R.id.layoutHamiEmpty);
		((TextView) view.findViewById(R.id.textHamiEmpty)).setText(R.string.hami_no_bookmarks);
		view.findViewById(R.id.buttonHamiEmpty).setVisibility(View.GONE);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				NotificationHelper.openUrl(getActivity(), adapter.getItem(position));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		BookmarkItem[] items = new BookmarkQueue()
				.parseQueue(DatabaseHelper.getInstance(getActivity()).getSavedQueue());
		adapter.clear();
		for (BookmarkItem item : items) {
			adapter.add(item.getUrl());
		}
		emptyView.setVisibility(items.length == 0 ? View.VISIBLE : View.GONE);
	}
}
