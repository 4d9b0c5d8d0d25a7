/*
 * Tests the older video screen: a grid of videos filled from the rule's server, and an ad
 * ViewPager with two fragment pages. Pages are found through the fragment manager by the tag
 * FragmentPagerAdapter gives them, "android:switcher:<pager id>:<position>". Clicking a page shows
 * which screen it opens. Another test checks that destroying the screen ends its looperThread. A
 * third checks that the pages still open their own resource after the activity is recreated.
 */
package com.syvarix.skywing.video;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilCount;
import static com.syvarix.skywing.StandInRule.started;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;

import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.VideoDetailActivity;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.vitualactor.VirtualActorActivity;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshGridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void theOldVideoScreenListsVideosAndEachAdPageOpensItsOwnResource() throws Exception {
		VideoActivity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
		// Waits until the grid holds 3 videos, showing that the list request has completed before
		// the ad pages are checked.
		idleUntilCount(((PullToRefreshGridView) activity.findViewById(R.id.pull_refresh_grid)).getRefreshableView(), 3);
		assertEquals("视频", text(activity, R.id.head_title));

		// the virtual-actor page first, then the video ad
		ViewPager pager = (ViewPager) activity.findViewById(R.id.market_pager);
		// Both the adapter count and the child count are awaited, so each page's fragment has a
		// view that can be clicked.
		idleUntil(() -> pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2);
		String tag = "android:switcher:" + R.id.market_pager + ":";
		activity.getSupportFragmentManager().findFragmentByTag(tag + 1).getView().performClick();
		// started() returns the intent recorded for the given screen. The video page passes the
		// whole FileInfo as a serializable extra.
		FileInfo video = (FileInfo) started(activity, VideoDetailActivity.class).getSerializableExtra("fileInfo");
		assertEquals("Ocean Dive", video.getName());
		activity.getSupportFragmentManager().findFragmentByTag(tag + 0).getView().performClick();
		started(activity, VirtualActorActivity.class);
	}

	@Test
	public void closingTheScreenEndsItsWorkerThread() throws Exception {
		ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class).setup();
		idleUntilCount(((PullToRefreshGridView) screen.get().findViewById(R.id.pull_refresh_grid)).getRefreshableView(), 3);
		// The activity's worker thread is captured before destroy, so the test can check
		// afterwards that it has stopped.
		Thread worker = screen.get().looperThread;
		screen.pause().stop().destroy();
		// Gives the thread up to 5 seconds to end after pause, stop and destroy, then checks it is
		// no longer alive.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void theAdPagesKeepTheirOwnAdsWhenTheScreenIsCreatedAgain() throws Exception {
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
		ViewPager first = (ViewPager) controller.get().findViewById(R.id.market_pager);
		idleUntil(() -> first.getAdapter().getCount() == 2 && first.getChildCount() == 2);

		// recreate() rebuilds the activity. The fragment manager restores the page fragments by
		// tag, and they must still find their ads in the new instance.
		VideoActivity activity = controller.recreate().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.market_pager);
		// Waits again for both pages and the grid, so the click below reaches a restored page with
		// its ad in place.
		idleUntil(() -> pager.getChildCount() == 2);
		idleUntilCount(((PullToRefreshGridView) activity.findViewById(R.id.pull_refresh_grid)).getRefreshableView(), 3);
		String tag = "android:switcher:" + R.id.market_pager + ":";
		activity.getSupportFragmentManager().findFragmentByTag(tag + 1).getView().performClick();
		assertEquals("Ocean Dive", ((FileInfo) started(activity, VideoDetailActivity.class)
				.getSerializableExtra("fileInfo")).getName());
	}
}
