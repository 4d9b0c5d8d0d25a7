package com.syvarix.skywing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvarix.skywing.model.UserInfo;

import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void cacheAndSettingsRoundTrip() {
		assertNull(FileUtil.getString2("game_list"));
		FileUtil.saveString("game_list", "{\"results\":[]}");
		assertEquals("{\"results\":[]}", FileUtil.getString2("game_list"));

		assertEquals(0, FileUtil.getInt2("play_card_welcome", 0));
		FileUtil.saveInt("play_card_welcome", 1);
		assertEquals(1, FileUtil.getInt2("play_card_welcome", 0));
		// the cache and the settings are kept apart
		assertNull(FileUtil.getString2("play_card_welcome"));
	}

	@Test
	public void percentOf() {
		assertEquals(25, FileUtil.percentOf(200, 50));
		// a size not yet known
		assertEquals(0, FileUtil.percentOf(0, 50));
	}

	@Test
	public void rapidClicksAreDropped() {
		long[] times = new long[2];
		assertFalse(CommonUtil.checkRapidClick(times));
		assertTrue(CommonUtil.checkRapidClick(times));
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		assertFalse(CommonUtil.checkRapidClick(times));

		long[] detail = new long[2];
		assertFalse(CommonUtil.checkRapidClick(detail, 650L));
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		assertTrue(CommonUtil.checkRapidClick(detail, 650L));
		ShadowSystemClock.advanceBy(Duration.ofMillis(700));
		assertFalse(CommonUtil.checkRapidClick(detail, 650L));
	}

	@Test
	public void formatDateReadsSeconds() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals("2017-07-14 02:40", CommonUtil.formatDate(1500000000L));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void displayName() {
		SelfDataHandler handler = SelfDataHandler.getInstance();
		handler.clearUserInfo();
		assertEquals("", handler.getDisplayName());

		UserInfo user = new UserInfo();
		user.setAccount("13800000000");
		handler.setUserInfo(user);
		assertEquals("13800000000", handler.getDisplayName());

		user.setNickName("Lumi");
		assertEquals("Lumi", handler.getDisplayName());

		// signing out
		handler.setLoggedIn(true);
		handler.clearUserInfo();
		assertEquals("", handler.getDisplayName());
		assertFalse(handler.isLoggedIn());
	}

	@Test
	public void remove2DropsAQueuedTask() throws Exception {
		ThreadManager.ThreadPoolProxy pool = new ThreadManager.ThreadPoolProxy(1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch firstDone = new CountDownLatch(1);
		final AtomicBoolean queuedRan = new AtomicBoolean();
		pool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					release.await();
				} catch (InterruptedException ignored) {
				}
				firstDone.countDown();
			}
		});
		Runnable queued = new Runnable() {
			@Override
			public void run() {
				queuedRan.set(true);
			}
		};
		final CountDownLatch lastDone = new CountDownLatch(1);
		pool.execute(queued);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				lastDone.countDown();
			}
		});

		pool.remove2(queued);
		release.countDown();
		assertTrue(lastDone.await(20, TimeUnit.SECONDS));
		assertFalse(queuedRan.get());
	}
}
