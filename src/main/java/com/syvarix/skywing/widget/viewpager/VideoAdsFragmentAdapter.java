/*
 * Backs an ad pager with one AdsFragment per AdsImageInfo. setAds replaces the whole list and
 * notifies the pager, and an empty list becomes one placeholder entry, so a non-null set never
 * leaves the pager with zero pages.
 */
package com.syvarix.skywing.widget.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.util.SkyWingLog;

import java.util.ArrayList;
import java.util.List;

public class VideoAdsFragmentAdapter extends FragmentPagerAdapter {

	private int currentPosition;
	
	private List<AdsImageInfo> ads = new ArrayList<AdsImageInfo>();
	
	public VideoAdsFragmentAdapter(FragmentManager fm) {
		super(fm);
	}
	
	
	/**
	 * A null list is ignored and the current ads remain. An empty list first gets a placeholder
	 * whose URL is AdsImageInfo.EMPTY_INFO, added to the caller's own list, so getCount then
	 * returns 1.
	 */
	public void setAds(List<AdsImageInfo> adsInfo){
		if(adsInfo!=null){
			ads.clear();
			
			if(adsInfo.isEmpty()){
				AdsImageInfo emptyInfo = new AdsImageInfo();
				emptyInfo.setUrl(AdsImageInfo.EMPTY_INFO);
				adsInfo.add(emptyInfo);
			}
			
			SkyWingLog.logDebug("adsInfo.size="+adsInfo.size());
			
			ads.addAll(adsInfo);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return ads.size();
	}

	@Override
	public Fragment getItem(int position) {
		
		SkyWingLog.logDebug("position="+position+" :mCurrentSelect="+currentPosition);
		
		AdsImageInfo adsInfo = ads.get(position);
		// Each page gets the label "position=" plus its index along with its AdsImageInfo.
		return AdsFragment.newInstance("position="+position, adsInfo);
	}

}
