/*
 * Drives GameActivity under Robolectric against the server and download table that StandInRule
 * sets up. It checks the game rows, their download buttons and progress, paging by pulling up, the
 * fallback to the cached list when requests fail, and the ad banner. Each test builds the activity
 * and then waits with idleUntilCount or idleUntil, because rows appear only once requests
 * complete. The static helpers reach the ListView inside the PullToRefreshListView and inflate
 * rows through its adapter, so assertions read row views directly rather than what is laid out on
 * screen.
 */
package com.syvarix.skywing.game;

import static android.os.Looper.getMainLooper;
import static com.syvarix.skywing.StandInRule.drag;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilCount;
import static com.syvarix.skywing.StandInRule.insertRow;
import static com.syvarix.skywing.StandInRule.started;
import static com.syvarix.skywing.StandInRule.status;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.syvarix.skywing.GameDetailActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.downloads.ui.DownloadManagerActivity;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshListView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Returns the ListView inside the pull-to-refresh wrapper; its adapter, not the wrapper, holds
	 * the game rows.
	 */
	private static ListView list(GameActivity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static View row(GameActivity activity, int position) {
		ListView list = list(activity);
		// Passing null as convertView makes the adapter inflate a fresh row, so the result
		// reflects the adapter's current data even for positions that are not on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Looks a game up by exact name in the AllFileList singleton that the screen fills; an unknown
	 * name fails the test with the name as its message.
	 */
	private static FileInfo game(String name) {
		for (FileInfo f : AllFileList.getIns().getGames()) {
			if (name.equals(f.getName())) {
				return f;
			}
		}
		throw new AssertionError(name);
	}

	/** The screen once it lists the three games, file a third downloaded. */
	private static GameActivity listWithDownload(FileInfo file) throws Exception {
		// The row is inserted before the activity is built, so the list's first bind already sees
		// it; 1000 of 3000 is what row 1 later shows as 33%.
		insertRow(file, Downloads.STATUS_RUNNING, 1000, 3000);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		idleUntilCount(list(activity), 3);
		return activity;
	}

	@Test
	public void listsTheGamesWithTheirDownloadsAndOpensTheDownloadManager() throws Exception {
		// The game with versionId 102 is the one given the inserted download; the first test finds
		// it in row 1, between Sky Racer and the game with versionId 103.
		FileInfo maze = standIn.detail("game", "versionId", 102, "appVersion");
		GameActivity activity = listWithDownload(maze);

		assertEquals("游戏", text(activity, R.id.head_title));
		View first = row(activity, 0);
		assertEquals("Sky Racer", text(first, R.id.fileInfo_name_txt));
		assertEquals("120次", text(first, R.id.download_times_txt));
		assertEquals("下载", text(first, R.id.file_download_btn));
		assertEquals(View.GONE, first.findViewById(R.id.down_progress_rl).getVisibility());
		View running = row(activity, 1);
		assertEquals(View.VISIBLE, running.findViewById(R.id.down_progress_rl).getVisibility());
		// 1000 of 3000 is 33.3, shown as 33%.
		assertEquals("33%", text(running, R.id.progress_text));
		assertEquals("暂停", text(running, R.id.file_download_btn));

		activity.findViewById(R.id.head_right_image).performClick();
		// started checks the activity the screen launched against the given class and returns its
		// intent, as its use with getSerializableExtra shows.
		started(activity, DownloadManagerActivity.class);
		// A row click opens the detail screen with that row's FileInfo under the key fileInfo; row
		// 2 holds versionId 103.
		row(activity, 2).performClick();
		assertEquals(103, ((FileInfo) started(activity, GameDetailActivity.class).getSerializableExtra("fileInfo"))
				.getVersionId());
	}

	@Test
	public void rowButtonsStartAndPauseDownloads() throws Exception {
		FileInfo maze = standIn.detail("game", "versionId", 102, "appVersion");
		GameActivity activity = listWithDownload(maze);

		// Row 0 has no download yet, so its button starts one and the status for that game's file
		// URL becomes pending.
		row(activity, 0).findViewById(R.id.file_download_btn).performClick();
		assertEquals(Downloads.STATUS_PENDING, status(game("Sky Racer").getFileUrl()));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		// Row 1 is the running download that listWithDownload inserted, so its button pauses it.
		row(activity, 1).findViewById(R.id.file_download_btn).performClick();
		assertEquals(Downloads.STATUS_PAUSED_BY_APP, status(maze.getFileUrl()));
		// the start is counted on the server
		idleUntil(() -> standIn.detail("game", "versionId", 101, "appVersion").getDownloadTimes() == 121);
	}

	@Test
	public void pullingUpLoadsTheNextPagesUntilTheEnd() throws Exception {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class);
		// pageSize is set by reflection before setup, so the first request asks for two games and
		// leaves the third for the next page.
		ReflectionHelpers.setField(controller.get(), "pageSize", 2);
		GameActivity activity = controller.setup().get();
		idleUntilCount(list(activity), 2);

		PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		// A drag from y 300 to 100 pulls upward, which asks for the next page.
		drag(pull, 300, 100);
		// the pull ends once the request is out; when the rows come first (a busy machine), the list,
		// still short by the footer, may not end at the last row, so the user scrolls there
		idleUntil(() -> list(activity).getAdapter().getCount() == 3 && pull.getChildAt(1).getVisibility() == View.GONE);
		assertEquals("Star Archer", text(row(activity, 2), R.id.fileInfo_name_txt));
		assertEquals(3, AllFileList.getIns().getGames().size());

		// Scrolls to the last row so the next upward drag reaches the end and asks for a third
		// page, which is empty.
		list(activity).setSelection(2);
		drag(pull, 300, 100);
		idleUntil(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));
		// The empty page adds nothing, so the count stays at 3.
		assertEquals(3, list(activity).getAdapter().getCount());
	}

	@Test
	public void aPageThatFailedToLoadIsAskedForAgainOnTheNextPull() throws Exception {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class);
		ReflectionHelpers.setField(controller.get(), "pageSize", 2);
		GameActivity activity = controller.setup().get();
		idleUntilCount(list(activity), 2);
		PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);

		// Stopping the server makes the next page request fail.
		standIn.server.stop();
		drag(pull, 300, 100);
		// the request failed and the pull ended; the cached first page stays
		idleUntil(() -> !(Boolean) ReflectionHelpers.getField(activity, "dataLoaded")
				&& pull.getChildAt(1).getVisibility() == View.GONE);
		assertEquals(2, list(activity).getAdapter().getCount());

		standIn.restart();
		// After the restart, row 1 is the last row; pulling from there asks for the same second
		// page again, which now brings Star Archer as row 2.
		list(activity).setSelection(1);
		drag(pull, 300, 100);
		idleUntilCount(list(activity), 3);
		assertEquals("Star Archer", text(row(activity, 2), R.id.fileInfo_name_txt));
	}

	@Test
	public void aFailedReplyShowsTheCachedList() throws Exception {
		// A first activity loads all three games while the server is up, filling the cache that
		// the second activity falls back to.
		idleUntilCount(list(Robolectric.buildActivity(GameActivity.class).setup().get()), 3);
		// Nothing listens on port 1 of the loopback address, so the next activity's requests fail.
		BaseApi.setBaseUrl("http://127.0.0.1:1");

		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		idleUntilCount(list(activity), 3);
		assertEquals("Deep Maze", text(row(activity, 1), R.id.fileInfo_name_txt));
		// The games list still holds three entries, so the failed reply did not empty it.
		assertEquals(3, AllFileList.getIns().getGames().size());
	}

	@Test
	public void theAdBannerOpensTheGameItAdvertises() throws Exception {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		idleUntilCount(list(activity), 3);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.market_pager);
		// Waits until the banner adapter has one page and the pager has attached its view, since
		// getChildAt(0) is clicked next.
		idleUntil(() -> pager.getAdapter().getCount() == 1 && pager.getChildCount() == 1);

		pager.getChildAt(0).performClick();
		FileInfo info = (FileInfo) started(activity, GameDetailActivity.class).getSerializableExtra("fileInfo");
		assertEquals("Sky Racer", info.getName());
	}
}
