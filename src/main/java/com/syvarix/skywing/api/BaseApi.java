package com.syvarix.skywing.api;

import com.syvarix.framework.core.QApplication;
import com.syvarix.framework.http.PersistentCookieStore;
import com.syvarix.framework.http.QHttpClient;
import com.syvarix.framework.http.RequestParams;

/**
 * Base of the server API classes, built like wxapi.WeChatApi. Every URL starts from one setting, the
 * server's base URL: the system property "skywing.server" if set, else this machine's stand-in server;
 * setBaseUrl changes it at run time. The session cookie is kept in a PersistentCookieStore, which all
 * API objects read, so a sign-in made through one of them goes with the calls of the others.
 */
public abstract class BaseApi {
	private static String baseUrl = System.getProperty("skywing.server", "http://127.0.0.1:18080");

	protected QHttpClient httpClient = new QHttpClient();

	public BaseApi() {
		this.httpClient.setCookieStore(new PersistentCookieStore(QApplication.getInstance()));
	}

	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	protected String buildUrl(String path) {
		return baseUrl + path;
	}

	/** Parameters from key, value pairs; a null value is left out. */
	protected static RequestParams params(Object... pairs) {
		RequestParams params = new RequestParams();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				params.put((String) pairs[i], String.valueOf(pairs[i + 1]));
			}
		}
		return params;
	}
}
