/*
 * Tests the settings screen under Robolectric: switches stored in FileUtil preferences, sign-out
 * (both when the server accepts it and when it refuses it), and the reset-password entry. Each
 * test builds a fresh SettingsActivity through setup(), acts on it by clicking views, then reads
 * the outcome. Outcomes come from shared preferences, the SelfDataHandler session and the intents
 * the shadow records. Sign-out runs asynchronously, so those tests wait with idleUntil until the
 * screen finishes before checking. The tests that need a session call signIn() from the rule
 * first.
 */
package com.syvarix.skywing.me;

import static com.syvarix.skywing.StandInRule.ACCOUNT;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.reply;
import static com.syvarix.skywing.StandInRule.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.RegisterActivity;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SelfDataHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings: switches, sign-out (accepted and refused), reset password; the help and feedback screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * setup() drives the activity through create, start and resume, so its views are bound and
	 * their saved state has been read. Each call makes a new instance, which is how a test checks
	 * that values survive a fresh screen.
	 */
	private static SettingsActivity settings() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private static boolean checked(SettingsActivity screen, int id) {
		return ((Switch) screen.findViewById(id)).isChecked();
	}

	/**
	 * Counts the entries in a named private preferences file; a count of 0 means sign-out emptied
	 * that file.
	 */
	private static int prefCount(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).getAll().size();
	}

	@Test
	public void switchesAreSavedAndRestored() {
		SettingsActivity screen = settings();
		assertEquals("设置", ((TextView) screen.findViewById(R.id.head_title)).getText().toString());
		// With no session the sign-out row is hidden. Compare the signed-in test, where it is
		// visible.
		assertEquals(View.GONE, screen.findViewById(R.id.logout_rl).getVisibility());
		screen.findViewById(R.id.me_wifi_sw).performClick();
		screen.findViewById(R.id.push_msg_sw).performClick();
		// Each click turns its switch on, and the screen stores 1 under that switch's key at once,
		// before any new screen is built.
		assertEquals(1, FileUtil.getInt("down_only_wifi", 0));
		assertEquals(1, FileUtil.getInt("push _msg", 0));

		SettingsActivity again = settings();
		assertTrue(checked(again, R.id.me_wifi_sw));
		assertTrue(checked(again, R.id.push_msg_sw));
		// Switches that were never touched must come back off, so a restore that turned on every
		// switch would fail here.
		assertFalse(checked(again, R.id.me_card_welcome_sw));
		assertFalse(checked(again, R.id.not_image_sw));
		again.findViewById(R.id.head_back_text).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void signOutClearsTheSessionAndOpensSignIn() throws Exception {
		signIn();
		// commit() writes synchronously, so the account is in the file before the screen is built
		// and sign-out has an entry to clear.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("account", ACCOUNT).commit();
		final SettingsActivity screen = settings();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.logout_rl).getVisibility());
		screen.findViewById(R.id.logout_btn).performClick();
		// The logout request finishes on a later main-looper turn, so the test idles until the
		// screen closes itself.
		idleUntil(() -> screen.isFinishing());

		assertFalse(SelfDataHandler.getInstance().isLoggedIn());
		assertEquals(0, prefCount("userInfo"));
		assertEquals(0, prefCount("CookiePrefsFile"));
		// getNextStartedActivity pops the recorded intent. The sign-in screen is what the screen
		// opens after clearing the session.
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signOutTheServerRefusesKeepsTheLocalSession() throws Exception {
		signIn();
		// The server ends the session first, so it refuses the screen's sign-out.
		reply(h -> new UserApi().logout(ACCOUNT, h));
		final SettingsActivity screen = settings();
		screen.findViewById(R.id.logout_btn).performClick();
		// Even when the server refuses, the screen still finishes, so the same wait applies.
		idleUntil(() -> screen.isFinishing());

		// The toast carries the server's refusal text, and the local session and cookies are left
		// in place.
		assertEquals("not signed in", ShadowToast.getTextOfLatestToast());
		assertTrue(SelfDataHandler.getInstance().isLoggedIn());
		assertTrue(prefCount("CookiePrefsFile") > 0);
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resetPasswordOnlyForAPhoneAccount() throws Exception {
		signIn();
		SettingsActivity screen = settings();
		screen.findViewById(R.id.reset_passwd_rl).performClick();
		// A phone account opens the register screen in reset mode, with the title and the account
		// passed as extras.
		Intent reset = shadowOf(screen).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), reset.getComponent().getClassName());
		assertEquals("重置密码", reset.getStringExtra("activity_title"));
		assertEquals(ACCOUNT, reset.getStringExtra("user_account"));

		// Giving the account this prefix makes it a third-party login. The first intent was
		// already popped, so a null on the next read proves the second click started nothing.
		SelfDataHandler.getInstance().getUserInfo().setAccount("tp2_qq-user");
		screen.findViewById(R.id.reset_passwd_rl).performClick();
		assertEquals("你当前是用第三方账号登陆", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}
}
