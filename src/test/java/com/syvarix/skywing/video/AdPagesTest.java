package com.syvarix.skywing.video;

import static com.syvarix.skywing.StandInRule.file;
import static com.syvarix.skywing.StandInRule.host;
import static com.syvarix.skywing.StandInRule.started;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.syvarix.skywing.GameDetailActivity;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.VideoDetailActivity;
import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad pages no screen hosts yet: a BaseAdsFragment page and the home banner's pages. */
@RunWith(RobolectricTestRunner.class)
public class AdPagesTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	private static AdsImageInfo ad(int type, int resourceId, String remark) {
		AdsImageInfo ad = new AdsImageInfo();
		ad.setResourceType(type);
		ad.setResourceId(resourceId);
		ad.setRemark(remark);
		return ad;
	}

	@Test
	public void adPagesOpenTheResourceTheyShow() {
		FileInfo dive = file("http://127.0.0.1:1/files/v201.mp4", "v201.mp4", "Ocean Dive");
		dive.setVid(201);
		AllFileList.getIns().addVideoFile(dive);

		ShareVideoFragment page = new ShareVideoFragment();
		Bundle args = new Bundle();
		args.putSerializable(page.getKey(), ad(2, 201, "video"));
		page.setArguments(args);
		FragmentActivity activity = host(page);
		page.getView().performClick();
		assertEquals("Ocean Dive",
				((FileInfo) started(activity, VideoDetailActivity.class).getSerializableExtra("fileInfo")).getName());

		// the home banner: its first page opens the shared videos, a game not yet listed a stand-in entry
		ViewPager pager = new ViewPager(activity);
		ViewPageAdapter banner = new ViewPageAdapter(activity, Arrays.asList(ad(2, 201, "video"), ad(1, 999, "Cloud Golf")));
		((View) banner.instantiateItem(pager, 0)).performClick();
		started(activity, ShareVideosActivity.class);
		((View) banner.instantiateItem(pager, 1)).performClick();
		FileInfo game = (FileInfo) started(activity, GameDetailActivity.class).getSerializableExtra("fileInfo");
		assertEquals("Cloud Golf", game.getName());
		assertEquals(999, game.getVersionId());
	}
}
