/*
 * Checks that a PullRefreshGroupView set as an activity's content and dragged 400 pixels down
 * calls its refresh listener on the main looper's thread, waiting with idleUntil until the
 * listener has recorded a thread.
 */
package com.syvarix.framework.widget;

import static com.syvarix.skywing.StandInRule.drag;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshGroupViewTest {

	/** A pull past the header, released: the listener runs on the main thread, where it may touch the views. */
	@Test
	public void aReleasedPullRefreshesOnTheMainThread() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullRefreshGroupView view = new PullRefreshGroupView(activity);
		// A one-element array lets the anonymous listener record the thread while the variable
		// stays final.
		final Thread[] ranOn = new Thread[1];
		view.setOnReloadListener(new PullRefreshGroupView.OnRefreshListener() {
			@Override
			public void onRefreshLaunched() {
				ranOn[0] = Thread.currentThread();
			}
		});
		activity.setContentView(view);
		drag(view, 0, 400);
		idleUntil(() -> ranOn[0] != null);
		assertEquals(Looper.getMainLooper().getThread(), ranOn[0]);
	}
}
