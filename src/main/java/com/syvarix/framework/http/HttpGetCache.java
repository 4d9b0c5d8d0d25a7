/*
 * Stores response bodies in a database table, keyed by a digest of the URL plus its parameters,
 * and replays a stored body through a response handler. The wrapper handler saves the body on
 * success and forwards every callback to the handler it wraps. tryFetchCache looks a key up and,
 * if a row exists, sends start, success and finish to the handler directly. The singleton and its
 * dao are both created lazily on first use.
 */
package com.syvarix.framework.http;

import com.syvarix.framework.crypt.MD5Util;
import com.syvarix.framework.orm.BaseDao;

import java.io.Serializable;

import org.apache.http.Header;

public class HttpGetCache {

	private static HttpGetCache isntance;

	private HttpCacheInfoDao dao;

	private HttpGetCache() {
		
	}
	
	private HttpCacheInfoDao getDao(){
		if(dao == null)
			dao = new HttpCacheInfoDao();
		return dao;
	}
	
	public static HttpGetCache getInstance(){
		if(isntance == null)
			isntance = new HttpGetCache();
		return isntance;
	}
	
	/**
	 * A null key stores nothing; each call passes a new record stamped with the current time in
	 * milliseconds to the dao's insert.
	 */
	public void cache(String key, String content) {
		if (key != null) {
			HttpCacheInfo info = new HttpCacheInfo();
			info.setKey(key);
			info.setContent(content);
			info.setTime(System.currentTimeMillis());
			getDao().insert(info);
		}
	}

	/**
	 * The '?' and params.toString() are appended only when params is non-null, so "/list" with and
	 * without params gives different keys; the joined text then goes through MD5Util.getMD5String.
	 */
	public String generateKey(String url, RequestParams params) {
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		if (params != null) {
			sb.append('?');
			sb.append(params.toString());
		}
		return MD5Util.getMD5String(sb.toString());
	}

	/**
	 * Returns true only when a row is found and all three messages are sent without an exception;
	 * any exception while sending yields false.
	 */
	public boolean tryFetchCache(String key, HttpResponseHandler handler) {
		if (key == null)
			return false;
		// escape quotes so the key cannot break out of the where clause
		HttpCacheInfo info = getDao().firstOrDefault("key='" + key.replace("'", "''") + "'");
		if (info == null)
			return false;
		try {
			handler.sendStartMessage();
			handler.sendSuccessMessage(info.getContent());
			handler.sendFinishMessage();
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Each callback is forwarded through the wrapped handler's send methods, so it is dispatched
	 * on that handler's own thread rather than called directly.
	 */
	public static class HttpGetCacheResponseHandlerWraper extends HttpResponseHandler {

		private HttpResponseHandler handler;
		private String key;

		public HttpGetCacheResponseHandlerWraper(HttpResponseHandler handler, String key) {
			this.handler = handler;
			this.key = key;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			handler.sendFailureMessage(error, content);
		}

		@Override
		public void onFinish() {
			handler.sendFinishMessage();
		}

		@Override
		public void onStart() {
			handler.sendStartMessage();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String content) {
			HttpGetCache.getInstance().cache(key, content);
			handler.sendSuccessMessage(statusCode, headers, content);
		}
	}
	
	static class HttpCacheInfoDao extends BaseDao<HttpCacheInfo>{
		
		public HttpCacheInfoDao(){
			super("timothy.db", 1);
		}
	}

	static class HttpCacheInfo implements Serializable {

		private static final long serialVersionUID = 1L;
		
		private String content;
		private String key;
		private long time;

		public String getContent() {
			return content;
		}

		public String getKey() {
			return key;
		}

		public long getTime() {
			return time;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public void setTime(long time) {
			this.time = time;
		}
	}
}
