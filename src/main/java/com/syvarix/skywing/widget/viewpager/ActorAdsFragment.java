/*
 * Supplies the arguments key under which BaseAdsFragment reads this page's ad.
 */
package com.syvarix.skywing.widget.viewpager;

public class ActorAdsFragment extends BaseAdsFragment {

    @Override
    public String getKey() {
        return "ActorAdsFragment";
    }

}
