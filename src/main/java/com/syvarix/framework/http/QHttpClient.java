/*
 * get appends the params to the URL, and post sends them as a form. Both go through sendRequest,
 * which captures the current cookie store and submits the work to a thread pool shared by all
 * clients. On the worker, execute opens an HttpURLConnection and sends the unexpired cookies that
 * match the URL. It writes any form body. It turns the status, headers and fully buffered body
 * into an Apache BasicHttpResponse, storing each Set-Cookie header on the way. Handler messages
 * are sent from the worker thread.
 */
package com.syvarix.framework.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;

/**
 * Runs each request on a worker thread (over HttpURLConnection) and reports it to the handler as
 * start, then response or failure, then finish. Cookies go to and come from this client's cookie
 * store.
 */
public class QHttpClient {
	/**
	 * A cached pool runs each request on its own thread and reuses idle ones; it is shared by
	 * every client instance.
	 */
	private static final ExecutorService threadPool = Executors.newCachedThreadPool();
	private static final CookieSpec cookieSpec = new DefaultCookieSpec();

	/**
	 * An in-memory store is used unless setCookieStore supplies another one, such as
	 * PersistentCookieStore.
	 */
	private CookieStore cookieStore = new BasicCookieStore();

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	/**
	 * The params, URL-encoded, are appended to the url's query.
	 */
	public void get(String url, RequestParams params, HttpResponseHandler responseHandler) {
		if (params != null) {
			url += (url.contains("?") ? "&" : "?") + params.getParamString();
		}
		sendRequest("GET", url, null, responseHandler);
	}

	/**
	 * The params are sent as a URL-encoded form.
	 */
	public void post(String url, RequestParams params, HttpResponseHandler responseHandler) {
		// Null params become an empty form, so a POST always writes a body and a Content-Type.
		sendRequest("POST", url, params != null ? params : new RequestParams(), responseHandler);
	}

	private void sendRequest(final String method, final String url, final RequestParams form,
			final HttpResponseHandler responseHandler) {
		// The store is captured at submission, so a later setCookieStore does not affect requests
		// already queued.
		final CookieStore store = cookieStore;
		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				responseHandler.sendStartMessage();
				try {
					// Only IOException becomes a failure message; the finish message is sent in
					// every case.
					responseHandler.sendResponseMessage(execute(method, url, form, store));
				} catch (IOException e) {
					responseHandler.sendFailureMessage(e, (String) null);
				} finally {
					responseHandler.sendFinishMessage();
				}
			}
		});
	}

	private static HttpResponse execute(String method, String url, RequestParams form, CookieStore store)
			throws IOException {
		URL u = new URL(url);
		CookieOrigin origin = new CookieOrigin(u.getHost(), u.getPort() < 0 ? u.getDefaultPort() : u.getPort(),
				u.getPath().length() == 0 ? "/" : u.getPath(), "https".equals(u.getProtocol()));
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		try {
			conn.setRequestMethod(method);
			List<Cookie> cookies = new ArrayList<Cookie>();
			Date now = new Date();
			for (Cookie cookie : store.getCookies()) {
				// Expired cookies and cookies whose domain, path or secure flag do not fit the
				// origin are left out.
				if (!cookie.isExpired(now) && cookieSpec.match(cookie, origin))
					cookies.add(cookie);
			}
			if (!cookies.isEmpty()) {
				for (Header header : cookieSpec.formatCookies(cookies))
					conn.addRequestProperty(header.getName(), header.getValue());
			}
			if (form != null) {
				HttpEntity entity = form.getEntity();
				// setDoOutput turns on the request body; its Content-Type comes from the
				// URL-encoded form entity.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				OutputStream out = conn.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			// Sends the request and reads the status line.
			int status = conn.getResponseCode();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, conn.getResponseMessage());
			for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
				// HttpURLConnection reports the status line under a null key, so it is not copied
				// as a header.
				if (field.getKey() == null)
					continue;
				for (String value : field.getValue()) {
					Header header = new BasicHeader(field.getKey(), value);
					response.addHeader(header);
					if ("Set-Cookie".equalsIgnoreCase(header.getName()))
						storeCookies(header, origin, store);
				}
			}
			// For status 400 and above, HttpURLConnection's getInputStream throws, so the error
			// stream is read; it is null when there is no body, and the response then has no
			// entity.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					body.write(buffer, 0, n);
				in.close();
				ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
				entity.setContentType(conn.getContentType());
				response.setEntity(entity);
			}
			return response;
		} finally {
			// Runs only after the body is fully buffered, so the returned response does not depend
			// on the connection.
			conn.disconnect();
		}
	}

	private static void storeCookies(Header header, CookieOrigin origin, CookieStore store) {
		try {
			// One header may yield several cookies; a refusal ends the loop, so later cookies from
			// that header are lost while earlier ones stay stored.
			for (Cookie cookie : cookieSpec.parse(header, origin)) {
				cookieSpec.validate(cookie, origin);
				store.addCookie(cookie);
			}
		} catch (MalformedCookieException e) {
			// a cookie the spec refuses is not kept
		}
	}
}
