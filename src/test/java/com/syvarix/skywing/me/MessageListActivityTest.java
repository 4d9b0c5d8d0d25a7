package com.syvarix.skywing.me;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.mall.MallServer;
import com.syvarix.skywing.server.StandInServer;
import com.syvarix.skywing.util.CommonUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The message centre: the list, its last page, a failed reply, and one message's detail. */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = MallServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Drags the list up by 300 pixels and lets go. */
	private static void pullUp(View view) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { 400, 380, 100, 100 };
		for (int i = 0; i < actions.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 100, ys[i], 0));
		}
	}

	@Test
	public void listsTheMessagesAndOpensOne() throws Exception {
		final MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		assertEquals("消息中心", text(list.getWindow().getDecorView(), R.id.head_title));
		MallServer.idleUntil(() -> list.mAdapter.getCount() == 2);
		assertEquals(View.GONE, list.findViewById(R.id.empty_view_tv).getVisibility());
		ListView listView = list.mPullRefreshListView.getRefreshableView();
		View first = list.mAdapter.getView(0, null, listView);
		assertEquals("Welcome", text(first, R.id.msg_title_tv));
		assertEquals("Welcome to the store", text(first, R.id.msg_content_tv));
		assertEquals(View.GONE, first.findViewById(R.id.msg_image_iv).getVisibility());
		assertEquals(View.VISIBLE, list.mAdapter.getView(1, null, listView).findViewById(R.id.msg_image_iv).getVisibility());

		listView.setSelection(1);
		shadowOf(getMainLooper()).idle();
		pullUp(list.mPullRefreshListView);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());

		listView.performItemClick(first, listView.getHeaderViewsCount(), 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		MessageCenterActivity message = Robolectric.buildActivity(MessageCenterActivity.class, detail).setup().get();
		assertEquals("消息详情", text(message.getWindow().getDecorView(), R.id.head_title));
		assertEquals("Welcome", text(message.getWindow().getDecorView(), R.id.msg_detail_title_tv));
		assertEquals(CommonUtil.formatDate(1450000000L), text(message.getWindow().getDecorView(), R.id.msg_detail_time));
		WebView body = (WebView) message.findViewById(R.id.msg_detail_wv);
		assertEquals("<p>Welcome aboard.</p>", shadowOf(body).getLastLoadData().data);
	}

	@Test
	public void aFailedReplyShowsTheLastListElseTheEmptyView() throws Exception {
		server.stop();
		MessageListActivity none = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		assertEquals(View.VISIBLE, none.findViewById(R.id.empty_view_tv).getVisibility());
		assertEquals("暂无数据", text(none.getWindow().getDecorView(), R.id.empty_view_tv));

		server = MallServer.start();
		final MessageListActivity live = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		MallServer.idleUntil(() -> live.mAdapter.getCount() == 2);
		server.stop();
		final MessageListActivity cached = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		MallServer.idleUntil(() -> cached.mAdapter.getCount() == 2);
	}
}
