/*
 * Checks two CommonUtil helpers under Robolectric's controllable clock. The first is the
 * rapid-click guard, with its default window and with a given window. The second is formatDate,
 * which takes a time in seconds and is pinned to UTC.
 */
package com.syvarix.skywing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void rapidClicksAreDropped() {
		// The array holds the guard's state between calls, so the same array must be passed each
		// time. A fresh array lets the first click through.
		long[] times = new long[2];
		assertFalse(CommonUtil.checkRapidClick(times));
		assertTrue(CommonUtil.checkRapidClick(times));
		// The default window is shorter than 600 ms, as this pass shows: the first click lands at
		// time t and the next at t+600.
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		assertFalse(CommonUtil.checkRapidClick(times));

		long[] detail = new long[2];
		assertFalse(CommonUtil.checkRapidClick(detail, 650L));
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		// With a 650 ms window, a click 600 ms after the first is dropped, and one 700 ms later
		// again, at 1300 ms in all, is let through.
		assertTrue(CommonUtil.checkRapidClick(detail, 650L));
		ShadowSystemClock.advanceBy(Duration.ofMillis(700));
		assertFalse(CommonUtil.checkRapidClick(detail, 650L));
	}

	@Test
	public void formatDateReadsSeconds() {
		TimeZone saved = TimeZone.getDefault();
		// Pinning the zone makes the expected minute string independent of the machine's zone. The
		// finally block restores the zone so other tests keep their own.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals("2017-07-14 02:40", CommonUtil.formatDate(1500000000L));
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
