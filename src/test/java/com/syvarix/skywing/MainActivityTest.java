package com.syvarix.skywing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.send;
import static com.syvarix.skywing.StandInRule.serve;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;
import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.downloads.ui.DownloadManagerActivity;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.video.VideoApiHelper;
import com.syvarix.skywing.video.ShareVideosActivity;
import com.syvarix.skywing.vitualactor.ActivationActivity;
import com.syvarix.skywing.vitualactor.ActorGroupActivity;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home screen against the stand-in server: its pagers, side ads and buttons, the cache, Back twice. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/** A home screen whose two pagers and left side ad got their data. */
	static MainActivity loaded() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The pagers and the side ad fill from separate replies, so all three are waited for.
		idleUntil(() -> main.adsAdapter.getCount() > 0 && main.recommendAdapter.getCount() > 0
				&& main.mLeftAdsImage.getTag() != null);
		return main;
	}

	static Class<?> opened(MainActivity main, int id) {
		main.findViewById(id).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Returns null both when nothing was started and when the started intent has no component.
		return next == null ? null : next.getComponent() == null ? null : classOf(next);
	}

	static Class<?> classOf(Intent intent) {
		try {
			// A started class that cannot be loaded fails the test as an AssertionError.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void homeShowsTheServersAdsAndGamesAndItsButtonsOpenTheirScreens() throws Exception {
		MainActivity main = loaded();
		// the game ads of the server behind the share-videos page, the recommended games, and the video ad on the left
		assertEquals(2, main.adsAdapter.getCount());
		// The left ad's tag is the FileInfo its click opens, here the video with vid 201.
		assertEquals(201, ((FileInfo) main.mLeftAdsImage.getTag()).getVid());
		assertEquals(VideoDetailActivity.class, opened(main, R.id.main_ads_left_iv));
		assertEquals(ActorGroupActivity.class, opened(main, R.id.main_actor_iv));
		assertEquals(UnityPlayerNativeActivity.class, opened(main, R.id.main_enter_magic_mirror));
		assertEquals(DownloadManagerActivity.class, opened(main, R.id.main_download_iv));
		assertEquals(ActivationActivity.class, opened(main, R.id.head_right_image));
		// the first ads page opens the videos users share
		Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.market_pager + ":0");
		page.getView().performClick();
		assertEquals(ShareVideosActivity.class, classOf(shadowOf(main).getNextStartedActivity()));
		// the second one opens its game's detail
		page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.market_pager + ":1");
		page.getView().performClick();
		Intent game = shadowOf(main).getNextStartedActivity();
		assertEquals(GameDetailActivity.class, classOf(game));
		assertEquals("Sky Racer", ((FileInfo) game.getSerializableExtra("fileInfo")).getName());
	}

	@Test
	public void withoutTheServerHomeShowsWhatItCachedLastTime() throws Exception {
		// The first screen fills the cache from the server. Once the server is stopped, a second
		// screen must show the same ads and side ad from that cache.
		loaded();
		standIn.server.stop();
		MainActivity offline = loaded();
		assertEquals(2, offline.adsAdapter.getCount());
		assertEquals(201, ((FileInfo) offline.mLeftAdsImage.getTag()).getVid());
	}

	@Test
	public void aVideoAdWithoutARemarkStillShowsBeside() throws Exception {
		// The cached reply's only result carries an image and a resource id but no remark.
		FileUtil.saveString("video_ads_list", "{\"returnDto\":{\"status\":true},\"resultObj\":{\"results\":"
				+ "[{\"imgs\":\"http://127.0.0.1:1/a.jpg\",\"resourceId\":201}]}}");
		// Pointing the base URL at port 1 on the loopback keeps a live reply from replacing the
		// cached one.
		BaseApi.setBaseUrl("http://127.0.0.1:1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> main.mLeftAdsImage.getTag() != null);
		assertEquals(201, ((FileInfo) main.mLeftAdsImage.getTag()).getVid());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aLaterAdsReplyLeavesTheListPostedBefore() throws Exception {
		// Collects the list carried by every message with what 16 that the helper posts.
		List<List<?>> posted = new CopyOnWriteArrayList<>();
		VideoApiHelper helper = new VideoApiHelper(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 16) {
					posted.add((List<?>) msg.obj);
				}
			}
		});
		helper.loadAds();
		idleUntil(() -> posted.size() == 1);
		int shown = posted.get(0).size();
		// This server answers every request with status false.
		HttpServer refusing = serve(ex -> send(ex, 200, "{\"returnDto\":{\"status\":false}}".getBytes("UTF-8")));
		try {
			BaseApi.setBaseUrl("http://127.0.0.1:" + refusing.getAddress().getPort());
			helper.loadAds();
			idleUntil(() -> posted.size() == 2);
		} finally {
			// The refusing server is stopped even when the wait fails.
			refusing.stop(0);
		}
		// The refused reply is posted as a new, empty list, and the list posted before keeps its
		// size.
		assertEquals(0, posted.get(1).size());
		assertEquals(shown, posted.get(0).size());
	}

	@Test
	public void theThreadThatParsesRepliesEndsWithTheScreen() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		idleUntil(() -> main.recommendAdapter.getCount() > 0);
		// Both parsing threads are read by reflection before the screen is destroyed.
		Thread thread = ReflectionHelpers.getField(main, "looperThread");
		Thread videos = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "videoApiHelper"), "looperThread");
		controller.pause().stop().destroy();
		// Each join waits at most ten seconds, so a thread that never ends fails the test instead
		// of hanging it.
		thread.join(10000);
		videos.join(10000);
		assertFalse(thread.isAlive());
		assertFalse(videos.isAlive());
	}

	@Test
	@SuppressWarnings("removal")
	public void backOnceWarnsAndBackAgainQuits() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back is consumed and only warns; the screen stays open.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(main.getString(R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, while checkExit throws. A System.exit from the second
		// Back therefore becomes a SecurityException carrying its status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String quit = null;
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		} catch (SecurityException e) {
			quit = e.getMessage();
		} finally {
			// The previous security manager is put back whatever the second Back does.
			System.setSecurityManager(before);
		}
		assertEquals("exit 0", quit);
		assertTrue(main.isFinishing());
	}
}
