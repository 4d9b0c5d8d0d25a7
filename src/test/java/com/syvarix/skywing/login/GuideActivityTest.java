package com.syvarix.skywing.login;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.MainActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.RegisterActivity;
import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The guide screen: its register and sign-in buttons, and the Weibo and QQ sign-ins through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = StandInServer.start(0);
		BaseApi.setBaseUrl("http://127.0.0.1:" + server.port());
	}

	@After
	public void stop() {
		server.stop();
	}

	static String opened(GuideActivity guide, int id) {
		guide.findViewById(id).performClick();
		return shadowOf(guide).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void registerAndSignInButtonsOpenTheirScreens() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertEquals(RegisterActivity.class.getName(), opened(guide, R.id.guide_register_btn));
		assertEquals(LoginActivity.class.getName(), opened(guide, R.id.guide_login_btn));
	}

	/** Each route signs in on the server as its test identity and ends on the home screen. */
	@Test
	public void weiboAndQqSignInsEndSignedInOnTheHomeScreen() throws Exception {
		int[] buttons = { R.id.weibo_login_imageBtn, R.id.qq_login_imageBtn };
		String[] names = { "Weibo test user", "QQ test user" };
		for (int i = 0; i < buttons.length; i++) {
			GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
			guide.findViewById(buttons[i]).performClick();
			Intent next = null;
			for (int n = 0; n < 1000 && next == null; n++) {
				Thread.sleep(10);
				shadowOf(getMainLooper()).idle();
				next = shadowOf(guide).getNextStartedActivity();
			}
			assertNotNull(names[i] + " never reached home", next);
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(guide.isFinishing());
			assertEquals(names[i], guide.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("nickName", null));
		}
	}
}
