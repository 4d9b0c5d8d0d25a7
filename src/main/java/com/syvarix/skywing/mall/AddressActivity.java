/*
 * Shows the user's address list from the mall server in a WebView, next to a paged list view.
 * onCreate first fills the list from locally held JSON and then calls initWebView, which syncs
 * cookies for the list URL and loads it. The list's paging and refresh callbacks go through
 * loadPage to AddressApi, 15 items at a time. In-page links are routed through
 * MallApi.loadMallPage. The page can call toLoginForAndroid through the "android" bridge to swap
 * this screen for login. Back steps through WebView history before closing the screen.
 */
package com.syvarix.skywing.mall;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.framework.utility.LocalDataHolder;
import com.syvarix.framework.widget.JSONArrayAdapter;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.LoginActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.api.AddressApi;
import com.syvarix.skywing.api.AuthJsonHandler;
import com.syvarix.skywing.api.MallApi;
import com.syvarix.skywing.widget.MallWebChromClient;
import com.syvarix.skywing.widget.ReflashPagerListView;

@SuppressLint("SetJavaScriptEnabled")
public class AddressActivity extends BaseActivity implements View.OnClickListener,
		ReflashPagerListView.ReflashPagerListener {
	@ViewInjector(id = R.id.head_back, click = true)
	private View headBack;
	@ViewInjector(id = R.id.list)
	private ReflashPagerListView list;

	/* 返回按钮 */
	@ViewInjector(id = R.id.head_back_text, click = true)
	private TextView mHeadBackTxt;
	/* 列表的标题 */
	@ViewInjector(id = R.id.head_title, click = true)
	private TextView mHeadTitlTxt;
	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadRightBtn;
	@ViewInjector(id = R.id.market_wv, click = true)
	private WebView mWebView;
	private LocalDataHolder localDataHolder;
	/**
	 * Page last requested through loadPage; starts at 1, and reload and refresh reset it to 1.
	 */
	private int pageIndex = 1;
	private AddressApi addressApi = new AddressApi();
	/**
	 * Shared by every loadPage call; both outcomes dismiss the progress indicator, and only
	 * success also runs AuthJsonHandler's own handling.
	 */
	private AuthJsonHandler responseHandler = new AuthJsonHandler(this) {

		@Override
		public void onFailure(Throwable error) {
			hideProgress();
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			super.onSuccess(statusCode, response);
			hideProgress();
		}

	};

	/**
	 * Stores the page number before requesting it, so loadPage(3) leaves pageIndex at 3 and asks
	 * AddressApi for page 3 with a page size of 15.
	 */
	private void loadPage(int pageIndex) {
		this.pageIndex = pageIndex;
		addressApi.getAddress(pageIndex, 15, responseHandler);
	}

	/** 初始化控件 **/
	private void initWebView() {
		MarketWebViewClient webViewClient = new MarketWebViewClient();
		mWebView.setWebViewClient(webViewClient);
		MallWebChromClient mallWebChromClient = new MallWebChromClient(this);
		mWebView.setWebChromeClient(mallWebChromClient);
		mWebView.addJavascriptInterface(new JavaScriptinterface(), "android");
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);// 设置缓存
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Cookies are synced for the exact URL before loadUrl runs, so they are in place when the
		// page request starts.
		mallApi = new MallApi();
		mallApi.syncCookies(getApplicationContext(),
				"https://www.mall-server.example/app/muserAddress/tolist.do");
		mWebView.loadUrl("https://www.mall-server.example/app/muserAddress/tolist.do");
	}

	/**
	 * Assigned in initWebView, so it stays null until onCreate has reached that call.
	 */
	private MallApi mallApi;

	// 复写WebViewClient类
	private class MarketWebViewClient extends WebViewClient {
		// 覆写shouldOverrideUrlLoading方法，使点击商城自己的链接后不使用其他的浏览器打开（其他网站的链接在外部打开）。
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is handed to MallApi.loadMallPage, and returning true keeps the
			// WebView from loading the URL itself.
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
			// Bridge methods are called on a WebView background thread, so starting and finishing
			// activities is posted to the UI thread.
			AddressActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(getApplicationContext(),
							LoginActivity.class);
					AddressActivity.this.startActivity(intent);
					// Finishing here drops this screen from the back stack, so backing out of
					// login does not return to it.
					AddressActivity.this.finish();
				}
			});
		}
	}

	@Override
	public void onLoadPage(int nextPage) {
		loadPage(nextPage);
	}

	@Override
	public void onReload() {
		loadPage(1);
	}

	@Override
	public void onRefresh() {
		loadPage(1);
	}

	@Override
	public void finish() {
		((ViewGroup) this.getWindow().getDecorView()).removeAllViews();
		super.finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
		case R.id.head_back_text:
			// Both back views step through web history first and close the screen only when the
			// WebView cannot go back.
			if (mWebView.canGoBack() == true) {
				mWebView.goBack();
			} else {
				finish();
			}

			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeadRightBtn.setVisibility(View.GONE);
		list.setCallbacks(this, this);
		JSONArrayAdapter adapter = new JSONArrayAdapter(this, AddressCell.class);
		list.setAdapter(adapter);
		localDataHolder = new LocalDataHolder(getPreferences(MODE_PRIVATE));
		// A null result means nothing was saved under the "AddressActivity" key, and the adapter
		// is left empty.
		JSONArray contacts = (JSONArray) localDataHolder.getHoldData("AddressActivity");
		if (contacts != null) {
			adapter.addAll(contacts);
			adapter.notifyDataSetChanged();
		}
		initWebView();
	}

	/** 按手机的返回按钮时网页后退 **/

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed only while web history exists; otherwise it goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack() == true) {
			mWebView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
