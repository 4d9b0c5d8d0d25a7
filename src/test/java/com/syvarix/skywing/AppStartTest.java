package com.syvarix.skywing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.syvarix.framework.core.QApplication;
import com.syvarix.skywing.login.GuideActivity;
import com.syvarix.skywing.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void startBringsUpTheApplicationAndAScreen() throws Exception {
		assertSame(RuntimeEnvironment.getApplication(), SkyWingApplication.getInstance2());
		assertSame(SkyWingApplication.getInstance2(), QApplication.getInstance());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.umeng.fb.FeedbackStandInActivity.class);
		assertTrue(new AppStart().launch(intent, 200) instanceof com.umeng.fb.FeedbackStandInActivity);
	}

	/** From the launcher: the splash opens the guide, and a WeChat sign-in there ends on the home screen. */
	@Test
	public void launcherReachesGuideAndASignInThereReachesHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppStart start = new AppStart();
		Activity guide = start.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), 1500);
		assertTrue(start.opened.get(0) instanceof SplashActivity);
		assertTrue(guide instanceof GuideActivity);
		guide.findViewById(R.id.weixin_login_imageBtn).performClick();
		Activity home = start.launch(start.nextStarted(guide), 1500);
		assertTrue(start.opened.get(2) instanceof WXEntryActivity);
		assertEquals(MainActivity.class, home.getClass());
		assertTrue(guide.isFinishing());
	}
}
