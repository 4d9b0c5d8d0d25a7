/*
 * Shows the mall's order list in a WebView after copying the app's cookies for that page's URL, so
 * the page opens with the user's session. Page script can call back into the app through an object
 * named "android" to open the login screen or the cashier. Link navigation inside the page goes to
 * MallApi.loadMallPage instead of the WebView's own loading. The header back control walks back
 * through WebView history and only closes the screen from the first page.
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

public class OrderListActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInjector(id = R.id.head_back, click = true)
	private View $head_back;
	@ViewInjector(id = R.id.head_title)
	private TextView $head_title;
	@ViewInjector(id = R.id.head_back_text, click = true)
	private View mHeadBackTxt;
	@ViewInjector(id = R.id.mall_wv, click = true)
	private WebView mWebView;
	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadRightImage;
	private MallApi mallApi;

	@Override
	public void finish() {
		// Empties the window's decor view before the normal finish, so the WebView and header are
		// detached from the window as the screen closes.
		ViewGroup viewGroup = ((ViewGroup) getWindow().getDecorView());
		viewGroup.removeAllViews();
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
		case R.id.head_back_text:
			// While the WebView has an earlier page, back returns to it; only with no history left
			// does the header back close the activity.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
			break;
		default:
			break;
		}

	}
	
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		$head_title.setText(getString(R.string.my_order));
		mHeadRightImage.setVisibility(View.GONE);
		
		WebSettings webSettings = mWebView.getSettings();
		mallApi = new MallApi();
		// The page URL is the fixed mall host plus the order list path, and this same string is
		// given to syncCookies so the cookies match the page loaded below.
		String url = "https://www.vrmall.example" + MallApi.orderListPath;
		mallApi.syncCookies(getApplicationContext(), url);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);
		mWebView.loadUrl(url);
		MarketWebViewClient webViewClient=new MarketWebViewClient();
		mWebView.setWebViewClient(webViewClient);
		// Page script reaches the inner class under the name "android", for example
		// android.toPayForAndroid(no, price).
		mWebView.addJavascriptInterface(new JavaScriptinterface(),"android");
		
	}

	class JavaScriptinterface {
		@JavascriptInterface
		public void toLoginForAndroid() {
			// JavascriptInterface methods run off the UI thread, so starting LoginActivity and
			// finishing are posted to the main thread.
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
		public void toPayForAndroid(String no, String price) {
			SkyWingLog.logDebug("html no=" + no);
			// The cashier opens only when both the order number and the price are non-empty;
			// otherwise the call is logged and ignored.
			if (!TextUtils.isEmpty(no) && !TextUtils.isEmpty(price)) {
				Intent intent = new Intent(getApplicationContext(),
						CashierActivity.class);
				intent.putExtra("orderNo", no);
				intent.putExtra("price", price);
				startActivity(intent);
			}
		}
	}
	private class MarketWebViewClient extends WebViewClient {		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView not to load the URL itself; MallApi.loadMallPage
			// decides what to do with it.
			MallApi.loadMallPage(view, url);
			return true;
		}
		
	}

}
