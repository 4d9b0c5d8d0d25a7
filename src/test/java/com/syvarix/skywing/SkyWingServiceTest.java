/*
 * Checks that starting the application starts SkyWingService and then SkyWingGuardService. It also
 * checks that a created SkyWingService, once it gets a time-tick broadcast, starts both again and,
 * against a local server, posts one notification that opens SplashActivity. Each nextService call
 * takes one entry off the started-service queue, so the assertions must follow start order.
 */
package com.syvarix.skywing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two services the application starts, and the new-version notification of SkyWingService. */
@RunWith(RobolectricTestRunner.class)
public class SkyWingServiceTest {

	/**
	 * Takes the next started-service intent off the shadow application's queue and gives its class
	 * name; successive calls walk the queue in start order.
	 */
	static String nextService(Application app) {
		return shadowOf(app).getNextStartedService().getComponent().getClassName();
	}

	@Test
	public void startedWithTheAppTheyKeepEachOtherAliveAndANewerVersionIsNotified() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both services are already queued before the test body runs, started while the
		// application was created.
		assertEquals(SkyWingService.class.getName(), nextService(app));
		assertEquals(SkyWingGuardService.class.getName(), nextService(app));
		// Port 0 lets the server pick a free port, which port() then reports for the base URL.
		StandInServer server = StandInServer.start(0);
		BaseApi.setBaseUrl("http://127.0.0.1:" + server.port());
		try {
			Robolectric.buildService(SkyWingService.class).create();
			// each minute: both services again, and the version check (the server holds version 2, the app is 1)
			app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			// Delivers the queued broadcast so the restarted services are in the queue before they
			// are read.
			shadowOf(getMainLooper()).idle();
			assertEquals(SkyWingService.class.getName(), nextService(app));
			assertEquals(SkyWingGuardService.class.getName(), nextService(app));
			NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// The version check waits on an HTTP reply, so the looper is run repeatedly until a
			// notification appears rather than idled once.
			StandInRule.idleUntil(() -> shadowOf(manager).size() > 0);
			assertEquals(1, shadowOf(manager).size());
			Notification shown = shadowOf(manager).getAllNotifications().get(0);
			assertEquals(R.drawable.ic_launcher, shown.icon);
			assertEquals(SplashActivity.class.getName(),
					shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		} finally {
			// Stopped in finally so a failed assertion does not leave the server holding its port.
			server.stop();
		}
	}
}
