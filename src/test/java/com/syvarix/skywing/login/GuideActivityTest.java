/*
 * Tests GuideActivity's buttons. Register and sign-in open their screens directly, while Weibo and
 * QQ sign in over the network and land on MainActivity. WeChat sign-in completes through
 * WXEntryActivity. The network routes are awaited with idleUntil, since their next screen starts
 * only after the server answers.
 */
package com.syvarix.skywing.login;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.MainActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.RegisterActivity;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.wxapi.WXEntryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The guide screen: its register and sign-in buttons, and the Weibo and QQ sign-ins through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Clicks a view and returns the class name of the activity it started; getNextStartedActivity
	 * also takes that intent off the queue, so each call sees only newer starts.
	 */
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
		// buttons and names pair up by index: each button's sign-in has to store the matching
		// nickname.
		int[] buttons = { R.id.weibo_login_imageBtn, R.id.qq_login_imageBtn };
		String[] names = { "Weibo test user", "QQ test user" };
		for (int i = 0; i < buttons.length; i++) {
			// A fresh guide screen for each route keeps one route's started activities and
			// finishing state out of the next route's checks.
			GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
			guide.findViewById(buttons[i]).performClick();
			// peek leaves the intent in place for the get on the next line.
			idleUntil(() -> shadowOf(guide).peekNextStartedActivity() != null);
			Intent next = shadowOf(guide).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(guide.isFinishing());
			// The nickname is read from the userInfo preferences, where the finished sign-in
			// leaves it.
			assertEquals(names[i], guide.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("nickName", null));
		}
	}

	@Test
	public void weChatSignInIsRecorded() throws Exception {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.weixin_login_imageBtn).performClick();
		// The intent the guide started is handed to WXEntryActivity; after that screen runs, the
		// guide finishes and the user counts as logged in.
		Robolectric.buildActivity(WXEntryActivity.class, shadowOf(guide).getNextStartedActivity()).setup();
		idleUntil(guide::isFinishing);
		assertTrue(SelfDataHandler.getInstance().isLoggedIn());
	}
}
