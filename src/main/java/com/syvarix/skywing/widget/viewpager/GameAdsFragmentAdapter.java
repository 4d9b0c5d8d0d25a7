/*
 * Pager adapter that builds one GameAdsFragment for each ad in its list. setAdsInfos replaces the
 * list and notifies the pager, getCount reports the list size, and getItem creates a new fragment
 * for the ad at a position.
 */
package com.syvarix.skywing.widget.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.util.SkyWingLog;

import java.util.ArrayList;
import java.util.List;

public class GameAdsFragmentAdapter extends FragmentPagerAdapter {
	
	private List<AdsImageInfo> adsInfos = new ArrayList<AdsImageInfo>();
	

	public void setAdsInfos(List<AdsImageInfo> adsInfo) {
		// Null leaves the current list unchanged. An empty list gets one placeholder ad with the
		// EMPTY_INFO url, added to the caller's own list, so the pager shows one page instead of
		// none.
		if(adsInfo != null){
			adsInfos.clear();
			if(adsInfo.isEmpty()){//Add a placeholder entry when there are no ads.
				AdsImageInfo defaultInfo = new AdsImageInfo();
				defaultInfo.setUrl(AdsImageInfo.EMPTY_INFO);
				adsInfo.add(defaultInfo);
			}
			SkyWingLog.logDebug("adsInfo.size="+adsInfo.size());
			adsInfos.addAll(adsInfo);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return adsInfos.size();
	}

	@Override
	public Fragment getItem(int position) {
		SkyWingLog.logDebug("position=" + position);
		return GameAdsFragment.newInstance(adsInfos.get(position));
	}

	public GameAdsFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

}
