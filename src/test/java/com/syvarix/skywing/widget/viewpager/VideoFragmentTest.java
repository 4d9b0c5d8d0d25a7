/*
 * Tests the video tab and VideoFunc, its loader, against the server StandInRule runs, at times
 * pointing BaseApi at port 1 of the local host so requests fail. Most tests host the tab with the
 * rule's host helper and wait on the grid's count, while one drives VideoFunc directly through a
 * Handler that records every list posted with code 1. Between them they check that local files are
 * marked, that paging ends with a toast, that a failed page is retried, that removing the tab ends
 * its worker thread and any late toast, and that a failed reply falls back to cached videos.
 */
package com.syvarix.skywing.widget.viewpager;

import static com.syvarix.skywing.StandInRule.drag;
import static com.syvarix.skywing.StandInRule.host;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilCount;
import static com.syvarix.skywing.StandInRule.started;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.VideoDetailActivity;
import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.video.VideoFunc;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshGridView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * The PullToRefreshGridView wraps the GridView that holds the cells.
	 */
	private static GridView grid(VideoFragment tab) {
		return ((PullToRefreshGridView) tab.getView().findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	@Test
	public void theVideoTabMarksLocalFilesEndsPagingAndOpensAVideo() throws Exception {
		// Video 201's file is fetched and copied into the SkyWing dir as v201.mp4, so the tab has
		// a local copy of that video to find.
		FileInfo dive = standIn.detail("video", "vid", 201, "videoEntity");
		try (InputStream in = new URL(dive.getFileUrl()).openStream()) {
			Files.copy(in, new File(FileUtil.getSkyWingDir(), "v201.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		VideoFragment tab = VideoFragment.newInstance(1);
		FragmentActivity activity = host(tab);
		idleUntilCount(grid(tab), 3);
		// The video whose file was copied must reach status 8, while the second video keeps status
		// 1.
		idleUntil(() -> AllFileList.getIns().getVideo(dive.getFileUrl()).getDownloadStatus() == 8);
		assertEquals(1, AllFileList.getIns().getVideos().get(1).getDownloadStatus());

		// Cell 0 is Ocean Dive, with the "80次" view count and its video_type_image shown.
		View cell = grid(tab).getAdapter().getView(0, null, grid(tab));
		assertEquals("Ocean Dive", text(cell, R.id.video_name_txt));
		assertEquals("80次", text(cell, R.id.view_times_txt));
		assertEquals(View.VISIBLE, cell.findViewById(R.id.video_type_image).getVisibility());

		// An upward pull asks for the next page; the server has none, so a toast follows.
		drag(tab.getView().findViewById(R.id.pull_refresh_grid), 300, 100);
		idleUntil(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));

		cell.performClick();
		// The cell click starts VideoDetailActivity carrying the FileInfo for vid 201 as its
		// fileInfo extra.
		assertEquals(201, ((FileInfo) started(activity, VideoDetailActivity.class).getSerializableExtra("fileInfo"))
				.getVid());
	}

	/** A VideoFunc whose posted lists (code 1) go to lists. */
	@SuppressWarnings("unchecked")
	private static VideoFunc recording(final List<List<FileInfo>> lists) {
		return new VideoFunc(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only messages with what 1 are kept, one entry per posted list in posting order.
				if (msg.what == 1) {
					lists.add((List<FileInfo>) msg.obj);
				}
			}
		}, RuntimeEnvironment.getApplication());
	}

	@Test
	public void aFailedNextPageIsAskedForAgainAndLeavesTheListPostedBefore() throws Exception {
		List<List<FileInfo>> lists = new CopyOnWriteArrayList<>();
		VideoFunc func = recording(lists);
		// A page size of 1 makes the first request return one video, which leaves a next page for
		// checkLoadMore(1) to ask for.
		ReflectionHelpers.setField(func, "pageSize", 1);
		func.requestVideoList();
		idleUntil(() -> lists.size() == 1);
		// With the base URL broken the next page fails, and the list posted instead still begins
		// with Ocean Dive from the first page.
		BaseApi.setBaseUrl("http://127.0.0.1:1");
		func.checkLoadMore(1);
		idleUntil(() -> lists.size() == 2);
		assertEquals("Ocean Dive", lists.get(1).get(0).getName());

		// With the server back, a retry posts a list of two videos, the second being Canyon
		// Flight.
		BaseApi.setBaseUrl(standIn.base);
		func.checkLoadMore(1);
		idleUntil(() -> lists.size() == 3);
		assertEquals(2, lists.get(2).size());
		assertEquals("Canyon Flight", lists.get(2).get(1).getName());
		// the fallback took a list of its own: the first page's list is still whole
		assertEquals(1, lists.get(0).size());
	}

	@Test
	public void closingTheTabEndsItsWorkerThread() throws Exception {
		VideoFragment tab = VideoFragment.newInstance(1);
		FragmentActivity activity = host(tab);
		idleUntilCount(grid(tab), 3);
		// The worker thread is read before removal; join waits at most 5 seconds, so a thread that
		// keeps running fails the test instead of hanging it.
		Thread worker = ReflectionHelpers.getField(tab.videoFunc, "looperThread");
		activity.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void aFailedReplyShowsTheCachedVideos() throws Exception {
		VideoFragment seen = VideoFragment.newInstance(1);
		host(seen);
		idleUntilCount(grid(seen), 3);
		// With the server unreachable and the in-memory list cleared, the second tab can only fill
		// from what the first load cached.
		BaseApi.setBaseUrl("http://127.0.0.1:1");
		AllFileList.getIns().clearVideos();

		VideoFragment tab = VideoFragment.newInstance(1);
		host(tab);
		idleUntilCount(grid(tab), 3);
		// The third cached video, City Night, is back in AllFileList.
		assertEquals("City Night", AllFileList.getIns().getVideos().get(2).getName());
	}

	@Test
	public void theNoMoreDataAnswerAfterTheTabIsGoneShowsNothing() throws Exception {
		VideoFragment tab = VideoFragment.newInstance(1);
		FragmentActivity activity = host(tab);
		idleUntilCount(grid(tab), 3);
		// The pull asks for more and the tab is removed before the answer; after a second of main
		// looper time, no toast may have been shown.
		drag(tab.getView().findViewById(R.id.pull_refresh_grid), 300, 100);
		activity.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
