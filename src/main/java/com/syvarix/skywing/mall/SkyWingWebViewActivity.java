/*
 * Shows any page whose address arrives in the "url" intent extra, in a WebView with the same
 * settings as the market screen but without copying cookies first. Every link is loaded back into
 * the same WebView. The "android" script object offers one method, toTest. Header back steps
 * through WebView history, and the close text finishes at once.
 */
package com.syvarix.skywing.mall;

import android.annotation.SuppressLint;
import android.os.Bundle;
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
import com.syvarix.skywing.R;
import com.syvarix.skywing.widget.MallWebChromClient;

@SuppressLint("JavascriptInterface")
public class SkyWingWebViewActivity extends BaseActivity implements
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
	@ViewInjector(id = R.id.head_close_text, click = true)
	private TextView mHeadCloseTv;

	@Override
	public void finish() {
		// Removes all views from the window's decor view before the normal finish.
		ViewGroup viewGroup = ((ViewGroup) getWindow().getDecorView());
		viewGroup.removeAllViews();
		super.finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
		case R.id.head_back_text:
			// Back returns to the previous page while one exists; only on the first page does it
			// close the screen.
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
		// Close text shown and right header image hidden, matching the market screen's header.
		mHeadCloseTv.setVisibility(View.VISIBLE);
		mHeadRightImage.setVisibility(View.GONE);
		MarketWebViewClient webViewClient = new MarketWebViewClient();
		mWebView.setWebViewClient(webViewClient);
		mWebView.setWebChromeClient(new MallWebChromClient(this));
		mWebView.addJavascriptInterface(new JavaScriptinterface(), "android");
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		// Cache, database and DOM storage are enabled for pages that keep data in web storage.
		webSettings.setAppCacheEnabled(true);		
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		/** 设置可以打开窗口 */
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The address comes only from the "url" extra, so the caller decides which page opens; no
		// cookies are synced for it.
		String url = getIntent().getStringExtra("url");

		mWebView.loadUrl(url);		
	}

	/**
	 * Registered as "android"; toTest is the only method page script can call on it.
	 */
	class JavaScriptinterface {
		@JavascriptInterface
		public void toTest() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}
	}

	private class MarketWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads each link in this same WebView and returns true, so navigation never leaves
			// this screen.
			view.loadUrl(url);
			return true;
		}

	}

}
