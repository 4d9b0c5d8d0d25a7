/*
 * Tests CashierActivity for a signed-in user. Paying order SO1001 by Alipay or by WeChat ends on a
 * failure result screen, and the server refuses order SO1002 with a toast. cashier builds the
 * screen from an intent carrying the order number and a price. Each payment route is followed
 * across screens by taking the next started intent and building the activity it names:
 * PayResultActivity for Alipay and WXPayEntryActivity for WeChat, both checked by
 * assertFailureView.
 */
package com.syvarix.skywing.mall;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.signIn;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.syvarix.skywing.IndexActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Paying an order: both routes end unpaid on the failure view; an order the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class CashierActivityTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Before
	public void signedIn() throws Exception {
		// Runs before each test, so every cashier opens for a signed-in account.
		signIn();
	}

	private static CashierActivity cashier(String orderNo) {
		// The price travels as a string and is shown with a ￥ prefix, as the first test checks.
		Intent order = new Intent().putExtra("orderNo", orderNo).putExtra("price", "99.00");
		return Robolectric.buildActivity(CashierActivity.class, order).setup().get();
	}

	/** The failure view both result screens show. */
	private static void assertFailureView(Activity result) {
		assertEquals("支付失败", text(result, R.id.deal_result_tv));
		assertEquals("重新支付", text(result, R.id.deal_complete_btn));
		assertEquals(View.VISIBLE, result.findViewById(R.id.deal_backhome_btn).getVisibility());
		assertEquals(View.INVISIBLE, result.findViewById(R.id.delivery_time_tv).getVisibility());
	}

	@Test
	public void alipayEndsUnpaidAndBackHomeOpensTheMainScreen() throws Exception {
		final CashierActivity cashier = cashier("SO1001");
		assertEquals("￥99.00", text(cashier, R.id.please_checkout));
		assertEquals("收银台", text(cashier, R.id.head_title));
		cashier.findViewById(R.id.alipay_rl).performClick();
		// The cashier finishes once the payment attempt comes back, so waiting on isFinishing
		// waits for the whole round trip.
		idleUntil(() -> cashier.isFinishing());

		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(cashier).getNextStartedActivity();
		assertEquals(PayResultActivity.class.getName(), next.getComponent().getClassName());
		// The default here is true, so only an explicit false passes.
		assertFalse(next.getBooleanExtra("status", true));
		assertEquals("6001", next.getStringExtra("resultCode"));

		PayResultActivity result = Robolectric.buildActivity(PayResultActivity.class, next).setup().get();
		assertFailureView(result);
		// The result screen shows the resultDec extra unchanged in deal_price_tv.
		assertEquals(next.getStringExtra("resultDec"), text(result, R.id.deal_price_tv));
		result.findViewById(R.id.deal_backhome_btn).performClick();
		// Back home opens IndexActivity, and the result screen finishes.
		assertEquals(IndexActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		assertTrue(result.isFinishing());
	}

	@Test
	public void weChatPayEndsUnpaidAndItsButtonsOpenTheMainScreenAndTheOrders() throws Exception {
		final CashierActivity cashier = cashier("SO1001");
		cashier.findViewById(R.id.cashier_wechatpay_rl).performClick();
		// The WeChat route also finishes the cashier, having started WXPayEntryActivity with the
		// answer.
		idleUntil(() -> cashier.isFinishing());

		Intent answer = shadowOf(cashier).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
		// That intent is built into WXPayEntryActivity, which shows the same failure view as
		// PayResultActivity.
		WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
		assertFailureView(result);
		assertTrue(text(result, R.id.deal_price_tv).startsWith("支付结果："));
		result.findViewById(R.id.deal_backhome_btn).performClick();
		assertEquals(IndexActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		// Here deal_complete_btn opens OrderListActivity; each click's intent is taken in turn, so
		// the two checks do not mix.
		result.findViewById(R.id.deal_complete_btn).performClick();
		assertEquals(OrderListActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		assertTrue(result.isFinishing());
	}

	@Test
	public void anOrderTheServerRefusesStaysOnTheCashier() throws Exception {
		// SO1002 is awaiting goods: already paid for, so not payable.
		final CashierActivity cashier = cashier("SO1002");
		cashier.findViewById(R.id.cashier_wechatpay_rl).performClick();
		// Any toast ends the wait, and its text is checked afterwards.
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("no such order awaiting payment", ShadowToast.getTextOfLatestToast());
		// The refusal leaves the cashier open and starts no other screen.
		assertFalse(cashier.isFinishing());
		assertNull(shadowOf(cashier).getNextStartedActivity());
	}
}
