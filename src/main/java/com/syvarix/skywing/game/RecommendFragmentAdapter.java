/*
 * Splits a list of games into pages of three for a ViewPager, with one RecommendFragment per page.
 * setFiles copies the given items into this adapter's own list and notifies the pager, and getItem
 * cuts that list into the slice for each page.
 */
package com.syvarix.skywing.game;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.SkyWingLog;

import java.util.ArrayList;
import java.util.List;

public class RecommendFragmentAdapter extends FragmentPagerAdapter {
    private List<FileInfo> files=new ArrayList<FileInfo>();
    
    public RecommendFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFiles(List<FileInfo> files) {
        if (files!=null) {
            this.files.clear();
            SkyWingLog.logDebug("Info.size="+files.size());
            this.files.addAll(files);
            this.notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        int count=files.size();
        // Rounds the page count up: 7 files give 7 / 3 = 2 full pages plus 1 for the remainder, so
        // 3 pages; 6 files give exactly 2.
        int offset=count%3>0?1:0;
        return (count/3)+offset;
    }

    @Override
    public Fragment getItem(int position) {
        // Page n holds files 3n to 3n+2.
        int start=position*3;
        int end=start+3;
        SkyWingLog.logDebug("position="+position);
        List<FileInfo> subInfo=new ArrayList<FileInfo>();
        for (int i = start; i < end; i++) {
            // The last page may be short: with 7 files, page 2 gets only index 6.
            if (i<files.size()) {
                subInfo.add(files.get(i));
            }
        }
        // A new fragment holding its own slice is built on each call.
        return new RecommendFragment(subInfo,position);
    }

}
