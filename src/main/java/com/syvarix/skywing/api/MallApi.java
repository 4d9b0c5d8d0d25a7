package com.syvarix.skywing.api;

import android.content.Context;
import android.webkit.CookieManager;

import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.http.PersistentCookieStore;

import org.apache.http.cookie.Cookie;

/** The mall: paying an order, the order counts, and the session of the mall's web pages. */
public class MallApi extends BaseApi {

	/** Paths of the mall's web pages, appended to the mall's host. */
	public static final String shopIndexPath = "/app/mshop/index.do";
	public static final String orderListPath = "/app/morder/tolist.do";
	public static final String payableOrderListPath = "/app/morder/topaylist.do";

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
