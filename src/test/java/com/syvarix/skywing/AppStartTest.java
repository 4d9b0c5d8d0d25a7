package com.syvarix.skywing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.syvarix.skywing.login.GuideActivity;
import com.syvarix.skywing.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * The start brings up the manifest's application; from the launcher the splash opens the guide, and a
	 * WeChat sign-in there ends on the home screen. The quiet times leave room for a loaded machine.
	 */
	@Test
	public void launcherReachesGuideAndASignInThereReachesHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof SkyWingApplication);
		AppStart start = new AppStart();
		Activity guide = start.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), 3000);
		assertTrue(start.opened.get(0) instanceof SplashActivity);
		assertTrue(guide instanceof GuideActivity);
		guide.findViewById(R.id.weixin_login_imageBtn).performClick();
		Activity home = start.launch(start.nextStarted(guide), 3000);
		assertTrue(start.opened.get(2) instanceof WXEntryActivity);
		assertEquals(MainActivity.class, home.getClass());
		assertTrue(guide.isFinishing());
	}
}
