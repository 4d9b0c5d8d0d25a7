package com.syvarix.skywing.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.http.PersistentCookieStore;

import org.apache.http.cookie.Cookie;

/** The mall: paying an order, the order counts, and the session of the mall's web pages. */
public class MallApi extends BaseApi {

	/** Paths of the mall's web pages, appended to the mall's host. */
	public static final String shopIndexPath = "/app/mshop/index.do";
	public static final String orderListPath = "/app/morder/tolist.do";
	public static final String payableOrderListPath = "/app/morder/topaylist.do";

	/**
	 * Loads url in view when it is one of the mall's own pages (https, on the mall's hosts); any other
	 * page opens outside the app, away from the "android" bridge of the mall's views.
	 */
	public static void loadMallPage(WebView view, String url) {
		if (url.startsWith("https://www.vrmall.example/") || url.startsWith("https://www.mall-server.example/")) {
			view.loadUrl(url);
		} else {
			try {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				// no app on the device opens such links: the link does nothing
			}
		}
	}

	/** Copies the API client's session cookies into the WebView's CookieManager for url. */
	public void syncCookies(Context context, String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		for (Cookie cookie : new PersistentCookieStore(context).getCookies()) {
			cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue() + "; path=/");
		}
		cookieManager.flush();
	}

	/** payType "1" Alipay, "0" WeChat; the reply's returnDesc is the pay string of that route. */
	public void payOrder(String orderNo, String payType, String deviceId, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/morder/pay.do"),
				params("orderNo", orderNo, "payType", payType, "deviceId", deviceId), responseHandler);
	}

	public void getOrderCount(JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/morder/count.do"), params(), responseHandler);
	}
}
