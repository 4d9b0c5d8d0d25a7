package com.syvarix.skywing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/** A screen with a network bar, set up as the app's screens do after super.onCreate. */
	public static class BarActivity extends BaseActivity {
		TextView bar;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			bar = new TextView(this);
			setContentView(bar);
			setNetworkStatusView(bar);
		}
	}

	private static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void barFollowsConnectivityChanges() {
		BarActivity activity = Robolectric.buildActivity(BarActivity.class).setup().get();
		assertEquals(View.GONE, activity.bar.getVisibility());

		setNetwork(false);
		assertEquals(View.VISIBLE, activity.bar.getVisibility());

		setNetwork(true);
		assertEquals(View.GONE, activity.bar.getVisibility());
	}

	@Test
	public void barShowsAtOnceWithoutNetwork() {
		setNetwork(false);
		BarActivity activity = Robolectric.buildActivity(BarActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.bar.getVisibility());
	}
}
