package hami.instavideodownloader.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The main screen's pages in this order: Home, Storage (DownloadFragment) and, when the titles
 * name it, Bookmark. One page per title; the tree holds no content for the Home and Bookmark
 * pages, so they are empty.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

	private final String[] titles;

	public MainPagerAdapter(FragmentManager fm, String[] titles) {
		super(fm);
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 1:
			return new DownloadFragment();
		default:
			return new Fragment();
		}
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
