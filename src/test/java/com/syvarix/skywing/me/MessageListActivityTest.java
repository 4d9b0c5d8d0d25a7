/*
 * Tests MessageListActivity and MessageCenterActivity against the StandInRule server. It covers
 * the two messages listed, the end of paging, the empty view and the cached list when requests
 * fail, and how a refused or failed page is handled. Several tests read QHttpClient's static
 * threadPool by reflection and note its completed task count before acting. They then wait with
 * idleUntilFinished until the requests sent after that point are done. onePerPage sets mPageSize
 * to 1 before setup, so each pull up fetches a single message and the pages can be told apart.
 */
package com.syvarix.skywing.me;

import static android.os.Looper.getMainLooper;
import static com.syvarix.skywing.StandInRule.drag;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilFinished;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.syvarix.framework.http.QHttpClient;
import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.util.CommonUtil;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The message centre: the list, its last page, a failed reply, and one message's detail. */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void listsTheMessagesAndOpensOne() throws Exception {
		final MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		assertEquals("消息中心", text(list, R.id.head_title));
		// mAdapter and mPullRefreshListView are read directly; the adapter count is the number of
		// messages loaded.
		idleUntil(() -> list.mAdapter.getCount() == 2);
		assertEquals(View.GONE, list.findViewById(R.id.empty_view_tv).getVisibility());
		ListView listView = list.mPullRefreshListView.getRefreshableView();
		View first = list.mAdapter.getView(0, null, listView);
		assertEquals("Welcome", text(first, R.id.msg_title_tv));
		assertEquals("Welcome to the store", text(first, R.id.msg_content_tv));
		// The first message has no image and the second has one, so msg_image_iv is hidden in one
		// row and shown in the other.
		assertEquals(View.GONE, first.findViewById(R.id.msg_image_iv).getVisibility());
		assertEquals(View.VISIBLE, list.mAdapter.getView(1, null, listView).findViewById(R.id.msg_image_iv).getVisibility());

		drag(list.mPullRefreshListView, 100, 400); // a pull down at the top changes nothing
		// Selecting the last row and idling puts the list at its end, so the upward drag asks for
		// the next page.
		listView.setSelection(1);
		shadowOf(getMainLooper()).idle();
		drag(list.mPullRefreshListView, 400, 100);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());

		// The position passed is the header count, which is where the first message sits after any
		// headers.
		listView.performItemClick(first, listView.getHeaderViewsCount(), 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		MessageCenterActivity message = Robolectric.buildActivity(MessageCenterActivity.class, detail).setup().get();
		assertEquals("消息详情", text(message, R.id.head_title));
		assertEquals("Welcome", text(message, R.id.msg_detail_title_tv));
		// The expected date comes from the same CommonUtil.formatDate helper, so the test fixes no
		// date format of its own.
		assertEquals(CommonUtil.formatDate(1450000000L), text(message, R.id.msg_detail_time));
		WebView body = (WebView) message.findViewById(R.id.msg_detail_wv);
		// The body is loaded into the WebView as data, not from a URL.
		assertEquals("<p>Welcome aboard.</p>", shadowOf(body).getLastLoadData().data);
	}

	@Test
	public void aFailedReplyShowsTheLastListElseTheEmptyView() throws Exception {
		// With the server down before the first screen opens, nothing has been cached, so the
		// failure shows the empty view.
		standIn.server.stop();
		ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(QHttpClient.class, "threadPool");
		// done is taken before the screen sends its request, so idleUntilFinished waits for that
		// request to finish.
		long done = requests.getCompletedTaskCount();
		MessageListActivity none = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		idleUntilFinished(requests, done);
		assertEquals(View.VISIBLE, none.findViewById(R.id.empty_view_tv).getVisibility());
		assertEquals("暂无数据", text(none, R.id.empty_view_tv));

		standIn.restart();
		// A load while the server is up fills the cache that the third screen reads after the
		// server stops again.
		final MessageListActivity live = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		idleUntil(() -> live.mAdapter.getCount() == 2);
		standIn.server.stop();
		final MessageListActivity cached = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		idleUntil(() -> cached.mAdapter.getCount() == 2);
	}

	/** The screen with pages of one message, the first shown. */
	private static MessageListActivity onePerPage() throws Exception {
		ActivityController<MessageListActivity> screen = Robolectric.buildActivity(MessageListActivity.class);
		// Set before setup, so the first request already uses a page size of 1.
		ReflectionHelpers.setField(screen.get(), "mPageSize", 1);
		final MessageListActivity list = screen.setup().get();
		idleUntil(() -> list.mAdapter.getCount() == 1);
		return list;
	}

	private static void pullUp(MessageListActivity list) {
		// Scrolls to the last loaded row and idles before the upward drag, since the drag loads
		// more only at the end of the list.
		list.mPullRefreshListView.getRefreshableView().setSelection(list.mAdapter.getCount() - 1);
		shadowOf(getMainLooper()).idle();
		drag(list.mPullRefreshListView, 400, 100);
	}

	private static String title(MessageListActivity list, int position) {
		return text(list.mAdapter.getView(position, null, list.mPullRefreshListView.getRefreshableView()),
				R.id.msg_title_tv);
	}

	@Test
	public void theNextPageLoadsWhenTheCacheIsGone() throws Exception {
		final MessageListActivity list = onePerPage();
		// Clearing the skywing_cache preferences means the next page has to come from the server.
		RuntimeEnvironment.getApplication().getSharedPreferences("skywing_cache", Context.MODE_PRIVATE).edit()
				.clear().commit();
		pullUp(list);
		idleUntil(() -> "New actors".equals(title(list, list.mAdapter.getCount() - 1)));
	}

	@Test
	public void aRefusedPageKeepsTheRowsShown() throws Exception {
		MessageListActivity list = onePerPage();
		AtomicBoolean answered = new AtomicBoolean();
		// Every request to this server gets a reply with status false and sets answered.
		HttpServer refusing = StandInRule.serve(ex -> {
			StandInRule.send(ex, 200, "{\"returnDto\":{\"status\":false}}".getBytes("UTF-8"));
			answered.set(true);
		});
		// Pointing BaseApi's base URL at it sends the next page request there.
		BaseApi.setBaseUrl("http://127.0.0.1:" + refusing.getAddress().getPort());
		ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(QHttpClient.class, "threadPool");
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long done = requests.getCompletedTaskCount();
		pullUp(list);
		// Waits in three steps: the reply was sent, the request task finished, and the AsyncTask
		// pool ran every queued task; the idle then runs what they posted, and only after that is
		// the row count reliable.
		idleUntil(answered::get);
		idleUntilFinished(requests, done);
		idleUntil(() -> tasks.getCompletedTaskCount() == tasks.getTaskCount()); // the reply parsed
		shadowOf(getMainLooper()).idle();
		// stop(0) closes the server without waiting.
		refusing.stop(0);
		// The refused page leaves the one row that was already shown.
		assertEquals(1, list.mAdapter.getCount());
		assertEquals("Welcome", title(list, 0));
	}

	@Test
	public void aFailedPullUpAsksForTheSamePageAgain() throws Exception {
		final MessageListActivity list = onePerPage();
		standIn.server.stop();
		ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(QHttpClient.class, "threadPool");
		// sent and done let the test wait first for the pull's request to be queued and then for
		// it to finish.
		long sent = requests.getTaskCount(), done = requests.getCompletedTaskCount();
		pullUp(list);
		idleUntil(() -> requests.getTaskCount() > sent);
		idleUntilFinished(requests, done);

		standIn.restart();
		// After the restart the pull asks again for page two, which now arrives.
		pullUp(list);
		idleUntil(() -> list.mAdapter.getCount() == 2);
		assertEquals("New actors", title(list, 1));
	}
}
