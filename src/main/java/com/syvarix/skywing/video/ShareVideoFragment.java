/*
 * A BaseAdsFragment subclass whose only own code returns the fixed key "ShareVideoFragment".
 */
package com.syvarix.skywing.video;

import com.syvarix.skywing.widget.viewpager.BaseAdsFragment;

public class ShareVideoFragment extends BaseAdsFragment {

	@Override
	public String getKey() {
		return "ShareVideoFragment";
	}
}
