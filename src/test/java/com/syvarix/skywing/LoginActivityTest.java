package com.syvarix.skywing;

import static android.os.Looper.getMainLooper;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.serverUser;
import static com.syvarix.skywing.StandInRule.text;
import static com.syvarix.skywing.StandInRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.syvarix.skywing.util.SelfDataHandler;
import com.syvarix.skywing.wxapi.WXEntryActivity;
import com.tencent.tauth.Tencent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/** Waits until the screen closes and returns the screen it opened. */
	private static Intent opened(final Activity a) throws Exception {
		// idleUntil keeps running the main looper until the screen reports it is finishing. Only
		// then is the started intent read.
		idleUntil(a::isFinishing);
		return shadowOf(a).getNextStartedActivity();
	}

	private static void assertOpenedIndex(Intent next) {
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		// The false default makes a missing extra fail the check.
		assertTrue(next.getBooleanExtra("isLoginSuccess", false));
	}

	@Test
	public void signInOpensTheMainScreenAndOnlyTheAccountIsPrefilledNextTime() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button submit = login.findViewById(R.id.login_submit);
		// Submit stays disabled until both the account and the password hold text.
		assertFalse(submit.isEnabled());
		type(login, R.id.login_account, "13800000001");
		assertFalse(submit.isEnabled());
		type(login, R.id.login_passwd, "pass1234");
		assertTrue(submit.isEnabled());
		submit.performClick();

		assertOpenedIndex(opened(login));
		assertTrue(SelfDataHandler.getInstance().isLoggedIn());
		assertEquals("Test Pilot", serverUser().getString("nickName"));

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A new sign-in screen refills the account used last time.
		assertEquals("13800000001", text(again, R.id.login_account));
		// the password is kept nowhere on the device: it is typed again
		assertFalse(again.getSharedPreferences("userInfo", Context.MODE_PRIVATE).contains("passwd"));
		assertEquals("", text(again, R.id.login_passwd));
		// With the password empty, submit is disabled again.
		assertFalse(again.findViewById(R.id.login_submit).isEnabled());
	}

	@Test
	public void wrongPasswordShowsItsMessageAndStays() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_account, "13800000001");
		type(login, R.id.login_passwd, "wrong");
		login.findViewById(R.id.login_submit).performClick();

		String expected = login.getString(R.string.err_account_or_passwd);
		idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		// A failed sign-in keeps the screen open, stays signed out and enables submit again for
		// another try.
		assertFalse(login.isFinishing());
		assertFalse(SelfDataHandler.getInstance().isLoggedIn());
		assertTrue(login.findViewById(R.id.login_submit).isEnabled());
	}

	@Test
	public void weiboSignInEndsSignedInOnTheServer() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.weibo_login_imageBtn).performClick();
		shadowOf(getMainLooper()).idle();
		// The Weibo SDK's preferences hold the user id once the authorisation has run.
		assertEquals("5000000001", login.getSharedPreferences("com_weibo_sdk_android", Context.MODE_PRIVATE)
				.getString("uid", null));
		// the user is fetched 1.5 s after the authorisation
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));

		assertOpenedIndex(opened(login));
		assertEquals("Weibo test user", serverUser().getString("nickName"));
	}

	@Test
	public void qqSignInEndsSignedInOnTheServer() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.qq_login_imageBtn).performClick();

		assertOpenedIndex(opened(login));
		assertEquals("QQ test user", serverUser().getString("nickName"));
	}

	@Test
	public void qqAnswerWithoutAUnionidStillSignsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// the QQ button makes the Tencent instance; QQ's app then answers through the activity result
		login.tencent = Tencent.a(LoginActivity.TENCENTAPPID, login.getApplicationContext());
		// The answer holds a token, an expiry and an openid but no unionid field.
		String answer = "{\"ret\":0,\"access_token\":\"qq-token\",\"expires_in\":\"7776000\",\"openid\":\"qq-openid\"}";
		// Calling onActivityResult directly feeds the answer to the screen without the QQ app.
		login.onActivityResult(10100, 10101, new Intent().putExtra("key_response", answer));

		assertOpenedIndex(opened(login));
		assertEquals("QQ test user", serverUser().getString("nickName"));
	}

	@Test
	public void weChatSignInGoesThroughWXEntryActivity() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.weixin_login_imageBtn).performClick();
		// The WeChat button starts WXEntryActivity, and the same intent is used to build it below.
		Intent answer = shadowOf(login).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());

		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		// The entry screen finishes on its own after signing in with the server, leaving the
		// login_success toast.
		idleUntil(entry::isFinishing);
		assertEquals(entry.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		assertTrue(serverUser().getString("nickName").startsWith("WeChat "));

		// the sign-in broadcast closes the sign-in screen, opens the main screen and records the sign-in
		assertOpenedIndex(opened(login));
		assertTrue(SelfDataHandler.getInstance().isLoggedIn());
	}
}
