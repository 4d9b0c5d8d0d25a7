package com.syvarix.skywing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.downloads.DownloadTestSupport;
import com.syvarix.skywing.server.StandInServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;

/** What the list tests share: the stand-in server, waiting on the main looper, the pull-up gesture. */
public final class ListTestSupport {

	/** A fresh app state, the screen in touch mode as under a user's finger, and a stand-in server. */
	public static StandInServer startServer() throws Exception {
		DownloadTestSupport.resetStatics();
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		StandInServer server = StandInServer.start(0);
		BaseApi.setBaseUrl("http://127.0.0.1:" + server.port());
		return server;
	}

	/** Runs the main looper (its clock too) until done holds. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("timed out", done.call());
	}

	public static void waitForCount(final AdapterView<?> list, final int count) throws Exception {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
	}

	/** Hosts fragment in a plain FragmentActivity. */
	public static FragmentActivity host(Fragment fragment) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Drags a pull-to-refresh view up from its middle and lets go, as a user asks for more. */
	public static void pullUp(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int dy = 30; dy <= 210; dy += 60) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - dy, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y - 210, 0));
	}

	/** The screen the activity asked to start, which must be of class screen. */
	public static Intent started(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertTrue("nothing started", intent != null);
		assertTrue(intent.getComponent().getClassName(), screen.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}
}
