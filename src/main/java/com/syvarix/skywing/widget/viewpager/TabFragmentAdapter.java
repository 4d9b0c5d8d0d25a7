/*
 * Supplies the five fragments of the main tab pager and their titles, and keeps each fragment it
 * creates in a SparseArray by position so other code can reach it through getCachedFragment.
 * Positions 0 to 4 map to home, video, game, the actor group and the account tab.
 */
package com.syvarix.skywing.widget.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.syvarix.skywing.downloads.DownloadManager;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.vitualactor.ActorGroupFragment;

public class TabFragmentAdapter extends FragmentPagerAdapter {

	
	private static final String[] titles = {"首页", "视频", "游戏", "同人", "我"};
	
	private DownloadManager downloadManager;
	
	/**
	 * Filled only by getItem, so a position stays empty until the pager asks for its fragment
	 * through this adapter.
	 */
	private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	
	public TabFragmentAdapter(DownloadManager manager,FragmentManager fm) {
		super(fm);
		downloadManager = manager;
	}
	
	public Fragment getCachedFragment(int position){
		return fragments.get(position);
	}
	
	@Override
	public int getCount() {
		return titles.length;
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment =  HomeFragment.newInstance();
			break;
		case 1:
			fragment =   VideoFragment.newInstance(position);
			break;
		case 2:
			fragment =  GameFragMent.newInstance(downloadManager,position);
			break;
		case 4:
			fragment =  MeFragMent.newInstance(position);
			break;
		case 3:
			fragment =   new ActorGroupFragment();
			break;
		default:
			break;
		}

		SkyWingLog.logDebug("position="+position);
		
		if(fragment!=null){
			// append is quickest for rising keys and still puts a smaller key in its proper place,
			// so pages built out of order are cached correctly.
			fragments.append(position, fragment);
		}
		
		return fragment;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo keeps any position in range: position 7 gives titles[7 % 5], the entry at
		// index 2.
		String title = titles[position % titles.length].toUpperCase();
		SkyWingLog.logDebug("title="+title);
		return title;
	}


	
}
