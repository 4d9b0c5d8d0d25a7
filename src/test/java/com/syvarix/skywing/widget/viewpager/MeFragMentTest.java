/*
 * Tests the me tab inside a bare FragmentActivity, and MeActivity on its own, against the server
 * StandInRule runs. showTab builds the host and adds the fragment, and opens and row click views
 * and return the class name of the next started activity, so those two need showTab to have run.
 * Signing in, replying to UserApi calls, and pausing then resuming the host move the tab between
 * signed-in, signed-out and order badge states; one test removes the tab before its request
 * returns.
 */
package com.syvarix.skywing.widget.viewpager;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilFinished;
import static com.syvarix.skywing.StandInRule.reply;
import static com.syvarix.skywing.StandInRule.signIn;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvarix.framework.http.QHttpClient;
import com.syvarix.skywing.AboutActivity;
import com.syvarix.skywing.AccountInfoActivity;
import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.api.UserApi;
import com.syvarix.skywing.mall.AddressActivity;
import com.syvarix.skywing.mall.AwaitingPaymentActivity;
import com.syvarix.skywing.mall.IncomingOrderActivity;
import com.syvarix.skywing.mall.OrderListActivity;
import com.syvarix.skywing.me.MeActivity;
import com.syvarix.skywing.me.MessageListActivity;
import com.syvarix.skywing.me.SettingsActivity;
import com.syvarix.skywing.me.UsingHelpActivity;
import com.syvarix.skywing.mall.SkyWingMarketActivity;
import com.syvarix.skywing.util.SelfDataHandler;
import com.umeng.fb.FeedbackStandInActivity;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The "me" tab, hosted by a plain FragmentActivity, and MeActivity, its screen of its own. */
@RunWith(RobolectricTestRunner.class)
public class MeFragMentTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Set by showTab and read by opens and row; null until showTab runs.
	 */
	private ActivityController<FragmentActivity> host;
	private MeFragMent me;

	private void showTab() {
		host = Robolectric.buildActivity(FragmentActivity.class).setup();
		me = MeFragMent.newInstance(4);
		// commitNow attaches the fragment before returning, so getView is ready as soon as showTab
		// ends.
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commitNow();
	}

	/**
	 * getNextStartedActivity takes the intent off Robolectric's list, so each opens call sees only
	 * the activity its own click started.
	 */
	private String opens(int id) {
		me.getView().findViewById(id).performClick();
		return shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName();
	}

	/** Clicks the settings row labelled label; the screen it opens, or null. */
	private String row(String label) {
		// Builds each row anew and matches its me_lable_text; a row whose click starts nothing
		// returns null, while a label with no row fails with an AssertionError.
		ListView list = (ListView) me.getView().findViewById(R.id.me_setting_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (label.equals(text(row, R.id.me_lable_text))) {
				row.performClick();
				android.content.Intent next = shadowOf(host.get()).getNextStartedActivity();
				return next == null ? null : next.getComponent().getClassName();
			}
		}
		throw new AssertionError("no row " + label);
	}

	private String account() {
		return text(me.getView(), R.id.user_account_txt);
	}

	@Test
	public void signedInShowsTheNameOrderBadgesAndRows() throws Exception {
		signIn();
		showTab();
		// The wait covers both the account name and the goods badge, so the pay badge check below
		// reads loaded values.
		idleUntil(() -> "Test Pilot".equals(account()) && me.goodsBadge.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, me.payBadge.getVisibility());
		// The server reports one order awaiting payment and one awaiting goods.
		assertEquals("1", me.payBadge.getText().toString());
		assertEquals("1", me.goodsBadge.getText().toString());

		assertEquals(AccountInfoActivity.class.getName(), opens(R.id.me_contact_rl));
		assertEquals(SkyWingMarketActivity.class.getName(), opens(R.id.me_buy_glass_rl));
		assertEquals(OrderListActivity.class.getName(), opens(R.id.me_all_order_tv));
		assertEquals(AwaitingPaymentActivity.class.getName(), opens(R.id.me_wait_pay_tv));
		assertEquals(IncomingOrderActivity.class.getName(), opens(R.id.me_wait_goods_tv));
		assertEquals(AwaitingPaymentActivity.class.getName(), opens(R.id.me_payment_iv));
		assertEquals(IncomingOrderActivity.class.getName(), opens(R.id.me_wait_goods_iv));
		assertEquals(AddressActivity.class.getName(), opens(R.id.me_goods_addr_iv));
		assertEquals(MessageListActivity.class.getName(), opens(R.id.me_msg_rl));

		assertEquals(FeedbackStandInActivity.class.getName(), row("意见反馈"));
		assertEquals(AboutActivity.class.getName(), row("关于"));
		assertEquals(SettingsActivity.class.getName(), row("设置"));
		assertEquals(UsingHelpActivity.class.getName(), row("帮助"));
		// The update check row starts no activity; its answer comes later as a toast, so it is
		// waited for.
		assertEquals(null, row("检查更新"));
		idleUntil(() -> "没有更新".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anOrderCountOfZeroHidesItsBadge() throws Exception {
		signIn();
		showTab();
		idleUntil(() -> me.payBadge.getVisibility() == View.VISIBLE);

		// The same session signs in as a new QQ user, who has no orders; the tab reloads on resume.
		reply(h -> new UserApi().postThirdPartyLogin(2, "qq-zero", "Zero", "", "", h, "0", 1));
		host.pause().resume();
		idleUntil(() -> "Zero".equals(account()));
		// With counts of zero both badges go to GONE rather than showing 0.
		idleUntil(() -> me.payBadge.getVisibility() == View.GONE);
		assertEquals(View.GONE, me.goodsBadge.getVisibility());
	}

	@Test
	public void signedOutAsksToSignIn() throws Exception {
		showTab();
		idleUntil(() -> "立即登录".equals(account()));
		assertEquals(LoginActivity.class.getName(), opens(R.id.me_contact_rl));
	}

	@Test
	public void signingOutPutsBackTheDefaultAvatar() throws Exception {
		signIn();
		showTab();
		ImageView avatar = (ImageView) me.getView().findViewById(R.id.userContactBadge);
		// Waiting for the loaded bitmap first means the check after logout tells a reset apart
		// from an avatar that never loaded.
		idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);

		reply(h -> new UserApi().logout(StandInRule.ACCOUNT, h));
		host.pause().resume();
		idleUntil(() -> "立即登录".equals(account()));
		// After logout and a resume, the avatar is no longer a BitmapDrawable.
		assertFalse(avatar.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aReplyAfterTheTabIsGoneIsTakenQuietly() throws Exception {
		// The completed count of QHttpClient's static pool is read before the tab exists, so
		// idleUntilFinished can wait for the tab's request to complete after the tab is removed.
		ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(QHttpClient.class, "threadPool");
		long done = requests.getCompletedTaskCount();
		showTab();
		host.get().getSupportFragmentManager().beginTransaction().remove(me).commitNow();
		idleUntilFinished(requests, done);
		// The test passes when the late reply throws nothing, and the session is still signed out.
		assertFalse(SelfDataHandler.getInstance().isLoggedIn());
	}

	@Test
	public void meActivityRowsOpenTheMallAndSignIn() {
		// MeActivity is signed out here, so the contact row leads to LoginActivity, and settings
		// row 3, built from the adapter, opens AboutActivity.
		MeActivity screen = Robolectric.buildActivity(MeActivity.class).setup().get();
		assertEquals("我的", ((TextView) screen.findViewById(R.id.head_title)).getText().toString());
		screen.findViewById(R.id.me_payment_iv).performClick();
		assertEquals(AwaitingPaymentActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.me_contact_rl).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		ListView list = (ListView) screen.findViewById(R.id.me_setting_list);
		list.getAdapter().getView(3, null, list).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
