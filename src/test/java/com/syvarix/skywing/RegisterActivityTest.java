package com.syvarix.skywing;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.text;
import static com.syvarix.skywing.StandInRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.skywing.login.ResetPasswdResultActivity;
import com.syvarix.skywing.model.UserInfo;
import com.syvarix.skywing.server.StandInServer;
import com.syvarix.skywing.util.SelfDataHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Checking the view is enabled first makes a disabled button fail the test instead of ignoring
	 * the click.
	 */
	private static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).isEnabled());
		a.findViewById(id).performClick();
	}

	private static void awaitToast(String text) throws Exception {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Step 1: the mobile, then the code is sent; the tip names the mobile. */
	private static void sendCode(Activity reg, String mobile) throws Exception {
		type(reg, R.id.register_mobile, mobile);
		click(reg, R.id.register_submit);
		// Submitting the mobile number reveals the code field.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.register_auth_code).getVisibility());
		// The resend button is what sends the code here, and the tip must then name the mobile.
		click(reg, R.id.register_auth_resend);
		String tip = reg.getString(R.string.verification_code_had_sended, mobile);
		idleUntil(() -> tip.equals(text(reg, R.id.reg_account_tips_txt)));
		// While the resend countdown runs, the button reads the resend text followed by a space
		// and an opening parenthesis.
		assertTrue(text(reg, R.id.register_auth_resend).startsWith(reg.getString(R.string.resend) + " ("));
	}

	/** Steps 2 and 3: the code from the inbox, the password twice; returns the result screen opened. */
	private Intent finish(Activity reg, String mobile, String password) throws Exception {
		type(reg, R.id.register_auth_code, standIn.smsCode(mobile));
		click(reg, R.id.register_submit);
		// The password section shows only once the server has accepted the code.
		idleUntil(() -> reg.findViewById(R.id.edit_passwd_rl).getVisibility() == View.VISIBLE);
		type(reg, R.id.register_passwd, password);
		type(reg, R.id.register_passwd2, password);
		click(reg, R.id.register_passwd_submit_btn);
		idleUntil(reg::isFinishing);
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals(ResetPasswdResultActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void registerFromSignInAndBackToIt() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_register_btn);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals(reg.getString(R.string.free_register), text(reg, R.id.head_title));
		sendCode(reg, "13900000002");
		Intent result = finish(reg, "13900000002", "secret99");
		// The true default makes a missing extra fail, so a registration must set it false.
		assertFalse(result.getBooleanExtra("isResetPasswd", true));

		ResetPasswdResultActivity done = Robolectric.buildActivity(ResetPasswdResultActivity.class, result).setup().get();
		assertEquals(done.getString(R.string.register_success), text(done, R.id.deal_result_tv));
		// Back-to-login starts the sign-in screen and closes the result screen.
		click(done, R.id.reset_backlogin_btn);
		assertEquals(LoginActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
		assertTrue(done.isFinishing());
	}

	@Test
	public void resetPasswordFromTheForgotLink() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_forgot_text);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals(reg.getString(R.string.reset_password), text(reg, R.id.head_title));
		sendCode(reg, "13800000001");
		Intent result = finish(reg, "13800000001", "newpass1");
		assertTrue(result.getBooleanExtra("isResetPasswd", false));

		ResetPasswdResultActivity done = Robolectric.buildActivity(ResetPasswdResultActivity.class, result).setup().get();
		assertEquals(done.getString(R.string.reset_password), text(done, R.id.head_title));
		assertEquals(done.getString(R.string.reset_pw_success), text(done, R.id.deal_result_tv));
	}

	@Test
	public void resetFromAccountInfoWithItsAccountPrefilled() throws Exception {
		UserInfo user = new UserInfo();
		user.setAccount("13800000001");
		// AccountInfoActivity passes this account on, so the register screen opens with the mobile
		// already filled and sendCode's typing is skipped.
		SelfDataHandler.getInstance().setUserInfo(user);
		AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
		info.findViewById(R.id.reset_passwd_rl).performClick();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		assertEquals(reg.getString(R.string.reset_password), text(reg, R.id.head_title));
		assertEquals("13800000001", text(reg, R.id.register_mobile));
		click(reg, R.id.register_submit);
		click(reg, R.id.register_auth_resend);
		String tip = reg.getString(R.string.verification_code_had_sended, "13800000001");
		idleUntil(() -> tip.equals(text(reg, R.id.reg_account_tips_txt)));
		assertTrue(finish(reg, "13800000001", "newpass2").getBooleanExtra("isResetPasswd", false));
	}

	@Test
	public void aChangedFirstPasswordMustBeConfirmedAgain() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		sendCode(reg, "13900000004");
		type(reg, R.id.register_auth_code, standIn.smsCode("13900000004"));
		click(reg, R.id.register_submit);
		idleUntil(() -> reg.findViewById(R.id.edit_passwd_rl).getVisibility() == View.VISIBLE);
		View submit = reg.findViewById(R.id.register_passwd_submit_btn);
		type(reg, R.id.register_passwd, "secret99");
		type(reg, R.id.register_passwd2, "secret99");
		// Submit needs both passwords to match. Changing the first disables it until the second is
		// typed again.
		assertTrue(submit.isEnabled());
		type(reg, R.id.register_passwd, "secret98");
		assertFalse(submit.isEnabled());
		type(reg, R.id.register_passwd2, "secret98");
		assertTrue(submit.isEnabled());
	}

	@Test
	public void emptyWrongAndExpiredCodesShowTheirMessages() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		sendCode(reg, "13900000003");
		// An empty code is rejected with empty_content.
		click(reg, R.id.register_submit);
		awaitToast(reg.getString(R.string.empty_content));

		// A code of letters is rejected as illegal.
		type(reg, R.id.register_auth_code, "abcd");
		click(reg, R.id.register_submit);
		awaitToast(reg.getString(R.string.verification_code_illegal));

		Field seed = StandInServer.class.getDeclaredField("seed");
		seed.setAccessible(true);
		((JSONObject) seed.get(standIn.server)).put("smsSeconds", 0);
		Thread.sleep(5);
		type(reg, R.id.register_auth_code, standIn.smsCode("13900000003"));
		click(reg, R.id.register_submit);
		awaitToast(reg.getString(R.string.verification_code_outdate));
		// An expired code leaves the password section hidden.
		assertEquals(View.GONE, reg.findViewById(R.id.edit_passwd_rl).getVisibility());
	}
}
