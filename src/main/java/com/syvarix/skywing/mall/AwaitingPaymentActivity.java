/*
 * Loads the pending-payment order page in a WebView after syncing its cookies, and routes in-page
 * links through MallApi.loadMallPage. The page reaches native code through the "android" bridge.
 * toLoginForAndroid opens login, and toPayForAndroid hands an order number and price to
 * CashierActivity. A tap on the WebView itself also opens CashierActivity, but without those
 * extras.
 */
package com.syvarix.skywing.mall;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.api.MallApi;
import com.syvarix.skywing.util.SkyWingLog;

@SuppressLint("JavascriptInterface")
public class AwaitingPaymentActivity extends BaseActivity implements View.OnClickListener{
	@ViewInjector(id = R.id.head_back, click = true)
	private View headBack;
	/* 返回按钮 */
	@ViewInjector(id = R.id.head_back_text, click = true)
	private View mHeadBackTxt;
	/* 列表的标题 */
	@ViewInjector(id = R.id.head_title)
	private TextView headTitle;
	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadRightImage;
	@ViewInjector(id = R.id.market_wv, click = true)
	private WebView mWebView;
	private MallApi mallApi;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
		case R.id.head_back_text:
			finish();
			break;
		// Reached through the listener set at the end of onCreate; this path starts
		// CashierActivity with no orderNo or price extras.
		case R.id.market_wv:
			Intent cashierIntent = new Intent(this,
					CashierActivity.class);

			startActivity(cashierIntent);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeadRightImage.setVisibility(View.GONE);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);
		String url="https://www.mall-server.example/app/morder/towritepay.do";
		mallApi = new MallApi();
		// Cookies for the URL are synced before it is loaded.
		mallApi.syncCookies(getApplicationContext(), url);
		mWebView.loadUrl(url);
		/* 商城自己的页面不用手机自带的浏览器打开 */
		mWebView.setWebViewClient(new MarketWebViewClient());
		mWebView.addJavascriptInterface(new JavaScriptinterface(), "android");	
		mWebView.setOnClickListener(this);
	}
	// 复写WebViewClient类
	private class MarketWebViewClient extends WebViewClient {
		// 覆写shouldOverrideUrlLoading方法，使点击商城自己的链接后不使用其他的浏览器打开（其他网站的链接在外部打开）。
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MallApi.loadMallPage(view, url);
			return true;
		}

	}
	class JavaScriptinterface {
		private JavaScriptinterface() {
		}

		// js调用此方法
		@JavascriptInterface
		public void toLoginForAndroid() {
			AwaitingPaymentActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent(getApplicationContext(),
							LoginActivity.class);
					// Unlike the pay path, this leaves the current screen open beneath login.
					AwaitingPaymentActivity.this.startActivity(intent);
				}
			});
		}

		@JavascriptInterface
		public void toPayForAndroid(final String orderNo,final String price) {
			SkyWingLog.logDebug("market no=" + orderNo  + ":price=" + price);
			// Both values must be non-empty; for example orderNo "A1" with an empty price only
			// logs the call and does nothing else.
			if (!TextUtils.isEmpty(orderNo) && !TextUtils.isEmpty(price)) {
		
				// Bridge calls arrive off the UI thread, so the activity switch is posted to it.
				AwaitingPaymentActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Intent cashierIntent = new Intent(getApplicationContext(),
								CashierActivity.class);
						cashierIntent.putExtra("orderNo", orderNo);
						cashierIntent.putExtra("price", price);
						AwaitingPaymentActivity.this.startActivity(cashierIntent);
						// The cashier replaces this screen, so going back from the cashier skips
						// this page.
						AwaitingPaymentActivity.this.finish();
					}
				});


			}
		}
	}
}
