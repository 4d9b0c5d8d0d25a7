/*
 * Pager adapter over its own copy of the ad list, building one MainAdsFragmet per page. setAds
 * replaces the copy and refreshes the pager.
 */
package com.syvarix.skywing;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.video.MainAdsFragmet;

import java.util.ArrayList;
import java.util.List;

public class MainAdsFragmentAdapter extends FragmentPagerAdapter {

  private List<AdsImageInfo> adsList = new ArrayList<AdsImageInfo>();

  public MainAdsFragmentAdapter(FragmentManager fm) {
    super(fm);
  }

  /**
   * Null is ignored. An empty list gets a placeholder with the EMPTY_INFO URL, added to the
   * caller's list before copying, so after any non-null call the pager has at least one page.
   */
  public void setAds(List<AdsImageInfo> adsInfo) {
    if (adsInfo == null) {
      return;
    }
    adsList.clear();
    if (adsInfo.isEmpty()) {
      AdsImageInfo tmpInfo = new AdsImageInfo();
      tmpInfo.setUrl(AdsImageInfo.EMPTY_INFO);
      adsInfo.add(tmpInfo);
    }
    SkyWingLog.logDebug("adsInfo.size=" + adsInfo.size());
    adsList.addAll(adsInfo);
    this.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return adsList.size();
  }

  @Override
  public Fragment getItem(int position) {
    SkyWingLog.logDebug("position=" + position);
    return MainAdsFragmet.newInstance(adsList.get(position));
  }

}
