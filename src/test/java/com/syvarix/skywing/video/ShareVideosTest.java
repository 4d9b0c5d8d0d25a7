/*
 * Tests the shared-videos list and its detail screen against the rule's server. openList sets the
 * page size on the activity before it is created, then waits until the adapter holds the expected
 * number of rows. Pull-up gestures page through the list with drag, and the rule can stop and
 * restart the server to make a request fail. The detail tests follow one item from the list row to
 * the detail screen, the download record, the VR player and the comments screen. They check the
 * state kept in AllFileList and in the Downloads provider along the way.
 */
package com.syvarix.skywing.video;

import static com.syvarix.skywing.StandInRule.drag;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilStatus;
import static com.syvarix.skywing.StandInRule.insertRow;
import static com.syvarix.skywing.StandInRule.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.skywing.CommentActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.api.ShareVideoApi;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.ShareVideoResult;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshListView;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The shared videos list and detail against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShareVideosTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	private static ShareVideosActivity openList(int pageSize, final int rows) throws Exception {
		ActivityController<ShareVideosActivity> controller = Robolectric.buildActivity(ShareVideosActivity.class);
		// The field must be set before setup(), because the first page request is sent during
		// creation with this size.
		ReflectionHelpers.setField(controller.get(), "pageSize", pageSize);
		final ShareVideosActivity activity = controller.setup().get();
		idleUntil(() -> activity.adapter.getCount() == rows);
		return activity;
	}

	private static String title(ShareVideosActivity activity, int position) {
		return ((ShareVideoResult) activity.adapter.getItem(position)).getTitle();
	}

	@Test
	public void pullUpLoadsTheNextPageAfterTheEarlierOnesUntilThereIsNoMore() throws Exception {
		// Fetching item 302's detail gives its file URL. The download row inserted for it is
		// running with 5 of 10 done, so the list has a download state to merge once that item is
		// loaded.
		FileInfo snow = standIn.detail("share", "id", 302, "openVideoClientDto");
		insertRow(snow, Downloads.STATUS_RUNNING, 5, 10);
		// A page size of 1 means the first load shows one row and each pull-up adds one more.
		final ShareVideosActivity activity = openList(1, 1);
		assertEquals("My First Flight", title(activity, 0));

		final PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		drag(list, 300, 100);
		// Child 1 is the footer shown while loading. Waiting until it is hidden ensures the
		// request has settled, not just that the row count changed.
		idleUntil(() -> activity.adapter.getCount() == 2 && list.getChildAt(1).getVisibility() == View.GONE);
		assertEquals("My First Flight", title(activity, 0));
		assertEquals("Snow Day", title(activity, 1));
		// The loaded item carries its download status from the row inserted before loading.
		assertEquals(2, AllFileList.getIns().getShareVideo(snow.getFileUrl()).getDownloadStatus());

		drag(list, 300, 100);
		// With no further page, the pull only shows a toast. Idling one second lets it appear, and
		// the count stays at 2.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(activity.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
		assertEquals(2, activity.adapter.getCount());
	}

	@Test
	public void aPageThatFailedIsLoadedByTheNextPullUp() throws Exception {
		final ShareVideosActivity activity = openList(1, 1);
		final PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		final int[] shown = { 0 };
		// The observer counts adapter notifications, so the test can tell that the failed pull was
		// processed even though no row was added.
		activity.adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				shown[0]++;
			}
		});
		standIn.server.stop();
		drag(list, 300, 100);
		idleUntil(() -> shown[0] > 0 && list.getChildAt(1).getVisibility() == View.GONE);
		// The failure adds nothing, so after the restart the next pull must ask for the same
		// second page again rather than skip it.
		assertEquals(1, activity.adapter.getCount());

		standIn.restart();
		drag(list, 300, 100);
		idleUntil(() -> activity.adapter.getCount() == 2);
		assertEquals("Snow Day", title(activity, 1));
	}

	@Test
	public void aFailedReplyShowsTheCachedList() throws Exception {
		openList(10, 2).finish();
		standIn.server.stop();
		// Clearing the in-memory list leaves only the cache written by the first opening to supply
		// rows while the server is down.
		AllFileList.getIns().setShareVideo(null);
		ShareVideosActivity offline = openList(10, 2);
		assertEquals("Snow Day", title(offline, 1));
		assertEquals(2, AllFileList.getIns().getShareVideo().size());
	}

	@Test
	public void detailShowsCommentsRecordsTheDownloadAndPlaysTheFinishedVideo() throws Exception {
		ShareVideosActivity list = openList(10, 2);
		ListView rows = (ListView) list.findViewById(R.id.pull_refresh_list).findViewById(android.R.id.list);
		// Clicking row 0 starts the detail screen. The recorded intent is then used to build it.
		list.adapter.getView(0, null, rows).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		final ShareVideoDetailActivity detail = Robolectric.buildActivity(ShareVideoDetailActivity.class, open)
				.setup().get();
		final TextView count = (TextView) detail.findViewById(R.id.total_comments_txt);
		idleUntil(() -> "1 条评论".equals(count.getText().toString()));
		assertEquals("Shot on a hill.", ((TextView) detail.findViewById(R.id.detail_intro_txt)).getText()
				.toString());

		detail.findViewById(R.id.circle_progress).performClick();
		// The click sends a download report to the server; the test waits until item 301's count
		// on the server reads 6.
		idleUntil(() -> standIn.detail("share", "id", 301, "openVideoClientDto")
				.getDownloadTimes() == 6);
		String url = open.getStringExtra("fileUrl");
		// Returns the provider id of the download once its row reaches pending, so the item can be
		// pointed at that row below.
		long id = idleUntilStatus(url, Downloads.STATUS_PENDING);

		// a failed download is tried again, not deleted
		ContentValues failed = new ContentValues();
		failed.put(Downloads.COLUMN_STATUS, Downloads.STATUS_HTTP_DATA_ERROR);
		detail.getContentResolver().update(Downloads.CONTENT_URI, failed, null, null);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		AllFileList.getIns().getShareVideo(url).setDownloadId(id);
		// With the item set to status 16 and pointing at the failed row, the click puts that row
		// back to pending.
		AllFileList.getIns().getShareVideo(url).setDownloadStatus(16);
		detail.findViewById(R.id.circle_progress).performClick();
		assertEquals(Downloads.STATUS_PENDING, StandInRule.status(url));

		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// With the item set to status 8, the click starts the VR player, whose command names the
		// item's video file.
		AllFileList.getIns().getShareVideo(url).setDownloadStatus(8);
		detail.findViewById(R.id.circle_progress).performClick();
		assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(detail).getNextStartedActivity()
				.getComponent().getClassName());
		assertTrue(UnityPlayerNativeActivity.getCommandStr().contains("s301.mp4"));

		detail.findViewById(R.id.comment_layout).performClick();
		Intent comments = shadowOf(detail).getNextStartedActivity();
		// The detail screen opens comments with file type 3 for shared videos.
		assertEquals(3, comments.getIntExtra("fileType", 0));
		final CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, comments).setup().get();
		final ListView commentRows = (ListView) screen.findViewById(R.id.qilong_reflash_pager_list);
		idleUntil(() -> commentRows.getAdapter().getCount() == 2);
		assertEquals("Nice view", ((JSONObject) commentRows.getAdapter().getItem(0)).getString("comment"));
	}

	@Test
	public void detailKeepsTheCommentTotalPastItsFirstThree() throws Exception {
		StandInRule.signIn();
		// Three more comments are posted on item 301, besides the one it already has. This gives 4
		// in all, past the three the detail list shows.
		for (int i = 0; i < 3; i++) {
			final String text = "More " + i;
			reply(h -> new ShareVideoApi().addVideoComment(301, text, 5, h));
		}
		ShareVideosActivity list = openList(10, 2);
		ListView rows = (ListView) list.findViewById(R.id.pull_refresh_list).findViewById(android.R.id.list);
		list.adapter.getView(0, null, rows).performClick();
		final ShareVideoDetailActivity detail = Robolectric.buildActivity(ShareVideoDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		final ListView comments = (ListView) detail.findViewById(R.id.comment_list);
		// The list stops at 3 entries while the total text reflects all 4, so the total is not
		// derived from the list.
		idleUntil(() -> comments.getAdapter().getCount() == 3);
		assertEquals("4 条评论", ((TextView) detail.findViewById(R.id.total_comments_txt)).getText().toString());
	}
}
