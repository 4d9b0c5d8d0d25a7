/*
 * Opens the mall shop index in a WebView after copying the app's cookies for that URL. The WebView
 * and Chrome clients and the "android" script object are installed before the page loads, so the
 * first page can already use them. Page script can ask the app to open login or the cashier. Link
 * navigation is handed to MallApi.loadMallPage. Header back steps through WebView history, while
 * the close text ends the screen at once.
 */
package com.syvarix.skywing.mall;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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
import com.syvarix.skywing.widget.MallWebChromClient;

@SuppressLint("JavascriptInterface")
public class SkyWingMarketActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInjector(id = R.id.head_back, click = true)
	private View $head_back;
	@ViewInjector(id = R.id.head_title)
	private TextView $head_title;
	@ViewInjector(id = R.id.head_back_text, click = true)
	private View mHeadBackTxt;
	@ViewInjector(id = R.id.market_wv, click = true)
	private WebView mWebView;
	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadRightImage;
	/**
	 * Made visible in onCreate; tapping it finishes the activity regardless of WebView history.
	 */
	@ViewInjector(id = R.id.head_close_text, click = true)
	private TextView mHeadCloseTv;
	private MallApi mallApi;

	@Override
	public void finish() {
		// Detaches every view from the window before the normal finish.
		ViewGroup viewGroup = ((ViewGroup) getWindow().getDecorView());
		viewGroup.removeAllViews();
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
		case R.id.head_back_text:
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
			break;
		case R.id.head_close_text:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeadCloseTv.setVisibility(View.VISIBLE);
		mHeadRightImage.setVisibility(View.GONE);
		// Everything that shapes page loading is set up first, and loadUrl is the last step.
		MarketWebViewClient webViewClient = new MarketWebViewClient();
		mWebView.setWebViewClient(webViewClient);
		mWebView.setWebChromeClient(new MallWebChromClient(this));
		mWebView.addJavascriptInterface(new JavaScriptinterface(), "android");
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		// App cache, database and DOM storage are switched on so page scripts that keep data in
		// web storage keep working; LOAD_DEFAULT lets the cache follow the server's HTTP caching
		// rules.
		webSettings.setAppCacheEnabled(true);		
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		/** 设置可以打开窗口 */
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mallApi = new MallApi();
		// Fixed mall host plus the shop index path; the same string is passed to syncCookies
		// before loading.
		String url = "https://www.vrmall.example" + MallApi.shopIndexPath;
		mallApi.syncCookies(getApplicationContext(), url);
		mWebView.loadUrl(url);		
	}

	class JavaScriptinterface {
		@JavascriptInterface
		public void toLoginForAndroid() {
			// Called from the JavaScript thread, so opening LoginActivity and finishing are posted
			// to the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent(getApplicationContext(),
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			});

		}

		@JavascriptInterface
		public void toPayForAndroid(final String no, final String price) {
			SkyWingLog.logDebug("market no=" + no + ":price=" + price);
			// Both values must be non-empty to open the cashier; they are final so the posted
			// Runnable can capture them.
			if (!TextUtils.isEmpty(no) && !TextUtils.isEmpty(price)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(getApplicationContext(),
								CashierActivity.class);
						intent.putExtra("orderNo", no);
						intent.putExtra("price", price);
						startActivity(intent);
					}
				});

			}
		}
	}

	private class MarketWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the link itself; MallApi.loadMallPage
			// takes over.
			MallApi.loadMallPage(view, url);
			return true;
		}

	}

}
