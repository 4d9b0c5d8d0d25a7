package com.syvarix.skywing.downloads.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syvarix.skywing.downloads.DownloadManager;

/**
 * The task, video and game pages of DownloadManagerActivity, in that order. The default item ids
 * keep the "android:switcher:" tags the activity looks the pages up by.
 */
public class DownloadFragmentAdapter extends FragmentPagerAdapter {

	private static final String[] titles = {"任务", "视频", "游戏"};

	private DownloadManager downloadManager;

	private DownlistAdapter.OnCompClickListener listener;

	public DownloadFragmentAdapter(DownloadManager manager, FragmentManager fm,
			DownlistAdapter.OnCompClickListener listener) {
		super(fm);
		downloadManager = manager;
		this.listener = listener;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return TaskFragMent.newInstance(position, listener);
		case 1:
			return VideoDownFragMent.newInstance(downloadManager, position, listener);
		default:
			return new GameDownFragMent(downloadManager, position, listener);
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
