/*
 * Builds the account info, about and web view screens under Robolectric and checks what they show
 * and how their header buttons act. The account screen reads the user and login flag from the
 * SelfDataHandler singleton, so these are set before the activity is built. With no user set, it
 * offers sign-in and leaves the name empty.
 */
package com.syvarix.skywing;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.syvarix.skywing.model.UserInfo;
import com.syvarix.skywing.util.SelfDataHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void accountInfoShowsTheNameAndLoadsTheAvatar() throws Exception {
		UserInfo user = new UserInfo();
		user.setAccount("13800000001");
		user.setNickName("Test Pilot");
		user.setIconUrl(standIn.base + "/files/u_13800000001.png");
		SelfDataHandler.getInstance().setUserInfo(user);
		SelfDataHandler.getInstance().setLoggedIn(true);

		AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
		assertEquals(info.getString(R.string.person_info), text(info, R.id.head_title));
		// The nick name, not the account number, is expected in phone_value_txt.
		assertEquals("Test Pilot", text(info, R.id.phone_value_txt));
		ImageView avatar = info.findViewById(R.id.userContactBadge);
		// A drawable is there at once; idleUntil then waits until a BitmapDrawable, the loaded
		// avatar, replaces it.
		assertNotNull(avatar.getDrawable());
		idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void accountInfoWithoutAUserOffersToSignIn() {
		AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
		assertEquals(info.getString(R.string.immediately_login), text(info, R.id.logout_btn));
		assertEquals("", text(info, R.id.phone_value_txt));
		// Even without a user the badge has a drawable.
		assertNotNull(((ImageView) info.findViewById(R.id.userContactBadge)).getDrawable());
	}

	@Test
	public void aboutShowsTheVersionName() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(about.getString(R.string.about), text(about, R.id.head_title));
		// V1.0 is the version text the screen must show.
		assertEquals("V1.0", text(about, R.id.about_version_txt));
		about.findViewById(R.id.head_back).performClick();
		// head_back must finish the screen.
		assertTrue(about.isFinishing());
	}

	@Test
	public void webViewLoadsItsUrlExtraAndReloadsIt() {
		String url = standIn.base + "/files/page.html";
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("url", url)).setup().get();
		// The url extra must be the last URL the WebView loaded.
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		web.findViewById(R.id.head_reflash).performClick();
		// One click on head_reflash must give exactly one reload.
		assertEquals(1, shadowOf((WebView) web.findViewById(R.id.webview)).getReloadInvocations());
	}
}
