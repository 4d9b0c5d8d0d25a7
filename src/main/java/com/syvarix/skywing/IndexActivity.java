package com.syvarix.skywing;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.framework.widget.viewpagerindicator.TabPageIndicator;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.widget.viewpager.TabFragmentAdapter;

/**
 * The main tabbed screen: home, video, game, actors and me in a pager under their tab titles.
 */
public class IndexActivity extends BaseActivity {
	@ViewInjector(id = R.id.index_pager)
	private ViewPager viewPager;
	@ViewInjector(id = R.id.indicator)
	private TabPageIndicator indicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewPager.setAdapter(new TabFragmentAdapter(DownloadHelper.getInstance(getApplicationContext())
				.getDownloadManager(), getSupportFragmentManager()));
		indicator.setViewPager(viewPager);
	}

}
