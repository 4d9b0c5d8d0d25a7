/*
 * Tests the mall's WebView screens for a signed-in user. load builds one screen and checks the URL
 * its WebView loaded, and that CookieManager holds a SKYSID cookie for that URL. The other tests
 * take the WebViewClient, the WebChromeClient and the JavaScript interface named android from the
 * shadow WebView and call them directly, as a page would. They then check the activity started,
 * the URL loaded, or the dialog shown and what reached the JsResult. The last test ends the
 * session on the server first, to see the address list ask for sign-in.
 */
package com.syvarix.skywing.mall;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.reply;
import static com.syvarix.skywing.StandInRule.signIn;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.api.MallApi;
import com.syvarix.skywing.api.UserApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The mall's web pages: each loads its page with the session's cookie, and the "android" bridge. */
@RunWith(RobolectricTestRunner.class)
public class MallPagesTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Before
	public void signedIn() throws Exception {
		signIn();
	}

	/**
	 * If no SKYSID cookie is stored for the loaded URL, the failure message names the screen and
	 * the cookie found.
	 */
	private static WebView load(Class<? extends Activity> page, int webViewId, String url) {
		Activity activity = Robolectric.buildActivity(page).setup().get();
		WebView webView = activity.findViewById(webViewId);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		String cookie = CookieManager.getInstance().getCookie(url);
		assertTrue(page.getSimpleName() + " cookie " + cookie, cookie != null && cookie.contains("SKYSID="));
		return webView;
	}

	@Test
	public void everyPageLoadsWithTheSessionCookie() {
		// The market and order list load from the mall host; the other three screens load from the
		// server host.
		String mall = "https://www.vrmall.example", server = "https://www.mall-server.example";
		load(SkyWingMarketActivity.class, R.id.market_wv, mall + MallApi.shopIndexPath);
		WebView orders = load(OrderListActivity.class, R.id.mall_wv, mall + MallApi.orderListPath);
		assertEquals("我的订单", ((TextView) orders.getRootView().findViewById(R.id.head_title)).getText());
		load(AwaitingPaymentActivity.class, R.id.market_wv, server + "/app/morder/towritepay.do");
		load(IncomingOrderActivity.class, R.id.mall_wv, server + MallApi.payableOrderListPath);
		load(AddressActivity.class, R.id.market_wv, server + "/app/muserAddress/tolist.do");

		// SkyWingWebViewActivity takes its URL from the url extra, so it is built apart from load,
		// without the cookie check.
		Intent page = new Intent().putExtra("url", "http://127.0.0.1/page.html");
		Activity web = Robolectric.buildActivity(SkyWingWebViewActivity.class, page).setup().get();
		WebView webView = web.findViewById(R.id.market_wv);
		assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());
		// The close text finishes the screen.
		web.findViewById(R.id.head_close_text).performClick();
		assertTrue(web.isFinishing());
	}

	/** A link to a foreign site opens outside the view that carries the bridge; the mall's own pages load in it. */
	@Test
	public void foreignLinksOpenOutsideTheBridgedView() {
		String own = "https://www.mall-server.example/app/morder/detail.do", foreign = "https://elsewhere.example/";
		// Each entry pairs a screen class with the id of its WebView.
		Object[][] pages = { { SkyWingMarketActivity.class, R.id.market_wv }, { OrderListActivity.class, R.id.mall_wv },
				{ AwaitingPaymentActivity.class, R.id.market_wv }, { IncomingOrderActivity.class, R.id.mall_wv },
				{ AddressActivity.class, R.id.market_wv } };
		for (Object[] page : pages) {
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<? extends Activity>) page[0]).setup().get();
			WebView webView = activity.findViewById((Integer) page[1]);
			String first = shadowOf(webView).getLastLoadedUrl();
			// Returning true means the WebView does not load the link itself, and the next line
			// checks that the loaded URL is unchanged.
			assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, foreign));
			assertEquals(first, shadowOf(webView).getLastLoadedUrl());
			Intent outside = shadowOf(activity).getNextStartedActivity();
			// The message names the screen and the intent; a null intent gives a null action, so
			// the assertion fails instead of throwing.
			assertEquals(page[0] + " " + outside, Intent.ACTION_VIEW, outside == null ? null : outside.getAction());
			assertEquals(foreign, outside.getDataString());
			// A link on the mall server's own host is loaded into the same WebView.
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, own);
			assertEquals(own, shadowOf(webView).getLastLoadedUrl());
		}
	}

	@Test
	public void bridgeOpensTheCashierAndSignIn() {
		SkyWingMarketActivity market = Robolectric.buildActivity(SkyWingMarketActivity.class).setup().get();
		WebView webView = market.findViewById(R.id.market_wv);
		// The interface is fetched by the name pages use for it, android.
		SkyWingMarketActivity.JavaScriptinterface android =
				(SkyWingMarketActivity.JavaScriptinterface) shadowOf(webView).getJavascriptInterface("android");

		// Calls the bridge method as a page would; it starts the cashier with the order number and
		// price as extras.
		android.toPayForAndroid("SO1001", "99.00");
		Intent cashier = shadowOf(market).getNextStartedActivity();
		assertEquals(CashierActivity.class.getName(), cashier.getComponent().getClassName());
		assertEquals("SO1001", cashier.getStringExtra("orderNo"));
		assertEquals("99.00", cashier.getStringExtra("price"));

		// Sign-in through the bridge also finishes the market screen.
		android.toLoginForAndroid();
		assertEquals(LoginActivity.class.getName(), shadowOf(market).getNextStartedActivity().getComponent().getClassName());
		assertTrue(market.isFinishing());
	}

	@Test
	public void pageAlertShowsADialog() {
		SkyWingMarketActivity market = Robolectric.buildActivity(SkyWingMarketActivity.class).setup().get();
		WebView webView = market.findViewById(R.id.market_wv);
		// the client the page's alerts reach
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "库存不足", new JsResult(result -> { })));
		// onJsAlert returning true means the screen handles the alert itself, here with an
		// AlertDialog that shows the page's message unchanged.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("库存不足", shadowOf(dialog).getMessage());
	}

	@Test
	public void pageConfirmWaitsForTheUsersAnswer() {
		SkyWingMarketActivity market = Robolectric.buildActivity(SkyWingMarketActivity.class).setup().get();
		WebView webView = market.findViewById(R.id.market_wv);
		// A one-element array lets the lambda record the confirm, since captured locals have to be
		// effectively final.
		final boolean[] confirmed = { false };
		JsResult result = new JsResult(r -> confirmed[0] = true);
		assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "确认删除？", result));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确认删除？", shadowOf(dialog).getMessage());
		// The dialog is shown without answering, so the page waits until a button is pressed.
		assertFalse(confirmed[0]);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs the work the click posted before the result is checked.
		shadowOf(getMainLooper()).idle();
		// The negative button cancels the JsResult and does not confirm it.
		assertTrue(shadowOf(result).wasCancelled());
		assertFalse(confirmed[0]);
	}

	@Test
	public void pagePromptTakesWhatTheUserTypes() {
		SkyWingMarketActivity market = Robolectric.buildActivity(SkyWingMarketActivity.class).setup().get();
		WebView webView = market.findViewById(R.id.market_wv);
		final boolean[] answered = { false };
		JsPromptResult result = new JsPromptResult(r -> answered[0] = true);
		assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "", "购买数量", "1", result));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("购买数量", shadowOf(dialog).getMessage());
		assertFalse(answered[0]);
		// The dialog's view is the input field, filled with the page's default value 1.
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals("1", input.getText().toString());
		input.setText("2");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(answered[0]);
		// The positive button confirms the prompt with the typed text, 2.
		assertEquals("2", result.getStringResult());
	}

	@Test
	public void addressListAsksToSignInWhenTheServerEndedTheSession() throws Exception {
		// Runs UserApi.logout for StandInRule.ACCOUNT through reply, so the server has ended the
		// session before the address screen opens.
		reply(h -> new UserApi().logout(StandInRule.ACCOUNT, h));
		AddressActivity address = Robolectric.buildActivity(AddressActivity.class).setup().get();
		// onRefresh is called directly to send the list request.
		address.onRefresh();
		// The expected text comes from getString, so the check follows the please_login string
		// resource.
		idleUntil(() -> address.getString(R.string.please_login).equals(ShadowToast.getTextOfLatestToast()));
	}
}
