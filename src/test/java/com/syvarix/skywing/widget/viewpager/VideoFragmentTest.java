package com.syvarix.skywing.widget.viewpager;

import static com.syvarix.skywing.StandInRule.drag;
import static com.syvarix.skywing.StandInRule.host;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilCount;
import static com.syvarix.skywing.StandInRule.started;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshGridView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	private static GridView grid(VideoFragment tab) {
		return ((PullToRefreshGridView) tab.getView().findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	@Test
	public void theVideoTabMarksLocalFilesEndsPagingAndOpensAVideo() throws Exception {
		FileInfo dive = standIn.detail("video", "vid", 201, "videoEntity");
		try (InputStream in = new URL(dive.getFileUrl()).openStream()) {
			Files.copy(in, new File(FileUtil.getSkyWingDir(), "v201.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		VideoFragment tab = VideoFragment.newInstance(1);
		FragmentActivity activity = host(tab);
		idleUntilCount(grid(tab), 3);
		idleUntil(() -> AllFileList.getIns().getVideo(dive.getFileUrl()).getDownloadStatus() == 8);
		assertEquals(1, AllFileList.getIns().getVideos().get(1).getDownloadStatus());

		View cell = grid(tab).getAdapter().getView(0, null, grid(tab));
		assertEquals("Ocean Dive", text(cell, R.id.video_name_txt));
		assertEquals("80次", text(cell, R.id.view_times_txt));
		assertEquals(View.VISIBLE, cell.findViewById(R.id.video_type_image).getVisibility());

		drag(tab.getView().findViewById(R.id.pull_refresh_grid), 300, 100);
		idleUntil(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));

		cell.performClick();
		assertEquals(201, ((FileInfo) started(activity, VideoDetailActivity.class).getSerializableExtra("fileInfo"))
				.getVid());
	}

	@Test
	public void aFailedReplyShowsTheCachedVideos() throws Exception {
		VideoFragment seen = VideoFragment.newInstance(1);
		host(seen);
		idleUntilCount(grid(seen), 3);
		BaseApi.setBaseUrl("http://127.0.0.1:1");
		AllFileList.getIns().clearVideos();

		VideoFragment tab = VideoFragment.newInstance(1);
		host(tab);
		idleUntilCount(grid(tab), 3);
		assertEquals("City Night", AllFileList.getIns().getVideos().get(2).getName());
	}

	@Test
	public void theNoMoreDataAnswerAfterTheTabIsGoneShowsNothing() throws Exception {
		VideoFragment tab = VideoFragment.newInstance(1);
		FragmentActivity activity = host(tab);
		idleUntilCount(grid(tab), 3);
		drag(tab.getView().findViewById(R.id.pull_refresh_grid), 300, 100);
		activity.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
