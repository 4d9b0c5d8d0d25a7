/*
 * Checks the sign-in screen's network bar and QApplication's current-activity tracking. setNetwork
 * swaps the active NetworkInfo through the ConnectivityManager shadow, broadcasts
 * CONNECTIVITY_ACTION and idles the main looper. Any registered receiver has therefore run before
 * the next assertion.
 */
package com.syvarix.skywing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.syvarix.framework.core.QApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	private static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are detailed state, type, subtype 0, available true and state; both states
		// flip together so either reading agrees.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		// Changing the shadow alone notifies no one; the broadcast is what tells the screen to
		// check again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(getMainLooper()).idle();
	}

	/** The sign-in screen's "no network" bar: shown at once when offline, then following connectivity changes. */
	@Test
	public void barShowsWithoutNetworkAndFollowsConnectivityChanges() {
		// Offline is set before the screen is built, so the bar must be visible from the start.
		setNetwork(false);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View bar = activity.findViewById(R.id.network_status_tv);
		assertEquals(View.VISIBLE, bar.getVisibility());

		setNetwork(true);
		assertEquals(View.GONE, bar.getVisibility());

		setNetwork(false);
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	/** The screen a user opens resumes before the one left behind stops: the one in front stays the current one. */
	@Test
	public void theScreenInFrontStaysCurrentWhenTheOneLeftStops() {
		ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
		// Pausing left, building front, then stopping left follows the platform order: the new
		// screen resumes between the old one's pause and stop.
		left.pause();
		LoginActivity front = Robolectric.buildActivity(LoginActivity.class).setup().get();
		left.stop();
		// Stopping left must leave front, which resumed last, as the current activity.
		assertSame(front, QApplication.getInstance().getCurrentActivity());
	}
}
